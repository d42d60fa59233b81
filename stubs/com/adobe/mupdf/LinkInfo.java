// Plain stand-in for the MuPDF renderer (not served by any registry): MuPDFCore hands on to Apache
// PDFBox. A LinkInfo rect is in PDF points, top-left origin of the page's crop box.
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {
    /** Where the link sits on the page. */
    public final RectF rect;
    /** The rect scaled to the view; set by the viewer. */
    public RectF scaledRect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }
}

// Plain stand-in for the MuPDF renderer (not served by any registry): MuPDFCore hands on to Apache
// PDFBox. A LinkInfo rect is in PDF points, top-left origin of the page's crop box.
package com.adobe.mupdf;

/** A link to a URL. */
public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float l, float t, float r, float b, String url) {
        super(l, t, r, b);
        this.url = url;
    }
}

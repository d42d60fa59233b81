// Plain stand-in for the MuPDF renderer (not served by any registry): MuPDFCore hands on to Apache
// PDFBox. A LinkInfo rect is in PDF points, top-left origin of the page's crop box.
package com.adobe.mupdf;

/** A link to a page of the same document (pageNumber counts from 0). */
public class LinkInfoInternal extends LinkInfo {
    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int pageNumber) {
        super(l, t, r, b);
        this.pageNumber = pageNumber;
    }
}

// Plain stand-in for the MuPDF renderer (not served by any registry): MuPDFCore hands on to Apache
// PDFBox. A LinkInfo rect is in PDF points, top-left origin of the page's crop box.
package com.adobe.mupdf;

/** A link to a page of another PDF file (pageNumber counts from 0). */
public class LinkInfoRemote extends LinkInfo {
    public final String fileSpec;
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(float l, float t, float r, float b, String fileSpec, int pageNumber, boolean newWindow) {
        super(l, t, r, b);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
        this.newWindow = newWindow;
    }
}

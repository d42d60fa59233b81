// Plain stand-in for the MuPDF renderer (not served by any registry): MuPDFCore hands on to Apache
// PDFBox for the page count, the page links and drawing a page region (through java.awt, so it
// runs on a JVM host such as Robolectric, not on a device).
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
    private PDDocument document;
    private PDFRenderer renderer;

    /** Opens the PDF file; throws if it cannot be read. The context is not used. */
    public MuPDFCore(Context context, String filename) throws Exception {
        document = PDDocument.load(new File(filename));
        renderer = new PDFRenderer(document);
    }

    public synchronized int countPages() {
        return document.getNumberOfPages();
    }

    /**
     * Draws a region of a page into the bitmap: the page is scaled to pageW x pageH pixels and the
     * patchW x patchH region at (patchX, patchY) of it lands at (0, 0) of bm. With transparent set
     * the background stays transparent (for overlays), otherwise it is white.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, boolean transparent) {
        int width = Math.min(patchW, bm.getWidth());
        int height = Math.min(patchH, bm.getHeight());
        if (width <= 0 || height <= 0) {
            return;
        }
        PDPage pdPage = document.getPage(page);
        PDRectangle cropBox = pdPage.getCropBox();
        float pointsW = cropBox.getWidth();
        float pointsH = cropBox.getHeight();
        if (pdPage.getRotation() % 180 != 0) {
            pointsW = cropBox.getHeight();
            pointsH = cropBox.getWidth();
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFRenderer clears the page area with the background colour before drawing.
            g.setBackground(transparent ? new Color(0, 0, 0, 0) : Color.WHITE);
            g.clearRect(0, 0, width, height);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.translate(-patchX, -patchY);
            renderer.renderPageToGraphics(page, g, pageW / pointsW, pageH / pointsH);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot draw page " + page, e);
        } finally {
            g.dispose();
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The page's links: URLs, pages of this document and pages of other files. */
    public synchronized LinkInfo[] getPageLinks(int page) {
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        try {
            PDPage pdPage = document.getPage(page);
            PDRectangle cropBox = pdPage.getCropBox();
            for (PDAnnotation annotation : pdPage.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                if (r == null) {
                    continue;
                }
                float left = r.getLowerLeftX() - cropBox.getLowerLeftX();
                float right = r.getUpperRightX() - cropBox.getLowerLeftX();
                float top = cropBox.getUpperRightY() - r.getUpperRightY();
                float bottom = cropBox.getUpperRightY() - r.getLowerLeftY();

                PDAction action = link.getAction();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfoExternal(left, top, right, bottom, ((PDActionURI) action).getURI()));
                } else if (action instanceof PDActionRemoteGoTo) {
                    PDActionRemoteGoTo remote = (PDActionRemoteGoTo) action;
                    PDFileSpecification file = remote.getFile();
                    links.add(new LinkInfoRemote(left, top, right, bottom, file == null ? null : file.getFile(),
                            remotePageNumber(remote.getD()), remote.shouldOpenInNewWindow()));
                } else {
                    PDDestination destination = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
                    int pageNumber = pageNumber(destination);
                    if (pageNumber >= 0) {
                        links.add(new LinkInfoInternal(left, top, right, bottom, pageNumber));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the links of page " + page, e);
        }
        return links.toArray(new LinkInfo[0]);
    }

    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
            document = null;
            renderer = null;
        }
    }

    private int pageNumber(PDDestination destination) throws IOException {
        if (destination instanceof PDNamedDestination) {
            destination = document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        if (destination instanceof PDPageDestination) {
            return ((PDPageDestination) destination).retrievePageNumber();
        }
        return -1;
    }

    /** A remote destination names its page by number, counted from 0. */
    private static int remotePageNumber(COSBase d) {
        if (d instanceof COSArray && ((COSArray) d).size() > 0 && ((COSArray) d).getObject(0) instanceof COSNumber) {
            return ((COSNumber) ((COSArray) d).getObject(0)).intValue();
        }
        return 0;
    }
}

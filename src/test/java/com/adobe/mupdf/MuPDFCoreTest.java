/*
 * Tests MuPDFCore's page rendering and link reading against a small PDF built with PDFBox. Because
 * the file is built here, the expected pixels and link rectangles follow from known coordinates.
 * makePdf writes the two-page file into a per-test temporary folder. Each test opens a core on
 * that file and calls onDestroy at the end. The Robolectric runner lets Bitmap and Color run on
 * the JVM.
 */
package com.adobe.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MuPDFCoreTest {

    /**
     * A fresh folder per test, so each makePdf call can create test.pdf without clashing with an
     * earlier one.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** Two 200x100 pt pages; page 0 has a black square at x 100-150, y 25-75 (from the top), a URL link and a link to page 1. */
    private File makePdf() throws Exception {
        File file = _folder.newFile("test.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page0 = new PDPage(new PDRectangle(200, 100));
            PDPage page1 = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page0);
            doc.addPage(page1);
            try (PDPageContentStream content = new PDPageContentStream(doc, page0)) {
                content.setNonStrokingColor(0f, 0f, 0f);
                // PDF coordinates start at the bottom left, but a square at y 25-75 on a 100-high
                // page is centred, so it is also 25-75 from the top.
                content.addRect(100, 25, 50, 50);
                content.fill();
            }
            PDAnnotationLink url = new PDAnnotationLink();
            // This rect covers y 80-90 from the bottom of the 100-high page, which is y 10-20 from
            // the top, the values the link test asserts.
            url.setRectangle(new PDRectangle(10, 80, 40, 10));
            PDActionURI uriAction = new PDActionURI();
            uriAction.setURI("http://example.com/");
            url.setAction(uriAction);
            PDAnnotationLink toPage1 = new PDAnnotationLink();
            toPage1.setRectangle(new PDRectangle(10, 10, 40, 10));
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(page1);
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(destination);
            toPage1.setAction(goTo);
            // The URL link is added before the page link, and the link test expects getPageLinks
            // to return them in that order.
            page0.getAnnotations().add(url);
            page0.getAnnotations().add(toPage1);
            doc.save(file);
        }
        return file;
    }

    @Test
    public void drawsTheRequestedRegionOfThePage() throws Exception {
        MuPDFCore core = new MuPDFCore(null, makePdf().getPath());
        assertEquals(2, core.countPages());

        // Page at 2x (400x200 px); the 200x200 px region at x 100 holds the square at x 100-200 of the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Worked through: at 2x the square spans x 200-300 and y 50-150 px on the full page; minus
        // the region's x 100 it spans x 100-200 of the bitmap, so (150, 100) is inside it and (50,
        // 100) is on the white page.
        core.drawPage(bitmap, 0, 400, 200, 100, 0, 200, 200, false);

        assertEquals(Color.BLACK, bitmap.getPixel(150, 100));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 100));

        // An overlay keeps the background transparent.
        Bitmap overlay = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Same region with the final flag set; the page background must come out fully transparent
        // while the square is still drawn black.
        core.drawPage(overlay, 0, 400, 200, 100, 0, 200, 200, true);
        assertEquals(0, Color.alpha(overlay.getPixel(50, 100)));
        assertEquals(Color.BLACK, overlay.getPixel(150, 100));
        core.onDestroy();
    }

    @Test
    public void readsUrlAndPageLinksWithTopLeftRects() throws Exception {
        MuPDFCore core = new MuPDFCore(null, makePdf().getPath());
        LinkInfo[] links = core.getPageLinks(0);

        assertEquals(2, links.length);
        assertTrue(links[0] instanceof LinkInfoExternal);
        assertEquals("http://example.com/", ((LinkInfoExternal) links[0]).url);
        // Rects are in page points, unscaled, with a top-left origin: x 10 to 50 and y 10 to 20.
        assertEquals(10f, links[0].rect.left, 0.01f);
        assertEquals(10f, links[0].rect.top, 0.01f);
        assertEquals(50f, links[0].rect.right, 0.01f);
        assertEquals(20f, links[0].rect.bottom, 0.01f);
        assertTrue(links[1] instanceof LinkInfoInternal);
        // The page number is zero-based, so page1 is 1.
        assertEquals(1, ((LinkInfoInternal) links[1]).pageNumber);
        // Page 1 has no annotations, and the result is an empty array rather than null.
        assertEquals(0, core.getPageLinks(1).length);
        core.onDestroy();
    }
}

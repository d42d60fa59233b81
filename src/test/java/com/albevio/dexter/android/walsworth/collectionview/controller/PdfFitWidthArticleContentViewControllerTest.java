/*
 * Checks, without starting the app, how the controller's static cutPagesIntoWindows splits
 * laid-out page tiles into windows of a given height, and how windowIndexAt maps a content offset
 * to a window. pdfPage builds a PDF tile whose bounds are in pixels and whose page size is in
 * points. Each window's pageRegion is therefore its pixel slice scaled back to page points. The
 * second test covers a non-PDF tile and an empty window list.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.Application;
import android.graphics.Rect;
import android.net.Uri;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.model.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The PDF fit-width article's cutting of pages into windows, and the lookup of the window at a
 * scroll offset. Plain geometry: the app itself is not started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, manifest = Config.NONE)
public class PdfFitWidthArticleContentViewControllerTest
{
    /**
     * Every page refers to the same PDF file, told apart by index. The asset and the tile both
     * carry the page's point size, and bounds gives its pixel box in the article.
     */
    private static Tile pdfPage(int index, Rect bounds, int pageWidth, int pageHeight)
    {
        PdfAsset asset = new PdfAsset(Uri.parse("file:///article/page.pdf"), "page.pdf", index, new Dimension(pageWidth, pageHeight));
        return new Tile(index, asset, new Dimension(pageWidth, pageHeight), bounds, null, null);
    }

    @Test
    public void pagesAreCutIntoWindowsOfTheScreenHeightWithRegionsInPageUnits()
    {
        // page 0 laid out 768x2048 for a 384x1024 point page, page 1 768x800 below it
        Tile first = pdfPage(0, new Rect(0, 0, 768, 2048), 384, 1024);
        // Starts at y 2048, directly under the first page, so the windows continue without a gap.
        Tile second = pdfPage(1, new Rect(0, 2048, 768, 2848), 384, 400);

        List<PdfFitWidthArticleContentViewController.PdfWindow> windows =
                PdfFitWidthArticleContentViewController.cutPagesIntoWindows(Arrays.asList(first, second), 1000);

        // 2048 pixels cut at 1000 give windows of 1000, 1000 and 48 pixels. The 800-pixel second
        // page adds a fourth window.
        assertEquals(4, windows.size());
        assertSame(first, windows.get(0).tile);
        assertEquals(new Rect(0, 0, 768, 1000), windows.get(0).bounds);
        // The scale is 384 / 768 = 0.5 point per pixel, so pixels 0..1000 map to points 0..500.
        assertEquals(new Rect(0, 0, 384, 500), windows.get(0).pageRegion);
        assertEquals(new Rect(0, 1000, 768, 2000), windows.get(1).bounds);
        assertEquals(new Rect(0, 500, 384, 1000), windows.get(1).pageRegion);
        // the rest of the page: a short last window
        assertEquals(new Rect(0, 2000, 768, 2048), windows.get(2).bounds);
        // Page pixels 2000..2048 map to points 1000..1024, the bottom of the page.
        assertEquals(new Rect(0, 1000, 384, 1024), windows.get(2).pageRegion);
        // a page shorter than the window is one window
        assertSame(second, windows.get(3).tile);
        // index counts windows across all pages, so this is 3 even though it is the second page's
        // first window.
        assertEquals(3, windows.get(3).index);
        assertEquals(new Rect(0, 2048, 768, 2848), windows.get(3).bounds);
        // The region starts again at 0: 800 pixels * 0.5 covers the whole 400-point page.
        assertEquals(new Rect(0, 0, 384, 400), windows.get(3).pageRegion);

        assertEquals(0, PdfFitWidthArticleContentViewController.windowIndexAt(windows, 0));
        assertEquals(1, PdfFitWidthArticleContentViewController.windowIndexAt(windows, 1000));
        // 2047 is the short window's last pixel. 2048 belongs to the next window, so window bounds
        // are half-open.
        assertEquals(2, PdfFitWidthArticleContentViewController.windowIndexAt(windows, 2047));
        assertEquals(3, PdfFitWidthArticleContentViewController.windowIndexAt(windows, 2048));
        // An offset beyond the last window still returns the last window, not -1.
        assertEquals(3, PdfFitWidthArticleContentViewController.windowIndexAt(windows, 99999));
    }

    @Test
    public void aPageThatIsNotPdfIsOneWindowWithoutRegion()
    {
        // A raster page 2048 pixels tall, taller than the 1000-pixel window height used below.
        RasterAsset raster = new RasterAsset(Uri.parse("file:///article/page.jpg"), "page.jpg", new Dimension(768, 2048));
        Tile tile = new Tile(0, raster, new Dimension(768, 2048), new Rect(0, 0, 768, 2048), null, null);

        List<PdfFitWidthArticleContentViewController.PdfWindow> windows =
                PdfFitWidthArticleContentViewController.cutPagesIntoWindows(Collections.singletonList(tile), 1000);

        assertEquals(1, windows.size());
        assertEquals(new Rect(0, 0, 768, 2048), windows.get(0).bounds);
        // The raster page is not cut. It stays one window of its full bounds, with no region in
        // page units.
        assertNull(windows.get(0).pageRegion);
        // An empty window list gives -1 for any offset.
        assertEquals(-1, PdfFitWidthArticleContentViewController.windowIndexAt(
                Collections.<PdfFitWidthArticleContentViewController.PdfWindow>emptyList(), 0));
    }
}

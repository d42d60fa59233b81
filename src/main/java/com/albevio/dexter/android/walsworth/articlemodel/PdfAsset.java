/*
 * Asset for a single PDF page. The source passes through PdfUtils.getSourceWithoutPageIndex before
 * reaching Asset, the page index is kept in its own field, and hyperLinks starts null.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;
import com.albevio.dexter.android.walsworth.utils.PdfUtils;

public class PdfAsset extends Asset {
    public int pageIndex = 0;
    public LinkInfo[] hyperLinks = null;
    
    public PdfAsset(Uri uri, String source, int pageIndex, Dimension size) {
        super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
        this.pageIndex = pageIndex;
    }
}

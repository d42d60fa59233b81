/*
 * Plain mutable holder for one page render result: status, page number, bitmap and crop box.
 */
package com.albevio.dexter.android.walsworth.pdf;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse
{
    public int status = -1;
    public int pageNum = -1;
    public RefCountedPdfBitmap refPdfBitmap = null;
    public Rect cropBox = null;
}

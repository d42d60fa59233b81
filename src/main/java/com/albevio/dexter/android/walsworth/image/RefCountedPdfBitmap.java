/*
 * Extends the reference-counted bitmap with a crop box, a source rect and a render duration.
 * BitmapPool.refCountPdfBitmap wraps only bitmaps decoded at sample size 1, which returnBitmap
 * pools again on release.
 */
package com.albevio.dexter.android.walsworth.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

public class RefCountedPdfBitmap extends RefCountedBitmap
{
    private Rect _cropBox = null;
    private Rect _sourceRect = null;
    private long _renderedDur = 0;
    
    public RefCountedPdfBitmap(Bitmap bitmap, Options options, BitmapPool pool)
    {
        super(bitmap, options, pool);
    }
    
    public synchronized void setCropBox(Rect rect)
    {
        _cropBox = rect;
    }

    public synchronized Rect getCropBox()
    {
        return _cropBox;
    }

    public synchronized void setSourceRect(Rect rect)
    {
        _sourceRect = rect;
    }
}

package com.albevio.dexter.android.walsworth.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A reference-counted bitmap with its viewport, draw rect and scaling factor. When the count reaches zero the bitmap is returned to
 * the pool, or recycled if there is no pool.
 * 
 */
public class RefCountedBitmap
{
    private final BitmapPool _pool;

    /**
     * Starts at 1 for the creator. This class never increments the count, so the first release()
     * hands the bitmap back.
     */
    private int _referenceCount = 1;

    private Bitmap _bitmap;
    private Options _options;
    private Rect _viewport = null;
    private Rect _drawRect = null;
    private float _scalingFactor = 1.0f;

    public RefCountedBitmap(Bitmap bitmap, Options options, BitmapPool pool)
    {
        if (bitmap == null)
        {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }

        _bitmap = bitmap;
        _options = options;
        _pool = pool;
    }

    /**
     * Gets the underlying bitmap.
     * 
     * @return the underlying bitmap.
     */
    public synchronized Bitmap getBitmap()
    {
        return _bitmap;
    }

    /**
     * Releases a reference to this bitmap. The bitmap should be assumed to be invalid after returning from this method.
     */
    public synchronized void release()
    {
        // A second release throws instead of returning the same bitmap to the pool twice.
        if (_referenceCount == 0)
        {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }

        // decrement ref count
        _referenceCount--;

        // After toPdf, _bitmap is null, so releasing this object no longer hands back a bitmap now
        // owned by the new object.
        if ((_referenceCount == 0) && (_bitmap != null))
        {
            if (_pool != null)
            {
                // Throws for an immutable bitmap, since the pool accepts only mutable ones.
                _pool.returnBitmap(_bitmap, _options);
            }
            else
            {
                _bitmap.recycle();
            }

            // After the final release, getBitmap returns null.
            _bitmap = null;
        }
    }

    public void setOptions(Options options)
    {
        _options = options;
    }

    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public void setDrawRect(Rect drawRect)
    {
        _drawRect = drawRect;
    }

    public Rect getDrawRect()
    {
        return _drawRect;
    }

    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    public RefCountedPdfBitmap toPdf()
    {
        // Ownership moves to the new object, which starts with its own count of 1. Clearing
        // _bitmap ensures only the new object returns the bitmap.
        RefCountedPdfBitmap refPdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);
        refPdfBitmap.setScalingFactor(_scalingFactor);
        refPdfBitmap.setViewport(_viewport);
        refPdfBitmap.setDrawRect(_drawRect);
        
        _bitmap = null;
        
        return refPdfBitmap;
    }
}

package com.albevio.dexter.android.walsworth.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a list of bitmaps to maintain in the bitmap pool.
 * 
 */
public class BitmapPoolList
{
    /**
     * Time holds whole seconds, so lists touched within the same second compare as equal.
     */
    private Time _lastAccessTime = new Time();
    
    private List<Bitmap> _bitmaps;

    public BitmapPoolList()
    {
        _bitmaps = new ArrayList<Bitmap>();
        _lastAccessTime.setToNow();
    }

    /**
     * Gets a bitmap from the pool. It is the caller's responsibility to eventually return the bitmap to the pool.
     * 
     * @return A pooled bitmap, or null if the list is empty.
     */
    public synchronized Bitmap getBitmap()
    {
        Bitmap bitmap = null;

        if (_bitmaps.size() > 0)
        {
            // returnBitmap inserts at the front, so the most recently returned bitmap is handed
            // out first.
            bitmap = _bitmaps.remove(0);
        }
        
        if( bitmap != null )
        {
            // Only a successful take refreshes the time. A miss on an empty list does not.
            _lastAccessTime.setToNow();
        }

        return bitmap;
    }

    /**
     * Returns a bitmap to the pool. BitmapPoolList clears the image to transparent so it is empty when handed out again.
     * 
     * @param bitmap The bitmap to return, must be mutable.
     * @return True if the bitmap was added, false if it was null.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap)
    {
        boolean returned = false;
        if (bitmap != null)
        {
            if( !bitmap.isMutable() )
            {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
            
            // Erasing on return means bitmaps waiting in the pool hold none of their previous
            // pixels.
            bitmap.eraseColor(Color.TRANSPARENT);
            _bitmaps.add(0, bitmap);
            _lastAccessTime.setToNow();;
            returned = true;
        }

        return returned;
    }
    
    /**
     * Gets the time this list was last accessed.
     * 
     * @return The time of the last access.
     */
    public Time getLastAccessTime()
    {
        // Returns the live Time object. Later accesses to the list change what the caller holds.
        return _lastAccessTime;
    }

    /**
     * Removes all bitmaps from this list.
     * 
     * @return The number of bytes drained.
     */
    public synchronized int drain()
    {
        int bytesDrained = 0;

        for (Iterator<Bitmap> i = _bitmaps.iterator(); i.hasNext();)
        {
            Bitmap bitmap = i.next();
            
            bytesDrained += bitmap.getByteCount();
            
            bitmap.recycle();
            i.remove();
        }
        
        _bitmaps.clear();

        return bytesDrained;
    }

    /**
     * Recycles bitmaps from this list until at least the given number of bytes has been freed or the list is empty.
     * 
     * @param bytesToTrim The number of bytes to trim.
     * @return The number of bytes trimmed.
     */
    public synchronized int trim(int bytesToTrim)
    {
        int bytesTrimmed = 0;

        // Iterates from the front, so the most recently returned bitmaps are recycled first.
        for (Iterator<Bitmap> i = _bitmaps.iterator(); i.hasNext();)
        {
            Bitmap bitmap = i.next();
            
            bytesTrimmed += bitmap.getByteCount();
            
            bitmap.recycle();
            i.remove();
            
            // Whole bitmaps are freed, so the result can exceed the request. For example, asking
            // for 1 MB with 4 MB bitmaps frees 4 MB. A request of zero or less still frees one
            // bitmap, because the check follows the recycle.
            if( bytesTrimmed >= bytesToTrim )
            {
                break;
            }
        }
        
        return bytesTrimmed;
    }

    /**
     * Gets the amount of memory used by this bitmap list.
     * 
     * @return The number of bytes held by the bitmaps in this list.
     */
    public synchronized int getByteCount()
    {
        int bytesAvailable = 0;

        for (Iterator<Bitmap> i = _bitmaps.iterator(); i.hasNext();)
        {
            Bitmap bitmap = i.next();
            bytesAvailable += bitmap.getByteCount();
        }
        
        return bytesAvailable;
    }

    public synchronized boolean isEmpty()
    {
        return _bitmaps.isEmpty();
    }
}

package com.albevio.dexter.android.walsworth.image;

import android.graphics.Bitmap;

import com.albevio.dexter.android.walsworth.articlemodel.Dimension;

/**
 * Immutable key used to store and fetch bitmaps from the bitmap pool.
 * 
 */
public class BitmapPoolKey
{
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    /**
     * dimension must be non-null: equals always dereferences it, and hashCode does for every
     * config other than ARGB_8888.
     */
    public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
    {
        _dimension = dimension;
        _config = config;

    }

    /**
     * Gets the dimension of the bitmap in pixels.
     * 
     * @return The dimension of the bitmap in pixels.
     */
    public Dimension getDimension()
    {
        return _dimension;
    }

    /**
     * Gets the pixel configuration of the bitmap.
     * 
     * @return The pixel configuration of the bitmap.
     */
    public Bitmap.Config getConfig()
    {
        return _config;
    }
    
    /**
     * Two keys are equal when their configuration and dimension match.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean equal = true;
        
        if( o instanceof BitmapPoolKey )
        {
            BitmapPoolKey rhs = (BitmapPoolKey)o;
            if( rhs == this )
            {
                equal = true;
            }
            else if( (_config != rhs._config) || !_dimension.equals(rhs._dimension) )
            {
                equal = false;
            }
        }
        else
        {
            equal = false;
        }
        
        return equal;
    }

    /**
     * All ARGB_8888 keys share one hash code; other keys hash by dimension.
     * 
     * @return Hash code generated for this instance.
     */
    @Override
    public int hashCode()
    {
        int hashCode = 0;
        if( _config == Bitmap.Config.ARGB_8888 )
        {
            // Every ARGB_8888 key lands in the same map bucket, and only equals tells the sizes
            // apart there.
            hashCode = (74 * 74);
        }
        else
        {
            hashCode = (37 * 74) + _dimension.hashCode();
        }

        return hashCode;
    }
}

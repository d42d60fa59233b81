/*
 * Supports bitmap memory handling: it builds BitmapFactory.Options that decode into an existing
 * bitmap and estimates a bitmap's byte size from its width, height and pixel config.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
    @Inject
    public BitmapUtils()
    {

    }

    public BitmapFactory.Options createOptionsToRecycle( Bitmap bitmapToRecycle, int inSampleSize )
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory reuses inBitmap only for mutable decodes, hence the inMutable setting
        // below.
        options.inBitmap = bitmapToRecycle;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        
        return options;
    }

    /**
     * Returns an estimation of the size (in bytes) of a bitmap with the
     * given dimensions, assuming the ARGB_8888 config.
     * 
     * @return int (bytes)
     */
    public int getEstimatedBitmapSizeInBytes( int width, int height )
    {
        return getEstimatedBitmapSizeInBytes( width, height, Bitmap.Config.ARGB_8888 );
    }
    
    public int getEstimatedBitmapSizeInBytes( int width, int height, Bitmap.Config config )
    {
        // Example: 1024 x 768 at ARGB_8888 gives 1024 * 768 * 4 = 3,145,728 bytes.
        return width * height * getBytesPerPixel( config );
    }
    
    public int getBytesPerPixel( Bitmap.Config config )
    {
        int bytesPerPixel;
        
        switch( config )
        {
            case ALPHA_8: bytesPerPixel = 1; break;
            // Counted as 4 bytes per pixel from KitKat on and as 2 bytes on earlier versions.
            case ARGB_4444: bytesPerPixel = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 4 : 2); break;
            case ARGB_8888: bytesPerPixel = 4; break;
            case RGB_565:   bytesPerPixel = 2; break;
            // Any config not listed above throws instead of being given a guessed size.
            default: throw new IllegalArgumentException( "Unsupported config: " + config );
        }
        
        return bytesPerPixel;
    }
}

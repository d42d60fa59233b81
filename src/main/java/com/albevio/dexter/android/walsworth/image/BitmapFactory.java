package com.albevio.dexter.android.walsworth.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.content.MemoryManager;
import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A helper object to decode bitmaps via existing bitmaps via a pool.
 */
@Singleton
public class BitmapFactory {
	/**
	 * Computed once when the class loads, from the system display metrics. It is 2048 for displays
	 * whose longer side is at most 2048 pixels, and 4096 otherwise.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
	private final BitmapPool _bitmapPool;
	private final FileUtils _fileUtils;
	private final BitmapUtils _bitmapUtils;
	private final MemoryManager _memoryManager;

	@Inject
	public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool, MemoryManager memoryManager) {
		_fileUtils = fileUtils;
		_bitmapUtils = bitmapUtils;
		_bitmapPool = bitmapPool;
		_memoryManager = memoryManager;
	}


    /**
     * Decodes the bitmap of this asset, optionally reusing an existing bitmap.
     * 
     * @param asset
     *            the asset to decode
     * @param options
     *            the optional options holding an existing bitmap to reuse
     * @return the options, with inBitmap set to the decoded bitmap (or null if decoding failed)
     */
    public Options decodeAssetWithoutBitmapPool(Overlay overlay, IContentLifecycle.LifecycleState currentState, Asset asset, Options options) {
		// Callers may pass null on the first call. They then get fresh mutable options, subsampled
		// just enough to fit under MAX_BITMAP_SIZE.
		if (options == null) {
			options = new Options();
			options.inMutable = true;
			options.inSampleSize = getMinimumInSampleSize(asset.size);
		}
		else if (options.inBitmap != null) {
        	// do a recycle check
			if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()) {
        		// The previous bitmap is reused only when the asset is unsampled and has exactly
        		// its size. Otherwise it is recycled here and a new bitmap is decoded.
        		options.inBitmap.recycle();
        		options.inBitmap = null;
				options.inSampleSize = getMinimumInSampleSize(asset.size);
        	}
        }
    	
        Bitmap result = null;
        String decodePath = asset.uri.getPath();
        try {
        	// On OutOfMemoryError the result stays null, so the returned options carry a null
        	// inBitmap.
        	result = BitmapFactoryInstrumentation.decodeFile(decodePath, options);
        }
        catch (OutOfMemoryError oome) {
        	_memoryManager.onOutOfMemory(overlay, currentState);
        }
        
        // The decoded bitmap travels back in inBitmap so the caller can pass these options to the
        // next call for reuse.
        options.inBitmap = result;
    	return options;
    }

    public Bitmap decodeFileWithoutBitmapPool(File imageFile, int width, int height) {
        String filePath = imageFile.getAbsolutePath();

    	// Figure out the minimum inSampleSize required to get bitmap under 2k x 2k or 4k x 4k
    	Dimension size = getDimensions(filePath);
    	// Integer division. A target larger than the source gives 0, and the decoder treats that
    	// like 1. A zero width or height throws ArithmeticException.
    	int widthSampleSize = size.width / width;
    	int heightSampleSize = size.height / height;
    	int threshold = getMinimumInSampleSize(size);
    	// Sampling never goes coarser than the power of two needed to fit MAX_BITMAP_SIZE.
    	// Example: 4000x3000 into 1000x1000 with a 2048 limit gives min(2, 4) = 2.
    	// createScaledBitmap then does the rest of the shrinking.
    	int sampleSize = Math.min(threshold, Math.max(widthSampleSize, heightSampleSize));
    	
    	Options options = new Options();
    	options.inMutable = true;
    	options.inSampleSize = sampleSize;
		Bitmap result = null;
    	try {
			result = BitmapFactoryInstrumentation.decodeFile(filePath, options);
			if (result == null) {
				return null;
			}
			int sampledWidth = result.getWidth();
			int sampledHeight = result.getHeight();
			
			float widthRatio = (float) width / (float) sampledWidth;
			float heightRatio = (float) height / (float) sampledHeight;
			
			Bitmap oldBitmap = result;
			// The smaller ratio sets the scale, so the result fits inside width x height and keeps
			// its aspect. Example: 2000x1500 into 1000x1000 gives ratios 0.5 and 0.67, so the
			// result is 1000x750.
			if (widthRatio > heightRatio) {
				// fit to height
				int newWidth = (int) (sampledWidth * heightRatio);
				result = createScaledBitmap(result, newWidth, height);
	    	}
	    	else {
	    		// fit to width
				int newHeight = (int) (sampledHeight * widthRatio);
				result = createScaledBitmap(result, width, newHeight);
	    	}

	    	if (result != oldBitmap) {
	    		oldBitmap.recycle();
	    	}
    	}
    	catch (OutOfMemoryError oome) {
    		this._memoryManager.onOutOfMemory(filePath, null);
    		result = null;
    	}
    	return result;
    }

    public Bitmap createScaledBitmap(Bitmap src, int width, int height) {
    	int textSrcWidth = src.getWidth(), textSrcHeight = src.getHeight();
    	DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", width, height, textSrcWidth, textSrcHeight);
    	// When the size already matches, src itself is returned rather than a copy.
    	if (!(width == textSrcWidth && height == textSrcHeight)) {
			Bitmap newBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.setBitmap(newBitmap);
			// A null source rect stretches the whole source into the destination rect.
			canvas.drawBitmap(src, null, new Rect(0, 0, width, height), paint);
			src = newBitmap;
		}
    	return src;
    }

    /**
     * Decodes a file at specified path into a bitmap.
     * 
     * @param assetFilePath
     *            the absolute file path pointing to the location of the asset file to decode
     * @return may return a new bitmap that was not from the pool
     */
	public RefCountedBitmap decodeFile(String assetFilePath) {
        // The normalized path is used for both the bounds read and the decode.
        assetFilePath = this._fileUtils.normalizeUnicodeInFilePath(assetFilePath);
		Dimension size = getDimensions(assetFilePath);

		int sampleSize = getMinimumInSampleSize(size);
        size = getScaledDimensions(size, sampleSize);
		
        RefCountedBitmap result;
        // Pooled reuse only works without subsampling, because the pool is asked for a bitmap of
        // the full decoded size.
        if (sampleSize == 1) {
			result = this._bitmapPool.getBitmap(size, Config.ARGB_8888, false);
	        if (result != null) {
	        	Options options = this._bitmapUtils.createOptionsToRecycle(result.getBitmap(), sampleSize);
	            Bitmap newBitmap = BitmapFactoryInstrumentation.decodeFile(assetFilePath, options);
	            
	            // check to make sure the pool can deal with this bitmap
	            if (newBitmap == null || !(newBitmap == result.getBitmap())) {
	            	result.release();
	            	result = null;
	            }
	            else {
	            	result.setOptions(options);
	            }
	        }
        }
        else {
        	// Subsampled images are decoded into a new bitmap and only then handed to the pool for
        	// ref counting.
        	Options options = this._bitmapUtils.createOptionsToRecycle(null, sampleSize);
            Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(assetFilePath, options);
	        result = this._bitmapPool.refCountBitmap(bitmap, options);
        }

        if (result == null) {
        	DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        
        return result;
	}

	/**
	 * Calculate the power of 2 needed to get the image under MAX_BITMAP_SIZE x MAX_BITMAP_SIZE
	 * @param size
	 * @return the sample size used.
	 */
	public int getMinimumInSampleSize(Dimension size) {
		int sampleSize = 1;
		if (size.width > MAX_BITMAP_SIZE || size.height > MAX_BITMAP_SIZE) {
			// ratio of the larger side to the maximum size, rounded up
			double ratio;
			// Example with a 2048 limit: 5000x3000 gives ratio ceil(2.44) = 3, then log2 rounded
			// up = 2, so the sample size is 4 and the result is 1250x750.
			if (size.width > size.height) {
				// use width
				ratio = Math.ceil((double) size.width / MAX_BITMAP_SIZE);
			}
			else {
				// use height
				ratio = Math.ceil((double) size.height / MAX_BITMAP_SIZE);
			}
			sampleSize = (int) Math.ceil((Math.log((int) ratio) / Math.log(2)));
			sampleSize = (int) Math.pow(2, sampleSize);
		}
		return sampleSize;
	}

	public Dimension getScaledDimensions(Dimension size, int sampleSize) {
		if (sampleSize < 1) {
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}
		else if (sampleSize == 1) {
			return size;
		}
		
		// Integer division rounds down, for example 5000 / 4 = 1250.
		return new Dimension(size.width / sampleSize, size.height / sampleSize);
	}	

    /**
     * Copies the bitmap, draining the pool first if it cannot hold the copy, and wraps the copy in a
     * ref counted pdf bitmap.
     * 
     * @param bitmap
     * @return the ref counted copy, or null if the passed bitmap is null
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
        RefCountedPdfBitmap result = null;
    	if (bitmap != null) {
            // The pool is drained first so there is room for the copy.
            if (!this._bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                this._bitmapPool.drain();
            }

            Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            Options options = this._bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            result = this._bitmapPool.refCountPdfBitmap(bmpCopy, options);
    	}

        return result;
    }

    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(String assetFilePath) {
        Options options = new Options();
        // Only the header is read, and no pixels are allocated. If decoding fails, outWidth and
        // outHeight are -1.
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(assetFilePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    private static int getMaxBitmapSize() {
    	DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    	int maxSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int max = 0;
		if (maxSize <= 2048) {
			max = 2048;
		}
		else if (maxSize > 2048 && maxSize <= 4096) {
			max = 4096;
		}
		else {
			max = 4096;
			// Displays larger than 4096 are still capped at 4096, and this is logged as an error.
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxSize);
		}
		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", max);
		return max;
    }
}

package com.albevio.dexter.android.walsworth.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared pool. Every public method is synchronized on this instance, so the map, the weak set
 * and the counters are only touched under its lock.
 */
@Singleton
public class BitmapPool
{

    /** the bitmap pools keyed by bitmap dimension. */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();

    /** weak reference of bitmaps created by the pool (pooled or not) to make sure nothing gets leaked. */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

    /** the maximum amount of memory that the pooled bitmaps can grow */
    private int _maxMemoryUsage = 0;

    /** the current amount of memory used by the pooled bitmaps (does not include unpooled bitmaps) */
    private int _curMemoryRetained = 0;
    
    /** the maximum amount of memory the bitmap pool will reach before draining */
    private final int _maxMemoryBeforeBitmapPoolDrain;

    @Inject DeviceUtils _deviceUtils;

	@Inject BitmapUtils _bitmapUtils;

    @Inject
    public BitmapPool() {
        // The fields are injected here, inside the constructor, because the limits below read
        // _deviceUtils before the constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // Creation threshold of 80% of getMaxMemory() taken as megabytes. For example, 256 gives
        // 268,435,456 bytes, and 80% of that is about 214,748,364.
        _maxMemoryBeforeBitmapPoolDrain = (int)((_deviceUtils.getMaxMemory()*1024*1024)*0.80f);
        // Retention cap for pooled bitmaps only, half of max memory. For example, 256 gives
        // 134,217,728 bytes. This is separate from the 80% creation threshold.
        _maxMemoryUsage = _deviceUtils.getMaxMemory() * 1024 * 1024 / 2;
    }

    /**
     * Gets a bitmap of the desired dimension and configuration. A pooled bitmap is reused if one is available, otherwise a new bitmap is created
     * when memory allows. If memory is short the pool is drained first. The bitmap should be released when it is no longer needed.
     * 
     * @param dimension The dimension of the bitmap in pixels.
     * @param config The pixel configuration of the bitmap.
     * @param enforceMaxMemoryBeforeDrain If true, after draining a new bitmap is only created when it fits within the memory limit.
     * @return The bitmap or null if the bitmap could not be provided.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension dimension, Config config, boolean enforceMaxMemoryBeforeDrain)
    {
        Bitmap bitmap = null;
        RefCountedBitmap refBitmap = null;

        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList pool = _retainedBitmapMap.get(key);
        if (pool != null)
        {
            bitmap = pool.getBitmap();
        }

        if (bitmap != null)
        {
            // The bitmap has left the pool, so its bytes stop counting as retained.
            _curMemoryRetained -= bitmap.getByteCount();

            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height,
                    enforceMaxMemoryBeforeDrain, config);
            // Null options make createRefCountedBitmap build sample-size-1 options, so this bitmap
            // can be pooled again when it is released.
            refBitmap = createRefCountedBitmap(bitmap, null, false);
        }
        else if( canCreateBitmap(dimension, config) )
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height,
                    enforceMaxMemoryBeforeDrain, config);

            refBitmap = createBitmap(dimension, config);
        }
        else
        {
            // Pooled bitmaps are freed before checking again. drain also requests a GC if it
            // recycled anything.
            drain();
            
            // When enforced, null is returned if the check still fails after draining. Otherwise a
            // bitmap is created regardless of the threshold.
            if( enforceMaxMemoryBeforeDrain )
            {
                if( canCreateBitmap(dimension, config) )
                {
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height,
                            enforceMaxMemoryBeforeDrain, config);
                    refBitmap = createBitmap(dimension, config);
                }
            }
            else
            {
                refBitmap = createBitmap(dimension, config);
            }
        }

        return refBitmap;
    }
    
    /**
     * True only when a pooled bitmap of exactly this dimension and config is waiting. Creating a
     * new one is not considered.
     */
    public synchronized boolean canGetBitmap(Dimension dimension, Config config) {
        boolean retval = false;
        
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList pool = _retainedBitmapMap.get(key);
        if( pool != null && !pool.isEmpty() ) {
            retval = true;
        }
        
        return retval;
    }
    
    public synchronized boolean canCreateBitmap(Dimension dimension, Config config)
    {
        boolean retval = false;
        // The decision uses process-wide usage against the 80% threshold. The pool's in-use and
        // retained counts are only logged.
        int curMemoryUsage = _deviceUtils.getCurrentMemoryUsage();
        int proposedBitmapSize = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);
        
        // Equality passes, so a bitmap that lands exactly on the threshold may still be created.
        if((curMemoryUsage + proposedBitmapSize) <= _maxMemoryBeforeBitmapPoolDrain )
        {
            retval = true;
        }
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", 
                 retval, 
                 curMemoryUsage, 
                 _maxMemoryBeforeBitmapPoolDrain,
                 getInUseBitmapByteCount(), 
                 getRetainedBitmapByteCount());

        return retval;
    }

    public synchronized boolean canCreateBitmap(int width, int height, Config config) {
    	return canCreateBitmap(new Dimension(width, height), config);
    }
    
    /**
     * Wraps only subsampled bitmaps (inSampleSize != 1) and returns null for sample size 1.
     * options must be non-null whenever bitmap is.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options)
    {
        RefCountedBitmap refBitmap = null;

        if ((bitmap != null) && (options.inSampleSize != 1))
        {
            refBitmap = createRefCountedBitmap(bitmap, options, false);
        }

        return refBitmap;
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options)
    {
        RefCountedPdfBitmap refPdfBitmap = null;

        // The mirror of refCountBitmap: it accepts only sample size 1 and returns null otherwise.
        if ((bitmap != null) && (options.inSampleSize == 1))
        {
            refPdfBitmap = (RefCountedPdfBitmap) createRefCountedBitmap(bitmap, options, true);
        }

        return refPdfBitmap;
    }

    /**
     * Returns the bitmap to the pool making a bitmap available of the same dimension and configuration. Bitmaps that are not
     * pooled are recycled.
     * 
     * NOTE: this method must ONLY be called by the reference counted bitmap class!
     * 
     * @param bitmap The bitmap to return, must be mutable.
     * @param options The options the bitmap was decoded with; only bitmaps with a sample size of 1 are pooled.
     * @return True if the bitmap was added to the pool.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, Options options)
    {
        boolean returned = false;

        // A null or immutable bitmap throws. Pooled bitmaps are erased in place, which needs
        // mutability.
        if ((bitmap != null) && (bitmap.isMutable() == true))
        {
            Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());

            // The bitmap is removed from the weak set whether it is pooled or recycled, so the set
            // tracks only bitmaps still handed out.
            boolean found = removeWeakReferencedBitmap(bitmap);
            
            if( !found )
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
            }

            // Only full-resolution bitmaps (sample size 1) are pooled. The rest are recycled
            // below.
            if( (options != null) && (options.inSampleSize == 1) )
            {
                BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());
                BitmapPoolList pool = _retainedBitmapMap.get(key);
                // The list is created before the size check, so a discarded oversized bitmap still
                // leaves an empty list in the map until drain.
                if (pool == null)
                {
                    pool = new BitmapPoolList();
                    _retainedBitmapMap.put(key, pool);
                }
                
                int byteCount = bitmap.getByteCount();
                // A bitmap larger than the whole retention cap could never fit, so it is recycled
                // instead.
                if( byteCount > _maxMemoryUsage )
                {
                    DpsLog.d(DpsLogCategory.BITMAP_POOLING, "Discarding bitmap that is larger than the maximum pool size.");
                    bitmap.recycle();
                }
                else
                {
                    pool.returnBitmap(bitmap);
                    
                    // The counter is raised before trim so that trim sees the new total.
                    _curMemoryRetained += byteCount;

                    // May recycle bitmaps, possibly including this one, from the least recently
                    // accessed lists.
                    trim();
                    
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
    
                    returned = true;
                }
            }
            else if( bitmap != null )
            {
                // recycle since the bitmap shouldn't be pooled, it frees the native memory
                bitmap.recycle();
            }
        }
        else
        {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }


        return returned;
    }

    /**
     * Removes all bitmaps from the bitmap pool.
     * 
     * @return The number of bytes drained from the pool.
     */
    public synchronized int drain()
    {
        int bytesDrained = 0;

        for (Map.Entry<BitmapPoolKey, BitmapPoolList> entry : _retainedBitmapMap.entrySet())
        {
            BitmapPoolKey key = entry.getKey();
            BitmapPoolList bitmapList = entry.getValue();
            
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
            
            bytesDrained += bitmapList.drain();
        }
        
        if( bytesDrained > 0 )
        {
            // GC is requested only when something was recycled. releaseResources requests it in
            // the other case.
            System.gc();
        }

        // The lists are dropped along with their keys, so returnBitmap creates fresh lists
        // afterwards.
        _retainedBitmapMap.clear();

        _curMemoryRetained = 0;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", bytesDrained);
        return bytesDrained;
    }

    /**
     * Sums what the lists actually hold. trim uses this to resynchronize _curMemoryRetained.
     */
    public synchronized int getRetainedBitmapByteCount()
    {
        int bytesRetained = 0;

        for (BitmapPoolList bitmapList : _retainedBitmapMap.values())
        {
            bytesRetained += bitmapList.getByteCount();
        }

        return bytesRetained;
    }
    
    public synchronized void releaseResources() {
        int bytesDrained = drain();
        
        // drain already requested a GC when it freed bytes, so a GC is requested once either way.
        if( bytesDrained == 0 )
        {
            System.gc();
        }
        
        int inUseBytes = 0;
        // Bitmaps already collected have dropped out of the weak set, so only reachable ones are
        // counted.
        for( Bitmap bmp : _weakReferencedBitmapSet )
        {
            inUseBytes += bmp.getByteCount();
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", bytesDrained, inUseBytes);
    }

    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, Options options, boolean pdf)
    {
        RefCountedBitmap refPdfBitmap = null;
        
        if( pdf )
        {
            refPdfBitmap = new RefCountedPdfBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
        }
        else
        {
            refPdfBitmap = new RefCountedBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, this);
        }
        
        // The weak set holds no strong reference, so tracking never keeps a bitmap alive.
        _weakReferencedBitmapSet.add(bitmap);
        
        return refPdfBitmap;
    }

    private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap)
    {
        return _weakReferencedBitmapSet.remove(bitmap);
    }
    
    private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config) {
        RefCountedBitmap refBitmap = null;
        Bitmap bitmap = null;

        if (dimension.isValid() == false) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config); 
        } else {
            bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);

            if (bitmap != null) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height,
                        config);

                refBitmap = createRefCountedBitmap(bitmap, null, false);
            }
            else
            {
            	DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
            }
        }

        return refBitmap;
    }

    private synchronized void trim()
    {
        // Trimming starts at >=, but the loop only continues while >, so reaching exactly the cap
        // stops it.
        if (_curMemoryRetained >= _maxMemoryUsage)
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
            
            BitmapPoolList pool = null;

            do
            {
                pool = getBitmapListToBeTrimmed();
                if( pool == null )
                {
                    // Every list is empty, so nothing more can be freed.
                    break;
                }
                
                // For example, 120 MB retained against a 100 MB cap asks the list for at least 20
                // MB. The list may free more, because it frees whole bitmaps.
                int bytesToBeTrimmed = _curMemoryRetained - _maxMemoryUsage;
                
                int bytesTrimmed = pool.trim(bytesToBeTrimmed);

                _curMemoryRetained -= bytesTrimmed;
            }
            while( _curMemoryRetained > _maxMemoryUsage );
            
            // The counter is recomputed from the actual list contents after trimming.
            _curMemoryRetained = getRetainedBitmapByteCount();
        }
    }
    
    /** Returns the least recently accessed non-empty list, or null if all lists are empty. */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed()
    {
        BitmapPoolList res = null;
        
        for (BitmapPoolList bitmapList : _retainedBitmapMap.values())
        {
            if( res == null )
            {
                if( !bitmapList.isEmpty() )
                {
                    res = bitmapList;
                }
            }
            else
            {
                if( !bitmapList.isEmpty() )
                {
                    // On equal times the list found first wins, which depends on HashMap iteration
                    // order.
                    if( bitmapList.getLastAccessTime().before(res.getLastAccessTime()) )
                    {
                        res = bitmapList;
                    }
                }
            }
        }
        
        return res;
    }

    private synchronized int getInUseBitmapByteCount()
    {
        int bytesInUse = 0;
        
        for( Bitmap bmp : _weakReferencedBitmapSet )
        {
            bytesInUse += bmp.getByteCount();
        }
        
        return bytesInUse;
    }
}

package com.albevio.dexter.android.walsworth.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HorizontalJustification;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScalingBehavior;
import com.albevio.dexter.android.walsworth.articlemodel.VerticalJustification;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.image.RefCountedBitmap;
import com.albevio.dexter.android.walsworth.image.RefCountedPdfBitmap;
import com.albevio.dexter.android.walsworth.pdf.PdfDocument;
import com.albevio.dexter.android.walsworth.pdf.PdfManager;
import com.albevio.dexter.android.walsworth.pdf.PdfPageBitmapRequest;
import com.albevio.dexter.android.walsworth.pdf.PdfPageBitmapResponse;
import com.albevio.dexter.android.walsworth.utils.FileUtils;
import com.albevio.dexter.android.walsworth.utils.PdfUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.PrioritizedTaskScheduler;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Renders one page of a PdfAsset into a ref-counted bitmap. It handles three layouts: an overlay,
 * a sub-page region, or the whole page. The page is drawn through MuPDF or Tetra, depending on
 * PdfUtils.enableMuPDF. Scaling, viewport and window size are set from other threads and read
 * under this object's lock.
 */
public class PdfAssetRenderer extends AbstractRenderer {
	private final PdfAsset _asset;
	private boolean _isOverlay = false;
	private boolean _isViewportScalable = false;
	
	private float _scalingFactor = 1.0f;
	private float _anchorScalingFactor = 1.0f;
	private final float _maxAnchorScalingFactor;
	
	private Rect _prevViewportRect = new Rect();
	private final Rect _viewportRect = new Rect();
	
	private final Rect _subPageRegion;
	private Dimension _contentDeclaredSize = null;
	private Dimension _windowSize = null;
	
	private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;
	private ScalingBehavior _scalingBehavior = null;

	private PdfDocumentAdviseSink _sink = null;	
	private PdfDocument _pdfDoc = null;
	private PdfManager _pdfManager;
	
	ThreadUtils _threadUtils;
	BitmapFactory _bitmapFactory;
	final FileUtils _fileUtils;
	
	public PdfAssetRenderer(
			PdfAsset asset, 
			PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler, 
			PdfManager pdfManager, 
			boolean isViewportScalable,
			Rect subPageRegion, 
			ThreadUtils threadUtils, 
			BitmapFactory bitmapFactory, 
			FileUtils fileUtils) {
		super(scheduler);
		
		_isViewportScalable = isViewportScalable;
		_asset = asset;
		_pdfManager = pdfManager;
		
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_fileUtils = fileUtils;
	
		_subPageRegion = subPageRegion;
		// Computed once from the asset, so the cap in setScalingFactor never changes for this
		// renderer.
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}

	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException {
		// A MuPDF render blocks until done, and a Tetra render can block for up to 15 seconds
		// waiting for the page.
		if (_threadUtils.isMainThread()) {
			throw new IllegalStateException("Should never render a PDF on the main thread!");
		}
		
		Rect viewportRect;
		float lscalingFactor;
		float lanchorScalingFactor;
		Dimension lwindowSize = null;
		
		// Snapshot the shared state into locals, so the rest of the render sees one consistent set
		// even if a setter runs meanwhile.
		synchronized (this) { // all members used in this block need to be thread-safe
		    // A scalable renderer has nothing to draw until setViewport has been given a non-empty
		    // rect.
		    if (_isViewportScalable && _viewportRect.isEmpty()) {
	            throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
	        }
			
			viewportRect = new Rect(_viewportRect);
			lscalingFactor = _scalingFactor;
			lanchorScalingFactor = _anchorScalingFactor;
			// Make a copy of _windowSize if not null
            if (_windowSize != null) {
                lwindowSize = new Dimension(_windowSize.width, _windowSize.height);
            }
			
    		// A non-scalable renderer must always render with the same viewport; this keeps
    		// the behavior between scalable and non-scalable renderers consistent.
    		if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect) && !_isViewportScalable) {
		        // The first render records the viewport. A non-scalable renderer fails if a later
		        // render sees a different one.
		        throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
			}
            _prevViewportRect.set(viewportRect);
		}
		
		String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
		// pageIndex is 1-based, pageNum is 0-based
		int pageNum = Math.max(_asset.pageIndex - 1, 0);
		
        // srcRect: defines the source rect to copy the pixels from when a
        // page is drawn in memory in the bitmap.
        // drawRect:defines the dest rect when drawing a page in memory to the bitmap,
        // if not the same as the src rect.
        Rect srcRect;
        Rect drawRect =  new Rect();        
		
    	if (_isOverlay) {
    	    // Do not support _subPageRegion.
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(lwindowSize, _asset.size, viewportRect,
                    _scalingBehavior, lscalingFactor, _verticalJustification, _horizontalJustification);
    		drawRect.set(srcRect);
    	} else if (null != _subPageRegion) {
    	    // For sub-page region, the destination rect is always at (0, 0) of the bitmap
    	    // with the same size of source rect.
            final int top = Math.round(_subPageRegion.top * lscalingFactor);
            final int bottom = Math.round(_subPageRegion.bottom * lscalingFactor);
            final int left = Math.round(_subPageRegion.left * lscalingFactor);
            final int right = Math.round(_subPageRegion.right * lscalingFactor);
            srcRect = new Rect(left, top, right, bottom);
            // Make windowSize a sub-page region sized element
            lwindowSize = new Dimension(right - left, bottom - top);

    	    if (!_isViewportScalable) {
        	    drawRect.set(srcRect);
                // srcRect & drawRect always ends up positive x, y, width, height
                drawRect.offset(-left, -top);
    	    } else {
    	        // If _isViewportScalable, the viewport rect could be smaller than the sub-page
    	        // region, so only the visible part of the sub-page region is rendered.
    	        if (!viewportRect.isEmpty()) {
    	            // The viewport is relative to the region, so shift it by the region's scaled
    	            // origin before intersecting.
    	            Rect subPageRegionInViewportRect =  new Rect(
    	                    viewportRect.left + left, 
    	                    viewportRect.top + top, 
    	                    viewportRect.right + left, 
    	                    viewportRect.bottom + top);
                    // Intersect the visible region in viewport and sub-page
    	            if (!srcRect.intersect(subPageRegionInViewportRect)) {
                        // Rect.intersect leaves srcRect unchanged when there is no overlap, so it
                        // must be emptied explicitly.
                        srcRect.setEmpty();    
    	            }
    	            drawRect.set(srcRect);
    	            // srcRect & drawRect always ends up positive x, y, width, height
    	            drawRect.offset(-left, -top);
    	        }
    	    }
        } else {
        	// Whole page scaled by lscalingFactor
        	final int width = Math.round(_asset.size.width * lscalingFactor);
            // For example, an 800x600 page at factor 1.5 gives a 1200x900 srcRect, clipped to the
            // viewport when one is set.
            final int height = Math.round(_asset.size.height * lscalingFactor);
        	srcRect = new Rect(0, 0, width, height);
            if (!viewportRect.isEmpty()) {
                // Get the maximum viewport intersection
                if (!srcRect.intersect(viewportRect)) {
                    srcRect.setEmpty();    
                }                
            }
            drawRect.set(srcRect);
        }
    	
    	PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
    	pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageNum;
        pdfPageBitmapRequest.zoomLevel = lscalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = lanchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = srcRect;
        pdfPageBitmapRequest.drawRect = drawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = lwindowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;
    	
		PdfPageBitmapResponse pdfPageBitmapResponse;
        if (PdfUtils.enableMuPDF) {
            pdfPageBitmapResponse = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        } else {            
            pdfPageBitmapResponse = getPageBitmapViaTetra(pdfPageBitmapRequest);
        }
        
        RefCountedPdfBitmap refPdfBitmap = null;
		if (pdfPageBitmapResponse != null) {
		    // status: 0 success, 5 timed out, 6 canceled, 7 out of memory
		    if (pdfPageBitmapResponse.status == 7) {
		        // Surfaced as an error rather than a null bitmap, so callers can react to memory
		        // pressure.
		        throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
		    } else if (pdfPageBitmapResponse.status == 6 ||
		            pdfPageBitmapResponse.status == 5) {
		        // A timeout is reported the same way as a cancel.
		        throw new CancellationException("getPageBitmap is canceled.");
		    } else if (pdfPageBitmapResponse.status != 0 || pdfPageBitmapResponse.refPdfBitmap == null) {
		        throw new IllegalStateException("getPageBitmap failed");
		    }
		    
		    // assign refPdfBitmap if everything is ok
            if ( pdfPageBitmapResponse.refPdfBitmap != null) {
                pdfPageBitmapResponse.refPdfBitmap.setViewport(viewportRect);
                pdfPageBitmapResponse.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                pdfPageBitmapResponse.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                pdfPageBitmapResponse.refPdfBitmap.setScalingFactor(lscalingFactor);
                pdfPageBitmapResponse.refPdfBitmap.setCropBox(pdfPageBitmapResponse.cropBox);
                refPdfBitmap = pdfPageBitmapResponse.refPdfBitmap;
            }
		}
				
        // Used only to log -1 dimensions. The checks above already threw for a missing bitmap.
        boolean error = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s",
                error ? -1 : refPdfBitmap.getBitmap().getWidth(),
                error ? -1 : refPdfBitmap.getBitmap().getHeight(),
                _subPageRegion, srcRect, lwindowSize, viewportRect, drawRect, _asset.uri);

		return refPdfBitmap;
	}
	
	/**
	 * Gets page bitmap via MuPDF.
	 * 
	 * On Success, it sets pdfPageBitmapResponse.refPdfBitmap, pdfPageBitmapResponse.cropBox (null).
	 * 
	 * @param pdfPageBitmapRequest
	 * @return If pdfPageBitmapResponse.status is 0, it is valid; otherwise, invalid.
	 */	
	private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            // The document is created once and reused across renders until unload() clears it.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if ((_pdfDoc == null))
                throw new IllegalArgumentException("Failed to create PdfDocument.");
        }
        
        if (_asset.hyperLinks == null) {
            _asset.hyperLinks = _pdfDoc.getPageLinks(pdfPageBitmapRequest.pageNum);
        }
        
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        RefCountedBitmap refBitmap = null;
        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        try {
            // The page is drawn synchronously on this thread. A null result is mapped to status 6.
            refBitmap = _pdfDoc.getPageBitmapSync(pdfPageBitmapRequest);
            if (refBitmap != null) {
                pdfPageBitmapResponse.status = 0;
                pdfPageBitmapResponse.refPdfBitmap = refBitmap.toPdf();
                pdfPageBitmapResponse.cropBox = null;
            } else {
                pdfPageBitmapResponse.refPdfBitmap = null;
                // No bitmap is reported as canceled, so render() throws a CancellationException
                pdfPageBitmapResponse.status = 6;
            }
        } catch( OutOfMemoryError e ) {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            pdfPageBitmapResponse.refPdfBitmap = null;
            pdfPageBitmapResponse.status = 7;
        } finally {
            if (refBitmap != null) {
                // The local reference is released on every path. The response keeps only what
                // toPdf() returned.
                refBitmap.release();
            }
        }
        
        return pdfPageBitmapResponse;
    }
	
	/**
	 * Gets page bitmap via Tetra's Java wrapper APi.
	 * On Success, it sets pdfPageBitmapResponse.refPdfBitmap, pdfPageBitmapResponse.cropBox.
	 * 
	 * @param pdfPageBitmapRequest
	 * @return If pdfPageBitmapResponse.status is 0, it is valid; otherwise, invalid.
	 */	
	private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pdfPageBitmapRequest) {		
		if (_pdfDoc == null) {
			_pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
			if ((_pdfDoc == null))
				throw new IllegalArgumentException("Failed to create PdfDocument.");
		}
		
		// Use a private response object to signal the waiting thread the page bitmap is ready,
		// rather than _pdfDoc, which may be set to null in unload().
		Object responseReadySignal = new Object();
		// A fresh sink and signal are made per request, so a late callback from an earlier request
		// wakes only its own waiter.
		_sink = new PdfDocumentAdviseSink(responseReadySignal);
		_pdfDoc.attachSink(_sink);
		  
        if (!_pdfDoc.isOpened() && !_pdfDoc.open()) {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

	    PdfPageBitmapResponse pdfPageBitmapResponse;    
		long start = System.currentTimeMillis();
		_pdfDoc.getPageBitmapAsync(pdfPageBitmapRequest);

		// await for sink to change status
		synchronized(responseReadySignal) {
            // Loop on the status, not on the wake-up itself, so spurious wake-ups and notifies
            // that arrive before wait() are both handled.
            while(_sink._status == -1) {
                try {
                    // Waits at most 15 seconds per pass. The elapsed time is measured from the
                    // request start, so the total wait also stays near 15 seconds.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException e) {
                    // If this thread is interrupted, cancel the asynchronous getPageBitmapAsync()
                    // call and mark the request as canceled.
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", 
                            pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, System.currentTimeMillis() - start);
                    // Stops the pending asynchronous render before this thread gives up on it.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break;
                }
                
				long diff = System.currentTimeMillis() - start;
				if (diff >= 15000L) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d",
                            pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, diff);
				    _sink._status = 5;
				}
				
				// Close the PDF file if it times out or out of memory.
				if (_sink._status == 5 || 
				    _sink._status == 7) {
					// After a timeout or out of memory, the document is closed and released. The
					// next render creates a new one.
					_pdfDoc.close();
					unload();
					break;
				}
			}
        }
        
        // unload() above may have set _pdfDoc to null.
        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }

		pdfPageBitmapResponse = new PdfPageBitmapResponse();
		pdfPageBitmapResponse.status = _sink._status;
		// Only a successful callback carries a bitmap worth copying.
		if (pdfPageBitmapResponse.status == 0) {
		    // Verify the page num is the same as requested.
		    if (pdfPageBitmapRequest.pageNum == _sink._pageNum) {
		        // Update pageNum in the response
		        pdfPageBitmapResponse.pageNum = _sink._pageNum;
		        if (_sink._bitmap != null) {
		            try {
		                // The callback's bitmap is copied into a ref-counted bitmap, and only that
		                // copy is kept in the response.
		                pdfPageBitmapResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
		                pdfPageBitmapResponse.cropBox = _sink._cropBox;
		            }catch (OutOfMemoryError e){
		                DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
		                pdfPageBitmapResponse.refPdfBitmap = null;
		                pdfPageBitmapResponse.status = 7;
		            }
		        }
		    } else {
	            DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", 
	                    pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, System.currentTimeMillis() - start);
		        // Status 1 makes render() throw IllegalStateException.
		        pdfPageBitmapResponse.status = 1;
		    }
		}		
		_sink = null;
		return pdfPageBitmapResponse;
	}

	@Override
	public boolean isViewportScalable() {
		return _isViewportScalable;
	}

	@Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
	    // A renderer that is neither viewport scalable nor a sub-page region always draws at its
	    // capped anchor factor, whatever scalingFactor is passed. For example, a max of 2.0 with
	    // an anchor of 3.0 sets both factors to 2.0.
	    if (!_isViewportScalable && _subPageRegion == null) {
	        synchronized (this) {
	            // Cap anchor scaling factor for a non-Viewport scalable model so the memory used
	            // by its bitmap won't be larger than the maximum allowed.
	            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
	            _scalingFactor = _anchorScalingFactor;
	        }
	    } else {
	        // Viewport scalable and sub-page region renderers take both factors as given.
	        synchronized (this) {
	            _anchorScalingFactor = anchorScalingFactor;
	            _scalingFactor = scalingFactor;
	        }
	    }
    }

	@Override
	public void setViewport(Rect viewportRect) {
		if (!_isViewportScalable) {
			throw new IllegalStateException("Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
		}
		
		// Null or empty rects are ignored, so the previous viewport stays in effect.
		if (viewportRect != null && !viewportRect.isEmpty()) {
			synchronized(this) {
				_viewportRect.set(viewportRect);
			}
		}
	}
	
    @Override
	public Rect getViewport() {
		// Returns the internal rect rather than a copy, so changes made through it change the
		// viewport render() reads.
		return _viewportRect;
	}
	
    @Override
	public void setContentDeclaredSize(Dimension size) {
		_contentDeclaredSize = size;
	}

	@Override
	public void setScalingBehavior(ScalingBehavior behaviour) {
		// Setting a scaling behavior puts the renderer into overlay mode. Nothing here turns that
		// mode off.
		_isOverlay = true;
		_scalingBehavior = behaviour;
	}

	@Override
	public void setWindowSize(Dimension size) {
		synchronized(this) {
			_windowSize = size;
		}
	}

	@Override
	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
		_horizontalJustification = horizontalJustification;
	}

	@Override
	public void setVerticalJustification(VerticalJustification verticalJustification) {
		_verticalJustification = verticalJustification;
	}
	
	@Override
	public void unload() {
		if (_pdfDoc != null) {
			// Detach before releasing, so the library no longer calls back into this renderer's
			// sink.
			_pdfDoc.detachSink(_sink);
			_pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
			_pdfDoc = null;
		}
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
	}
	
	public Rect getSubPageRegion() {
        return _subPageRegion;
	}
	
	/**
	 * Receives the asynchronous page result from Tetra. A _status of -1 means no result yet. The
	 * fields are set before the notify, under the signal's lock.
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
		public int _status = -1;
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;
		private final Object _responseReadySignal;
		
		public PdfDocumentAdviseSink(Object responseReadySignal) {
			_responseReadySignal = responseReadySignal;
		}
	
		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
			_status = status;
			_pageNum = pageNum;
			_cropBox = cropBox;
			_bitmap = bitmap;

			synchronized(_responseReadySignal) {
				_responseReadySignal.notify();
			}
		}
	}
}

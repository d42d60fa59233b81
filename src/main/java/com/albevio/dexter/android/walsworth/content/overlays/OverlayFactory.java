/*
 * Turns an overlay model object into the view that displays it. contentForOverlay tests the
 * model's runtime type and hands it to the matching view class, with the contexts, the anchor
 * scale, the overlay data store and only the injected services that view needs. Image overlays are
 * built from up to three image views joined by a crossfade view, and hyperlink overlays are
 * rewritten as an equivalent button model so they share the button view. Multi-state views get the
 * factory itself and call back into createStateView, and the audio notification's remote view and
 * builder also come from here.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.AudioOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ButtonOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.HyperlinkOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImagePanOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.ImageSequenceOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.MultiStateOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.OnEventOverlayBinding;
import com.albevio.dexter.android.walsworth.articlemodel.OpenLinkAction;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.articlemodel.PdfAsset;
import com.albevio.dexter.android.walsworth.articlemodel.RasterAsset;
import com.albevio.dexter.android.walsworth.articlemodel.ScrollableFrameOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.VideoOverlay;
import com.albevio.dexter.android.walsworth.articlemodel.WebviewOverlay;
import com.albevio.dexter.android.walsworth.collectionview.CollectionContext;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.collectionview.controller.ArticleViewUtils;
import com.albevio.dexter.android.walsworth.collectionview.model.VideoOverlayViewModel;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.content.MediaPlaybackManager;
import com.albevio.dexter.android.walsworth.content.RendererFactory;
import com.albevio.dexter.android.walsworth.content.overlays.web.WebOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.image.BitmapFactory;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.BitmapUtils;
import com.albevio.dexter.android.walsworth.utils.MediaUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *  Provides Overlay content according to Overlay model type (ui content decider)
 *
 */
@Singleton
public class OverlayFactory {

	/**
	 * Package-private so the inject adapter can assign them; they are null until injection has
	 * run, and views built before that would receive nulls.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	/**
	 * Develop the inner content of an in page Overlay data object
	 * 
	 * @param collectionContext
	 * @param contentContext
	 * @param overlayData
	 * @return an IOverlayView object to be inserted into the Overlay container, or null for unsupported types
	 */
	public IOverlayView contentForOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, Overlay overlayData, float anchorScale, IOverlayDataStore overlayDataStore) {
		
		// Stays null when the model matches none of the branches, which is the result for an
		// unsupported type.
		IOverlayView payloadView = null;	
		
		// The instanceof chain is order-sensitive: a model that is an instance of more than one
		// tested class is handled by the first branch it matches, so reordering changes which view
		// it gets.
		if( overlayData instanceof ImageOverlay ) {
			payloadView = contentForImageOverlay(collectionContext, contentContext, (ImageOverlay)overlayData, anchorScale);
		}
		else if( overlayData instanceof HyperlinkOverlay ) {
			payloadView = contentForHyperlinkOverlay(collectionContext, contentContext, (HyperlinkOverlay)overlayData, overlayDataStore);
		}
		else if( overlayData instanceof MultiStateOverlay ) {
			
			// The multi-state view receives this factory, so it can build its state views through
			// createStateView, and it also gets a new slideshow task factory for each view.
			payloadView = new MultiStateOverlayView(collectionContext, 
									contentContext, 
									(MultiStateOverlay)overlayData, 
									overlayDataStore,
									this,
									new MultiStateOverlayView.PlaySlideshowTaskFactory(),
									_signalFactory,
									_threadUtils);

		}
		else if( overlayData instanceof ButtonOverlay ) {
			payloadView = contentForButtonOverlay(collectionContext, contentContext, (ButtonOverlay)overlayData, overlayDataStore);
		}
        else if( overlayData instanceof WebviewOverlay ) {
			payloadView = new WebOverlayView(collectionContext, contentContext, (WebviewOverlay)overlayData, _signalFactory, _threadUtils);
		}
        else if( overlayData instanceof VideoOverlay ) {
        	// Unlike the other branches, the video view is built from a view model fetched from
        	// the collection context, not from the overlay model itself; the cast assumes that
        	// lookup returns a VideoOverlayViewModel for a video overlay.
        	payloadView = new VideoOverlayView(collectionContext, contentContext, (VideoOverlayViewModel) (collectionContext.getOverlay(collectionContext, contentContext, overlayData)), _signalFactory);
		}
        else if( overlayData instanceof ScrollableFrameOverlay ) {
        	payloadView = new ScrollableFrameOverlayView(collectionContext, contentContext, (ScrollableFrameOverlay)overlayData, anchorScale, _signalFactory);
		}
        else if( overlayData instanceof ImageSequenceOverlay ) {
        	payloadView = new ImageSequenceOverlayView(collectionContext, contentContext, (ImageSequenceOverlay)overlayData, _bitmapUtils);
        }
        else if( overlayData instanceof ImagePanOverlay ) {
        	payloadView = new ImagePanOverlayView(collectionContext, contentContext, (ImagePanOverlay)overlayData, anchorScale, _signalFactory);
        }
        else if( overlayData instanceof AudioOverlay ) {
        	// The audio view takes the largest set of services, including the background executor,
        	// the media playback manager and the bitmap helpers.
        	payloadView = new AudioOverlayView(collectionContext, 
        										contentContext, 
        										(AudioOverlay)overlayData, 
        										_executor,
        										_threadUtils, 
        										_mediaUtils, 
        										_mediaManager, 
        										_bitmapFactory,
        										_bitmapUtils,
        										_signalFactory);
        }
	
		return payloadView;
	}
			
	
	private IOverlayView contentForImageOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, ImageOverlay overlayData, float anchorScale) {
		
		// Without a main asset no view is built, and the caller gets null just as for an
		// unsupported type.
		if( overlayData.asset == null ) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", overlayData.id);
			return null;
		}

		// PDF assets get PDF renderers and an extra viewport layer. The last argument of each
		// ImageOverlayView below is the negation of this flag, so it is true for raster content
		// and false for PDF.
		boolean usePdfContent = overlayData.asset instanceof PdfAsset;
		
		// use crossfade transition for thumbnail to asset
    	ImageOverlayView thumbnailView = null;
		if( overlayData.thumbnail != null ) {
			// The thumbnail layer loads with background priority, separate from the main asset's
			// overlay priority.
			thumbnailView = new ImageOverlayView(collectionContext, contentContext, overlayData, overlayData.thumbnail, _rendererFactory.rendererForAsset(overlayData.thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND, anchorScale, _signalFactory, !usePdfContent);
		} 
		
		// The main layer uses the PDF renderer with the false flag (the viewport layer below uses
		// true), or the plain asset renderer for any other asset.
		IOverlayView payloadView = new ImageOverlayView(collectionContext, contentContext, overlayData, overlayData.asset,
				usePdfContent ? _rendererFactory.rendererForPdfAsset((PdfAsset)overlayData.asset, false, null) : _rendererFactory.rendererForAsset(overlayData.asset),
				LoadPriority.ContentType.OVERLAY, anchorScale, _signalFactory, !usePdfContent);
		
		ImageOverlayView viewportView = null;
		
		if( usePdfContent ) {
			// The viewport layer renders the same PDF asset with the true flag and its own
			// viewport load priority.
			viewportView = new ImageOverlayView(collectionContext, contentContext, overlayData, overlayData.asset, _rendererFactory.rendererForPdfAsset((PdfAsset)overlayData.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale, _signalFactory, !usePdfContent);
		}
		
		// For example, a raster image with a thumbnail gives thumbnail plus main layer, and a PDF
		// without a thumbnail gives main plus viewport. A raster image without a thumbnail stays a
		// bare ImageOverlayView with no crossfade wrapper.
		if( viewportView != null || thumbnailView != null ) {
			payloadView = new CrossfadeOverlayView(collectionContext.getActivity(), LoadPriority.ContentType.OVERLAY, thumbnailView, payloadView, viewportView, _signalFactory, contentContext, overlayData, -1);
		}
		
		if( overlayData.contentDescriptionForAutomation != null ) {
			// Applied to whichever view ends up outermost, so the description sits on the
			// crossfade wrapper when one is used.
			payloadView.getView().setContentDescription(overlayData.contentDescriptionForAutomation);
		}
		
		return payloadView;
	}

	private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, HyperlinkOverlay hlOverlay, IOverlayDataStore overlayDataStore) {
		
		// A hyperlink without bounds yields no view, because the button's position and the state
		// assets' sizes both come from these bounds.
		if( hlOverlay.bounds == null ) {
			return null;
		}

		// map Overlay for proper ButtonOverlay content management
		ButtonOverlay buttonOverlay = new ButtonOverlay(hlOverlay.id);
		
		// position
		buttonOverlay.bounds = hlOverlay.bounds;
		
		// accessibility description
		if( hlOverlay.uri != null && hlOverlay.contentDescriptionForAutomation == null ) {
			// use uri as automation tag if we have no value
			buttonOverlay.contentDescriptionForAutomation = hlOverlay.uri.toString();
		}
		else {
			// Reached when the hyperlink has its own description or has no URI; with no URI and no
			// description the button's description stays null.
			buttonOverlay.contentDescriptionForAutomation = hlOverlay.contentDescriptionForAutomation;
		}
		
		// map hyperlink click to proper binding
		OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
		// One CLICK binding opens the hyperlink's URI, carrying over its navigation-confirmation
		// and open-in-application settings.
		OpenLinkAction action = new OpenLinkAction(hlOverlay.uri, hlOverlay.requestNavigationConfirmation, hlOverlay.openInApplication);
		binding.action = action;
		buttonOverlay.bindings.add(binding);
		
		// visible up state
		if( hlOverlay.upStateAssetUri != null ) {
			// Each state asset is sized to the overlay bounds, so bounds 200 wide and 50 high give
			// a 200 by 50 raster asset; without an up or down URI that asset is left unset.
			Asset buttonAsset = new RasterAsset(hlOverlay.upStateAssetUri, hlOverlay.upStateAssetSource, new Dimension(hlOverlay.bounds.width(), hlOverlay.bounds.height()));
			buttonOverlay.normalAsset = buttonAsset;
		}
		
		// visible down state
		if( hlOverlay.downStateAssetUri != null ) {
			Asset buttonAsset = new RasterAsset(hlOverlay.downStateAssetUri, hlOverlay.downStateAssetSource, new Dimension(hlOverlay.bounds.width(), hlOverlay.bounds.height()));
			buttonOverlay.downAsset = buttonAsset;
		}
		
		// From here on the hyperlink is built exactly as an authored button overlay would be.
		return contentForButtonOverlay(collectionContext, contentContext, buttonOverlay, overlayDataStore);
	}

	private ButtonOverlayView contentForButtonOverlay(CollectionContext collectionContext, DynamicContentContext contentContext, ButtonOverlay buttonOverlay, IOverlayDataStore overlayDataStore) {
		
		return new ButtonOverlayView(collectionContext, 
				contentContext, 
				buttonOverlay, 
				overlayDataStore, 
				_rendererFactory, 
				_signalFactory, 
				_threadUtils, 
				_bitmapUtils);
	}

	/**
	 * Factory method used to create StateViews for MultiStateOverlays.
	 */
	StateView createStateView(CollectionContext collectionContext, DynamicContentContext contentContext, MultiStateOverlay.State state, float anchorScale, IOverlayDataStore overlayDataStore) {
		// Passes this factory and the article view utilities, which among the views built here
		// only state views receive.
		return new StateView(collectionContext, contentContext, state, anchorScale, overlayDataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
	}

	//
	// Factory methods for audio notification dependencies that are not injected
	//

	RemoteViews getViewForAudioNotification() {
		// Uses the package name from the static application context rather than a passed context;
		// each call creates a new RemoteViews.
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
	}

	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		// Each call returns a new builder bound to the given context; nothing is cached.
		return new NotificationCompat.Builder(context);
	}

}

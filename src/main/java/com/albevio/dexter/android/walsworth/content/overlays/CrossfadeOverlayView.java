/*
 * Adapts CrossfadeView for use as an overlay view. The constructor passes the activity, child
 * content type, the background, foreground and viewport content, the signal factory and the
 * animation duration to CrossfadeView. It also keeps the overlay model and content context, which
 * the two overlay getters return as given.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.app.Activity;

import com.albevio.dexter.android.walsworth.articlemodel.Overlay;
import com.albevio.dexter.android.walsworth.collectionview.DynamicContentContext;
import com.albevio.dexter.android.walsworth.content.CrossfadeView;
import com.albevio.dexter.android.walsworth.content.IContent;
import com.albevio.dexter.android.walsworth.content.LoadPriority;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

  /**
   * Stored only so getData and getContentContext can return them; the constructor does not pass
   * them to the superclass.
   */
  private final DynamicContentContext _contentContext;
  private final Overlay _overlay;

  public CrossfadeOverlayView(Activity activity, LoadPriority.ContentType childContentType,
      IContent backgroundContent, IContent foregroundContent, IContent viewportContent,
      SignalFactory signalFactory, DynamicContentContext contentContext, Overlay crossfadeOverlay,
      int animationDuration) {
    super(activity, childContentType, backgroundContent, foregroundContent, viewportContent,
        signalFactory, animationDuration);
    _contentContext = contentContext;
    _overlay = crossfadeOverlay;
  }

  @Override
  public Overlay getData() {
    return _overlay;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }

}

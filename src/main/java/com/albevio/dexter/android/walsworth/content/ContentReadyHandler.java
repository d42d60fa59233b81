/*
 * Tracks whether every item in a content list has reached at least a required lifecycle ready
 * state, and tells a listener to show or hide content keyed by an opaque object. The handler
 * registers itself on each item's lifecycle delegate and sorts each item into a ready set or a
 * pending set by comparing enum ordinals. Each dispatch re-sorts the item that changed, and
 * updateContentShown fires a callback only when the pending set becomes empty or non-empty.
 * setEnabled detaches the handler and clears its bookkeeping, or re-attaches it and rebuilds the
 * sets.
 */
package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;
import com.albevio.dexter.android.walsworth.content.overlays.IOverlayView;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

  private final Object _key;
  private final ThreadUtils _threadUtils;

  private final IContentLifecycle.ReadyState _readyState;
  /**
   * The ordinal is cached because readiness is "this ordinal or later": with a required ordinal of
   * 2, an item at 3 counts as ready and an item at 1 as pending.
   */
  private final int _readyStateOrdinal;
  private final Set<IContent> _pendingContent = new HashSet<>();
  private final Set<IContent> _readyContent = new HashSet<>();

  private final ContentReadyListener _listener;
  private final List<IContent> _contentList;

  private boolean _enabled = true;
  /**
   * This is kept across disable and enable, so re-enabling when content was already shown and is
   * still ready fires no second onShowContent.
   */
  private boolean _contentShown = false;

  public interface ContentReadyListener {
    void onHideContent(Object o);
    void onShowContent(Object o);
  }

  public ContentReadyHandler(Object key,
                             List<IContent> contentList,
                             ContentReadyListener listener,
                             IContentLifecycle.ReadyState readyState,
                             ThreadUtils threadUtils) {

    _threadUtils = threadUtils;
    _key = key;
    _listener = listener;
    _contentList = contentList;
    _readyState = readyState;
    _readyStateOrdinal = _readyState.ordinal();

    for (IContent content : _contentList) {
      if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
        _readyContent.add(content);
      } else {
        _pendingContent.add(content);
      }
      content.getLifecycleDelegate().addReadyToDisplayHandler(this);
    }

    // If every item is already ready, or the list is empty, onShowContent fires before the
    // constructor returns.
    updateContentShown();
  }

  public void setEnabled(boolean enabled) {
    // not concerned with thread synchronization here
    if (_enabled != enabled) {
      // Disabling unregisters from every delegate and empties both sets. Enabling re-sorts each
      // item by its current state, because dispatches were missed while detached.
      _enabled = enabled;
      for (IContent content : _contentList) {
        if (_enabled) {
          IContentLifecycle.ReadyState readyState = content.getLifecycleDelegate().getReadyState();
          if (readyState.ordinal() >= _readyStateOrdinal) {
            _readyContent.add(content);
            _pendingContent.remove(content);
          } else {
            _pendingContent.add(content);
            _readyContent.remove(content);
          }
          content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        } else {
          content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
          _pendingContent.clear();
          _readyContent.clear();
        }
      }
      // Only enabling recomputes visibility; disabling leaves the listener's last show or hide
      // state as it was.
      if (_enabled) {
        updateContentShown();
      }
    }
  }

  @Override
  public void onDispatch(final IContent data) {
    // Off the main thread the call re-posts itself to the UI thread, so the sets and the listener
    // are only touched on the main thread.
    if (!_threadUtils.isMainThread()) {
      _threadUtils.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onDispatch(data);
        }
      });
    } else {
      // Dispatches that reach the main thread after disabling are dropped. Repeat dispatches for
      // the same item are harmless, because the sets ignore duplicates.
      if (_enabled) {
        IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
        if (readyState.ordinal() >= _readyStateOrdinal) {
          _readyContent.add(data);
          _pendingContent.remove(data);
        } else {
          _pendingContent.add(data);
          _readyContent.remove(data);
        }

        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s",
                                              _key,
                                              readyState,
                                              _readyState,
                                              _pendingContent.size(),
                                              _readyContent.size(),
                                              data.getClass().getSimpleName(),
                                              (data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null));

        updateContentShown();
      }
    }
  }

  // notifies the listener only when the shown state changes
  private void updateContentShown() {
    // An empty pending set means all tracked items have reached the required state.
    if (_pendingContent.isEmpty()) {
      if (!_contentShown) {
        _contentShown = true;
        _listener.onShowContent(_key);
      }
    } else {
      if (_contentShown) {
        _contentShown = false;
        _listener.onHideContent(_key);
      }
    }
  }
}

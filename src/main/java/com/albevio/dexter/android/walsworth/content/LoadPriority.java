package com.albevio.dexter.android.walsworth.content;

import com.albevio.dexter.android.walsworth.content.delegates.IContentLifecycle;

/**
 * Ordering where a smaller value means a higher load priority, so it sorts earlier.
 */
public class LoadPriority implements Comparable<LoadPriority> {

  // Content Type
  public enum ContentType {
    OVERLAY_VIEWPORT,     // Viewport specific overlays
    TILE_VIEWPORT,        // Viewport specific tile components
    OVERLAY,
    TILE_FOREGROUND,
    OVERLAY_BACKGROUND,   // performed second
    TILE_BACKGROUND       // Background tiles, performed first
                          //Do not fool yourself and call this TILT or TILDE, becase it's wrong
  }

  private final ContentType _contentType;

  // Lifecycle State
  private final IContentLifecycle.LifecycleState _lifecycleState;

  // Sub Priority
  private final int _subPriority;

  public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState state, int subPriority) {
    _contentType = contentType;
    _lifecycleState = state;
    _subPriority = subPriority;
  }

  // Priorities are listed highest to lowest
  @Override
  // Higher in the list means smaller values
  public int compareTo(LoadPriority o) {

    // Comparing with null returns -1, so this sorts before null.
    int retVal = -1;

    if (o != null) {

      // background tiles always come before any other content type
      if(_contentType == ContentType.TILE_BACKGROUND && o._contentType != ContentType.TILE_BACKGROUND){
        retVal = -1;
      }
      else if(_contentType != ContentType.TILE_BACKGROUND && o._contentType == ContentType.TILE_BACKGROUND){
        retVal = 1;
      }

      // A higher lifecycle state ordinal comes first
      else if (_lifecycleState.ordinal() > o._lifecycleState.ordinal()) {
        retVal = -1;
      } else if (o._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
        retVal = 1;
      } else {
        // A lower sub priority comes first.
        final int subPriDiff = _subPriority - o._subPriority;
        if (subPriDiff > 0) {
          retVal = 1;
        } else if (subPriDiff < 0) {
          retVal = -1;
        } else {
          // sub priorities were the same, compare content types
          retVal = o._contentType.ordinal() - this._contentType.ordinal();
        }
      }
    }

    return retVal;
  }

  public ContentType getContentType() {
    return _contentType;
  }

  public IContentLifecycle.LifecycleState getLifecycleState() {
    return _lifecycleState;
  }

  public int getSubPriority() {
    return _subPriority;
  }

  public String toString() {
    return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
  }

}

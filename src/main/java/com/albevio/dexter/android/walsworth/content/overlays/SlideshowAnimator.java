/*
 * Crossfades two StateViews in an overlay by animating alpha on both at once. The constructor
 * injects itself, builds one AnimatorSet from the injected factory, and adds a 0→1 fade for the
 * incoming view and a 1→0 fade for the outgoing one. start() removes the overlay's visibility
 * blocker from the incoming view and plays the set. When the set ends, terminate(true) blocks the
 * outgoing view again and passes the incoming view to the completion handler. cancel() takes
 * terminate(false) instead, which stops the set and skips the handler. Every state change holds
 * the caller-supplied synchronizer.
 */
package com.albevio.dexter.android.walsworth.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.signal.Signal;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

public class SlideshowAnimator implements Animator.AnimatorListener {

  @Inject AnimatorSetFactory _animatorSetFactory;

  private final MultiStateOverlayView _msoView;

  private final StateView _fadeInView;
  private final StateView _fadeOutView;

  private final AnimatorSet _animatorSet;
  private final boolean _needsSoftwareRendering;
  /**
   * Lock supplied by the caller, so start and terminate are serialized with whatever else the
   * caller guards with the same object.
   */
  private final Object _synchronizer;
  private Signal.Handler<StateView> _handler;
  /**
   * Set only by cancel(); once true, every later terminate call does nothing.
   */
  private boolean _isCanceled = false;
  /**
   * Set by any termination, so start() after the animation has ended or been cancelled does
   * nothing.
   */
  private boolean _isTerminated = false;

  public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, Object synchronizer) {
    // Must come first, because _animatorSetFactory is read further down in this constructor.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    // Either view may be null, which gives a one-sided fade; only both being null is rejected.
    if (fadeInView == null && fadeOutView == null) {
      throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");
    }

    this._msoView = msoView;
    this._fadeInView = fadeInView;
    this._fadeOutView = fadeOutView;
    this._synchronizer = synchronizer;
    this._animatorSet = this._animatorSetFactory.createAnimatorSet();

    Collection<Animator> animators = new ArrayList<Animator>();
    
    if (fadeInView != null) {
      Animator fadeIn = ObjectAnimator.ofFloat(this._fadeInView, "alpha", 0f, 1f);
      fadeIn.setDuration(duration);
      animators.add(fadeIn);
    }
    if (fadeOutView != null) {
      Animator fadeOut = ObjectAnimator.ofFloat(this._fadeOutView, "alpha", 1f, 0f);
      fadeOut.setDuration(duration);
      animators.add(fadeOut);
    }

    this._animatorSet.addListener(this);
    this._animatorSet.playTogether(animators);

    // Software layers are used only on API 15. start() switches to them and cancel restores
    // hardware layers.
    this._needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
  }

  public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler) {
    this._handler = handler;
  }

  public void start() {
    synchronized (this._synchronizer) {
      if (!this._isTerminated) {
        if (this._fadeInView != null) {
          if (this._needsSoftwareRendering) {
            this._fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
          }
          // The overlay view is the blocker key, so the incoming view becomes visible before its
          // alpha starts rising from 0.
          this._fadeInView.getLifecycleDelegate().removeVisibilityBlocker(this._msoView);
        }
        if (this._fadeOutView != null && this._needsSoftwareRendering) {
          this._fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
        }
        this._animatorSet.start();
      }
    }
  }
  
  public void cancel() {
    terminate(false);
  }

  public boolean isCanceled() {
    return this._isCanceled;
  }
  
  private void terminate(boolean hasEnded) {
    synchronized (this._synchronizer) {
      if (!this._isCanceled) {
        this._isTerminated = true;
        if (!hasEnded) {
          // Set before end(), because end() delivers onAnimationEnd, which re-enters
          // terminate(true) on this thread through the reentrant monitor, sees _isCanceled, and
          // returns without calling the handler.
          this._isCanceled = true;
          if (this._animatorSet.isRunning()) {
            this._animatorSet.end();
          }
          if (this._fadeInView != null && this._needsSoftwareRendering) {
            this._fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
          }
          if (this._fadeOutView != null && this._needsSoftwareRendering) {
            this._fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
          }
        }
        if (this._fadeOutView != null) {
          this._fadeOutView.getLifecycleDelegate().addVisibilityBlocker(this._msoView);
        }
        if (hasEnded && this._handler != null) {
          // Receives the incoming view, which is null when only a fade-out was built.
          this._handler.onDispatch(this._fadeInView);
        }
      }
    }
  }

  @Override
  public void onAnimationStart(Animator animation) {
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    terminate(true);
  }

  @Override
  public void onAnimationCancel(Animator animation) {
  }

}

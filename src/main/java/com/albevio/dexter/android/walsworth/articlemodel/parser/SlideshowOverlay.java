/*
 * Mutable holder for slideshow overlay settings with public fields. Each setting starts at the
 * default shown, such as cross-fading enabled with a 0.5 delay, no auto-start and a loopCount of
 * -1. assets and layout start null until assigned. assets is a LinkedHashMap, so iteration follows
 * insertion order. Button groups selected, default and target ids with a bounds Rect.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

import android.graphics.Rect;

import com.albevio.dexter.android.walsworth.articlemodel.Asset;
import com.albevio.dexter.android.walsworth.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Internal represenation of the slideshow overlay.
 *
 */
class SlideshowOverlay extends Overlay {
  public boolean crossFadeImages = true;
  public float crossFadeImageDelay = 0.5f;
  public boolean defaultSelected = true;
  public boolean autoStart = false;
  public float autoStartDelay = 0.0f;
  public int loopCount = -1;
  public boolean reverseImageOrder = false;
  public boolean tapEnabled = true;
  public boolean swipeEnabled = true;
  public boolean swipeStop = false;
  public float autoTransitionDuration = 2.0f;
  public boolean autoPlayStopAtLast = false;
  public LinkedHashMap<String, Asset> assets;
  public Layout layout;

  public SlideshowOverlay(String id) {
    super(id);
  } // SlideshowOverlay

  static final class Button {
    public String selectedId, defaultId, targetId;
    public Rect bounds;
    public boolean stopEnabled;
  } // Button

  static final class Layout {
    public Rect displayBounds;
    public List<Button> buttons;
  } // Layout

} // SlideshowOverlay

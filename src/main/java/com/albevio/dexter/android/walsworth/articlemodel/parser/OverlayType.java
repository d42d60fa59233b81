/*
 * Maps overlay type names to constants. fromString compares the value case-sensitively against
 * each constant's name in declaration order; for example "imagepan" gives IMAGE_PAN and "360"
 * gives IMAGE_SEQUENCE. A null or unmatched value throws IllegalArgumentException.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

public enum OverlayType {
  AD("ad"),
  APPLICATION("application"),
  AUDIO("audio"),
  BUTTON("button"),
  CONTAINER("container"),
  HYPERLINK("hyperlink"),
  IMAGE("image"),
  IMAGE_PAN("imagepan"),
  IMAGE_SEQUENCE("360"),
  PANORAMA("panorama"),
  SCROLLABLE_FRAME("scrollable frame"),
  SLIDESHOW("slideshow"),
  VIDEO("video"),
  WEBVIEW("webview");

  private OverlayType(String name) {
    _name = name;
  }

  @Override public String toString() {
    return _name;
  }

  public static OverlayType fromString(String value) {
    if (value != null) {
      for (OverlayType type : OverlayType.values()) {
        if (value.equals(type.toString())) {
          return type;
        }
      }
    }

    throw new IllegalArgumentException("Unknown overlay type");
  }

  private String _name;

} // OverlayType

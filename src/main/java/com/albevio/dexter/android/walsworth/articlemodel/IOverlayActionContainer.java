/*
 * Marker interface with no methods, implemented by OnEventOverlayBinding and OverlayActionGroup.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public interface IOverlayActionContainer {
}

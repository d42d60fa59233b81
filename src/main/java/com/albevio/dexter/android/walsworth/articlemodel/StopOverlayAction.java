/*
 * Stop action whose only data are the inherited target and loopCount.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

public final class StopOverlayAction extends OverlayAction {
}

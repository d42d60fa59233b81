/*
 * Action that opens a URI, optionally after confirmation and optionally inside the app. Field
 * initializers run before the constructor body, so the constructor's arguments always replace the
 * null and false defaults.
 */
package com.albevio.dexter.android.walsworth.articlemodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }

	public Uri uri = null;
	public boolean requestConfirmation = false;
	public boolean openInApp = false;
}

/*
 * Maps each themable part of the chrome to the key naming its section in the external definition;
 * toString returns that key rather than the constant name, so TOAST_STYLE yields "toast".
 */
package com.albevio.dexter.android.walsworth.chrome;

/**
 * Used to map runtime view entities to external chrome definitions.
 */
public enum ChromeViewType {

	APP_STYLE("app"),

	NAVIGATION_BAR_STYLE("navigationBar"),

	ARTICLE("article"),

	STATUS_BAR_STYLE("statusBar"),

	SEARCH("search"),

	TOAST_STYLE("toast"),

	ACCOUNT("account"),

	SIGN_IN("signin"),

	PAYWALL_STYLE("paywall"),
	
	APP_MENU_STYLE("appMenu"),
	
	LOADING_STYLE("loading"),
	
	UPDATE_PILL_STYLE("updateAvailableButton"),
	
	SETTINGS("settings");

	private final String text;

	private ChromeViewType(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

}

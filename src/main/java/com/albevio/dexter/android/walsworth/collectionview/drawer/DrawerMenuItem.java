/*
 * Pairs a drawer ItemType with an optional payload; the single-argument constructor leaves the
 * payload null, and both fields are fixed once constructed.
 */
package com.albevio.dexter.android.walsworth.collectionview.drawer;

public class DrawerMenuItem {
	public enum ItemType {
		BRANDING_IMAGE,
		COLLECTION_ELEMENT,
		SIGN_IN,
		SETTINGS,
		MY_PROJECTS,
		DIVIDER,
		TEST_ACTIVITY
	}

	public final ItemType type;
	public final Object extra;
	
	public DrawerMenuItem(ItemType type, Object extra) {
		this.type = type;
		this.extra = extra;
	}
	
	public DrawerMenuItem(ItemType type) {
		this.type = type;
		this.extra = null;
	}
}

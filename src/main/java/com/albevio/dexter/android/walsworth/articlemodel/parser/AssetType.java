/*
 * Rendition asset kinds, each tied to the name used in xml.
 */
package com.albevio.dexter.android.walsworth.articlemodel.parser;

enum AssetType
{
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");

	private String _name;
	
	AssetType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Case-insensitive match on those names, so "WEB" gives HTML; unknown values throw.
	 */
	static AssetType fromString(String value) {
		for (AssetType e : AssetType.values()) {
			if (value.equalsIgnoreCase(e.toString())) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}

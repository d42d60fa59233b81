package com.albevio.dexter.android.walsworth.utils;

/**
 * A name and its value, used for query parameters and request headers. The value may be null.
 */
public class NameValuePair {

	public final String name;
	public final String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}

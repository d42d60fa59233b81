/*
 * Immutable resource entry whose href, type, length and md5 are set once in the constructor.
 * compareTo orders by length in descending order, so sorting puts the largest resources first.
 */
package com.albevio.dexter.android.walsworth.model.vo;

public class Resource implements Comparable<Resource> {

	public final String href;
	public final String type;
	public final int length;
	public final String md5;

	public Resource(String href, String type, int length, String md5) {
		this.href = href;
		this.type = type;
		this.length = length;
		this.md5 = md5;
	}
	
	
	/**
	 * For this length 10 against another length 20, the result is 1, so the length-20 resource
	 * sorts first. Equal lengths give 0 even when the hrefs differ, and a null argument gives 1.
	 */
	@Override
	public int compareTo(Resource another) {
		int result = 0;
		
		if ((another == null) || (length < another.length)) {
			result = 1;
		} else if (length > another.length) {
			result = -1;
		}
		
		return result;
	}

}

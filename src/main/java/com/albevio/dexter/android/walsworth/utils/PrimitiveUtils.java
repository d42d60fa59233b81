/*
 * Converts nullable boxed values to primitives; null becomes false, a supplied default, or -1, so
 * a real -1 cannot be told apart from a missing value.
 */
package com.albevio.dexter.android.walsworth.utils;

public class PrimitiveUtils {
	public static boolean safeAssign(Boolean value) {
		return value != null? value.booleanValue():false;
	}
	
	public static boolean safeAssign(Boolean value, boolean defaultValue) {
		return value != null? value.booleanValue():defaultValue;
	}
	
	public static int safeAssign(Integer value) {
		return value != null?value.intValue():-1;
	}
	
	public static long safeAssign(Long value) {
		return value != null?value.longValue():-1;
	}
	
	public static float safeAssign(Float value) {
		return value != null?value.floatValue():-1;
	}
}

/*
 * Unchecked exception that carries only a caller-supplied message, with no cause.
 */
package com.albevio.dexter.android.walsworth.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

	private static final long serialVersionUID = -2198043386254966905L;

	public CalledFromWrongThreadException(String msg) {
		super(msg);
	}
}

package com.albevio.dexter.android.walsworth;

/**
 * The superclass of all exceptions that can occur in the Viewer.
 */
abstract public class ViewerException extends Exception {

	private static final long serialVersionUID = 1L;
	private final ViewerExceptionCode _errorCode;

	/**
	 * False unless the third constructor sets it, or a caller assigns it later, since the field is
	 * public.
	 */
	public boolean temporary = false;
    /*
	 * Constructor
	 */
	public ViewerException(ViewerExceptionCode errorCode, String msg) {
		// The code is appended by enum name, so msg "Timeout" with NOT_FOUND gives "Timeout (Code
		// NOT_FOUND)".
		super(msg + " (Code " + errorCode + ")");
		_errorCode = errorCode;
	}


	/*
	 * Constructor
	 */
	public ViewerException(ViewerExceptionCode errorCode, String msg, Throwable cause) {
		super(msg + " (Code " + errorCode + ")", cause);
		_errorCode = errorCode;
	}


	/*
	 * Constructor
	 */
	public ViewerException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
		super(msg + " (Code " + errorCode + ")");
		_errorCode = errorCode;
		temporary = isTemporary;
	}

	/**
	 * All ViewerExceptions have an error code, so that we can log
	 * consistently, regardless of where the errors occur.
	 *
	 * @return the error code
	 */
	public ViewerExceptionCode getErrorCode() {
		return _errorCode;
	}

	/**
	 * Returns a message to the user, suitable for displaying in the GUI.
	 * Will be null if the exception does not include a user-facing message.
	 *
	 * @return the user-facing error message
	 */
	public String getUserFacingErrorMessage() {
		// Subclasses override this; callers must handle null.
		return null;
	}

}

package com.albevio.dexter.android.walsworth.articlemodel.parser;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;

/**
 * Exception class for signaling errors when reading (parsing)
 * an article.
 */
public class ArticleReaderException extends Exception
{
	private static final long serialVersionUID = -857706129862830410L;

	/**
	 * Creates a new exception with the given message.
	 * 
	 * @param msg
	 */
	public ArticleReaderException(String msg) {
		// Every construction logs, even if the exception is never thrown. Callers that also log
		// will log the error twice.
		super(msg);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, msg);
	}

	/**
	 * Creates a new exception by wrapping an existing exception.
	 * 
	 * @param cause
	 */
	public ArticleReaderException(Throwable cause) {
		super(cause);
		DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, cause);
	}
}

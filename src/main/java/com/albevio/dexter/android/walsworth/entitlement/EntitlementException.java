/*
 * Entitlement error that maps its error code to a user-facing message from app resources. Invalid
 * credentials, invalid purchase and project configuration codes each get their own string, and
 * every other code yields null.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.ViewerException;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;

public class EntitlementException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public EntitlementException(ViewerExceptionCode errorCode, String developerErrorMessage)
	{
		super(errorCode, developerErrorMessage);
	}

	public EntitlementException(ViewerExceptionCode errorCode, String developerErrorMessage, boolean isAppGlobalError)
	{
		super(errorCode, developerErrorMessage, isAppGlobalError);
	}
	
	@Override
	public String getUserFacingErrorMessage()
	{
		String message = null;
		
		// Only three codes have a message; callers must be ready for null from any other code.
		switch (this.getErrorCode())
		{
			case INVALID_CREDENTIALS:
				message = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
				break;
			case INVALID_PURCHASE:
				message = MainApplication.getResourceString(R.string.alert_invalid_purchase);
				break;
			case PROJECT_CONFIGURATION:
				message = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
				break;
			default:
				break;
		}
		
		return message;
	}
}

package com.albevio.dexter.android.walsworth;

/**
 * Error codes...
 */
public enum ViewerExceptionCode {

	// Download errors 
	NETWORK_UNAVAILABLE(1000),
	// Communication and Safe Fail errors 
	UNKNOWN_ERROR(1200),
	/**
	 * Codes rise in steps of 10 within a group, and groups start on multiples of 200 from 1000
	 * upward.
	 */
	INVALID_TICKET(1210),
	INVALID_ARGUMENTS(1400),
	NOT_FOUND(1410),
	SERVICE_UNAVAILABLE(1420),
	UNAUTHORIZED(1430),
	INVALID_PURCHASE(1440),
	INVALID_BROKER(1450),
	STORE_DOWN(1460),
	PROJECT_CONFIGURATION(1470),
	VERIFICATION_FAILED(1480),
	INVALID_CREDENTIALS(1490),
	PAYMENT_CANCELLED(1500),
	PRODUCT_NOT_AVAILABLE(1510),
	STORE_ERROR(1520),
	
	// Transmission errors
	BAD_RESPONSE(1600),
	UNEXPECTED_CONTENT_TYPE(1610),
	
	// (Safe fail errors)
	INTERNAL_SERVER_ERROR(1800),
	PARSE_ERROR(1810),

	// Operation state machine errors
	DOUBLE_COMPLETION(2000),
	INVALID_OPERATION_STATE(2010),

	APP_VERSION_NOT_SUPPORTED(2200),
	// Download errors 
	DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
	DOWNLOAD_VERIFICATION_FAILED(2220),
	ENTITLEMENT_VERIFICATION_FAILED(2230),
	NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
	SD_FILESYSTEM_ERROR(2250),
	EXTERNAL_STORAGE_ERROR(2260),
	FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
	DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

	// Fulfillment errors
	NO_FREE_DISK_SPACE(2400),
	FULFILLMENT_ERROR(2410),
	ENTITLEMENT_ERROR(2420),
	
	// Extraction 
	INTERNAL_FILESYSTEM_EXCEPTION (2600),
	EXTRACTION_EXCEPTION(2610),
	INVALID_MD5(2620),

	// Purchasing 
	PURCHASING_EXCEPTION(2800),

	//Search
	SEARCH_COLLECTION_NO_RESULTS(3000),
	/**
	 * The semicolon ends the constant list and must stay because a field and constructor follow.
	 */
	;



	/**
	 * The numeric code, separate from ordinal(); exception messages show the enum name, not this
	 * number.
	 */
	private final int _code;

	/**
	 * @param code the numeric error code
	 */
	private ViewerExceptionCode(int code) {
		_code = code;
	}

}

/*
 * Carries a device ticket and device ID, both null until assigned.
 */
package com.albevio.dexter.android.walsworth.entitlement;

public class RegisterDeviceResponse {

	public String deviceTicket;
	public String deviceId;

	public RegisterDeviceResponse() {
        deviceId = null;
        deviceTicket = null;
	}
}

package com.albevio.dexter.android.walsworth.entitlement;

/**
 * The project level access ticket and its signature, sent with requests that have no entitlement
 * of their own.
 */
public class ProjectAccessTicket
{
	public final String ticket;
	public final String signature;
	public final String signingKeyId;

	public ProjectAccessTicket(String ticket, String signature, String signingKeyId)
	{
		this.ticket = ticket;
		this.signature = signature;
		this.signingKeyId = signingKeyId;
	}
}

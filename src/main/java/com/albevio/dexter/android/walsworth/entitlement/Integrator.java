package com.albevio.dexter.android.walsworth.entitlement;

/**
 * An authentication integrator of the project. A non-empty authenticationUrl means sign in runs
 * in a web view; otherwise credentials are posted to directEntitlementUrl (or, when that is
 * empty, to the entitlement endpoint).
 */
public class Integrator
{
	public String id = null;
	public String authenticationUrl = null;
	public String directEntitlementUrl = null;
	public String forgotPasswordUrl = null;
	public String createAccountUrl = null;

	public Integrator()
	{
	}
}

package com.albevio.dexter.android.walsworth.entitlement;

/**
 * One purchasable offer for a content element, as the entitlement service lists it; the store's
 * price replaces the listed one when the store knows the product.
 */
public class Offer
{
	/**
	 * The product id bought through the store.
	 */
	public String id = null;
	public String label = null;
	public String description = null;
	public String price = null;
	public String type = null;
	public boolean isFree = false;

	public Offer()
	{
	}
}

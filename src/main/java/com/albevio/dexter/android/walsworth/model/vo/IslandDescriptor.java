/*
 * Grid position (top, left) and a card type string.
 */
package com.albevio.dexter.android.walsworth.model.vo;

public class IslandDescriptor {

	public Integer top = null;
	public Integer left = null;
	public String cardType = null;

}

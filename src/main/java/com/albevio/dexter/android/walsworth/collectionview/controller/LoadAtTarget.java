/*
 * Pairs a LoadAt.Type with the LoadAt.Target to open; both references are final.
 */
package com.albevio.dexter.android.walsworth.collectionview.controller;

public class LoadAtTarget
{
	public final LoadAt.Type type;
	public final LoadAt.Target target;

	public LoadAtTarget(LoadAt.Type type, LoadAt.Target target)
	{
		this.type = type;
		this.target = target;
	}
}

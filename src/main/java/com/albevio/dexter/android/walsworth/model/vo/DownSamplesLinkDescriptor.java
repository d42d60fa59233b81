/*
 * Maps an integer key to an href string for downsampled variants of a link.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor {
	public Map<Integer, String> downSamples = null;
}

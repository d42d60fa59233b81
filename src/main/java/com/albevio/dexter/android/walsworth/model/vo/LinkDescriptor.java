/*
 * Link target holding an href, a name, optional downsample hrefs and a free-form map.
 */
package com.albevio.dexter.android.walsworth.model.vo;

import java.util.Map;

public class LinkDescriptor {
	public String href = null;
	public String name = null;
	public DownSamplesLinkDescriptor downSamplesDescriptor = null;
	public Map<String, Object> otherData = null;
}

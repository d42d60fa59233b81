/*
 * Carries article preview quota state as plain public fields on top of the base entitlement
 * response; consumedPreviews starts as an empty set rather than null.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse
{
	public boolean enabled = false;
	public String period = null;
	public int threshold = 0;
	public long nextPeriodStart = 0L;
	public int remainingPreviews = 0;
	public Set<String> consumedPreviews = new HashSet<String>();
}

/*
 * Holds a project-info entitlement reply: integrators keyed by string, a recommended integrator
 * name, metering data, a duration and timestamp, and ticket and signature strings.
 */
package com.albevio.dexter.android.walsworth.entitlement;

import java.util.HashMap;
import java.util.Map;

public class ProjectInfoResponse extends EntitlementResponse {

	public Map<String,Integrator> integrators;
	public String recommendedIntegrator;
    public ArticlePreviewResponse metering;
    public long duration;
    public long timeStamp;
    public String accessTicket;
    public String signature;
    public String signingKeyId;
    public String secureContentLevel;

    public ProjectInfoResponse() {
        // The map and the metering object start empty rather than null, the numbers start at zero
        // and the strings start null.
        integrators=new HashMap<String, Integrator>();
        recommendedIntegrator = null;
        metering = new ArticlePreviewResponse();
        duration = 0;
        timeStamp = 0;
        accessTicket = null;
        signature = null;
        signingKeyId = null;
        secureContentLevel = null;
    }

}

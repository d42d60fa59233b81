/*
 * Decides whether a shared resource should be auto-updated by sending a conditional HTTP request
 * to its latest link. It does nothing when the reference is already flagged to try auto-update.
 * Otherwise a missing last-modified date sets the flag without a request, a missing latest link
 * leaves it unchanged, and a request with If-Modified-Since set to the stored date sets the flag
 * on 200 and clears it on 304. Any other status throws DistributionException before persisting.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class SharedResourceUpdateCheckOperation extends Operation {
    @Inject
    SettingsService _settingsService;
    @Inject
    EntitlementHelper _entitlementHelper;

    private final UnversionedReference<SharedResource> _reference;
    /**
     * Passed to the entitlement request together with the resource.
     */
    private final Collection _parentCollection;

    public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference, Collection parentCollection) {
        super(true);
        _reference = reference;
        _parentCollection = parentCollection;
    }

    @Override
    public void doWork() throws IOException, DistributionException, SQLException {
        // An already-flagged reference needs no check.
        if (!_reference.shouldTryAutoUpdate()) {
            SharedResource latest = _reference.getLatest();
            String lastModified = latest.getLastModified();
            // Without a stored date no conditional request can be built, so an update is assumed.
            if (lastModified == null) {
                DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
                _reference.setTryAutoUpdate(true);
                _reference.persist();
            } else {
                // we are just going to hit the latest link to see if we get a 200 or 304
                String latestVersionHref = latest.getLatestVersionHref();
                // Nothing is changed or persisted for resources without a latest link.
                if (latestVersionHref == null) {
                    // Looks like we have an older sharedResource entity without a latest link
                    // we cannot auto-update them
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
                } else {
                    String url = _settingsService.createDeliveryUrl(latestVersionHref);
                    Map<String, String> additionalHeaders = new HashMap<>();
                    // The stored date string is sent verbatim.
                    additionalHeaders.put("If-Modified-Since", lastModified);
                    EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performBasicHttpRequest(url, latest, _parentCollection, additionalHeaders);
                    try {
                        int code = tokenResponse.response.code();
                        if (code == 200) {
                            // HTTP Status Code 200 typically means that an update is available
                            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
                            _reference.setTryAutoUpdate(true);
                        } else if (code == 304) {
                            // HTTP Status Code 304 typically means that an update is not available
                            DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
                            _reference.setTryAutoUpdate(false);
                        } else {
                            // Thrown before persist, so the stored flag keeps its previous value.
                            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, tokenResponse.requestUrl, code);
                        }
                        // Persists the flag for both the 200 and 304 outcomes.
                        _reference.persist();
                    } finally {
                        // Closes the body whether the request succeeded or threw.
                        ResponseBody body = tokenResponse.response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                }
            }
        }
    }
}

/*
 * Checks whether a newer version of an entity is available from the delivery service and, if so,
 * records it as the reference's latest. doWork calls getLatestVersion, which builds a URL from the
 * current entity's latest-version link or a generated one, requests metadata through
 * EntitlementHelper, validates the response and parses it into a descriptor carrying the edge auth
 * header values. doWork then compares that descriptor with the current entity and either creates,
 * persists and links a new entity or just stores the fresh edge auth token. Subclasses hook in
 * through processDependencies. The injected fields must be filled before doWork runs.
 */
package com.albevio.dexter.android.walsworth.operation.update;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EdgeAuthToken;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParserException;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;
    @Inject
    EntitlementHelper _entitlementHelper;
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * The reference whose current entity is checked and whose latest entity is replaced; it is
     * persisted at the end of every check that does not throw.
     */
    private UnversionedReference<T> _reference;

    public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
        super(true);
        _reference = entity;
        // Calls getCurrent at construction, so the reference passed in must be non-null.
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Initialized: %s", DpsLog.getName(_reference.getCurrent()));
    }

    @Override
    protected void doWork() throws Throwable {
        T current = _reference.getCurrent();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Requested: %s", DpsLog.getName(current));
        // Any exception from getLatestVersion propagates out of doWork, so setUpdateCompleted and
        // persist below are skipped.
        EntityDescriptor desc = getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Response: %s", DpsLog.getName(current));

        // The shown getLatestVersion never returns null, because it dereferences desc before
        // returning.
        if (desc != null) {
            if (!current.isSame(desc)) {
                // Three cases: same version only refreshes the token (else branch); different but
                // similar changes nothing before completion; neither same nor similar creates a
                // new latest entity.
                if (!current.isSimilar(desc)) {
                    // processDependencies runs only for descriptors the factory does not already
                    // hold, so dependencies are prepared before the entity is created.
                    if (!_entityFactory.hasEntity(desc)) {
                        processDependencies(desc);
                    }
                    // The unchecked cast relies on the factory building an entity of type T from
                    // this descriptor.
                    T entity = (T) _entityFactory.getOrCreateEntity(desc);
                    entity.persist();
                    // Set after persist, so the reference points at an entity that has already
                    // been stored.
                    _reference.setLatest(entity);
                }
            } else {
                // If there's no update and we got a new auth token from the eds metadata call we need to store the new token
                current.setEdgeAuthToken(new EdgeAuthToken(desc.edgeAuthToken, desc.edgeAuthTokenTimestamp, desc.edgeAuthTokenDuration, desc.edgeAuthTokenScope));
                // Only the token changed, so the entity is saved in the background.
                current.backgroundPersist();
            }
        }
        // Reached in both the update and no-update cases.
        _reference.setUpdateCompleted();
        _reference.persist();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(current));
        DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Update Done: %s", DpsLog.getName(current));
    }

    /**
     * Fetches and validates the latest descriptor; throws instead of returning null on a bad
     * response.
     */
    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();

        if (Strings.isNullOrEmpty(latestVersionHref)) {
            // Without a stored link, a delivery href is built from the entity type, its name and
            // the configured segment.
            latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());
        }

        // Captured before the request, so the expiry conversion receives the local send time
        // alongside the server Date header.
        long requestTimestampMillis = System.currentTimeMillis();
        String url = _settingsService.createDeliveryUrl(latestVersionHref);
        String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _reference.getCurrent(), mimeType);
        EntityDescriptor desc;
        ResponseBody body = tokenResponse.response.body();
        try {
            // A non-success status or a mismatched content type throws DistributionException with
            // the request URL and status code; the finally block still closes the body.
            if (!tokenResponse.response.isSuccessful() || !_httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, tokenResponse.requestUrl, tokenResponse.response.code());
            }
            desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());
            desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
            // Long.valueOf throws NumberFormatException when this header is absent or non-numeric.
            desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
            desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
            _entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));
        }
        finally {
            if (body != null) {
                body.close();
            }
        }
        return desc;
    }

    /**
     * Hook run before a not-yet-known entity is created; the base does nothing.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // no op
    }

    @Override
    public String getThreadDescription() {
        // Uses the reference's string form as the thread label.
        return _reference.toString();
    }
}

/*
 * Fetches fresh metadata for one content entity from the delivery service and applies it locally.
 * doWork builds the delivery URL and makes the request through the entitlement helper, using the
 * entity's versioned MIME type. It parses the body into a descriptor, adds the edge-auth token
 * headers and calls the processDependencies hook. It then either updates the entity in place, or
 * persists a new entity and points its unversioned reference at it. A failed or wrongly typed
 * response is logged as an update error and thrown as a DistributionException.
 */
package com.albevio.dexter.android.walsworth.operation.refresh;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.model.vo.DynamicContentDescriptor;
import com.albevio.dexter.android.walsworth.model.vo.EntityDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class EntityRefreshOperation extends Operation<OperationProgress>
{
	private final Entity _entity;

	public EntityRefreshOperation(Entity entity)
	{
		super(true);
		_entity = entity;
	}

	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject EntityFactory _entityFactory;
	@Inject LoggingService _loggingService;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	@Inject EntitlementHelper _entitlementHelper;
	@Inject EntityDeliveryServiceParser _entityParser;

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Started: %s", DpsLog.getName(_entity));
		if(MainApplication.isPerformance()) {
            if(_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION",  "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }
		// A collection fetches its latest version when it has a latest href; every other entity
		// uses its self href.
		String href = _entity.getSelfHref();
		String latestHref = _entity.getLatestVersionHref();
		if (_entity instanceof Collection && latestHref != null)
			href = latestHref;

		// Recorded before the request so that the token expiration can be converted against the
		// request time and the response Date header.
		long requestTimestampMillis = System.currentTimeMillis();
		String url = _settingsService.createDeliveryUrl(href);
		String mimeType = _versionedMimeTypes.getMimeType(_entity);

		EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _entity, mimeType);
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Response: %s", DpsLog.getName(_entity));
        if( MainApplication.isPerformance() ) {
            if(_entity instanceof Publication) {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }
		// The body is read before the try so that the finally block closes it on every path,
		// including a thrown distribution exception.
		ResponseBody body = tokenResponse.response.body();

		try {
			// The response needs both a successful status and a content type that matches the
			// requested MIME type; otherwise the else branch logs the error and throws.
			if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType))
			{
				EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());
				DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));
				DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Parsed: %s", DpsLog.getName(_entity));
				// If parsing yields null, the entity is left unchanged and the refresh still
				// completes normally.
				if (desc != null)
				{
					// The token, its expiry and its scope are stored on the descriptor before
					// processDependencies runs, so subclasses see them.
					desc.edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
					desc.edgeAuthTokenExpiration = Long.valueOf(tokenResponse.response.header("x-dps-edgeauth-expires-at"));
					desc.edgeAuthTokenScope = tokenResponse.response.header("x-dps-edgeauth-scope");
					_entityParser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, requestTimestampMillis, _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response));
					// The subclass hook runs before _entity is changed, so an exception from it,
					// such as the empty-search exception, aborts the refresh with _entity
					// unchanged.
					processDependencies(desc);

					// A descriptor that is not the same as the entity is treated as another
					// version; search collections skip this branch and are always updated in
					// place.
					if(!_entity.isSame(desc) && !(_entity instanceof Collection && ((Collection) _entity).isSearch())) {
						if(desc instanceof DynamicContentDescriptor) {
							// A dynamic-content descriptor that differs from the entity is
							// rejected as a bad response instead of being stored as a new version.
							throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
						}

						// Don't rely on the type of _entity; EntityFactory picks the entity type from the descriptor.
						Entity entity = _entityFactory.getOrCreateEntity(desc);
						entity.persist();

						// The reference is looked up by the old entity's id and created only when
						// it is missing and the new entity is unversioned; if it is missing and
						// the new entity is versioned, no reference is updated.
						UnversionedReference<Entity> reference = UnversionedReference.getDao().queryForId(_entity.getEntityId());
						if (reference == null && !entity.isVersioned())
							reference = _entityFactory.getOrCreateUnversionedReference(_entity.getEntityId(), _entity);

						if (reference != null)
							reference.setLatest(entity);
					} else {
						// For the same version, the descriptor is merged into the existing entity
						// under this operation's key and the entity is then persisted.
						_entity.updateWith(_key, this, desc, false);
						_entity.persist();
					}
				}
			}
			else
				throw createDistributionException(tokenResponse.requestUrl, tokenResponse.response);
		} finally {
			if (body != null)
				body.close();
		}

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
		DpsLog.i(DpsLogCategory.CONTENT_UPDATE, "Refresh Done: %s", DpsLog.getName(_entity));
	}

	/**
	 * Used to do extra processing on content model children based on current EntityDescriptor. 
	 */
	protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
		
	}

	/**
	 * Builds the exception for a bad delivery response and also sends an UpdateError client event
	 * with the HTTP status code and the message; the caller throws the returned exception.
	 */
	private DistributionException createDistributionException(String requestUrl, Response response) {
		String errorMessage = "Invalid EDS response: " + response.toString();

		LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
		clientEventPayload.httpStatusCode = Integer.toString(response.code());
		clientEventPayload.message = errorMessage;
		_loggingService.createLogBuilder()
				.setEntityId(_entity.getId())
				.setClientEvent(LoggingService.ClientEvent.UpdateError)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
				.setPayload(clientEventPayload)
				.send();

		// The status code is also stored on the exception, so handlers can read it without the
		// response.
		return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage, null, requestUrl, response.code());
	}

	@Override
	public String getThreadDescription()
	{
		return _entity.toString();
	}
}

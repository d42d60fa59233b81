package com.albevio.dexter.android.walsworth.entitlement;

import android.util.Base64;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.Banner;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.Entity;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.operation.exceptions.DistributionException;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NetworkUtils;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Adds authentication/entitlement HTTP headers to requests for Entity metadata or content.
 * Metadata - either an EdgeAuthToken header or signature-based entitlement headers are added.
 * Content - if the entity has a valid EdgeAuthToken, its headers are added; otherwise a new token is fetched
 * with a HEAD metadata request and stored on the entity.
 * If a request fails with an unauthorized or forbidden status while using a valid EdgeAuthToken, the token is
 * invalidated and the request is retried once.
 */
@Singleton
public class EntitlementHelper {

  @Inject
  PreferencesService _preferencesService;

  @Inject
  EntitlementService _entitlementService;

  @Inject
  NetworkUtils _networkUtils;

  @Inject
  HttpUtils _httpUtils;

  @Inject
  SettingsService _settingsService;

  @Inject
  EntityDeliveryServiceParser _entityParser;

  @Inject
  VersionedEntityMimeTypes _versionedMimeTypes;

  /**
   * WeakHashMap holds each lock object only while its Entity key is still reachable, so locks are
   * not kept for discarded entities. Keys are matched with equals/hashCode, so equal entities
   * share one monitor.
   */
  private final Map<Entity, Object> _entityLocks = new WeakHashMap<>();

  @Inject
  public EntitlementHelper() {
    super();
  }

  /**
   * Returns an EdgeAuthToken for loading a thumbnail.
   * If a valid EdgeAuthToken needs to be fetched, this may block the caller on IO.
   *
   * @param entity - Entity to return the EdgeAuthToken for.
   * @return EdgeAuthToken - Valid EdgeAuthToken; could be from a parent Entity. Null if a valid token can not be found or fetched.
   */
  public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
    return fetchEdgeAuthToken(entity, null, true, false);
  }

  /**
   * Returns an EdgeAuthToken for loading content.
   * If a valid EdgeAuthToken needs to be fetched, this may block the caller on IO.
   *
   * @param entity - Entity to return the EdgeAuthToken for.
   * @return EdgeAuthToken - Valid EdgeAuthToken; could be from a parent Entity. Null if a valid token can not be found or fetched.
   */
  public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection parentCollection) {
    return fetchEdgeAuthToken(entity, parentCollection, false, false);
  }

  /**
   * Returns an EdgeAuthToken for a Glide thumbnail load.
   * A new token is only fetched while the device is online; fetching may block the caller on IO.
   *
   * @param entity - Entity to return the EdgeAuthToken for.
   * @return EdgeAuthToken - Valid EdgeAuthToken; could be from a parent Entity. Null if a valid token can not be found or fetched.
   */
  public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
    return fetchEdgeAuthToken(entity, null, true, true);
  }


  /**
   * Adds the appropriate entitlement headers to the request for Metadata requests that don't use Post.
   */
  public void addGetEntityHeaders(Request.Builder request, List<String> productIds)
      throws IOException, DistributionException {
    String signature, signingKeyId, ticket;

    // Projects that require authentication are rejected before any request is built.
    if (_entitlementService.isAuthenticationRequired()) {
      ViewerExceptionCode exceptionCode = ViewerExceptionCode.ENTITLEMENT_ERROR;
      String errorMessage = "Authentication required project but code path unimplemented";
      throw new DistributionException(exceptionCode, errorMessage, null, null, -1);
    }

    Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

    // Refreshes only once. If the entitlement still is missing afterwards, the project ticket is
    // used.
    if (entitlement == null || !entitlement.isEntitlement()) {
      // Entitlement may not exist yet
      _entitlementService.refreshEntitlements(productIds);
      entitlement = _entitlementService.getExistingEntitlement(productIds);
    }

    if (entitlement != null && entitlement.isEntitlement()) {
      // Entitlement exists** ONLY USE THESE HEADERS **

      signature = entitlement.getSignature();
      signingKeyId = entitlement.getSigningKeyId();
      ticket = entitlement.getAccessTicket();

    } else {
      // No Entitlement exists use the project level

      // make sure we have a project access ticket
      ensureProjectAccessTicket();

      ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();
      signature = projectTicket.signature;
      signingKeyId = projectTicket.signingKeyId;
      ticket = projectTicket.ticket;
    }

    // add the headers
    request.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
    request.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
    // NO_WRAP keeps line breaks out of the encoded ticket, since a header value cannot contain
    // them.
    request.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
  }

  /**
   * Returns the list of product ids of an article.
   * The request carries entitlement headers.
   *
   * @param articleName - The article to fetch the product ids for.
   * @return - empty list if no href for the request can be created.
   */
  public List<String> getArticleProductIds(String articleName) throws IOException, DistributionException {
    DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleName);

    String relativeUrl = _httpUtils.createGetArticleProductIdsHref(articleName);
    if (relativeUrl == null) {
      return new ArrayList<>();
    }

    String url = _settingsService.createDeliveryUrl(relativeUrl);
    Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
    requestBuilder.url(url);
    _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);

    // Authenticate with the current publication
    Publication currentPublication = (Publication) MainApplication.getPublication().getCurrent();
    // The token is non-null only when the Publication had a valid one. That decides whether a 401
    // or 403 can trigger the retry.
    EdgeAuthToken edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, currentPublication, null, false);

    // GET THE PRODUCTIDS
    Request request = requestBuilder.build();
    Response response = _httpUtils.getHttpClient().newCall(request).execute();
    ResponseBody responseBody = response.body();

    // The first response body is closed inside shouldRetryWithNewAuthToken when a retry happens.
    // Otherwise the finally block below closes it.
    if (shouldRetryWithNewAuthToken(url, response, edgeAuthToken, currentPublication)) {
      // Get the productIds again - This is the retry that will only retry if re-authentication is the problem
      requestBuilder = _httpUtils.createRequestBuilder();
      requestBuilder.url(url);
      _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
      // The Publication's token was just invalidated, so this call finds no valid token and the
      // retry falls back to signature headers.
      fetchMetadataEdgeAuthToken(requestBuilder, currentPublication, null, false);

      request = requestBuilder.build();
      response = _httpUtils.getHttpClient().newCall(request).execute();
      responseBody = response.body();

      if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed getArticleProductIds twice due to authentication. Response code %d. url=\"%s\", publication=\"%s\", scope=%s",
            response.code(),
            url,
            currentPublication.getId(),
            edgeAuthToken.scope);
      }
    }

    try {
      if (response.isSuccessful()) {
        return _entityParser.parseProductIds(responseBody.byteStream());

      } else {
        if (response.code() == 404) {
          throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
              "Article product ids request failed",
              new IOException(responseBody.string()),
              request == null ? null : request.url().toString(),
              response.code());

        } else {
          throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
              "Article product ids request failed",
              new IOException(responseBody.string()),
              request == null ? null : request.url().toString(),
              response.code());
        }
      }
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }
  }

  /**
   * Performs a content request that retries once if the EdgeAuthToken is blamed for the failure.
   *
   * @param url - The url to request against the server.
   * @param entity - Entity that is being requested in order to add entitlement authentication headers.
   * @param parentCollection - If using the entity as an Article, also include the parentCollection for Article protection verification otherwise pass in null
   * @return TokenResponse - Returns a response, the EdgeAuthToken that the request was made with (could be null), and the url that the request was made to.
   */
  public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection) throws IOException, DistributionException {
    return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, null, false);
  }


  /**
   * Performs a content request with additional headers that retries once if the EdgeAuthToken is blamed for the failure.
   *
   * @param url - The url to request against the server.
   * @param entity - Entity that is being requested in order to add entitlement authentication headers.
   * @param parentCollection - If using the entity as an Article, also include the parentCollection for Article protection verification otherwise pass in null
   * @param additionalHttpHeaders - An optional Map of additional headers to be added to this request.
   * @return TokenResponse - Returns a response, the EdgeAuthToken that the request was made with (could be null), and the url that the request was made to.
   */
  public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection parentCollection, Map<String, String> additionalHttpHeaders) throws IOException, DistributionException {
    return performHttpRequest(url, entity, parentCollection, true, false, false, null, false, additionalHttpHeaders, false);
  }

  /**
   * Use this when using glide to request a thumbnail.
   *
   * @param url - The url to request against the server.
   * @param entity - Entity that is being requested in order to add entitlement authentication headers.
   * @param additionalHttpHeaders - An optional Map of additional headers to be added to this request.
   * @return TokenResponse - Returns a response, the EdgeAuthToken that the request was made with (could be null), and the url that the request was made to.
   */
  public TokenResponse performGlideHttpRequest(String url, Entity entity, Map<String, String> additionalHttpHeaders) throws IOException, DistributionException {
    return performHttpRequest(url, entity, null, true, false, false, null, false, additionalHttpHeaders, true);
  }

  /**
   * Performs a metadata request with the given mime type that retries once if the EdgeAuthToken is blamed for the failure.
   */
  public TokenResponse performMetadataHttpRequest(String url, Entity entity, String mimeType) throws IOException, DistributionException {
    return performHttpRequest(url, entity, null, true, true, false, mimeType, false, null, false);
  }

  /**
   * @return TokenResponse - The original response is not mutated in this implementation.  You just need to check it for success and read the body.
   * Response should be closed once the body has been used.
   */
  public TokenResponse performHttpRequest(String url,
                                          Entity entity,
                                          Collection parentCollection,
                                          boolean shouldRetryOnFailure,
                                          boolean isMetadataRequest,
                                          boolean requireContentsScope,
                                          String contentTypeMimeHeader,
                                          boolean isHeadRequest,
                                          Map<String, String> additionalHeaders,
                                          boolean isGlideRequest) throws IOException, DistributionException {

    Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
    EdgeAuthToken edgeAuthToken;


    if (isHeadRequest) {
      requestBuilder.head();
    }

    if (isMetadataRequest) {
      // Need to obtain the EdgeAuthToken for the request.
      edgeAuthToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, parentCollection, requireContentsScope);

      // Add the mime type if we need it.
      _httpUtils.addMimeType(requestBuilder, contentTypeMimeHeader);

    } else {
      // Get a valid EdgeAuthToken, fetching a new one if necessary.
      if (isGlideRequest) {
        edgeAuthToken = fetchGlideThumbnailEdgeAuthToken(entity);

      } else {
        edgeAuthToken = fetchContentEdgeAuthToken(entity, parentCollection);
      }

      if (edgeAuthToken != null) {
        // With no token, the content request goes out with no entitlement headers at all.
        _httpUtils.setHeaders(requestBuilder, edgeAuthToken.getHeaders());
      }
    }

    if (additionalHeaders != null) {
      for (Map.Entry<String, String> additionalHeaderEntry : additionalHeaders.entrySet()){
         String key = additionalHeaderEntry.getKey();
         String value = additionalHeaderEntry.getValue();
        // addHeader appends, so a name already set earlier is sent twice instead of being
        // replaced.
        requestBuilder.addHeader(key, value);
      }
    }

    Request request = requestBuilder.url(url).build();

    Response response = _httpUtils.getHttpClient().newCall(request).execute();

    // The retry passes shouldRetryOnFailure=false, so at most two requests are made. The first
    // response's body has already been closed by shouldRetryWithNewAuthToken.
    if (shouldRetryOnFailure && shouldRetryWithNewAuthToken(url, response, edgeAuthToken, entity)) {
      // Retry once without further retries
      TokenResponse result = performHttpRequest(url, entity, parentCollection, false, isMetadataRequest, requireContentsScope, contentTypeMimeHeader, isHeadRequest, additionalHeaders, isGlideRequest);
      // Log if appropriate.
      if (isResponseEdgeAuthTokenFailure(result.response, result.token)) {
        // result.token is non-null here because isResponseEdgeAuthTokenFailure returned true only
        // for a non-null token.
        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s",
            result.response.code(),
            url,
            entity.getId(),
            result.token.scope);
      }

      return result;

    } else {
      // Simple response - No Retry necessary
      TokenResponse tokenResponse = new TokenResponse(request.url().toString(), response, edgeAuthToken);
      // The caller owns the response and must close it.
      return tokenResponse;
    }
  }


  /**
   * Will determine if the response from the server matches criteria for making a request again if the EdgeAuthToken failed as the reason.
   * Will invalidate the edgeAuthToken if it appears to be the root cause of the authentication failure.
   *
   * @return - Returns true if it is appropriate to resend the request.
   */
  private boolean shouldRetryWithNewAuthToken(String url, Response response, EdgeAuthToken edgeAuthToken, Entity entity) {
    // The token is invalidated before returning true, so the retry cannot pick the same token up
    // again.
    if (isResponseEdgeAuthTokenFailure(response, edgeAuthToken)) {
      // Invalidate the edgeAuthToken.
      edgeAuthToken.invalidate();

      // log the problem
      DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token and retrying. url=\"%s\" entity=\"%s\", scope=%s",
          response.code(),
          url,
          entity.getId(),
          edgeAuthToken.scope
      );

      // close the response body
      ResponseBody body = response.body();
      // The first response is discarded on retry, so its body must be released here.
      if (body != null) {
        body.close();
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * A failure is blamed on the token only if the token was non-null and still valid and the status
   * is 401 or 403. Other statuses, and requests sent without a token, are never retried.
   */
  private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken edgeAuthToken) {
    // A 401 or 403 response to a request made with a valid EdgeAuthToken is blamed on the token.
    return (!response.isSuccessful() && (edgeAuthToken != null && edgeAuthToken.isValid()) && (response.code() == 401 || response.code() == 403));
  }

  /**
   * Adds either the EdgeAuthToken header or the signature-based entitlement headers to a metadata request.
   * Entitlement headers come from an entitled Collection, from an existing entitlement of a protected Article,
   * or otherwise from the project access ticket.
   *
   * @return the EdgeAuthToken that was added, or null if the entitlement headers were used.
   */
  private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder, Entity entity, Collection parentCollection, boolean requireContentScope) throws IOException, DistributionException {

    String entitlementSig = null;
    String entitlementSigKeyId = null;
    String ticket = null;
    EdgeAuthToken newEdgeAuthToken = null;

    // Projects that require authentication are rejected before any headers are added.
    if (_entitlementService.isAuthenticationRequired()) {
      ViewerExceptionCode exceptionCode = ViewerExceptionCode.ENTITLEMENT_ERROR;
      String errorMessage = "Authentication required project but code path unimplemented";
      throw new DistributionException(exceptionCode, errorMessage, null, null, -1);
    }

    // Only a Publication can supply an EdgeAuthToken to metadata requests; a Collection only ever
    // uses signature headers.
    if (entity instanceof Publication) {
      newEdgeAuthToken = getValidEdgeAuthToken(entity);

    } else if (entity instanceof Collection) {
      Collection collection = (Collection) entity;

      // If there isn't an entitlement the project level ticket is used below.
      if (collection.isEntitled()) {
        entitlementSig = collection.getEntitlement().getSignature();
        entitlementSigKeyId = collection.getEntitlement().getSigningKeyId();
        ticket = collection.getEntitlement().getAccessTicket();
      }

    } else if (entity instanceof Article) {
      Article article = (Article) entity;

      newEdgeAuthToken = getValidEdgeAuthToken(article, requireContentScope);

      if (newEdgeAuthToken == null && requireContentScope) {

        if (parentCollection != null) {

          // When metering is disabled, a METERED article is treated like a PROTECTED one.
          if (article.getAccessState() == AccessState.PROTECTED || (!_entitlementService.isMeteringEnabled() && article.getAccessState() == AccessState.METERED)) {
            // Get the entitlement for the parent collection and article product ids if it exists
            List<String> productIdsForEntitlement = Lists.newArrayList(Iterables.concat(parentCollection.getProductIds(), article.getProductIds()));
            // The lookup uses the parent collection's product ids followed by the article's own
            // ids.
            Entitlement entitlement = _entitlementService.getExistingEntitlement(productIdsForEntitlement);
            if (entitlement != null && entitlement.isEntitlement()) {
              entitlementSig = entitlement.getSignature();
              entitlementSigKeyId = entitlement.getSigningKeyId();
              ticket = entitlement.getAccessTicket();
            } else {
              DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
            }
          }
        }
      }
    }

    // This also runs when an EdgeAuthToken was found, so a missing project ticket throws even
    // though only the token header would be sent.
    if (entitlementSig == null) {
      // No entitlement was found, fall back to the project access ticket.
      ensureProjectAccessTicket();
      ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();

      entitlementSig = projectTicket.signature;
      entitlementSigKeyId = projectTicket.signingKeyId;
      ticket = projectTicket.ticket;
    }

    // The token and the signature headers are never sent together; the token takes precedence.
    if (newEdgeAuthToken != null) {
      // This is the same header name that refreshEdgeAuthToken reads the new token from.
      requestBuilder.addHeader("x-dps-edgeauth-token", newEdgeAuthToken.token);

    } else {
      requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, entitlementSig);
      requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, entitlementSigKeyId);
      requestBuilder.addHeader(EntitlementService.TICKET_HEADER, Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    // Return the edgeAuthToken that was used if one was successfully used.
    return newEdgeAuthToken;
  }


  private void ensureProjectAccessTicket() throws IOException, DistributionException {
    // Refreshes at most once per call, and throws when the ticket is still missing, so callers can
    // read the ticket without a null check.
    if (_entitlementService.getProjectAccessTicket() == null) {
      // refresh the ticket
      _entitlementService.refreshProjectInfo();
      if (_entitlementService.getProjectAccessTicket() == null) {
        ViewerExceptionCode exceptionCode = ViewerExceptionCode.ENTITLEMENT_ERROR;
        String errorMessage = "Couldn't fetch project access ticket";
        throw new DistributionException(exceptionCode, errorMessage, null, null, -1);
      }
    }
  }

  /**
   * A null entity gives null without taking any lock.
   */
  private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection parentCollection, boolean isForThumbnailRequest, boolean isForGlideRequest) {
    EdgeAuthToken edgeAuthToken = null;

    if (entity != null) {
      // Synchronize on the entity because this can be a heavy weight operation.
      // Another request may come in while this entity is already trying to refresh and generate a new EdgeAuthToken
      Object monitor = getEntityLock(entity);

      // Only one thread per entity can check, refresh and re-read the token; the others wait here
      // and then find the fresh token. For a Banner, DynamicBanner or SharedResource, the
      // publication's lock is taken while this lock is still held.
      synchronized (monitor) {
        // Article content needs a "contents"-scoped token; an Article thumbnail accepts any valid
        // token.
        if (entity instanceof Article && !isForThumbnailRequest) {
          // REQUIRE CONTENT SCOPE
          edgeAuthToken = getValidEdgeAuthToken(entity, true);

        } else {
          edgeAuthToken = getValidEdgeAuthToken(entity);
        }

        if (edgeAuthToken == null) {
          if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
            // These entities use the token of their current publication
            edgeAuthToken = fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, isForThumbnailRequest, isForGlideRequest);

          } else {
            // Refresh the token; Glide requests only do so while online.
            if (!isForGlideRequest || _networkUtils.isOnline()) {
              try {
                // Thumbnails never ask for the "contents" scope. Articles ask for it in every
                // other case.
                refreshEdgeAuthToken(entity, parentCollection, isForThumbnailRequest ? false : entity instanceof Article);
                edgeAuthToken = getValidEdgeAuthToken(entity);
              } catch (Exception e) {
                // Any failure during the refresh is logged and swallowed, and the caller gets null
                // instead of an exception.
                DpsLog.e(DpsLogCategory.DELIVERY, e, "Failed to refresh edgeAuthToken");
              }
            }
          }
        }
      }
    }

    return edgeAuthToken;
  }

  /**
   * Returns the entity's EdgeAuthToken if it hasn't expired and hasn't been invalidated, otherwise null.
   */
  private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
    return getValidEdgeAuthToken(entity, false);
  }

  /**
   * Returns the entity's EdgeAuthToken if it hasn't expired, hasn't been invalidated and, when required,
   * has the "contents" scope; otherwise null.
   */
  private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean requireContentScope) {

    // Checks run in order: expiry, clock going backwards, scope, then explicit invalidation. The
    // first one that fails discards the token.
    EdgeAuthToken edgeAuthToken = entity.getEdgeAuthToken();
    if (edgeAuthToken == null) {
      return null;

    } else {

      // the time is in Unix seconds not milliseconds
      long expirationCheckTime = System.currentTimeMillis() / 1000;

      // Times are in seconds. Example: timestamp 1000 and duration 3600 count as expired from 4600
      // onward, including 4600 itself.
      if (expirationCheckTime >= edgeAuthToken.timestamp + edgeAuthToken.duration) {
        DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
            expirationCheckTime, edgeAuthToken.timestamp, edgeAuthToken.duration, entity.getName());
        edgeAuthToken = null;

      } else if (edgeAuthToken.timestamp > expirationCheckTime) {
        // The local clock is now earlier than when the token was stored, so elapsed time cannot be
        // trusted.
        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid because the current system time (%d) is less than the system time when the token was generated (%d). \"%s\"",
            expirationCheckTime, edgeAuthToken.timestamp, entity.getName());
        edgeAuthToken = null;

      } else if (requireContentScope && !"contents".equals(edgeAuthToken.scope)) {
        // A token with no scope does not count as having content access
        DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token's scope (%s) is not CONTENT. \"%s\"", edgeAuthToken.scope, entity.getName());
        edgeAuthToken = null;

      } else if (!edgeAuthToken.isValid()) {
        DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token is not valid. We invalidated it somewhere. \"%s\"", entity.getName());
        edgeAuthToken = null;
      }

      return edgeAuthToken;
    }
  }

  private void refreshEdgeAuthToken(Entity entity, Collection parentCollection, boolean requireContentScope) throws IOException, DistributionException {
    // A HEAD request on the entity's own metadata URL is used only to read the token headers from
    // the response.
    String url = _settingsService.createDeliveryUrl(entity.getSelfHref());
    String contentTypeMimeHeader = _versionedMimeTypes.getMimeType(entity);
    // Passing isMetadataRequest=true routes authentication through fetchMetadataEdgeAuthToken, so
    // this call never re-enters fetchEdgeAuthToken and never takes the entity lock again. With
    // retry off, a refresh costs at most one HEAD request.
    TokenResponse tokenResponse = performHttpRequest(url, entity, parentCollection, false, true, requireContentScope, contentTypeMimeHeader, true, null, false);
    ResponseBody body = tokenResponse.response.body();

    try {
      // Headers are read only from a successful response whose content type matches the requested
      // mime type.
      if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, contentTypeMimeHeader)) {

        String token = tokenResponse.response.header("x-dps-edgeauth-token");
        String expires = tokenResponse.response.header("x-dps-edgeauth-expires-at");
        String scope = tokenResponse.response.header("x-dps-edgeauth-scope");

        // The scope header may be missing, and the token is then stored with a null scope. Token
        // and expiry are both required.
        if (token == null || expires == null) {
          DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());

        } else {
          // A non-numeric header throws NumberFormatException, which propagates unchecked. The
          // finally block still closes the body, and fetchEdgeAuthToken's catch turns the failure
          // into a null token.
          long expiresInSeconds = Long.parseLong(expires);
          long serverTimeMillis = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);

          // A non-positive value means the Date header gave no usable time. No token is stored,
          // because the duration could not be normalised.
          if (serverTimeMillis <= 0) {
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", serverTimeMillis, entity.getName());

          } else {
            // The lifetime is measured against the server's Date header, and the start is local
            // time. This way, skew between the two clocks does not shift expiry. Example:
            // expires-at 5000 and Date 2000000 ms give a duration of 5000 - 2000 = 3000 s from
            // local now.
            EdgeAuthToken newToken = new EdgeAuthToken(token,
                System.currentTimeMillis() / 1000, // time in Unix seconds not milliseconds
                expiresInSeconds - (serverTimeMillis / 1000), // Normalize the returned expires to be the amount of time before it expires
                scope);

            entity.setEdgeAuthToken(newToken);
            // The token is set on the entity before it is persisted.
            entity.backgroundPersist();

            DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());
          }
        }

      } else {
        DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d", entity.getName(), tokenResponse.response.code());
      }
    } finally {
      if (body != null) {
        body.close();
      }
    }
  }

  private Object getEntityLock(Entity entity) {
    // The map is not thread-safe, so every lookup and insert goes through this lock. The lock also
    // makes get-or-create atomic, so two threads never get different monitors for the same entity.
    synchronized (_entityLocks) {
      if (_entityLocks.containsKey(entity)) {
        return _entityLocks.get(entity);

      } else {
        Object monitor = new Object();
        _entityLocks.put(entity, monitor);
        return monitor;
      }
    }
  }

  /**
   * requestUrl is the URL actually requested, and token is the EdgeAuthToken that request used,
   * possibly null.
   */
  public static class TokenResponse {
    public final String requestUrl;
    public final Response response;
    public final EdgeAuthToken token;

    public TokenResponse(String url, Response response, EdgeAuthToken token) {
      requestUrl = url;
      this.response = response;
      this.token = token;
    }
  }
}

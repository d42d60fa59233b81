package com.albevio.dexter.android.walsworth.entitlement;

import com.albevio.dexter.android.walsworth.ViewerExceptionCode;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.auth.AuthenticationProvider;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.enums.AccessState;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.purchasing.Product;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.purchasing.Receipt;
import com.albevio.dexter.android.walsworth.signal.PropertyChange;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.albevio.dexter.android.walsworth.utils.PreferencesService;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/*
 * The entitlement service protocol (the content server answers the same).
 *
 * E is the <entitlement> endpoint from the configuration service (SettingsService.
 * getEntitlementEndpoint()). Every request below carries the query parameters
 *     projectId=<project id>&appId=<bundle id>&appVersion=<marketing version>&uuid=<device id>
 * then the request's own parameters, the x-dps-client-* headers of HttpUtils, "Accept:
 * application/xml", and, while signed in, the header "x-dps-auth-token: <auth token>".
 * Request bodies are application/xml. Every answer is application/xml with one root element
 *     <result httpResponseCode="200" errorCode="...">...</result>
 * httpResponseCode (default 200) and errorCode are optional; a code outside 2xx, or an HTTP status
 * outside 2xx, is a refusal. Times are milliseconds since the epoch, durations milliseconds.
 *
 * 1. Project info:  GET E/projectInfo
 *    <result httpResponseCode="200">
 *      [<authToken>T</authToken>]      (the device is signed in as T, e.g. after web sign in)
 *      <projectInfo accessTicket="TICKET" signature="SIG" signingKeyId="KEY"
 *                   timeStamp="ms" duration="ms, 0 = no expiry" secureContentLevel="none">
 *        <integrators recommended="ID">
 *          <integrator id="ID" authenticationUrl="" directEntitlementUrl="" forgotPasswordUrl=""
 *                      createAccountUrl=""/>
 *        </integrators>
 *        <metering enabled="true" period="month" threshold="3" nextPeriodStart="ms"
 *                  remainingPreviews="3">
 *          <consumedPreview articleId="ARTICLE_ENTITY_ID"/>
 *        </metering>
 *      </projectInfo>
 *    </result>
 *    No integrator: no sign in. An integrator with a non-empty authenticationUrl: sign in in a
 *    web view; that URL is a template with {uuid} {bundleId} {bundleVersion} {redirectUrl}, each
 *    replaced URL-encoded; redirectUrl is "aemm://auth{?errorCode,errorMessage,requestId}", and
 *    the page ends by loading aemm://auth?errorCode=...&errorMessage=... (no errorCode: success,
 *    after which the next projectInfo of that uuid carries the authToken). Otherwise native sign
 *    in (request 2) at directEntitlementUrl, or at E when that is empty.
 *    secureContentLevel="authenticationRequired" marks a project this client cannot read.
 *    The access ticket, signature and key id are sent as the TICKET_HEADER (base64),
 *    SIGNATURE_HEADER and SIGNING_KEY_ID_HEADER with content requests that have no entitlement.
 * 2. Sign in:  POST <directEntitlementUrl or E>/SignInWithCredentials?appId&appVersion&uuid
 *    body <credentials><emailAddress>U</emailAddress><password>P</password></credentials>
 *    -> <result httpResponseCode="200"><authToken>T</authToken></result>; an unknown user gets
 *    <result httpResponseCode="401" errorCode="InvalidCredentials"/> (or HTTP 401).
 * 3. Renew / check a token:  POST E/RenewAuthToken  (header x-dps-auth-token: the token)
 *    -> <result httpResponseCode="200"><authToken>T2</authToken></result>, 401 if unknown.
 * 4. Sign out:  POST E/SignOut  (header x-dps-auth-token)  -> <result httpResponseCode="200"/>
 * 5. Entitlements:  GET E/entitlements  (+ productId=A&productId=B...)
 *    <result httpResponseCode="200"><entitlements>
 *      <entitlement productId="A" accessTicket="TICKET" signature="SIG" signingKeyId="KEY"
 *                   timeStamp="ms" duration="ms" subscriberId="" subscriberType="" sources="a,b"/>
 *    </entitlements></result>
 *    Only listed product ids are entitled; every other requested id is not.
 * 6. Offers:  GET E/offers  (+ productId=A&productId=B...)
 *    <result httpResponseCode="200"><offers>
 *      <offer id="PRODUCT_ID" label="" description="" price="$1.99" type="single" isFree="false"/>
 *    </offers></result>
 * 7. Content visibility:  POST E/contentVisibility
 *    body <restrictedContent><item entityId="ID">METADATA</item>...</restrictedContent>
 *    -> <result httpResponseCode="200"><contentVisibility hash="H" duration="ms">
 *         <item entityId="ID" visible="false"/></contentVisibility></result>
 * 8. Metered view:  POST E/registerArticleView  (+ articleId=ARTICLE_ENTITY_ID)
 *    -> <result httpResponseCode="200"><metering .../></result>  (as in projectInfo, after the
 *    view is counted; counting an article again is free)
 * 9. Subscriptions:  GET E/subscriptions
 *    -> <result httpResponseCode="200"><subscriptionState>JSON OBJECT TEXT</subscriptionState></result>
 * 10. Receipt:  POST E/receipts
 *    body <receipt productId="A"><signedData>JSON</signedData><signature>S</signature></receipt>
 *    -> <result httpResponseCode="200"/>, or errorCode="InvalidPurchase" / "ProjectConfiguration".
 */

/**
 * Keeps the project info (access ticket, integrators, metering), the user's auth token, the
 * entitlements by product id and the offers, all from the entitlement service. It is also the
 * app's AuthenticationProvider.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
	public static final String SIGNATURE_HEADER = "x-dps-signature";
	public static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
	public static final String TICKET_HEADER = "x-dps-ticket";
	public static final String AUTH_TOKEN_HEADER = "x-dps-auth-token";
	public static final String SECURE_CONTENT_AUTHENTICATION_REQUIRED = "authenticationRequired";

	private static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");
	private static final String PREF_AUTH_TOKEN = "EntitlementAuthToken";
	private static final String PREF_PROJECT_INFO = "EntitlementProjectInfo";

	@Inject
	static PreferencesService _preferencesService;

	@Inject
	OkHttpClient _httpClient;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	EntitlementParser _parser;
	@Inject
	DirectEntitlementService _directEntitlementService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	AnalyticsTracker _analyticsTracker;
	// Lazy: both reach, through their own dependencies, classes that inject this service.
	@Inject
	Lazy<EntityFactory> _entityFactory;
	@Inject
	Lazy<PurchasingService> _purchasingService;

	private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
	private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
	private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

	// State, guarded by _lock.
	private final Object _lock = new Object();
	private boolean _isLoaded = false;
	private String _projectId = null;
	private String _authToken = null;
	private ProjectInfoResponse _projectInfo = null;
	private final Map<String, Entitlement> _entitlements = new HashMap<String, Entitlement>();
	private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();
	private boolean _meteringToastShown = false;

	@Inject
	public EntitlementService(SignalFactory signalFactory)
	{
		_changedSignal = signalFactory.createSignal();
		_entitlementsChangedSignal = signalFactory.createSignal();
		_previewsDepletedSignal = signalFactory.createSignal();
	}

	// Signals
	//--------------------------------------------------------------------------------------------

	/**
	 * Properties "isAuthenticated" and "isAuthenticationEnabled" (Boolean values) and
	 * "authTokenChanged" (the old and new token).
	 */
	@Override
	public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * Dispatches the product ids whose entitled state changed.
	 */
	public Signal<List<String>> getEntitlementsChangedSignal()
	{
		return _entitlementsChangedSignal;
	}

	/**
	 * Dispatches true when the last metered preview is used up, false when previews are back.
	 */
	public Signal<Boolean> getPreviewsDepletedSignal()
	{
		return _previewsDepletedSignal;
	}

	// Project
	//--------------------------------------------------------------------------------------------

	/**
	 * Switches to another project (preflight): its project info, offers and non-entitlements are
	 * dropped.
	 */
	public void setProjectId(String projectId)
	{
		boolean wasEnabled;
		boolean isEnabled;

		synchronized (_lock)
		{
			ensureLoaded();

			if (Objects.equal(projectId, _projectId))
			{
				return;
			}

			wasEnabled = getIntegratorLocked() != null;
			_projectId = projectId;
			_projectInfo = null;
			_offers.clear();
			removeNonEntitlementsLocked();
			isEnabled = false;
		}

		_preferencesService.setString(PREF_PROJECT_INFO, null);
		dispatchChange("isAuthenticationEnabled", wasEnabled, isEnabled);
	}

	public String getBundleId()
	{
		return _deviceUtils.getApplicationId();
	}

	/**
	 * Fetches the project info (request 1). A refusal keeps the previous info and throws.
	 */
	public void refreshProjectInfo() throws IOException
	{
		final String[] rawBody = new String[1];
		Request request = createRequestBuilder("projectInfo", null, getAuthToken()).get().build();

		ProjectInfoResponse response = send(request, new BodyParser<ProjectInfoResponse>()
		{
			@Override
			public ProjectInfoResponse parse(byte[] body) throws IOException
			{
				rawBody[0] = new String(body, StandardCharsets.UTF_8);
				return _parser.parseProjectInfo(new ByteArrayInputStream(body));
			}
		}, new ProjectInfoResponse());

		if (!response.isSuccessful())
		{
			throw new IOException("Project info request refused: " + response.httpResponseCode + " " + response.errorCode);
		}

		applyProjectInfo(response);
		_preferencesService.setString(PREF_PROJECT_INFO, rawBody[0]);

		if (!Strings.isNullOrEmpty(response.authToken))
		{
			updateAuthToken(response.authToken);
		}
	}

	/**
	 * Null while there is no project info or its ticket has expired.
	 */
	public ProjectAccessTicket getProjectAccessTicket()
	{
		synchronized (_lock)
		{
			ensureLoaded();

			ProjectInfoResponse info = _projectInfo;

			if (info == null || Strings.isNullOrEmpty(info.accessTicket))
			{
				return null;
			}

			if (info.duration > 0 && System.currentTimeMillis() - info.timeStamp > info.duration)
			{
				DpsLog.d(DpsLogCategory.ENTITLEMENT, "Project access ticket expired");
				return null;
			}

			return new ProjectAccessTicket(info.accessTicket, info.signature, info.signingKeyId);
		}
	}

	public boolean isAuthenticationRequired()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			return _projectInfo != null && SECURE_CONTENT_AUTHENTICATION_REQUIRED.equals(_projectInfo.secureContentLevel);
		}
	}

	// Authentication
	//--------------------------------------------------------------------------------------------

	@Override
	public boolean isAuthenticationEnabled()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			return getIntegratorLocked() != null;
		}
	}

	@Override
	public boolean isAuthenticationUsingWebView()
	{
		return !Strings.isNullOrEmpty(getWebAuthenticationBaseURL());
	}

	@Override
	public boolean isAuthenticated()
	{
		return getAuthToken() != null;
	}

	public String getAssociatedToken()
	{
		return getAuthToken();
	}

	public String getWebAuthenticationBaseURL()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			Integrator integrator = getIntegratorLocked();
			return integrator != null ? integrator.authenticationUrl : null;
		}
	}

	public String getForgotPasswordUrl()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			Integrator integrator = getIntegratorLocked();
			return integrator != null ? integrator.forgotPasswordUrl : null;
		}
	}

	public String getCreateAccountUrl()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			Integrator integrator = getIntegratorLocked();
			return integrator != null ? integrator.createAccountUrl : null;
		}
	}

	/**
	 * Native sign in (request 2). Refused credentials throw a non-temporary INVALID_CREDENTIALS
	 * EntitlementException; a failing service or network a temporary one.
	 */
	@Override
	public boolean authenticate(String userName, String password, String authWebpageUrl) throws Exception
	{
		String endpoint;

		synchronized (_lock)
		{
			ensureLoaded();
			Integrator integrator = getIntegratorLocked();
			endpoint = integrator != null ? integrator.directEntitlementUrl : null;
		}

		DirectEntitlementResponse response;

		try
		{
			if (Strings.isNullOrEmpty(endpoint))
			{
				endpoint = getEntitlementEndpoint();
			}

			response = _directEntitlementService.getToken(endpoint, userName, password, getBundleId());
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "Sign in failed");
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign in failed: " + e.getMessage(), true);
		}

		if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token))
		{
			signedIn(response.token);
			return true;
		}

		DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign in refused: %d %s", response.httpResponseCode, response.errorCode);

		if (response.httpResponseCode == -1 || (response.httpResponseCode >= 400 && response.httpResponseCode < 500))
		{
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in refused: " + response.errorCode);
		}

		throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "Sign in failed with code " + response.httpResponseCode, true);
	}

	/**
	 * Signs in with a token from the page's JavaScript (request 3).
	 */
	public void authenticateWithToken(String authToken) throws IOException, EntitlementException
	{
		EntitlementResponse response = renewAuthToken(authToken);

		if (response.isSuccessful())
		{
			signedIn(!Strings.isNullOrEmpty(response.authToken) ? response.authToken : authToken);
		}
		else if (response.httpResponseCode == 401 || response.httpResponseCode == 403)
		{
			throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Auth token refused");
		}
		else
		{
			throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Auth token check failed with code " + response.httpResponseCode);
		}
	}

	/**
	 * Renews the current token (request 3). A refused token signs the user out.
	 */
	public void refreshAuthToken() throws IOException
	{
		String authToken = getAuthToken();

		if (authToken == null)
		{
			return;
		}

		EntitlementResponse response = renewAuthToken(authToken);

		if (response.isSuccessful())
		{
			if (!Strings.isNullOrEmpty(response.authToken))
			{
				updateAuthToken(response.authToken);
			}
		}
		else if (response.httpResponseCode == 401 || response.httpResponseCode == 403)
		{
			DpsLog.w(DpsLogCategory.AUTHENTICATION, "Auth token refused, signing out");
			signedOut();
		}
		else
		{
			throw new IOException("Auth token renewal failed with code " + response.httpResponseCode);
		}
	}

	/**
	 * Tells the service (request 4, failures only logged) and forgets the token and the
	 * entitlements.
	 */
	@Override
	public void logout()
	{
		String authToken = getAuthToken();

		if (authToken == null)
		{
			return;
		}

		try
		{
			Request request = createRequestBuilder("SignOut", null, authToken).post(RequestBody.create(CONTENT_TYPE_XML, "")).build();
			send(request, _resultParser, new EntitlementResponse());
		}
		catch (IOException e)
		{
			DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "Sign out request failed");
		}

		signedOut();
	}

	// Entitlements
	//--------------------------------------------------------------------------------------------

	public Entitlement getExistingEntitlement(List<String> productIds)
	{
		return getExistingEntitlement(productIds, false);
	}

	/**
	 * Returns an entitlement for any of the product ids; else a non-entitlement when every id is
	 * known to be not entitled; else null (not known yet). An expired entitlement counts only when
	 * includeExpired (e.g. offline), and is otherwise not known.
	 */
	public Entitlement getExistingEntitlement(List<String> productIds, boolean includeExpired)
	{
		if (productIds == null || productIds.isEmpty())
		{
			return null;
		}

		synchronized (_lock)
		{
			ensureLoaded();

			Entitlement nonEntitlement = null;
			boolean allKnown = true;

			for (String productId : productIds)
			{
				Entitlement entitlement = _entitlements.get(productId);

				if (entitlement == null)
				{
					allKnown = false;
				}
				else if (entitlement.isEntitlement())
				{
					if (includeExpired || !entitlement.isExpired())
					{
						return entitlement;
					}

					allKnown = false;
				}
				else
				{
					nonEntitlement = entitlement;
				}
			}

			return allKnown ? nonEntitlement : null;
		}
	}

	/**
	 * Asks for the entitlements of the product ids (request 5) and keeps the answer for each.
	 */
	public void refreshEntitlements(List<String> productIds) throws IOException
	{
		if (productIds == null || productIds.isEmpty())
		{
			return;
		}

		List<String> requested = new ArrayList<String>(new LinkedHashSet<String>(productIds));
		requested.remove(null);

		Request request = createRequestBuilder("entitlements", productIdParameters(requested), getAuthToken()).get().build();

		EntitlementDetailsResponse response = send(request, new BodyParser<EntitlementDetailsResponse>()
		{
			@Override
			public EntitlementDetailsResponse parse(byte[] body) throws IOException
			{
				return _parser.parseEntitlements(new ByteArrayInputStream(body));
			}
		}, new EntitlementDetailsResponse());

		if (!response.isSuccessful())
		{
			throw new IOException("Entitlement request refused: " + response.httpResponseCode + " " + response.errorCode);
		}

		applyEntitlements(requested, response.entitlements);
	}

	/**
	 * Refreshes only the product ids with no stored answer.
	 */
	public void prefetchEntitlements(List<String> productIds) throws IOException
	{
		List<String> unknown = new ArrayList<String>();

		synchronized (_lock)
		{
			ensureLoaded();

			for (String productId : productIds)
			{
				if (productId != null && !_entitlements.containsKey(productId) && !unknown.contains(productId))
				{
					unknown.add(productId);
				}
			}
		}

		refreshEntitlements(unknown);
	}

	/**
	 * Forgets the "not entitled" answers, so those product ids are asked again.
	 */
	public void clearNonEntitlements()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			removeNonEntitlementsLocked();
		}
	}

	/**
	 * Hands a store receipt to the service (request 10).
	 */
	public void addReceipt(Receipt receipt) throws IOException, EntitlementException
	{
		Request request = createRequestBuilder("receipts", null, getAuthToken())
			.post(RequestBody.create(CONTENT_TYPE_XML, _parser.createReceiptPayload(receipt)))
			.build();

		EntitlementResponse response = send(request, _resultParser, new EntitlementResponse());

		if (!response.isSuccessful())
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Receipt for %s refused: %d %s", receipt.productId, response.httpResponseCode, response.errorCode);

			if ("InvalidPurchase".equals(response.errorCode))
			{
				throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "Receipt refused");
			}
			else if ("ProjectConfiguration".equals(response.errorCode))
			{
				throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "Receipt refused");
			}

			throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Receipt refused with code " + response.httpResponseCode);
		}
	}

	/**
	 * The subscription state JSON text (request 9), or null when the service has none.
	 */
	public String getSubscriptionInfo() throws IOException, EntitlementException
	{
		Request request = createRequestBuilder("subscriptions", null, getAuthToken()).get().build();

		SubscriptionsResponse response = send(request, new BodyParser<SubscriptionsResponse>()
		{
			@Override
			public SubscriptionsResponse parse(byte[] body) throws IOException
			{
				return _parser.parseSubscriptions(new ByteArrayInputStream(body));
			}
		}, new SubscriptionsResponse());

		if (!response.isSuccessful())
		{
			throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Subscriptions request failed with code " + response.httpResponseCode);
		}

		return response.subscriptionState;
	}

	/**
	 * Which of the restricted content the user may see (request 7); the timestamp is the time of
	 * the answer.
	 */
	public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedContent) throws IOException
	{
		Request request = createRequestBuilder("contentVisibility", null, getAuthToken())
			.post(RequestBody.create(CONTENT_TYPE_XML, _parser.createContentVisibilityPayload(restrictedContent)))
			.build();

		ContentVisibilityResponse response = send(request, new BodyParser<ContentVisibilityResponse>()
		{
			@Override
			public ContentVisibilityResponse parse(byte[] body) throws IOException
			{
				return _parser.parseContentVisibility(new ByteArrayInputStream(body));
			}
		}, new ContentVisibilityResponse());

		if (!response.isSuccessful())
		{
			throw new IOException("Content visibility request refused: " + response.httpResponseCode + " " + response.errorCode);
		}

		response.timestamp = System.currentTimeMillis();
		return response;
	}

	// Offers
	//--------------------------------------------------------------------------------------------

	/**
	 * The offers kept for the element's product ids, or null when not fetched yet.
	 */
	public List<Offer> getExistingOffers(ContentElement<?> element)
	{
		synchronized (_lock)
		{
			return _offers.get(offersKey(element.getProductIds()));
		}
	}

	/**
	 * Fetches the offers of the element's product ids (request 6); the store's prices replace the
	 * listed ones for the products it knows.
	 */
	public void refreshOffers(ContentElement<?> element) throws IOException
	{
		List<String> productIds = element.getProductIds();
		List<Offer> offers;

		if (productIds == null || productIds.isEmpty())
		{
			offers = new ArrayList<Offer>();
		}
		else
		{
			Request request = createRequestBuilder("offers", productIdParameters(productIds), getAuthToken()).get().build();

			EntitlementParser.OffersResponse response = send(request, new BodyParser<EntitlementParser.OffersResponse>()
			{
				@Override
				public EntitlementParser.OffersResponse parse(byte[] body) throws IOException
				{
					return _parser.parseOffers(new ByteArrayInputStream(body));
				}
			}, new EntitlementParser.OffersResponse());

			if (!response.isSuccessful())
			{
				throw new IOException("Offers request refused: " + response.httpResponseCode + " " + response.errorCode);
			}

			offers = response.offers;
			applyStorePrices(offers);
		}

		synchronized (_lock)
		{
			_offers.put(offersKey(productIds), Collections.unmodifiableList(offers));
		}
	}

	// Metering
	//--------------------------------------------------------------------------------------------

	public boolean isMeteringEnabled()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			return isMeteringEnabledLocked();
		}
	}

	/**
	 * A METERED article can be previewed while metering is on and it was already counted or
	 * previews remain.
	 */
	public boolean canPreview(Article article)
	{
		if (article == null || article.getAccessState() != AccessState.METERED)
		{
			return false;
		}

		String meterId = getMeterId(article);

		synchronized (_lock)
		{
			ensureLoaded();

			if (!isMeteringEnabledLocked())
			{
				return false;
			}

			ArticlePreviewResponse metering = _projectInfo.metering;
			return metering.consumedPreviews.contains(meterId) || metering.remainingPreviews > 0;
		}
	}

	/**
	 * Counts a preview of the article; using the last one dispatches previews depleted. The
	 * service is told (request 8) and its metering answer replaces the local count.
	 */
	public void registerArticleViewed(Article article)
	{
		String meterId = getMeterId(article);

		if (meterId == null)
		{
			return;
		}

		boolean depleted;

		synchronized (_lock)
		{
			ensureLoaded();

			if (!isMeteringEnabledLocked())
			{
				return;
			}

			ArticlePreviewResponse metering = _projectInfo.metering;

			if (metering.consumedPreviews.contains(meterId) || metering.remainingPreviews <= 0)
			{
				return;
			}

			metering.consumedPreviews.add(meterId);
			metering.remainingPreviews--;
			depleted = metering.remainingPreviews <= 0;
		}

		DpsLog.d(DpsLogCategory.METERING, "Counted preview of %s", meterId);

		if (depleted)
		{
			_previewsDepletedSignal.dispatch(true);
		}

		try
		{
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new NameValuePair("articleId", meterId));

			Request request = createRequestBuilder("registerArticleView", parameters, getAuthToken())
				.post(RequestBody.create(CONTENT_TYPE_XML, ""))
				.build();

			ArticlePreviewResponse response = send(request, new BodyParser<ArticlePreviewResponse>()
			{
				@Override
				public ArticlePreviewResponse parse(byte[] body) throws IOException
				{
					return _parser.parseArticlePreview(new ByteArrayInputStream(body));
				}
			}, new ArticlePreviewResponse());

			if (response.isSuccessful())
			{
				applyMetering(response);
			}
			else
			{
				DpsLog.w(DpsLogCategory.METERING, "Article view registration refused: %d", response.httpResponseCode);
			}
		}
		catch (IOException e)
		{
			DpsLog.w(DpsLogCategory.METERING, e, "Article view registration failed");
		}
	}

	/**
	 * True once per session while metering is on.
	 */
	public boolean shouldShowMeteringToast()
	{
		synchronized (_lock)
		{
			ensureLoaded();

			if (!isMeteringEnabledLocked() || _meteringToastShown)
			{
				return false;
			}

			_meteringToastShown = true;
			return true;
		}
	}

	// Private
	//--------------------------------------------------------------------------------------------

	private interface BodyParser<T extends EntitlementResponse>
	{
		T parse(byte[] body) throws IOException;
	}

	private final BodyParser<EntitlementResponse> _resultParser = new BodyParser<EntitlementResponse>()
	{
		@Override
		public EntitlementResponse parse(byte[] body) throws IOException
		{
			return _parser.parseResult(new ByteArrayInputStream(body));
		}
	};

	/**
	 * Runs the request. A 2xx answer is parsed (an unreadable one throws IOException); any other
	 * status comes back as the given empty response carrying that status.
	 */
	private <T extends EntitlementResponse> T send(Request request, BodyParser<T> bodyParser, T unsuccessful) throws IOException
	{
		Response httpResponse = _httpClient.newCall(request).execute();
		ResponseBody body = httpResponse.body();

		try
		{
			if (httpResponse.isSuccessful())
			{
				return bodyParser.parse(body != null ? body.bytes() : new byte[0]);
			}

			DpsLog.w(DpsLogCategory.ENTITLEMENT, "Entitlement service answered %d for %s", httpResponse.code(), request.url().encodedPath());
			unsuccessful.httpResponseCode = httpResponse.code();
			return unsuccessful;
		}
		finally
		{
			if (body != null)
			{
				body.close();
			}
		}
	}

	private Request.Builder createRequestBuilder(String path, List<NameValuePair> parameters, String authToken) throws IOException
	{
		String endpoint = getEntitlementEndpoint();

		List<NameValuePair> allParameters = new ArrayList<NameValuePair>();
		allParameters.add(new NameValuePair("projectId", getProjectId()));
		allParameters.add(new NameValuePair("appId", getBundleId()));
		allParameters.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		allParameters.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

		if (parameters != null)
		{
			allParameters.addAll(parameters);
		}

		Request.Builder builder = _httpUtils.createRequestBuilder()
			.url(endpoint + "/" + path + "?" + _httpUtils.encodeUrlParameters(allParameters))
			.addHeader("Accept", CONTENT_TYPE_XML.toString());

		if (authToken != null)
		{
			builder.addHeader(AUTH_TOKEN_HEADER, authToken);
		}

		return builder;
	}

	private String getEntitlementEndpoint() throws IOException
	{
		String endpoint = _settingsService.getEntitlementEndpoint();

		if (Strings.isNullOrEmpty(endpoint))
		{
			throw new IOException("No entitlement endpoint");
		}

		return endpoint;
	}

	private String getProjectId()
	{
		synchronized (_lock)
		{
			if (_projectId != null)
			{
				return _projectId;
			}
		}

		return _settingsService.getProjectId();
	}

	private static List<NameValuePair> productIdParameters(List<String> productIds)
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		for (String productId : productIds)
		{
			parameters.add(new NameValuePair("productId", productId));
		}

		return parameters;
	}

	private static String offersKey(List<String> productIds)
	{
		return productIds == null ? "" : Joiner.on(',').skipNulls().join(new TreeSet<String>(productIds));
	}

	private static String getMeterId(Article article)
	{
		if (article == null)
		{
			return null;
		}

		return article.getEntityId() != null ? article.getEntityId() : article.getName();
	}

	private EntitlementResponse renewAuthToken(String authToken) throws IOException
	{
		Request request = createRequestBuilder("RenewAuthToken", null, authToken).post(RequestBody.create(CONTENT_TYPE_XML, "")).build();
		return send(request, _resultParser, new EntitlementResponse());
	}

	/**
	 * Loads, once, the token and project info kept in the preferences and the entitlements kept in
	 * the database. Called with _lock held.
	 */
	private void ensureLoaded()
	{
		if (_isLoaded)
		{
			return;
		}

		_isLoaded = true;
		_authToken = _preferencesService.getString(PREF_AUTH_TOKEN);

		String projectInfo = _preferencesService.getString(PREF_PROJECT_INFO);

		if (projectInfo != null)
		{
			try
			{
				_projectInfo = _parser.parseProjectInfo(new ByteArrayInputStream(projectInfo.getBytes(StandardCharsets.UTF_8)));
			}
			catch (IOException e)
			{
				DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Stored project info is unreadable");
			}
		}

		try
		{
			for (Entitlement entitlement : Entitlement.getDao().queryForAll())
			{
				if (entitlement.isEntitlement())
				{
					_entitlements.put(entitlement.getProductId(), entitlement);
				}
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the stored entitlements");
		}
	}

	private Integrator getIntegratorLocked()
	{
		if (_projectInfo == null || _projectInfo.integrators == null || _projectInfo.integrators.isEmpty())
		{
			return null;
		}

		Integrator integrator = _projectInfo.recommendedIntegrator != null ? _projectInfo.integrators.get(_projectInfo.recommendedIntegrator) : null;
		return integrator != null ? integrator : _projectInfo.integrators.values().iterator().next();
	}

	private boolean isMeteringEnabledLocked()
	{
		return _projectInfo != null && _projectInfo.metering != null && _projectInfo.metering.enabled;
	}

	private boolean arePreviewsDepletedLocked()
	{
		return isMeteringEnabledLocked() && _projectInfo.metering.remainingPreviews <= 0;
	}

	private void removeNonEntitlementsLocked()
	{
		Iterator<Map.Entry<String, Entitlement>> iterator = _entitlements.entrySet().iterator();

		while (iterator.hasNext())
		{
			if (!iterator.next().getValue().isEntitlement())
			{
				iterator.remove();
			}
		}
	}

	private void applyProjectInfo(ProjectInfoResponse info)
	{
		boolean wasEnabled;
		boolean isEnabled;
		boolean wasDepleted;
		boolean isDepleted;

		if (info.timeStamp <= 0)
		{
			info.timeStamp = System.currentTimeMillis();
		}

		synchronized (_lock)
		{
			ensureLoaded();
			wasEnabled = getIntegratorLocked() != null;
			wasDepleted = arePreviewsDepletedLocked();
			_projectInfo = info;
			isEnabled = getIntegratorLocked() != null;
			isDepleted = arePreviewsDepletedLocked();
		}

		dispatchChange("isAuthenticationEnabled", wasEnabled, isEnabled);

		if (wasDepleted != isDepleted)
		{
			_previewsDepletedSignal.dispatch(isDepleted);
		}
	}

	private void applyMetering(ArticlePreviewResponse metering)
	{
		boolean wasDepleted;
		boolean isDepleted;

		synchronized (_lock)
		{
			if (_projectInfo == null)
			{
				return;
			}

			wasDepleted = arePreviewsDepletedLocked();
			_projectInfo.metering = metering;
			isDepleted = arePreviewsDepletedLocked();
		}

		if (wasDepleted != isDepleted)
		{
			_previewsDepletedSignal.dispatch(isDepleted);
		}
	}

	/**
	 * Keeps the answer for every requested product id, and dispatches those whose entitled state
	 * changed.
	 */
	private void applyEntitlements(List<String> requested, List<EntitlementDescriptor> descriptors)
	{
		Map<String, EntitlementDescriptor> byProductId = new HashMap<String, EntitlementDescriptor>();

		for (EntitlementDescriptor descriptor : descriptors)
		{
			byProductId.put(descriptor.productId, descriptor);
		}

		List<String> productIds = new ArrayList<String>(requested);

		for (String productId : byProductId.keySet())
		{
			if (!productIds.contains(productId))
			{
				productIds.add(productId);
			}
		}

		List<String> changed = new ArrayList<String>();
		EntityFactory entityFactory = _entityFactory.get();

		synchronized (_lock)
		{
			ensureLoaded();

			for (String productId : productIds)
			{
				Entitlement previous = _entitlements.get(productId);
				boolean wasEntitled = previous != null && previous.isEntitlement() && !previous.isExpired();
				EntitlementDescriptor descriptor = byProductId.get(productId);
				Entitlement entitlement;

				if (descriptor != null)
				{
					entitlement = entityFactory.createEntitlement(descriptor);
					entitlement.persist();
				}
				else
				{
					if (previous != null && previous.isEntitlement())
					{
						previous.unpersist();
					}

					entitlement = entityFactory.createNonEntitlement();
				}

				_entitlements.put(productId, entitlement);

				if (wasEntitled != (descriptor != null))
				{
					changed.add(productId);
				}
			}
		}

		DpsLog.d(DpsLogCategory.ENTITLEMENT, "Entitlements refreshed for %s, changed %s", productIds, changed);

		if (!changed.isEmpty())
		{
			_entitlementsChangedSignal.dispatch(changed);
		}
	}

	private void applyStorePrices(List<Offer> offers)
	{
		PurchasingService purchasingService = _purchasingService.get();

		if (purchasingService == null || offers.isEmpty())
		{
			return;
		}

		List<String> productIds = new ArrayList<String>();

		for (Offer offer : offers)
		{
			productIds.add(offer.id);
		}

		List<Product> products = purchasingService.getProducts(productIds);

		if (products == null)
		{
			DpsLog.w(DpsLogCategory.OFFERS, "The store gave no product details, keeping the listed prices");
			return;
		}

		for (Product product : products)
		{
			for (Offer offer : offers)
			{
				if (offer.id.equals(product.id) && !Strings.isNullOrEmpty(product.price))
				{
					offer.price = product.price;
				}
			}
		}
	}

	private String getAuthToken()
	{
		synchronized (_lock)
		{
			ensureLoaded();
			return _authToken;
		}
	}

	/**
	 * Stores the token and returns the previous one.
	 */
	private String storeAuthToken(String authToken)
	{
		String previous;

		synchronized (_lock)
		{
			ensureLoaded();
			previous = _authToken;
			_authToken = authToken;
		}

		_preferencesService.setString(PREF_AUTH_TOKEN, authToken);
		return previous;
	}

	/**
	 * A new token while signed in is an "authTokenChanged"; one while signed out signs in.
	 */
	private void updateAuthToken(String authToken)
	{
		String previous = getAuthToken();

		if (previous == null)
		{
			signedIn(authToken);
		}
		else if (!previous.equals(authToken))
		{
			storeAuthToken(authToken);
			dispatchChange("authTokenChanged", previous, authToken);
		}
	}

	/**
	 * Keeps the token, asks again for what was not entitled, then tells the listeners.
	 */
	private void signedIn(String authToken)
	{
		List<String> notEntitled = new ArrayList<String>();

		synchronized (_lock)
		{
			ensureLoaded();

			for (Map.Entry<String, Entitlement> entry : _entitlements.entrySet())
			{
				if (!entry.getValue().isEntitlement())
				{
					notEntitled.add(entry.getKey());
				}
			}

			removeNonEntitlementsLocked();
		}

		String previous = storeAuthToken(authToken);

		try
		{
			refreshEntitlements(notEntitled);
		}
		catch (IOException e)
		{
			DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Entitlement refresh after sign in failed");
		}

		if (previous == null)
		{
			dispatchChange("isAuthenticated", false, true);
		}
		else if (!previous.equals(authToken))
		{
			dispatchChange("authTokenChanged", previous, authToken);
		}
	}

	/**
	 * Forgets the token and every entitlement, then tells the listeners.
	 */
	private void signedOut()
	{
		List<String> wereEntitled = new ArrayList<String>();
		List<Entitlement> toUnpersist = new ArrayList<Entitlement>();

		synchronized (_lock)
		{
			ensureLoaded();

			for (Map.Entry<String, Entitlement> entry : _entitlements.entrySet())
			{
				if (entry.getValue().isEntitlement())
				{
					wereEntitled.add(entry.getKey());
					toUnpersist.add(entry.getValue());
				}
			}

			_entitlements.clear();
		}

		for (Entitlement entitlement : toUnpersist)
		{
			entitlement.unpersist();
		}

		String previous = storeAuthToken(null);

		if (previous != null)
		{
			dispatchChange("isAuthenticated", true, false);
		}

		if (!wereEntitled.isEmpty())
		{
			_entitlementsChangedSignal.dispatch(wereEntitled);
		}
	}

	private void dispatchChange(String propertyName, Object oldValue, Object newValue)
	{
		if (!Objects.equal(oldValue, newValue))
		{
			_changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, propertyName, oldValue, newValue, this));
		}
	}
}

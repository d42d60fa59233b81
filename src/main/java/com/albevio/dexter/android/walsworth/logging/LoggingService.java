package com.albevio.dexter.android.walsworth.logging;

import android.os.Build;

import com.albevio.dexter.android.walsworth.analytics.AnalyticsTracker;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.albevio.dexter.android.walsworth.utils.NameValuePair;
import com.albevio.dexter.android.walsworth.utils.UriUtils;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends client telemetry events to the configured logging endpoint as query parameters on a
 * background thread. Failures are only logged locally.
 */
@Singleton
public class LoggingService {
  /**
   * Describes different client events for telemetry
   */
  public enum ClientEvent {
    /**
     * The string, not the constant name, is sent as the "code" parameter. A renamed constant must
     * keep its string.
     */
    ArticleDownloadStarted("ArticleDownloadStarted"),
    ArticleDownloadCompleted("ArticleDownloadCompleted"),
    ArticleDownloadError("ArticleDownloadError"),
    ArticleManifestError("ArticleManifestError"),
    ArticleParseError("ArticleParseError"),
    ArticleUpdateError("ArticleUpdateError"),

    DynamicBannerDownloadCompleted("DynamicBannerDownloadCompleted"),
    DynamicBannerDownloadStarted("DynamicBannerDownloadStarted"),
    DynamicBannerDownloadError("DynamicBannerDownloadError"),
    DynamicBannerManifestError("DynamicBannerManifestError"),
    DynamicBannerParseError("DynamicBannerParseError"),

    DownloadError("DownloadError"),

    EntitlementError("EntitlementError"),
    EntitlementUpdateError("EntitlementUpdateError"),

    UpdateError("UpdateError");

    /**
     * Private string value of the event object.
     */
    private String _event;

    private ClientEvent(String event){
      _event = event;
    }

    @Override
    public String toString() {
      return _event;
    }
  }

  /**
   * Describes error causes during client events
   */
  public enum ClientEventErrorType {
    /**
     * Sent inside the description as errorType=<value>.
     */
    xmlParse("xmlParse"),
    jsonParse("jsonParse"),
    entitlement("entitlement"),
    unexpectedResponse("unexpectedResponse"),
    failureResponse("failureResponse"),
    missingData("missingData"),
    extraction("extraction");

    /**
     * Private string value of the event error object
     */
    private String _type;

    private ClientEventErrorType(String type){
      _type = type;
    }

    @Override
    public String toString() {
      return _type;
    }
  }

  /**
   * More detailed reasons for client events
   */
  public enum ClientEventUnderlyingReason {
    /**
     * Sent in the data string under the "underlayingReason" key.
     */
    CannotParseResponse("CannotParseResponse"),
    RequestFailed("RequestFailed"),
    MD5Mismatch("MD5Mismatch"),
    ArticleSizeMismatch("ArticleSizeMismatch"),
    ArticleDownloadFailed("ArticleDownloadFailed"),
    CannotAddReceipt("CannotAddReceipt"),
    PurchaseFailed("PurchaseFailed"),
    CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
    MissingPurchaseInfo("MissingPurchaseInfo"),
    WrongUserSignedIn("WrongUserSignedIn"),
    UserNotSignedIn("UserNotSignedIn"),
    PublisherQuotaExceeded("PublisherQuotaExceeded"),
    CannotContactStore("CannotContactStore"),
    CannotLoadArticle("CannotLoadArticle");

    private String _reason;

    ClientEventUnderlyingReason(String reason){
      _reason = reason;
    }

    @Override
    public String toString() {
      return _reason;
    }
  }

  /**
   * Payload data for client events
   */
  public static class ClientEventPayload {
    /**
     * HTTP return code of failed request
     */
    public String httpStatusCode;

    /**
     * Return String from failed HTTP request, not a detailed message
     * For example: Internal Server Error
     */
    public String httpStatusString;

    /**
     * "Exception" message or other details of the log
     */
    public String message;

    /**
     * Failed requestUrl
     */
    public String requestUrl;

    /**
     * Failed entitlement ticket
     */
    public String entitlementTicket;

    /**
     * Returns all of the properties stored on the ClientEventPayload class.
     * Properties that are not set are mapped to null.
     */
    public Map<String, String> getPropertiesMap() {
      // Null values are kept here and dropped later by getKeyValuePairsString. HashMap gives no
      // fixed pair order.
      Map<String, String> prop = new HashMap<String, String>();

      prop.put("httpStatusCode", httpStatusCode);
      prop.put("httpStatusString", httpStatusString);
      prop.put("message", message);
      prop.put("requestUrl", requestUrl);
      prop.put("entitlementTicket", entitlementTicket);

      return prop;
    }
  }

  @Inject
  public LoggingService() {}

  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  HttpUtils _httpUtils;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  BackgroundExecutor _backgroundExecutor;

  //***********PUBLIC API***********//

  /**
   * Method that logs a client event
   * @param entityId             unique identifier for the entity.
   * @param event                Client event type as stated by ClientEvent
   * @param errorType            error type
   * @param data                 detailed data related to the event
   */
  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
    // A null event leaves code null, and then no "code" parameter is sent.
    String code = (event == null ? null : event.toString());

    //Create description string
    Map<String,String> desc = new HashMap<String, String>();

    // A null errorType makes the description "", so no "description" parameter is sent.
    desc.put("errorType", (errorType == null ? null : errorType.toString()));

    String description = getKeyValuePairsString(desc);

    sendClientEventInBackground(entityId, code, description, data);
  }

  /**
   * Method which logs a client event (with more detail parameters)
   * @param entityId             unique identifier for the entity.
   * @param event                Client event type
   * @param errorType            error type
   * @param integratorId         Integrator Id for this article
   * @param articleId            Article ID
   * @param responseSizeExpected The expected response size
   * @param responseSizeActual   The actual response size
   * @param message              "Exception" message or other details of the log
   * @param reason               (Optional) Underlying reason of the event. Can be null
   * @param payload              (Optional) ClientEventPayload object with more data related to the client event. Can be null
   */
  public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType,
                       String integratorId, String articleId, String responseSizeExpected,
                       String responseSizeActual, String message,
                       ClientEventUnderlyingReason reason, ClientEventPayload payload) {
    //Create data string
    Map<String, String> dataMap = new HashMap<String, String>();
    // The key order in the resulting string follows HashMap iteration, not this order.
    dataMap.put("articleId", articleId);
    dataMap.put("integratorId", integratorId);
    dataMap.put("responseSizeActual", responseSizeActual);
    dataMap.put("responseSizeExpected", responseSizeExpected);
    dataMap.put("message", message);
    dataMap.put("underlayingReason", (reason == null ? null : reason.toString()));
    String data = getKeyValuePairsString(dataMap);

    // Add payload data to data string.
    if(payload != null) {
      // The payload pairs are joined after one space. If either side is empty, the result keeps a
      // leading or trailing space. Both sides can carry a "message" key.
      String propertyString = getKeyValuePairsString(payload.getPropertiesMap());
      //add a seperator between data and properties
      data += " " + propertyString;
    }
    // All detail fields travel inside the single "data" parameter.
    logClientEvent(entityId, event, errorType, data);
  }

  // BUILDER
  public LoggingServiceParameterBuilder createLogBuilder() {
    return new LoggingServiceParameterBuilder(this);
  }

  //***********HELPER METHODS***********///
  /**
   * Launches the log event in the background
   * @param entityId    unique identifier for the entity.
   * @param code        event code
   * @param description Custom description for the event
   * @param data        More data related to the event
   */
  protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {
    // Runs on the executor so callers never wait on the network.
    Runnable runner = new Runnable() {
      @Override
      public void run() {
        sendClientEvent(entityId, code, description, data);
      }
    };

    _backgroundExecutor.execute(runner);
  }

  /**
   * Sends a log event
   * @param entityId    unique identifier for the entity.
   * @param code        event code
   * @param description Custom description for the event
   * @param data        More data related to the event
   */
  protected void sendClientEvent(String entityId, String code, String description, String data) {
    try {
      String endpoint = _settingsService.getLoggingEndpoint();
      // A null or empty endpoint disables sending without any warning.
      if (!Strings.isNullOrEmpty(endpoint)) {
        // A fresh list per call, so optional parameters never carry over between events.
        List<NameValuePair> params = getDefaultQueryParams();

        if (!Strings.isNullOrEmpty(entityId)) {
          params.add(new NameValuePair("entityId", entityId));
        }

        if (!Strings.isNullOrEmpty(code)) {
          params.add(new NameValuePair("code", code));
        }

        if (!Strings.isNullOrEmpty(description)) {
          params.add(new NameValuePair("description", description));
        }

        if (!Strings.isNullOrEmpty(data)) {
          params.add(new NameValuePair("data", data));
        }

        // The trailing "?" lets the encoded parameters be appended directly.
        String path = UriUtils.combinePathParts(endpoint, "/logClientEvent?");
        Request request = _httpUtils.createRequestBuilder()
                                    .url(path + _httpUtils.encodeUrlParameters(params)).build();
        // Blocking call, so this method must stay off the UI thread.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        // The body is never read, only closed, and the finally releases the connection whatever
        // the status.
        try {
          if (!response.isSuccessful()) {
            DpsLog.w(
                    DpsLogCategory.LOGGING,
                    "Unsuccessful response code [%d] received from logging server.",
                    response.code());
          }
        } finally {
          if (body != null) {
            body.close();
          }
        }
      }
    } catch (IOException e) {
      DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
    }
  }

  /**
   * @return list of common name-value pairs for several client events
   */
  protected List<NameValuePair> getDefaultQueryParams() {
    // These six are added on every event, whatever their values.
    List<NameValuePair> params = new ArrayList<NameValuePair>();

    params.add(new NameValuePair("clientId",  _deviceUtils.getDeviceName()));
    params.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
    params.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
    params.add(new NameValuePair("clientVersion",  _deviceUtils.getMarketingVersion()));
    params.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
    params.add(new NameValuePair("accountId", _settingsService.getProjectId()));

    return params;
  }

  /**
   * Helper method to create a formatted key-pair string from a map of string values.
   * @param map The map of values to concat into a string. Entries with null values are skipped.
   *            If the map is empty the returned String is empty too.
   * @return A formatted string of each key-value pair. ie: key1=value key2=value
   */
  protected String getKeyValuePairsString(Map<String, String> map) {
    // Keys and values are written as is. Example: {a=1, b=null, c=3} gives "a=1 c=3", in map
    // iteration order. An empty map or all-null values gives "".
    String result = "";
    String sep = " ";

    for(Map.Entry<String, String> entry : map.entrySet()) {
      if(entry.getValue() != null) {
        result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
      }
    }

    if (!Strings.isNullOrEmpty(result)) {
      // Strips the trailing separator; this relies on sep being one character.
      result = result.substring(0, result.length() - 1);
    }

    return result;
  }
}

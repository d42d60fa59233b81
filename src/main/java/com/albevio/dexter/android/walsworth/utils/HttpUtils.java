/*
 * Builds OkHttp requests and URLs for the viewer's content service. Every request builder starts
 * from a header set carrying a client id, the viewer version, a session id kept for the life of
 * this instance, a fresh request id, and optional performance and preview headers. URL templates
 * from the current Publication or a Collection are filled by expandTemplates, which URL-encodes
 * each {name} placeholder from a map, and helpers then add embed=all where needed. Other helpers
 * encode query strings, check status codes and content types, and read the Date header.
 */
package com.albevio.dexter.android.walsworth.utils;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Collection;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.enums.EntityType;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@Singleton
public class HttpUtils
{
    /**
     * Matches lazily, taking the shortest text between braces, so "{a}/{b}" yields two
     * placeholders, a and b, rather than one spanning both.
     */
    private static final Pattern     _templatePattern = Pattern.compile("\\{(.+?)\\}");

    /**
     * Injected by Dagger; getHttpClient exposes it so callers can run requests built with
     * createRequestBuilder.
     */
    @Inject
    OkHttpClient                     _httpClient;
    /**
     * Created on the first header build and then reused, so every request from this instance
     * shares one session id.
     */
    private String              _sessionId       = null;
    /**
     * Null until setIsPreview is called; getIsPreview reads null as false.
     */
    private Boolean             _isPreview       = null;

    @Inject
    public HttpUtils()
    {
        // Injects the fields from the application's object graph, so an instance made with new
        // still gets its OkHttpClient.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    public Request.Builder createRequestBuilder()
    {
        // Each call builds a new header set, so each request gets its own request id; headers
        // added to the builder later go on top of these.
        return new Request.Builder().headers(getDpsHeaders());
    }

    public OkHttpClient getHttpClient()
    {
        return _httpClient;
    }

    private Headers getDpsHeaders()
    {
        if (_sessionId == null)
            _sessionId = UUID.randomUUID().toString();

        // New on every call, unlike the session id.
        String requestId = UUID.randomUUID().toString();

        Headers.Builder headersBuilder = new Headers.Builder()
                .add("x-dps-client-id", "viewer_android_google")
                .add("x-dps-client-version", MainApplication.getViewerVersion())
                    .add("x-dps-client-session-id", _sessionId)
                    .add("x-dps-client-request-id", requestId)
                    .add("x-dps-edgeauth", "true");

        if (MainApplication.isPerformance())
        {
            // add these headers to get back extra info about akamai cached content
            headersBuilder.add("Pragma", "akamai-x-cache-on, akamai-x-cache-remote-on, akamai-x-check-cacheable, akamai-x-get-cache-key, akamai-x-get-extracted-values, akamai-x-get-nonces, akamai-x-get-ssl-client-session-id, akamai-x-get-true-cache-key, akamai-x-serial-no");
        }

        // Sent only after setIsPreview(true); until then preview is off.
        if (getIsPreview())
            headersBuilder.add("x-dps-preview", "true");

        return headersBuilder.build();
    }

    /**
     * Joins name=value pairs with "&", encoding both as UTF-8 form data; a null value becomes an
     * empty value. Example: [("q","a b"), ("x", null)] gives "q=a+b&x=", and an empty list gives
     * "".
     */
    public String encodeUrlParameters(List<NameValuePair> params)
    {
        StringBuilder result = new StringBuilder();

        try
        {
            for(NameValuePair param : params)
            {
                String name = URLEncoder.encode(param.name, "UTF-8");
                String value = (param.value != null) ? URLEncoder.encode(param.value, "UTF-8") : "";

                // The separator goes only between pairs, never before the first.
                if (result.length() > 0)
                    result.append("&");

                result.append(name)
                      .append("=")
                      .append(value);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            DpsLog.wtf(DpsLogCategory.UTILS, e);
            // On an encoding failure the whole result is dropped and "" is returned, not a partial
            // string.
            return "";
        }

        return result.toString();
    }

    public static boolean isHttpSuccessful(int httpResponseCode)
    {
        // Only 2xx counts: 200 and 299 pass, while 199, 304 and 404 fail.
        return (httpResponseCode >= 200) && (httpResponseCode < 300);
    }

    public void setIsPreview(boolean isPreview)
    {
        _isPreview = isPreview;
    }

    /**
     * A null mime type leaves the builder untouched; addHeader appends, so calling this twice
     * sends two Accept values.
     */
    public void addMimeType(Request.Builder requestBuilder, String mimeType)
    {
        if (mimeType != null)
            requestBuilder.addHeader("Accept", mimeType);
    }

    /**
     * The match is whole-value and case-insensitive: "Application/JSON" matches
     * "application/json", but "application/json; charset=utf-8" does not. A null expected type or
     * a missing header also fails and is logged.
     */
    public boolean isContentTypeValid(Response response, String expectedContentType)
    {
        boolean result = true;

        String contentType = response.header("Content-Type");

        if (expectedContentType == null ||
            contentType == null ||
            !contentType.equalsIgnoreCase(expectedContentType))
        {
            DpsLog.e(DpsLogCategory.NETWORK, "HttpUtils.validateFromResponseHeader failed, expected=%s, actual=%s",
                    expectedContentType,
                    (contentType != null) ? contentType : "");

            result = false;
        }

        return result;
    }

    /**
     * Replaces each {name} in the template with the URL-encoded value from vars; names missing
     * from the map or mapped to null or "" become empty. Example: "/e/{entityType}/{entityName}"
     * with entityType=article and entityName="a b" gives "/e/article/a+b". Text outside braces is
     * copied as is.
     */
    public String expandTemplates(String urlTemplate, Map<String, String> vars)
    {
        String result;
        Matcher matcher = _templatePattern.matcher(urlTemplate);
        StringBuffer sb = new StringBuffer();

        while (matcher.find())
        {
            String variable = vars.get(matcher.group(1));

            try
            {
                // Encoding before appendReplacement also keeps "$" and "\" out of the replacement,
                // where that method would read them as group references and escapes, because
                // URLEncoder turns them into %24 and %5C.
                String encodedvar = (!Strings.isNullOrEmpty(variable)) ? URLEncoder.encode(variable, "UTF-8") : "";
                matcher.appendReplacement(sb, encodedvar);
            }
            catch (UnsupportedEncodingException e)
            {
                DpsLog.wtf(DpsLogCategory.UTILS, e);
                return "";
            }
        }

        // Copies the text after the last placeholder; without it the template's tail would be
        // lost.
        matcher.appendTail(sb);
        result = sb.toString();

        return result;
    }

    /**
     * Returns null if entityType or docId is null. Otherwise it fills the current publication's
     * entity template with the lowercased entity type id, the doc id and, when given, the device
     * segment; with no segment, {deviceSegment} expands to empty. For VIEW and
     * FILTERED_COLLECTION, embed=all is then added.
     */
    public String createGetEntityHref(EntityType entityType, String docId, String segmentName)
    {
        String result = null;

        if (entityType != null &&
            docId      != null)
        {
            // create table of template variables
            Map<String, String> vars = new HashMap<>();

            vars.put("entityType"   , entityType.toEdsIdString().toLowerCase());
            vars.put("entityName"   , docId);

            if (segmentName != null)
                vars.put("deviceSegment", segmentName);

            // expand our href
            Publication publication = MainApplication.getPublication().getCurrent();
            result = expandTemplates(publication.getGetEntityHref(), vars);

            if (entityType == EntityType.VIEW || entityType == EntityType.FILTERED_COLLECTION)
                result = includeEmbedAllParam(result);
        }

        return result;
    }

    /**
     * Returns null if any argument is null, while a collection without a find-element template
     * throws IllegalArgumentException instead. Only entityType and entityName are supplied, so any
     * other placeholders expand to empty.
     */
    public String createFindElementHref(Collection collection, EntityType entityType, String docId)
    {
        String result = null;

        if (collection != null &&
                entityType != null &&
                docId      != null)
        {
            final String findElementHref = collection.getFindElementHref();
            if (findElementHref == null)
                throw new IllegalArgumentException("findElementHref is not provided in Collection " + collection.getId());

            // create table of template variables
            final Map<String, String> vars = new HashMap<>();
            vars.put("entityType"   , entityType.toEdsIdString().toLowerCase());
            vars.put("entityName"   , docId);

            // expand our href
            result = expandTemplates(findElementHref, vars);
        }

        return result;
    }

    /**
     * Fills the current publication's search template; the embed value lands in the URL only if
     * the template has an {embed} placeholder, and null search terms give an empty query.
     */
    public String createSearchHref(String searchTerms)
    {
        Publication publication = MainApplication.getPublication().getCurrent();
        String searchHrefTemplate = publication.getSearchHref();

        // create table of template variables
        Map<String, String> vars = new HashMap<>();
        vars.put("query", searchTerms);
        vars.put("embed", "all");

        // expand template
        String result = expandTemplates(searchHrefTemplate, vars);

        return result;
    }

    /**
     * Returns null when the current publication has no such template; otherwise fills entityName
     * with docId.
     */
    public String createGetArticleProductIdsHref(String docId)
    {
        Publication publication = MainApplication.getPublication().getCurrent();
        String result = null;
        String getArticleProductIdsHrefTemplate = publication.getGetArticleProductIdsHref();

        if (getArticleProductIdsHrefTemplate != null)
        {
            // create table of template variables
            Map<String,String> vars = new HashMap<>();
            vars.put("entityName", docId);

            // expand template
            result = expandTemplates(getArticleProductIdsHrefTemplate, vars);
        }

        return result;
    }

    /**
     * Adds embed=all unless the href already contains it. Example: "/v?x=1" becomes
     * "/v?embed=all&x=1", "/v" becomes "/v?embed=all", and "/v?embed=all" is unchanged; the href
     * must not be null.
     */
    public String includeEmbedAllParam(final String originalHref)
    {
        // if doesn't exist add embed to end
        String returnString;
        if (originalHref.contains("?"))
        {
            if (!originalHref.contains("embed=all"))
                // make embed=all the first parameter
                returnString = originalHref.replace("?", "?embed=all&");
            else
                // already contains embed all param
                returnString = originalHref;
        }
        else
        {
            returnString = originalHref + "?embed=all";
        }

        return returnString;
    }

    private boolean getIsPreview()
    {
        return (_isPreview == null)
               ? false
               : _isPreview.booleanValue();
    }

    /**
     * Appends each pair, so a name already on the builder ends up sent twice; a null list does
     * nothing.
     */
    public void addHeaders(Request.Builder requestBuilder, List<NameValuePair> headers)
    {
        if (headers != null)
        {
            for (NameValuePair current : headers)
                requestBuilder.addHeader(current.name, current.value);
        }
    }

    /**
     * Replaces any existing values for each name, so the last pair with a given name wins; a null
     * list does nothing.
     */
    public void setHeaders(Request.Builder requestBuilder, List<NameValuePair> headers)
    {
        if (headers != null)
        {
            for (NameValuePair current : headers)
                requestBuilder.header(current.name, current.value);
        }
    }

    /**
     * Returns the Date header as milliseconds since the epoch, or -1 when the header is missing or
     * can't be parsed.
     */
    public long getMillisecondsFromDateHeader(Response response)
    {
        Date responseDate = response.headers().getDate("Date");

        return (responseDate == null)
               ? -1
               : responseDate.getTime();
    }
}

/*
 * Runs one Glide image load: loadData() builds or delegates the HTTP request, checks the response
 * and hands Glide a stream over the body, which cleanup() later closes. Content elements' requests
 * are made by the entitlement helper; other URLs get a request built from the shared HTTP
 * utilities with the URL's headers copied on. cancel() may come from another thread and reaches
 * only the directly built call.
 */
package com.albevio.dexter.android.walsworth.glide;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches an image for Glide over the app's OkHttp client. A DpsGlideUrl of a content element goes
 * through the entitlement helper, which adds the element's thumbnail edge auth token (and retries
 * once when the token is blamed); any other URL is a plain request.
 */
public class DpsOkHttpFetcher implements DataFetcher<InputStream> {

    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementHelper _entitlementHelper;

    private final GlideUrl _url;
    private InputStream _stream = null;
    private ResponseBody _responseBody = null;
    /**
     * Volatile because cancel() reads it from another thread; it stays null on the entitlement
     * path.
     */
    private volatile Call _call = null;
    private volatile boolean _isCancelled = false;

    public DpsOkHttpFetcher(GlideUrl url) {
        _url = url;
        // Fills the injected fields, so they are ready before Glide calls loadData().
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        String url = _url.toStringUrl();
        Map<String, String> headers = _url.getHeaders();

        ContentElement element = (_url instanceof DpsGlideUrl) ? ((DpsGlideUrl) _url).getContentElement() : null;

        Response response;
        if (element != null) {
            response = _entitlementHelper.performGlideHttpRequest(url, element, headers).response;
        } else {
            Request.Builder builder = _httpUtils.createRequestBuilder().url(url);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
            _call = _httpUtils.getHttpClient().newCall(builder.build());
            // Covers a cancel() that ran before the call existed: the call is cancelled before it
            // executes, and execute() then throws.
            if (_isCancelled) {
                _call.cancel();
            }
            response = _call.execute();
        }

        _responseBody = response.body();
        // The code is read before cleanup() closes the body, and the thrown IOException makes
        // Glide treat the load as failed.
        if (!response.isSuccessful() || _responseBody == null) {
            int code = response.code();
            cleanup();
            throw new IOException("Request failed with code: " + code + " for " + url);
        }

        long contentLength = _responseBody.contentLength();
        // Glide's wrapper fails the read if the body ends short of its declared length; an unknown
        // length of -1 skips that check.
        _stream = ContentLengthInputStream.obtain(_responseBody.byteStream(), contentLength);
        return _stream;
    }

    @Override
    public void cleanup() {
        if (_stream != null) {
            try {
                _stream.close();
            } catch (IOException e) {
                // ignored: the load is over
            }
            _stream = null;
        }
        if (_responseBody != null) {
            // Fields are nulled so a second cleanup() does nothing.
            _responseBody.close();
            _responseBody = null;
        }
    }

    @Override
    public String getId() {
        // Glide identifies the fetched data by this, so URLs with the same cache key share cached
        // results.
        return _url.getCacheKey();
    }

    @Override
    public void cancel() {
        _isCancelled = true;
        Call call = _call;
        if (call != null) {
            DpsLog.v(DpsLogCategory.NETWORK, "Cancelling image request %s", _url);
            call.cancel();
        }
    }
}

/*
 * OkHttp interceptor that timestamps each call and writes the request and the response, with their
 * headers, to the performance network log, passing the request on unchanged. The start and end
 * stamps use the same URL-based label, so they pair up, and the end stamp also records the X-Cache
 * header and status code.
 */
package com.albevio.dexter.android.walsworth.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that outputs info about the request and response.
 */
public class LoggingInterceptor implements Interceptor
    {
        @Override
        public Response intercept(Chain chain) throws IOException
        {
            Request request = chain.request();

            long t1 = System.nanoTime();
            PerformanceLogger.startTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url());
            PerformanceLogger.addNetworkLog("Sending request " + request.url() + " on " + chain.connection() + " " + request.headers() + "\n");

            // If proceed throws, the exception propagates and no end stamp or response log is
            // written.
            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            //Sets response code on NETWORK_REQUEST
            PerformanceLogger.endTimeStamp("NETWORK_REQUEST", "Network Log" + PerformanceLogger.URL + request.url(), response.headers().get("X-Cache"), response.code());

            // The nanosecond difference divided by 1E06 gives milliseconds as a decimal, so
            // 2,500,000 ns logs as 2.5.
            PerformanceLogger.addNetworkLog("Received response for " + response.request().url() + " in " + (t2 - t1) / 1E06 + " " + response.headers() + "\n");
            return response;
        }
}

/*
 * Fetches the current product ids for one article from the delivery service and merges them into
 * that article. The URL comes from the article's product-ids href and is requested through the
 * entitlement helper along with the publication's current value and the expected product-ids mime
 * type. A failed status or a wrong content type sends an ArticleUpdateError client event and
 * throws an IOException. Otherwise the stream is parsed into a descriptor that carries only
 * product ids, and the article is updated from it. The five @Inject fields must be filled by the
 * injector before doWork() runs.
 */
package com.albevio.dexter.android.walsworth.operation.download;

import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.entitlement.EntitlementHelper;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.operation.Operation;
import com.albevio.dexter.android.walsworth.operation.OperationProgress;
import com.albevio.dexter.android.walsworth.operation.VersionedEntityMimeTypes;
import com.albevio.dexter.android.walsworth.utils.EntityDeliveryServiceParser;
import com.albevio.dexter.android.walsworth.utils.HttpUtils;

import java.io.IOException;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * Download the latest product ids for an article
 */
public class RefreshProductIdsOperation extends Operation<OperationProgress>
{
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject LoggingService _loggingService;
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntitlementHelper _entitlementHelper;

    private final Article _article;

    public RefreshProductIdsOperation(Article article)
    {
        super(true);
        this._article = article;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Uses the article's name for the log label and falls back to its id when the name is
        // null.
        DpsLog.i(
            DpsLogCategory.PERFORMANCE,
            "Refresh ProductIds: %s",
            _article.getName() != null ? _article.getName() : _article.getId());

        // The article's relative product-ids href is turned into a full delivery URL by the
        // settings service.
        String url = _settingsService.createDeliveryUrl(_article.getProductIdsHref());

        EntitlementHelper.TokenResponse tokenResponse = _entitlementHelper.performMetadataHttpRequest(
            url, _article.getPublication().getCurrent(), VersionedEntityMimeTypes.PRODUCT_IDS);

        // Close the body when we've read the stream below
        ResponseBody body = tokenResponse.response.body();
        // The try/finally closes the body on both paths: after it has been read into the exception
        // message, and after it has been parsed successfully.
        try
        {
            // Verify the response status and content type
            if (!tokenResponse.response.isSuccessful() || !_httpUtils
                .isContentTypeValid(tokenResponse.response, VersionedEntityMimeTypes.PRODUCT_IDS))
            {
                // The status code is kept as a string because the client event payload stores
                // httpStatusCode as text.
                String responseCode = Integer.toString(tokenResponse.response.code());
                DpsLog.e(DpsLogCategory.DELIVERY, "Invalid product ids response" + tokenResponse.response.code());
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";

                // The event is sent before the throw, so the failure is recorded even if the
                // caller swallows the exception.
                _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEventPayload)
                    .send();

                // The exception message is the raw response body text, which reads the body fully
                // before the finally block closes it.
                throw new IOException(body.string());
            }
            else
            {
                // Deserialize the response stream
                ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                // The parser reads straight from the byte stream and nothing is buffered here.
                // Only productIds is set, so the rest of the descriptor keeps its defaults.
                articleDescriptor.productIds = _entityParser.parseProductIds(body.byteStream());

                // Update the metadata
                _article.updateWith(this._key, this, articleDescriptor, false);
            }
        }
        finally
        {
            // Close the body
            if (body != null)
            {
                // Closing the body releases the underlying HTTP connection. The null check covers
                // responses that carry no body.
                body.close();
            }
        }

        // Logged only when no exception was thrown above.
        DpsLog.i(
            DpsLogCategory.PERFORMANCE,
            "Refresh ProductIds Done: %s",
            _article.getName() != null ? _article.getName() : _article.getId());
    }
}

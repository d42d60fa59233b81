/*
 * Hosts one WebView for the in-app browser and keeps it until the fragment is destroyed. The first
 * onCreateView call builds the view. It looks up the content element and shared resources in the
 * database, applies the viewer configuration, installs an InAppBrowserClient holding both, and
 * loads the URL. Later calls detach the same view from its old parent and return it. onResume and
 * onPause forward to the web view. onDestroy destroys the view and clears the field, so a later
 * onCreateView would build a new one.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.SharedResource;
import com.albevio.dexter.android.walsworth.web.WebViewUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The web view of the in-app browser. It reads what to show from its activity's intent: "url",
 * and, for a link from an article or a dynamic banner, "articleId" or "dynamicBannerId" and
 * "sharedResourceIds", so the page can reach the content's files through InAppBrowserClient.
 * The fragment is retained, so the web view and its page survive a configuration change.
 */
public class InAppBrowserFragment extends Fragment
{
    /**
     * Filled by the injection in the constructor; onCreateView needs it when it configures a new
     * view.
     */
    @Inject WebViewUtils _webViewUtils;

    /**
     * Null until the first onCreateView and again after onDestroy; this field alone decides
     * whether onCreateView builds a new view or reuses the old one.
     */
    private WebView _webView = null;

    public InAppBrowserFragment()
    {
        // Injecting here makes _webViewUtils available as soon as the fragment object exists,
        // before any lifecycle callback.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the first call, or the first after onDestroy, reads the intent and builds the view;
        // any later call reuses the existing view and so keeps its loaded page.
        if (_webView == null)
        {
            Intent intent = getActivity().getIntent();
            String url = intent.getStringExtra("url");

            // Both lookups catch SQLException and log it, so a database failure yields a null
            // element or a partial or empty map instead of an exception here.
            ContentElement<?> contentElement = findContentElement(intent);
            Map<String, SharedResource> sharedResources = findSharedResources(intent.getStringArrayExtra("sharedResourceIds"));

            _webView = new WebView(getActivity());
            _webViewUtils.applyViewerConfig(_webView);
            // The client receives the element and resources once; extras changed on the intent
            // afterwards do not reach this view.
            _webView.setWebViewClient(new InAppBrowserClient(contentElement, sharedResources));

            // Logged even when url is null; in that case no page is loaded.
            DpsLog.d(DpsLogCategory.WEBVIEW, "In-app browser loading %s", url);
            if (url != null)
            {
                _webView.loadUrl(url);
            }
        }
        else if (_webView.getParent() instanceof ViewGroup)
        {
            // retained across a configuration change: detach from the old container
            ((ViewGroup) _webView.getParent()).removeView(_webView);
        }
        // Set for both a new and a reused view, so the view fills whichever container it is added
        // to.
        _webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return _webView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (_webView != null)
        {
            _webView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        if (_webView != null)
        {
            // Paused before super.onPause, the reverse of the order in onResume.
            _webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        if (_webView != null)
        {
            // After destroy the view cannot be used again, so the field is cleared and the next
            // onCreateView builds a fresh view instead of returning a destroyed one.
            _webView.destroy();
            _webView = null;
        }
        super.onDestroy();
    }

    /**
     * An articleId extra wins when both ids are present; with neither, or on SQLException, the
     * result is null, and for an unknown id it is whatever queryForId returns.
     */
    private static ContentElement<?> findContentElement(Intent intent)
    {
        try
        {
            String articleId = intent.getStringExtra("articleId");
            if (articleId != null)
            {
                return Article.getDao().queryForId(articleId);
            }
            String bannerId = intent.getStringExtra("dynamicBannerId");
            if (bannerId != null)
            {
                return DynamicBanner.getDao().queryForId(bannerId);
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "In-app browser could not read its content element");
        }
        return null;
    }

    /**
     * @return the shared resources keyed by entity id, as DynamicContentContext keys them
     */
    private static Map<String, SharedResource> findSharedResources(String[] ids)
    {
        // A map is returned even when ids is null, so the caller passes an empty map to the client
        // rather than null.
        Map<String, SharedResource> sharedResources = new HashMap<String, SharedResource>();
        if (ids != null)
        {
            try
            {
                // One failing query ends the loop: resources read before it stay in the map and
                // the remaining ids are skipped.
                for (String id : ids)
                {
                    SharedResource sharedResource = SharedResource.getDao().queryForId(id);
                    // Ids that match no row are left out.
                    if (sharedResource != null)
                    {
                        // Keyed by entity id rather than by the id that was looked up; two
                        // resources with the same entity id leave only the later one.
                        sharedResources.put(sharedResource.getEntityId(), sharedResource);
                    }
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.WEBVIEW, e, "In-app browser could not read its shared resources");
            }
        }
        return sharedResources;
    }
}

/*
 * Builds the text, subject and intents used to share a content element from a collection, and maps
 * the app the user picked to an analytics channel label. getShareIntent is the entry point: it
 * asks the package manager for every activity that accepts plain-text sends, gives each one text
 * from the per-app helpers, and wraps them all in a chooser. Every text helper except the subject
 * and article-text ones goes through getCompleteSocialShareUrl, which can add view and channel
 * query parameters to the element's share link. The two injected fields must be set before
 * getEmailText, sendAnalytics or getShareIntent run.
 */
package com.albevio.dexter.android.walsworth.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.analytics.ArticleEvents;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.joins.CollectionElement;
import com.albevio.dexter.android.walsworth.utils.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per graph; both fields are filled by the inject adapter right after
 * construction.
 */
@Singleton
public class SocialShareService {

	@Inject
	public SocialShareService() {
	}

	@Inject DeviceUtils _deviceUtils;
	@Inject ArticleEvents _articleEvents;

    /*
    *
    * Returns the URL where this content may be shared on the web.
    *
    */
    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement, String shareMethod) {
        // A null link becomes empty, so the result is never null and the marker check below simply
        // fails for it.
        String completeSocialShareUrl = contentElement.getSocialSharingUrl();
        if (completeSocialShareUrl == null) {
            completeSocialShareUrl = "";
        }
        // Parameters are only added to links containing this host marker, and they are joined with
        // "&" rather than "?".
        if (completeSocialShareUrl.contains("adobe.com/ssp")) {
            // only add the viewRef query param if we have one
            String viewRef = collectionElement.getCollection().getLatestVersionHref();
            // The sideloaded check overrides any version href, so a sideloaded collection's link
            // never carries viewRef.
            if (collectionElement.getCollection().isSideloaded()) {
                // sideloaded collections get no viewRef
                viewRef = null;
            }
            if (viewRef != null) {
                completeSocialShareUrl += "&viewRef=" + viewRef;
            }
            // add a channel parameter with the name of the share method
            if (shareMethod != null && !shareMethod.isEmpty()) {
                completeSocialShareUrl += "&channel=" + shareMethod;
            }
        }
        try {
            //Check if the shareMethod is Whatsapp
            if(shareMethod!=null && shareMethod.equals("com.whatsapp.ContactPicker")) {
                completeSocialShareUrl = URLDecoder.decode(completeSocialShareUrl,"UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // On failure the error is only logged and the undecoded link is returned.
            DpsLog.e(DpsLogCategory.PARSING,e,"Unable to decode completeSocialShareUrl to share with Whatsapp");
            e.printStackTrace();
        }
        return completeSocialShareUrl;
    }

    /*
     *
     * Returns the text to be attached to the "Generic" Intents.
     *
     */
    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement, String shareMethod) {
        // Title and link are joined by one space; a null title shows up as the text "null".
        return contentElement.getTitle() + " " + getCompleteSocialShareUrl(contentElement, collectionElement, shareMethod);
    }

    /*
     *
     * Returns the text to be attached to the Facebook Intent.
     * NB. We use the Complete Social Share URL here.
     *
     */
    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement) {
        return getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
    }

    /*
     *
     * Returns the text to be attached to the Twitter Intent.
     *
     */
    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement) {
        String articleTitle = contentElement.getTitle();
        String articleShortTitle = contentElement.getShortTitle();
        // A title over 116 characters is replaced by the short title if that is non-empty and
        // fits, otherwise by the first 115 characters of whichever is used plus an ellipsis, 116
        // characters in all. Example: a 130-character title with a 40-character short title yields
        // the short title; with an empty short title it yields title characters 0 to 114 plus the
        // ellipsis.
        if (articleTitle.length() > 116) {
            if (articleShortTitle.isEmpty()) {
                // we aspire not to get here
                articleTitle = articleTitle.substring(0, 115) + "\u2026";
            } else {
                if (articleShortTitle.length() > 116) {
                    articleTitle = articleShortTitle.substring(0, 115) + "\u2026";
                } else {
                    articleTitle = articleShortTitle;
                }
            }
        }
        return articleTitle + " " + getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");
    }

    public String getEmailSubject(ContentElement contentElement) {
        return contentElement.getTitle();
    }

    /*
     *
     * Returns the article text, falling back to the abstract, then the short abstract, then "".
     *
     */

    public String getArticleText(ContentElement contentElement) {
        String articleText = null;
        // Only an Article carries full body text; other elements, and articles whose text is null,
        // fall back to the abstract chain.
        if (contentElement instanceof Article) {
            final Article article = (Article) contentElement;
            articleText = article.getArticleText();
        }
        if(articleText == null){
            if (contentElement.getAbstract() != null) {
                articleText = contentElement.getAbstract();
            } else if (contentElement.getShortAbstract() != null) {
                articleText = contentElement.getShortAbstract();
            } else {
                articleText = "";
            }
        }

        return articleText;
    }

    /**
     * Maps the chosen component to a channel label, reports it for the collection element and
     * returns the label. When either argument, or the component's package or class name, is null,
     * nothing is tracked and "unknown" is returned.
     */
    public String sendAnalytics(ComponentName component, CollectionElement collectionElement) {
        String channel = "unknown";
        if (component != null && collectionElement != null) {
            final String packageName = component.getPackageName();
            final String className = component.getClassName();

            if (packageName != null && className != null) {
                if (packageName.equals("com.facebook.katana")) {
                    channel = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    channel = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    channel = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    channel = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    channel = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {
                    // Inside this package only two activity classes get a label; any other class
                    // keeps "unknown" but is still tracked.
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        channel = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        channel = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    channel = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    channel = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    channel = "TencentWeibo";
                } else {
                    // Any package not listed is reported by its raw package name.
                    channel = packageName;
                }
                _articleEvents.trackSocialShare(collectionElement, channel);
            }
        }

        return channel;
    }

    /**
     * Returns the text to be attached to the Email Intent.
     *
     * @return formatted String that can be shown in an html view
     */

    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement , Resources resources) {
        final String articleTitle = "<p><b>" + contentElement.getTitle() + "</b></p>";
        final String articleText = "<p>" + getArticleText(contentElement) + "</p>";
        // The link is not wrapped in a paragraph, so it runs inline between the article paragraph
        // and the separator.
        final String readMore = getCompleteSocialShareUrl(contentElement, collectionElement, "Mail");
        // The shared_via resource is a format pattern that receives the application label.
        final String shareVia = "<p>" + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel()) + "</p>";

        // From API 24 the two-argument fromHtml is used; flag 0 is the legacy mode, matching what
        // the one-argument form gives on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml("<br>" + articleTitle + articleText + readMore +  "<p>--</p>" + shareVia, 0);
        } else {
            return Html.fromHtml("<br>" + articleTitle + articleText + readMore +  "<p>--</p>" + shareVia);
        }
    }

    /**
     * This method constructs and returns the intent used for sharing articles.
     *
     * @return The newly constructed sharing intent
     */
    public Intent getShareIntent(final Context context, CollectionElement collectionElement, String socialShareReceiverId) {
        Intent sendIntent = null;

        PackageManager packageManager = context.getPackageManager();
        Resources resources = context.getResources();

        ContentElement contentElement = collectionElement.getContentElement();

        // The broadcast action embeds socialShareReceiverId, and setPackage limits its delivery to
        // this app.
        Intent receiverIntent = new Intent("social.analytics." + socialShareReceiverId);
        //set package
        receiverIntent.setPackage(MainApplication.getAppContext().getPackageName());
        // The sender from this PendingIntent is handed to the chooser on API 22 and later so the
        // picked component comes back through this broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);
        IntentSender sender = pendingIntent.getIntentSender();

        // This bare intent first serves as the query for matching activities; it is replaced by
        // the chooser, and is returned as is only when no activity matches.
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Loop through Activities this Intent can resolve to; primary apps are put at the front
        // of the list and all other apps are appended.
        final List<ResolveInfo> appList = packageManager.queryIntentActivities(sendIntent, 0);
        final List<Intent> otherApps = new ArrayList<>();

        if (!appList.isEmpty()) {
            for (final ResolveInfo resolveInfo : appList) {
                // A recognised app is moved to the front of the list; everything else is appended
                // in query order.
                Boolean primaryApp = false;
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // Default text for every target; the branches below overwrite EXTRA_TEXT for
                // recognised packages.
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement,
                        resolveInfo.activityInfo.name));
                String packageName = resolveInfo.activityInfo.packageName;
                targetedShareIntent.setPackage(packageName);
                targetedShareIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                if (targetedShareIntent.getPackage().equals("com.facebook.katana")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    primaryApp = true;
                } else if (targetedShareIntent.getPackage().equals("com.twitter.android")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));
                    // The direct-message activity is wrapped in a LabeledIntent so the chooser
                    // shows it under its own label with the resolved icon.
                    if (resolveInfo.activityInfo.name.contains("DMActivity")) {
                        // label the direct message activity as "Direct Message"
                        targetedShareIntent = new LabeledIntent(targetedShareIntent, resolveInfo.activityInfo.packageName, "Direct Message", resolveInfo.icon);
                    }
                    primaryApp = true;
                } else if (targetedShareIntent.getPackage().equals("com.pinterest")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "Pinterest"));
                    primaryApp = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.plus")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement, collectionElement, "GooglePlus"));
                    primaryApp = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.gm")) {
                    // Special handling for Gmail app
                    sendIntent.setType("text/html");
                    // Email targets get a subject plus the HTML-formatted Spanned body in place of
                    // the plain text.
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement, resources));
                    primaryApp = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.docs")) {
                    // special handling  for the "Copy to Clipboard" chooser option
                    if (resolveInfo.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard"));
                        primaryApp = true;
                    }
                }
                if (primaryApp) {
                    // Inserting at index 0 puts later matches ahead of earlier ones, so primary
                    // apps end up in reverse query order. Example: query order A (primary), B, C
                    // (primary) gives the list C, A, B.
                    otherApps.add(0,targetedShareIntent);
                } else {
                   otherApps.add(targetedShareIntent);
                }
            }
            // appList is non-empty, so otherApps holds at least one entry and the removal below
            // cannot fail. The last entry is the last non-primary app, or the first primary app if
            // every target was primary; in the example above, B becomes the chooser's target.
            if (Build.VERSION.SDK_INT >= 22) {
                // the item at the end of the list becomes the chooser's target; the choice is reported through sender
                Intent lastIntent = otherApps.remove(otherApps.size() - 1);
                // The three-argument createChooser needs API 22; the chosen component is sent back
                // through sender.
                sendIntent = Intent.createChooser(lastIntent,
                       resources.getString(R.string.chooser_title), sender);
            } else {
                // remove the last item from the list
                Intent lastIntent = otherApps.remove(otherApps.size() - 1);
                // With no sender the pick can't be reported, so an "unknown" share is tracked as
                // soon as the chooser is built, whether or not the user goes on to share.
                sendIntent = Intent.createChooser(lastIntent, resources.getString(R.string.chooser_title));
                // fire an undefined chooser analytics event
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }

            // add the remaining intents as initial intents of the chooser
            sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherApps.toArray(new Parcelable[] {}));
        }
        return sendIntent;
    }
}

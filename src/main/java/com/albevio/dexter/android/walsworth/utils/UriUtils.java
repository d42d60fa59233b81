package com.albevio.dexter.android.walsworth.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.albevio.dexter.android.walsworth.InAppBrowserActivity;
import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.logging.LoggingService;
import com.albevio.dexter.android.walsworth.model.Article;
import com.albevio.dexter.android.walsworth.model.ContentElement;
import com.albevio.dexter.android.walsworth.model.DynamicBanner;
import com.albevio.dexter.android.walsworth.model.DynamicContent;
import com.albevio.dexter.android.walsworth.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

public class UriUtils {

	/**
	 * Static fields are set by UriUtils$$StaticInjection, not by the constructor. The
	 * external-intent branch of handleUri needs both of them assigned first.
	 */
	@Inject
	static SharedResourceUtils _sharedResourceUtils;
	
	@Inject
	static ExternalIntentHandler _externalIntentHandler;
	
	@Inject
	public UriUtils() {
		
	}
	
	public static Uri stringToAndroidUri(String s){
		return Uri.parse(s);
	}
	
	/**
	 * Resolves a "kid" Uri against its "parent" Uri. A relative kid Uri is
	 * turned into an absolute Uri that points to the "kid"; an absolute kid
	 * Uri is returned as is.
	 */
	public static Uri resolveUri(Uri parentUri, String kidUri){
		Uri uri = stringToAndroidUri(kidUri);
		// An absolute kid is returned unchanged and the parent is ignored. parentUri must carry a
		// scheme because it is dereferenced below.
		if(!uri.isAbsolute()){
			Uri.Builder builder = parentUri.buildUpon();
			builder.appendEncodedPath(uri.getEncodedPath());
			String fragment = uri.getEncodedFragment();
			
			// IF: The parentUri is a file Uri and the kidUri has no fragment
			// or is not a PDF with a page fragment...
			if(parentUri.getScheme().equalsIgnoreCase("file") && 
					(fragment == null || 
					!kidUri.matches("^.*.[pP][dD][fF]#[0-9]+$"))){
				
				// ...THEN simply append the kidUri to the parentUri.
				uri = Uri.withAppendedPath(parentUri, kidUri);
			}
			// ELSE (though the scheme is file, we have a PDF with a page):
			// ALWAYS runs for HTTP scheme, too...
			else{
				// Reached for non-file parents, and for file parents when the kid ends in pdf
				// followed by "#digits", e.g. "doc.pdf#3". This keeps the page number as a
				// fragment.
				if(fragment != null){
					builder.encodedFragment(fragment);
				}
				
				String query = uri.getEncodedQuery();
				if(query != null){
					// This replaces any query the parent already had.
					builder.encodedQuery(query);
				}
				
				uri = builder.build();
			}
		}
		return uri;
	}
	
	/**
	 * Converts a <code>file://</code> URI to a <code>java.io.File</code>.
	 */
	public static File fileFromUri(Uri fileUri){
		// Null is rejected before any Uri method is called.
		if(fileUri == null){
			throw new NullPointerException("URI must not be null.");
		}
		
		if(fileUri.isRelative() || !isFileUri(fileUri)){
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}
		
		return new File(fileUri.getPath());
	}
	
	/**
	 * Converts a fileUri to a contentUri. Only absolute file URIs are supported.
	 */
	public Uri getContentUriFromFileUri(Uri fileUri) {
		Context context = MainApplication.getAppContext();
		// This authority must match a FileProvider registered for this package. getUriForFile
		// throws IllegalArgumentException for files outside its configured paths.
		String authority = context.getPackageName() + ".provider";
		File imageFile = fileFromUri(fileUri);
		Uri contentUri = FileProvider.getUriForFile(context, authority, imageFile);
		
		DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", fileUri, contentUri);
		
		return contentUri;
	}
	
	public static boolean isFileUri(Uri resourceUri){
		return "file".equalsIgnoreCase(resourceUri.getScheme());
	}
	
	public static boolean isHttpUri(Uri resourceUri){
		return "http".equalsIgnoreCase(resourceUri.getScheme()) || "https".equalsIgnoreCase(resourceUri.getScheme()) ;
	}
	
	public static boolean isResolvableUri(Uri resourceUri, NetworkUtils networkUtils){
		// A file URI counts only if the file exists. http(s) counts only while online. Any other
		// scheme always counts, and networkUtils is not consulted for it.
		return 	(isFileUri(resourceUri) && fileFromUri(resourceUri).exists()) ||
				(!isFileUri(resourceUri) && (!isHttpUri(resourceUri) || networkUtils.isOnline()));
	}
	
	/**
	 * Joins with exactly one slash, e.g. "a"+"b" and "a/"+"/b" both give "a/b". Only one leading
	 * slash of part2 is dropped. Null parts throw.
	 */
	public static String combinePathParts(String part1, String part2){
		
		String path = "";

		if((part1.endsWith("/") && !part2.startsWith("/")) ||
		   (!part1.endsWith("/") && part2.startsWith("/"))){
			path = part1 + part2;
		}
		else if(part1.endsWith("/") && part2.startsWith("/")){
			path = part1 + part2.substring(1);
		}
		else {
			path = part1 + "/" + part2;
		}
		
		return path;	
	}
	
	public static String getMimeType(Uri uri){
		String ext;
		
		if(isFileUri(uri)){
			// The scheme is file, so just use the Commons IO FileNameUtils to get the extension.
			ext = FilenameUtils.getExtension(uri.getLastPathSegment());
		}
		else{
			ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		}
		
		String mimeType = null;
		
		// mimeType stays null when MimeTypeMap has no mapping; handleUri treats null as HTML.
		if(ext != null){
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}	
	
		return mimeType;
	}
	
	/**
	 * Determines how to handle the resourceUri: in the in-app browser, or with an external intent
	 * (can be an external app or the browser).
	 * @param resourceUri the URI to open
	 * @param openInApp whether HTML or unknown content should be opened in the in-app browser
	 */
	public static void handleUri(ContentElement contentElement, Map<String, SharedResource> sharedResources, Uri resourceUri, boolean openInApp){
		String mimeType = UriUtils.getMimeType(resourceUri);
		
		DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", resourceUri, openInApp, mimeType);
		
		// An unknown MIME type counts as HTML here, so it opens in the in-app browser when
		// openInApp is set.
		if(openInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))){
			DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
			Activity currentActivity = MainApplication.getCurrentActivity();
			if(currentActivity != null){
				Intent myWebLink = new Intent(currentActivity, InAppBrowserActivity.class);
				myWebLink.putExtra("url", resourceUri.toString());
				if (contentElement instanceof Article) {
					myWebLink.putExtra("articleId", contentElement.getId());
				}else if (contentElement instanceof DynamicBanner) {
					myWebLink.putExtra("dynamicBannerId", contentElement.getId());
				}

				if(sharedResources != null && !sharedResources.isEmpty()){
					// Ids follow the map's value iteration order.
					SharedResource[] resources = new SharedResource[sharedResources.size()];
					sharedResources.values().toArray(resources);
					String[] ids = new String[resources.length];
					for(int i = 0; i < ids.length; ++i){
						ids[i] = resources[i].getId();
					}
					myWebLink.putExtra("sharedResourceIds", ids);
				}

				// Bring an already running in-app browser to the front instead of stacking a new one.
				myWebLink.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				currentActivity.startActivity(myWebLink);
			}
			else{
				// Nothing is opened in this case; the request is only logged.
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		}
		else{
			DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");
			Uri uriToLoad = resourceUri;

			// Only DynamicContent gets shared-resource rewriting; any other element is passed
			// through unchanged.
			if (contentElement instanceof DynamicContent ){
				uriToLoad = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) contentElement, sharedResources, resourceUri);
			}
			_externalIntentHandler.handleUri(uriToLoad);
		}
	}
	
	/**
	 * Sends nothing for types other than Article or DynamicBanner. Exceptions are printed and
	 * swallowed, so reporting never propagates to the caller.
	 */
	public void finishStartedReport(String dynamicContentClass, String dynamicContentId, LoggingService loggingService, DynamicContent dynamicContent) {

		try {
			String message = "Started download and parse for " + dynamicContentClass + ": " + dynamicContentId;
			if (dynamicContent instanceof Article) {
				loggingService.createLogBuilder()
						.setEntityId(dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.ArticleDownloadStarted)
						.setMessage(message)
						.send();
			} else if (dynamicContent instanceof DynamicBanner) {
				loggingService.createLogBuilder()
						.setEntityId(dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadStarted)
						.setMessage(message)
						.send();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void finishSuccessReport(String dynamicContentClass, String dynamicContentId, LoggingService loggingService, DynamicContent dynamicContent) {

		try {
			String message = "Completed download and parse for " + dynamicContentClass + ": " + dynamicContentId;
			if (dynamicContent instanceof Article) {
				loggingService.createLogBuilder()
						.setEntityId(dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.ArticleDownloadCompleted)
						.setMessage(message)
						.send();
			} else if (dynamicContent instanceof DynamicBanner) {
				loggingService.createLogBuilder()
						.setEntityId(dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadCompleted)
						.setMessage(message)
						.send();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

package com.albevio.dexter.android.walsworth.collectionview.controller;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.vo.ArticleDescriptor;
import com.albevio.dexter.android.walsworth.operation.OperationFactory;

import java.io.Serializable;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads where a CollectionActivity should open from the intent that started it.
 */
@Singleton
public class CollectionViewUtils {
	/** Extra holding a navto:// URI to open once the collection is shown. */
	public static final String EXTRA_NAV_TO = "NAV_TO";
	/** Extra holding a serialized LoadAt. */
	public static final String EXTRA_LOAD_AT = "load_at";
	/** Extra naming a development server (host:port) whose articles.json is side-loaded. */
	public static final String EXTRA_PHONEGAP_SERVER = "phonegapServer";
	/** Extra holding the list of local folders whose articles are side-loaded. */
	public static final String EXTRA_SIDELOAD_DIRS = "sideloadDirs";

	@Inject
	static OperationFactory _operationFactory;

	@Inject
	public CollectionViewUtils() {
	}

	/**
	 * @return the navto:// URI string in the intent extras, or null
	 */
	public String getNavToFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}
		Bundle extras = intent.getExtras();
		return extras != null ? extras.getString(EXTRA_NAV_TO) : null;
	}

	/**
	 * Builds the LoadAt the intent asks for: a search for ACTION_SEARCH, the serialized LoadAt of
	 * the load_at extra, the articles of a development server, or side-loaded folders. Returns null
	 * when the intent asks for none of these.
	 */
	public LoadAt getLoadAtFromIntent(Intent intent) {
		if (intent == null) {
			return null;
		}

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			return query != null ? new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target) null) : null;
		}

		Serializable loadAt = intent.getSerializableExtra(EXTRA_LOAD_AT);
		if (loadAt instanceof LoadAt) {
			return (LoadAt) loadAt;
		}

		String phonegapServer = intent.getStringExtra(EXTRA_PHONEGAP_SERVER);
		if (phonegapServer != null) {
			// Blocks until articles.json has been fetched from the server (or failed).
			ArrayList<ArticleDescriptor> descriptors =
					_operationFactory.createDownloadAndParseArticlesJsonOperation().execute(phonegapServer);
			if (descriptors == null) {
				DpsLog.w(DpsLogCategory.ACTIVITY, "No articles could be read from %s", phonegapServer);
				return null;
			}
			return new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, phonegapServer, descriptors);
		}

		ArrayList<String> sideloadDirs = intent.getStringArrayListExtra(EXTRA_SIDELOAD_DIRS);
		if (sideloadDirs != null && !sideloadDirs.isEmpty()) {
			return new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirs);
		}

		return null;
	}
}

/*
 * Application subclass that sets up process-wide services at launch and exposes them through
 * static accessors. onCreate records the context and instance, starts Firebase and optional
 * performance logging, then calls init. init builds the Dagger graph, caches EntityFactory and
 * SettingsService, starts a background endpoint load, runs the viewer upgrade and analytics, and
 * optionally starts the Adobe SDK, fonts and NewRelic. Most static helpers read resources through
 * _context, and getPublication and getClientSecret rely on _settingsService, so none of them work
 * before onCreate and init have run.
 */
package com.albevio.dexter.android.walsworth;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.albevio.dexter.android.walsworth.analytics.AnalyticsAppEvents;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.Publication;
import com.albevio.dexter.android.walsworth.model.factory.EntityFactory;
import com.albevio.dexter.android.walsworth.model.joins.UnversionedReference;
import com.albevio.dexter.android.walsworth.persistence.UpgradeHelper;
import com.albevio.dexter.android.walsworth.utils.PerformanceLogger;
import com.albevio.dexter.android.walsworth.utils.Version;
import com.albevio.dexter.android.walsworth.utils.concurrent.BackgroundExecutor;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The type Main application.
 */
public class MainApplication extends Application implements IAdobeAuthClientCredentials {

	/**
	 * The constant MINIMUM_PARSEABLE_FORMAT_VERSION.
	 */
// At what format version does the viewer consider a file not parseable
	public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

	/**
	 * Set at the start of onCreate. Until then every resource-reading static helper throws a
	 * NullPointerException.
	 */
	private static Context _context;
	/**
	 * Only setCurrentActivity writes this, and it keeps whatever was passed last, null included.
	 */
	private static Activity _currentActivity;

	/**
	 * Cache shared by getPublication and setPublication, both of which are synchronized on the
	 * class.
	 */
	private static UnversionedReference<Publication> _publication;

	private static EntityFactory _entityFactory;

	private static boolean _isFirstActivityLaunch = true;
	private static MainApplication _application;

	private static SettingsService _settingsService;

	/**
	 * Built in init. getApplicationGraph returns null before that point.
	 */
	private ObjectGraph _graph;

	@Override
	public void onCreate() {
		DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
		// These assignments must come before isPerformance and init, because both reach resources
		// through getAppContext.
		_context = getApplicationContext();
		_application = this;



		try {
            FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id)) // Required for Analytics.
                    .setApiKey(getString(R.string.google_api_key)) // Required for Auth.
                    .setDatabaseUrl(getString(R.string.firebase_database_url)) // Required for RTDB.
                    .setStorageBucket(getString(R.string.storage_bucket)); // Required for Storage.
            FirebaseApp.initializeApp(getApplicationContext(), builder.build());
        } catch (IllegalStateException e) {
			// An IllegalStateException from Firebase setup is only printed, so the rest of startup
			// still runs.
			e.printStackTrace();
		}


		if (isPerformance()) {
			PerformanceLogger.init(_context);
			PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
		}

		// init runs before super.onCreate, so the graph and static caches exist once the base
		// class's onCreate runs.
		init();

		super.onCreate();
	}

	/**
	 * Init.
	 */
	protected void init() {
		// getModules is protected, so a subclass can supply a different module list for the graph.
		_graph = ObjectGraph.create(getModules().toArray());
		// This fills static injection points declared by the modules, and must happen before any
		// code reads them.
		_graph.injectStatics();
		// These cached statics back getPublication and getClientSecret.
		_entityFactory = getApplicationGraph().get(EntityFactory.class);
		_settingsService = getApplicationGraph().get(SettingsService.class);

		// Load the DeliveryEndpoint in the background
		getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
			public void run() {
				try {
					// The returned endpoint is discarded and an IOException is ignored, so a
					// failed load has no visible effect here.
					_settingsService.getDeliveryEndpoint();
				} catch (IOException e) {
					// Ignored.
				}
			}
		});

		UpgradeHelper upgrader = getApplicationGraph().get(UpgradeHelper.class);
		// The upgrade runs on the calling thread during launch and finishes before analytics and
		// SDK setup begin.
		upgrader.upgradeViewer();

		AnalyticsAppEvents appLifeEvents = getApplicationGraph().get(AnalyticsAppEvents.class);
		appLifeEvents.activityCreated(this);

		// The Adobe SDK starts only in preflight builds. Non-production settings first switch
		// identity management to the stage US environment, then initialize the foundation.
		if (isPreflight())
		{
			if(!_settingsService.isProduction()) {
				AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(getApplicationContext());
				AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
			}
			AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
		}

		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setFontAttrId(R.attr.fontPath).build());

		String newRelicToken = getNewRelicToken();
		// NewRelic starts only when the token resource is a non-empty string. The start call is
		// timed only in performance builds.
		if (newRelicToken != null && !newRelicToken.isEmpty()) {
			DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");
			if (isPerformance())
				PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
			NewRelic.withApplicationToken(newRelicToken)
					.withApplicationVersion(getViewerVersion())
					.withInteractionTracing(false)
					.withLoggingEnabled(false)
					.start(this);
			if (isPerformance())
				PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
		}




		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
		}
	}

	/**
	 * Gets modules.
	 *
	 * @return the modules
	 */
	protected List<Object> getModules() {
		// The default graph has a single ApplicationModule that receives this Application.
		return Arrays.asList(new ApplicationModule(this));
	}

	/**
	 * Gets app context.
	 *
	 * @return the app context
	 */
	public static Context getAppContext() {
		return MainApplication._context;
	}

	/**
	 * Gets current activity.
	 *
	 * @return the current activity
	 */
	public static Activity getCurrentActivity() {
		return MainApplication._currentActivity;
	}

	/**
	 * Sets current activity.
	 *
	 * @param currentActivity the current activity
	 */
	public static void setCurrentActivity(Activity currentActivity) {
		DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
		MainApplication._currentActivity = currentActivity;
	}

	/**
	 * Gets publication.
	 *
	 * @return the publication
	 */
	synchronized public static UnversionedReference<Publication> getPublication() {
		// Loaded lazily: with projectId "abc" the lookup id is "urn:abc". A SQLException is logged
		// and treated like a missing row. When nothing is found, a new Publication is built from
		// the project id and href, persisted in the background and wrapped in an unversioned
		// reference. The result stays cached until setPublication replaces it.
		if (_publication == null) {
			String entityId = "urn:"
					+ _settingsService.getProjectId();
			// The class monitor is held first and DATABASE_LOCK second, so the database query runs
			// under both.
			synchronized (UnversionedReference.DATABASE_LOCK) {
				try {
					_publication = (UnversionedReference<Publication>) UnversionedReference
							.getDao().queryForId(entityId);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Unable to load unversioned Publication reference from database");
				}
			}
			if (_publication == null) {
				Publication pub = _entityFactory.createPublication(
						_settingsService.getProjectId(), _settingsService.getPublicationHref());
				pub.backgroundPersist();
				_publication = _entityFactory.getOrCreateUnversionedReference(
						pub.getEntityId(), pub);
			}
		}
		return _publication;
	}

	/**
	 * Sets publication.
	 *
	 * @param publication the publication
	 */
	synchronized public static void setPublication(
			UnversionedReference<Publication> publication) {
		// A null argument throws here, before the cache is touched. Otherwise auto-update is
		// enabled and a background persist is started before the reference is cached.
		publication.setTryAutoUpdate(true);
		publication.backgroundPersist();
		MainApplication._publication = publication;
	}

	/**
	 * Gets application.
	 *
	 * @return the application
	 */
	public static MainApplication getApplication() {
		return _application;
	}

	/**
	 * Gets resource string.
	 *
	 * @param resourceIndex the resource index
	 * @return the resource string
	 */
	public static String getResourceString(int resourceIndex) {
		// An unknown id throws Resources.NotFoundException.
		return getAppContext().getResources().getString(resourceIndex);
	}

	/**
	 * Gets application graph.
	 *
	 * @return the application graph
	 */
	public ObjectGraph getApplicationGraph() {
		return _graph;
	}

	/**
	 * Gets is first activity launch.
	 *
	 * @return the is first activity launch
	 */
	public static boolean getIsFirstActivityLaunch() {
		return _isFirstActivityLaunch;
	}

	/**
	 * Sets is first activity launch.
	 *
	 * @param value the value
	 */
	public static void setIsFirstActivityLaunch(boolean value) {
		_isFirstActivityLaunch = value;
	}

	// IAdobeAuthClientCredentials methods

	@Override
	public String getClientID() {
		return "dps-android-viewer";
	}

	@Override
	public String getClientSecret() {
		// Chooses between two fixed values using SettingsService.isProduction(), so it needs init
		// to have run.
		return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET" : "YOUR_STAGE_CLIENT_SECRET";
	}

	/**
	 * Is preflight.
	 *
	 * @return the boolean
	 */
	public static boolean isPreflight()
	{
		Resources res = getAppContext().getResources();
		// This reads the resource on every call; nothing is cached.
		return res.getBoolean(R.bool.isPreflight);
	}


	/**
	 * Is performance.
	 *
	 * @return the boolean
	 */
	public static boolean isPerformance()
	{
		Resources res = getAppContext().getResources();
		return res.getBoolean(R.bool.isPerformance);
	}

	/**
	 * Gets viewer version.
	 *
	 * @return the viewer version
	 */
	public static String getViewerVersion() {
		Resources resources = getAppContext().getResources();
		return resources.getString(R.string.viewerVersion);
	}

	static String getNewRelicToken() {
		Resources resources = getAppContext().getResources();
		// Package-private and used by init. An empty value makes init skip NewRelic.
		return resources.getString(R.string.newRelicToken);
	}

	/**
	 * Gets git hash.
	 *
	 * @return the git hash
	 */
	public static String getGitHash() {
		Resources resources = getAppContext().getResources();
		return resources.getString(R.string.gitHash);
	}

	/**
	 * Is tablet.
	 *
	 * @return the boolean
	 */
	public static boolean isTablet() {
		Resources res = getAppContext().getResources();
		return res.getBoolean(R.bool.isTablet);
	}
}

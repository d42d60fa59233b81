package com.albevio.dexter.android.walsworth.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.R;
import com.albevio.dexter.android.walsworth.articlemodel.Dimension;
import com.albevio.dexter.android.walsworth.articlemodel.SupportedOrientations;
import com.albevio.dexter.android.walsworth.configuration.SettingsService;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Device, display and app-package queries. Most read through MainApplication's app context rather
 * than the injected fields.
 */
@Singleton
public class DeviceUtils {

	/**
	 * Scale factors returned by getImageSizePercent, picked by display density band.
	 */
	public static float IMAGE_FULL_SIZE = 1f;
	public static float IMAGE_70_SIZE = 0.7f;
	public static float IMAGE_50_SIZE = 0.5f;

	/**
	 * Memory budgets in megabytes; HIGH uses Integer.MAX_VALUE to mean no cap.
	 */
	public enum MemoryProfile {

		LOW(180),

		MEDIUM(240),

		HIGH(Integer.MAX_VALUE);

		/**
		 * The maximum number of megabytes to use for this profile.
		 */
		private final int _maxMemoryMB;

		MemoryProfile(int maxMemoryMB){
			_maxMemoryMB = maxMemoryMB;
		}
	}
	private MemoryProfile _memoryProfile = null;
	@Inject PreferencesService _preferencesService;
	@Inject Resources _resources;
	@Inject SettingsService _settingsService;
	private Dimension _portraitDisplaySpace = null;
	private Dimension _landscapeDisplaySpace = null;
	/**
	 * Static, so one cached answer is shared by every instance for the life of the process; null
	 * means not yet computed.
	 */
	private static Boolean _hasSoftNavigationBar = null;
	
	@Inject
	public DeviceUtils(){}


    /**
     * @return the device's name. ex. "google nexus 4"
     */
    public String getDeviceName() {
        // Locale.US keeps lowercasing independent of the user's locale, e.g. Turkish, where "I"
        // would not become "i".
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);

        // Avoids naming the maker twice: maker "abc" with model "abc z1" stays "abc z1", and with
        // model "z1" it becomes "abc z1".
        if(!model.startsWith(manufacturer)){
            model = manufacturer + " " + model;
        }

        return model;
    }


	/**
	 *	@return the device's name. ie. Samsung SGH-I717
	 */
	public String getDeviceReadableName(){
		// Both parts are capitalized first so the case-sensitive startsWith below still matches
		// when only the first letter's case differs. An empty maker leaves the model as is; both
		// empty gives "".
		String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
		String model = getCapitalizedString(Build.MODEL).trim();
		if(model.isEmpty()){ // sometimes model is empty
            model = manufacturer;
        } else if(!manufacturer.isEmpty()){
			if(!model.startsWith(manufacturer)){
                model = manufacturer + " " + model;
            }

		}
		return model;
	}


	/**
	 * Null becomes ""; only the first character is uppercased and the rest is kept, so "abc-Z1"
	 * becomes "Abc-Z1".
	 */
	private String getCapitalizedString(String p_string){
		if(p_string == null){
            p_string = "";
        } else if(!p_string.isEmpty()){
			char first = p_string.charAt(0);
			if(!Character.isUpperCase(first)){
                char capital = Character.toUpperCase(first);
                p_string = capital + p_string.substring(1);
            }
		}

		return p_string;
	}
	
	public float getDeviceDensity() {
		DisplayMetrics dm = MainApplication.getAppContext().getResources().getDisplayMetrics();
		return dm.density;
	}

	public float getImageSizePercent() {
		// Only an explicit true enables scaling; a missing or false setting keeps full size. Bands
		// by densityDpi: up to 280 gives 1.0, 281 to 360 gives 0.7, above 360 gives 0.5, e.g. 240
		// -> 1.0, 320 -> 0.7, 480 -> 0.5.
		Boolean sizeOptimization = _settingsService.getBoolean("EnableImageSizeOptimization");
		float sizePercent = IMAGE_FULL_SIZE;

		if (Boolean.TRUE.equals(sizeOptimization)) {
			// We won't allow image sizes larger than 100%.
			Context context = MainApplication.getAppContext();
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float densityDpi = dm.densityDpi;
			// Calculate a percentage by comparing to a rounded dpi of 320.
			if (densityDpi <= 280f) {
				sizePercent = IMAGE_FULL_SIZE;
			} else if (densityDpi <= 360f) {
				sizePercent = IMAGE_70_SIZE;
			} else {
				sizePercent = IMAGE_50_SIZE;
			}
		}

		return sizePercent;
	}

	public Orientation getCurrentOrientation() {
		Dimension screenDimensions = getUsableScreenDimensions();
		// Width must be strictly greater, so a square screen counts as portrait.
		return screenDimensions.width > screenDimensions.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}
	
	/**
	 * Sets the supported orientation for an Activity.
	 * @param activity
	 * 		The activity to adjust the orientation.
	 * @param supportedOrientations
	 * 		the orientations supported by the article.
	 * @return true iff the activity will be recreated.
	 */
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations supportedOrientations){
		// Read before the request is posted, so shouldRecreate compares against the orientation in
		// effect before the change.
		Orientation currentOrientation = getCurrentOrientation();
		final int requestedOrientation;
		// A null argument throws NullPointerException at this switch.
		switch(supportedOrientations){
		case LANDSCAPE_ONLY:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
			break;
		case PORTRAIT_ONLY:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
			break;
		case BOTH:
			DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
			break;
		default:
			throw new IllegalArgumentException("Unable to set device orientation to " + supportedOrientations);
		}
        // Weak reference so the queued task does not keep a finished activity alive; if it has
        // been collected the request is dropped. runOnUiThread runs at once when already on the UI
        // thread, otherwise it posts.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        final int orientation = requestedOrientation;
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(orientation);
                }
            }

        });

		// If we're going from Portrait to Landscape only or Landscape to Portrait only, we need to refresh the activity.
		boolean shouldRecreate = ((requestedOrientation ==
				ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE && currentOrientation == Orientation.PORTRAIT)
				|| (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT && currentOrientation == Orientation.LANDSCAPE));

		DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s",
			shouldRecreate, currentOrientation, getStringFromActivityInfoScreenOrientation(requestedOrientation));
		// BOTH never forces recreation; only a restriction opposite to the current orientation
		// does.
		return shouldRecreate;
	}

	/**
	 * Only used for the debug log; any value not listed maps to "Other".
	 */
	private String getStringFromActivityInfoScreenOrientation(int screenOrientation){
		String returnValue;

		switch (screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				returnValue = "Landscape";
				break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				returnValue = "Portrait";
				break;

			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
				returnValue = "Unspecified";
				break;

			default:
				returnValue = "Other";
				break;
		}

		return returnValue;
	}

	public boolean setOrientationFromAppSettings(Activity activity) {
		String orientation;

		if (MainApplication.isTablet()) {
			orientation = _settingsService.getString("ScreenOrientation/Tablet");
		} else {
			orientation = _settingsService.getString("ScreenOrientation/Phone");
		}

		// Matching ignores case; any other value, including null, permits both orientations.
		if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
			return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
		} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
			return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
		} else {
			return setRequestedOrientation(activity, SupportedOrientations.BOTH);
		}
	}
	
	public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
		// The preflight preference wins only when it names landscape or portrait; anything else
		// falls through to the app settings.
		if (MainApplication.isPreflight()) {
			String orientation = _preferencesService.getString("PreflightOrientation");

			if(Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)){
				return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
			} else if(Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)){
				return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
			}
		}
		
		return setOrientationFromAppSettings(activity);
	}
	
	/**
	 * Sets the supported orientation for an Activity based on any initially requested orientation.
	 * @param activity
	 * 		The activity to adjust the orientation.
	 * @return true iff the activity will be recreated.
	 */
	public boolean setOrientation(Activity activity){
		// Precedence is the "initialOrientation" intent extra, then the preflight preference, then
		// app settings. An unrecognized extra falls through.
		Bundle extras = activity.getIntent().getExtras();

		if (extras != null && extras.containsKey("initialOrientation")) {
			// A non-String value under this key throws ClassCastException.
			String orientation = (String) extras.get("initialOrientation");

			if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
				return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
			} else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
				return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
			}
		}
		
		return setOrientationFromPreflightOrientationThenAppSettings(activity);
	}

	/**
	 * 
	 * @return the marketing version string of the app.
	 */
	public String getMarketingVersion(){
		// Stays "" if the package lookup fails.
		String version = "";
		try {
			PackageInfo  info = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		} 
		return version;
	}

	public String getApplicationId(){
		return MainApplication.getAppContext().getPackageName();
	}

	public String getApplicationLabel(){
		String applicationLabel = "";
		try {
			PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationId(),
					PackageManager.GET_META_DATA);
			// String.valueOf turns the label's CharSequence into a String.
			applicationLabel = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
		} catch (NameNotFoundException e) {
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
		}
		return applicationLabel;
	}

	public String getClientVersion() {
		// Format is the version, a space, then the hash in parentheses, e.g. "1.2 (abc123)".
		return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
	}

    /**
     * Gets the screen dimensions for this device in pixels.
     * @return the screen dimensions for this device in pixels.
     */
    public Dimension getUsableScreenDimensions(){
        return getUsableScreenDimensions(null);
    }

    /**
     * Gets the screen dimensions for this device in pixels.
     * @param context the context to use to calculate the screen dimensions. Defaults to the application's context
     *                when null.
     * @return the screen dimensions for this device in pixels.
     */
    public Dimension getUsableScreenDimensions(Context context){
        WindowManager windowManager;
        if(context != null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }

        // getMetrics gives the area available to the app, which can be smaller than the physical
        // display; hasSoftNavigationBar compares it with getRealMetrics.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        return new Dimension(screenWidth, screenHeight);
    }
	
	/**
	 * 
	 * @return the estimated maximum memory usage of the app in megabytes
	 */
	public int getMaxMemory(){
		// The max heap size allowed for the application
		int maxHeapSize = (int) (Runtime.getRuntime().maxMemory()/1024/1024);
		
		// The max possible heap size allotted to the application before the OS may kill it
		ActivityManager activityManager = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Both values are megabytes; the heap limit is converted from bytes above, e.g. 268435456
		// bytes -> 256.
		int heapSize = activityManager.getLargeMemoryClass();
		
		// return the smaller value, never below zero
		int maxMemoryUsage = Math.max(0, Math.min(heapSize, maxHeapSize));
		
		return maxMemoryUsage;
	}
	
	public int getCurrentMemoryUsage(){
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Bytes, unlike getMaxMemory, which returns megabytes.
		long allocatedHeapSize = total - free;  //Bytes
		
		return (int) allocatedHeapSize;
	}

    /**
     *
     * @return true iff the user is on a device that is considered the "primary" user account for the specific
     * device. Note: for devices less than SDK_INT 17, all users are considered the primary user account.
     */
    @TargetApi(17)
	public boolean isPrimaryUser(){
        boolean isPrimaryUser = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            // Serial number 0 identifies the primary user; if no UserManager is returned the user
            // stays primary.
            if (userManager != null && userManager.getSerialNumberForUser(android.os.Process.myUserHandle()) != 0) {
                isPrimaryUser = false;
            }
        }
        return isPrimaryUser;
    }

    /**
     * @param envName The name of the environment variable.
     * @return the value of the environment variable if available, otherwise null.
     */
    public String getEnv(String envName){
        return System.getenv(envName);
    }

    /**
     * Checks whether or not this device has a navigation bar.
     * @param ctx any context from the application
     * @return
     *      true iff the device has a navigation bar.
     */
	@SuppressLint("NewApi")
	private static boolean hasSoftNavigationBar(Context ctx) {
		// Computed once from the first context passed in and never refreshed. Below KitKat
		// getRealMetrics is not used and the answer is always false.
		if (_hasSoftNavigationBar == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				_hasSoftNavigationBar = false;
			} else {
				WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
	
				DisplayMetrics realDisplayMetrics = new DisplayMetrics();
				display.getRealMetrics(realDisplayMetrics);
	
				int realHeight = realDisplayMetrics.heightPixels;
				int realWidth = realDisplayMetrics.widthPixels;
				
				DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);
	
				int displayHeight = displayMetrics.heightPixels;
				int displayWidth = displayMetrics.widthPixels;
				
				// A bar takes space when the real display is larger than the usable area on either
				// axis, e.g. real 1080x1920 against usable 1080x1794 gives true.
				_hasSoftNavigationBar = (realWidth > displayWidth)  || (realHeight > displayHeight);
			}
		}
		return _hasSoftNavigationBar;
	}

	/**
	 * Checks if Immersive Mode is enabled for the activity. Immersive mode is considered enabled
	 * if the device has a soft nav bar and the activity is not in multi-window mode.
	 */
	public boolean isImmersiveModeEnabled(Activity activity){
		boolean returnValue = hasSoftNavigationBar(activity.getApplicationContext());

		// isInMultiWindowMode exists from Android N; below that only the nav bar check counts.
		if (returnValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (activity.isInMultiWindowMode()) {
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * Checks if the activity has a soft navigation bar visible or not. A soft navigation bar is assumed
	 * to be present if immersive mode is enabled and, below Android N, talkback is not running.
	 */
	public boolean hasSoftNavigationBarInActivity(Activity activity) {
		return isImmersiveModeEnabled(activity) &&  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !isTalkbackEnabled());
	}

	public int getSoftNavigationBarHeightInActivity(Activity activity) {
		int softNavigationBarHeight = 0;
		if (hasSoftNavigationBarInActivity(activity)) {
			// 0 when no bar is shown or the system dimension is not defined.
			softNavigationBarHeight = getResourceDimension("navigation_bar_height");
		}
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", softNavigationBarHeight);

		return softNavigationBarHeight;
	}

	public NavBarPosition getSoftNavigationBarPosition(Activity activity) {
		NavBarPosition navBarPosition;

		Configuration config = activity.getResources().getConfiguration();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		// smallestScreenWidthDp below 600 is treated as phone sized; larger screens always report
		// BOTTOM.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.smallestScreenWidthDp < 600) {
			// Landscape mode on a phone sized device puts the nav bar on the right, or on the left when docked
			// and rotated by 270 degrees.
			if (softNavigationBarStaysDocked(activity) && rotation == Surface.ROTATION_270) {
				navBarPosition = NavBarPosition.LEFT;
			} else {
				navBarPosition = NavBarPosition.RIGHT;
			}
		} else {
			navBarPosition = NavBarPosition.BOTTOM;
		}

		return navBarPosition;
	}

	public boolean softNavigationBarStaysDocked(Activity activity) {
		// Strictly greater than N, so Android N itself never reports a docked bar. Square screens
		// and screens with smallestScreenWidthDp of 600 or more also return false.
		boolean softNavigationBarStaysDocked = (Build.VERSION.SDK_INT > Build.VERSION_CODES.N &&
			hasSoftNavigationBarInActivity(activity));

		if (softNavigationBarStaysDocked) {
			// Suppress this behavior on tablet mode.
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			Configuration config = activity.getResources().getConfiguration();
			boolean isSquare = dm.widthPixels == dm.heightPixels;
			boolean hasAmpleScreenWidth = config.smallestScreenWidthDp >= 600;
			softNavigationBarStaysDocked = !isSquare && !hasAmpleScreenWidth;
		}

		return softNavigationBarStaysDocked;
	}

	public int getSoftNavigationBarWidthInActivity(Activity activity) {
		int softNavigationBarWidth = 0;
		if (hasSoftNavigationBarInActivity(activity)) {
			softNavigationBarWidth = getResourceDimension("navigation_bar_width");
		}

		return softNavigationBarWidth;
	}

	public int getStatusBarHeight() {
		return getResourceDimension("status_bar_height");
	}
	
	/**
	 * Looks up a dimension of the Android system resources, in pixels; 0 if it doesn't exist.
	 */
	private int getResourceDimension(String resourceName) {
		Resources resources = MainApplication.getAppContext().getResources();
		int resourceId = resources.getIdentifier(resourceName, "dimen", "android");
		// getIdentifier returns 0 when no such resource exists.
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		} else {
			return 0;
		}
	}

	public int getActionBarHeight(Activity activity) {
	   // Calculate ActionBar height
	    TypedArray actionBarSizeTypedArray = activity.getTheme().obtainStyledAttributes(new int[] { R.attr.actionBarSize });
	    // Falls back to 0 when the theme does not define the attribute. The array must not be read
	    // after recycle.
	    int actionBarHeight = (int) actionBarSizeTypedArray.getDimension(0, 0);
	    actionBarSizeTypedArray.recycle();

	    return actionBarHeight;
	}

	public AccessibilityManager getAccessibilityManager(){
		AccessibilityManager am = (AccessibilityManager) MainApplication.getApplication().getSystemService(
				Context.ACCESSIBILITY_SERVICE);
		return am;
	}

	public boolean isTalkbackEnabled() {
        // TalkBack is assumed when accessibility is on and touch exploration is enabled.
        return getAccessibilityManager().isEnabled()
                && getAccessibilityManager().isTouchExplorationEnabled();
    }
	
	public enum NavBarPosition {
		LEFT,
		RIGHT,
		BOTTOM
	}

}

/*
 * Base activity that logs each lifecycle callback, records the current lifecycle state and
 * registers itself as the application's current activity while started. It dispatches a signal
 * when the display rotation jumps by 180 degrees, which an OrientationEventListener detects while
 * the activity is resumed. For Cordova interfaces it issues its own request codes for activity and
 * permission requests, then maps each result back to the interface that asked and to that
 * interface's original code. The injected purchasing service also receives every activity result,
 * and its purchases are cancelled when the activity is destroyed.
 */
package com.albevio.dexter.android.walsworth.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.albevio.dexter.android.walsworth.MainApplication;
import com.albevio.dexter.android.walsworth.debug.log.DpsLog;
import com.albevio.dexter.android.walsworth.debug.log.DpsLogCategory;
import com.albevio.dexter.android.walsworth.purchasing.PurchasingService;
import com.albevio.dexter.android.walsworth.signal.Signal;
import com.albevio.dexter.android.walsworth.signal.SignalFactory;
import com.albevio.dexter.android.walsworth.webview.DpsCordovaInterfaceImpl;

import java.util.HashMap;

import javax.inject.Inject;

import org.json.JSONException;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * DPS wrapper for {@link android.app.Activity}
 */
public abstract class DpsActivity extends AppCompatActivity
{
    /***  TYPES  **************************************************************************************************************************************************************/
    private class CordovaRequest
    {
        /**
         * Code actually handed to Android, always in 0..1023; it is the key in _cordovaRequestMap.
         */
        public int marshalledRequestCode;
        /**
         * Code the Cordova interface supplied, handed back to it unchanged in its result callback.
         */
        public int originalRequestCode;
        public DpsCordovaInterfaceImpl dpsCordovaInterface;
    }
    
    /**
     * Set at the end of each lifecycle callback (onRestart leaves it alone); only STOPPED and
     * RESUMED are read, by the two accessors at the end of the class.
     */
    enum ActivityState
    {
        UNINITIALIZED,
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        DESTROYED
    }
    
    
    
    /***  STATIC MEMBERS  *****************************************************************************************************************************************************/
    @Inject static SignalFactory _signalFactory;
    
    
    
    /***  MEMBERS  ************************************************************************************************************************************************************/
    @Inject PurchasingService _purchasingService;
    
    private ActivityState _activityState = ActivityState.UNINITIALIZED;
    
    // Keyed by alternate requestCode
    private HashMap<Integer, CordovaRequest> _cordovaRequestMap = new HashMap<Integer, CordovaRequest>();
    
    // Number of alternate requestCode values before they wrap around
    private final int MAX_CORDOVA_REQUESTS = 1024;
    /**
     * Next marshalled code to issue; createCordovaRequest reduces it modulo MAX_CORDOVA_REQUESTS
     * before use.
     */
    private int _requestCodeIndex = 0;

    /**
     * -1 matches no Surface rotation constant, so the first orientation callback only records the
     * rotation and never dispatches.
     */
    private int _lastRotation = -1;
    private OrientationEventListener _orientationListener;  // Used to detect a 180 degree device flip, which does not trigger onConfigurationChanged

    private SignalFactory.SignalImpl<Void> _deviceFlippedSignal;

    /***  CONSTRUCTORS  *******************************************************************************************************************************************************/
    public DpsActivity()
    {
        super();

        // Uses the static injected factory, so it must be injected before any subclass instance is
        // constructed.
        _deviceFlippedSignal = _signalFactory.createSignal();
    }
    

    
    /***  ACCESSOR  ***********************************************************************************************************************************************************/

    public Signal<Void> getDeviceFlippedSignal()
    {
        return _deviceFlippedSignal;
    }

    /***  Android Activity Life-Cycle  ****************************************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreate(%x)", this.getClass().getSimpleName(), this.hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));
        
        super.onCreate(savedInstanceState);
        _activityState = ActivityState.CREATED;
        
        // Created here but enabled only in onResume and disabled in onPause, so flip detection
        // runs only while resumed.
        _orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // Compares display rotations, not raw sensor angles: 0 to 180 or 90 to 270 (either
                // way) dispatches, while 0 to 90 does not.
                int rotation = getWindowManager().getDefaultDisplay().getRotation();

                if ((   (_lastRotation == Surface.ROTATION_0 && rotation == Surface.ROTATION_180)
                      || (_lastRotation == Surface.ROTATION_180 && rotation == Surface.ROTATION_0)
                      || (_lastRotation == Surface.ROTATION_90 && rotation == Surface.ROTATION_270)
                      || (_lastRotation == Surface.ROTATION_270 && rotation == Surface.ROTATION_90)))
                {
                    _deviceFlippedSignal.dispatch(null);
                }

                // Updated on every callback, so one flip dispatches once; later callbacks at the
                // same rotation compare equal.
                _lastRotation = rotation;
            }
        };
    }
    
    @Override
    protected void onStart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStart()", this.getClass().getSimpleName(), this.hashCode());

        super.onStart();
        _activityState = ActivityState.STARTED;
        
        // Undone by clearReferences in onDestroy.
        MainApplication.setCurrentActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onResume()", this.getClass().getSimpleName(), this.hashCode());

        super.onResume();
        _orientationListener.enable();
        _activityState = ActivityState.RESUMED;
    }

    @Override
    protected void onPause()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onPause(), isFinishing():%b", this.getClass().getSimpleName(), this.hashCode(), isFinishing());

        super.onPause();
        _orientationListener.disable();
        _activityState = ActivityState.PAUSED;
    }
    
    @Override
    protected void onStop()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onStop(), isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), isChangingConfigurations());

        super.onStop();
        _activityState = ActivityState.STOPPED;
    }
    
    @Override
    protected void onRestart()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestart()", this.getClass().getSimpleName(), this.hashCode());

        super.onRestart();
    }
    
    @Override
    protected void onDestroy()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), isFinishing(), isChangingConfigurations());

        // Runs before super.onDestroy and clears the application reference only if it still points
        // at this instance.
        clearReferences();
        super.onDestroy();
        
        if (_purchasingService != null)
        {
            _purchasingService.cancelPurchases();
        }
        
        _activityState = ActivityState.DESTROYED;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onConfigurationChanged() to %s", this.getClass().getSimpleName(), this.hashCode(), newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "Landscape" : "Portrait");

        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", this.getClass().getSimpleName(), this.hashCode(), isFinishing(), isChangingConfigurations());

        super.onActivityResult(requestCode, resultCode, data);
        
        synchronized (this)
        {
            // Looked up under the marshalled code; codes not issued by createCordovaRequest are
            // not in the map and skip this block. The same monitor guards createCordovaRequest and
            // onRequestPermissionsResult.
            CordovaRequest request = _cordovaRequestMap.get(requestCode);
            if (request != null)
            {
                request.dpsCordovaInterface.onActivityResult(request.originalRequestCode, resultCode, data);
                // Removing the entry frees the code for reuse and keeps a repeated result from
                // reaching the interface twice.
                _cordovaRequestMap.remove(requestCode);
            }
        }
        
        // Pass this along to purchasing, that's also listening.
        if (_purchasingService != null)
        {
            // Purchasing sees every result, including ones already routed to a Cordova interface,
            // and receives the marshalled code rather than the original.
            _purchasingService.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onSaveInstanceState(%x)", this.getClass().getSimpleName(), this.hashCode(), outState.hashCode());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onRestoreInstanceState(%x)", this.getClass().getSimpleName(), this.hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));

        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /***  Misc  ***************************************************************************************************************************************************************/
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Every context this activity hands out goes through Calligraphy's wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    public void startActivityForResult(DpsCordovaInterfaceImpl dpsCordovaInterface, Intent intent, int requestCode, Bundle options)
    {
        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        // The marshalled code replaces the caller's, so interfaces that pick the same code do not
        // receive each other's results.
        super.startActivityForResult(intent, newCordovaRequest.marshalledRequestCode, options);
    }
    
    @SuppressLint("NewApi")
    public void requestPermissions(DpsCordovaInterfaceImpl dpsCordovaInterface, String[] permissions, int requestCode)
    {
        CordovaRequest newCordovaRequest = createCordovaRequest(dpsCordovaInterface, requestCode);
        // Same mapping as for activity results; the lint API-level check is suppressed for this
        // platform call.
        super.requestPermissions(permissions, newCordovaRequest.marshalledRequestCode);
    }
    
    @Override
    synchronized public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        CordovaRequest cordovaRequest = _cordovaRequestMap.get(requestCode);
        if (cordovaRequest != null)
        {
            try
            {
                cordovaRequest.dpsCordovaInterface.onRequestPermissionResult(cordovaRequest.originalRequestCode, permissions, grantResults);
            }
            catch (JSONException e)
            {
                DpsLog.e(DpsLogCategory.PLUGIN, "JSONException: Parameters fed into the method are not valid");
                e.printStackTrace();
            }
            // The entry is removed even when the callback throws JSONException.
            _cordovaRequestMap.remove(requestCode);
        }
    }
    
    synchronized private CordovaRequest createCordovaRequest(DpsCordovaInterfaceImpl dpsCordovaInterface, int requestCode)
    {
        // Keeps codes in 0..1023: after 1024 requests the index is 1024, which becomes 0 here, so
        // code 0 is issued again.
        _requestCodeIndex %= MAX_CORDOVA_REQUESTS;
        CordovaRequest newCordovaRequest = new CordovaRequest();
        newCordovaRequest.dpsCordovaInterface = dpsCordovaInterface;
        newCordovaRequest.marshalledRequestCode = _requestCodeIndex;
        newCordovaRequest.originalRequestCode = requestCode;
        // A reused code still awaiting its result has its older request replaced, so that older
        // result goes to the newer interface.
        CordovaRequest prevCordovaRequest = _cordovaRequestMap.put(_requestCodeIndex, newCordovaRequest);
        if (prevCordovaRequest != null)
        {
            DpsLog.w(DpsLogCategory.PLUGIN, "createCordovaRequest overwrites outstanding request");
        }
        
        _requestCodeIndex++;
        return newCordovaRequest;
    }
    
    private void clearReferences()
    {
        Activity curActivity = MainApplication.getCurrentActivity();
        // Leaves a newer activity that registered in its own onStart untouched.
        if (this.equals(curActivity))
        {
            MainApplication.setCurrentActivity(null);
        }
    }
    
    
    public boolean isActivityStopped()
    {
        // True from onStop until the next onStart or onDestroy.
        return _activityState == ActivityState.STOPPED;
    }
    
    public boolean isActivityResumed()
    {
        // True from onResume until onPause.
        return _activityState == ActivityState.RESUMED;
    }
}

/*
 * Routes Cordova plugin requests for activity results and runtime permissions through the hosting
 * DpsActivity instead of the stock Cordova path, so the outcomes come back to this interface. Both
 * constructors take the activity from the web view context, and the one-argument form supplies a
 * cached thread pool for plugin work.
 */
package com.albevio.dexter.android.walsworth.webview;

import android.content.Intent;

import com.albevio.dexter.android.walsworth.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {

    private final DpsActivity _dpsActivity;

    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext) {
        this(dpsWebViewContext, Executors.newCachedThreadPool());
    }
    public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool) {
        super(dpsWebViewContext.getDpsActivity(), threadPool);
        _dpsActivity = dpsWebViewContext.getDpsActivity();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is registered as the result callback before launching so a returned result
        // can be routed to it; if launching throws, the callback is cleared before rethrowing so
        // no stale plugin stays registered.
        this.setActivityResultCallback(command);
        try {
            _dpsActivity.startActivityForResult(this, intent, requestCode, null); // Bypass Cordova code
        } catch (RuntimeException e) {
            activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        String[] permissions = new String[1];
        permissions[0] = permission;
        requestPermissions(plugin, requestCode, permissions);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        // The plugin is registered under requestCode before the activity asks, so the permission
        // result can be matched back to it by that code.
        permissionResultCallbacks.registerCallback(plugin, requestCode);
        _dpsActivity.requestPermissions(this, permissions, requestCode); // Bypass Cordova code
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Every message id yields null, so no message is handled here.
        return null;
    }
}

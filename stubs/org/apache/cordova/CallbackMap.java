// Small working replacement for Apache Cordova's CallbackMap: the plug-ins waiting for a
// permission result, keyed by the request code they asked with (the host activity hands that same
// code back, see CordovaInterfaceImpl.onRequestPermissionResult).
package org.apache.cordova;

import android.util.Pair;
import android.util.SparseArray;

public class CallbackMap {
    private final SparseArray<Pair<CordovaPlugin, Integer>> callbacks = new SparseArray<Pair<CordovaPlugin, Integer>>();

    /** Returns the code to request with; it is the plug-in's own request code. */
    public synchronized int registerCallback(CordovaPlugin receiver, int requestCode) {
        callbacks.put(requestCode, new Pair<CordovaPlugin, Integer>(receiver, requestCode));
        return requestCode;
    }

    public synchronized Pair<CordovaPlugin, Integer> getAndRemoveCallback(int requestCode) {
        Pair<CordovaPlugin, Integer> callback = callbacks.get(requestCode);
        callbacks.remove(requestCode);
        return callback;
    }
}

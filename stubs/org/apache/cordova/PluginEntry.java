// Small working replacement for Apache Cordova's PluginEntry: one <feature> of res/xml/config.xml,
// the JavaScript service name and the plug-in class that serves it.
package org.apache.cordova;

public final class PluginEntry {
    /** The name the page's JavaScript uses in exec(service, action, ...). */
    public final String service;
    /** The CordovaPlugin class name (the feature's android-package param). */
    public final String pluginClass;
    /** Whether the plug-in is created when the web view starts rather than on its first call. */
    public final boolean onload;

    public PluginEntry(String service, String pluginClass, boolean onload) {
        this.service = service;
        this.pluginClass = pluginClass;
        this.onload = onload;
    }
}

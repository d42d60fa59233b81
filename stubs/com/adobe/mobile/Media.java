// Plain stand-in for the Adobe Mobile analytics SDK (not served by any registry): keeps the privacy
// status it is given and writes each tracked state, action, media and lifecycle call to
// android.util.Log (tag "AdobeMobile"); when opted out nothing is tracked.
package com.adobe.mobile;

public final class Media {
    public interface MediaCallback<T> {
        void call(T item);
    }

    private Media() {
    }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        MediaSettings settings = new MediaSettings();
        settings.name = name;
        settings.length = length;
        settings.playerName = playerName;
        settings.playerID = playerID;
        return settings;
    }

    public static void open(MediaSettings settings, MediaCallback callback) {
        Config.track("media open " + settings);
    }

    public static void play(String name, double offset) {
        Config.track("media play " + name + " at " + offset);
    }

    public static void stop(String name, double offset) {
        Config.track("media stop " + name + " at " + offset);
    }

    public static void close(String name) {
        Config.track("media close " + name);
    }
}

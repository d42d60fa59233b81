// Plain stand-in for the NewRelic agent (not served by any registry): the agent calls do nothing;
// the instrumentation helpers hand on to the android calls they wrap.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {
    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public NewRelic withApplicationVersion(String version) {
        return this;
    }

    public NewRelic withInteractionTracing(boolean enabled) {
        return this;
    }

    public NewRelic withLoggingEnabled(boolean enabled) {
        return this;
    }

    public void start(Context context) {
    }
}

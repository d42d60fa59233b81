// Plain stand-in for the NewRelic agent (not served by any registry): the agent calls do nothing;
// the instrumentation helpers hand on to the android calls they wrap.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONObjectInstrumentation {
    private JSONObjectInstrumentation() {
    }

    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }
}

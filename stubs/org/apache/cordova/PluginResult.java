// Small working replacement for Apache Cordova's PluginResult: a status and one message for the
// page's callback; getMessage() is the message as a JavaScript literal.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {
    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    public static final String[] StatusMessages = new String[] {
            "No result",
            "OK",
            "Class not found",
            "Illegal access",
            "Instantiation error",
            "Malformed url",
            "IO error",
            "Invalid action",
            "JSON error",
            "Error"
    };

    private final int status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        this(status, StatusMessages[status.ordinal()]);
    }

    public PluginResult(Status status, String message) {
        this(status, message == null ? "null" : JSONObject.quote(message), true);
    }

    public PluginResult(Status status, JSONArray message) {
        this(status, message == null ? "null" : message.toString(), true);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message == null ? "null" : message.toString(), true);
    }

    public PluginResult(Status status, int i) {
        this(status, "" + i, true);
    }

    private PluginResult(Status status, String encodedMessage, boolean encoded) {
        this.status = status.ordinal();
        this.encodedMessage = encodedMessage;
    }

    public void setKeepCallback(boolean b) {
        keepCallback = b;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public int getStatus() {
        return status;
    }

    /** The message as a JavaScript literal (object, array, quoted string, number or boolean). */
    public String getMessage() {
        return encodedMessage;
    }

    /** OK and NO_RESULT go to the page's success callback, every other status to its error callback. */
    public boolean isSuccess() {
        return status == Status.OK.ordinal() || status == Status.NO_RESULT.ordinal();
    }
}

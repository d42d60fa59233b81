// Plain stand-in for Google Play services availability (not served by any registry): the push
// stand-in needs nothing, so it always reports SUCCESS.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

/*
 * Collects one HttpHandler callback: onSuccess fills version, onError fills error and code.
 */
package com.ty.mapdata;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Takes one result of the library and waits for it by idling the main looper, where results arrive. */
class Waiter implements HttpHandler.XUtils3Callback {
    String version;
    String error;
    Integer code;

    @Override
    public void onSuccess(String versionInfo) {
        version = versionInfo;
    }

    @Override
    public void onError(String error, Integer errorCode) {
        this.error = error;
        code = errorCode;
    }

    Waiter await() throws InterruptedException {
        // It tries at most 500 rounds with a 20 ms sleep each, and on timeout it returns with
        // every field still null instead of failing.
        for (int i = 0; i < 500 && version == null && code == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return this;
    }
}

// Stand-in for the UniSDK host's UniSdkUtils logging helpers; they write to android.util.Log.
package com.netease.ntunisdk.base;

import android.util.Log;

public final class UniSdkUtils {
    private UniSdkUtils() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}

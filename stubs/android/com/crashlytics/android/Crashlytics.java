// Stand-in for Crashlytics (not served): its log goes to the device log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.w("Crashlytics", String.valueOf(msg));
    }
}

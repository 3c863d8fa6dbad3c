// Plain stand-in for the Crashlytics crash-reporting service (not served by any registry); it does nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "stand-in: crash reporting disabled");
    }
}

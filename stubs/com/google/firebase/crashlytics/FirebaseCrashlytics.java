// Stand-in for Firebase Crashlytics (crash reporting), which is not served: every call writes to
// the Android log instead of sending a report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCustomKey(String key, int value) {
        Log.d("Volcano", "Volcano FirebaseCrashlytics key " + key + ": " + value);
    }

    public void setCustomKey(String key, String value) {
        Log.d("Volcano", "Volcano FirebaseCrashlytics key " + key + ": " + value);
    }

    public void setCustomKey(String key, boolean value) {
        Log.d("Volcano", "Volcano FirebaseCrashlytics key " + key + ": " + value);
    }

    public void log(String message) {
        Log.w("Volcano", "Volcano FirebaseCrashlytics " + message);
    }

    public void recordException(Throwable throwable) {
        Log.w("Volcano", "Volcano FirebaseCrashlytics exception", throwable);
    }
}

// Stand-in for the old Fabric Crashlytics SDK (com.crashlytics.android), which no registry serves:
// the one call the app makes hands on to Firebase Crashlytics, its successor.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class Crashlytics {
    private Crashlytics() {}

    public static void logException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}

/*
 * Stands for firebase_crashlytics' test crash: the exception its "crash" method throws on purpose
 * so a crash report can be checked end to end.
 */
package io.flutter.plugins.firebase.crashlytics;

public final class FirebaseCrashlyticsTestCrash extends RuntimeException {
    public FirebaseCrashlyticsTestCrash() {
        super("Test crash requested from Dart");
    }
}

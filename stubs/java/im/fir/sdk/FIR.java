/*
 * Stand-in for the fir.im crash-report SDK, a reporting service that is not rebuilt here:
 * it logs what it is given and sends nothing.
 */
package im.fir.sdk;

import android.app.Application;
import android.util.Log;

public class FIR {
    private static final String TAG = "FIR";

    public static void init(Application application) {
        Log.i(TAG, "crash reporting started for " + application.getPackageName());
    }

    public static void sendCrashManually(Throwable throwable) {
        Log.w(TAG, "crash report (not sent)", throwable);
    }

    public static void addCustomizeValue(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}

/*
 * Writes warnings to android.util.Log under the Analytics tag.
 */
package unnamed;

import android.util.Log;

public class AnalyticsLog {
    private static final String TAG = "Analytics";

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}

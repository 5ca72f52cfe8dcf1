/*
 * Stand-in for the support library's ActivityCompat (the served support-v4 lacks this call): hands
 * the question on to the framework's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    /**
     * This skips the support library's version check, which gives false below API 23.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}

package com.obdaren.nativeutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's entry activity: the engine's activity plus runtime permission requests with an
 * explanation, answered through IRequestPermissionsCallback.
 */
public class BaseEntryActivity extends Cocos2dxActivity {
    /**
     * Only results that carry this code are taken as answers to requestPermissionWithExplaination.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x1a7e;

    public interface IRequestPermissionsCallback {
        /**
         * result is true when every permission asked for is granted; permissions lists the ones
         * that are not.
         */
        void onRequestPermissionResult(boolean result, List<String> permissions);
    }

    /**
     * Only one request is waited on at a time. This field is cleared before its callback runs.
     */
    private IRequestPermissionsCallback permissionsCallback;

    /**
     * Answers at once when every permission is already granted; otherwise shows the explanation,
     * asks the system and answers from onRequestPermissionsResult.
     */
    public void requestPermissionWithExplaination(String[] permissions, String explanation,
                                                  IRequestPermissionsCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permissions array also ends here and is reported as granted, synchronously.
        if (missing.isEmpty()) {
            callback.onRequestPermissionResult(true, missing);
            return;
        }
        permissionsCallback = callback;
        // The explanation is a toast shown alongside the system prompt. It does not wait for the
        // user.
        Toast.makeText(this, explanation, Toast.LENGTH_LONG).show();
        requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IRequestPermissionsCallback callback = permissionsCallback;
        // Results with another request code, or with no request waiting, go only to the
        // superclass.
        if (requestCode != PERMISSION_REQUEST_CODE || callback == null) {
            return;
        }
        // Cleared before calling out, so a callback that starts a new request keeps its own
        // callback.
        permissionsCallback = null;
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // A request that the system cancelled comes back with no results: nothing was granted.
        callback.onRequestPermissionResult(grantResults.length > 0 && denied.isEmpty(), denied);
    }

    /**
     * For a permission that the system no longer asks for: an alert whose button opens this app's
     * settings page, where the user can grant it.
     */
    public void showGuideToSettingForPermissionAlert(String message) {
        // Cancel only closes the alert. Only the positive button leaves the app.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI points the details screen at this app, e.g. "package:"
                        // followed by getPackageName().
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .show();
    }
}

/*
 * Stand-in for XXPermissions, which no registry serves: it answers from the activity's real grant
 * state and shows no request of its own.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Activity activity;
    private String[] permissions = {};

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * All granted: onGranted. Otherwise onDenied with the refused ones, never being true when the
     * activity would show no rationale for any of them.
     */
    public void request(OnPermissionCallback callback) {
        List<String> denied = new ArrayList<>();
        boolean never = true;
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                never &= !activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted(Arrays.asList(permissions), true);
        } else {
            callback.onDenied(denied, never);
        }
    }

    /**
     * Opens the app's page in the system settings.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}

/*
 * A lazily created singleton that checks permissions through ContextCompat.
 * askAndRequestPermission collects the permissions not yet granted and requests only those in one
 * system request. Its boolean tells the caller whether to go on now or to wait for
 * onRequestPermissionsResult.
 */
package de.pelrivo.webapp.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks the user for the missing ones. The answer arrives in the
 * activity's onRequestPermissionsResult with the given request code.
 */
public class PermissionHelper {

    private static PermissionHelper instance = null;

    private PermissionHelper() {
    }

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * permissionGranted
     * @return true when the permission is granted to the app
     */
    public boolean permissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * askAndRequestPermission: requests every permission that is not granted yet
     * @return true when all permissions are already granted (nothing is requested then)
     */
    public boolean askAndRequestPermission(Activity activity, int requestCode, String... permissions) {
        List<String> missingPermissions = new ArrayList<>();
        // A permission listed twice and not granted is added twice to the request.
        for (String permission : permissions) {
            if (!permissionGranted(activity, permission)) {
                missingPermissions.add(permission);
            }
        }
        // With an empty permissions array the list stays empty, so the method returns true without
        // asking.
        if (missingPermissions.isEmpty()) {
            return true;
        }
        // The answer arrives later in the activity, so false here means the request was made and
        // the answer is pending, not that it was refused.
        ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), requestCode);
        return false;
    }
}

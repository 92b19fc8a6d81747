/*
 * Checks and requests runtime permissions and reports the outcome through a PermissionCallback.
 * requestPermissionsFromTopActivity calls onGranted at once when everything is already granted.
 * Otherwise it stores the callback in pending and asks the top activity from ActivityStack. That
 * activity must forward its result to onRequestPermissionsResult, which checks the request code,
 * clears pending and reports either granted or denied. Only one request can be pending at a time,
 * so a second request replaces the earlier callback.
 */
package app.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and asks for missing ones through the top activity, whose permission
 * result comes back through onRequestPermissionsResult.
 */
public class PermissionHelper {
    /**
     * The request code sent to the activity and checked again in onRequestPermissionsResult, so
     * results from other requests are ignored.
     */
    private static final int REQUEST_CODE = 0x5150;
    private static final PermissionHelper instance = new PermissionHelper();
    private PermissionCallback pending;

    public static PermissionHelper getInstance() {
        return instance;
    }

    public boolean checkPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissionsFromTopActivity(List<String> permissions, PermissionCallback callback) {
        String[] array = permissions.toArray(new String[0]);
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            // With no tracked activity it returns without calling either callback method.
            return;
        }
        if (checkPermissions(activity, array)) {
            callback.onGranted(array);
            return;
        }
        pending = callback;
        activity.requestPermissions(array, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending;
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        pending = null;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission that has no matching entry in grantResults counts as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        // onGranted receives the full permissions array, and onDenied receives only the denied
        // ones.
        if (denied.isEmpty()) {
            callback.onGranted(permissions);
        } else {
            callback.onDenied(denied.toArray(new String[0]));
        }
    }

    public abstract static class PermissionCallback {
        public abstract void onGranted(String[] permissions);

        public abstract void onDenied(String[] permissions);
    }
}

/*
 * Reads the app's own version name through the application instance's package manager.
 */
package app.util;

import android.content.pm.PackageManager;

import app.base.BaseApplication;

public class VersionHelper {

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    public static String getVersionName() {
        BaseApplication app = BaseApplication.getInstance();
        try {
            // Flag 0 asks only for basic package info, which already includes versionName.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

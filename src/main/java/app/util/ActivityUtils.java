/*
 * Styles a screen's window, called for example from TutorialActivity's initView.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Window set-up shared by the screens: a white status bar with dark icons.
 */
public class ActivityUtils {

    public static void setupActivity(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        // setSystemUiVisibility replaces the decor view's flags, so any flags set there earlier
        // are cleared.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}

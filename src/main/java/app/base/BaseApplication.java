/*
 * Sets a static reference to itself and a main-looper Handler in onCreate, so both getInstance and
 * getMainHandler return null until the application's onCreate has run.
 */
package app.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the process-wide application instance and a handler bound to the main looper.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private Handler mainHandler;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}

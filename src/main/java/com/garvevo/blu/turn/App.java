/*
 * Sets up the application: after the base setup, it hands the app context to DeviceStore, builds a
 * toast that is never shown, and registers itself with ActivityStack.
 */
package com.garvevo.blu.turn;

import android.annotation.SuppressLint;
import android.widget.Toast;

import app.base.BaseApplication;
import app.manager.ActivityStack;
import app.util.DeviceStore;

public class App extends BaseApplication {

    @SuppressLint("ShowToast")
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceStore.setContext(this);
        Toast.makeText(this, "", Toast.LENGTH_SHORT);
        ActivityStack.getInstance().register(this);
    }
}

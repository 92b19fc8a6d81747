/*
 * Base of the app's screens: onCreate drives a subclass's set-up through four abstract hooks, and
 * every permission result is passed on to the shared PermissionHelper instance.
 */
package app.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.manager.PermissionHelper;

/**
 * Sets the content from getLayoutId(), then runs initView, initData and initListener in that order.
 */
public abstract class BaseActivity extends FragmentActivity {

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initData();

    public abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before initView, so findViewById calls made there find the layout's
        // views.
        setContentView(getLayoutId());
        initView();
        initData();
        initListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the framework's own handling, whatever the request code.
        PermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

/*
 * Generic host screen. start() puts a fragment class name and optional arguments into the intent,
 * and initView builds that fragment and adds it to the container, so any fragment can be shown
 * without a screen of its own.
 */
package com.garvevo.common.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.ui.activity.BaseActivity;

import com.garvevo.bleturn.R;

/**
 * Hosts the fragment class named in its intent, with the arguments passed to start().
 */
public class AgentActivity extends BaseActivity {
    private static final String KEY_FRAGMENT = "KEY_FRAGMENT";
    private static final String KEY_ARGS = "KEY_ARGS";

    public static void start(Context context, Class<? extends Fragment> fragmentClass) {
        start(context, fragmentClass, null);
    }

    public static void start(Context context, Class<? extends Fragment> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, AgentActivity.class);
        // Only the class name travels in the intent. The FragmentFactory turns it back into an
        // instance, which needs a public no-argument constructor.
        intent.putExtra(KEY_FRAGMENT, fragmentClass.getName());
        intent.putExtra(KEY_ARGS, args);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_new;
    }

    @Override
    public void initView() {
        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), getIntent().getStringExtra(KEY_FRAGMENT));
        // This is null when start() got no arguments, which leaves the fragment without any.
        fragment.setArguments(getIntent().getBundleExtra(KEY_ARGS));
        // commit() is asynchronous, so the fragment's view does not exist yet when initView
        // returns.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }
}

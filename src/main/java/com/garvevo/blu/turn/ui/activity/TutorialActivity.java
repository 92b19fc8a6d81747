/*
 * Screen that shows a title string and a text page read from the app's assets, both chosen by the
 * caller through start(). initView does all the work, so the other two hooks stay empty.
 */
package com.garvevo.blu.turn.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.ui.activity.BaseActivity;
import app.util.ActivityUtils;

import com.garvevo.bleturn.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a title and the bundled page of a type: 1 user agreement, 2 privacy policy, 3 operation
 * guide.
 */
public class TutorialActivity extends BaseActivity {

    /**
     * type becomes part of the asset file name. titleRes must be a string resource id, because
     * initView passes it to setText.
     */
    public static void start(Context context, String type, int titleRes) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", titleRes);
        context.startActivity(intent);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_tutorial;
    }

    @Override
    public void initView() {
        ActivityUtils.setupActivity(this);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getIntExtra("title", 0));
        ((TextView) findViewById(R.id.tvContent)).setText(readPage("tutorial_" + getIntent().getStringExtra("type") + ".txt"));
    }

    private String readPage(String name) {
        // try-with-resources closes the asset stream on every path.
        try (InputStream in = getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once, after all the bytes are read, keeps a multi-byte UTF-8 character
            // intact even when it is split across two 1024-byte reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable page shows as empty text instead of failing.
            return "";
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }
}

/*
 * Tests the launcher screen: its two turntable cards and their status rows, the about dialog with
 * its agreement link, and the operation guide. Cards start NewActivity with a type extra, status
 * rows open the scan screen filtered by device type, and tutorial pages are compared with the
 * bundled asset text.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.ui.activity.TutorialActivity;
import com.garvevo.blu.turn.ui.activity.TypeSelectActivity;
import com.garvevo.common.base.activity.AgentActivity;
import com.garvevo.stub.AxisTurntable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.nordevik.detail.BleScanFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryScreenTest extends AppTestBase {

    @Test
    public void launcherShowsBothTurntablesNotConnected() {
        // With nothing connected, both status rows show NoConnect and the unconnected icon.
        Activity activity = launch();
        assertTrue(activity instanceof TypeSelectActivity);
        assertTrue(activity.findViewById(R.id.layoutNordeVik).isShown());
        assertTrue(activity.findViewById(R.id.layoutBigTurn).isShown());
        for (int[] status : new int[][]{{R.id.tvNordeVikStatus, R.id.ivNordeVikStatus}, {R.id.tvBigTurnStatus, R.id.ivBigTurnStatus}}) {
            assertEquals(application.getString(R.string.NoConnect), ((TextView) activity.findViewById(status[0])).getText().toString());
            assertEquals(R.drawable.ic_unconnect, shadowOf(((ImageView) activity.findViewById(status[1])).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void launcherOpensScreensAboutAndGuideAndFollowsConnect() throws Exception {
        new AxisTurntable("C0:11:22:33:44:01").advertise();
        Activity home = launch();
        home.findViewById(R.id.layoutNordeVik).performClick();
        // The axis card starts NewActivity with type 1 and the big-turntable card with type 2.
        assertEquals(1, nextNewActivityType());
        home.findViewById(R.id.layoutBigTurn).performClick();
        assertEquals(2, nextNewActivityType());
        home.findViewById(R.id.layoutBigTurnStatus).performClick();
        // Status rows open the scan screen inside AgentActivity, each with its own device type.
        assertScan(shadowOf(application).getNextStartedActivity(), BleDeviceType.BIG_TURN);

        home.findViewById(R.id.layoutNordeVikStatus).performClick();
        // peek, unlike get, leaves the intent queued, so openNext below can still start the scan
        // screen.
        assertScan(shadowOf(application).peekNextStartedActivity(), BleDeviceType.AXIS_TURN);
        AgentActivity scan = openNext();
        idle(1000);
        ((RecyclerView) scan.findViewById(R.id.rvScanedDevice)).getChildAt(0).performClick();
        // Tapping the scanned axis turntable connects it, finishes the scan screen and turns only
        // the axis status to Connected.
        idle(1000);
        assertTrue(scan.isFinishing());
        assertStatus(home, R.id.tvNordeVikStatus, R.id.ivNordeVikStatus, R.string.Connected, R.drawable.ic_connected);
        assertStatus(home, R.id.tvBigTurnStatus, R.id.ivBigTurnStatus, R.string.NoConnect, R.drawable.ic_unconnect);

        home.findViewById(R.id.btnAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
        // A tap inside the dialog frame keeps it open; btnClose or a tap on the surrounding root
        // view closes it.
        about.findViewById(R.id.dialogFrame).performClick();
        assertTrue(about.isShowing());
        // The agreement link opens a tutorial page titled UserAgreement with tutorial_1.txt as its
        // content.
        about.findViewById(R.id.tvUserAgreement).performClick();
        TutorialActivity page = openNext();
        assertPage(page, R.string.UserAgreement, "tutorial_1.txt");
        about.findViewById(R.id.btnClose).performClick();
        assertFalse(about.isShowing());
        home.findViewById(R.id.btnAbout).performClick();
        about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.rootView).performClick();
        assertFalse(about.isShowing());

        // The question icon opens the same page type with the operation guide and tutorial_3.txt;
        // its back button finishes it.
        home.findViewById(R.id.ivQuestion).performClick();
        page = openNext();
        assertPage(page, R.string.OperationGuide, "tutorial_3.txt");
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());
    }

    /**
     * Consumes the next started intent, checks it targets NewActivity and returns its type extra,
     * or 0 when the extra is missing.
     */
    private int nextNewActivityType() {
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(NewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("type", 0);
    }

    private static void assertScan(Intent intent, BleDeviceType type) {
        assertEquals(AgentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BleScanFragment.class.getName(), intent.getStringExtra("KEY_FRAGMENT"));
        assertEquals(type.ordinal(), intent.getBundleExtra("KEY_ARGS").getInt("KEY_DEVICE_TYPE"));
    }

    private void assertStatus(Activity home, int text, int icon, int textRes, int iconRes) {
        assertEquals(application.getString(textRes), ((TextView) home.findViewById(text)).getText().toString());
        assertEquals(iconRes, shadowOf(((ImageView) home.findViewById(icon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Reads the whole asset as UTF-8 and requires the content view to show it unchanged, under the
     * expected title.
     */
    private void assertPage(Activity page, int title, String asset) throws Exception {
        assertEquals(application.getString(title), ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = application.getAssets().open(asset)) {
            in.transferTo(out);
        }
        assertEquals(out.toString("UTF-8"), ((TextView) page.findViewById(R.id.tvContent)).getText().toString());
    }
}

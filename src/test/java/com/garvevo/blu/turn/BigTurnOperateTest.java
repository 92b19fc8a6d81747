/*
 * Drives the big-turntable control screen end to end against a BigTurntable peer that records
 * every command it receives. openBigScreen saves and advertises the peer once per test, then opens
 * the screen from the entry card. The tests wait with idleUntil for the automatic connection, then
 * tap controls or call applySpeed and check both the views and peer.received. The command log is
 * compared by exact order, so every tap or speed change in a test adds exactly one expected
 * string.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.ble.handle.BigTurnBleHandle;
import com.garvevo.blu.turn.widget.BigTurnView;
import com.garvevo.common.base.activity.AgentActivity;
import com.garvevo.stub.BigTurntable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.nordevik.detail.BigTurnFragment;
import app.nordevik.detail.BleScanFragment;
import app.ui.dialog.ConfirmDialog;
import app.util.DeviceStore;
import app.viewmodel.ConnectionViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BigTurnOperateTest extends AppTestBase {
    private static final String NAME = "REVO_MT500_01";
    private static final String MAC = "C0:11:22:33:44:02";
    /**
     * Created by the first openBigScreen call and reused by later ones; JUnit builds a new test
     * instance per method, so each test starts with none.
     */
    private BigTurntable peer;
    /**
     * The entry screen launched with the peer; later openBigScreen calls tap its card again
     * instead of relaunching.
     */
    private Activity entry;

    @Test
    public void operatesTheBigTurntable() {
        // Before connecting, every control is disabled and the name shows NoConnect; the screen
        // then connects to the saved device by itself, which idleUntil below waits for.
        BigTurnFragment f = openBigScreen();
        assertEquals(application.getString(R.string.NoConnect), f.nameText.getText().toString());
        assertFalse(f.macText.isShown() || f.connStatusText.isShown());
        assertFalse(f.startButton.isEnabled() || f.leftRotateLayout.isEnabled() || f.rightRotateLayout.isEnabled()
                || f.muteSwitch.isEnabled() || f.speedSeekBar.isEnabled());
        assertEquals(R.drawable.ic_switch_disable, image(f.muteSwitch));

        idleUntil(() -> f.macText.isShown(), 3000);
        assertTrue(peer.isConnected());
        // Once connected, no LE scan callback remains registered, so the scan that found the peer
        // has been stopped.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(Arrays.asList(NAME, MAC), Arrays.asList(f.nameText.getText().toString(), f.macText.getText().toString()));
        assertTrue(f.connStatusText.isShown() && f.startButton.isEnabled() && f.leftRotateLayout.isEnabled()
                && f.rightRotateLayout.isEnabled() && f.muteSwitch.isEnabled());
        // A fresh connection starts clockwise, with the right-rotate label highlighted and the
        // mute switch off.
        assertTrue(f.clockwise && f.rightRotateText.isActivated() && !f.leftRotateText.isActivated());
        assertEquals(R.drawable.ic_switch_off, image(f.muteSwitch));
        // The speed bar is still disabled when the other controls enable; 500 ms of idling is
        // enough for it to follow.
        assertFalse(f.speedSeekBar.isEnabled());
        idle(500);
        assertTrue(f.speedSeekBar.isEnabled());
        // The bar spans 35 to 90 seconds per turn and starts at 35.
        assertEquals(Arrays.asList(35, 90, 35), Arrays.asList(f.speedSeekBar.rangeMin, f.speedSeekBar.rangeMax, f.speedSeekBar.getProgress()));

        BigTurnView.BigTurnScaleView scale = f.bigTurnView.scaleView;
        // Tapping leftRotateLayout keeps the clockwise state and sends CT+SETDIR(0); tapping
        // rightRotateLayout then switches direction, highlights the left icons and sends
        // CT+SETDIR(1).
        f.leftRotateLayout.performClick();
        assertTrue(f.rightRotateText.isActivated() && f.rightRotateIcon.isActivated() && !f.leftRotateIcon.isActivated());
        assertTrue(scale.forward);
        f.rightRotateLayout.performClick();
        assertTrue(f.leftRotateText.isActivated() && f.leftRotateIcon.isActivated() && !f.rightRotateIcon.isActivated());
        assertFalse(scale.forward || f.clockwise);

        // Inverse bar: releasing at its left end chooses 90 s per turn.
        SeekBar bar = f.speedSeekBar.seekBar;
        touch(f.speedSeekBar, bar.getLeft() + bar.getPaddingLeft(), bar.getTop() + bar.getHeight() / 2f);
        idle(10);
        // The release stores "90" and slows the scale to 3, the same result applySpeed gives for
        // 90 in the next test, and sends CT+SETSPEED(127).
        assertEquals("90", DeviceStore.getPref("bigTurn_rotationSpeed", null));
        assertEquals(3f, scale.speed, 0.001f);

        f.startButton.performClick();
        assertEquals(application.getString(R.string.Stop), f.startButton.getText().toString());
        // Start sends CT+START(1,0,0,0,0,0) and runs the scale backwards, matching the direction
        // chosen above.
        assertTrue(scale.running && !scale.forward);
        idle(200);
        // While running the offset moves; after CT+SETSTOP() it must not move at all, hence the
        // zero tolerance.
        assertTrue(scale.offset > 0);
        f.startButton.performClick();
        assertEquals(application.getString(R.string.Start), f.startButton.getText().toString());
        float stopped = scale.offset;
        idle(200);
        assertEquals(stopped, scale.offset, 0f);
        assertFalse(scale.running || peer.running);

        // Each mute tap flips the icon, shows a toast and sends CT+SPKMUTE with 1 or 0; peer.muted
        // follows the last one.
        f.muteSwitch.performClick();
        assertEquals(R.drawable.ic_switch_on, image(f.muteSwitch));
        assertEquals(application.getString(R.string.SilentModeOn), ShadowToast.getTextOfLatestToast());
        assertTrue(peer.muted);
        f.muteSwitch.performClick();
        assertEquals(R.drawable.ic_switch_off, image(f.muteSwitch));
        assertEquals(application.getString(R.string.SilentModeOff), ShadowToast.getTextOfLatestToast());

        // The peer's full log in order: one command per action above and none from connecting.
        assertEquals(Arrays.asList("CT+SETDIR(0);", "CT+SETDIR(1);", "CT+SETSPEED(127);", "CT+START(1,0,0,0,0,0);",
                "CT+SETSTOP();", "CT+SPKMUTE(1);", "CT+SPKMUTE(0);"), peer.received);
    }

    @Test
    public void speedMapsOntoGradeAndScaleSpeedClamped() {
        BigTurnFragment f = openBigScreen();
        idleUntil(() -> f.macText.isShown(), 3000);
        // Each row is {seconds, expected grade, expected scale speed}. Within 35..90 the scale
        // speed falls linearly from 6 to 3: for 62 it is 6 − 3·27/55 = 3 + 84/55 ≈ 4.53. Grades
        // run from 1 at 35 to 127 at 90, with 62 giving 62. Inputs 20 and 100 are clamped to the
        // ends, yet the raw value is what gets stored.
        float[][] cases = {{35, 1, 6}, {62, 62, 3 + 84f / 55}, {90, 127, 3}, {20, 1, 6}, {100, 127, 3}};
        for (float[] c : cases) {
            f.applySpeed((int) c[0]);
            // Only the latest command is checked here; the size check after the loop proves each
            // applySpeed sent exactly one and that connecting sent none.
            assertEquals("CT+SETSPEED(" + (int) c[1] + ");", peer.received.get(peer.received.size() - 1));
            assertEquals(String.valueOf((int) c[0]), DeviceStore.getPref("bigTurn_rotationSpeed", null));
            assertEquals(c[2], f.bigTurnView.scaleView.speed, 0.001f);
        }
        assertEquals(cases.length, peer.received.size());
    }

    @Test
    public void resultsReachConnectionViewModelByPendingCommand() {
        // The view model is never handed to the handle, yet it receives the handle's results, so
        // both reach shared state; the handle itself is built with null.
        ConnectionViewModel vm = new ConnectionViewModel();
        BigTurnBleHandle handle = new BigTurnBleHandle(null);
        // A result with no command pending leaves all three states unset; idle(0) runs queued
        // main-looper work before each read.
        handle.handleResult("OK;");
        idle(0);
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(vm.speedSetState.getValue(), vm.stoppedState.getValue(), vm.startedState.getValue()));
        handle.setSpeedGrade(64);
        handle.handleResult("OK;");
        idle(0);
        assertEquals(true, vm.speedSetState.getValue());
        // A second result after setSpeedGrade still goes to speedSetState, so the first result
        // does not clear the pending command.
        handle.handleResult("ERR;");
        idle(0);
        assertEquals(false, vm.speedSetState.getValue());
        handle.stop();
        handle.handleResult("OK;");
        idle(0);
        assertEquals(true, vm.stoppedState.getValue());
        // A failed start sets only startedState to false and leaves the earlier stoppedState true.
        handle.start(BigTurnBleHandle.Direction.clockwise);
        handle.handleResult("ERR;");
        idle(0);
        assertEquals(false, vm.startedState.getValue());
        assertEquals(true, vm.stoppedState.getValue());
    }

    @Test
    public void connectionLossRowBackAndLeaving() {
        // Statuses 133 and 0 each drop a running connection and expect different dialogs; -1 skips
        // the drop and only checks leaving while running. The peer lives across rounds, so each
        // later round reconnects to it.
        for (int status : new int[]{133, 0, -1}) {
            BigTurnFragment f = openBigScreen();
            idleUntil(() -> f.macText.isShown(), 3000);
            idle(500);
            f.startButton.performClick();
            BigTurnView.BigTurnScaleView scale = f.bigTurnView.scaleView;
            assertTrue(scale.running);
            if (status >= 0) {
                peer.drop(status);
                idle(100); // the tap's layout pass holds plain messages until the next frame
                // A drop returns the screen to its unconnected look, stops the run and zeroes the
                // scale's offset, besides showing a dialog.
                assertEquals(application.getString(R.string.NoConnect), f.nameText.getText().toString());
                assertFalse(f.macText.isShown() || f.startButton.isEnabled() || f.leftRotateLayout.isEnabled()
                        || f.muteSwitch.isEnabled() || f.speedSeekBar.isEnabled() || f.rightRotateText.isActivated());
                assertEquals(R.drawable.ic_switch_disable, image(f.muteSwitch));
                assertEquals(application.getString(R.string.Start), f.startButton.getText().toString());
                assertFalse(f.running || scale.running);
                assertEquals(0f, scale.offset, 0f);
                ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // Status 133 gives a titled DeviceDisconnect dialog with TipDisconnectTipBig;
                // status 0 gives an untitled ConnectFailed one.
                String title = status == 133 ? application.getString(R.string.DeviceDisconnect) : null;
                String message = application.getString(status == 133 ? R.string.TipDisconnectTipBig : R.string.ConnectFailed);
                assertEquals(Arrays.asList(title, message), Arrays.asList(dialog.titleView.isShown()
                        ? dialog.titleView.getText().toString() : null, dialog.messageView.getText().toString()));
                // Both the dialog's confirm button and a tap on the current-device row open the
                // scan screen filtered to BIG_TURN.
                dialog.positiveButton.performClick();
                assertOpensBigScan();
                f.currentDeviceLayout.performClick();
                assertOpensBigScan();
            }
            // Leaving finishes the activity; afterwards the scale is stopped and its offset holds
            // still over 200 ms, even in the -1 round where it was running.
            f.backButton.performClick();
            assertTrue(f.requireActivity().isFinishing());
            closeFinished();
            assertFalse(scale.running);
            float left = scale.offset;
            idle(200);
            assertEquals(left, scale.offset, 0f);
        }
        // Opened and left at once, without waiting for the connection.
        openBigScreen().backButton.performClick();
        closeFinished();
        idle(600); // the screen's delayed scan went with it
    }

    /** Saves the stand-in as a known device, puts it in range and opens the screen from the entry card. */
    private BigTurnFragment openBigScreen() {
        // The set-up runs only while no peer exists, so once per test; later calls go straight to
        // the tap, reusing the same peer and entry screen.
        if (peer == null) {
            DeviceStore.saveDevice(new BleDeviceInfo(NAME, MAC));
            peer = new BigTurntable(NAME, MAC);
            peer.advertise();
            entry = launch();
        }
        // Every call taps the card again, so each round gets a new control screen.
        entry.findViewById(R.id.layoutBigTurn).performClick();
        NewActivity screen = openNext();
        return screen.bigTurnFragment;
    }

    private void assertOpensBigScan() {
        // getNextStartedActivity consumes the intent, so each call checks the next screen started
        // after its tap.
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BleScanFragment.class.getName(), intent.getStringExtra("KEY_FRAGMENT"));
        assertEquals(BleDeviceType.BIG_TURN.ordinal(), intent.getBundleExtra("KEY_ARGS").getInt("KEY_DEVICE_TYPE"));
    }

    /**
     * Checks before each step and idles in 10 ms steps; it throws only once t passes maxMs, so
     * maxMs 3000 allows 301 steps, 3010 ms of idling.
     */
    private void idleUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; !condition.getAsBoolean(); t += 10) {
            if (t > maxMs) {
                throw new AssertionError("timed out");
            }
            idle(10);
        }
    }

    /**
     * A down and an up at the same point and time make a tap at (x, y) in the view's coordinates;
     * each event is recycled right after dispatch.
     */
    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Returns the resource id the drawable was created from, as Robolectric records it, so icons
     * can be compared by id.
     */
    private static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}

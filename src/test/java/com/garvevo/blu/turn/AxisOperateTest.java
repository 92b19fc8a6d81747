/*
 * Drives the axis turntable screen end to end against an AxisTurntable peer: connecting, the
 * command strings written to the peer, the inverted speed bar, the pitch arc view, the wait for
 * write acknowledgements, lost-connection dialogs and navigation. Tests dispatch real touch events
 * to the widgets and check both what the peer received and what DeviceStore saved. A reflective
 * helper compares LiveData versions before and after a call to find which view-model states a
 * callback sets. openScreen launches the entry screen once per test and reopens the axis screen
 * from its card.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LiveData;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.widget.CustomSeekBar;
import com.garvevo.blu.turn.widget.PitchAngleView;
import com.garvevo.common.base.activity.AgentActivity;
import com.garvevo.stub.AxisTurntable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import app.nordevik.detail.BleScanFragment;
import app.nordevik.detail.NordeVikAdvanceFragment;
import app.ui.dialog.ConfirmDialog;
import app.util.DeviceStore;
import app.viewmodel.TurnStatusViewModel;
import ble.device.TiltState;
import ble.device.ToggleValue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AxisOperateTest extends AppTestBase {
    private static final String MAC = "C0:11:22:33:44:01";
    /**
     * JUnit makes a new test instance per method, so this starts null in every test and openScreen
     * launches the entry screen once.
     */
    private Activity entry;

    @Test
    public void controlsTheAxisTurntable() {
        AxisTurntable peer = new AxisTurntable(MAC);
        // The peer reports tilt 12; the view then holds -12, because the pitch view stores the
        // negated angle.
        peer.tilt = 12;
        peer.advertise();
        NewActivity screen = openScreen();
        View root = screen.findViewById(R.id.fragmentContainer);
        TextView start = screen.findViewById(R.id.btnStart);
        CustomSeekBar speed = screen.findViewById(R.id.sbTurnSpeed);
        PitchAngleView pitch = screen.findViewById(R.id.sbPitchAngle);
        // Checked before any idle, while the connection has not yet been made.
        assertEquals(Arrays.asList("Back", "Advanced", "Not connected", "Reset", "Start"), texts(root));
        assertFalse(start.isEnabled());

        // Two seconds covers connecting and enabling notifications; the app then queries speed
        // before tilt, in that order.
        idle(2000);
        assertTrue(peer.notifying);
        assertEquals(Arrays.asList("+QT,TURNSPEED;", "+QR,TILTVALUE;"), peer.received);
        assertEquals(Arrays.asList("Back", "Advanced", AxisTurntable.NAME, MAC, "Connected", "30s/r", "Reset", "Start"), texts(root));
        assertEquals(AxisTurntable.NAME, DeviceStore.getPref("devName", null));
        assertEquals(MAC, DeviceStore.getPref("devNum", null));
        // Range 15 to 90 seconds per turn, with the peer's 30 as the starting value.
        assertEquals(Arrays.asList(15, 90, 30), Arrays.asList(speed.rangeMin, speed.rangeMax, speed.getProgress()));
        assertTrue(pitch.isEnabled());
        assertEquals(-12f, pitch.angle, 0);

        // inverted bar: its right end is the fewest seconds per turn
        slide(speed, speed.getWidth() / 2f, speed.getWidth() - 1);
        // With the inverted bar, seek max is 90 - 15 = 75 and value 30 sits at seek progress 60;
        // sliding to the right end gives seek progress 75, which maps back to the range minimum
        // 15.
        assertEquals("+CT,TURNSPEED=15;", last(peer));
        assertEquals("15", DeviceStore.getPref("nordeVik_rotationSpeed", null));
        assertEquals(15, peer.speed);

        // Dragging to a stored angle of 20 reports -20 to the listener, and that negated value is
        // what is written, saved and applied to the peer.
        dragPitch(pitch, 20);
        assertEquals("+CR,TILTVALUE=-20.0;", last(peer));
        assertEquals("-20.0", DeviceStore.getPref("pitchAngle", null));
        assertEquals(-20f, peer.tilt, 0);

        // The 20 ms lets the peer acknowledge the previous write;
        // commandsWaitForTheLastWriteToBeAcknowledged shows a tap made before that sends nothing.
        idle(20);
        start.performClick();
        assertEquals("Stop", start.getText().toString());
        assertEquals("+CT,TURNCONTINUE=-1;", last(peer));
        idle(20);
        start.performClick();
        assertEquals("Start", start.getText().toString());
        assertEquals("+CT,STOP;", last(peer));
        assertFalse(peer.running);

        idle(20);
        // A start or stop from the peer's own buttons flips the label with no tap on the screen.
        peer.pressStart();
        idle(20);
        assertEquals("Stop", start.getText().toString());
        peer.pressStop();
        idle(20);
        assertEquals("Start", start.getText().toString());
        // A tilt from the peer lands negated in the view (-5) and saved as the peer's value "5.0".
        peer.turnTilt(5);
        idle(20);
        assertEquals(-5f, pitch.angle, 0);
        assertEquals("5.0", DeviceStore.getPref("pitchAngle", null));
    }

    @Test
    public void viewModelRoutesEachCallbackToItsState() {
        TurnStatusViewModel vm = new TurnStatusViewModel();
        // routed returns the comma-joined names of the LiveData fields whose version moved, so a
        // single name means that callback touched exactly one state.
        assertEquals("turnContinueState", routed(vm, v -> v.onTurnContinue(1)));
        assertEquals(1, (int) vm.turnContinueState.getValue());
        assertEquals("turnStoppedState", routed(vm, v -> v.onTurnStopped()));
        assertTrue(vm.turnStoppedState.getValue());
        // 14.6, 89.5 and -2.5 come out as 15, 90 and -2, which matches rounding halves upward as
        // Math.round does.
        assertEquals("turnSpeedState", routed(vm, v -> v.onTurnSpeed(true, 14.6f, 89.5f, -2.5f)));
        TiltState step = vm.turnSpeedState.getValue();
        assertEquals(Arrays.asList(true, 15f, 90f, -2f), Arrays.asList(step.enabled, step.valueX, step.valueY, step.valueZ));
        assertEquals("tiltReadState", routed(vm, v -> v.onTiltRead(true, 7.5f)));
        ToggleValue time = vm.tiltReadState.getValue();
        assertEquals(Arrays.asList(true, 7.5f), Arrays.asList(time.enabled, time.value));
        assertEquals("tiltValueState", routed(vm, v -> v.onTiltValue(3.5f)));
        assertEquals(3.5f, vm.tiltValueState.getValue(), 0);
        // Null arguments still raise their events.
        assertEquals("writtenSignal", routed(vm, v -> v.onDataWritten(null)));
        assertEquals("connectFailedEvent", routed(vm, v -> v.onConnectFailed(null)));
        assertEquals("disconnectEvent", routed(vm, v -> v.onDeviceRemoved(null)));
        assertEquals("startedState", routed(vm, v -> v.onStarted(true)));
        assertEquals("speedChangedState", routed(vm, v -> v.onSpeedChanged(true)));
        assertEquals("speedSetState", routed(vm, v -> v.onSpeedSet(true)));
        assertEquals("singleValueState", routed(vm, v -> v.onSingleValue(true, 1)));
        assertEquals("turnStartedState", routed(vm, v -> v.onTurnStarted(true)));
        assertEquals("zeroOffsetState", routed(vm, v -> v.onZeroOffset(true, 1, 2, 3)));
        assertEquals("zeroedState", routed(vm, v -> v.onZeroed(true)));
        assertEquals("zeroOffsetSetState", routed(vm, v -> v.onZeroOffsetSet(true, 1, 2, 3)));
        assertEquals("tiltedState", routed(vm, v -> v.onTilted(true)));
        assertEquals("stopAckState", routed(vm, v -> v.onStopAck(true)));
        assertEquals("zeroSetState", routed(vm, v -> v.onZeroSet(true)));
        assertEquals("tiltSetState", routed(vm, v -> v.onTiltSet(true)));
        // An empty result shows onVersion sets none of the view model's public states.
        assertEquals("", routed(vm, v -> v.onVersion(true, "V1")));
        assertEquals("savedState", routed(vm, v -> v.onSaved(true)));
        assertEquals("returnedState", routed(vm, v -> v.onReturned(true)));
        assertEquals("mutedState", routed(vm, v -> v.onMuted(true)));
        assertEquals("lockedState", routed(vm, v -> v.onLocked(true)));
        assertEquals("anglesState", routed(vm, v -> v.onAngles(true, 1, 2)));
    }

    @Test
    public void speedBarIsInvertedWithinItsRange() {
        CustomSeekBar bar = new CustomSeekBar(application);
        // A fresh bar stays disabled until setRangeValue gives it a range.
        assertFalse(bar.seekBar.isEnabled());
        bar.setInverse(true);
        bar.setRangeValue(15, 90);
        assertTrue(bar.seekBar.isEnabled());
        bar.setProgress(30);
        // Seek max is 90 - 15 = 75; inverted, value 30 sits at 75 - (30 - 15) = 60 while
        // getProgress still reports 30.
        assertEquals(Arrays.asList(75, 60, 30), Arrays.asList(bar.seekBar.getMax(), bar.seekBar.getProgress(), bar.getProgress()));
        // Values outside 15..90 are ignored, so the bar keeps 30.
        bar.setProgress(14);
        bar.setProgress(91);
        assertEquals(30, bar.getProgress());
        bar.setProgress(90);
        // Inverted, the range maximum 90 sits at the left end, seek progress 0.
        assertEquals(0, bar.seekBar.getProgress());
        bar.setInverse(false);
        bar.setProgress(30);
        // Not inverted, value 30 maps straight to 30 - 15 = 15.
        assertEquals(Arrays.asList(15, 30), Arrays.asList(bar.seekBar.getProgress(), bar.getProgress()));
    }

    @Test
    public void pitchViewNegatesItsAngleAndClampsAtThirty() {
        // A bare host activity gives the view a real layout; it is not in the base class's list,
        // so the finally block must destroy it.
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        try {
            PitchAngleView pitch = new PitchAngleView(host.get());
            host.get().setContentView(pitch);
            List<Float> chosen = new ArrayList<>();
            pitch.setOnAngleChangeListener(chosen::add);
            pitch.setEnabled(true);
            // Lets layout run, so the knob and arc positions that dragPitch reads are set.
            idle(20);
            pitch.setAngle(10);
            assertEquals(-10f, pitch.angle, 0);
            idle(20);
            dragPitch(pitch, 20);
            idle(20);
            // 50 clamps to a stored 30, reported as -30; -50 clamps to -30, reported as 30.
            dragPitch(pitch, 50);
            idle(20);
            dragPitch(pitch, -50);
            assertEquals(Arrays.asList(-20f, -30f, 30f), chosen);
            idle(20);
            // A disabled view ignores the drag: no value is reported and the stored angle stays at
            // -30.
            pitch.setEnabled(false);
            dragPitch(pitch, 0);
            assertEquals(3, chosen.size());
            assertEquals(-30f, pitch.angle, 0);
        } finally {
            host.pause().stop().destroy();
        }
    }

    @Test
    public void commandsWaitForTheLastWriteToBeAcknowledged() {
        AxisTurntable peer = new AxisTurntable(MAC);
        peer.tilt = 12;
        peer.advertise();
        NewActivity screen = openScreen();
        idle(2000);
        TextView start = screen.findViewById(R.id.btnStart);
        PitchAngleView pitch = screen.findViewById(R.id.sbPitchAngle);
        List<String> before = new ArrayList<>(peer.received);

        // Start, Start again and Reset come with no idle between them: only the first write goes
        // out, yet the label returns to Start and the pitch view shows 0.
        start.performClick();
        start.performClick();
        assertEquals(-12f, pitch.angle, 0);
        screen.findViewById(R.id.btnReset).performClick();
        assertEquals("Start", start.getText().toString());
        assertEquals(0f, pitch.angle, 0);
        before.add("+CT,TURNCONTINUE=-1;");
        assertEquals(before, peer.received);

        idle(20);
        // After the 20 ms acknowledgement wait, Reset writes a tilt of 1.0 within 280 ms and then
        // 0.0 between 280 and 300 ms, saving "0.0".
        screen.findViewById(R.id.btnReset).performClick();
        before.add("+CR,TILTVALUE=1.0;");
        idle(280);
        assertEquals(before, peer.received);
        idle(20);
        before.add("+CR,TILTVALUE=0.0;");
        assertEquals(before, peer.received);
        assertEquals("0.0", DeviceStore.getPref("pitchAngle", null));
    }

    @Test
    public void lostConnectionAsksToReconnect() {
        AxisTurntable peer = new AxisTurntable(MAC);
        peer.advertise();
        // Status 133 brings up the disconnect message and status 0 the connect-failed one; each
        // round opens a fresh screen from the same entry screen.
        for (int status : new int[]{133, 0}) {
            NewActivity screen = openScreen();
            idle(2000);
            assertTrue(peer.isConnected());
            // Start is tapped before the drop, and the check below that its label reads Start
            // again shows the drop clears the running state.
            screen.findViewById(R.id.btnStart).performClick();
            peer.drop(status);
            idle(20);
            View root = screen.findViewById(R.id.fragmentContainer);
            assertEquals(Arrays.asList("Back", "Advanced", "Not connected", "Reset", "Start"), texts(root));
            assertFalse(screen.findViewById(R.id.btnReset).isEnabled());
            assertFalse(((CustomSeekBar) screen.findViewById(R.id.sbTurnSpeed)).isEnabled());
            assertFalse(screen.findViewById(R.id.sbPitchAngle).isEnabled());
            ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
            String said = application.getString(status == 133 ? R.string.DeviceDisconnect : R.string.ConnectFailed);
            assertTrue(texts(dialog.getWindow().getDecorView()).contains(said));
            // The dialog's positive button sends the user to the scan screen for the axis device
            // type.
            dialog.positiveButton.performClick();
            assertScanScreen(shadowOf(application).getNextStartedActivity());
            // Finishing lets the next round's open destroy this screen first.
            screen.finish();
        }
    }

    @Test
    public void deviceRowAdvanceAndBackNavigate() {
        NewActivity screen = openScreen();
        screen.findViewById(R.id.layoutCurDevice).performClick();
        assertScanScreen(shadowOf(application).getNextStartedActivity());
        screen.findViewById(R.id.btnAdvance).performClick();
        Intent advance = shadowOf(application).getNextStartedActivity();
        assertEquals(NordeVikAdvanceFragment.class.getName(), advance.getStringExtra("KEY_FRAGMENT"));
        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
        closeFinished();
        idle(600); // the screen's delayed scan went with it
    }

    /** Opens the axis screen from the entry screen's card, with the turntable saved as a known device. */
    private NewActivity openScreen() {
        if (entry == null) {
            // The device is saved before launch, so the entry screen starts with it already known.
            DeviceStore.saveDevice(new BleDeviceInfo(AxisTurntable.NAME, MAC));
            entry = launch();
        }
        entry.findViewById(R.id.layoutNordeVik).performClick();
        return openNext();
    }

    private static void assertScanScreen(Intent intent) {
        // The scan screen opens as AgentActivity hosting the fragment named in KEY_FRAGMENT, with
        // the device type passed as an enum ordinal in the KEY_ARGS bundle.
        assertEquals(AgentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(BleScanFragment.class.getName(), intent.getStringExtra("KEY_FRAGMENT"));
        assertEquals(BleDeviceType.AXIS_TURN.ordinal(), intent.getBundleExtra("KEY_ARGS").getInt("KEY_DEVICE_TYPE"));
    }

    private static String last(AxisTurntable peer) {
        return peer.received.get(peer.received.size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view the event is dispatched to; the event is recycled
        // once dispatch returns.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses the bar at one x, slides to another and lets go. */
    private static void slide(CustomSeekBar bar, float from, float to) {
        // seekBar's top is relative to the bar that contains it, so y is the seek bar's vertical
        // middle in the bar's own coordinates, where the events are sent.
        float y = bar.seekBar.getTop() + bar.seekBar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, from, y);
        touch(bar, MotionEvent.ACTION_MOVE, to, y);
        touch(bar, MotionEvent.ACTION_UP, to, y);
    }

    /** Drags the knob along the arc to where the view's own (stored) angle is the given one. */
    private static void dragPitch(PitchAngleView pitch, double degrees) {
        View knob = pitch.seekBarImage;
        float x = (knob.getLeft() + knob.getRight()) / 2f;
        float y = (knob.getTop() + knob.getBottom()) / 2f;
        // This works out to centerX + half the knob's width + round(radius · sin(degrees)),
        // whatever the knob's current position; with radius 100 and 20°, that is 34 px right of
        // that base point.
        float to = x + Math.round(pitch.radius * Math.sin(Math.toRadians(degrees))) - (knob.getLeft() - pitch.centerX);
        touch(pitch.touchView, MotionEvent.ACTION_DOWN, x, y);
        touch(pitch.touchView, MotionEvent.ACTION_MOVE, to, y);
        touch(pitch.touchView, MotionEvent.ACTION_UP, to, y);
    }

    /** The names of the view model's states that the call set, after the main looper ran. */
    private String routed(TurnStatusViewModel vm, Consumer<TurnStatusViewModel> call) {
        try {
            // A LiveData's mVersion changes on every value it is given, so comparing it before and
            // after shows which states a call touched, even when the value is unchanged.
            Field version = LiveData.class.getDeclaredField("mVersion");
            version.setAccessible(true);
            List<Field> states = new ArrayList<>();
            List<Integer> versions = new ArrayList<>();
            // getFields covers only public fields, inherited ones included; private states are
            // never checked.
            for (Field f : vm.getClass().getFields()) {
                if (LiveData.class.isAssignableFrom(f.getType())) {
                    states.add(f);
                    versions.add(version.getInt(f.get(vm)));
                }
            }
            call.accept(vm);
            // Runs the main looper, so values posted from the callback count as set.
            idle(0);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < states.size(); i++) {
                if (version.getInt(states.get(i).get(vm)) != versions.get(i)) {
                    names.append(names.length() > 0 ? "," : "").append(states.get(i).getName());
                }
            }
            return names.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Provides a Robolectric base that clears process-wide app and LiveData state before each test and
 * sets up the conditions a phone would have: Bluetooth permissions granted, the adapter and BLE
 * on, GPS on. Activities open from intents, either the launcher's or the one the app last started.
 * Each controller is kept in a list, so finished screens are destroyed before the next open and
 * the rest are torn down after the test. Time moves only through idle(), which alternates short
 * main-looper steps with waits for the app's worker threads, so background results land at set
 * points between frames.
 */
package com.garvevo.blu.turn;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.stub.AxisTurntable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.axis.turn.event.TurnEvents;
import app.axis.turn.store.NordeVikAdvanceStore;
import app.ble.central.BleManager;
import app.nordevik.detail.NordeVikBaseFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would: permissions granted, Bluetooth and location on; activities that
 * the app starts are opened from the intents it sends. Resets the app's process-wide singletons
 * between tests, since Robolectric keeps static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application application;
    /**
     * Controllers in the order they were opened; closeAll walks it backwards so later screens are
     * destroyed before the ones beneath them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void radioOn() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Animation frames run only as idle() moves the clock, never by themselves.
        ShadowChoreographer.setPaused(true);
        // Nulls BleManager's private static instance so a test never sees the one an earlier test
        // left behind in the same process.
        Field instance = BleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Replaces the store's shared instance outright, dropping whatever an earlier test put in
        // it.
        NordeVikAdvanceStore.instance = new NordeVikAdvanceStore();
        // These are private androidx fields reached by name; if a library update renames one,
        // every test fails here with NoSuchFieldException.
        Field data = LiveData.class.getDeclaredField("mData");
        Field version = LiveData.class.getDeclaredField("mVersion");
        Field notSet = LiveData.class.getDeclaredField("NOT_SET");
        for (Field f : new Field[]{data, version, notSet}) {
            f.setAccessible(true);
        }
        // Treats every public field of TurnEvents as a LiveData and resets its value to NOT_SET
        // and its version to -1, the state a new LiveData starts in, so observers added in this
        // test are not handed a value posted in an earlier one.
        for (Field f : TurnEvents.class.getFields()) {
            data.set(f.get(null), notSet.get(null));
            version.setInt(f.get(null), -1);
        }
        // Covers both the newer Bluetooth runtime permissions and the older location ones, so
        // permission checks pass whichever SDK level the runner uses.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Adapter on, BLE feature present and GPS provider on together make up the radio and
        // location conditions a scan on a phone depends on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void closeAll() {
        // Reverse order tears down the newest screen first; setup() left each one resumed, so
        // pause, stop and destroy is the full lifecycle back down.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
    }

    /** Opens the activity that the intent names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        // Destroys screens that called finish() before this one is created, matching the order the
        // system uses.
        closeFinished();
        try {
            // The intent must name an explicit component; an implicit intent throws
            // NullPointerException here, and an unknown class fails the test.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            opened.add(controller);
            // idle(0) still runs a settle, a zero-length looper pass and another settle, so work
            // posted during setup has run before the activity is returned.
            idle(0);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys the activities that finished, as the system would. */
    protected void closeFinished() {
        // Iterates a copy because matching controllers are removed from the list inside the loop.
        for (ActivityController<?> controller : new ArrayList<>(opened)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                opened.remove(controller);
            }
        }
    }

    /** Opens the activity that the app asked for last. */
    protected <T extends Activity> T openNext() {
        // Takes the intent off the shadow's queue, so calling again does not return the same one.
        Intent intent = shadowOf(application).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return open(intent);
    }

    /** Opens the manifest's launcher activity. */
    protected <T extends Activity> T launch() {
        // Null if the manifest declares no launcher activity, which makes open fail with
        // NullPointerException.
        return open(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /**
     * Lets this much time pass on the main looper, in 10 ms steps; before each step the app's
     * worker threads finish what they are doing, as they would long before a phone's next frame.
     */
    protected void idle(long millis) {
        // Steps of at most 10 ms: idle(25) advances 10, 10 and then 5 ms, settling before each and
        // once more at the end.
        long step = 0;
        do {
            settle();
            // Math.min caps the last step at the remainder, so the total advanced equals millis
            // exactly.
            ShadowLooper.idleMainLooper(Math.min(10, millis - step), TimeUnit.MILLISECONDS);
            step += 10;
        } while (step < millis);
        settle();
    }

    /**
     * Waits, up to 10 s of real time, until no worker thread of the app is running or waiting for
     * a lock, class loading or the preferences; a sleeping or scheduled thread counts as idle.
     */
    private static void settle() {
        // On reaching the limit it returns without failing; the next assertion sees whatever state
        // the threads reached.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                Thread.State state = t.getState();
                // Busy means another thread, not in a timed sleep and not finished, named like an
                // unnamed Thread or a SharedPreferences writer, or a Timer thread that is not in a
                // plain WAITING (an empty Timer queue waits that way); threads with other names
                // are ignored.
                busy |= t != Thread.currentThread() && state != Thread.State.TIMED_WAITING && state != Thread.State.TERMINATED
                        && (name.startsWith("Thread-") || name.startsWith("SharedPreferences")
                        || name.startsWith("Timer-") && state != Thread.State.WAITING);
            }
            if (!busy) {
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Connects an axis turntable stand-in as a user would: entry screen, scan screen, its row. */
    protected AxisTurntable connectAxis() {
        // The peer advertises before the app launches so the scan screen can find it; the test
        // then taps the first row of the results, so this must be the first device listed.
        AxisTurntable table = new AxisTurntable("11:22:33:44:55:66");
        table.advertise();
        Activity home = launch();
        home.findViewById(R.id.layoutNordeVikStatus).performClick();
        Activity scan = openNext();
        // One second of fake time lets scan results reach the list before its first row is tapped.
        idle(1000);
        ((RecyclerView) scan.findViewById(R.id.rvScanedDevice)).getChildAt(0).performClick();
        idle(1000);
        assertTrue(table.isConnected());
        return table;
    }

    /** With no turntable connected: Start and Reset are disabled, and a tap on Start runs nothing. */
    protected void assertStartAndResetOff(Activity screen) {
        TextView start = screen.findViewById(R.id.btnStart);
        assertFalse(start.isEnabled());
        assertFalse(screen.findViewById(R.id.btnReset).isEnabled());
        start.performClick();
        // 700 ms gives any delayed start the chance to run before checking that the label still
        // reads Start.
        idle(700);
        assertEquals(application.getString(R.string.Start), start.getText().toString());
        // A null timer field on the hosted fragment shows the tap created no run; the cast
        // requires a FragmentActivity whose container holds a NordeVikBaseFragment.
        assertNull(((NordeVikBaseFragment<?>) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).timer);
    }

    /** Lets fake time pass until the condition holds, within a real-time limit. */
    protected void waitFor(BooleanSupplier condition, long realMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + realMillis;
        // The condition is checked first, so one that already holds advances no time; each round
        // moves fake time 10 ms and sleeps 20 ms of real time for threads outside settle's rule.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
            Thread.sleep(20);
        }
    }

    /** The texts of every shown TextView under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view drops its whole subtree; empty TextViews are skipped, and a
        // parent's text comes before its children's.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}

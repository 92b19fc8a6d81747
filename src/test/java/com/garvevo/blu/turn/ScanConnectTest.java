/*
 * Tests the device scan screen against AxisTurntable and BigTurntable peers that advertise,
 * connect, drop with a status and record commands. Helpers open the scan screen from the entry
 * screen's axis status row or unfiltered, connect the one scanned device, find a list row by a
 * peer's MAC and check the latest confirm dialog. Each test checks what both the scan screen and
 * the entry screen show, and what DeviceStore holds afterwards.
 */
package com.garvevo.blu.turn;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.common.base.activity.AgentActivity;
import com.garvevo.stub.AxisTurntable;
import com.garvevo.stub.BigTurntable;
import com.garvevo.stub.TurntablePeer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.nordevik.detail.BleScanFragment;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.LoadingDialog;
import app.util.DeviceStore;
import app.util.ViewSpinner;
import app.viewmodel.BleDeviceListViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanConnectTest extends AppTestBase {
    private static final String MAC = "C0:11:22:33:44:01";

    @Test
    public void scanListsOnlyItsTypeAndConnectingSavesTheDevice() {
        AxisTurntable axis = new AxisTurntable(MAC);
        axis.advertise();
        // The big turntable advertises too, yet connect below expects exactly one row, so the axis
        // scan lists only its own type.
        new BigTurntable("REVO_MT500_01", "C0:11:22:33:44:02").advertise();
        Activity home = launch();
        Activity scan = connect(home);
        // The loading dialog used while connecting is hidden once the connection is up.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertFalse(loading.isShowing());
        assertTrue(axis.isConnected());
        // Connecting saves exactly one entry, the peer's name and MAC, and finishes the scan
        // screen.
        assertEquals(Collections.singletonList(new BleDeviceInfo(AxisTurntable.NAME, MAC)), DeviceStore.loadDevices());
        assertEquals(application.getString(R.string.Connected), ((TextView) home.findViewById(R.id.tvNordeVikStatus)).getText().toString());
        assertEquals(application.getString(R.string.NoConnect), ((TextView) home.findViewById(R.id.tvBigTurnStatus)).getText().toString());
        assertTrue(scan.isFinishing());

        scan = openScan(home);
        // On a new scan the connected device shows only under My Device, marked Connected, and not
        // again among scanned devices.
        RecyclerView mine = scan.findViewById(R.id.rvMyDevice);
        assertEquals(1, mine.getChildCount());
        assertEquals(Arrays.asList(AxisTurntable.NAME, MAC, application.getString(R.string.Connected)), texts(mine.getChildAt(0)));
        assertEquals(0, ((RecyclerView) scan.findViewById(R.id.rvScanedDevice)).getChildCount());
    }

    @Test
    public void scanStopsAfterThirtySecondsAndRefreshRestartsIt() {
        // The refresh icon spins for the whole 30 s scan: still at 29 s, stopped at 30 s, after
        // which the no-device layout shows.
        Activity scan = openScan(launch());
        View refresh = scan.findViewById(R.id.ivRefresh);
        assertTrue(ViewSpinner.isSpinning(refresh));
        idle(29000);
        assertTrue(ViewSpinner.isSpinning(refresh));
        idle(1000);
        assertFalse(ViewSpinner.isSpinning(refresh));
        assertTrue(scan.findViewById(R.id.layoutNoFoundDevice).isShown());
        // The peer comes into range only after the scan ended, so its row below proves the refresh
        // started a new scan.
        inRange(MAC);
        scan.findViewById(R.id.layoutRefresh).performClick();
        idle(200);
        assertTrue(ViewSpinner.isSpinning(refresh));
        assertFalse(scan.findViewById(R.id.layoutNoFoundDevice).isShown());
        // row uses only the peer's address, so a new AxisTurntable with the same MAC finds the
        // row.
        assertEquals(Arrays.asList(AxisTurntable.NAME, MAC), texts(row(scan, R.id.rvScanedDevice, new AxisTurntable(MAC))));
    }

    @Test
    public void deviceInfoShowsVersionAndDeleteForgetsTheDevice() {
        AxisTurntable axis = new AxisTurntable(MAC);
        axis.advertise();
        Activity home = launch();
        connect(home);
        Activity scan = openScan(home);
        ((RecyclerView) scan.findViewById(R.id.rvMyDevice)).getChildAt(0).findViewById(R.id.ivDeviceInfo).performClick();
        Activity info = openNext();
        idle(100);
        // The info screen asks the peer for its version and shows the version the peer holds.
        assertTrue(axis.received.contains("+QR,VERSION;"));
        assertEquals(AxisTurntable.NAME, ((TextView) info.findViewById(R.id.tvName)).getText().toString());
        assertEquals(MAC, ((TextView) info.findViewById(R.id.tvMac)).getText().toString());
        assertEquals(axis.version, ((TextView) info.findViewById(R.id.tvDeviceVersion)).getText().toString());

        // Disconnecting here also forgets the device: the store empties, the entry status returns
        // to NoConnect, My Device is GONE and the device is back among scanned rows.
        info.findViewById(R.id.btnDisconnect).performClick();
        idle(100);
        assertTrue(DeviceStore.loadDevices().isEmpty());
        assertFalse(axis.isConnected());
        assertEquals(application.getString(R.string.NoConnect), ((TextView) home.findViewById(R.id.tvNordeVikStatus)).getText().toString());
        assertTrue(info.isFinishing());
        assertEquals(View.GONE, scan.findViewById(R.id.layoutMyDevice).getVisibility());
        assertEquals(1, ((RecyclerView) scan.findViewById(R.id.rvScanedDevice)).getChildCount());
    }

    @Test
    public void lostConnectionsAreRoutedToTheirDialogs() {
        // Three peers in range: one with failDiscovery set, one with hasService off, and one left
        // as is.
        AxisTurntable failing = inRange("C0:11:22:33:44:03");
        failing.failDiscovery = true;
        AxisTurntable bare = inRange("C0:11:22:33:44:04");
        bare.hasService = false;
        AxisTurntable axis = inRange(MAC);
        Activity home = launch();
        Activity scan = openScan(home);
        // Letting the 30 s scan run out stops the spinner, so spinning again later shows that
        // confirming the dialog restarted the scan.
        idle(30000);
        View refresh = scan.findViewById(R.id.ivRefresh);
        assertFalse(ViewSpinner.isSpinning(refresh));
        // A failed discovery ends in the titled disconnect dialog with TipDisconnectTip.
        row(scan, R.id.rvScanedDevice, failing).performClick();
        idle(100);
        confirmDialog(R.string.DeviceDisconnect, R.string.TipDisconnectTip).positiveButton.performClick();
        idle(1000);
        assertTrue(ViewSpinner.isSpinning(refresh));

        // Without the service the peer is not left connected, the scan screen stays open and
        // nothing is saved.
        row(scan, R.id.rvScanedDevice, bare).performClick();
        idle(100);
        assertFalse(bare.isConnected());
        assertFalse(scan.isFinishing());
        assertTrue(DeviceStore.loadDevices().isEmpty());

        // Connecting finishes the scan screen, so a new one is opened before the drop; status 133
        // gives the titled tip and sets the entry status to NoConnect.
        row(scan, R.id.rvScanedDevice, axis).performClick();
        idle(100);
        scan = openScan(home);
        axis.drop(133);
        idle(100);
        confirmDialog(R.string.DeviceDisconnect, R.string.TipDisconnectTip);
        assertEquals(application.getString(R.string.NoConnect), ((TextView) home.findViewById(R.id.tvNordeVikStatus)).getText().toString());

        // Tapping the saved row under My Device starts a new attempt; a drop with status 0 then
        // gives the untitled ConnectFailed dialog.
        row(scan, R.id.rvMyDevice, axis).performClick();
        idle(100);
        scan = openScan(home);
        axis.drop(0);
        idle(100);
        confirmDialog(0, R.string.ConnectFailed);
    }

    @Test
    public void unfilteredScanReportsFailedAndLostConnections() {
        AxisTurntable axis = inRange(MAC);
        Activity home = launch();
        // Without a device type the scan screen still lists the axis turntable.
        Activity scan = openUnfiltered(home);
        row(scan, R.id.rvScanedDevice, axis).performClick();
        axis.drop(0); // the attempt fails before it connects
        idle(100);
        // The failed attempt has already hidden the progress dialog when ConnectFailed shows.
        assertFalse(((BleScanFragment) ((FragmentActivity) scan).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).progressDialog.isShowing());
        confirmDialog(0, R.string.ConnectFailed).positiveButton.performClick();
        idle(1000);
        // A second attempt, with the peer left alone, connects and finishes the screen.
        row(scan, R.id.rvScanedDevice, axis).performClick();
        idle(1000);
        assertTrue(scan.isFinishing());

        openUnfiltered(home);
        // A drop with 133 while the unfiltered screen is open gives the same titled tip as the
        // filtered screen.
        axis.drop(133);
        idle(100);
        confirmDialog(R.string.DeviceDisconnect, R.string.TipDisconnectTip);

        // left at once, while no scan runs (no location permission)
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AgentActivity.start(home, BleScanFragment.class);
        openNext().finish();
        closeFinished();
        idle(600); // the screen's delayed scan went with it
    }

    @Test
    public void stateTipsComeInOrderAndNoScanStartsUntilThePollClearsThem() throws Exception {
        inRange(MAC);
        String[] bluetooth = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Every condition the tips check starts out failing: both permission groups denied, the
        // adapter off and both location providers off.
        shadowOf(application).denyPermissions(bluetooth);
        shadowOf(application).denyPermissions(location);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowLocationManager locations = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity scan = openScan(launch());
        TextView tip = scan.findViewById(R.id.tvBleTip);
        RecyclerView scanned = scan.findViewById(R.id.rvScanedDevice);
        // Missing Bluetooth permission outranks every other tip, and nothing is scanned.
        assertEquals(application.getString(R.string.TipNoBlePermission), tip.getText().toString());
        assertEquals(0, scanned.getChildCount());
        // the forced scan asks before requesting location; Allow sends the request to the top activity
        confirmDialog(0, R.string.AllowLocTip, R.string.NotAllow, R.string.Allow).positiveButton.performClick();
        // The one request covers both a Bluetooth and a location permission.
        PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)));

        BleDeviceListViewModel viewModel = ((BleScanFragment) ((FragmentActivity) scan).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).viewModel;
        // buildErrorMessage checks in order Bluetooth permission, location permission, adapter on,
        // then location on; granting one group at a time walks that order.
        shadowOf(application).grantPermissions(bluetooth);
        assertEquals(application.getString(R.string.TipNoLocPermission), viewModel.buildErrorMessage(scan));
        shadowOf(application).grantPermissions(location);
        assertEquals(application.getString(R.string.TipBleNotOpen), viewModel.buildErrorMessage(scan));
        idle(0);
        // all PERMISSION_GRANTED (0): the Bluetooth check switches the adapter on, so location services decide
        int[] granted = new int[request.requestedPermissions.length];
        // Robolectric only records the request, so the test delivers the result itself.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(application.getString(R.string.TipLocNotOpen), tip.getText().toString());
        // A second later still nothing is scanned while location services stay off.
        idle(1000);
        assertEquals(0, scanned.getChildCount());

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Polls for up to 5 s of wall-clock time, advancing the looper 10 ms and sleeping 20 ms of
        // real time per step, until the tip is hidden.
        long end = System.currentTimeMillis() + 5000;
        while (tip.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle(10);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, tip.getVisibility());
        // Once the tip clears, a scan starts and the peer in range shows.
        idle(1000);
        assertEquals(1, scanned.getChildCount());
    }

    private AxisTurntable inRange(String mac) {
        // Creates an axis turntable with the given MAC and starts it advertising.
        AxisTurntable peer = new AxisTurntable(mac);
        peer.advertise();
        return peer;
    }

    /** The row of the list that shows the peer's MAC. */
    private static View row(Activity screen, int list, TurntablePeer peer) {
        RecyclerView rows = screen.findViewById(list);
        // Only rows currently laid out are searched; when none shows the address the test fails
        // naming it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(peer.device.getAddress())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + peer.device.getAddress());
    }

    /** The shown confirm dialog, checked for its title (0 for none), message and buttons. */
    private ConfirmDialog confirmDialog(int title, int message, int... buttons) {
        // Expected texts: the title only when non-zero, the message, then the given buttons or
        // Confirm alone when none are given. They must equal the texts under the whole decor view
        // in order, so any extra text fails.
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> expected = new ArrayList<>();
        if (title != 0) {
            expected.add(application.getString(title));
        }
        expected.add(application.getString(message));
        for (int button : buttons.length == 0 ? new int[]{R.string.Confirm} : buttons) {
            expected.add(application.getString(button));
        }
        assertEquals(expected, texts(dialog.getWindow().getDecorView()));
        return dialog;
    }

    /** Opens the axis scan screen from the entry screen and lets it scan for a second. */
    private Activity openScan(Activity home) {
        // Uses the axis status row, so the scan is filtered to axis turntables.
        home.findViewById(R.id.layoutNordeVikStatus).performClick();
        Activity scan = openNext();
        idle(1000);
        return scan;
    }

    /** Opens the scan screen with no device type, as for any turntable, and lets it scan for a second. */
    private Activity openUnfiltered(Activity home) {
        AgentActivity.start(home, BleScanFragment.class);
        Activity scan = openNext();
        idle(1000);
        return scan;
    }

    /** Connects the one scanned axis turntable; returns the scan screen. */
    private Activity connect(Activity home) {
        // Requires exactly one scanned row showing the axis turntable's name and MAC, taps it and
        // idles a second for the connection.
        Activity scan = openScan(home);
        RecyclerView scanned = scan.findViewById(R.id.rvScanedDevice);
        assertEquals(1, scanned.getChildCount());
        assertEquals(Arrays.asList(AxisTurntable.NAME, MAC), texts(scanned.getChildAt(0)));
        scanned.getChildAt(0).performClick();
        idle(1000);
        return scan;
    }
}

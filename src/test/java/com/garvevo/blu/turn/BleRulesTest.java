/*
 * Checks BLE rules that need no screen: the device type taken from an advertised name, the
 * saved-device list and its merge with live connections, TurnTiltProtocol's parsing of results and
 * replies, and the big turntable's speed-grade range. Each test works through the BleManager
 * singleton and peer objects that record what they receive.
 */
package com.garvevo.blu.turn;

import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.ble.handle.BigTurnBleHandle;
import com.garvevo.stub.AxisTurntable;
import com.garvevo.stub.BigTurntable;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ble.central.BleManager;
import app.util.DeviceStore;
import app.viewmodel.BleDeviceListViewModel;
import ble.callback.DeviceCallback;
import ble.callback.TurnTiltCallback;
import ble.protocol.TurnTiltProtocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BleRulesTest extends AppTestBase {
    private static final String BIG_NAME = "REVO_MT500_01";

    @Test
    public void deviceTypeFollowsTheName() {
        // Paired with types by index. Only the exact "REVO_DUAL_AXIS_TABLE" is an axis turntable,
        // a suffix makes it unknown; "REVO_MT500_01" and "P_REVO_TA500" are big turntables;
        // "RevoSlider_01" is a slider but "MyRevoSlider_01" is not; empty and null give UNKOWN
        // rather than failing.
        String[] names = {"REVO_DUAL_AXIS_TABLE", "REVO_DUAL_AXIS_TABLE_2", "REVO_MT500_01", "P_REVO_TA500", "RevoSlider_01",
                "MyRevoSlider_01", "", null};
        BleDeviceType[] types = {BleDeviceType.AXIS_TURN, BleDeviceType.UNKOWN, BleDeviceType.BIG_TURN, BleDeviceType.BIG_TURN,
                BleDeviceType.SLIDER, BleDeviceType.UNKOWN, BleDeviceType.UNKOWN, BleDeviceType.UNKOWN};
        for (int i = 0; i < names.length; i++) {
            // The name is the assertion message, so a failure shows which name was misread.
            assertEquals(names[i], types[i], BleManager.getInstance().getDeviceTypeByName(names[i]));
        }
    }

    @Test
    public void savedListKeepsOneEntryPerNameAndMacAndMergesTheConnectedDevices() {
        BleDeviceInfo saved = new BleDeviceInfo(AxisTurntable.NAME, "C0:11:22:33:44:09");
        BleDeviceInfo renamed = new BleDeviceInfo(BIG_NAME, saved.getMac());
        // Saving the same name and MAC again is dropped; the same MAC under another name is kept
        // as a second entry, in save order.
        DeviceStore.saveDevice(saved);
        DeviceStore.saveDevice(new BleDeviceInfo(AxisTurntable.NAME, saved.getMac()));
        DeviceStore.saveDevice(renamed);
        assertEquals(Arrays.asList(saved, renamed), DeviceStore.loadDevices());

        AxisTurntable first = new AxisTurntable("C0:11:22:33:44:01");
        AxisTurntable second = new AxisTurntable("C0:11:22:33:44:02");
        BigTurntable big = new BigTurntable(BIG_NAME, "C0:11:22:33:44:03");
        // first and big connect side by side; connecting second afterwards disconnects first, the
        // other axis turntable, while big stays connected.
        BleManager.getInstance().connect(first.device);
        BleManager.getInstance().connect(big.device);
        idle(100);
        BleManager.getInstance().connect(second.device);
        idle(100);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected() && big.isConnected());
        BleDeviceInfo secondInfo = new BleDeviceInfo(AxisTurntable.NAME, "C0:11:22:33:44:02");
        BleDeviceInfo bigInfo = new BleDeviceInfo(BIG_NAME, "C0:11:22:33:44:03");
        // saveDevices replaces the stored list; filterDevices then returns only the axis entries,
        // in stored order.
        DeviceStore.saveDevices(Arrays.asList(secondInfo, saved));
        assertEquals(Arrays.asList(secondInfo, saved), new BleDeviceListViewModel().filterDevices(BleDeviceType.AXIS_TURN));
        // The connected big turntable now appears ahead of the saved entries, while the connected
        // second, already saved, is listed once.
        assertEquals(Arrays.asList(bigInfo, secondInfo, saved), DeviceStore.loadDevices());
    }

    @Test
    public void turnTiltProtocolParsesResultsAndReports() {
        List<String> calls = new ArrayList<>();
        // The proxy implements TurnTiltCallback and logs each call as its name plus its arguments;
        // calls without arguments, like onTurnStopped, get no brackets. Returning null suits the
        // void callbacks.
        DeviceCallback recorder = (DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{TurnTiltCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        BleManager.getInstance().addListener(recorder);
        TurnTiltProtocol protocol = new TurnTiltProtocol(null);
        // A result before any query reports nothing.
        protocol.handleResult("+OK=15,90,30;");
        protocol.queryTurnSpeed();
        protocol.handleResult("+OK=15,90,30;");
        // Of the short two-value result and the ERR after it, exactly one reports a failed speed
        // with zeros.
        protocol.handleResult("+OK=15,90;");
        protocol.handleResult("ERR;");
        protocol.queryVersion();
        // The version query yields a report for its +OK and another for the following ERR, which
        // carries false and ERR as its text.
        protocol.handleResult("+OK=V1.2.0;");
        protocol.handleResult("ERR;");
        // Unsolicited replies parse with or without a trailing semicolon; a non-numeric TILTVALUE
        // and an ERR reply report nothing.
        protocol.handleReply("+OK,TURNCONTINUE=1");
        protocol.handleReply("+OK,TURNCONTINUE=1;");
        protocol.handleReply("+OK,TURNCONTINUE=-1");
        protocol.handleReply("+OK,TURNSTOP");
        protocol.handleReply("+OK,TILTVALUE=12.5");
        protocol.handleReply("+OK,TILTVALUE=-3.5;");
        protocol.handleReply("+OK,TILTVALUE=level");
        protocol.handleReply("ERR,TURNSTOP");
        assertEquals(Arrays.asList("onTurnSpeed[true, 15.0, 90.0, 30.0]", "onTurnSpeed[false, 0.0, 0.0, 0.0]",
                "onVersion[true, V1.2.0]", "onVersion[false, ERR]", "onTurnContinue[1]", "onTurnContinue[1]",
                "onTurnContinue[-1]", "onTurnStopped", "onTiltValue[12.5]", "onTiltValue[-3.5]"), calls);
    }

    @Test
    public void bigTurntableTakesSpeedGradesFrom0To127Only() {
        BigTurntable big = new BigTurntable(BIG_NAME, "C0:11:22:33:44:03");
        BleManager.getInstance().connect(big.device);
        idle(100);
        BigTurnBleHandle handle = BleManager.getInstance().findHandler(big.device.getAddress(), BigTurnBleHandle.class);
        // -1 and 128 are refused without sending; 0 and 127 are sent, and the peer keeps 127, the
        // last grade it received.
        for (int grade : new int[]{-1, 0, 127, 128}) {
            handle.setSpeedGrade(grade);
        }
        assertEquals(Arrays.asList("CT+SETSPEED(0);", "CT+SETSPEED(127);"), big.received);
        assertEquals(127, big.speedGrade);
    }
}

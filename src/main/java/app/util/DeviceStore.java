/*
 * Keeps a list of known BLE devices as one JSON string under KEY_myDeviceInfoList in the "setting"
 * shared preferences, and also stores a few single-string settings. Each list operation reads the
 * whole JSON, changes it in memory with Gson and writes the whole string back through putPref.
 * getPref and putPref both go through the static appContext, so setContext must be called before
 * any other method.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.MyBleDeviceInfoList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceStore {
    public static Context appContext;

    public static void saveDevice(final BleDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // The empty default makes Gson return null when nothing is stored yet, and the null check
        // below turns that into a new empty list.
        final String string = getPref("KEY_myDeviceInfoList", "");
        MyBleDeviceInfoList list = new Gson().fromJson(string, MyBleDeviceInfoList.class);
        if (list == null) {
            // create new list
            list = new MyBleDeviceInfoList();
        }
        List<BleDeviceInfo> devices = list.getList();
        if (devices == null) {
            devices = new ArrayList<>();
            list.setList(devices);
        }
        // BleDeviceInfo.equals decides what counts as a duplicate, and a match returns before
        // anything is written.
        for (BleDeviceInfo bleDeviceInfo : devices) {
            if (bleDeviceInfo.equals(deviceInfo)) {
                // already saved
                return;
            }
        }
        devices.add(deviceInfo);
        putPref("KEY_myDeviceInfoList", new Gson().toJson(list));
    }

    public static String getPref(String key, String defaultValue) {
        return appContext.getSharedPreferences("setting", Context.MODE_MULTI_PROCESS).getString(key, defaultValue);
    }

    public static void setContext(final Context context) {
        appContext = context;
    }

    public static void removeDevice(String mac) {
        if (mac == null) {
            return;
        }
        final String string = getPref("KEY_myDeviceInfoList", "");
        final MyBleDeviceInfoList list = new Gson().fromJson(string, MyBleDeviceInfoList.class);
        // With nothing stored, nothing is written; otherwise the list is rewritten even when no
        // MAC matched.
        if (list != null) {
            List<BleDeviceInfo> devices = list.getList();
            if (devices == null) {
                return;
            }
            Iterator<BleDeviceInfo> iterator = devices.iterator();
            while (iterator.hasNext()) {
                BleDeviceInfo bleDeviceInfo = iterator.next();
                // TextUtils.equals accepts nulls, and every entry with this MAC is removed, not
                // just the first.
                if (TextUtils.equals(bleDeviceInfo.getMac(), mac)) {
                    iterator.remove();
                }
            }
            putPref("KEY_myDeviceInfoList", new Gson().toJson(list));
        }
    }

    public static void putPref(String key, String val) {
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("setting", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, val);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getPref straight after already sees the new value.
        edit.apply();
    }

    public static void saveAxisRotationSpeed(final String value) {
        putPref("nordeVik_rotationSpeed", value);
    }

    public static void saveBigRotationSpeed(final String value) {
        putPref("bigTurn_rotationSpeed", value);
    }

    public static void saveDevices(final List<BleDeviceInfo> deviceInfoList) {
        if (deviceInfoList == null) {
            return;
        }
        // Replaces the stored list outright, so an empty list is written as empty; only null is
        // ignored.
        putPref("KEY_myDeviceInfoList", new Gson().toJson(new MyBleDeviceInfoList(deviceInfoList)));
    }

    public static void saveDevNum(final String value) {
        putPref("devNum", value);
    }

    public static void saveDevName(final String value) {
        putPref("devName", value);
    }

    public static void savePitchAngle(final String value) {
        putPref("pitchAngle", value);
    }

    /**
     * Returns a freshly parsed list, or a new empty one when nothing is stored, so changes to it
     * persist only through saveDevices or saveDevice.
     */
    public static List<BleDeviceInfo> loadDevices() {
        final String string = getPref("KEY_myDeviceInfoList", "");
        final MyBleDeviceInfoList list = new Gson().fromJson(string, MyBleDeviceInfoList.class);
        if (list != null && list.getList() != null) {
            return list.getList();
        } else {
            return new ArrayList<>();
        }
    }
}

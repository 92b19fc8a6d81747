/*
 * Wraps a scanned BluetoothDevice together with a BleDeviceInfo built from the device's name and
 * address read at construction. Identity for equals and hashCode rests on the BluetoothDevice
 * alone.
 */
package ble.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.garvevo.blu.turn.bean.BleDeviceInfo;

import java.util.Objects;

/*
 * 扫描到的设备
 */
public class ScanDevice {
    public BleDeviceInfo deviceInfo;

    public BluetoothDevice device;

    public ScanDevice(BluetoothDevice device) {
        this.device = device;
        deviceInfo = new BleDeviceInfo(device.getName(), device.getAddress());
    }

    /**
     * Two wrappers are equal when their BluetoothDevice objects are equal, whatever their
     * deviceInfo holds, so a hash set keeps one entry per device; hashCode uses the same single
     * field to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ScanDevice that = (ScanDevice) o;
        return Objects.equals(device, that.device);
    }

    @Override
    public int hashCode() {
        return Objects.hash(device);
    }

    public ScanDevice(BluetoothDevice device, ScanResult result) {
        this.device = device;
        deviceInfo = new BleDeviceInfo(device.getName(), device.getAddress());
    }
}

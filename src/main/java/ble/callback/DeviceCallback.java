/*
 * Declares the listener events common to every device callback type; GattClient.getCallbacks hands
 * each client only those registered listeners whose class implements its own callback subtype.
 */
package ble.callback;

import ble.device.ScanDevice;

public interface DeviceCallback {


    void onScanStarted();

    void onScanStopped();

    void onConnectFailed(ScanDevice device);

    void onDataWritten(ScanDevice device);

    void onDataRead(ScanDevice deviceInfo);

    void onScanState(boolean scanning);

    /*
     * 成功连接到转台设备
     */
    void onDeviceConnected(ScanDevice device);

    /**
     * 发现蓝牙设备
     */
    void onDeviceFound(ScanDevice device);

    /**
     * 设备掉线
     */
    void onDeviceRemoved(ScanDevice device);

}

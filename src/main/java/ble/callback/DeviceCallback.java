package ble.callback;

import ble.device.ScanDevice;

/**
 * Listeners register as this base type; getCallbacks keeps only those implementing the protocol's
 * callback subtype.
 */
public interface DeviceCallback {


    void onConnected();

    void onDisconnected();

    /*
     * 成功连接到转台设备
     */
    void onDeviceConnected(ScanDevice device);

    /**
     * 发现蓝牙设备
     */
    void onDeviceFound(ScanDevice device);

    void onDeviceScanned(ScanDevice deviceInfo);

    void onScanState(boolean scanning);

    void onDeviceUpdated(ScanDevice device);

    /**
     * 设备掉线
     */
    void onDeviceLost(ScanDevice device);

    void onDeviceRemoved(ScanDevice device);

}

/*
 * Pairs a ScanDevice with its BleDeviceType; both fields are public and may be reassigned after
 * construction.
 */
package ble.device;

import com.garvevo.blu.turn.bean.BleDeviceType;

/**
 * 带type的扫描到设备
 */
public class TypedDevice {

    public BleDeviceType deviceType;

    public ScanDevice scanDevice;

    public TypedDevice(ScanDevice scanDevice, BleDeviceType deviceType) {
        this.scanDevice = scanDevice;
        this.deviceType = deviceType;
    }
}

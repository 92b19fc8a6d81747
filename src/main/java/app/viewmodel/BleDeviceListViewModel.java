/*
 * Builds the device list for one device type by merging devices from the current BLE scan with
 * those stored in DeviceStore, saving the merged list and then filtering it by type.
 * loadDevicesAsync runs this off the main thread and posts the result to deviceList. Connected
 * devices are also added to the store.
 */
package app.viewmodel;

import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;

import java.util.ArrayList;
import java.util.List;

import app.ble.central.BleManager;
import ble.device.ScanDevice;
import app.util.DeviceStore;

/**
 * In addition to base cleanup, onCleared() stops any BLE scan this screen started.
 */
public class BleDeviceListViewModel extends BleBaseViewModel {
    @Override
    protected void onCleared() {
        super.onCleared();
        BleManager.getInstance().stopScanning();
    }

    /**
     * Scanned devices come first in scan order, followed by stored ones that equal no scanned one.
     * For example, scanned A and B with stored B and C gives A, B, C; all three are saved before
     * filtering, so devices of other types stay in the store.
     */
    public List<BleDeviceInfo> filterDevices(BleDeviceType type) {
        final List<BleDeviceInfo> cachedDevices = DeviceStore.loadDevices();
        final List<ScanDevice> scannedDevices = BleManager.getInstance().listDevices();
        final List<BleDeviceInfo> deviceInfos = new ArrayList<>();
        final List<BleDeviceInfo> filteredDevices = new ArrayList<>();
        for (ScanDevice device : scannedDevices) {
            deviceInfos.add(device.deviceInfo);
        }
        for (BleDeviceInfo newInfo : cachedDevices) {
            boolean exists = false;
            for (BleDeviceInfo oldInfo : deviceInfos) {
                if (newInfo.equals(oldInfo)) {
                    exists = true;
                }
            }
            if (!exists) {
                deviceInfos.add(newInfo);
            }
        }
        DeviceStore.saveDevices(deviceInfos);
        for (BleDeviceInfo item : deviceInfos) {
            if (BleManager.getInstance().deviceTypeOfInfo(item) == type) {
                filteredDevices.add(item);
            }
        }
        return filteredDevices;
    }

    public void loadDevicesAsync(final BleDeviceType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BleDeviceInfo> list = filterDevices(type);
                deviceList.postValue(list);
            }
        }).start();
    }

    @Override
    public void onDeviceConnected(ScanDevice device) {
        // Calls super first so connectedEvent still fires before the device is persisted.
        super.onDeviceConnected(device);
        // A new BleDeviceInfo with only the name and MAC is stored, and saveDevice skips it if an
        // equal entry already exists.
        if (device != null) {
            // save new device
            DeviceStore.saveDevice(new BleDeviceInfo(device.deviceInfo.getName(), device.deviceInfo.getMac()));
        }
    }
}

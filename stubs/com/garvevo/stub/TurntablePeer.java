package com.garvevo.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a turntable's BLE side, played over Robolectric's Bluetooth shadows: it advertises
 * its name with service 0000ffe0, accepts connectGatt, offers service 0000ffe0 with characteristic
 * 0000ffe1 and its configuration descriptor 00002902, answers the MTU request, and answers each
 * complete command (text up to ';') by setting the value that the app's following read returns.
 * As a peripheral does, it notifies only after the app wrote ENABLE_NOTIFICATION_VALUE to that
 * descriptor. Connection changes and the MTU answer arrive later on the main looper, as a radio's
 * would, and none arrives after the app closed the gatt.
 */
public abstract class TurntablePeer {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every complete command received, in order. */
    public final List<String> received = new ArrayList<>();
    /** False makes a device that offers another service instead of 0000ffe0. */
    public boolean hasService = true;
    /** True makes service discovery fail. */
    public boolean failDiscovery = false;
    /** True once the app enabled notifications through the configuration descriptor. */
    public boolean notifying = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final StringBuilder line = new StringBuilder();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    protected TurntablePeer(String name, String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The reply to one complete command, or null for none. */
    protected abstract String answer(String command);

    /** Puts the device in range: every 100 ms its advertisement reaches the running scans. */
    public void advertise() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 4 + 2 + name.length];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF, (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, adv, 0, head.length);
        System.arraycopy(name, 0, adv, head.length, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0L);
        main.post(new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (scanner != null) {
                    for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /** Sends a notification on the characteristic, if the app enabled them. */
    public void push(String text) {
        if (!notifying) {
            return;
        }
        characteristic.setValue(text);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Drops the connection with this status (133, or 0 for a plain disconnect). */
    public void drop(int status) {
        BluetoothGatt dropped = gatt;
        later(dropped, () -> app.onConnectionStateChange(dropped, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(hasService ? SERVICE : UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new Radio());
        BluetoothGatt connected = gatt;
        later(connected, () -> shadowOf(connected).notifyConnection(device.getAddress()));
    }

    private void later(BluetoothGatt target, Runnable r) {
        main.post(() -> {
            if (!shadowOf(target).isClosed()) {
                r.run();
            }
        });
    }

    /** Sits between the shadow gatt and the app's callback. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, failDiscovery ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            later(g, () -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            line.append(new String(c.getValue(), StandardCharsets.UTF_8));
            if (line.toString().endsWith(";")) {
                String command = line.toString();
                line.setLength(0);
                received.add(command);
                String reply = answer(command);
                if (reply != null) {
                    c.setValue(reply);
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CONFIG)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
    }
}

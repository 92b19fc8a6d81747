/*
 * Base for protocol clients bound to one BluetoothGatt. writeCommand sends text commands and
 * readValue requests a read on one fixed characteristic, while subclasses turn the device's text
 * answers into events in handleReply and handleResult and deliver them to the listeners that
 * getCallbacks selects. Both I/O methods do nothing unless the connect permission is held and
 * setConnected(true) has been called, since getService returns null while connected is false.
 */
package ble.protocol;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.ble.central.BleManager;
import app.manager.Logger;
import ble.callback.DeviceCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class GattClient<CB extends DeviceCallback> {

    public boolean connected = false;

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Reads and writes use the same characteristic, because CHARACTERISTIC_UUID and WRITE_UUID
     * hold equal strings.
     */
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public BluetoothGatt gatt;

    /**
     * 处理应答
     */
    public abstract void handleReply(String replyContent);

    /**
     * 处理结果
     */
    public abstract void handleResult(String currentResult);

    public GattClient(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Filters BleManager's shared listener list down to those implementing this client's callback
     * type; each call builds a new list, so listeners registered later are picked up on the next
     * event.
     */
    public List<WeakReference<CB>> getCallbacks() {
        List<WeakReference<DeviceCallback>> listeners = BleManager.getInstance().getListeners();
        List<WeakReference<CB>> callbackList = new ArrayList<>();
        // Takes CB from the direct superclass declaration, e.g. TurnTiltCallback for
        // TurnTiltProtocol; a class that extends a subclass, or that leaves CB as a type variable,
        // fails one of these casts with ClassCastException.
        ParameterizedType type = (ParameterizedType) this.getClass().getGenericSuperclass();
        Type[] types = type.getActualTypeArguments();
        Class<?> cls = (Class<?>) types[0];
        for (WeakReference<DeviceCallback> reference : listeners) {
            // Cleared references and listeners of other types are skipped; the referent can still
            // be collected after this check, so callers test get() again before each call.
            if (reference != null && reference.get() != null && cls.isAssignableFrom(reference.get().getClass())) {
                callbackList.add((WeakReference) reference);
            }
        }
        return callbackList;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothGattService getService(UUID uuid) {

        // The connected flag is checked first, so even a non-null gatt is not consulted until
        // setConnected(true).
        if (!connected) {
            Logger.error("没有找到服务UUID=" + uuid);
            return null;
        }

        if (gatt == null) {
            Logger.error("当前蓝牙未连接,UUID=" + uuid);
            return null;
        }
        BluetoothGattService service = gatt.getService(uuid);
        if (service == null)
            Logger.error("没有找到服务UUID=" + uuid);

        return service;
    }


    /**
     * 直接读取值
     */
    public void readValue() {
        // Without the connect permission the call returns silently, with no error and no callback.
        if (!BleManager.getInstance().hasConnectPermission())
            return;
        Logger.debug("read---------read");
        BluetoothGattService service = getService(SERVICE_UUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        gatt.readCharacteristic(characteristic);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void writeCommand(String text) {
        if (!BleManager.getInstance().hasConnectPermission())
            return;
        Logger.debug("text=" + text);
        BluetoothGattService service = getService(SERVICE_UUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(WRITE_UUID);
        // The whole command text is set as one characteristic value; Android performs the write
        // asynchronously, so this method returns before the device answers.
        characteristic.setValue(text);
        gatt.writeCharacteristic(characteristic);
        Logger.debug("text=" + text);
    }

}

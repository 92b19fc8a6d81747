/*
 * Runs Bluetooth LE scanning and GATT connections for a few device kinds recognised by advertised
 * name, and reports events to weakly held DeviceCallback listeners. startScan feeds scanCallback,
 * which keeps recognised, named devices in scanResults and reports each new one. connect opens a
 * GATT, records it in connectedGatts and attaches a protocol handler from handles for the device
 * type. gattCallback then drives service discovery, the MTU request and notification setup, and
 * routes reads and notifications to the handler bound to the same BluetoothGatt. closeConnection
 * undoes the per-device entries in handles, connectedGatts and gatts.
 */
package app.ble.central;

import android.Manifest;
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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.TextUtils;

import ble.callback.DeviceCallback;
import ble.device.ScanDevice;
import ble.device.TypedDevice;
import ble.protocol.GattClient;
import ble.protocol.TurnTiltProtocol;
import app.base.BaseApplication;
import app.manager.Logger;
import app.manager.PermissionHelper;
import app.axis.turn.callback.TurnResultCallback;
import app.axis.turn.config.TurnConfig;
import app.axis.turn.event.TurnEvents;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.ble.handle.BigTurnBleHandle;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import static androidx.core.content.ContextCompat.checkSelfPermission;

public class BleManager {
    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Declared volatile so a thread that sees a non-null value also sees the fully constructed
     * object in the double-checked getInstance.
     */
    private volatile static BleManager instance;

    /**
     * Built with the looper of the thread that first calls getInstance; scanTimeoutTask is posted
     * here, so the scan timeout runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Protocol handlers matched to GATT callbacks by BluetoothGatt identity; connect adds one only
     * for AXIS_TURN and BIG_TURN devices, so other connections have no handler to receive data.
     */
    private final List<GattClient> handles = new ArrayList<>();

    /**
     * Weak references let listeners be collected without unregistering; cleared entries stay in
     * the list and every loop skips them by testing get() for null.
     */
    private final List<WeakReference<DeviceCallback>> listeners = new ArrayList<>();
    /**
     * Every GATT opened by connect, whether or not the link is up yet; connect and closeConnection
     * search this list.
     */
    private final List<BluetoothGatt> connectedGatts = new ArrayList<>();

    /**
     * Only GATTs whose service discovery found GattClient.SERVICE_UUID (added in
     * handleConnectSuccess); listDevices and findDeviceByMac read this list, not connectedGatts.
     */
    private final List<BluetoothGatt> gatts = new ArrayList<>();
    /**
     * Devices found by the current scan, at most one per equal deviceInfo; startScan clears it
     * each time.
     */
    private final List<ScanDevice> scanResults = new ArrayList<>();

    /**
     * Builds new ScanDevice wrappers from each discovered connection's BluetoothDevice, not the
     * objects held in scanResults.
     */
    public List<ScanDevice> listDevices() {
        List<ScanDevice> list = new ArrayList<>();
        for (BluetoothGatt gatt : gatts) {
            list.add(new ScanDevice(gatt.getDevice()));
        }
        return list;
    }

    /**
     * Returns the live list, so changes a caller makes also change the duplicate check in
     * containsDevice.
     */
    public List<ScanDevice> getScanResults() {
        return scanResults;
    }

    public List<WeakReference<DeviceCallback>> getListeners() {
        return listeners;
    }

    public void clearScanResults() {
        scanResults.clear();
    }

    /**
     * Only forgets references; no GATT is disconnected or closed here, so use closeConnection
     * first to release a link.
     */
    public void clearAll() {
        scanResults.clear();
        connectedGatts.clear();
        gatts.clear();
        handles.clear();
    }

    /**
     * A null result maps to UNKOWN; otherwise the advertised name decides, as in
     * getDeviceTypeByName.
     */
    public BleDeviceType deviceTypeOfResult(ScanDevice result) {
        if (result != null) {
            return getDeviceTypeByName(result.deviceInfo.getName());
        } else {
            return BleDeviceType.UNKOWN;
        }
    }

    public BleDeviceType deviceTypeOfInfo(BleDeviceInfo info) {
        return getDeviceTypeByName(info.getName());
    }

    /**
     * Tests run in order and the first match wins: exact "REVO_DUAL_AXIS_TABLE" gives AXIS_TURN,
     * any name containing a TA500 or MT500 marker gives BIG_TURN, and a "RevoSlider_" prefix gives
     * SLIDER. For example, "X_MT500_2" gives BIG_TURN, while "revoslider_1" gives UNKOWN because
     * the matches are case-sensitive. A null or empty name gives UNKOWN.
     */
    public BleDeviceType getDeviceTypeByName(String mBleName) {
        if (!TextUtils.isEmpty(mBleName)) {
            if ("REVO_DUAL_AXIS_TABLE".equals(mBleName)) {
                return BleDeviceType.AXIS_TURN;
            } else if (mBleName.contains("REVO_TA500") || mBleName.contains("P_REVO_TA500") || mBleName.contains("MT500")  ) {
                return BleDeviceType.BIG_TURN;
            } else if (mBleName.startsWith("RevoSlider_")) {
                return BleDeviceType.SLIDER;
            }
        }
        return BleDeviceType.UNKOWN;
    }

    /**
     * Returns the first handler whose GATT device address equals the given one and whose runtime
     * class name equals clazz exactly, so a subclass of clazz does not match; returns null when
     * nothing matches.
     */
    public <T extends GattClient> T findHandler(String address, Class<T> clazz) {
        for (GattClient handle : handles) {
            if (handle.getGatt() != null && TextUtils.equals(handle.getGatt().getDevice().getAddress(), address)) {
                try {
                    if (TextUtils.equals(handle.getClass().getName(), clazz.getName())) {
                        return (T) handle;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Searches only connections that passed service discovery; a device that is still connecting
     * is not found.
     */
    public ScanDevice findDeviceByMac(String address) {
        for (BluetoothGatt gatt : gatts) {
            if (TextUtils.equals(gatt.getDevice().getAddress(), address)) {
                return new ScanDevice(gatt.getDevice());
            }
        }
        return null;
    }

    /**
     * Compares against the MAC stored in each scan entry's deviceInfo; a null address returns null
     * without searching.
     */
    public ScanDevice findScanResultByMac(String address) {
        if (address == null) {
            return null;
        }
        for (ScanDevice scanDevice : scanResults) {
            if (TextUtils.equals(scanDevice.deviceInfo.getMac(), address)) {
                return scanDevice;
            }
        }
        return null;
    }

    /**
     * Matches by BluetoothDevice reference identity; when no scan entry matches, a new wrapper is
     * returned without being added to scanResults.
     */
    private ScanDevice findOrCreateScanResult(BluetoothGatt gatt) {
        for (ScanDevice result : scanResults) {
            if (result.device == gatt.getDevice()) {
                return result;
            }
        }
        if (gatt != null) {
            return new ScanDevice(gatt.getDevice());
        }
        return null;
    }


    /**
     * True when either the GPS or the network location provider is enabled.
     */
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsEnabled || isNetworkEnabled;
    }


    /**
     * Matches connections by BluetoothDevice reference identity, and nothing happens without
     * connect permission. For each match it drops the first handler bound to that GATT,
     * disconnects and closes the GATT, and removes it from both connectedGatts and gatts.
     */
    public void closeConnection(BluetoothDevice device) {
        if (!hasConnectPermission()) {
            return;
        }
        Logger.debug("==============closeConn " + device.getAddress());
        Iterator<BluetoothGatt> it = connectedGatts.iterator();
        while (it.hasNext()) {
            BluetoothGatt gatt = it.next();
            if (gatt.getDevice() == device) {
                Logger.debug("==============closeConn " + device.getAddress());
                for (GattClient handle : handles) {
                    if (handle.getGatt() == gatt) {
                        handles.remove(handle);
                        // The break ends the for-each loop right after the removal; continuing to
                        // iterate a list that was just modified would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                gatt.disconnect();
                gatt.close();
                // Removing through the iterator keeps the surrounding while loop valid.
                it.remove();
                gatts.remove(gatt);
            }
        }
    }


    public void startScan() {
        Logger.debug("startScanBle");
        if (!hasConnectPermission()) {
            return;
        }
        // A running scan is stopped first, so listeners get onScanStopped before the new
        // onScanStarted.
        if (scanning) {
            stopScanning();
        }
        scanResults.clear();
        scanning = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            return;
        }
        bluetoothLeScanner.startScan(scanCallback);
        // Listeners receive onScanStarted when a scan starts and onScanStopped when it stops.
        for (WeakReference<DeviceCallback> l : listeners) {
            if (l.get() != null) {
                l.get().onScanStarted();
            }
        }
        // Removing the pending task before posting keeps only one timeout queued; postDelayed
        // takes milliseconds, so the scan is stopped after 30 seconds.
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, 30000);
    }

    public void stopScanning() {
        Logger.debug("stopScanBle");
        if (!hasConnectPermission()) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null) {
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanning = false;
        // Listeners get onScanStopped whenever this method gets past the permission and adapter
        // checks, even if no scan was running.
        for (WeakReference<DeviceCallback> l : listeners) {
            if (l.get() != null) {
                l.get().onScanStopped();
            }
        }
    }

    /**
     * Read only by startScan to decide whether the previous scan must be stopped first.
     */
    private boolean scanning;
    /**
     * Posted by startScan on the manager's handler; ends the scan through the same path as a
     * manual stop.
     */
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.warn("scanBle timeout");
            stopScanning();
        }
    };

    /**
     * Duplicates are not checked, so adding the same listener twice delivers each event to it
     * twice. The position in the list also matters: connection failures go only to the last entry.
     */
    public void addListener(DeviceCallback listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Removes every reference that points to this exact object; references already cleared are
     * left in place.
     */
    public void removeListener(DeviceCallback listener) {
        Iterator<WeakReference<DeviceCallback>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<DeviceCallback> t = iterator.next();
            if (t != null && t.get() != null && t.get() == listener) {
                iterator.remove();
            }
        }
    }


    /**
     * Reports one of three outcomes to the listeners (onScanState) and to the optional callback.
     * No adapter gives false with TipNoBle. A device without the BLE feature gives false with
     * TipCantBle. Otherwise it gives true with a null message.
     */
    public void checkBluetooth(Context context, TurnResultCallback turnResultCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onScanState(false);
                }
            }
            if (turnResultCallback != null) {
                turnResultCallback.onResult(false, context.getString(R.string.TipNoBle));
            }
            return;
        }
        // enable() is only asked for when BLUETOOTH_CONNECT is granted, and the method carries on
        // without waiting for the adapter to turn on.
        if (!bluetoothAdapter.isEnabled() && checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter.enable();
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onScanState(false);
                }
            }
            if (turnResultCallback != null) {
                turnResultCallback.onResult(false, context.getString(R.string.TipCantBle));
            }
        } else {
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onScanState(true);
                }
            }
            if (turnResultCallback != null) {
                turnResultCallback.onResult(true, null);
            }
        }
    }

    /**
     * 判断蓝牙是否可用
     */
    public boolean isBluetoothAvailable(Context context) {
        // Unlike checkBluetooth, a present but disabled adapter counts as unavailable, and nothing
        // is turned on or reported to listeners.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    public boolean hasConnectPermission() {
        // Below API 31 (Android S) the runtime permission does not exist and the method returns
        // true; from S on, BLUETOOTH_CONNECT must be granted before device names or GATT calls are
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(BaseApplication.getInstance(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Logger.error("未授权Manifest.permission.BLUETOOTH_SCAN");
                return false;
            }
        }
        return true;
    }

    public boolean hasLocationPermission() {
        // Both the coarse and the fine location permissions are passed to PermissionHelper in one
        // check.
        boolean granted = PermissionHelper.getInstance().checkPermissions(BaseApplication.getInstance(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        if (!granted) {
            Logger.error("未授权Manifest.permission.ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION");
        }
        return granted;
    }

    public void connect(BluetoothDevice device) {
        // Any earlier link to the same device object is torn down first, so reconnecting replaces
        // it rather than adding a second GATT.
        closeConnection(device);
        if (!hasConnectPermission()) {
            return;
        }
        // Every open connection whose device name maps to the same type is closed, so at most one
        // device per type stays connected. For example, connecting a second "MT500" board closes
        // the first BIG_TURN link. Because UNKOWN is a type too, unknown devices also replace each
        // other.
        BleDeviceType deviceType = BleManager.getInstance().getDeviceTypeByName(device.getName());
        List<BluetoothGatt> sameConnected = new ArrayList<>();
        for (BluetoothGatt gatt : connectedGatts) {
            if (deviceType == BleManager.getInstance().getDeviceTypeByName(gatt.getDevice().getName())) {
                sameConnected.add(gatt);
            }
        }
        // Matches are collected first and closed afterwards, because closeConnection removes
        // entries from connectedGatts, and doing that during the loop above would throw
        // ConcurrentModificationException.
        for (BluetoothGatt gatt : sameConnected) {
            closeConnection(gatt.getDevice());
        }
        // autoConnect is false, so Android makes one direct connection attempt; the result arrives
        // in gattCallback.onConnectionStateChange.
        BluetoothGatt gatt = device.connectGatt(BaseApplication.getInstance(), false, gattCallback);
        connectedGatts.add(gatt);
        Logger.debug(String.format("与[%s]开始连接............", device));

        BleDeviceType bleDeviceType = getDeviceTypeByName(device.getName());
        // SLIDER and UNKOWN fall through without a handler, so reads and notifications from them
        // reach no GattClient.
        switch (bleDeviceType) {
            case AXIS_TURN:
                handles.add(new TurnTiltProtocol(gatt));
                break;
            case BIG_TURN:
                handles.add(new BigTurnBleHandle(gatt));
                break;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Null means no permission, no device name, no advertised service UUID, or a name that
            // does not map to a known type.
            ScanDevice scanDevice = parseScanResult(result);
            if (scanDevice == null) {
                return;
            }
            // Repeated advertisements from an already listed device are dropped, so each device is
            // reported once per scan.
            if (containsDevice(scanDevice)) {
                return;
            }
            Logger.debug("onScanResult: " + result);
            scanResults.add(scanDevice);
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null && scanDevice.deviceInfo.getName() != null) {
                    // Each newly found, named device is reported to listeners through
                    // onDeviceFound.
                    l.get().onDeviceFound(scanDevice);
                }
            }
        }

        // Batched results are only logged and never added to scanResults.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Logger.debug("ScanCallback: onBatchScanResults");
        }

        // Failures are only logged: listeners are not told, and the scan state is changed later
        // only by the timeout or an explicit stop.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Logger.debug("ScanCallback: onScanFailed " + errorCode);
        }
    };

    /**
     * Equality is decided by BleDeviceInfo.equals on the stored deviceInfo, not by BluetoothDevice
     * identity.
     */
    private boolean containsDevice(ScanDevice scanDevice) {
        for (ScanDevice arg : scanResults) {
            if (arg.deviceInfo.equals(scanDevice.deviceInfo)) {
                return true;
            }
        }
        return false;
    }

    private ScanDevice parseScanResult(ScanResult result) {
        if (!hasConnectPermission()) {
            return null;
        }
        String name = result.getDevice().getName();
        if (name == null) {
            return null;
        }
        ScanDevice data = null;
        // Only the first advertised service UUID is kept; it is stored on deviceInfo as a string.
        List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
        if (parcelUuids != null && parcelUuids.size() > 0) {
            String uuid = parcelUuids.get(0).toString();
            BleDeviceType deviceType = getDeviceTypeByName(name);

            // For example, a device named "RevoSlider_A" that advertises one service UUID is
            // accepted, while the same device advertising none is dropped at the check above.
            if (deviceType != BleDeviceType.UNKOWN) {
                data = new ScanDevice(result.getDevice(), result);
                Logger.debug("=================" + name + ", " + uuid + ", " + data.deviceInfo.getMac());
                data.deviceInfo.setUuid(uuid);
            }
        }
        return data;
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug("onConnectionStateChange");
            if (!hasConnectPermission()) {
                return;
            }
            BluetoothDevice device = gatt.getDevice();
            Logger.debug(String.format("onConnectionStateChange:%s,%s,%s,%s", device.getName(), device.getAddress(), status, newState));
            // Only a successful status together with STATE_CONNECTED counts as connected; that
            // marks the handler connected and starts service discovery, which continues in
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                updateConnectionState(gatt.getDevice(), true);
                Logger.debug("Attempting to start service discovery:" + gatt.discoverServices());
            } else {
                Logger.debug("Disconnected from GATT server.");
                updateConnectionState(gatt.getDevice(), false);
                closeConnection(device);
                BleDeviceType bleDeviceType = BleManager.getInstance().getDeviceTypeByName(gatt.getDevice().getName());
                switch (bleDeviceType) {
                    case AXIS_TURN:
                        // Clearing axisTurnMac here pairs with handleConnectSuccess setting it;
                        // the posted TypedDevice with a null device tells observers the type has
                        // no device.
                        TurnConfig.axisTurnMac = null;
                        TurnEvents.axisTurnDevice.postValue(new TypedDevice(null, bleDeviceType));
                        break;
                    case BIG_TURN:
                        TurnEvents.bigTurnDevice.postValue(new TypedDevice(null, bleDeviceType));
                        break;
                }
                // Only the most recently added listener hears about the outcome. A disconnect with
                // status 133 goes to onDeviceRemoved; every other disconnect goes to
                // onConnectFailed.
                if (newState == BluetoothProfile.STATE_DISCONNECTED && status == 133) {
                    if (listeners.size() > 0) {
                        // If this last reference has been cleared, no listener is told, even when
                        // earlier entries are still alive.
                        WeakReference<DeviceCallback> last = listeners.get(listeners.size() - 1);
                        if (last.get() != null) {
                            last.get().onDeviceRemoved(findOrCreateScanResult(gatt));
                        }
                    }
                } else {
                    if (listeners.size() > 0) {
                        WeakReference<DeviceCallback> last = listeners.get(listeners.size() - 1);
                        if (last.get() != null) {
                            last.get().onConnectFailed(findOrCreateScanResult(gatt));
                        }
                    }
                }
            }
            // Logging only; the state changes were made above.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Logger.debug(String.format("与[%s]连接成功", device));
                } else {
                    Logger.debug(String.format("与[%s]连接断开", device));
                }
            } else {
                Logger.debug(String.format("与[%s]连接出错,错误码:" + status, device));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Status 0 is GATT_SUCCESS. Notifications are set up only after a successful MTU
            // change, so a failed request leaves notifications off.
            if (status == 0) {
                Logger.debug("onMtuChanged success MTU = " + mtu);
                setBleNotification(gatt);
            } else {
                Logger.debug("onMtuChanged fail " + mtu);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (hasConnectPermission()) {
                Logger.debug(String.format("onServicesDiscovered:%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), status));
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The MTU request completes later in onMtuChanged, so handleConnectSuccess below
                // runs and listeners hear onDeviceConnected before notifications are enabled.
                gatt.requestMtu(512);
                List<BluetoothGattService> services = gatt.getServices();
                for (BluetoothGattService service : services) {
                    // Builds one log line per service that lists its characteristics (C) and their
                    // descriptors (D), and names the write and notify characteristics when it
                    // finds them.
                    StringBuilder uuids = new StringBuilder("UUIDs={\nS=" + service.getUuid().toString());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        uuids.append(",\nC=");
                        uuids.append(characteristic.getUuid());
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            uuids.append(",\nD=");
                            uuids.append(descriptor.getUuid());
                        }
                        if (characteristic.getUuid().toString().equals(GattClient.WRITE_UUID.toString())) {
                            Logger.debug("写入数据的特性UUID为" + characteristic.getUuid().toString());
                        } else if (characteristic.getUuid().toString().equals(GattClient.CHARACTERISTIC_UUID.toString())) {
                            Logger.debug("读取数据的特性UUID为" + characteristic.getUuid().toString());
                        }
                    }
                    uuids.append("}");
                    Logger.debug("onServicesDiscovered-uuid:" + uuids);
                }

                UUID uuid = GattClient.SERVICE_UUID;
                // A device without the expected service is closed here; this branch itself
                // notifies no listener.
                if (gatt.getService(uuid) == null) {
                    Logger.error("没有找到服务UUID=" + uuid);
                    closeConnection(gatt.getDevice());
                } else {
                    handleConnectSuccess(gatt);
                }
            } else {
                // The GATT is not closed on a discovery failure, so it stays in connectedGatts and
                // handles.
                handleDiscoveryFailed(gatt);
            }
        }

        private void handleConnectSuccess(BluetoothGatt gatt) {
            Logger.debug("handleConnectSuccess " + gatt.getDevice().getAddress());
            // The contains check keeps gatts free of duplicates if discovery succeeds again on the
            // same GATT.
            if (!gatts.contains(gatt)) {
                gatts.add(gatt);
            }
            // For AXIS_TURN the device MAC becomes TurnConfig.axisTurnMac; the disconnect and
            // discovery-failure paths set it back to null.
            ScanDevice scanDevice = findOrCreateScanResult(gatt);
            BleDeviceType bleDeviceType = BleManager.getInstance().getDeviceTypeByName(gatt.getDevice().getName());
            switch (bleDeviceType) {
                case AXIS_TURN:
                    TurnConfig.axisTurnMac = scanDevice.deviceInfo.getMac();
                    TurnEvents.axisTurnDevice.postValue(new TypedDevice(scanDevice, bleDeviceType));
                    break;
                case BIG_TURN:
                    TurnEvents.bigTurnDevice.postValue(new TypedDevice(scanDevice, bleDeviceType));
                    break;
            }
            // Unlike the failure path in onConnectionStateChange, a successful connection is
            // reported to every listener.
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onDeviceConnected(scanDevice);
                }
            }
        }

        // Publishes a null device for the type and reports onDeviceRemoved to every listener,
        // while leaving the connection open.
        private void handleDiscoveryFailed(BluetoothGatt gatt) {
            BleDeviceType bleDeviceType = BleManager.getInstance().getDeviceTypeByName(gatt.getDevice().getName());
            switch (bleDeviceType) {
                case AXIS_TURN:
                    TurnConfig.axisTurnMac = null;
                    TurnEvents.axisTurnDevice.postValue(new TypedDevice(null, bleDeviceType));
                    break;
                case BIG_TURN:
                    TurnEvents.bigTurnDevice.postValue(new TypedDevice(null, bleDeviceType));
                    break;
            }
            ScanDevice scanDevice = findOrCreateScanResult(gatt);
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onDeviceRemoved(scanDevice);
                }
            }
        }

        private void setBleNotification(BluetoothGatt gatt) {
            if (!hasConnectPermission()) {
                return;
            }
            Logger.debug("setBleNotification........." );
            BluetoothGattService bleGattService = gatt.getService(GattClient.SERVICE_UUID);
            // Assumes the notify characteristic exists in the service, which onServicesDiscovered
            // has already checked for.
            BluetoothGattCharacteristic bleGattCharacterNotify = bleGattService.getCharacteristic(GattClient.CHARACTERISTIC_UUID);

            // Writing the enable value to this descriptor asks the peripheral to send
            // notifications; the write is asynchronous and completes in onDescriptorWrite.
            BluetoothGattDescriptor descriptor = bleGattCharacterNotify.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if(descriptor!=null) {
                Logger.debug("setBleNotification........." );
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            // This local registration is what makes Android deliver incoming notifications to
            // onCharacteristicChanged; the descriptor write alone does not.
            gatt.setCharacteristicNotification(bleGattCharacterNotify, true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            // Decodes the bytes with the platform default charset, unlike onCharacteristicChanged,
            // which names UTF-8.
            String data = new String(characteristic.getValue());
            if (hasConnectPermission()) {
                Logger.debug(String.format("onCharacteristicRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, data, status));
            }
            Logger.debug("读取Characteristic[" + uuid + "]:\n" + data);
            // The handler parses the text before listeners get onDataRead, so listeners can read
            // the handler's updated state.
            dispatchRead(gatt, data);
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    l.get().onDataRead(findOrCreateScanResult(gatt));
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            String data = new String(characteristic.getValue());
            if (hasConnectPermission()) {
                Logger.debug(String.format("onCharacteristicWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, data, status));
            }
            Logger.debug("写入Characteristic[" + uuid + "]:\n" + data);

            // Each completed write, whatever its status, makes every handler bound to this GATT
            // call readValue. Its result comes back through onCharacteristicRead and then
            // dispatchRead.
            for (GattClient handle : handles) {
                if (handle.getGatt() == gatt) {
                    handle.readValue();
                }
            }
            for (WeakReference<DeviceCallback> l : listeners) {
                if (l.get() != null) {
                    Logger.debug("写入Characteristic----------read");
                    l.get().onDataWritten(findOrCreateScanResult(gatt));
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.trace();
            byte[] buff = characteristic.getValue();
            // Null or empty payloads are dropped before decoding.
            if (buff == null || buff.length <= 0) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            String data = "";
            try {
                // UTF-8 is a charset every Java platform must support, so the catch is not
                // expected to run; if it did, data would stay an empty string.
                data = new String(buff, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (hasConnectPermission()) {
                Logger.debug(String.format("onCharacteristicChanged:%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, data));
            }
            Logger.debug("通知Characteristic[" + uuid + "]:\n" + data);
            // Notifications go only to the handlers; listeners get no callback for them, unlike
            // reads and writes.
            dispatchNotify(gatt, data);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getUuid();
            // Descriptor bytes are logged as a number array; no other action is taken.
            String data = Arrays.toString(descriptor.getValue());
            if (hasConnectPermission()) {
                Logger.debug(String.format("onDescriptorRead:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, data, status));
            }
            Logger.debug("读取Descriptor[" + uuid + "]:\n" + data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getUuid();
            // This is where the notification-enable write from setBleNotification completes; it is
            // only logged.
            String data = Arrays.toString(descriptor.getValue());
            if (hasConnectPermission()) {
                Logger.debug(String.format("onDescriptorWrite:%s,%s,%s,%s,%s", gatt.getDevice().getName(), gatt.getDevice().getAddress(), uuid, data, status));
            }
            Logger.debug("写入Descriptor[" + uuid + "]:\n" + data);
        }
    };

    private void updateConnectionState(BluetoothDevice device, boolean state) {
        // Matches by BluetoothDevice reference identity; a handler whose GATT is null is skipped.
        for (GattClient handle : handles) {
            if (handle.getGatt() != null && handle.getGatt().getDevice() == device) {
                handle.setConnected(state);
            }
        }
    }

    private void dispatchRead(BluetoothGatt gatt, String data) {
        // Every handler bound to this exact BluetoothGatt gets the read text; once closeConnection
        // has removed a handler, later callbacks for that GATT find no handler.
        for (GattClient handle : handles) {
            if (handle.getGatt() == gatt) {
                handle.handleResult(data);
            }
        }
    }

    private void dispatchNotify(BluetoothGatt gatt, String data) {
        // Notification text goes to handleReply, kept apart from read results, which go to
        // handleResult.
        for (GattClient handle : handles) {
            if (handle.getGatt() == gatt) {
                handle.handleReply(data);
            }
        }
    }

}

/*
 * Bridges BleManager's device callbacks to LiveData that screens observe, and runs the permission
 * and readiness checks used before scanning or connecting. Each DeviceCallback method only posts
 * its argument, or null for the Void signals, so it may be called from any thread. A permission
 * request flows from requestPermissionsIf through requestBlePermissions to BleRequestCallback.
 * BleRequestCallback's onGranted asks BleManager.checkBluetooth, and LocationCallback then reports
 * buildErrorMessage's verdict to the caller's TurnResultCallback. startPolling repeats that same
 * verdict every few seconds until the model is cleared.
 */
package app.viewmodel;

import android.content.Context;
import android.os.Build;

import androidx.lifecycle.MutableLiveData;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseApplication;
import app.manager.PermissionHelper;
import app.ui.viewmodel.BaseViewModel;
import app.ble.central.BleManager;
import ble.callback.DeviceCallback;
import app.axis.turn.callback.TurnResultCallback;
import ble.device.ScanDevice;
import app.axis.turn.event.TurnEvents;
import app.ui.dialog.ConfirmDialog;

/**
 * Registers with BleManager on construction; onCleared() unregisters and clears resultCallback,
 * which also ends any startPolling loop. Subclasses overriding onCleared() must call super.
 */
public class BleBaseViewModel extends BaseViewModel implements DeviceCallback {
    /**
     * postValue may be called from any thread; if several posts land before the main thread runs,
     * observers receive only the last value.
     */
    public final MutableLiveData<Boolean> scanEnabled = new MutableLiveData<>();
    public final MutableLiveData<BleDeviceInfo> foundDevice = new MutableLiveData<>();
    public final MutableLiveData<ScanDevice> connectFailedEvent = new MutableLiveData<>();
    public final MutableLiveData<ScanDevice> disconnectEvent = new MutableLiveData<>();
    public final MutableLiveData<ScanDevice> connectedEvent = new MutableLiveData<>();
    /**
     * The Void signals carry no data and are posted with null only to notify observers.
     */
    public final MutableLiveData<Void> scanStartSignal = new MutableLiveData<>();
    public final MutableLiveData<Void> scanStopSignal = new MutableLiveData<>();
    public final MutableLiveData<Void> writtenSignal = new MutableLiveData<>();
    public final MutableLiveData<Void> readSignal = new MutableLiveData<>();
    public final MutableLiveData<List<BleDeviceInfo>> deviceList = new MutableLiveData<>();
    public TurnResultCallback resultCallback;

    public BleBaseViewModel() {
        super();
        BleManager.getInstance().addListener(this);
    }

    @Override
    public void onScanState(boolean state) {
        scanEnabled.postValue(state);
    }

    @Override
    public void onDataRead(ScanDevice device) {
        readSignal.postValue(null);
    }

    @Override
    public void onConnectFailed(ScanDevice device) {
        connectFailedEvent.postValue(device);
    }

    @Override
    public void onDeviceFound(ScanDevice device) {
        foundDevice.postValue(device.deviceInfo);
    }

    @Override
    public void onDeviceRemoved(ScanDevice device) {
        disconnectEvent.postValue(device);
    }

    @Override
    public void onScanStarted() {
        scanStartSignal.postValue(null);
    }

    @Override
    public void onDataWritten(ScanDevice device) {
        writtenSignal.postValue(null);
    }

    @Override
    public void onDeviceConnected(ScanDevice device) {
        connectedEvent.postValue(device);
    }

    @Override
    public void onScanStopped() {
        scanStopSignal.postValue(null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        BleManager.getInstance().removeListener(this);
        resultCallback = null;
    }

    public void requestPermissions(final Context context, final TurnResultCallback callback) {
        requestPermissionsIf(context, callback, true);
    }

    /**
     * When requires is false, or both location permissions are already granted, this goes straight
     * to requestBlePermissions; otherwise a confirm dialog is shown first.
     */
    public void requestPermissionsIf(final Context context, final TurnResultCallback callback, boolean requires) {
        if (requires) {
            String[] permissions = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
            if (!PermissionHelper.getInstance().checkPermissions(context, permissions)) {
                // Ask the user before requesting location permission
                ConfirmDialog.createWithBothButtons(context, null,
                        context.getString(R.string.AllowLocTip),
                        context.getString(R.string.Allow),
                        new ConfirmDialog.OnConfirmListener() {
                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                // request permission
                                requestBlePermissions(context, callback);
                            }
                        },
                        context.getString(R.string.NotAllow),
                        new ConfirmDialog.OnConfirmListener() {
                            // Choosing the decline button ends the flow here and callback is never
                            // invoked, so callers must not wait on it.
                            @Override
                            public void onConfirm(ConfirmDialog dialog) {
                                // do nothing
                            }
                        });
            } else {
                requestBlePermissions(context, callback);
            }
        } else {
            requestBlePermissions(context, callback);
        }
    }

    /**
     * From API level 31 the three runtime Bluetooth permissions are requested together with both
     * location ones; on older versions only location is requested. Either way, the outcome goes to
     * a new BleRequestCallback bound to this model, the context and the callback.
     */
    public final void requestBlePermissions(Context context, TurnResultCallback callback) {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            permissions.add("android.permission.BLUETOOTH_SCAN");
            permissions.add("android.permission.BLUETOOTH_ADVERTISE");
            permissions.add("android.permission.BLUETOOTH_CONNECT");
            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        } else {
            permissions.add("android.permission.ACCESS_COARSE_LOCATION");
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        }
        PermissionHelper.getInstance().requestPermissionsFromTopActivity(permissions, new BleRequestCallback(this, context, callback));
    }

    /**
     * Does nothing for null. The connection attempt starts at once, and 30000 ms later false is
     * posted to TurnEvents.connectState regardless of what happened meanwhile, because this
     * runnable is not removed from the handler here.
     */
    public void startConnect(ScanDevice scanDevice) {
        if (scanDevice != null) {
            BleManager.getInstance().connect(scanDevice.device);
            BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TurnEvents.connectState.postValue(Boolean.FALSE);
                }
            }, 30000L);
        }
    }

    /**
     * Runs the checks in a fixed order and returns the message for the first one that fails:
     * connect permission, location permission, Bluetooth available, location enabled. For example,
     * with both permissions granted but Bluetooth and location both off, only TipBleNotOpen is
     * returned. null means every check passed, and callers treat it as success.
     */
    public final String buildErrorMessage(final Context context) {
        if (!BleManager.getInstance().hasConnectPermission()) {
            return context.getString(R.string.TipNoBlePermission);
        }
        if (!BleManager.getInstance().hasLocationPermission()) {
            return context.getString(R.string.TipNoLocPermission);
        }
        if (!BleManager.getInstance().isBluetoothAvailable(context)) {
            return context.getString(R.string.TipBleNotOpen);
        }
        if (!BleManager.getInstance().isLocationEnabled(context)) {
            return context.getString(R.string.TipLocNotOpen);
        }
        return null;
    }

    /**
     * Re-checks state about every 3 s on a worker thread and reports on the main thread. It runs
     * until resultCallback becomes null, which only onCleared() does. A second call starts a second
     * loop serving the newest callback.
     */
    public void startPolling(final TurnResultCallback callback) {
        resultCallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (resultCallback != null) {
                    // BaseApplication serves as the Context because no Activity is held here; the
                    // checks run on this worker thread and only the result is handed to the main
                    // thread.
                    final String error = buildErrorMessage(BaseApplication.getInstance());
                    BaseApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread because onCleared() may clear the
                            // callback between post and run.
                            if (resultCallback != null) {
                                if (error != null) {
                                    resultCallback.onResult(false, error);
                                } else {
                                    resultCallback.onResult(true, null);
                                }
                            }
                        }
                    });
                    try {
                        // With about 3000 ms between passes, a loop notices a cleared callback
                        // within roughly three seconds.
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop carries on until
                        // resultCallback is null.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Receives the outcome of the runtime permission request. Although it is an inner class, it
     * reaches the model through the viewModel field passed to its constructor, and it hands the
     * caller's callback on through LocationCallback.
     */
    public class BleRequestCallback extends PermissionHelper.PermissionCallback {
        private final TurnResultCallback callback;
        private final Context context;
        private final BleBaseViewModel viewModel;

        /**
         * Receives BleManager.checkBluetooth's outcome. On success it re-runs buildErrorMessage,
         * so the caller gets true only when every readiness check passes; on failure BleManager's
         * message is passed through with false. A null caller callback silences both paths.
         */
        public class LocationCallback implements TurnResultCallback {
            private final BleRequestCallback requestCallback;

            public LocationCallback(BleRequestCallback outer) {
                requestCallback = outer;
            }

            @Override
            public void onResult(boolean success, String message) {
                if (requestCallback.callback != null) {
                    if (success) {
                        String error = requestCallback.viewModel.buildErrorMessage(requestCallback.context);
                        TurnResultCallback target = requestCallback.callback;
                        // available stays false whenever buildErrorMessage returned a message, and
                        // that message is sent along with it.
                        boolean available = false;
                        if (error == null) {
                            available = true;
                        }
                        target.onResult(available, error);
                        return;
                    }
                    requestCallback.callback.onResult(false, message);
                }
            }
        }

        public BleRequestCallback(BleBaseViewModel bleBaseViewModel, Context context, TurnResultCallback callback) {
            this.viewModel = bleBaseViewModel;
            this.context = context;
            this.callback = callback;
        }

        /**
         * Even on denial the caller gets buildErrorMessage's verdict, so the result is still true
         * if every check passes, for example when the needed permissions were granted earlier.
         */
        @Override
        public void onDenied(String[] permissions) {
            if (callback != null) {
                String state = viewModel.buildErrorMessage(context);
                callback.onResult(state == null, state);
            }
        }

        @Override
        public void onGranted(String[] permissions) {
            // Granting permission alone does not finish the flow: the Bluetooth state is checked
            // next, and LocationCallback completes the chain.
            BleManager.getInstance().checkBluetooth(context, new LocationCallback(this));
        }
    }
}

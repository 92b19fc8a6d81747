/*
 * Runs actions on one device chosen by MAC: deleting it from storage and closing its connection,
 * or asking it for its version. Both actions run on a new thread, with loadingState set to true
 * before and false after. Of the TurnTiltCallback events, only onVersion is handled, feeding
 * versionText, while every other event is ignored.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import app.ble.central.BleManager;
import ble.callback.TurnTiltCallback;
import ble.protocol.TurnTiltProtocol;
import ble.device.ScanDevice;
import app.util.DeviceStore;

public class DeviceActionViewModel extends BleBaseViewModel implements TurnTiltCallback {
    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public final MutableLiveData<String> versionText = new MutableLiveData<>();
    public final MutableLiveData<Void> deletedSignal = new MutableLiveData<>();

    public DeviceActionViewModel() {
        super();
    }

    /**
     * A null MAC is ignored without touching loadingState.
     */
    public void deleteDevice(final String mac) {
        if (mac == null) {
            return;
        }
        loadingState.postValue(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stored entry is removed first, then any connection to a device BleManager
                // finds by this MAC is closed; a device it does not find is only removed from
                // storage. deletedSignal is posted after loadingState turns false.
                DeviceStore.removeDevice(mac);
                ScanDevice device = BleManager.getInstance().findDeviceByMac(mac);
                if (device != null) {
                    BleManager.getInstance().closeConnection(device.device);
                }
                DeviceActionViewModel.this.loadingState.postValue(false);
                DeviceActionViewModel.this.deletedSignal.postValue(null);
            }
        }).start();
    }

    public void requestVersion(final String mac) {
        if (mac == null) {
            return;
        }
        loadingState.postValue(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no TurnTiltProtocol handler for this MAC, no query is sent and no version
                // arrives.
                TurnTiltProtocol handler = BleManager.getInstance().findHandler(mac, TurnTiltProtocol.class);
                if (handler != null) {
                    handler.queryVersion();
                }
                // loadingState turns false as soon as the query call returns, not when onVersion
                // answers.
                DeviceActionViewModel.this.loadingState.postValue(false);
            }
        }).start();
    }

    @Override
    public void onVersion(boolean result, String version) {
        // A failed query leaves versionText at its previous value.
        if (result) {
            versionText.postValue(version);
        }
    }

    @Override
    public void onTurnContinue(int direction) {

    }

    @Override
    public void onSaved(boolean result) {

    }

    @Override
    public void onZeroed(boolean result) {

    }

    @Override
    public void onTurnStarted(boolean result) {

    }

    @Override
    public void onLocked(boolean result) {

    }

    @Override
    public void onTilted(boolean result) {

    }

    @Override
    public void onMuted(boolean result) {

    }

    @Override
    public void onTurnStopped() {

    }

    @Override
    public void onTurnSpeed(boolean result, float x, float y, float z) {

    }

    @Override
    public void onTiltValue(float value) {

    }

    @Override
    public void onReturned(boolean result) {

    }

    @Override
    public void onZeroOffsetSet(boolean result, float x, float y, float z) {

    }

    @Override
    public void onTiltSet(boolean result) {

    }

    @Override
    public void onStarted(boolean result) {

    }

    @Override
    public void onTiltRead(boolean result, float value) {

    }

    @Override
    public void onSpeedChanged(boolean result) {

    }

    @Override
    public void onZeroSet(boolean result) {

    }

    @Override
    public void onAngles(boolean result, float elevation, float azimuth) {

    }

    @Override
    public void onSingleValue(boolean result, float value) {

    }

    @Override
    public void onStopAck(boolean result) {

    }

    @Override
    public void onSpeedSet(boolean result) {

    }

    @Override
    public void onZeroOffset(boolean result, float x, float y, float z) {

    }
}

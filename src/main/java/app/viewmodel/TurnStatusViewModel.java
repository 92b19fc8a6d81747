/*
 * Turns TurnTiltCallback events from the device into LiveData. Acknowledgements become booleans,
 * and events that carry values become small record objects such as TiltState, OffsetRecord and
 * AxisRecord. Each handler posts its value, so events may arrive on any thread, and several events
 * of one kind arriving before the main thread runs collapse to the latest. onVersion is the only
 * event left unhandled.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import ble.callback.TurnTiltCallback;
import ble.device.AxisRecord;
import ble.device.CalibrationRecord;
import ble.device.OffsetRecord;
import ble.device.PositionRecord;
import ble.device.TiltState;
import ble.device.ToggleValue;

/**
 * Routes each TurnTiltCallback event into the field named after it.
 */
public class TurnStatusViewModel extends BleBaseViewModel implements TurnTiltCallback {
    /**
     * Field names follow the callback, not the record type: anglesState holds an OffsetRecord,
     * zeroOffsetState a CalibrationRecord, zeroOffsetSetState a PositionRecord, tiltReadState a
     * ToggleValue and singleValueState an AxisRecord.
     */
    public final MutableLiveData<OffsetRecord> anglesState = new MutableLiveData<>();
    public final MutableLiveData<TiltState> turnSpeedState = new MutableLiveData<>();
    public final MutableLiveData<AxisRecord> singleValueState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> startedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> turnStartedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stopAckState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> speedChangedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> speedSetState = new MutableLiveData<>();
    public final MutableLiveData<CalibrationRecord> zeroOffsetState = new MutableLiveData<>();
    public final MutableLiveData<PositionRecord> zeroOffsetSetState = new MutableLiveData<>();
    public final MutableLiveData<ToggleValue> tiltReadState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> tiltSetState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> savedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> mutedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> lockedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> tiltedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> returnedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> zeroedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> zeroSetState = new MutableLiveData<>();
    /**
     * Holds the direction int from onTurnContinue exactly as received.
     */
    public final MutableLiveData<Integer> turnContinueState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> turnStoppedState = new MutableLiveData<>();
    public final MutableLiveData<Float> tiltValueState = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @Override
    public void onTurnContinue(int direction) {
        turnContinueState.postValue(direction);
    }

    @Override
    public void onSaved(boolean result) {
        savedState.postValue(result);
    }

    @Override
    public void onZeroed(boolean result) {
        zeroedState.postValue(result);
    }

    @Override
    public void onTurnStarted(boolean started) {
        turnStartedState.postValue(started);
    }

    @Override
    public void onLocked(boolean result) {
        lockedState.postValue(result);
    }

    @Override
    public void onTilted(boolean result) {
        tiltedState.postValue(result);
    }

    @Override
    public void onMuted(boolean result) {
        mutedState.postValue(result);
    }

    /**
     * The only callback that takes no argument; turnStoppedState is always set to true and never
     * reset here.
     */
    @Override
    public void onTurnStopped() {
        turnStoppedState.postValue(true);
    }

    @Override
    public void onTurnSpeed(boolean result, float x, float y, float z) {
        // Math.round rounds each axis to the nearest int with halves going up: 1.4 becomes 1, 2.5
        // becomes 3 and -2.5 becomes -2, so any fractional speed is lost.
        TiltState val = new TiltState(result, Math.round(x), Math.round(y), Math.round(z));
        turnSpeedState.postValue(val);
    }

    @Override
    public void onTiltValue(float value) {
        // The raw float is posted without rounding or range checks.
        tiltValueState.postValue(value);
    }

    @Override
    public void onReturned(boolean result) {
        returnedState.postValue(result);
    }

    @Override
    public void onZeroOffsetSet(boolean result, float x, float y, float z) {
        // Unlike onTurnSpeed, the three values are kept as floats.
        PositionRecord val = new PositionRecord(result, x, y, z);
        zeroOffsetSetState.postValue(val);
    }

    @Override
    public void onTiltSet(boolean success) {
        tiltSetState.postValue(success);
    }

    /**
     * Version replies are not surfaced by this model; DeviceActionViewModel is the one that feeds
     * them to versionText.
     */
    @Override
    public void onVersion(boolean success, String versionMsg) {
    }

    @Override
    public void onStarted(boolean success) {
        startedState.postValue(success);
    }

    @Override
    public void onTiltRead(boolean success, float value) {
        // success and the raw value are posted together in one ToggleValue, and the value is
        // passed on even when success is false.
        ToggleValue toggleRecord = new ToggleValue(success, value);
        tiltReadState.postValue(toggleRecord);
    }

    @Override
    public void onSpeedChanged(boolean success) {
        speedChangedState.postValue(success);
    }

    @Override
    public void onZeroSet(boolean success) {
        zeroSetState.postValue(success);
    }

    @Override
    public void onAngles(boolean success, float elevation, float azimuth) {
        // elevation and azimuth are kept as floats, in that order, inside one OffsetRecord.
        OffsetRecord record = new OffsetRecord(success, elevation, azimuth);
        anglesState.postValue(record);
    }

    @Override
    public void onSingleValue(boolean result, float value) {
        // result and value are posted together as one AxisRecord, with the value unrounded.
        AxisRecord record = new AxisRecord(result, value);
        singleValueState.postValue(record);
    }

    @Override
    public void onStopAck(boolean result) {
        stopAckState.postValue(result);
    }

    @Override
    public void onSpeedSet(boolean result) {
        speedSetState.postValue(result);
    }

    @Override
    public void onZeroOffset(boolean result, float x, float y, float z) {
        // Posted as one CalibrationRecord with result first, then x, y and z in the order
        // received.
        CalibrationRecord value = new CalibrationRecord(result, x, y, z);
        zeroOffsetState.postValue(value);
    }
}

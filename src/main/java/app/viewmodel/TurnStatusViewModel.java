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
 * Routes each TurnTiltCallback event into one field. The pairing is set by the method bodies, not
 * by the field names (onSaved feeds reverseState, onZeroed feeds connectedState), so bind
 * observers by callback.
 */
public class TurnStatusViewModel extends BleBaseViewModel implements TurnTiltCallback {
    public final MutableLiveData<OffsetRecord> positionState = new MutableLiveData<>();
    public final MutableLiveData<TiltState> stepState = new MutableLiveData<>();
    public final MutableLiveData<AxisRecord> speedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> enabledState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> pausedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> lockedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> homedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> readyState = new MutableLiveData<>();
    public final MutableLiveData<CalibrationRecord> angleState = new MutableLiveData<>();
    public final MutableLiveData<PositionRecord> offsetState = new MutableLiveData<>();
    public final MutableLiveData<ToggleValue> timeState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> runningState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> reverseState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> limitState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> calibratingState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stoppedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> scanningState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> connectedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> errorState = new MutableLiveData<>();
    public final MutableLiveData<Integer> countState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> doneState = new MutableLiveData<>();
    public final MutableLiveData<Float> progressState = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @Override
    public void onTurnContinue(int count) {
        countState.postValue(count);
    }

    @Override
    public void onSaved(boolean result) {
        reverseState.postValue(result);
    }

    @Override
    public void onZeroed(boolean result) {
        connectedState.postValue(result);
    }

    /**
     * pausedState carries the started flag itself, so true here means the turn started.
     */
    @Override
    public void onTurnStarted(boolean started) {
        pausedState.postValue(started);
    }

    @Override
    public void onLocked(boolean result) {
        calibratingState.postValue(result);
    }

    @Override
    public void onTilted(boolean result) {
        stoppedState.postValue(result);
    }

    @Override
    public void onMuted(boolean result) {
        limitState.postValue(result);
    }

    /**
     * The only callback that takes no argument; doneState is always set to true and never reset
     * here.
     */
    @Override
    public void onTurnStopped() {
        doneState.postValue(true);
    }

    @Override
    public void onSpeed3(boolean result, float x, float y, float z) {
        // Components are rounded to whole numbers, half away toward positive: 2.5 becomes 3, -2.5
        // becomes -2, 1.4 becomes 1.
        TiltState val = new TiltState(result, Math.round(x), Math.round(y), Math.round(z));
        stepState.postValue(val);
    }

    @Override
    public void onTiltValue(float value) {
        progressState.postValue(value);
    }

    @Override
    public void onReturned(boolean result) {
        scanningState.postValue(result);
    }

    @Override
    public void onOffset3(boolean result, float x, float y, float z) {
        // Unlike onSpeed3, the three values are kept as floats.
        PositionRecord val = new PositionRecord(result, x, y, z);
        offsetState.postValue(val);
    }

    @Override
    public void onTiltSet(boolean success) {
        runningState.postValue(success);
    }

    /**
     * Version replies are ignored in this view model.
     */
    @Override
    public void onVersion(boolean success, String versionMsg) {
    }

    @Override
    public void onStarted(boolean success) {
        enabledState.postValue(success);
    }

    @Override
    public void onSingleReading(boolean success, float value) {
        ToggleValue toggleRecord = new ToggleValue(success, value);
        timeState.postValue(toggleRecord);
    }

    @Override
    public void onSpeedChanged(boolean success) {
        homedState.postValue(success);
    }

    @Override
    public void onZeroSet(boolean success) {
        errorState.postValue(success);
    }

    @Override
    public void onAngles(boolean success, float elevation, float azimuth) {
        OffsetRecord record = new OffsetRecord(success, elevation, azimuth);
        positionState.postValue(record);
    }

    @Override
    public void onSingleValue(boolean result, float value) {
        AxisRecord record = new AxisRecord(result, value);
        speedState.postValue(record);
    }

    @Override
    public void onStopAck(boolean result) {
        lockedState.postValue(result);
    }

    @Override
    public void onSpeedSet(boolean result) {
        readyState.postValue(result);
    }

    @Override
    public void onVector3(boolean result, float x, float y, float z) {
        CalibrationRecord value = new CalibrationRecord(result, x, y, z);
        angleState.postValue(value);
    }
}

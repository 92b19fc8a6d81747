package app.viewmodel;

import b.n.m;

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
    public final m<OffsetRecord> positionState = new m<>();
    public final m<TiltState> stepState = new m<>();
    public final m<AxisRecord> speedState = new m<>();
    public final m<Boolean> enabledState = new m<>();
    public final m<Boolean> pausedState = new m<>();
    public final m<Boolean> lockedState = new m<>();
    public final m<Boolean> homedState = new m<>();
    public final m<Boolean> readyState = new m<>();
    public final m<CalibrationRecord> angleState = new m<>();
    public final m<PositionRecord> offsetState = new m<>();
    public final m<ToggleValue> timeState = new m<>();
    public final m<Boolean> runningState = new m<>();
    public final m<Boolean> reverseState = new m<>();
    public final m<Boolean> limitState = new m<>();
    public final m<Boolean> calibratingState = new m<>();
    public final m<Boolean> stoppedState = new m<>();
    public final m<Boolean> scanningState = new m<>();
    public final m<Boolean> connectedState = new m<>();
    public final m<Boolean> errorState = new m<>();
    public final m<Integer> countState = new m<>();
    public final m<Boolean> doneState = new m<>();
    public final m<Float> progressState = new m<>();

    @Override
    public void M() {
        super.M();
    }

    @Override
    public void onTurnContinue(int count) {
        countState.i(count);
    }

    @Override
    public void onSaved(boolean result) {
        reverseState.i(result);
    }

    @Override
    public void onZeroed(boolean result) {
        connectedState.i(result);
    }

    /**
     * pausedState carries the started flag itself, so true here means the turn started.
     */
    @Override
    public void onTurnStarted(boolean started) {
        pausedState.i(started);
    }

    @Override
    public void onLocked(boolean result) {
        calibratingState.i(result);
    }

    @Override
    public void onTilted(boolean result) {
        stoppedState.i(result);
    }

    @Override
    public void onMuted(boolean result) {
        limitState.i(result);
    }

    /**
     * The only callback that takes no argument; doneState is always set to true and never reset
     * here.
     */
    @Override
    public void onTurnStopped() {
        doneState.i(true);
    }

    @Override
    public void onSpeed3(boolean result, float x, float y, float z) {
        // Components are rounded to whole numbers, half away toward positive: 2.5 becomes 3, -2.5
        // becomes -2, 1.4 becomes 1.
        TiltState val = new TiltState(result, Math.round(x), Math.round(y), Math.round(z));
        stepState.i(val);
    }

    @Override
    public void onTiltValue(float value) {
        progressState.i(value);
    }

    @Override
    public void onReturned(boolean result) {
        scanningState.i(result);
    }

    @Override
    public void onOffset3(boolean result, float x, float y, float z) {
        // Unlike onSpeed3, the three values are kept as floats.
        PositionRecord val = new PositionRecord(result, x, y, z);
        offsetState.i(val);
    }

    @Override
    public void onTiltSet(boolean success) {
        runningState.i(success);
    }

    /**
     * Version replies are ignored in this view model.
     */
    @Override
    public void onVersion(boolean success, String versionMsg) {
    }

    @Override
    public void onStarted(boolean success) {
        enabledState.i(success);
    }

    @Override
    public void onSingleReading(boolean success, float value) {
        ToggleValue toggleRecord = new ToggleValue(success, value);
        timeState.i(toggleRecord);
    }

    @Override
    public void onSpeedChanged(boolean success) {
        homedState.i(success);
    }

    @Override
    public void onZeroSet(boolean success) {
        errorState.i(success);
    }

    @Override
    public void onAngles(boolean success, float elevation, float azimuth) {
        OffsetRecord record = new OffsetRecord(success, elevation, azimuth);
        positionState.i(record);
    }

    @Override
    public void onSingleValue(boolean result, float value) {
        AxisRecord record = new AxisRecord(result, value);
        speedState.i(record);
    }

    @Override
    public void onStopAck(boolean result) {
        lockedState.i(result);
    }

    @Override
    public void onSpeedSet(boolean result) {
        readyState.i(result);
    }

    @Override
    public void onVector3(boolean result, float x, float y, float z) {
        CalibrationRecord value = new CalibrationRecord(result, x, y, z);
        angleState.i(value);
    }
}

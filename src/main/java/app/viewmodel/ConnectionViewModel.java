/*
 * Adds three Boolean LiveData to the base BLE model that receive SpeedCallback results for setting
 * speed, starting and stopping. Each handler only posts its result, so it may run on any thread.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import ble.callback.SpeedCallback;

/**
 * Maps each SpeedCallback event onto the flag named after it.
 */
public class ConnectionViewModel extends BleBaseViewModel implements SpeedCallback {
    public final MutableLiveData<Boolean> speedSetState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> startedState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> stoppedState = new MutableLiveData<>();

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @Override
    public void onSpeedSet(boolean result) {
        speedSetState.postValue(result);
    }

    @Override
    public void onStopped(boolean result) {
        stoppedState.postValue(result);
    }

    @Override
    public void onStarted(boolean result) {
        startedState.postValue(result);
    }
}

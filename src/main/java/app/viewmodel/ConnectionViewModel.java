package app.viewmodel;

import androidx.lifecycle.MutableLiveData;

import ble.callback.SpeedCallback;

/**
 * Maps SpeedCallback events onto three flags; onPaused feeds idleState and onReversed feeds
 * loadingState.
 */
public class ConnectionViewModel extends BleBaseViewModel implements SpeedCallback {
    public final MutableLiveData<Boolean> poweredState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> idleState = new MutableLiveData<>();

    public ConnectionViewModel() {
        new MutableLiveData<>();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }

    @Override
    public void onEnabled(boolean result) {
        poweredState.postValue(result);
    }

    @Override
    public void onPaused(boolean result) {
        idleState.postValue(result);
    }

    @Override
    public void onReversed(boolean result) {
        loadingState.postValue(result);
    }
}

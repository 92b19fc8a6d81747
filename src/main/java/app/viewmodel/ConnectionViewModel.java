package app.viewmodel;

import b.n.m;

import ble.callback.SpeedCallback;

/**
 * Maps SpeedCallback events onto three flags; onPaused feeds idleState and onReversed feeds
 * loadingState.
 */
public class ConnectionViewModel extends BleBaseViewModel implements SpeedCallback {
    public final m<Boolean> poweredState = new m<>();
    public final m<Boolean> loadingState = new m<>();
    public final m<Boolean> idleState = new m<>();

    public ConnectionViewModel() {
        new m<>();
    }

    @Override
    public void M() {
        super.M();
    }

    @Override
    public void onEnabled(boolean result) {
        poweredState.i(result);
    }

    @Override
    public void onPaused(boolean result) {
        idleState.i(result);
    }

    @Override
    public void onReversed(boolean result) {
        loadingState.i(result);
    }
}

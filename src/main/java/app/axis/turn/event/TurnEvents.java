/*
 * App-wide static LiveData channels carry connection state, device selection and change signals;
 * an observer attached later still receives the last value set.
 */
package app.axis.turn.event;

import androidx.lifecycle.MutableLiveData;

import ble.device.TypedDevice;

public class TurnEvents {
    public static final MutableLiveData<Boolean> connectState = new MutableLiveData<>();
    /**
     * Void channels only signal an event, so the value posted is null.
     */
    public static final MutableLiveData<Void> deviceDeleted = new MutableLiveData<>();
    public static final MutableLiveData<TypedDevice> axisTurnDevice = new MutableLiveData<>();
    public static final MutableLiveData<TypedDevice> bigTurnDevice = new MutableLiveData<>();
    public static final MutableLiveData<Void> actionListChanged = new MutableLiveData<>();
}

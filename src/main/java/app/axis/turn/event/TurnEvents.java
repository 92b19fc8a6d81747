package app.axis.turn.event;

import androidx.lifecycle.MutableLiveData;

import ble.device.TypedDevice;

/**
 * The static block runs before the field initializers below because it comes first in the source.
 */
public class TurnEvents {
    static {
        // two instances created before the events below and left unused
        new MutableLiveData<>();
        new MutableLiveData<>();
    }

    public static final MutableLiveData<Boolean> connectState = new MutableLiveData<>();
    public static final MutableLiveData<Void> resetEvent = new MutableLiveData<>();
    public static final MutableLiveData<TypedDevice> templateSelected = new MutableLiveData<>();
    public static final MutableLiveData<TypedDevice> templateChanged = new MutableLiveData<>();
    public static final MutableLiveData<Void> stopEvent = new MutableLiveData<>();
}

package app.axis.turn.event;

import b.n.m;

import ble.device.TypedDevice;

/**
 * The static block runs before the field initializers below because it comes first in the source.
 */
public class TurnEvents {
    static {
        // two instances created before the events below and left unused
        new m<>();
        new m<>();
    }

    public static final m<Boolean> connectState = new m<>();
    public static final m<Void> resetEvent = new m<>();
    public static final m<TypedDevice> templateSelected = new m<>();
    public static final m<TypedDevice> templateChanged = new m<>();
    public static final m<Void> stopEvent = new m<>();
}

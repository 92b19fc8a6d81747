/*
 * Lists the device kinds, with UNKOWN as the fallback.
 */
package com.garvevo.blu.turn.bean;

public enum BleDeviceType {
    UNKOWN,
    AXIS_TURN,
    BIG_TURN,
    SLIDER,;

    /**
     * Maps an ordinal back to its constant, e.g. 2 gives BIG_TURN; a negative or too large index
     * gives UNKOWN.
     */
    public static BleDeviceType getEnum(int index) {
        for (BleDeviceType type : BleDeviceType.values()) {
            if (type.ordinal() == index) {
                return type;
            }
        }
        return UNKOWN;
    }
}

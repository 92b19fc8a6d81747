/*
 * Defines a value type constructed from an enabled flag and a speed.
 */
package ble.device;

public class AxisRecord {

    public AxisRecord(boolean enabled, float speed) {
    }
}

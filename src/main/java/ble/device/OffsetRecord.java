/*
 * Defines a value type constructed from an enabled flag and x and y offsets.
 */
package ble.device;

public class OffsetRecord {

    public OffsetRecord(boolean enabled, float xDegrees, float yDegrees) {
    }
}

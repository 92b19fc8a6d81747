/*
 * Defines a value type constructed from a clockwise flag, speed, angle and duration.
 */
package ble.device;

public class CalibrationRecord {

    public CalibrationRecord(boolean clockwise, float speed, float angleDegrees, float durationMs) {
    }
}

/*
 * Defines a value type constructed from a clockwise flag, angle, speed and tilt.
 */
package ble.device;

public class PositionRecord {

    public PositionRecord(boolean clockwise, float angleDegrees, float speed, float tiltDegrees) {
    }
}

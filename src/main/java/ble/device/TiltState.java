/*
 * Mutable holder of an enabled flag and x, y and z values, all public fields assigned by the
 * constructor.
 */
package ble.device;

public class TiltState {

    public boolean enabled;
    public float valueX;
    public float valueY;
    public float valueZ;

    public TiltState(boolean enabled, float valueX, float valueY, float valueZ) {
        this.enabled = enabled;
        this.valueX = valueX;
        this.valueY = valueY;
        this.valueZ = valueZ;
    }
}

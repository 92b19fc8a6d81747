/*
 * Mutable pairing of a float value with an enabled flag, both public.
 */
package ble.device;

/**
 * 带状态的标量
 */
public class ToggleValue {

    public boolean enabled;
    public float value;

    public ToggleValue(boolean enabled, float value) {
        this.enabled = enabled;
        this.value = value;
    }
}

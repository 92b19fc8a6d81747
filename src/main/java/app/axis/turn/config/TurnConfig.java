package app.axis.turn.config;

/**
 * MAC address of the connected axis turntable; BleManager sets it back to null when it drops.
 */
public class TurnConfig {
    public static String axisTurnMac = "";
}

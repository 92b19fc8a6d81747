/*
 * Adds three acknowledgements to the shared device events, each carrying a success flag, for
 * starting, stopping and setting the turntable speed.
 */
package ble.callback;

public interface SpeedCallback extends DeviceCallback {

    /**
     * 控制转台启动
     */
    void onStarted(boolean success);

    /**
     * 设置转台转速
     */
    void onSpeedSet(boolean success);

    /**
     * 控制转台停止
     */
    void onStopped(boolean success);
}

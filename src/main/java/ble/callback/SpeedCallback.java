package ble.callback;

/**
 * Each method receives only a success flag for its command; no values come back.
 */
public interface SpeedCallback extends DeviceCallback {

    /**
     * 控制倾角装置运行方向
     */
    void onReversed(boolean success);

    /**
     * 控制倾角装置是否工作
     */
    void onEnabled(boolean success);

    /**
     * 控制倾角装置是否暂停
     */
    void onPaused(boolean success);
}

/*
 * Of the events TurnTiltProtocol delivers, most carry a success flag that is false when the
 * device's result contains ERR, and any numeric arguments are then 0. Continued-turn, stop and
 * tilt-value reports arrive through handleReply, outside the command-and-result cycle that drives
 * the rest.
 */
package ble.callback;

/**
 * onTurnContinue receives only 1 or -1; a reported angle that cannot be parsed never reaches
 * onTiltValue.
 */
public interface TurnTiltCallback extends DeviceCallback {

    /**
     * 查询当前转台是否已经启动
     */
    void onStarted(boolean enabled);
    /**
     * 读取当前转台倾角值
     */
    void onTiltValue(float tiltDegrees);

    /**
     * Receives false when the result for command 6 contains ERR, and true for any other result of
     * that command.
     */
    void onSpeedChanged(boolean running);

    /**
     * 设置当前转台的转速值
     */
    void onSpeedSet(boolean success);
    /**
     * 查询当前转台的转速和方向
     */
    void onTurnSpeed(boolean success, float minSpeed, float maxSpeed, float speed);
    /**
     * 查询当前单方向的转速和方向
     */
    void onSingleValue(boolean success, float speed);

    /**
     * 转台转动
     */
    void onTurnStarted(boolean success);
    /**
     * 继续转动
     */
    void onTurnContinue(int direction);
    /**
     * 上报转台停止
     */
    void onTurnStopped();
    /**
     * 读取关于转台零点偏移的标量及标志
     */
    void onZeroOffset(boolean success, float state, float xDegrees, float yDegrees);

    /**
     * Receives false only when the result of command 17 contains ERR; any other result makes the
     * protocol send zeroTiltSensor instead, and that answer arrives through onZeroSet.
     */
    void onZeroed(boolean success);
    /**
     * 设置转台零点偏移值
     */
    void onZeroOffsetSet(boolean success, float angleDegrees, float sign, float something);

    /**
     * 控制倾角装置归零
     */
    void onTilted(boolean success);
    /**
     * 控制转台停止
     */
    void onStopAck(boolean success);

    /**
     * 读取当前倾角值
     */
    void onTiltRead(boolean success, float angleDegrees);
    /**
     * 控制倾角装置当前位置设置为零点
     */
    void onZeroSet(boolean success);
    /**
     * 控制倾角装置位置
     */
    void onTiltSet(boolean success);
    /*
        固件版本
     */
    void onVersion(boolean success, String version);

    /*
     *   保存数据
     */
    void onSaved(boolean success);

    /*
     * 转台归零
     */
    void onReturned(boolean success);

    /**
     * Receives the outcome of command 13: false when its result contains ERR, true otherwise.
     */
    void onMuted(boolean success);

    /*
     * 倾角固定
     */
    void onLocked(boolean success);

    /*
     * 上报转台转动状态
     */
    void onAngles(boolean success, float angleDegrees, float something);

}

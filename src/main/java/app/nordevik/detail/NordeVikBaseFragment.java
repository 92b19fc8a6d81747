package app.nordevik.detail;

import app.axis.turn.callback.TurnActionCallback;
import app.axis.turn.config.TurnConfig;
import app.axis.turn.event.TurnEvents;
import app.base.BaseApplication;
import app.manager.Logger;
import app.ui.fragment.ViewModelFragment;
import app.viewmodel.BleBaseViewModel;
import app.ble.central.BleManager;
import ble.device.ScanDevice;
import ble.device.TypedDevice;
import ble.protocol.TurnTiltProtocol;

import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Desc: 设备基础Fragment类，包含电机控制功能和时间事件处理
 * 提供了转台的基本控制功能、定时器管理和统一的事件处理机制
 */
public abstract class NordeVikBaseFragment<T extends BleBaseViewModel> extends ViewModelFragment<T> {

    // 用于执行动作的定时器
    public Timer timer;
    // Sends the current action's commands; stop interrupts it.
    public Thread actionThread;

    /**
     * 初始化数据和事件监听
     */
    @Override
    public void initData() {
        // 注册事件监听器
        TurnEvents.axisTurnDevice.observe(this, this::onDeviceEvent);
    }

    /**
     * 处理设备事件
     */
    private void onDeviceEvent(TypedDevice typedDevice) {
        // 仅处理AXIS_TURN设备类型
        if (typedDevice.deviceType != BleDeviceType.AXIS_TURN) {
            // Events for other device types leave the button state unchanged.
            return;
        }
        onDeviceStateChanged(typedDevice.scanDevice);
    }

    /**
     * 设置倾斜值
     *
     * @param progress 倾斜值
     */
    public final void setTilt(float progress) {
        // With no handler found, nothing is sent.
        TurnTiltProtocol deviceDriver = BleManager.getInstance().findHandler(TurnConfig.axisTurnMac, TurnTiltProtocol.class);
        if (deviceDriver != null) {
            deviceDriver.setTiltValue(progress);
        }
    }

    /**
     * Sends tilt 1, then tilt 0 after 300 ms on the main handler.
     */
    public void pulseTilt() {
        setTilt(1);

        // 停
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setTilt(0);
            }
        }, 300);
    }

    /**
     * 执行动作列表
     *
     * @param actions  动作列表
     * @param index    当前执行的动作索引
     * @param callback 动作回调
     */
    public void runActions(List<NordeVikActionInfo> actions, int index, TurnActionCallback callback) {
        // An out-of-range index, including any index into an empty list, sends nothing and
        // schedules no timer.
        if (index < 0 || index >= actions.size()) {
            return;
        }

        final NordeVikActionInfo action = actions.get(index);

        // 执行当前动作
        sendActionToDevice(action);

        // 通知UI状态变化
        if (callback != null) {
            // Posted to the main thread because every action after the first starts from the Timer
            // thread.
            BaseApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onActionChanged(index, action);
                }
            });
        }

        // 取消之前的定时器
        cancelTimer();

        // 创建新的定时器
        final Timer actionTimer = timer = new Timer();
        Logger.log("定时器开始 " + action);
        // Each action's speed value also sets how long it lasts, in seconds: speed 5 gives a 5000
        // ms wait before the next action.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.log("定时器结束 " + action);

                // Holds off stop() until the next action is under way; after a stop that came
                // first, this timer is no longer the current one and the sequence ends.
                synchronized (NordeVikBaseFragment.this) {
                    if (timer != actionTimer) {
                        return;
                    }
                    // 当前动作执行完成
                    if (index < actions.size() - 1) {
                        // 如果还有下一个动作，继续执行
                        Logger.log("开始下个action");
                        // Runs on the Timer thread. The call below cancels this timer and schedules
                        // a new one for the next action.
                        runActions(actions, index + 1, callback);
                    } else {
                        // 所有动作执行完成
                        Logger.log("停止action " + action);
                        stopMotor(callback);
                    }
                }
            }
        }, action.speed * 1000); // 动作持续时间
    }

    public synchronized void stop(TurnActionCallback callback) {
        // Ends the sending of the current action, then stops the motor. The onReset callback is
        // posted, so it runs after this method returns.
        if (actionThread != null) {
            actionThread.interrupt();
        }
        stopMotor(callback);
        cancelTimer();
    }

    /**
     * 设备状态变化回调方法，需要在子类中实现
     *
     * @param device 设备信息，null表示无连接设备
     */
    public abstract void onDeviceStateChanged(ScanDevice device);

    /**
     * 发送动作到设备
     *
     * @param action 动作信息
     */
    public final void sendActionToDevice(final NordeVikActionInfo action) {
        if (action == null) {
            return; // 防止空指针异常
        }
        // Runs on its own thread because the commands are spaced 300 ms apart: speed, then tilt,
        // then direction about 600 ms after the start. The action's timer is already counting
        // during this time. An interrupt from stop ends it before the next command.
        actionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取转台设备驱动
                TurnTiltProtocol deviceDriver = BleManager.getInstance().findHandler(TurnConfig.axisTurnMac, TurnTiltProtocol.class);
                if (deviceDriver != null) {
                    // 设置转台速度
                    deviceDriver.setTurnSpeed(action.speed);

                    // 延迟
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    // 设置倾斜角度
                    deviceDriver.setTiltValue(action.pitchAngle);

                    // 延迟
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // 设置旋转方向
                    if (action.isClockwise) {
                        deviceDriver.turnClockwise();
                    } else {
                        deviceDriver.turnCounterClockwise();
                    }
                }
            }
        });
        actionThread.start();
    }

    /**
     * 停止电机
     *
     * @param callback 动作回调
     */
    public final void stopMotor(TurnActionCallback callback) {
        // 获取转台设备驱动
        TurnTiltProtocol deviceDriver = BleManager.getInstance().findHandler(TurnConfig.axisTurnMac, TurnTiltProtocol.class);
        if (deviceDriver != null) {
            // 停止旋转
            deviceDriver.stopTurn();
        }

        // 重置UI
        if (callback != null) {
            BaseApplication.getInstance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onReset();
                }
            });
        }
    }

    /**
     * 取消定时器
     */
    public final void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            // Cleared so that a repeated cancel does nothing and runActions can create a new
            // timer.
            timer = null;
            Logger.log("定时器取消");
        }
    }
}

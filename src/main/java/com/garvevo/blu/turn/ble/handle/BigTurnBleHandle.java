/*
 * Drives the big turn device over GATT with text commands. Each command method first stores a
 * numeric code in pendingCommand and then writes the command. When the device answers,
 * handleResult uses that code to pick the callback and passes false when the answer contains
 * "ERR". Codes 10, 9 and 21 are reported, while codes 15 and 5 have no case, so their answers are
 * only logged.
 */
package com.garvevo.blu.turn.ble.handle;

import android.bluetooth.BluetoothGatt;

import ble.protocol.GattClient;
import ble.callback.SpeedCallback;
import app.manager.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class BigTurnBleHandle extends GattClient<SpeedCallback> {
    /**
     * A value of -1 means no command has been sent yet. The code is not reset after an answer, so
     * a later answer is matched to the same command.
     */
    public int pendingCommand = -1;

    public BigTurnBleHandle(BluetoothGatt gatt) {
        super(gatt);
    }

    @Override
    public void handleResult(String data) {
        Logger.info("result=" + data + ";num=" + pendingCommand);
        // Answers that arrive before any command are ignored. Past this check, data must hold at
        // least one character, because the last one is cut off.
        if (pendingCommand == -1) {
            return;
        }

        // 去除最后一个字符。
        data = data.substring(0, data.length() - 1);
        List<WeakReference<SpeedCallback>> callbacks = getCallbacks();
        switch (pendingCommand) {
            case 10:
                if (data.contains("ERR")) {
                    // Callbacks whose referent has been garbage collected are skipped.
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onSpeedSet(false);
                        }
                    }
                } else {
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onSpeedSet(true);
                        }
                    }
                }
                break;

            case 9:
                if (data.contains("ERR")) {
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onStopped(false);
                        }
                    }
                } else {
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onStopped(true);
                        }
                    }
                }
                break;

            case 21:
                if (data.contains("ERR")) {
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onStarted(false);
                        }
                    }
                } else {
                    for (WeakReference<SpeedCallback> callback : callbacks) {
                        if (callback.get() != null) {
                            callback.get().onStarted(true);
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void handleReply(String s) {

    }

    public void setDirection(boolean clockWise) {
        pendingCommand = 15;
        // Clockwise sends 0 and anticlockwise sends 1, the same numbers as the Direction ordinals.
        if (clockWise) {
            writeCommand("CT+SETDIR(0);");
        } else {
            writeCommand("CT+SETDIR(1);");
        }
    }

    public void setSpeakerMute(boolean mute) {
        pendingCommand = 5;
        if (mute) {
            writeCommand("CT+SPKMUTE(1);");
        } else {
            writeCommand("CT+SPKMUTE(0);");
        }
    }

    public void setSpeedGrade(int speedGrade) {
        // Accepts grades 0 to 127, e.g. 50 sends "CT+SETSPEED(50);". Any other value is only
        // logged: nothing is written and pendingCommand keeps its old code.
        if (speedGrade >= 0 && speedGrade <= 127) {
            pendingCommand = 10;
            writeCommand(String.format("CT+SETSPEED(%d);", speedGrade));
        } else {
            Logger.error("设置speedGrade错误" + speedGrade);
        }
    }

    public void stop() {
        pendingCommand = 9;
        writeCommand("CT+SETSTOP();");
    }

    public void start(Direction direction) {
        // With Direction.anticlockwise, the two parts join to "CT+START(1,0,0,0,0,0);", where the
        // second number is the CONTINUOUS ordinal 0.
        pendingCommand = 21;
        // The start command is sent in two parts with a short pause between them.
        writeCommand(String.format("CT+START(%d,%d", direction.ordinal(),
                RotateMode.CONTINUOUS.ordinal()));
        // The sleep blocks the calling thread for 100 ms. If it is interrupted, it only prints the
        // trace and still sends the second part.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        writeCommand(",0,0,0,0);");
    }

    /**
     * Constant order matters because the ordinals are sent to the device, clockwise as 0 and
     * anticlockwise as 1.
     */
    public enum Direction {
        clockwise, anticlockwise,
    }

    public enum RotateMode {
        CONTINUOUS, INTERVAL, SWING
    }
}

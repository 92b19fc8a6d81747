/*
 * Drives a turntable and tilt unit with short text commands and turns the device's text answers
 * into TurnTiltCallback events. Each command method records a command number in pendingCommand
 * before writing, and handleResult reads that number to decide how to parse the next result and
 * which event to fire. Commands must therefore be sent one at a time: a second send before the
 * first answer arrives replaces the number. handleReply deals with +OK reports independently of
 * pendingCommand. Successful results for commands 15 and 17 chain straight into zeroTurnTable and
 * zeroTiltSensor.
 */
package ble.protocol;

import android.bluetooth.BluetoothGatt;

import app.manager.Logger;
import ble.callback.TurnTiltCallback;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 转台转动/倾角命令
 */
public class TurnTiltProtocol extends GattClient<TurnTiltCallback> {

    // 最近发送、等待结果的命令编号，-1 表示没有
    public int pendingCommand = -1;

    public TurnTiltProtocol(BluetoothGatt gatt) {
        super(gatt);
    }

    @Override
    public void handleReply(String replyContent) {

        // Only text containing +OK is handled. Branches are tested by substring in the order
        // TURNCONTINUE, TURNSTOP, TILTVALUE, so a reply containing more than one keyword takes the
        // first, and one containing none is ignored.
        if (!replyContent.contains("+OK"))
            return;

        // Listeners are looked up once per reply and reused for every callback in the chosen
        // branch.
        List<WeakReference<TurnTiltCallback>> callbacks = getCallbacks();
        if (replyContent.contains("TURNCONTINUE")) {//上报转台转动
            // Value is everything after the first '=' without the ';' terminator; with no '=',
            // indexOf gives -1 and the whole reply is used.
            int start = replyContent.indexOf("=");
            String state = replyContent.substring(start + 1);
            if (state.endsWith(";"))
                state = state.substring(0, state.length() - 1);
            // For example "+OK,TURNCONTINUE=-1;" yields "-1" and reports -1, while
            // "+OK,TURNCONTINUE=1;" reports 1; a value such as " 1" with a leading space also
            // reports -1.
            for (WeakReference<TurnTiltCallback> reference : callbacks) {
                if (reference.get() != null) {
                    // State must be exactly "1" to report 1; any other text reports -1.
                    if ("1".equals(state))
                        reference.get().onTurnContinue(1);
                    else
                        reference.get().onTurnContinue(-1);
                }
            }
        } else if (replyContent.contains("TURNSTOP")) {
            // TURNSTOP carries no value to parse; each live listener is told once.
            for (WeakReference<TurnTiltCallback> reference : callbacks) {
                if (reference.get() != null) {
                    reference.get().onTurnStopped();
                }
            }
        } else if (replyContent.contains("TILTVALUE")) {
            // The value is read as for TURNCONTINUE. One that fails to parse is logged and not
            // reported.
            int start = replyContent.indexOf("=");
            String angleString = replyContent.substring(start + 1);
            if (angleString.endsWith(";"))
                angleString = angleString.substring(0, angleString.length() - 1);
            // For example "+OK,TILTVALUE=-12.5;" yields "-12.5" and reports -12.5;
            // Float.parseFloat ignores surrounding whitespace, so "= 3 ;" still reports 3.
            float angleDegrees = 0;
            try {
                angleDegrees = Float.parseFloat(angleString);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            for (WeakReference<TurnTiltCallback> reference : callbacks) {
                if (reference.get() != null) {
                    reference.get().onTiltValue(angleDegrees);
                }
            }
        }
    }

    /**
     * Parses the answer to whichever command pendingCommand names; the text is never matched
     * against the command sent, only tested for ERR and, where values are expected, split on '='
     * and ','. Numbers with no branch, such as 19 or 20, are ignored.
     */
    @Override
    public void handleResult(String result) {

        Logger.debug("result=" + result + ";num=" + pendingCommand);

        // With -1 no command is waiting, so the result is only logged and then dropped.
        if (pendingCommand == -1)
            return;

        // Removes the last character, expected to be the ';' terminator: "+OK,X=5,50,20;" becomes
        // "+OK,X=5,50,20". An empty result throws StringIndexOutOfBoundsException here, and a
        // result without ';' loses its real final character.
        result = result.substring(0, result.length() - 1);

        List<WeakReference<TurnTiltCallback>> callbacks = getCallbacks();

        // Command 0: on success, fields 1 and 2 after the first '=' become the two angle arguments
        // and field 0 is ignored, e.g. "=1,30.5,2" gives onAngles(true, 30.5, 2.0).
        if (pendingCommand == 0) { //转台当前角度
            // Any occurrence of ERR in the text counts as failure; in every branch this test comes
            // before any parsing.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onAngles(false, 0.0F, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                Logger.debug("len11=" + results.length);
                // With no '=' or with fewer than three fields, no listener hears anything, not
                // even a failure; only the text between the first and second '=' is considered.
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    Logger.debug("le22=" + answer.length);
                    if (answer.length > 2) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                // Unlike handleReply, a field that is not a number throws
                                // NumberFormatException out of this method, possibly after earlier
                                // listeners were already called.
                                reference.get().onAngles(true, Float.parseFloat(answer[1]), Float.parseFloat(answer[2]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 1) {//转台当前速度
            // Command 1, sent by queryTurnSpeed: the first three fields go to minSpeed, maxSpeed
            // and speed in that order, e.g. "=5,50,20" gives onTurnSpeed(true, 5, 50, 20).
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTurnSpeed(false, 0.0F, 0.0F, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    if (answer.length > 2) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                reference.get().onTurnSpeed(true, Float.parseFloat(answer[0]), Float.parseFloat(answer[1]),
                                        Float.parseFloat(answer[2]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 2) { // 指定转台转速
            // Command 2 uses only the first field, so "=7,9" reports 7. The length check rejects
            // only values made entirely of commas, which split reduces to an empty array.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSingleValue(false, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    if (answer.length > 0) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                reference.get().onSingleValue(true, Float.parseFloat(answer[0]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 3) { //是否已经启动了转台
            // Command 3 parses no value, and any result without ERR counts as success. The same
            // holds below for commands 4 to 7, 11 to 14, 16 and 18.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onStarted(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onStarted(true);
                    }
                }
            }
        } else if (pendingCommand == 4) { //转动转台
            // Command 4 answers turnClockwise, turnCounterClockwise and turnCounterClockwiseAgain
            // alike, so the result does not tell which of them was sent.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTurnStarted(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTurnStarted(true);
                    }
                }
            }

        } else if (pendingCommand == 5) { //停止转台转动
            // Command 5 answers stopTurn.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onStopAck(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onStopAck(true);
                    }
                }
            }

        } else if (pendingCommand == 6) {
            // Command 6 reports through onSpeedChanged.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSpeedChanged(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSpeedChanged(true);
                    }
                }
            }

        } else if (pendingCommand == 7) { // 设置转台转速
            // Command 7 answers setTurnSpeed.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSpeedSet(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSpeedSet(true);
                    }
                }
            }

        } else if (pendingCommand == 8) {//转台角度偏差
            // Command 8: three fields map to state, xDegrees and yDegrees, e.g. "=1,0.5,-0.25"
            // gives onZeroOffset(true, 1, 0.5, -0.25).
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onZeroOffset(false, 0.0F, 0.0F, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    if (answer.length > 2) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                reference.get().onZeroOffset(true, Float.parseFloat(answer[0]), Float.parseFloat(answer[1]),
                                        Float.parseFloat(answer[2]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 9) { // 设置转台角度偏差
            // Command 9 parses the same three-field layout as command 8 and passes the fields in
            // order to onZeroOffsetSet.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onZeroOffsetSet(false, 0.0F, 0.0F, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    if (answer.length > 2) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                reference.get().onZeroOffsetSet(true, Float.parseFloat(answer[0]), Float.parseFloat(answer[1]),
                                        Float.parseFloat(answer[2]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 10) { // 读取倾角值
            // Command 10 answers queryTiltValue and uses only the first field, e.g. "=4.5" reports
            // 4.5.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTiltRead(false, 0.0F);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    String[] answer = results[1].split(",");
                    if (answer.length > 0) {
                        for (WeakReference<TurnTiltCallback> reference : callbacks) {
                            if (reference.get() != null) {
                                reference.get().onTiltRead(true, Float.parseFloat(answer[0]));
                            }
                        }
                    }
                }
            }

        } else if (pendingCommand == 11) {// 设置倾角装置角度
            // Command 11 answers setTiltValue.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTiltSet(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTiltSet(true);
                    }
                }
            }

        } else if (pendingCommand == 12) { //保存自定义数据
            // Command 12 reports through onSaved.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSaved(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onSaved(true);
                    }
                }
            }

        } else if (pendingCommand == 13) {
            // Command 13 reports through onMuted.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onMuted(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onMuted(true);
                    }
                }
            }

        } else if (pendingCommand == 14) {
            // Command 14 reports through onLocked.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onLocked(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onLocked(true);
                    }
                }
            }

        } else if (pendingCommand == 15) { //倾角装置自动归零
            // Command 15: only a failure reaches listeners, through onTilted; a success sends
            // zeroTurnTable instead.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onTilted(false);
                    }
                }
            } else {
                // zeroTurnTable sets pendingCommand to 16 before writing, so the next result is
                // reported through onReturned rather than as a second answer to command 15.
                zeroTurnTable();
            }
        } else if (pendingCommand == 16) { //转台自动返回零点
            // Command 16 answers zeroTurnTable, whether it was called directly or chained from
            // command 15.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onReturned(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onReturned(true);
                    }
                }
            }

        } else if (pendingCommand == 17) { //倾角装置自动返回零点
            // Command 17: a failure goes to onZeroed(false).
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onZeroed(false);
                    }
                }
            } else {
                // Chains like command 15: zeroTiltSensor switches pendingCommand to 18, so the
                // following result reaches listeners through onZeroSet.
                zeroTiltSensor();
            }

        } else if (pendingCommand == 18) { //倾角装置当前倾角设置为零点
            // Command 18 answers zeroTiltSensor, whether it was called directly or after command
            // 17.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onZeroSet(false);
                    }
                }
            } else {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onZeroSet(true);
                    }
                }
            }

        } else if (pendingCommand == 21) { //版本号
            // Command 21, sent by queryVersion: a failure passes the whole result, already
            // stripped of its last character, as the version text; a success passes the text
            // between the first and second '='.
            if (result.contains("ERR")) {
                for (WeakReference<TurnTiltCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        reference.get().onVersion(false, result);
                    }
                }
            } else {
                String[] results = result.split("=");
                if (results.length > 1) {
                    for (WeakReference<TurnTiltCallback> reference : callbacks) {
                        if (reference.get() != null) {
                            reference.get().onVersion(true, results[1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置倾角装置角度
     */
    public void setTiltValue(float value) {
        // Concatenating a float uses Float.toString, so 15f sends "+CR,TILTVALUE=15.0;" and
        // 0.0001f sends "+CR,TILTVALUE=1.0E-4;". As in every sender here, pendingCommand changes
        // even if writeCommand then sends nothing.
        pendingCommand = 11;
        String command = "+CR,TILTVALUE=" + value + ";";
        writeCommand(command);
    }

    /**
     * 控制倾角装置归零
     */
    public final void zeroTiltSensor() {
        // Answered as command 18 through onZeroSet; handleResult also calls it after a successful
        // command 17.
        pendingCommand = 18;
        String command = "+CR,TOZERO;";
        writeCommand(command);
    }


    /**
     * 逆时针转动转台
     */
    public void turnCounterClockwise() {
        // Sends the same text and command number as turnCounterClockwiseAgain.
        pendingCommand = 4;
        String command = "+CT,TURNCONTINUE=-1;";
        writeCommand(command);
    }

    /**
     * 顺时针转动转台
     */
    public void turnClockwise() {
        // Answered as command 4 through onTurnStarted.
        pendingCommand = 4;
        String command = "+CT,TURNCONTINUE=1;";
        writeCommand(command);
    }

    /**
     * 控制转台再次逆时针转动
     */
    public void turnCounterClockwiseAgain() {
        pendingCommand = 4;
        String command = "+CT,TURNCONTINUE=-1;";
        writeCommand(command);
    }


    /**
     * 设置转台速度
     */
    public void setTurnSpeed(int speed) {
        // The int is written in decimal, e.g. 30 sends "+CT,TURNSPEED=30;"; no range is checked
        // here.
        pendingCommand = 7;
        String command = "+CT,TURNSPEED=" + speed + ";";
        writeCommand(command);
    }


    /**
     * 控制转台归零
     */
    public final void zeroTurnTable() {
        // Answered as command 16 through onReturned; handleResult also calls it after a successful
        // command 15.
        pendingCommand = 16;
        String command = "+CT,TOZERO;";
        writeCommand(command);
    }

    /**
     * 控制转台停止
     */
    public void stopTurn() {
        // Answered as command 5 through onStopAck.
        pendingCommand = 5;
        String command = "+CT,STOP;";
        writeCommand(command);
    }

    /**
     * 查询转台和倾角设备固件版本号
     */
    public void queryVersion() {
        // Answered as command 21 through onVersion.
        pendingCommand = 21;
        String command = "+QR,VERSION;";
        writeCommand(command);
    }

    /**
     * 详细：读取当前倾角值
     */
    public void queryTiltValue() {
        // Answered as command 10 through onTiltRead.
        pendingCommand = 10;
        String command = "+QR,TILTVALUE;";
        writeCommand(command);
    }


    /**
     * Returns the last command number set, or -1 if no command has been sent.
     */
    public int getPendingCommand() {
        return pendingCommand;
    }

    /**
     * 查询转台转速
     */
    public void queryTurnSpeed() {
        // Answered as command 1 through onTurnSpeed with three speed fields.
        pendingCommand = 1;
        String command = "+QT,TURNSPEED;";
        writeCommand(command);
    }
}

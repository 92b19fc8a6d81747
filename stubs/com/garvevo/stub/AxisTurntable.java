package com.garvevo.stub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the axis turntable (turn plus tilt): keeps its speed, tilt and running state from
 * the commands it receives, answers queries from that state, and answers ERR; to a command it does
 * not know or a value out of its range. Its own buttons can push reports.
 */
public class AxisTurntable extends TurntablePeer {
    public static final String NAME = "REVO_DUAL_AXIS_TABLE";
    public final int minSpeed = 15;
    public final int maxSpeed = 90;
    public final String version = "V1.2.0";
    public int speed = 30;
    public float tilt = 0;
    public boolean running = false;
    public int direction = 1;

    private static final Pattern SET = Pattern.compile("\\+(CT|CR),(TURNSPEED|TILTVALUE|TURNCONTINUE)=(-?[0-9.]+);");

    public AxisTurntable(String mac) {
        super(NAME, mac);
    }

    @Override
    protected String answer(String command) {
        switch (command) {
            case "+CT,STOP;":
                running = false;
                return "+OK;";
            case "+CT,TOZERO;":
                running = false;
                return "+OK;";
            case "+CR,TOZERO;":
                tilt = 0;
                return "+OK;";
            case "+QT,TURNSPEED;":
                return "+OK=" + minSpeed + "," + maxSpeed + "," + speed + ";";
            case "+QR,TILTVALUE;":
                return "+OK=" + tilt + ";";
            case "+QR,VERSION;":
                return "+OK=" + version + ";";
        }
        Matcher m = SET.matcher(command);
        if (!m.matches()) {
            return "ERR;";
        }
        float value = Float.parseFloat(m.group(3));
        switch (m.group(1) + "," + m.group(2)) {
            case "CT,TURNSPEED":
                if (value < minSpeed || value > maxSpeed) {
                    return "ERR;";
                }
                speed = (int) value;
                return "+OK;";
            case "CR,TILTVALUE":
                if (value < -30 || value > 30) {
                    return "ERR;";
                }
                tilt = value;
                return "+OK;";
            case "CT,TURNCONTINUE":
                if (value != 1 && value != -1) {
                    return "ERR;";
                }
                direction = (int) value;
                running = true;
                return "+OK;";
        }
        return "ERR;";
    }

    /** As the start button on the device would. */
    public void pressStart() {
        running = true;
        push("+OK,TURNCONTINUE=1");
    }

    /** As the stop button on the device would. */
    public void pressStop() {
        running = false;
        push("+OK,TURNSTOP");
    }

    /** As the tilt knob on the device would. */
    public void turnTilt(float value) {
        tilt = value;
        push("+OK,TILTVALUE=" + value);
    }
}

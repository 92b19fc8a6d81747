package com.garvevo.stub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the big turntable: keeps speed grade, direction, mute and running state from the
 * commands it receives and answers OK;, or ERR; for what it can't take. The start command arrives
 * in two writes and counts once its closing ';' is in.
 */
public class BigTurntable extends TurntablePeer {
    public int speedGrade = 64;
    public int direction = 0;
    public boolean muted = false;
    public boolean running = false;

    private static final Pattern COMMAND = Pattern.compile("CT\\+(SETSPEED|SETDIR|SPKMUTE|SETSTOP|START)\\(([0-9,]*)\\);");

    public BigTurntable(String name, String mac) {
        super(name, mac);
    }

    @Override
    protected String answer(String command) {
        Matcher m = COMMAND.matcher(command);
        if (!m.matches()) {
            return "ERR;";
        }
        String[] args = m.group(2).isEmpty() ? new String[0] : m.group(2).split(",");
        switch (m.group(1)) {
            case "SETSPEED":
                if (args.length != 1 || Integer.parseInt(args[0]) > 127) {
                    return "ERR;";
                }
                speedGrade = Integer.parseInt(args[0]);
                return "OK;";
            case "SETDIR":
            case "SPKMUTE":
                if (args.length != 1 || Integer.parseInt(args[0]) > 1) {
                    return "ERR;";
                }
                if (m.group(1).equals("SETDIR")) {
                    direction = Integer.parseInt(args[0]);
                } else {
                    muted = args[0].equals("1");
                }
                return "OK;";
            case "SETSTOP":
                running = false;
                return "OK;";
            default:
                if (args.length != 6 || Integer.parseInt(args[0]) > 1) {
                    return "ERR;";
                }
                direction = Integer.parseInt(args[0]);
                running = true;
                return "OK;";
        }
    }
}

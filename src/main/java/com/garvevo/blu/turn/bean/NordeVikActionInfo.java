/*
 * Describes one movement step by its direction, pitch angle, speed and number of turns, compared
 * by value.
 */
package com.garvevo.blu.turn.bean;

import java.io.Serializable;
import java.util.Objects;

public class NordeVikActionInfo implements Serializable {
    public boolean isClockwise;
    public int pitchAngle;
    public int speed;
    public int turns;

    public NordeVikActionInfo(boolean isClockwise, int pitchAngle, int speed, int turns) {
        this.isClockwise = isClockwise;
        this.pitchAngle = pitchAngle;
        this.speed = speed;
        this.turns = turns;
    }

    /**
     * Two actions are equal only when all four fields match, so steps built with the same values
     * count as the same entry in lists and sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NordeVikActionInfo that = (NordeVikActionInfo) o;
        return isClockwise == that.isClockwise && pitchAngle == that.pitchAngle && speed == that.speed && turns == that.turns;
    }

    /**
     * Hashes the same four fields as equals, so equal actions always get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(isClockwise, pitchAngle, speed, turns);
    }

    @Override
    public String toString() {
        return "NordeVikActionInfo{" +
                "isClockwise=" + isClockwise +
                ", pitchAngle=" + pitchAngle +
                ", speed=" + speed +
                ", turns=" + turns +
                '}';
    }
}

/*
 * Holds a named, user-made sequence of actions with an icon index, a pin flag and the time of its
 * last change.
 */
package com.garvevo.blu.turn.bean;

import java.io.Serializable;
import java.util.List;

public class NordeVikAdvanceInfo implements Serializable {
    public String name;
    public int iconIndex;
    public List<NordeVikActionInfo> actions;
    public boolean isSetTop;

    public long timestamp;

    public NordeVikAdvanceInfo(String name, List<NordeVikActionInfo> actions) {
        this.name = name;
        // Math.random() is always below 1, so the index is a random whole number from 0 to 9.
        this.iconIndex = (int) (Math.random() * 10);
        this.actions = actions;
        this.timestamp = System.currentTimeMillis();
    }

    public void updateActions(List<NordeVikActionInfo> actions) {
        this.actions = actions;
        this.timestamp = System.currentTimeMillis();
    }
}

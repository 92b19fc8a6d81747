/*
 * Holds a built-in action sequence with the resource ids for its name and icon and a background
 * color.
 */
package com.garvevo.blu.turn.bean;

import java.io.Serializable;
import java.util.List;

public class NordeVikTemplateInfo implements Serializable {
    public int icon;
    public int nameResId;
    public int backgroundColor;
    public List<NordeVikActionInfo> actions;

    /**
     * Takes the name resource before the icon, the reverse of the field order.
     */
    public NordeVikTemplateInfo(int nameResId, int icon, int backgroundColor, List<NordeVikActionInfo> actions) {
        this.nameResId = nameResId;
        this.icon = icon;
        this.backgroundColor = backgroundColor;
        this.actions = actions;
    }
}

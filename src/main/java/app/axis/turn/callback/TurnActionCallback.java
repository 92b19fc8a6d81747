/*
 * Listener notified when one indexed action changes or when all actions are reset.
 */
package app.axis.turn.callback;

import com.garvevo.blu.turn.bean.NordeVikActionInfo;

public interface TurnActionCallback {
    void onActionChanged(int index, NordeVikActionInfo actionInfo);
    void onReset();
}

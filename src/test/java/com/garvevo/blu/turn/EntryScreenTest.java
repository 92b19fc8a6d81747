package com.garvevo.blu.turn;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.ui.activity.TypeSelectActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EntryScreenTest extends AppTestBase {

    @Test
    public void launcherShowsBothTurntablesNotConnected() {
        Activity activity = launch();
        assertTrue(activity instanceof TypeSelectActivity);
        assertTrue(activity.findViewById(R.id.layoutNordeVik).isShown());
        assertTrue(activity.findViewById(R.id.layoutBigTurn).isShown());
        for (int[] status : new int[][]{{R.id.tvNordeVikStatus, R.id.ivNordeVikStatus}, {R.id.tvBigTurnStatus, R.id.ivBigTurnStatus}}) {
            assertEquals(application.getString(R.string.NoConnect), ((TextView) activity.findViewById(status[0])).getText().toString());
            assertEquals(R.drawable.ic_unconnect, shadowOf(((ImageView) activity.findViewById(status[1])).getDrawable()).getCreatedFromResId());
        }
    }
}

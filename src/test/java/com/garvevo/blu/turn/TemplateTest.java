/*
 * Drives the template feature end to end on the simulated axis turntable and checks what reaches
 * it. The first test goes from the home screen through the control and advanced screens to the
 * template grid, checks its layout, and opens the Toys template twice: once unconnected, once
 * after connecting. It then compares the exact command strings that start, reset and back send.
 * The second test calls NordeVikActionFragment.runActions directly to check index bounds, command
 * order and stopping mid-action. The third checks NordeVikTemplateStore's index range.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.stub.AxisTurntable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.axis.turn.callback.TurnActionCallback;
import app.axis.turn.store.NordeVikTemplateStore;
import app.manager.ActivityStack;
import app.nordevik.detail.NordeVikActionFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TemplateTest extends AppTestBase {

    /**
     * The taller screen lets the grid lay out all seven cards as children, since RecyclerView
     * creates views only for visible items; the name list below depends on that.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void templateListOpensAndRunsATemplate() throws Exception {
        Activity home = launch();
        home.findViewById(R.id.layoutNordeVik).performClick();
        Activity operate = openNext();
        idle(1500); // the control screen queries speed and tilt a second after it opens
        operate.findViewById(R.id.btnAdvance).performClick();
        openNext().findViewById(R.id.btnTemplate).performClick();
        Activity list = openNext();
        idle(100);

        RecyclerView grid = list.findViewById(R.id.recyclerView);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        assertEquals(Arrays.asList("Dental Casts", "Miniatures", "Toys", "Mechanical Components", "Uneven-shaped Objects",
                "Crafts", "Jewelry"), names);
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        // Together these four checks mean two columns. Cards 0 and 1 share a row with an 18 px
        // gap, and card 2 starts a new row under card 0.
        assertEquals(first.getTop(), second.getTop());
        assertEquals(18, second.getLeft() - first.getRight());
        assertEquals(first.getLeft(), grid.getChildAt(2).getLeft());
        assertTrue(grid.getChildAt(2).getTop() >= first.getBottom());
        View firstBg = first.findViewById(R.id.layoutBg);
        // The first card carries a 20 px top margin, while card 2 on the second row has none.
        assertEquals(20, ((LinearLayout.LayoutParams) firstBg.getLayoutParams()).topMargin);
        assertEquals(0, ((LinearLayout.LayoutParams) grid.getChildAt(2).findViewById(R.id.layoutBg).getLayoutParams()).topMargin);
        assertEquals(0xffe1effa, ((ColorDrawable) firstBg.getBackground()).getColor());
        assertEquals(R.drawable.ic_template_tooth, shadowOf(((ImageView) first.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

        // Card 2 is Toys, as the name list above shows.
        grid.getChildAt(2).performClick();
        Activity detail = openNext();
        idle(100);
        // Before any turntable is connected, the detail screen's start and reset controls are off.
        assertStartAndResetOff(detail);
        // greyed, as the layout's colour selector says
        assertEquals(0xff616161, ((TextView) detail.findViewById(R.id.btnStart)).getCurrentTextColor());
        detail.findViewById(R.id.btnBack).performClick();
        assertTrue(detail.isFinishing());

        AxisTurntable table = connectAxis();
        closeFinished();
        ActivityStack.getInstance().getTopActivity().finish(); // back to the list from the entry screen that connectAxis opened
        // The list activity was not recreated, so the grid's child views from before are still
        // valid to click.
        grid.getChildAt(2).performClick();
        detail = openNext();
        idle(100);
        assertEquals("Toys", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        RecyclerView rows = detail.findViewById(R.id.recyclerView);
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The direction icon becomes cw or ccw; any other drawable gives "?", so a wrong icon
            // fails the comparison instead of being skipped.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.btnDirection)).getDrawable()).getCreatedFromResId();
            actions.add(texts(row) + (icon == R.drawable.ic_clockwise ? " cw" : icon == R.drawable.ic_anticlockwise ? " ccw" : " ?"));
        }
        // Each row's texts in order, then its direction. The first row shows its tilt as plain 0°,
        // the others as R or L with the angle, and only the last row turns ccw.
        assertEquals(Arrays.asList("[1, 0°, 25s/r, 1] cw", "[2, R20°, 18s/r, 1] cw", "[3, R30°, 18s/r, 1] cw",
                "[4, L20°, 18s/r, 1] ccw"), actions);

        NordeVikActionFragment fragment = (NordeVikActionFragment) ((FragmentActivity) detail).getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The Toys template's first row (25s/r, 0°, clockwise) becomes these three commands in
        // this order: speed, then tilt, then continuous turn.
        List<String> firstAction = Arrays.asList("+CT,TURNSPEED=25;", "+CR,TILTVALUE=0.0;", "+CT,TURNCONTINUE=1;");
        // Clearing here leaves only the commands that start sends, so the list can be compared
        // whole.
        table.received.clear();
        detail.findViewById(R.id.btnStart).performClick();
        waitFor(() -> table.received.size() >= 3, 4000);
        assertEquals(firstAction, table.received);
        assertTrue(fragment.adapter.animateSelected);

        detail.findViewById(R.id.btnReset).performClick();
        idle(400);
        // Reset comes after the three start commands. It sends stop, then tilt 1.0 and back to
        // 0.0, and drops the fragment's timer.
        assertEquals(Arrays.asList("+CT,STOP;", "+CR,TILTVALUE=1.0;", "+CR,TILTVALUE=0.0;"), table.received.subList(3, 6));
        assertNull(fragment.timer);

        table.received.clear();
        detail.findViewById(R.id.btnStart).performClick();
        waitFor(() -> table.received.size() >= 3, 4000);
        assertEquals(firstAction, table.received);
        detail.findViewById(R.id.btnBack).performClick();
        // Leaving the screen while running stops the table first; it is the fourth command after
        // the three of start.
        assertEquals("+CT,STOP;", table.received.get(3));
        assertNull(fragment.timer);
        assertTrue(detail.isFinishing());

        closeFinished();
        list.findViewById(R.id.btnBack).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void runActionsSendsFromTheIndexInOrderWithinBounds() throws Exception {
        AxisTurntable table = connectAxis();
        NordeVikActionFragment runner = new NordeVikActionFragment();
        List<String> calls = new ArrayList<>();
        TurnActionCallback callback = new TurnActionCallback() {
            @Override
            public void onActionChanged(int index, NordeVikActionInfo actionInfo) {
                calls.add("action " + index);
            }

            @Override
            public void onReset() {
                calls.add("reset");
            }
        };
        // As the commands below show, the second argument becomes TILTVALUE, and true or false
        // becomes TURNCONTINUE=1 or -1.
        List<NordeVikActionInfo> actions = Arrays.asList(new NordeVikActionInfo(true, 9, 1, 1),
                new NordeVikActionInfo(true, 5, 1, 1), new NordeVikActionInfo(false, -5, 1, 2));
        table.received.clear();
        // Index -1 and index 3 (one past the last of three actions) both fall outside the list.
        // The real-time sleep and idle give any scheduled sends a chance to appear, yet nothing is
        // sent and no timer is created.
        runner.runActions(actions, -1, callback);
        runner.runActions(actions, 3, callback);
        Thread.sleep(700);
        idle(10);
        assertEquals(0, table.received.size());
        assertNull(runner.timer);

        // Starting at index 1 runs actions 1 and 2 in order, each as speed, tilt and turn. Here
        // action 2's false gives TURNCONTINUE=-1 and its -5 gives TILTVALUE=-5.0. A single STOP
        // follows the last action, and only then does onReset fire.
        runner.runActions(actions, 1, callback);
        waitFor(() -> calls.contains("reset"), 4000);
        assertEquals(Arrays.asList("+CT,TURNSPEED=1;", "+CR,TILTVALUE=5.0;", "+CT,TURNCONTINUE=1;",
                "+CT,TURNSPEED=1;", "+CR,TILTVALUE=-5.0;", "+CT,TURNCONTINUE=-1;", "+CT,STOP;"), table.received);
        assertEquals(Arrays.asList("action 1", "action 2", "reset"), calls);

        table.received.clear();
        runner.runActions(actions, 0, callback);
        waitFor(() -> !table.received.isEmpty(), 2000); // stopped while the action's commands are being sent
        runner.stop(callback);
        Thread.sleep(700);
        idle(10);
        assertFalse(table.running);
        // Stopping right after the first command cuts action 0 short: its tilt and turn commands
        // are never sent, and the only other command is STOP.
        assertEquals(Arrays.asList("+CT,TURNSPEED=1;", "+CT,STOP;"), table.received);
    }

    @Test
    public void templateStoreIndexBounds() {
        NordeVikTemplateStore store = NordeVikTemplateStore.getInstance();
        // Seven templates occupy indices 0 to 6; -1 and 7 give null instead of throwing.
        assertNull(store.getTemplate(-1));
        assertNull(store.getTemplate(7));
        assertEquals(R.string.DentalCasts, store.getTemplate(0).nameResId);
        assertEquals(R.string.Jewelry, store.getTemplate(6).nameResId);
    }
}

/*
 * Robolectric tests of the advance-sequence feature, driven through the real screens. It covers
 * the list of named action sequences, the editor for their actions, and the store that keeps them
 * in a JSON file in the app's external files directory. Each test seeds that file with store(),
 * which also replaces the store singleton so the next read sees the new content, then reaches the
 * list through home and the control screen. The helpers after the divider read rows and popups
 * back as plain strings and drive the name, picker and prompt dialogs. For the run test,
 * connectAxis() provides a table whose received list is compared with the expected command
 * strings.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;
import com.garvevo.blu.turn.widget.BubbleSharpView;
import com.garvevo.blu.turn.widget.RoundLinearLayout;
import com.garvevo.blu.turn.widget.SpeedSelectView;
import com.garvevo.blu.turn.widget.TurnsSelectView;
import com.garvevo.stub.AxisTurntable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.axis.turn.store.NordeVikAdvanceStore;
import app.nordevik.detail.NordeVikAdvanceDetailFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdvanceSequenceTest extends AppTestBase {

    /**
     * Walks the list screen through create, a refused and an accepted rename, pin, unpin and
     * delete, checking both the screen and the file after each change.
     */
    @Test
    public void listCreatesRenamesPinsAndDeletes() throws Exception {
        // Old is stored as older (1000) than New (2000), and the list shows the newest first.
        store("[" + entry("Old", 1000, false) + "," + entry("New", 2000, false) + "]");
        Activity list = openList();
        assertEquals(Arrays.asList("New", "Old"), names(list));

        // Creating opens the editor with one default action. The later list checks show that
        // creating alone stores nothing, since Spin never appears.
        nameDialog(list.findViewById(R.id.btnCreate), "Spin");
        Activity editor = openNext();
        idle(200);
        assertEquals("Spin", ((TextView) editor.findViewById(R.id.tvName)).getText().toString());
        assertEquals(Arrays.asList("cw 0° 40s/r 1"), actions(editor));

        // Row 1 is Old. Renaming it to New, a name another entry already has, is refused with a
        // toast and changes nothing.
        more(list, 1).findViewById(R.id.btnRename).performClick();
        nameDialog(null, "New");
        assertEquals(text(R.string.NameAlready), ShadowToast.getTextOfLatestToast());
        more(list, 1).findViewById(R.id.btnRename).performClick();
        // The rename keeps Old's timestamp, so Renamed stays second, both on screen and in the
        // file.
        nameDialog(null, "Renamed");
        assertEquals(Arrays.asList("New", "Renamed"), names(list));
        assertEquals(Arrays.asList("New", "Renamed"), fileNames());

        View menu = more(list, 1);
        assertEquals(text(R.string.PinToTop), ((TextView) menu.findViewById(R.id.tvSetTop)).getText().toString());
        // Pinning moves Renamed ahead of the newer New, on screen and in the saved order.
        menu.findViewById(R.id.btnSetTop).performClick();
        assertEquals(Arrays.asList("Renamed", "New"), names(list));
        assertEquals(Arrays.asList("Renamed", "New"), fileNames());
        // The menu of a pinned row offers Unpin, with the cancel-top icon.
        menu = more(list, 0);
        assertEquals(text(R.string.UnpinFromTop), ((TextView) menu.findViewById(R.id.tvSetTop)).getText().toString());
        assertEquals(R.drawable.ic_cancel_top, shadowOf(((ImageView) menu.findViewById(R.id.ivSetTop)).getDrawable()).getCreatedFromResId());
        menu.findViewById(R.id.btnSetTop).performClick();
        // unpinned, it keeps the time of its pin, so it stays the newest
        assertEquals(Arrays.asList("Renamed", "New"), names(list));

        menu = more(list, 0);
        assertEquals(text(R.string.PinToTop), ((TextView) menu.findViewById(R.id.tvSetTop)).getText().toString());
        // Delete asks for confirmation first; only the positive button removes the row and
        // rewrites the file.
        menu.findViewById(R.id.btnDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.SureDeleteItem), ((TextView) confirm.findViewById(R.id.tvTitle)).getText().toString());
        confirm.findViewById(R.id.btnPositive).performClick();
        idle(50);
        assertEquals(Arrays.asList("New"), names(list));
        assertEquals(Arrays.asList("New"), fileNames());
    }

    /**
     * Covers Back with no changes, editing through the pickers, the unsaved prompt, saving, and a
     * timed run that sends commands to the connected table.
     */
    @Test
    public void editorEditsSavesPromptsAndRuns() throws Exception {
        store("[" + entry("Spin", 1000, false) + "]");
        Activity list = openList();
        row(list, 0).performClick();
        Activity editor = openNext();
        idle(200);
        assertEquals(Arrays.asList("cw 0° 40s/r 1"), actions(editor));
        assertStartAndResetOff(editor);
        // With nothing changed, Back closes the editor without a prompt.
        editor.findViewById(R.id.btnBack).performClick();
        assertTrue(editor.isFinishing());

        // The stub table is connected before the editor is reopened, so the run later in this test
        // has a device to receive its commands.
        AxisTurntable table = connectAxis();

        row(list, 0).performClick();
        editor = openNext();
        idle(200);
        editor.findViewById(R.id.btnAddNewAction).performClick();
        View added = row(editor, 1);
        // One tap makes the new action counter-clockwise.
        added.findViewById(R.id.btnDirection).performClick();
        pick(added.findViewById(R.id.btnAngle), 80, R.id.btnSave);
        pick(added.findViewById(R.id.btnSpeed), -30, R.id.btnSave);
        // A 10000 px drag runs past the end of the turns track and lands on the end value, 10.
        // This picker closes with a tap on its root rather than a save button.
        pick(added.findViewById(R.id.btnTurns), 10000, R.id.layoutRoot);
        assertEquals(Arrays.asList("cw 0° 40s/r 1", "ccw R18° 50s/r 10"), actions(editor));

        Dialog prompt = back(editor);
        // Negative dismisses the prompt but keeps the editor open with its edits.
        prompt.findViewById(R.id.btnNegtive).performClick();
        assertFalse(editor.isFinishing());
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(text(R.string.Saved), ShadowToast.getTextOfLatestToast());
        // The saved actions store counter-clockwise as false and the angle as a plain 18.
        assertEquals(Arrays.asList(new NordeVikActionInfo(true, 0, 40, 1), new NordeVikActionInfo(false, 18, 50, 10)),
                new NordeVikAdvanceStore().loadFromFile().get(0).actions);
        // Toggling row 0 makes the editor dirty again, so Back prompts once more.
        row(editor, 0).findViewById(R.id.btnDirection).performClick();
        back(editor).findViewById(R.id.btnNegtive).performClick();

        // one real second per action
        NordeVikAdvanceDetailFragment fragment = (NordeVikAdvanceDetailFragment) ((FragmentActivity) editor)
                .getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // These are the adapter's own items, so speeds changed here are what both the run and a
        // later save use.
        List<NordeVikActionInfo> rows = fragment.adapter.getItems();
        rows.get(0).speed = 1;
        rows.get(1).speed = 1;
        // Commands sent before the run are dropped, so only the run's commands are compared.
        table.received.clear();
        TextView start = editor.findViewById(R.id.btnStart);
        assertTrue(start.isEnabled());
        start.performClick();
        assertEquals(text(R.string.Stop), start.getText().toString());
        // Selection moving to the second row shows the run has gone past the first action.
        waitFor(() -> fragment.adapter.getSelectedIndex() == 1, 3000);
        waitFor(() -> table.received.size() >= 7, 3000);
        // Each action sends speed, then tilt, then continuous turning, and the run ends with STOP.
        // Both rows are now counter-clockwise because row 0 was toggled, which is why -1 appears
        // twice.
        assertEquals(Arrays.asList("+CT,TURNSPEED=1;", "+CR,TILTVALUE=0.0;", "+CT,TURNCONTINUE=-1;",
                "+CT,TURNSPEED=1;", "+CR,TILTVALUE=18.0;", "+CT,TURNCONTINUE=-1;", "+CT,STOP;"), table.received);
        idle(50);
        assertEquals(text(R.string.Start), start.getText().toString());
        // Once the run ends, the button reads Start again and the selection returns to the first
        // row.
        assertEquals(0, fragment.adapter.getSelectedIndex());

        // Positive saves and then closes. The stored speed of 1 proves that the items edited on
        // the adapter were the ones saved.
        back(editor).findViewById(R.id.btnPositive).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(1, new NordeVikAdvanceStore().loadFromFile().get(0).actions.get(1).speed);
    }

    /**
     * Tests the store on its own: missing and broken files, sort order, name checks, replacing by
     * name, removal and persistence.
     */
    @Test
    public void storeSortsMatchesByNameAndSurvivesBadFiles() throws Exception {
        assertFalse(file().exists());
        assertTrue(new NordeVikAdvanceStore().getAdvanceList().isEmpty());
        // A truncated JSON array loads as an empty list instead of failing.
        store("[{\"name\":");
        assertTrue(NordeVikAdvanceStore.getInstance().getAdvanceList().isEmpty());

        // Expected order: the pinned d (7) and b (5) come first, newest first, then the unpinned c
        // (9) and a (1), also newest first.
        store("[" + entry("a", 1, false) + "," + entry("b", 5, true) + "," + entry("c", 9, false) + "," + entry("d", 7, true) + "]");
        NordeVikAdvanceStore store = NordeVikAdvanceStore.getInstance();
        assertEquals(Arrays.asList("d", "b", "c", "a"), names(store.getAdvanceList()));
        NordeVikAdvanceInfo a = store.findByName("a");
        // An item's own name is not a clash, another item's name is, and an unknown name is not.
        assertFalse(store.containsOtherName(a, "a"));
        assertTrue(store.containsOtherName(a, "b"));
        assertFalse(store.containsOtherName(a, "z"));

        NordeVikAdvanceInfo c = new NordeVikAdvanceInfo("c", new ArrayList<>());
        c.timestamp = 0;
        // Saving c replaces the stored c by name, and its timestamp of 0 sends it to the end.
        store.saveItem(c);
        NordeVikAdvanceInfo e = new NordeVikAdvanceInfo("e", new ArrayList<>());
        e.timestamp = 2;
        store.saveItem(e);
        // e (2) sorts among the unpinned items, ahead of a (1).
        assertEquals(Arrays.asList("d", "b", "e", "a", "c"), names(store.getAdvanceList()));
        // The stored entry is the very instance that was passed to saveItem.
        assertSame(c, store.findByName("c"));
        // Removal matches by name only, so a bare info with null actions is enough.
        store.removeByName(new NordeVikAdvanceInfo("b", null));
        assertEquals(Arrays.asList("d", "e", "a", "c"), names(store.getAdvanceList()));
        // A fresh store read from the file shows the same order, so every change was written out.
        assertEquals(Arrays.asList("d", "e", "a", "c"), names(new NordeVikAdvanceStore().loadFromFile()));
    }

    /**
     * actionsChanged compares two lists element by element, by value and by position.
     */
    @Test
    public void actionsChangedComparesInOrder() {
        NordeVikAdvanceDetailFragment editor = new NordeVikAdvanceDetailFragment();
        NordeVikActionInfo one = new NordeVikActionInfo(true, 0, 40, 1);
        NordeVikActionInfo two = new NordeVikActionInfo(false, -5, 30, 2);
        // Two nulls count as unchanged, but null against an empty list counts as changed.
        assertFalse(editor.actionsChanged(null, null));
        assertTrue(editor.actionsChanged(null, new ArrayList<>()));
        // An equal-valued copy in the same position is not a change.
        assertFalse(editor.actionsChanged(Arrays.asList(one, two), Arrays.asList(new NordeVikActionInfo(true, 0, 40, 1), two)));
        assertTrue(editor.actionsChanged(Arrays.asList(one, two), Arrays.asList(two, one)));
        assertTrue(editor.actionsChanged(Arrays.asList(one, two), Arrays.asList(one)));
        // A difference in turns alone (1 against 2) counts as a change.
        assertTrue(editor.actionsChanged(Arrays.asList(one), Arrays.asList(new NordeVikActionInfo(true, 0, 40, 2))));
    }

    @Test
    public void nameDialogRefusesBlankAndTakenNames() throws Exception {
        store("[" + entry("Old", 1000, false) + "]");
        Activity list = openList();
        // A name made only of spaces is treated as empty.
        nameDialog(list.findViewById(R.id.btnCreate), "   ");
        assertEquals(text(R.string.NameCannotEmpty), ShadowToast.getTextOfLatestToast());
        nameDialog(list.findViewById(R.id.btnCreate), "Old");
        assertEquals(text(R.string.NameAlready), ShadowToast.getTextOfLatestToast());
        // Neither refusal opened the editor.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    /**
     * A picker given a value before layout must place its thumb where a value set after layout
     * does. The round layout and the bubble arrow must also draw.
     */
    @Test
    public void pickersPlaceValuesSetBeforeLayoutAndShapesDraw() {
        Activity screen = launch();
        ViewGroup content = screen.findViewById(android.R.id.content);
        SpeedSelectView speedEarly = new SpeedSelectView(screen);
        SpeedSelectView speedLate = new SpeedSelectView(screen);
        TurnsSelectView turnsEarly = new TurnsSelectView(screen);
        TurnsSelectView turnsLate = new TurnsSelectView(screen);
        // SpeedSelectView starts at 54.
        assertEquals(54, speedLate.getSpeed());
        // The early values are set before the views are attached or measured.
        speedEarly.setSpeed(30);
        turnsEarly.setTurns(3);
        for (View picker : new View[]{speedEarly, speedLate, turnsEarly, turnsLate}) {
            content.addView(picker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Attaching the pickers and idling lets all four measure and lay out before the late
        // values are set.
        idle(100);
        speedLate.setSpeed(30);
        turnsLate.setTurns(3);
        idle(100);
        // Matching thumb positions show that each early value was applied once the width was
        // known.
        assertEquals(speedLate.thumbImage.getLeft(), speedEarly.thumbImage.getLeft());
        assertEquals("30s/r", speedEarly.speedText.getText().toString());
        assertEquals(turnsLate.thumbImage.getLeft(), turnsEarly.thumbImage.getLeft());

        // the round layout clips in draw(), which a parent calls even for one without a background
        boolean[] clipped = {false};
        FrameLayout parent = new FrameLayout(screen);
        parent.addView(new RoundLinearLayout(screen) {
            @Override
            public void draw(Canvas canvas) {
                clipped[0] = true;
                super.draw(canvas);
            }
        }, 20, 20);
        BubbleSharpView arrow = new BubbleSharpView(screen);
        parent.addView(arrow, 20, 20);
        // An exact 20×20 measure and layout give the children a size, so draw actually reaches
        // them.
        parent.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 20, 20);
        // Drawing into a real bitmap also runs the arrow's drawing, which must not throw.
        parent.draw(new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        assertTrue(clipped[0]);
    }

    // ---------------------------------------------------------------------------------------------

    /** A stored sequence with one default action. */
    private static String entry(String name, long time, boolean top) {
        // Keys mirror the stored fields. The one action (clockwise, 0°, speed 40, 1 turn) is the
        // row shown as "cw 0° 40s/r 1".
        return "{\"name\":\"" + name + "\",\"iconIndex\":3,\"isSetTop\":" + top + ",\"timestamp\":" + time
                + ",\"actions\":[{\"isClockwise\":true,\"pitchAngle\":0,\"speed\":40,\"turns\":1}]}";
    }

    /** Taps Back, which must ask to save; returns the prompt. */
    private Dialog back(Activity editor) {
        editor.findViewById(R.id.btnBack).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt must be showing, so a Back that simply closes the editor fails here.
        assertTrue(prompt.isShowing());
        assertEquals(text(R.string.UnsavedItem), ((TextView) prompt.findViewById(R.id.tvTitle)).getText().toString());
        return prompt;
    }

    /** Opens a row's bottom picker, drags its thumb by dx and closes it with the given view. */
    private void pick(View button, int dx, int closeId) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The wait lets the dialog lay out; before that, the thumb's position and size are 0 and
        // the touch point would be wrong.
        idle(100);
        View touch = dialog.findViewById(R.id.touchView);
        View thumb = dialog.findViewById(R.id.ivSeekbar);
        float x = thumb.getLeft() + thumb.getWidth() / 2f;
        float y = thumb.getTop() + thumb.getHeight() / 2f;
        // The touch view gets down at the thumb's centre, then a move by dx, then up, with rising
        // event times.
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        dialog.findViewById(closeId).performClick();
        // The chosen close view must dismiss the picker.
        assertFalse(dialog.isShowing());
        idle(50);
    }

    private File file() {
        // The test writes and checks this path directly, as the file the store is expected to use.
        return new File(application.getExternalFilesDir(null), "AXIS_TURN_ADVANCE_FILE.json");
    }

    /** Writes the file and loads the store from it, as on a fresh start. */
    private void store(String json) throws Exception {
        Files.write(file().toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Replacing the singleton makes the next getInstance() read this file instead of keeping
        // an older in-memory list.
        NordeVikAdvanceStore.instance = new NordeVikAdvanceStore();
    }

    private List<String> fileNames() {
        // A new store reads the file, so the result shows what was persisted rather than the
        // singleton's memory.
        return names(new NordeVikAdvanceStore().loadFromFile());
    }

    private static List<String> names(List<NordeVikAdvanceInfo> infos) {
        List<String> out = new ArrayList<>();
        for (NordeVikAdvanceInfo info : infos) {
            out.add(info.name);
        }
        return out;
    }

    private String text(int id) {
        return application.getString(id);
    }

    /** Home → axis card → advance button. */
    private Activity openList() {
        Activity home = launch();
        home.findViewById(R.id.layoutNordeVik).performClick();
        Activity operate = openNext();
        idle(1500); // the control screen queries speed and tilt a second after it opens
        operate.findViewById(R.id.btnAdvance).performClick();
        Activity list = openNext();
        idle(100);
        return list;
    }

    private List<String> names(Activity list) {
        // Waits for pending list updates to lay out, then reads the attached rows in layout order,
        // which is the order on screen.
        idle(50);
        List<String> out = new ArrayList<>();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return out;
    }

    private View row(Activity activity, int position) {
        idle(50);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // After the same short wait, returns the laid-out view for that adapter position.
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** Each action row as shown: direction icon, angle, speed, turns. */
    private List<String> actions(Activity editor) {
        List<String> out = new ArrayList<>();
        // The loop runs over the adapter's count but reads row views, so every row must be laid
        // out.
        for (int i = 0; i < ((RecyclerView) editor.findViewById(R.id.recyclerView)).getAdapter().getItemCount(); i++) {
            View row = row(editor, i);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.btnDirection)).getDrawable()).getCreatedFromResId();
            // An unknown icon gives "? ", so a wrong drawable shows up in the failed comparison.
            out.add((icon == R.drawable.ic_clockwise ? "cw " : icon == R.drawable.ic_anticlockwise ? "ccw " : "? ")
                    + ((TextView) row.findViewById(R.id.btnAngle)).getText() + " " + ((TextView) row.findViewById(R.id.btnSpeed)).getText()
                    + " " + ((TextView) row.findViewById(R.id.btnTurns)).getText());
        }
        return out;
    }

    /** Opens the row's more popup and returns its content. */
    private View more(Activity activity, int position) {
        row(activity, position).findViewById(R.id.btnMore).performClick();
        // The row's More tap shows a popup, and the latest popup is taken as its menu.
        PopupWindow popup = shadowOf(application).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** Taps the button (if any) that opens a name dialog, types the name and confirms. */
    private void nameDialog(View opener, String name) {
        // Null means the dialog is already open, as it is after tapping Rename in a row's menu.
        if (opener != null) {
            opener.performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        dialog.findViewById(R.id.btnPositive).performClick();
        // The short idle lets the dialog's result, a toast or a new screen, take effect.
        idle(50);
    }
}

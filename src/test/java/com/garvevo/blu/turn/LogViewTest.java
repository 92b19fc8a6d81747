/*
 * Exercises a LogView added over a launched activity: its live log fed by Logger, and buttons that
 * hide or show its controls, clear and scroll the list, and show or delete a crash log file. The
 * adapter holds either Logger's lines or the crash file's lines, and each crash-log tap switches
 * between the two.
 */
package com.garvevo.blu.turn;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.garvevo.common.view.LogView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.manager.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LogViewTest extends AppTestBase {

    @Test
    public void logViewTogglesClearsScrollsAndShowsCrashLog() throws Exception {
        // Sixty lines, more than fit on screen, so scrolling to either end can be checked.
        File crashLog = new File(application.getFilesDir(), "crash.log");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            lines.add("crash line " + i);
        }
        Files.write(crashLog.toPath(), lines);
        Activity activity = launch();
        // Clears lines left by launching, so the list holds exactly the two below.
        Logger.clear();
        Logger.warn("first");
        Logger.error("second");
        LogView logView = new LogView(activity);
        activity.addContentView(logView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        logView.setCrashLogPath(crashLog.getPath());
        idle(100);
        assertEquals(Arrays.asList("first", "second"), texts(logView.recyclerView));
        View[] toggled = {logView.recyclerView, logView.clearLogButton, logView.goTopButton, logView.goBottomButton,
                logView.showCrashLogButton, logView.deleteCrashLogButton};
        // The first showLogButton tap hides the six controls and the second shows them; the
        // test-print button stays GONE both times, yet performClick below still runs its action.
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE}) {
            logView.showLogButton.performClick();
            for (View view : toggled) {
                assertEquals(visibility, view.getVisibility());
            }
            assertEquals(View.GONE, logView.testPrintButton.getVisibility());
        }

        logView.testPrintButton.performClick();
        assertTrue(Logger.lines.contains("Logger test line"));
        logView.clearLogButton.performClick();
        assertTrue(Logger.lines.isEmpty());
        assertEquals(0, logView.adapter.getItemCount());

        logView.showCrashLogButton.performClick();
        idle(100);
        // The crash view shows the file's lines in order; the scroll buttons then reach row 59 and
        // row 0.
        assertEquals(lines.toString(), logView.adapter.lines.toString());
        LinearLayoutManager layout = (LinearLayoutManager) logView.recyclerView.getLayoutManager();
        assertEquals("crash line 0", texts(logView.recyclerView).get(0));
        logView.goBottomButton.performClick();
        idle(100);
        assertEquals(59, layout.findLastCompletelyVisibleItemPosition());
        logView.goTopButton.performClick();
        idle(100);
        assertEquals(0, layout.findFirstCompletelyVisibleItemPosition());

        Logger.info("third");
        // This tap returns to the live log, which holds only "third" since the clear above.
        logView.showCrashLogButton.performClick();
        idle(100);
        assertEquals(Arrays.asList("third"), texts(logView.recyclerView));
        logView.showCrashLogButton.performClick();
        idle(100);
        assertEquals(60, logView.adapter.getItemCount());
        // Deleting removes the file and empties the crash view.
        logView.deleteCrashLogButton.performClick();
        idle(100);
        assertFalse(crashLog.exists());
        assertEquals(0, logView.adapter.getItemCount());

        logView.showCrashLogButton.performClick();
        Files.write(crashLog.toPath(), lines);
        // A null path hides both crash buttons, and taps on them then neither delete the rewritten
        // file nor change the list, which stays on the live log.
        logView.setCrashLogPath(null);
        assertEquals(View.INVISIBLE, logView.showCrashLogButton.getVisibility());
        assertEquals(View.INVISIBLE, logView.deleteCrashLogButton.getVisibility());
        logView.showCrashLogButton.performClick();
        logView.deleteCrashLogButton.performClick();
        idle(100);
        assertTrue(crashLog.exists());
        assertEquals("[third]", logView.adapter.lines.toString());
    }
}

/*
 * Shows log text in a scrollable list, either the runtime lines kept by Logger or the lines of a
 * crash-log file at crashLogPath. Every button click goes through onClick, which hides or shows
 * the panel, clears, scrolls or flips displayMode. displayMode is the shared state that decides
 * whether showLogLines or showCrashLog may hand its list to the adapter. The crash file is read on
 * a worker thread, and the result is posted back to the UI thread. Crash features do nothing until
 * setCrashLogPath supplies a non-empty path.
 */
package com.garvevo.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.base.R;
import app.manager.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示app log 及 crashLog.
 */
public class LogView extends RelativeLayout implements OnClickListener {
	
	public RecyclerView recyclerView;
	public Button showLogButton;
	
	public Button clearLogButton;
	public Button goTopButton;
	public Button goBottomButton;
	
	public Button testPrintButton;
	public Button showCrashLogButton;
	public Button deleteCrashLogButton;
	
	public String crashLogPath;
	public LogAdapter adapter;
	/**
	 * showLogLines and showCrashLog both check this, so only the list for the current mode reaches
	 * the adapter.
	 */
	public int displayMode = 1; // 1:运行时log, 2:崩溃log
	
	public List<CharSequence> logLines = new ArrayList<>();
	public List<CharSequence> crashLogLines = new ArrayList<>();
	
	/**
	 * Decides whether the list and its controls are shown; flipped by btnShowLog and by
	 * setIsShowLog.
	 */
	public boolean showLog = true;
	
	public LogView(Context context) {
		super(context);
		initView();
	}
	
	public LogView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public LogView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	public final void initView() {
		// Passing this as root attaches the layout's children to this RelativeLayout, so the
		// lookups below search them; the layout must contain every id used here.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_log_view, this);
		recyclerView = view.findViewById(R.id.recyclerView);
		showLogButton = view.findViewById(R.id.btnShowLog);
		clearLogButton = view.findViewById(R.id.btnClearLog);
		goTopButton = view.findViewById(R.id.btnGoTop);
		goBottomButton = view.findViewById(R.id.btnGoBottom);
		testPrintButton = view.findViewById(R.id.btnTestPrint);
		showCrashLogButton = view.findViewById(R.id.btnShowCrashLog);
		deleteCrashLogButton = view.findViewById(R.id.btnDeleteCrashLog);
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		
		adapter = new LogAdapter(getContext());
		recyclerView.setAdapter(adapter);
		
		showLogButton.setOnClickListener(this);
		clearLogButton.setOnClickListener(this);
		goTopButton.setOnClickListener(this);
		goBottomButton.setOnClickListener(this);
		
		testPrintButton.setOnClickListener(this);
		
		showCrashLogButton.setOnClickListener(this);
		deleteCrashLogButton.setOnClickListener(this);
		// displayMode starts at 1, so the view opens showing the runtime lines gathered so far.
		showLogLines();
	}
	
	/**
	 * INVISIBLE keeps each control's space in the layout. showLogButton is never changed here, so
	 * the panel can always be reopened; the test-print button stays GONE in both states.
	 */
	public final void updateButtonVisibility() {
		if (showLog) {
			recyclerView.setVisibility(VISIBLE);
			clearLogButton.setVisibility(VISIBLE);
			goTopButton.setVisibility(VISIBLE);
			goBottomButton.setVisibility(VISIBLE);
			testPrintButton.setVisibility(View.GONE);
			showCrashLogButton.setVisibility(VISIBLE);
			deleteCrashLogButton.setVisibility(VISIBLE);
		} else {
			recyclerView.setVisibility(INVISIBLE);
			clearLogButton.setVisibility(INVISIBLE);
			goTopButton.setVisibility(INVISIBLE);
			goBottomButton.setVisibility(INVISIBLE);
			testPrintButton.setVisibility(View.GONE);
			showCrashLogButton.setVisibility(INVISIBLE);
			deleteCrashLogButton.setVisibility(INVISIBLE);
		}
	}
	
	public final void loadCrashLog() {
		if (TextUtils.isEmpty(crashLogPath)) return;
		// The file is read off the UI thread; the lines come back through recyclerView.post
		// because the adapter is changed only on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<CharSequence> lines = new ArrayList<>();
				File file = new File(crashLogPath);
				// A missing file or a directory leaves lines empty, and the empty list is still
				// posted, so crash mode then shows nothing.
				if (!file.exists() || file.isDirectory()) {
					Log.e("LogView", "The crashLog File doesn't not exist: " + crashLogPath);
				} else {
					try (InputStream is = new FileInputStream(file)) {
						InputStreamReader streamReader = new InputStreamReader(is);
						BufferedReader reader = new BufferedReader(streamReader);
						String line;
						while ((line = reader.readLine()) != null) {
							lines.add(line);
						}
					} catch (FileNotFoundException e) {
						Log.e("LogView", "The crashLog File doesn't not exist: " + crashLogPath);
					} catch (IOException e) {
						Log.e("LogView", e.getMessage());
					}
				}
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						showCrashLog(lines);
					}
				});
			}
		}).start();
	}
	
	public final void showCrashLog(List<CharSequence> lines) {
		// If the user switched back to runtime mode before the read finished, the loaded lines are
		// dropped.
		if (displayMode == 2) {
			crashLogLines = lines;
			adapter.setLines(crashLogLines);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shows the lines that Logger has kept so far. Does nothing unless in runtime-log mode,
	 * matching the check in showCrashLog.
	 */
	public final void showLogLines() {
		if (displayMode == 1) {
			// The copy is taken under Logger.lines' lock, so the adapter draws a snapshot that
			// Logger's later changes do not touch.
			synchronized (Logger.lines) {
				logLines = new ArrayList<CharSequence>(Logger.lines);
			}
			adapter.setLines(logLines);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btnShowLog) {
			showLog = !showLog;
			updateButtonVisibility();
		} else if (id == R.id.btnClearLog) {
			Logger.clear();
			showLogLines();
		} else if (id == R.id.btnGoTop) {
			recyclerView.scrollToPosition(0);
		} else if (id == R.id.btnGoBottom) {
			// With 10 lines this scrolls to position 9.
			recyclerView.scrollToPosition(adapter.getItemCount() - 1);
		} else if (id == R.id.btnTestPrint) {
			Logger.printTest();
		} else if (id == R.id.btnShowCrashLog) {
			// Each press flips the mode; entering crash mode rereads the file, so edits made since
			// the last load show up.
			if (displayMode == 2) {
				displayMode = 1;
				showCrashLogButton.setText("显示崩溃log");
				showLogLines();
			} else {
				displayMode = 2;
				showCrashLogButton.setText("隐藏崩溃log");
				loadCrashLog();
			}
		} else if (id == R.id.btnDeleteCrashLog) {
			if (TextUtils.isEmpty(crashLogPath)) return;
			File crashLog = new File(crashLogPath);
			// After deletion, loadCrashLog finds no file and posts an empty list, which clears the
			// display if crash mode is active.
			if (crashLog.exists()) {
				crashLog.delete();
				loadCrashLog();
			}
		}
	}
	
	public void setCrashLogPath(String crashLogPath) {
		this.crashLogPath = crashLogPath;
		// An empty or null path hides both crash-log buttons.
		if (!TextUtils.isEmpty(crashLogPath)) {
			showCrashLogButton.setVisibility(VISIBLE);
			deleteCrashLogButton.setVisibility(VISIBLE);
		} else {
			showCrashLogButton.setVisibility(INVISIBLE);
			deleteCrashLogButton.setVisibility(INVISIBLE);
		}
	}
	
	public void setIsShowLog(boolean isShow) {
		// Returning early skips a needless relayout when nothing changes; the call on getParent
		// expects the view to be attached to a parent.
		if (showLog == isShow) return;
		showLog = isShow;
		updateButtonVisibility();
		getParent().requestLayout();
	}
	
	public static class LogViewHolder extends RecyclerView.ViewHolder {
		
		public LogViewHolder(@NonNull View itemView) {
			super(itemView);
		}
	}
	
	/**
	 * Holds the caller's list itself, not a copy, and draws nothing new until the caller calls
	 * notifyDataSetChanged after setLines.
	 */
	public static class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {
		
		public List<CharSequence> lines;
		public Context context;
		
		public LogAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder always builds a bare TextView as the item
			// view.
			TextView textView = (TextView) holder.itemView;
			textView.setText(lines.get(position));
		}
		
		@NonNull
		@Override
		public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			TextView textView = new TextView(context);
			return new LogViewHolder(textView);
		}
		
		public void setLines(List<CharSequence> lines) {
			this.lines = lines;
		}
		
		@Override
		public int getItemCount() {
			// Before the first setLines call, lines is null, so the list shows zero items.
			return null == lines ? 0 : lines.size();
		}
		
	}
}

/*
 * Edits a named sequence of turn actions in a reorderable list and runs it on a connected device.
 * initView reads the name from the arguments, wires the buttons and sets up the list with drag
 * reordering. initListener asks the view model for the stored sequence after a short delay, and
 * the observer in initData then either loads copies of its actions or adds one default action.
 * Every add, copy or delete posts actionListChanged, whose observer adjusts the list's layout
 * weight. Row edits change adapter items in place and stop any run, while Save and the back button
 * compare and store copies through NordeVikAdvanceStore.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.ui.dialog.NewConfirmDialog;
import app.util.DensityUtils;
import app.util.ActivityUtils;
import app.viewmodel.NordeVikAdvanceViewModel;
import app.axis.turn.callback.TurnActionCallback;
import app.axis.turn.store.NordeVikAdvanceStore;
import app.axis.turn.event.TurnEvents;
import app.axis.turn.ui.adapter.NordeVikActionAdapter;
import app.base.BaseApplication;
import app.manager.ActivityStack;
import app.manager.Logger;
import ble.device.ScanDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.blu.turn.bean.NordeVikAdvanceInfo;
import com.garvevo.blu.turn.ui.dialog.BottomSelectDialog;
import com.garvevo.blu.turn.utils.LanguageUtils;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the TurnActionCallback it passes to stop and runActions, and receives onReset and
 * onActionChanged through that role.
 */
public class NordeVikAdvanceDetailFragment extends NordeVikBaseFragment<NordeVikAdvanceViewModel> implements TurnActionCallback {

    /**
     * True between Start and Stop/Reset. The start button's text and background are kept in step
     * with it.
     */
    public boolean running = false;

    public TextView nameText;
    public View backButton;
    public View saveButton;
    /**
     * Parent view whose height bounds the list in the actionListChanged observer.
     */
    public View container;

    public TextView resetButton;
    public TextView startButton;
    public RecyclerView actionList;
    public View addActionButton;

    public NordeVikActionAdapter adapter;
    /**
     * The stored sequence this screen compares against and saves into. It stays null until the
     * load finds an entry or the first save creates one.
     */
    public NordeVikAdvanceInfo advanceInfo;
    /**
     * Name from the launch arguments, used for the title, the fetch and the name of a new entry.
     */
    public String actionName;

    /**
     * Used by the add button, and by the load observer when no stored sequence is found.
     */
    public final void addDefaultAction() {
        // Default action: clockwise, pitch 0, speed 40, 1 turn.
        addAction(true,0, 40, 1);
    }

    /**
     * Appends a new item at the end. Like setActionAt and removeAction, it then posts
     * actionListChanged so the layout observer measures again.
     */
    public final void addAction(boolean isClockwise, int pitchAngle, int speed, int turns) {
        adapter.addItem(new NordeVikActionInfo(isClockwise, pitchAngle, speed, turns));
        // Delayed by 50 ms so the list can lay out the new row before the actionListChanged observer
        // measures heights.
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // postValue delivers on the main thread. The value is null because the observer
                // only reacts to the change itself.
                TurnEvents.actionListChanged.postValue(null);
            }
        }, 50);
    }

    /**
     * Order matters: the same actions in a different order count as changed. Two null lists count
     * as equal, and exactly one null list counts as changed. Elements are compared with equals.
     */
    public final boolean actionsChanged(List<NordeVikActionInfo> actions1, List<NordeVikActionInfo> actions2) {
        if (actions1 == null && actions2 == null) {
            return false;
        }
        if (actions1 == null || actions2 == null) {
            return true;
        }
        if (actions1.size() != actions2.size()) {
            return true;
        }
        for (int i = 0; i < actions1.size(); i++) {
            if (!actions1.get(i).equals(actions2.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The menu's Copy calls this with the row's own position and action.
     */
    public final void setActionAt(int index, NordeVikActionInfo actionInfo) {
        // Inserts a fresh copy rather than the same object, so a later direction, angle, speed or
        // turns edit changes only one of the two rows.
        adapter.addItemAt(index, new NordeVikActionInfo(actionInfo.isClockwise, actionInfo.pitchAngle, actionInfo.speed, actionInfo.turns));
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TurnEvents.actionListChanged.postValue(null);
            }
        }, 50);
    }

    /**
     * Called from the delete confirmation with the position captured when the menu opened.
     */
    public final void removeAction(int index) {
        adapter.removeItemAt(index);
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TurnEvents.actionListChanged.postValue(null);
            }
        }, 50);
    }

    /**
     * The first save creates and stores a new entry under actionName and keeps it in advanceInfo.
     * Later saves and the back-button comparison then work against that same object. Like the
     * loader, it stores copies of the rows, so later edits still count as unsaved.
     */
    public final void saveAdvanceInfo() {
        List<NordeVikActionInfo> actions = new ArrayList<>();
        for (NordeVikActionInfo info : adapter.getItems()) {
            actions.add(new NordeVikActionInfo(info.isClockwise, info.pitchAngle, info.speed, info.turns));
        }
        if (advanceInfo != null) {
            // updateActions puts the copies into the existing entry, and saveItem writes that same
            // entry back through the store.
            advanceInfo.updateActions(actions);
            NordeVikAdvanceStore.getInstance().saveItem(advanceInfo);
        } else {
            // actionName comes from the launch arguments and may be null if none were given.
            NordeVikAdvanceInfo info = new NordeVikAdvanceInfo(actionName, actions);
            NordeVikAdvanceStore.getInstance().saveItem(info);
            advanceInfo = info;
        }
    }

    public final void showMoreMenu(View anchor, final int position, final NordeVikActionInfo info) {
        // Inflated with a null parent because the PopupWindow supplies its own container.
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_action_item_more, null);
        final PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a tap outside the popup close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // The negative y offset raises the popup 20 dp above the usual drop-down position, so it
        // partly covers the anchor.
        popupWindow.showAsDropDown(anchor, 0, -DensityUtils.dp2px(requireContext(), 20.0F));

        // 设置点击事件
        contentView.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy inserts a fresh copy of this row's action at the row's position and then
                // closes the menu.
                setActionAt(position, info);
                popupWindow.dismiss(); // 关闭菜单
            }
        });
        // Delete first closes the popup, then asks for confirmation; the row is removed only on
        // Confirm.
        contentView.findViewById(R.id.btnDelete).setOnClickListener(new DeleteActionListener(this, popupWindow, position));
    }

    /**
     * Resets the button to its Start look and clears the running flag, then passes the callback on
     * to stop. Callers pass either this fragment or null.
     */
    public final void stopRunning(TurnActionCallback callback) {
        running = false;
        startButton.setBackgroundResource(R.drawable.bg_btn_start);
        startButton.setText(LanguageUtils.getString(R.string.Start));
        // stop is not defined in this class. It receives the callback passed in, either this
        // fragment or null.
        NordeVikAdvanceDetailFragment.this.stop(callback);
    }

    @Override
    public void onReset() {
        // Called when the run resets. Restores the Start button, and unlike stopRunning it also
        // moves the selection back to row 0.
        running = false;
        startButton.setBackgroundResource(R.drawable.bg_btn_start);
        startButton.setText(LanguageUtils.getString(R.string.Start));
        adapter.setSelected(0, false);
    }

    @Override
    public void onActionChanged(int action, NordeVikActionInfo actionInfo) {
        // action is the index of the row now running, so the highlight and spin follow the run row
        // by row.
        adapter.setSelected(action, true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_axis_turn_advance_detail;
    }

    @Override
    public void initListener() {
        // The fetch result arrives through the advanceInfo observer in initData. A null result
        // seeds the list with one default action.
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                viewModel.fetchAdvanceInfo(actionName);
            }
        }, 50);
    }

    @Override
    public void initView(View rootView) {
        ActivityUtils.setupActivity(requireActivity());

        // Without arguments actionName stays null. The title then shows empty text, and the fetch
        // and any new entry use a null name.
        Bundle bundle = getArguments();
        if (bundle != null){
            actionName = bundle.getString(KEY_NAME);
        }

        nameText = rootView.findViewById(R.id.tvName);
        nameText.setText(actionName);

        backButton = rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spin and the device run are stopped before either exit path, whether or not
                // the user then confirms.
                adapter.stopRotation();
                NordeVikAdvanceDetailFragment.this.stop(NordeVikAdvanceDetailFragment.this);
                // Exits without asking only when a stored sequence exists and its actions are
                // unchanged. A sequence that was never saved (advanceInfo still null) always gets
                // the save prompt, even if nothing was edited.
                if (advanceInfo != null && !actionsChanged(advanceInfo.actions, adapter.getItems())) {
                    // The finish goes to ActivityStack's top activity. If no activity is tracked,
                    // the screen stays open.
                    Activity currentActivity = ActivityStack.getInstance().getTopActivity();
                    if (currentActivity != null) {
                        currentActivity.finish();
                    }
                } else {
                    NewConfirmDialog.createWithBothButtons(NordeVikAdvanceDetailFragment.this.requireContext(), LanguageUtils.getString(R.string.UnsavedItem),
                            LanguageUtils.getString(R.string.SureSaveItemExiting),
                            NordeVikAdvanceDetailFragment.this.getString(R.string.Confirm),
                            new NewConfirmDialog.OnNewConfirmListener() {
                                @Override
                                public void onConfirm(NewConfirmDialog dialog) {
                                    // Confirm saves before finishing, so a sequence seen for the
                                    // first time is stored too. Cancel closes only the dialog, and
                                    // the edits stay on screen.
                                    saveAdvanceInfo();
                                    NordeVikAdvanceDetailFragment.this.requireActivity().finish();
                                }
                            },
                            NordeVikAdvanceDetailFragment.this.getString(R.string.Cancel), new NewConfirmDialog.OnNewConfirmListener() {
                                @Override
                                public void onConfirm(NewConfirmDialog dialog) {
                                }
                            });
                }
            }
        });
        saveButton = rootView.findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving keeps the screen open. Later edits differ from the stored copies until
                // the next save.
                saveAdvanceInfo();
                showToast(LanguageUtils.getString(R.string.Saved));
            }
        });
        container = rootView.findViewById(R.id.container);
        addActionButton = rootView.findViewById(R.id.btnAddNewAction);
        addActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDefaultAction();
            }
        });
        resetButton = rootView.findViewById(R.id.btnReset);
        startButton = rootView.findViewById(R.id.btnStart);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device state handler disables both buttons while no device is connected;
                // this guard keeps the click from acting in that state.
                if (!v.isEnabled()) {
                    return;
                }
                // Stops first so the button returns to Start before pulseTilt is sent.
                stopRunning(NordeVikAdvanceDetailFragment.this);
                pulseTilt();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isEnabled()) {
                    return;
                }
                // running flips before the button is redrawn, so the label and background always
                // show the state that was just entered.
                running = !running;
                if (running) {
                    startButton.setBackgroundResource(R.drawable.bg_btn_stop);
                    startButton.setText(LanguageUtils.getString(R.string.Stop));
                    // This fragment is passed as the callback, so progress comes back through
                    // onActionChanged and onReset.
                    List<NordeVikActionInfo> actions = adapter.getItems();
                    if (actions != null) {
                        // Runs the sequence starting from the currently selected row, not always
                        // from the first one.
                        NordeVikAdvanceDetailFragment.this.runActions(actions, adapter.getSelectedIndex(), NordeVikAdvanceDetailFragment.this);
                    }
                } else {
                    // A second tap stops the run through stopRunning, the same path Reset and
                    // every row edit use.
                    stopRunning(NordeVikAdvanceDetailFragment.this);
                }
            }
        });
        actionList = rootView.findViewById(R.id.recyclerView);
        actionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Row events go to ActionItemCallback, which holds this fragment and reaches the adapter
        // through it.
        adapter = new NordeVikActionAdapter(new ActionItemCallback(this));
        actionList.setAdapter(adapter);
        // The drag callback works on the list the adapter returns at this point; moves swap items
        // inside that list directly.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ActionDragCallback(adapter.getItems(), adapter));
        touchHelper.attachToRecyclerView(actionList);
        TextView tvDirection = rootView.findViewById(R.id.tvDirection);
        TextView tvAngle = rootView.findViewById(R.id.tvAngle);
        TextView tvSpeed = rootView.findViewById(R.id.tvSpeed);
        TextView tvTurns = rootView.findViewById(R.id.tvTurns);
        LanguageUtils.LanguageType languageType = LanguageUtils.getLanguageType();
        // The system-language setting is treated as English here. Only Simplified and Traditional
        // Chinese get the larger 14 dp header text; all other languages get 12 dp.
        languageType = languageType == LanguageUtils.LanguageType.SYS ? LanguageUtils.LanguageType._EN : languageType;
        if (languageType == LanguageUtils.LanguageType.ZH_CN ||
                languageType == LanguageUtils.LanguageType.ZH_TW) {
                tvDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvAngle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvTurns.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
                tvDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvAngle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tvTurns.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    @Override
    public void initData() {
        super.initData();
        // Observed with the fragment as lifecycle owner, so results arrive only while the fragment
        // is at least started.
        viewModel.advanceInfo.observe(this, new Observer<NordeVikAdvanceInfo>() {
            @Override
            public void onChanged(NordeVikAdvanceInfo advanceInfo) {
                // A null result means no stored sequence with this name, so one default action is
                // added instead. If the stored entry has null actions, the list is left as it is.
                if (advanceInfo != null) {
                    // Kept so that the back button compares against it and later saves update it
                    // instead of creating a new entry.
                    NordeVikAdvanceDetailFragment.this.advanceInfo = advanceInfo;
                    if (advanceInfo.actions != null) {
                        // The adapter gets copies of the loaded actions. The item listeners change
                        // fields on adapter items in place, so sharing the objects would also
                        // change advanceInfo.actions, and the back button would then never see any
                        // change.
                        List<NordeVikActionInfo> currentActions = new ArrayList<>();
                        for (NordeVikActionInfo info : advanceInfo.actions) {
                            currentActions.add(new NordeVikActionInfo(info.isClockwise, info.pitchAngle, info.speed, info.turns));
                        }
                        adapter.setItems(currentActions);
                        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                TurnEvents.actionListChanged.postValue(null);
                            }
                        }, 50);
                    }
                } else {
                    // addDefaultAction also posts actionListChanged, so the layout check runs on
                    // this path as well.
                    NordeVikAdvanceDetailFragment.this.addDefaultAction();
                }
            }
        });
        // Reacts to every list change by choosing the list's layout weight: it keeps weight 0
        // while the list plus the add button fit inside the container, and switches to weight 1
        // once they would overflow it.
        TurnEvents.actionListChanged.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void unused) {
                Logger.log("11111111111111111 " + addActionButton.getTop() + ", " + addActionButton.getHeight() + ", " + container.getHeight() + ", " + actionList.getHeight());
                // The cast works only while the list's parent is a LinearLayout. params is changed
                // in place and set again so that the new weight is laid out.
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionList.getLayoutParams();
                // A weight of 0 means the list is sized by its content, so its current height can
                // be compared directly against the container.
                if (params.weight == 0) {
                    // Example: list 500 px, add button 120 px, container 600 px. 620 > 600, so the
                    // weight becomes 1. With a 400 px list the total is 520, and the weight stays
                    // 0.
                    if (actionList.getHeight() + addActionButton.getHeight() > container.getHeight()) {
                        params.weight = 1;
                        actionList.setLayoutParams(params);
                    }
                } else {
                    // With weight 1 the list height comes from the container, not from its
                    // content, so it could never be seen to shrink. The weight is reset to 0 first
                    // and the overflow check runs in a later message, letting the list shrink back
                    // after rows are removed.
                    params.weight = 0;
                    actionList.setLayoutParams(params);
                    BaseApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (actionList.getHeight() + addActionButton.getHeight() > container.getHeight()) {
                                params.weight = 1;
                                actionList.setLayoutParams(params);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDeviceStateChanged(ScanDevice device) {
        // A null device means nothing is connected, so starting and resetting are disabled until a
        // device arrives.
        if (device != null) {
            resetButton.setEnabled(true);
            startButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            startButton.setEnabled(false);
        }
    }

    /**
     * Drag-only touch callback. A long press starts the drag, and each move shifts the item inside
     * the list it was given.
     */
    public class ActionDragCallback extends ItemTouchHelper.Callback {

        public List<NordeVikActionInfo> items;
        public NordeVikActionAdapter adapter;

        public ActionDragCallback(List<NordeVikActionInfo> items, NordeVikActionAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag in all four directions, no swipe
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Stops the parent views from taking over the touch stream while an item is being
            // dragged.
            recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            // Both positions are read fresh on each move, so a long drag arrives here as a series
            // of small steps.
            int fromPosition = viewHolder.getAdapterPosition();
            int targetPosition = target.getAdapterPosition();
            // Moves one item to the target slot by swapping it with each neighbour in turn, so the
            // other items keep their order. Example: [A,B,C,D] from 1 to 3 gives [A,C,D,B].
            if (fromPosition < targetPosition) {
                for (int i = fromPosition; i < targetPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > targetPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            // Returning true accepts the move, so the dragged view keeps following the finger
            // toward further targets.
            adapter.notifyItemMoved(fromPosition, targetPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void clearView(RecyclerView recyclerView,
                      RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // notifyItemMoved only moves the existing row views, so every row is rebound once the
            // drag ends to show its new position.
            NordeVikAdvanceDetailFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }
    }

    /**
     * A static class, so it holds the fragment in an explicit field, and every row event reaches
     * the adapter as fragment.adapter.
     */
    public static class ActionItemCallback implements NordeVikActionAdapter.ActionItemListener {

        public final NordeVikAdvanceDetailFragment fragment;

        public ActionItemCallback(NordeVikAdvanceDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onDirectionClick(int position, NordeVikActionInfo actionInfo) {
            // Flips the direction in place on the adapter's item, so the next bind shows the other
            // icon and the stored copies now differ.
            fragment.adapter.getItems().get(position).isClockwise = !fragment.adapter.getItems().get(position).isClockwise;
            refreshActions();
        }

        /**
         * Every edit to an action stops any run in progress, so a run never continues with
         * parameters that have since changed.
         */
        public final void refreshActions() {
            // Rebinds before stopping, so the edited values show whether or not a run was active.
            fragment.adapter.notifyDataSetChanged();
            fragment.stopRunning(fragment);
        }

        @Override
        public void onAngleClick(int position, NordeVikActionInfo actionInfo) {
            // position is the row index at the moment the dialog opened. The chosen value is
            // written to whatever item is at that index when the user picks it.
            BottomSelectDialog.showDialog(fragment.requireContext(), BottomSelectDialog.BottomSelectType.TYPE_PITCH_ANGLE, actionInfo.pitchAngle, new PitchSelectListener(ActionItemCallback.this, position));
        }

        @Override
        public void onSpeedClick(int position, NordeVikActionInfo actionInfo) {
            // Opens the speed picker at the current speed. SpeedSelectListener writes the chosen
            // value back to the item at position.
            BottomSelectDialog.showDialog(fragment.requireContext(), BottomSelectDialog.BottomSelectType.TYPE_SPEED, actionInfo.speed, new SpeedSelectListener(ActionItemCallback.this, position));
        }

        @Override
        public void onTurnsClick(int position, NordeVikActionInfo actionInfo) {
            // Opens the turns picker at the current turn count. TurnsSelectListener writes the
            // choice back.
            BottomSelectDialog.showDialog(fragment.requireContext(), BottomSelectDialog.BottomSelectType.TYPE_TURNS, actionInfo.turns, new TurnsSelectListener(ActionItemCallback.this, position));
        }

        @Override
        public void onIndexClick(int position, NordeVikActionInfo actionInfo) {
            // Picking a row stops the run with a null callback, unlike the other edits, which pass
            // the fragment.
            fragment.adapter.setSelected(position, false);
            fragment.stopRunning(null);
        }

        @Override
        public void onMoreClick(View anchor, int position, NordeVikActionInfo actionInfo) {
            fragment.showMoreMenu(anchor, position, actionInfo);
        }
    }

    /**
     * Writes the chosen pitch into the item at the stored index and refreshes. The speed and turns
     * listeners below differ only in the field they set.
     */
    public static class PitchSelectListener implements BottomSelectDialog.SelectListener {

        public final ActionItemCallback actionItemCallback;
        public final int position;

        public PitchSelectListener(ActionItemCallback actionItemCallback, int position) {
            this.actionItemCallback = actionItemCallback;
            this.position = position;
        }

        @Override
        public void onSelected(BottomSelectDialog.BottomSelectType type, int selectedValue) {
            actionItemCallback.fragment.adapter.getItems().get(position).pitchAngle = selectedValue;
            actionItemCallback.refreshActions();
        }
    }

    public static class SpeedSelectListener implements BottomSelectDialog.SelectListener {

        public final ActionItemCallback actionItemCallback;
        public final int position;

        public SpeedSelectListener(ActionItemCallback actionItemCallback, int position) {
            this.actionItemCallback = actionItemCallback;
            this.position = position;
        }

        @Override
        public void onSelected(BottomSelectDialog.BottomSelectType type, int selectedValue) {
            actionItemCallback.fragment.adapter.getItems().get(position).speed = selectedValue;
            actionItemCallback.refreshActions();
        }
    }

    public static class TurnsSelectListener implements BottomSelectDialog.SelectListener {

        public final ActionItemCallback actionItemCallback;
        public final int position;

        public TurnsSelectListener(ActionItemCallback actionItemCallback, int position) {
            this.actionItemCallback = actionItemCallback;
            this.position = position;
        }

        @Override
        public void onSelected(BottomSelectDialog.BottomSelectType type, int selectedValue) {
            actionItemCallback.fragment.adapter.getItems().get(position).turns = selectedValue;
            actionItemCallback.refreshActions();
        }
    }

    /**
     * Holds the row position captured when the menu opened, along with the popup it must close.
     */
    public static class DeleteActionListener implements View.OnClickListener {

        public final NordeVikAdvanceDetailFragment fragment;
        public final PopupWindow popupWindow;
        public final int position;

        public DeleteActionListener(NordeVikAdvanceDetailFragment fragment, PopupWindow popupWindow, int position) {
            this.fragment = fragment;
            this.popupWindow = popupWindow;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The popup is closed before the dialog opens, so both are never on screen at once.
            popupWindow.dismiss();
            // Cancel's listener is empty, so cancelling leaves the list as it was.
            NewConfirmDialog.createWithBothButtons(fragment.requireContext(), LanguageUtils.getString(R.string.SureDeleteItem),
                    LanguageUtils.getString(R.string.DeteledItemsNotRestored),
                    fragment.getString(R.string.Confirm),
                    new DeleteConfirmListener(DeleteActionListener.this),
                    fragment.getString(R.string.Cancel), new NewConfirmDialog.OnNewConfirmListener() {
                        @Override
                        public void onConfirm(NewConfirmDialog dialog) {

                        }
                    });
        }
    }

    /**
     * Runs only when the dialog's Confirm button is pressed.
     */
    public static class DeleteConfirmListener implements NewConfirmDialog.OnNewConfirmListener {

        public final DeleteActionListener deleteActionListener;

        public DeleteConfirmListener(DeleteActionListener deleteActionListener) {
            this.deleteActionListener = deleteActionListener;
        }

        @Override
        public void onConfirm(NewConfirmDialog dialog) {
            // position was fixed when the menu opened and is removed as it stands.
            deleteActionListener.fragment.removeAction(deleteActionListener.position);
        }
    }

    /**
     * Argument key shared by start, which writes it, and initView, which reads it.
     */
    private static final String KEY_NAME = "KEY_NAME";

    /**
     * The name is passed under KEY_NAME, which initView reads back as actionName for the title and
     * for loading.
     */
    public static void start(Context context, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, name);
        AgentActivity.start(context, NordeVikAdvanceDetailFragment.class, bundle);
    }
}

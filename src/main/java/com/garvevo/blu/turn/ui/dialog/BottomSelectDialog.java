/*
 * Shows a full-screen dimmed dialog holding one of three selector widgets, chosen by the
 * BottomSelectType passed in, and reports the chosen int back through SelectListener. initView
 * wires the click handlers, then builds the title and the selector for that type, and hands the
 * selector the initial value a little later. The save button and a tap on the dimmed area outside
 * the panel both cancel the dialog and then read the same selector to call onSelected. Only the
 * selector field that matches selectType is ever created, so the other two stay null.
 */
package com.garvevo.blu.turn.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseApplication;
import app.ui.dialog.BaseDialog;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.utils.LanguageUtils;
import com.garvevo.blu.turn.widget.PitchAngleSelectView;
import com.garvevo.blu.turn.widget.SpeedSelectView;
import com.garvevo.blu.turn.widget.TurnsSelectView;

public class BottomSelectDialog extends BaseDialog {
    public BottomSelectType selectType;
    /**
     * Pushed into the selector after it is created; it means turns, speed or angle depending on
     * selectType.
     */
    public int initialValue;
    public SelectListener listener;

    public TurnsSelectView turnsView;
    public PitchAngleSelectView pitchAngleView;
    public SpeedSelectView speedView;

    public View rootLayout, dialogLayout;
    public RelativeLayout contentLayout;
    public TextView titleText, saveButton;

    public BottomSelectDialog(Context context, BottomSelectType type, int selectd, SelectListener listener) {
        super(context, R.style.CommonDialog);
        this.selectType = type;
        this.initialValue = selectd;
        this.listener = listener;
    }

    /**
     * Builds the dialog, shows it at once and returns the shown instance.
     */
    public static BottomSelectDialog showDialog(Context context, BottomSelectType type, int selectd, SelectListener listener) {
        BottomSelectDialog dialog = new BottomSelectDialog(context, type, selectd, listener);
        dialog.show();
        return dialog;
    }

    public interface SelectListener {
        /**
         * For the angle type, value is the angle cast to int, so any fraction is dropped.
         */
        void onSelected(BottomSelectType type, int value);
    }

    @Override
    public void initView() {
        rootLayout = findViewById(R.id.layoutRoot);
        dialogLayout = findViewById(R.id.layoutDialog);
        contentLayout = findViewById(R.id.layoutContent);
        titleText = findViewById(R.id.tvTitle);
        saveButton = findViewById(R.id.btnSave);
        // A tap on the dimmed background does more than dismiss: it cancels and then reports the
        // current selector value exactly as the save button does, so the caller gets a result
        // either way.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the listener runs, but the selector fields stay
                // set, so their values can still be read afterwards.
                cancel();
                if (listener == null) {
                    return;
                }
                switch (selectType) {
                    case TYPE_TURNS:
                        if (turnsView != null) {
                            listener.onSelected(selectType, turnsView.getTurns());
                        }
                        break;
                    case TYPE_SPEED:
                        if (speedView != null) {
                            listener.onSelected(selectType, speedView.getSpeed());
                        }
                        break;
                    case TYPE_PITCH_ANGLE:
                        if (pitchAngleView != null) {
                            listener.onSelected(selectType, (int) pitchAngleView.getAngle());
                        }
                        break;
                }
            }
        });
        // This empty listener makes the panel consume its own clicks, so taps inside it never
        // reach rootLayout's cancel-and-report handler.
        dialogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (listener == null) {
                    return;
                }
                switch (selectType) {
                    case TYPE_TURNS:
                        if (turnsView != null) {
                            listener.onSelected(selectType, turnsView.getTurns());
                        }
                        break;
                    case TYPE_SPEED:
                        if (speedView != null) {
                            listener.onSelected(selectType, speedView.getSpeed());
                        }
                        break;
                    case TYPE_PITCH_ANGLE:
                        if (pitchAngleView != null) {
                            listener.onSelected(selectType, (int) pitchAngleView.getAngle());
                        }
                        break;
                }
            }
        });
        // Only the branch for selectType runs, so exactly one selector view is created and added
        // to contentLayout, each with its matching localized title.
        switch (selectType) {
            case TYPE_TURNS:
                titleText.setText(LanguageUtils.getString(R.string.Turns));
                turnsView = new TurnsSelectView(getContext());
                contentLayout.addView(turnsView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The initial value is applied 30 ms later through the application's main handler
                // rather than at once; if save is tapped within those 30 ms, the selector reports
                // whatever it held before setTurns.
                BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        turnsView.setTurns(initialValue);
                    }
                }, 30);
                break;
            case TYPE_SPEED:
                titleText.setText(LanguageUtils.getString(R.string.Speed));
                speedView = new SpeedSelectView(getContext());
                contentLayout.addView(speedView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speedView.setSpeed(initialValue);
                    }
                }, 30);
                break;
            case TYPE_PITCH_ANGLE:
                titleText.setText(LanguageUtils.getString(R.string.Angle));
                pitchAngleView = new PitchAngleSelectView(getContext());
                contentLayout.addView(pitchAngleView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pitchAngleView.setAngle(initialValue);
                    }
                }, 30);
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_bottom_select;
    }

    /**
     * Width and height both MATCH_PARENT make the dialog window cover the whole screen.
     */
    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void applyWindowParams() {
        super.applyWindowParams();
        // #99000000 is black at about 60% opacity (0x99 = 153 of 255), so the screen behind shows
        // through, dimmed.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
    }

    /**
     * The constant decides which selector, title and getter initView and both click handlers use.
     */
    public enum BottomSelectType {
        TYPE_PITCH_ANGLE,
        TYPE_SPEED,
        TYPE_TURNS
    }
}

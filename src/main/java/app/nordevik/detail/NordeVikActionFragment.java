/*
 * Shows one template's action list and runs it on the turntable through the base class. The launch
 * method stores the template position under KEY_INDEX, initView reads it back, and initListener
 * passes it to fetchTemplate, so it relies on initView having run first. The result arrives
 * through templateInfo, observed in initData, and fills the adapter. Start hands the actions to
 * runActions with this fragment as callback; the base class then posts onActionChanged to
 * highlight each row, and posts onReset when the sequence ends or is stopped. Device events enable
 * or disable both buttons.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.lifecycle.Observer;

import app.axis.turn.callback.TurnActionCallback;
import app.axis.turn.ui.adapter.NordeVikTemplateActionAdapter;
import app.util.ActivityUtils;
import app.viewmodel.NordeVikTemplateViewModel;
import app.manager.ActivityStack;
import ble.device.ScanDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.NordeVikActionInfo;
import com.garvevo.blu.turn.bean.NordeVikTemplateInfo;
import com.garvevo.blu.turn.utils.LanguageUtils;
import com.garvevo.common.base.activity.AgentActivity;

public class NordeVikActionFragment extends NordeVikBaseFragment<NordeVikTemplateViewModel> implements TurnActionCallback {

    public View backButton;
    public TextView nameView;

    public RecyclerView recyclerView;

    public TextView resetButton, startButton;

    public NordeVikTemplateInfo template;

    public NordeVikTemplateActionAdapter adapter;

    /**
     * True while the start button shows Stop; the start button toggles it, and resetUi and onReset
     * clear it.
     */
    public boolean running = false;

    /**
     * Template position from the KEY_INDEX argument; it stays 0 when there are no arguments.
     */
    public int index;

    /**
     * The key written here must match the one initView reads, or every launch opens position 0.
     */
    public static void launch(Context ctx, int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_INDEX", index);
        AgentActivity.start(ctx, NordeVikActionFragment.class, bundle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_axis_turn_template_detail;
    }

    @Override
    public void initListener() {
        viewModel.fetchTemplate(index);
    }


    @Override
    public void initView(View view) {
        ActivityUtils.setupActivity(requireActivity());

        Bundle arguments = getArguments();
        if (arguments != null) {
            index = arguments.getInt("KEY_INDEX");
        }

        nameView = view.findViewById(R.id.tvName);

        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's rotation is stopped, then the base stop interrupts the sending
                // thread, sends stopTurn and cancels the timer, before the top activity is
                // finished.
                adapter.stopRotation();
                stop(NordeVikActionFragment.this);
                Activity topActivity = ActivityStack.getInstance().getTopActivity();
                if (topActivity != null) {
                    topActivity.finish();
                }
            }
        });

        resetButton = view.findViewById(R.id.btnReset);
        startButton = view.findViewById(R.id.btnStart);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDeviceStateChanged disables this button while no device is connected.
                if (!v.isEnabled()) {
                    return;
                }
                // resetUi ends any running sequence and restores Start; pulseTilt then sends tilt
                // 1 and, 300 ms later, tilt 0.
                resetUi(NordeVikActionFragment.this);
                pulseTilt();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isEnabled()) {
                    return;
                }

                // First tap: false becomes true, the button shows Stop, and actions run from index
                // 0. Second tap: true becomes false and resetUi stops everything. If template is
                // still null, the label changes but nothing runs.
                running = !running;
                if (running) {
                    startButton.setBackgroundResource(R.drawable.bg_btn_stop);
                    startButton.setText(LanguageUtils.getString(R.string.Stop));
                    if (template != null) {
                        // Each action runs for speed × 1000 ms before the next one starts; speed 3
                        // gives 3000 ms.
                        runActions(template.actions, 0, NordeVikActionFragment.this);
                    }
                } else {
                    resetUi(NordeVikActionFragment.this);
                }
            }
        });

        // 设置RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Row clicks do nothing; rows are highlighted only through onActionChanged.
        adapter = new NordeVikTemplateActionAdapter(new NordeVikTemplateActionAdapter.OnActionClickListener() {
            @Override
            public void onActionClick(int position, NordeVikActionInfo action) {
            }
        });

        recyclerView.setAdapter(adapter);

        TextView tvDirection = view.findViewById(R.id.tvDirection);
        TextView tvAngle = view.findViewById(R.id.tvAngle);
        TextView tvSpeed = view.findViewById(R.id.tvSpeed);
        TextView tvTurns = view.findViewById(R.id.tvTurns);

        // 获取当前语言设置
        LanguageUtils.LanguageType language = LanguageUtils.getLanguageType();
        // SYS is treated as English, so a system-language setting always gets 12dp, even on a
        // Chinese system locale.
        LanguageUtils.LanguageType type = language == LanguageUtils.LanguageType.SYS? LanguageUtils.LanguageType._EN: language;
        // 检查是否为中文
        if (type == LanguageUtils.LanguageType.ZH_CN ||
            type == LanguageUtils.LanguageType.ZH_TW) {
            tvDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvAngle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvTurns.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            // 非中文语言使用12dp
            tvDirection.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvAngle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tvTurns.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }


    }

    @Override
    public void initData() {
        super.initData();
        viewModel.templateInfo.observe(this, new Observer<NordeVikTemplateInfo>() {
            @Override
            public void onChanged(NordeVikTemplateInfo t) {
                // Stored even when null; the adapter keeps its previous actions when t or its
                // actions are null.
                template = t;
                if (t != null) {
                    nameView.setText(LanguageUtils.getString(t.nameResId));
                    if (t.actions != null) {
                        adapter.setActions(t.actions);
                    }
                }
            }
        });
    }

    /**
     * The callback is passed on to stop, which posts onReset to the main handler; onReset repeats
     * these button changes and reselects row 0.
     */
    public final void resetUi(TurnActionCallback callback) {
        running = false;
        startButton.setBackgroundResource(R.drawable.bg_btn_start);
        startButton.setText(LanguageUtils.getString(R.string.Start));
        stop(callback);
    }

    @Override
    public void onDeviceStateChanged(ScanDevice device) {
        // A null device means no connection, so both buttons stay disabled until an AXIS_TURN
        // device event arrives with a device.
        if (device != null) {
            resetButton.setEnabled(true);
            startButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            startButton.setEnabled(false);
        }
    }

    @Override
    public void onReset() {
        // Runs on the main handler after stop or at the end of a sequence; clearing running here
        // makes the next Start tap begin a new run.
        running = false;
        startButton.setBackgroundResource(R.drawable.bg_btn_start);
        startButton.setText(LanguageUtils.getString(R.string.Start));
        adapter.setSelectedPosition(0, false);
    }

    @Override
    public void onActionChanged(int index, NordeVikActionInfo action) {
        // 设置当前正在执行的动作索引
        adapter.setSelectedPosition(index, true);
    }
}

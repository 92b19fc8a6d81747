/*
 * Shows the device type choice screen for the NordeVik and big turn devices. Tapping a device card
 * opens NewActivity with that device's fragment, and tapping its status row opens BleScanFragment
 * for AXIS_TURN or BIG_TURN. The status icon and text of each card follow the TurnEvents device
 * values observed in initData. Two more buttons open an about dialog and a tutorial screen.
 */
package com.garvevo.blu.turn.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ble.device.TypedDevice;
import app.axis.turn.event.TurnEvents;
import app.nordevik.detail.BleScanFragment;
import app.ui.activity.BaseActivity;
import app.ui.dialog.AboutDialog;
import app.util.ActivityUtils;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.NewActivity;
import com.garvevo.blu.turn.bean.BleDeviceType;

public class TypeSelectActivity extends BaseActivity {
    public ImageView nordeVikStatusIcon;
    public TextView nordeVikStatusText;
    public ImageView bigTurnStatusIcon;
    public TextView bigTurnStatusText;

    public View nordeVikLayout;
    public View nordeVikStatusLayout;

    public View bigTurnLayout;
    public View bigTurnStatusLayout;

    public TextView aboutButton;
    public ImageView questionButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_type_select;
    }

    @Override
    public void initView() {
        // The view fields found below are also used by the two status methods, so they must be
        // assigned before any device event is delivered to them.
        ActivityUtils.setupActivity(this);
        nordeVikStatusIcon = this.findViewById(R.id.ivNordeVikStatus);
        nordeVikStatusText = this.findViewById(R.id.tvNordeVikStatus);
        bigTurnStatusIcon = this.findViewById(R.id.ivBigTurnStatus);
        bigTurnStatusText = this.findViewById(R.id.tvBigTurnStatus);

        nordeVikLayout = this.findViewById(R.id.layoutNordeVik);
        nordeVikStatusLayout = this.findViewById(R.id.layoutNordeVikStatus);
        bigTurnLayout = this.findViewById(R.id.layoutBigTurn);
        bigTurnStatusLayout = this.findViewById(R.id.layoutBigTurnStatus);

        // Tapping the NordeVik card opens NewActivity with type 1, which hosts
        // NordeVikOperateFragment.
        nordeVikLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewActivity.openNordeVik(TypeSelectActivity.this);
            }
        });
        // The NordeVik status row scans for AXIS_TURN devices, pairing the NordeVik card with that
        // device type.
        nordeVikStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleScanFragment.launch(TypeSelectActivity.this, BleDeviceType.AXIS_TURN);
            }
        });
        // The big turn card opens NewActivity with type 2.
        bigTurnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewActivity.openBigTurn(TypeSelectActivity.this);
            }
        });
        // The big turn status row scans for BIG_TURN devices.
        bigTurnStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleScanFragment.launch(TypeSelectActivity.this, BleDeviceType.BIG_TURN);
            }
        });

        aboutButton = findViewById(R.id.btnAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutDialog.create(TypeSelectActivity.this);
            }
        });

        questionButton = findViewById(R.id.ivQuestion);
        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes "3" and the operation guide title string to TutorialActivity unchanged.
                TutorialActivity.start(TypeSelectActivity.this, "3", R.string.OperationGuide);
            }
        });
    }

    @Override
    public void initData() {
        // Axis turn status follows axisTurnDevice while big turn status follows bigTurnDevice.
        // Both handlers read a field of the event value, so it must not be null.
        TurnEvents.axisTurnDevice.observe(this, typedDevice -> updateNordeVikStatus(typedDevice));

        TurnEvents.bigTurnDevice.observe(this, typedDevice -> updateBigTurnStatus(typedDevice));
    }

    @Override
    public void initListener() {

    }

    /**
     * Shows connected when the event carries a scanned device and not connected when scanDevice is
     * null; it reads nothing else from the device.
     */
    private void updateNordeVikStatus(TypedDevice typedDevice) {
        if (typedDevice.scanDevice != null) {
            nordeVikStatusIcon.setImageResource(R.drawable.ic_connected);
            nordeVikStatusText.setText(R.string.Connected);
        } else {
            nordeVikStatusIcon.setImageResource(R.drawable.ic_unconnect);
            nordeVikStatusText.setText(R.string.NoConnect);
        }
    }

    /**
     * Applies the same rule as updateNordeVikStatus to the big turn icon and text.
     */
    private void updateBigTurnStatus(TypedDevice typedDevice) {
        if (typedDevice.scanDevice != null) {
            bigTurnStatusIcon.setImageResource(R.drawable.ic_connected);
            bigTurnStatusText.setText(R.string.Connected);
        } else {
            bigTurnStatusIcon.setImageResource(R.drawable.ic_unconnect);
            bigTurnStatusText.setText(R.string.NoConnect);
        }

    }
}

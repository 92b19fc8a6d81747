/*
 * Shows a saved device's name, MAC and firmware version, and lets the user delete it. initListener
 * reads the arguments built by createArguments and asks the view model for the version. The delete
 * button drives loadingState for the dialog. On deletedSignal, this fragment clears the matching
 * TurnEvents device slot and posts deviceDeleted so BleScanFragment reloads its saved list. It
 * then closes the top activity.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.ble.central.BleManager;
import app.axis.turn.event.TurnEvents;
import app.manager.ActivityStack;
import app.ui.dialog.LoadingDialog;
import app.ui.fragment.ViewModelFragment;
import app.util.ActivityUtils;
import app.viewmodel.DeviceActionViewModel;
import ble.device.TypedDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceType;

public class DeviceInfoFragment extends ViewModelFragment<DeviceActionViewModel> {
    public TextView nameText;
    public TextView macText;
    public TextView versionText;
    public Button disconnectButton;
    public View backButton;
    public LoadingDialog progressDialog;

    /**
     * Set from the arguments in initListener; deviceMac feeds both the delete button and the
     * version request.
     */
    public String deviceName;
    public String deviceMac;
    public String deviceVersion;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void initView(View view) {
        ActivityUtils.setupActivity(requireActivity());
        nameText = view.findViewById(R.id.tvName);
        macText = view.findViewById(R.id.tvMac);
        versionText = view.findViewById(R.id.tvDeviceVersion);
        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if(activity != null){
                    activity.finish();
                }
            }
        });
        disconnectButton = view.findViewById(R.id.btnDisconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deviceMac stays null when there are no arguments, because initListener returns
                // before reading them.
                viewModel.deleteDevice(deviceMac);
            }
        });

    }

    @Override
    public void initData() {
        viewModel.loadingState.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                if (visible) {
                    // Each true creates a new dialog; false dismisses the latest one if it is
                    // showing.
                    progressDialog = new LoadingDialog(requireContext());
                    progressDialog.show();
                } else {
                    if (progressDialog != null) {
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                }

            }
        });

        viewModel.deletedSignal.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void v) {
                // The type is looked up from the stored name; only AXIS_TURN and BIG_TURN clear a
                // slot, and any other type just posts deviceDeleted.
                BleDeviceType type = BleManager.getInstance().getDeviceTypeByName(deviceName);
                switch (type){
                    case AXIS_TURN:
                        // Posts a TypedDevice with no device for this type to the matching
                        // TurnEvents slot.
                        TurnEvents.axisTurnDevice.postValue(new TypedDevice(null, type));
                        break;
                    case BIG_TURN:
                        TurnEvents.bigTurnDevice.postValue(new TypedDevice(null, type));
                        break;
                }
                TurnEvents.deviceDeleted.postValue(null);
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if(activity != null){
                    activity.finish();
                }

            }
        });

        viewModel.versionText.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                // The version the device reports replaces the version line. BleScanFragment
                // passes an empty version, so this line starts blank.
                versionText.setText(s);
            }
        });
    }

    @Override
    public void initListener() {
        Bundle args = getArguments();
        if(args == null){
            return;
        }
        // These keys must match the ones written by createArguments.
        deviceName = args.getString("KEY_NAME");
        deviceMac = args.getString("KEY_MAC");
        deviceVersion = args.getString("KEY_VERSION");
        if(deviceName != null){
            nameText.setText(deviceName);
        }
        if(deviceMac != null){
            macText.setText(deviceMac);
        }
        if(deviceVersion != null){
            versionText.setText(deviceVersion);
        }
        // The firmware version is requested from the device as soon as the screen opens.
        viewModel.requestVersion(deviceMac);
    }

    /**
     * Builds the Bundle whose three keys initListener reads; null values are stored as given and
     * skipped when displayed.
     */
    public static Bundle createArguments(String name, String mac, String version){
        Bundle args = new Bundle();
        args.putString("KEY_NAME", name);
        args.putString("KEY_MAC", mac);
        args.putString("KEY_VERSION", version);
        return args;
    }
}

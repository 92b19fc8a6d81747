/*
 * Shows a Bluetooth LE device picker with two lists, both filtered by the device type from the
 * arguments. The first list holds known devices plus scan results whose MAC matches a saved
 * device; the second holds the other scan results. initView wires the views and tap handlers,
 * initData subscribes to view-model LiveData and TurnEvents, and initListener loads saved devices,
 * then scans 500 ms later. Each saved-list or scan-result update rebuilds both lists through
 * refreshDeviceLists. That method iterates savedDevices, so it expects the deviceList observer to
 * have delivered a list first.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.central.BleManager;
import app.axis.turn.callback.TurnResultCallback;
import app.axis.turn.event.TurnEvents;
import app.axis.turn.ui.adapter.BleDeviceAdapter;
import app.base.BaseApplication;
import app.manager.ActivityStack;
import app.manager.Logger;
import app.ui.decoration.DividerDecoration;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.LoadingDialog;
import app.ui.fragment.ViewModelFragment;
import app.util.ActivityUtils;
import app.util.DensityUtils;
import app.util.ViewSpinner;
import app.viewmodel.BleDeviceListViewModel;
import ble.device.ScanDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.common.base.activity.AgentActivity;

import java.util.ArrayList;
import java.util.List;

public class BleScanFragment extends ViewModelFragment<BleDeviceListViewModel> {

    public RecyclerView myDeviceList;
    public BleDeviceAdapter myDeviceAdapter;
    public View myDeviceLayout;
    public RecyclerView scannedDeviceList;
    public BleDeviceAdapter scannedDeviceAdapter;
    public View refreshLayout;
    public ImageView refreshIcon;
    public View noDeviceLayout;
    public LoadingDialog progressDialog;
    public TextView tipText;
    public View backButton;
    /**
     * Latest saved-device list from viewModel.deviceList, replaced on each change and used to
     * split scan results by MAC.
     */
    public List<BleDeviceInfo> savedDevices;
    /**
     * Scan result of the most recent device tap that matched one; set by both tap handlers.
     */
    public ScanDevice selectedDevice;
    /**
     * Set on the first successful poll so onStart's callback scans only once; a failed poll resets
     * it so the next success scans again.
     */
    public boolean loaded = false;
    /**
     * UNKOWN means no type filter; any other value limits the lists and the connection events to
     * that type.
     */
    public BleDeviceType deviceType = BleDeviceType.UNKOWN;


    @Override
    public void initView(View view) {
        ActivityUtils.setupActivity(requireActivity());
        if(getArguments() != null){
            // The type travels as an ordinal int, as written by launch, and getEnum maps it back.
            deviceType = BleDeviceType.getEnum(getArguments().getInt("KEY_DEVICE_TYPE"));
        }
        backButton = view.findViewById(R.id.btnBack);
        tipText = view.findViewById(R.id.tvBleTip);
        myDeviceLayout = view.findViewById(R.id.layoutMyDevice);
        refreshLayout = view.findViewById(R.id.layoutRefresh);
        refreshIcon = view.findViewById(R.id.ivRefresh);
        noDeviceLayout = view.findViewById(R.id.layoutNoFoundDevice);
        myDeviceList = view.findViewById(R.id.rvMyDevice);
        myDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        myDeviceAdapter = new BleDeviceAdapter(new BleDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(BleDeviceInfo info) {
                // Only devices present in BleManager's current scan results can be connected; when
                // no result has this MAC the tap is ignored.
                ScanDevice scanDevice = BleManager.getInstance().findScanResultByMac(info.getMac());
                if(scanDevice != null){
                    selectedDevice = scanDevice;
                    viewModel.startConnect(scanDevice);
                    // Posting true shows the loading dialog through the connectState observer in
                    // initData; onConnected later checks that dialog to decide whether to finish.
                    TurnEvents.connectState.postValue(true);
                }
            }

            @Override
            public void onDeviceInfoClick(BleDeviceInfo info) {
                if(info != null){
                    // The version argument is passed empty; DeviceInfoFragment fills it from the
                    // device.
                    AgentActivity.start(requireContext(), DeviceInfoFragment.class,
                            DeviceInfoFragment.createArguments(info.getName(), info.getMac(), ""));
                }
            }
        });
        // Actions are enabled only on the saved-device adapter, whose info callback opens
        // DeviceInfoFragment.
        myDeviceAdapter.setShowActions(true);
        myDeviceList.setAdapter(myDeviceAdapter);
        // The divider spacing is 10 dp converted to pixels for this screen's density.
        myDeviceList.addItemDecoration(new DividerDecoration(requireContext(), LinearLayout.VERTICAL, DensityUtils.dp2px(requireContext(), 10.0F), 0));
        scannedDeviceList = view.findViewById(R.id.rvScanedDevice);
        scannedDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));
        scannedDeviceAdapter = new BleDeviceAdapter(new BleDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(BleDeviceInfo info) {
                ScanDevice scanDevice = BleManager.getInstance().findScanResultByMac(info.getMac());
                if(scanDevice != null){
                    selectedDevice = scanDevice;
                    // Same steps as the saved-list handler, but the loading event is posted before
                    // the connect call.
                    TurnEvents.connectState.postValue(true);
                    viewModel.startConnect(scanDevice);
                }
            }

            // Scanned entries have no info action.
            @Override
            public void onDeviceInfoClick(BleDeviceInfo info) {

            }
        });
        scannedDeviceList.setAdapter(scannedDeviceAdapter);
        scannedDeviceList.addItemDecoration(new DividerDecoration(requireContext(), LinearLayout.VERTICAL, DensityUtils.dp2px(requireContext(), 10.0F), 0));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the top activity from ActivityStack, not requireActivity(); nothing
                // happens if the stack returns null.
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if(activity != null){
                    activity.finish();
                }
            }
        });
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual refresh forces the permission request; startScan ignores it while the
                // refresh icon spins.
                startScan(true);
            }
        });
    }

    /**
     * Rebuilds both adapters from BleManager's state. With filter AXIS_TURN, saved MAC A, and scan
     * results A and B both of that type, A goes to the first list (unless an equal entry is
     * already there) and B to the scanned list. A result of another type only gets logged.
     */
    public final void refreshDeviceLists() {
        List<BleDeviceInfo> myDeviceList = new ArrayList<>();
        for (ScanDevice device : BleManager.getInstance().listDevices()) {
            // Devices from listDevices are typed with deviceTypeOfResult, while the scan results
            // below use deviceTypeOfInfo.
            if (deviceType == BleDeviceType.UNKOWN || BleManager.getInstance().deviceTypeOfResult(device) == deviceType) {
                myDeviceList.add(device.deviceInfo);
            }
        }

        List<BleDeviceInfo> foundDeviceList = new ArrayList<>();

        // Scan results already among the saved devices go to "my devices", the rest to the scanned list
        for (ScanDevice device : BleManager.getInstance().getScanResults()) {
            BleDeviceInfo deviceInfo = device.deviceInfo;
            Logger.log("onScanResult: =======" + deviceInfo.getName() + "," + deviceInfo.getMac());
            BleDeviceType deviceInfoType = BleManager.getInstance().deviceTypeOfInfo(deviceInfo);
            if (deviceType == BleDeviceType.UNKOWN || deviceInfoType == deviceType) {
                boolean found = false;
                // Saved devices are matched by MAC string alone; TextUtils.equals also treats two
                // null MACs as equal.
                for (BleDeviceInfo item : savedDevices) {
                    if (TextUtils.equals(item.getMac(), deviceInfo.getMac())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Logger.log("onScanResult: =======" + deviceInfo.getName() + "," + deviceInfo.getMac());
                    foundDeviceList.add(deviceInfo);
                } else {
                    Logger.log("onScanResult: =======" + deviceInfo.getName() + "," + deviceInfo.getMac());

                    boolean exist = false;
                    // The duplicate check uses BleDeviceInfo.equals rather than the MAC match
                    // above, so it depends on that class's equality.
                    for (BleDeviceInfo item : myDeviceList) {
                        if (item.equals(deviceInfo)) {
                            exist = true;
                        }
                    }
                    if (!exist)
                        myDeviceList.add(deviceInfo);
                }
            } else {
                {
                    Logger.log("onScanResult: =======" + deviceInfo.getName()
                            + ", " + deviceType.ordinal() + ", " + deviceInfoType.ordinal());
                }
            }

        }

        myDeviceAdapter.setDevices(myDeviceList);
        scannedDeviceAdapter.setDevices(foundDeviceList);

        // The section header hides when the first list ends up empty.
        if (myDeviceAdapter.getDeviceList().size() > 0) {
            myDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            myDeviceLayout.setVisibility(View.GONE);
        }
        // The empty-state view is hidden on every rebuild; only onScanFinished shows it.
        noDeviceLayout.setVisibility(View.GONE);

    }


    /**
     * Clears old results, then asks the view model for permissions. BleManager scans only on
     * success; otherwise the message is shown in tipText. A spinning refresh icon marks a scan in
     * progress, so calls return early until onScanFinished stops it.
     */
    public final void startScan(boolean force) {
        Logger.trace();
        if (ViewSpinner.isSpinning(refreshIcon)) {
            return;
        }
        // Results are cleared before the permission request, so a refused request still empties
        // them.
        BleManager.getInstance().clearScanResults();
        viewModel.requestPermissionsIf(this.requireContext(), new TurnResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    Logger.trace();
                    tipText.setVisibility(View.GONE);
                    tipText.setText("");
                    BleManager.getInstance().startScan();
                } else {
                    Logger.log(message);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText(message);
                }
            }
        }, force);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ble_scan;
    }

    @Override
    public void initData() {
        viewModel.deviceList.observe(this, new Observer<List>() {
            @Override
            public void onChanged(List list) {
                onSavedDevicesChanged(list);
            }
        });
        viewModel.foundDevice.observe(this, new Observer<BleDeviceInfo>() {
            @Override
            public void onChanged(BleDeviceInfo bleDeviceInfo) {
                onScanResult(bleDeviceInfo);
            }
        });
        viewModel.connectFailedEvent.observe(this, new Observer<ScanDevice>() {
            @Override
            public void onChanged(ScanDevice device) {
                onConnectFailed(device);
            }
        });

        viewModel.disconnectEvent.observe(this, new Observer<ScanDevice>() {
            @Override
            public void onChanged(ScanDevice device) {
                onDisconnected(device);
            }
        });

        viewModel.connectedEvent.observe(this, new Observer<ScanDevice>() {
            @Override
            public void onChanged(ScanDevice device) {
                onConnected(device);
            }
        });

        viewModel.scanStartSignal.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void v) {
                onScanStarted(v);
            }
        });

        viewModel.scanStopSignal.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void v) {
                onScanFinished(v);
            }
        });

        // connectState lives in TurnEvents, so posts from anywhere show or hide this fragment's
        // loading dialog.
        TurnEvents.connectState.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean b) {
                showLoading(b);
            }
        });

        // A deletion in DeviceInfoFragment triggers a reload of the saved list, whose observer
        // then rebuilds both lists.
        TurnEvents.deviceDeleted.observe(this, new Observer<Void>() {
            @Override
            public void onChanged(Void v) {
                onScanRequested(v);
            }
        });
    }

    @Override
    public void initListener() {
        // Saved devices are requested first. The scan starts 500 ms later on the main handler,
        // unless the view is destroyed first. onDisconnected calls this again to repeat both steps.
        viewModel.loadDevicesAsync(deviceType);
        HandlerCompat.postDelayed(BaseApplication.getInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                startScan(true);
            }
        }, this, 500);

    }

    private void onSavedDevicesChanged(List devices){
        savedDevices = devices;
        refreshDeviceLists();
    }
    private void onScanResult(BleDeviceInfo device) {
        Logger.log("onScanResult: =======" + device.getName() + "," + device.getMac());
        refreshDeviceLists();
    }


    /**
     * Spinning the icon also blocks further startScan calls; the scanned list empties to take
     * fresh results.
     */
    private void onScanStarted(Void v) {
        ViewSpinner.spin(refreshIcon);
        noDeviceLayout.setVisibility(View.GONE);
        scannedDeviceAdapter.clear();
    }

    /**
     * The empty-state view appears only when both lists are empty once scanning stops.
     */
    private void onScanFinished(Void v) {
        ViewSpinner.stopSpin(refreshIcon);
        if (myDeviceAdapter.getDeviceList().size() <= 0 && scannedDeviceAdapter.getDeviceList().size() <= 0) {
            noDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            noDeviceLayout.setVisibility(View.GONE);
        }
        if (myDeviceAdapter.getDeviceList().size() > 0) {
            myDeviceLayout.setVisibility(View.VISIBLE);
        } else {
            myDeviceLayout.setVisibility(View.GONE);
        }
    }

    private void onConnectFailed(ScanDevice device) {
        // Events are handled only when the device's type equals deviceType, or for every device
        // when deviceType is UNKOWN (no filter). Events from other device types are ignored.
        if(deviceType != BleDeviceType.UNKOWN && BleManager.getInstance().deviceTypeOfResult(device) != deviceType){
            return;
        }
        // Hides the loading dialog before showing the failure dialog, whose confirm starts a
        // forced scan.
        TurnEvents.connectState.postValue(false);
        ConfirmDialog.createWithPositive(requireContext(), null, getString(R.string.ConnectFailed),
                getString(R.string.Confirm), new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        dialog.cancel();
                        startScan(true);
                    }
                });
    }


    private void onDisconnected(ScanDevice device) {
        if(deviceType != BleDeviceType.UNKOWN && BleManager.getInstance().deviceTypeOfResult(device) != deviceType){
            return;
        }
        // Any loading dialog is hidden before the disconnect notice is shown.
        TurnEvents.connectState.postValue(false);
        ConfirmDialog.createWithPositive(this.requireContext(), getString(R.string.DeviceDisconnect),
                getString(R.string.TipDisconnectTip), getString(R.string.Confirm),
                new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        // reload the saved devices and scan again
                        initListener();
                    }
                });
    }

    /**
     * Reloads the saved list, then hides the loading dialog. needExit is read before connectState
     * false is posted, which dismisses the dialog; so the activity finishes only if a loading
     * dialog was showing, as after a device tap started the connect.
     */
    private void onConnected(ScanDevice device) {
        Logger.log("====================" + device.deviceInfo.getMac());
        viewModel.loadDevicesAsync(deviceType);
        boolean needExit = progressDialog != null && progressDialog.isShowing();
        TurnEvents.connectState.postValue(false);
        if(needExit){
            requireActivity().finish();
        }
    }


    /**
     * True creates and shows a new LoadingDialog stored in progressDialog; false dismisses that
     * dialog if it is showing and does nothing before the first show.
     */
    private void showLoading(Boolean visible) {
        if (visible) {
            progressDialog = new LoadingDialog(requireContext());
            progressDialog.show();
        } else {
            if (progressDialog != null ) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

            }
        }
    }

    /**
     * Only reloads the saved devices; the list rebuild follows from the deviceList observer.
     */
    private void onScanRequested(Void v) {
        viewModel.loadDevicesAsync(deviceType);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling reports whether scanning can run. On success the tip is cleared and one
        // non-forced scan starts if none has since the last reset. On failure the message is
        // shown, the spinner and scan stop, BleManager and both lists are cleared, and loaded
        // resets.
        viewModel.startPolling(new TurnResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                if (success) {
                    Logger.log("====================");
                    tipText.setVisibility(View.GONE);
                    tipText.setText("");
                    if (!loaded) {
                        loaded = true;
                        startScan(false);
                    }
                } else {
                    Logger.log(message);
                    tipText.setVisibility(View.VISIBLE);
                    tipText.setText(message);
                    if (ViewSpinner.isSpinning(refreshIcon)) {
                        ViewSpinner.stopSpin(refreshIcon);
                    }
                    BleManager.getInstance().stopScanning();
                    BleManager.getInstance().clearAll();
                    myDeviceAdapter.clear();
                    scannedDeviceAdapter.clear();
                    loaded = false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the fragment is stopped, polling is given a null callback.
        viewModel.startPolling(null);
    }

    /**
     * Opens this fragment in AgentActivity, storing the type's ordinal under the key initView
     * reads.
     */
    public static void launch(Context context, BleDeviceType type){
        Bundle args = new Bundle();
        args.putInt("KEY_DEVICE_TYPE", type.ordinal());
        AgentActivity.start(context, BleScanFragment.class, args);
    }
}

/*
 * Drives one AXIS_TURN turntable over BLE: it shows the selected device, sends turn speed and tilt
 * angle from the two controls, and starts, stops or resets the turntable. initListener clears the
 * device view and loads saved devices. After 500 ms and granted permissions it starts a scan; a
 * found device may be connected automatically, and a selected device arrives through
 * TurnEvents.axisTurnDevice into updateDevice. Commands go through the TurnTiltProtocol handler
 * that BleManager holds for currentMac. The ready flag lets a single start, stop or reset command
 * out until the written signal or a new device selection sets it back, and device replies flow
 * from TurnStatusViewModel's LiveData into the speed range, angle view and start button.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import app.ble.central.BleManager;
import ble.protocol.TurnTiltProtocol;
import app.viewmodel.BleDeviceListViewModel;
import app.viewmodel.TurnStatusViewModel;
import app.base.BaseApplication;
import app.manager.ActivityStack;
import app.manager.Logger;
import app.ui.dialog.ConfirmDialog;
import app.ui.fragment.ViewModelFragment;
import app.axis.turn.callback.TurnResultCallback;
import app.axis.turn.event.TurnEvents;
import app.util.DeviceStore;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.widget.CustomSeekBar;
import com.garvevo.blu.turn.widget.PitchAngleView;

import ble.device.ScanDevice;
import ble.device.TypedDevice;
import ble.device.TiltState;
import ble.device.ToggleValue;

import java.util.List;

public class NordeVikOperateFragment extends ViewModelFragment<TurnStatusViewModel> {
    //============================================================================================
    private View backButton;        // 返回
    private View advanceButton;     // 高级设置
    private View deviceLayout;      // 当前设备
    private TextView nameText;      // 设备名称
    private TextView macText;       // Mac地址文字显示
    private TextView connStatusText;
    private TextView resetButton;   // 复位按钮
    private TextView startButton;
    private CustomSeekBar speedSeekBar; // 转速
    private PitchAngleView pitchAngleView; // 俯仰角度

    //============================================================================================
    private BleDeviceListViewModel deviceViewModel = new BleDeviceListViewModel();

    /**
     * MAC of the device last passed to updateDevice. Every command method looks up its handler
     * with it, and updateDevice(null) leaves it unchanged.
     */
    private String currentMac;

    //============================================================================================
    private int minSpeed = 0;
    /**
     * minSpeed and maxSpeed come from the device's turn speed reply. They set the range of the speed
     * seek bar.
     */
    private int maxSpeed = 0;

    /**
     * Gate for startRunning, stopRunning and resetAngle: each sends only while this is true and
     * then sets it false. resetDevice, on the written signal, and selectActiveDevice set it true
     * again.
     */
    private boolean ready = true;

    public static NordeVikOperateFragment newInstance() {
        return new NordeVikOperateFragment();
    }

    //============================================================================================
    @Override
    public int getLayoutId() {
        return R.layout.fragment_axis_turn_operate;
    }

    @Override
    public void initView(View view) {
        backButton = view.findViewById(R.id.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        // 进入高级设置
        advanceButton = view.findViewById(R.id.btnAdvance);
        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NordeVikAdvanceFragment.launch(requireContext());
            }
        });
        // 弹出选择设备
        deviceLayout = view.findViewById(R.id.layoutCurDevice);
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BleScanFragment.launch(requireContext(), BleDeviceType.AXIS_TURN );
            }
        });
        nameText = view.findViewById(R.id.tvName);

        macText = view.findViewById(R.id.tvMac);
        connStatusText = view.findViewById(R.id.tvConnStatus);
        // 复位按键
        resetButton = view.findViewById(R.id.btnReset);
        // 开始与停止
        startButton = view.findViewById(R.id.btnStart);

        // A chosen progress is saved and sent as the turn speed through sendSpeed. The bar's range
        // is set later from the device's speed reply in updateRange.
        speedSeekBar = view.findViewById(R.id.sbTurnSpeed);
        speedSeekBar.setInverse(true);
        // 设置滑动条的指示文字
        speedSeekBar.setProgressFormat(getString(R.string.SecondPerTurn));
        // 当seek bar改变的时候保存数据，并且发送给设备
        speedSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.ProgressListener() {
            @Override
            public void onProgressChosen(int progress) {
                sendSpeed(progress);
            }
        });

        pitchAngleView = view.findViewById(R.id.sbPitchAngle);
        // Every angle the view reports is both saved and sent to the device through sendAngle.
        pitchAngleView.setOnAngleChangeListener(new PitchAngleView.AngleChangeListener() {
            @Override
            public void onAngleChanged(float angle) {
                Logger.log("==================" + angle);
                sendAngle(angle);
            }
        });
        // The view moves to its default angle first; resetAngle then sends 1 and, 300 ms later, 0
        // to the device, but only if ready is true.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isEnabled()) {
                    // 不使能，无操作
                    return;
                }
                // 复位
                pitchAngleView.setDefaultAngle();
                resetAngle();
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isEnabled()) {
                    // 不使能
                    return;
                }
                // 切换按钮，文字以及逻辑
                running = !running;
                // running is flipped before any command goes out. The button switches to Stop or
                // Start either way, but when ready is false startRunning or stopRunning sends
                // nothing.
                if (running) {
                    startButton.setBackgroundResource(R.drawable.bg_btn_stop);
                    startButton.setText(getResources().getString(R.string.Stop));
                    startRunning();
                } else {
                    startButton.setBackgroundResource(R.drawable.bg_btn_start);
                    startButton.setText(getResources().getString(R.string.Start));
                    stopRunning();
                }
            }
        });
    }

    /**
     * 注册设备以及转台状态的观察者
     */
    @Override
    public void initData() {
        // 设备选择变化
        TurnEvents.axisTurnDevice.observe(this, typedDevice -> onConnectionChanged(typedDevice));
        // 扫描到设备后尝试自动连接
        deviceViewModel.foundDevice.observe(this, info -> autoConnect(info));
        viewModel.connectFailedEvent.observe(this, device -> showConnectFailedDialog(device));    // 连接失败
        viewModel.disconnectEvent.observe(this, device -> showDisconnectDialog(device));          // 设备断开连接
        // Each write acknowledgement frees the ready gate and may trigger a tilt query; see
        // resetDevice.
        viewModel.writtenSignal.observe(this, v -> resetDevice(v));
        // Speed replies set the seek bar range. Tilt reads and tilt set values update the angle
        // view, and the continue and stopped states keep the start button in step with the device.
        viewModel.turnSpeedState.observe(this, state -> onSpeedRangeChanged(state));
        viewModel.tiltReadState.observe(this, state -> onAngleChanged(state));
        viewModel.turnContinueState.observe(this, direction -> onStarted(direction));
        viewModel.turnStoppedState.observe(this, isReset -> onStopped(isReset));
        viewModel.tiltValueState.observe(this, progress -> onAngleSet(progress));
    }

    @Override
    public void initListener() {
        // 清空当前使用设备
        updateDevice(null);
        // Loads the saved AXIS_TURN devices; autoConnect later compares found devices with the
        // first entry from filterDevices.
        deviceViewModel.loadDevicesAsync(BleDeviceType.AXIS_TURN);
        // 延时500ms申请权限，成功后开始扫描
        HandlerCompat.postDelayed(BaseApplication.getInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms after initListener and calls requireContext(), so onDestroyView
                // removes it. Scanning starts only if permission succeeds.
                deviceViewModel.requestPermissions(requireContext(), new TurnResultCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        if (success) {
                            // success
                            Logger.trace();
                            BleManager.getInstance().startScan();
                        } else {
                            // failure
                            Logger.log(message);
                        }
                    }
                });
            }
        }, this, 500);
    }

    /**
     * Events for other device types are ignored. An AXIS_TURN event hands its scan device to
     * updateDevice, which fills the header and picks the active device.
     */
    private void onConnectionChanged(TypedDevice typedDevice) {
        // 设置选中的设备
        if (typedDevice.deviceType != BleDeviceType.AXIS_TURN) {
            return;
        }
        // 更新设备信息
        updateDevice(typedDevice.scanDevice);
    }

    /**
     * Connects only when the found info is an AXIS_TURN device, no AXIS_TURN device is already in
     * BleManager's list, and its MAC equals the first saved AXIS_TURN device. Example: with saved
     * [X, Y], finding X connects and stops scanning, while finding Y is ignored.
     */
    private void autoConnect(BleDeviceInfo info) {
        if (BleManager.getInstance().deviceTypeOfInfo(info) != BleDeviceType.AXIS_TURN) {
            return;
        }
        List<ScanDevice> scanDeviceList = BleManager.getInstance().listDevices();
        for (ScanDevice scanDevice : scanDeviceList) {
            if (BleManager.getInstance().deviceTypeOfResult(scanDevice) == BleDeviceType.AXIS_TURN) {
                // 存在
                return;
            }
        }
        List<BleDeviceInfo> devices = deviceViewModel.filterDevices(BleDeviceType.AXIS_TURN);
        // A null or empty saved list means nothing is connected automatically.
        if (devices != null && devices.size() > 0) {
            if (info != null && TextUtils.equals(devices.get(0).getMac(), info.getMac())) {
                // 自动连接
                ScanDevice device = BleManager.getInstance().findScanResultByMac(info.getMac());
                if (device != null) {
                    Logger.log("自动连接设备================" + info.getMac());
                    deviceViewModel.startConnect(device);
                    // Scanning is stopped only when a matching scan result was found and a
                    // connection was started.
                    BleManager.getInstance().stopScanning();
                }
            }
        }
    }

    /**
     * The dialog has no title, only the failure message. Confirming reopens the AXIS_TURN scan
     * screen, the same screen as tapping the current-device area.
     */
    private void showConnectFailedDialog(ScanDevice device) {
        // 连接失败，二次确认对话框显示
        ConfirmDialog.createWithPositive(requireContext(), null, getString(R.string.ConnectFailed),
                getString(R.string.Confirm), new ConfirmDialog.OnConfirmListener() {
                @Override
                public void onConfirm(ConfirmDialog dialog) {
                    // 弹出选择设备框
                    BleScanFragment.launch(requireContext(), BleDeviceType.AXIS_TURN);
                }
            });
    }

    /**
     * Confirming reopens the AXIS_TURN scan screen so the user can pick or reconnect a device.
     */
    private void showDisconnectDialog(ScanDevice device) {
        // 设备断开连接
        ConfirmDialog.createWithPositive(requireContext(), getString(R.string.DeviceDisconnect), getString(R.string.TipDisconnectTip),
                getString(R.string.Confirm), new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(ConfirmDialog dialog) {
                        // 弹出选择设备对话框
                        BleScanFragment.launch(requireContext(), BleDeviceType.AXIS_TURN);
                    }
                });
    }

    /**
     * Runs on each written signal. It frees the ready gate, then looks up the handler by the MAC
     * shown in macText, which updateDevice sets together with currentMac. When that handler
     * reports pending command 1, it asks for the tilt value.
     */
    private void resetDevice(Void v) {
        // 重置为就绪
        setReady(true);
        TurnTiltProtocol handler = BleManager.getInstance().findHandler(macText.getText().toString(), TurnTiltProtocol.class);
        if (handler != null) {
            int commandType = handler.getPendingCommand();
            if (commandType == 1) {
                handler.queryTiltValue();
            }
        }
    }

    /**
     * Only enabled states change the range. valueX and valueY are rounded, so 4.6 and 60.4 give
     * minSpeed 5 and maxSpeed 60.
     */
    private void onSpeedRangeChanged(TiltState tiltState) {
        // X、Y 为转速滑动条的范围
        if (tiltState.enabled) {
            // 范围改变
            minSpeed = Math.round(tiltState.valueX);
            maxSpeed = Math.round(tiltState.valueY);
            updateRange();
        }
    }

    /**
     * A disabled reading leaves the view untouched; an enabled one enables the angle view and
     * shows the value.
     */
    private void onAngleChanged(ToggleValue toggleValue) {
        // 更新显示角度
        if (toggleValue.enabled) {
            // 角度改变
            float angle = toggleValue.value;
            // 使能
            pitchAngleView.setEnabled(true);
            pitchAngleView.setAngle(angle);
        }
    }

    /**
     * Whether the turntable is shown as running. The start button flips it, the device's continue
     * and stopped states set it, and updateDevice(null) clears it.
     */
    private boolean running = false;

    /**
     * The device reports turning: the button switches to Stop and startRunning is called, which
     * also sends a start command if ready is true.
     */
    private void onStarted(Integer direction) {
        // 开始
        running = true;
        startButton.setBackgroundResource(R.drawable.bg_btn_stop);
        startButton.setText(getResources().getString(R.string.Stop));
        startRunning();
    }

    /**
     * The device reports a stop: the button switches to Start and stopRunning is called, which
     * also sends a stop command if ready is true.
     */
    private void onStopped(Boolean aBoolean) {
        // 停止
        running = false;
        startButton.setBackgroundResource(R.drawable.bg_btn_start);
        startButton.setText(getResources().getString(R.string.Start));
        stopRunning();
    }

    /**
     * A tilt value from the device is shown and saved as a string, so 12.5f is stored as "12.5".
     */
    private void onAngleSet(Float angle) {
        pitchAngleView.setAngle(angle);
        DeviceStore.savePitchAngle(String.valueOf(angle));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateRange() {
        // The bar gets the device's range, then its progress is put at 30 regardless of that
        // range.
        speedSeekBar.setRangeValue(minSpeed, maxSpeed);
        Logger.log("===================" + minSpeed + ", " + maxSpeed );
        speedSeekBar.setProgress(30);
    }

    /**
     * Sets ready, then searches BleManager's list from the end for a device that has a
     * TurnTiltProtocol handler; for [A without handler, B, C with handlers] it picks C. That
     * device's name and MAC are saved. One second later its handler is looked up again and asked
     * for the turn speed, and the reply feeds onSpeedRangeChanged.
     */
    private void selectActiveDevice() {
        ready = true;
        // 从后往前查找有转台协议处理的设备
        List<ScanDevice> list = BleManager.getInstance().listDevices();
        ScanDevice first = null;
        for (int i = list.size() - 1; i >= 0; i --) {
            ScanDevice scanDevice = list.get(i);
            TurnTiltProtocol handler = BleManager.getInstance().findHandler(scanDevice.deviceInfo.getMac(), TurnTiltProtocol.class);
            if (handler != null) {
                first = scanDevice;
                break;
            }
        }
        if (first != null) {
            // 保存当前设备的名称以及地址
            DeviceStore.saveDevName(first.deviceInfo.getName());
            DeviceStore.saveDevNum(first.deviceInfo.getMac());
            // 延时1秒查询转速
            ScanDevice target = first;
            BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The handler is looked up again when the delay ends, so a device whose
                    // handler is gone by then gets no query.
                    TurnTiltProtocol handler = BleManager.getInstance().findHandler(target.deviceInfo.getMac(), TurnTiltProtocol.class);
                    if (handler != null) {
                        handler.queryTurnSpeed();
                    }
                }
            }, 1000);
        }
    }

    private void updateDevice(ScanDevice device) {
        // A non-null device fills the name and MAC, shows both status texts, enables reset and
        // start, and then picks the active device.
        if (device != null) {
            // 存在选中设备
            nameText.setText(device.deviceInfo.getName());
            currentMac = device.deviceInfo.getMac();
            macText.setText(device.deviceInfo.getMac());

            macText.setVisibility(View.VISIBLE);
            connStatusText.setVisibility(View.VISIBLE);
            resetButton.setEnabled(true);
            startButton.setEnabled(true);

            selectActiveDevice();
        } else {
            // 没有选中设备
            nameText.setText(getResources().getString(R.string.NoConnect));

            macText.setVisibility(View.GONE);
            connStatusText.setVisibility(View.GONE);
            resetButton.setEnabled(false);
            // A turntable that was running is no longer driven: the next tap starts it again.
            running = false;
            startButton.setBackgroundResource(R.drawable.bg_btn_start);
            startButton.setText(getResources().getString(R.string.Start));
            startButton.setEnabled(false);

            speedSeekBar.resetSeekBar();
            pitchAngleView.reset();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendSpeed(int speed) {
        // 保存输入的转速
        DeviceStore.saveAxisRotationSpeed(String.valueOf(speed));
        // 命令发送
        TurnTiltProtocol handler = BleManager.getInstance().findHandler(currentMac, TurnTiltProtocol.class);
        // Saving happens first, so the value is stored even when no handler is found and nothing
        // is sent.
        if (handler != null) {
            handler.setTurnSpeed(speed);
        }
    }

    /**
     * Called for user moves and by resetAngle. The angle is stored as a string before it is sent,
     * so after a reset the stored angle ends at "0.0".
     */
    private void sendAngle(float angle) {
        // 保存当前设备选择的倾斜角度
        DeviceStore.savePitchAngle(String.valueOf(angle));
        TurnTiltProtocol handler = BleManager.getInstance().findHandler(currentMac, TurnTiltProtocol.class);
        if (handler != null) {
            handler.setTiltValue(angle);
        }
    }

    private void setReady(boolean flag) {
        if (flag) {
            ready = true;
        } else {
            ready = true;
        }
    }

    /**
     * If ready is false nothing is sent. The later send of 0 is not gated by ready, so it goes out
     * even if another command cleared the gate meanwhile.
     */
    public void resetAngle() {
        // 就绪时先发送角度1，300ms后再发送角度0
        if (ready) {
            ready = false;
            sendAngle(1f);
            BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAngle(0f);
                }
            }, 300);
        }
    }

    /**
     * Sends turnCounterClockwiseAgain to the handler for currentMac, at most once per ready cycle.
     */
    public void startRunning() {
        if (ready) {
            ready = false;
            TurnTiltProtocol handler = BleManager.getInstance().findHandler(currentMac, TurnTiltProtocol.class);
            if (handler != null) {
                handler.turnCounterClockwiseAgain();
            }
        }
    }

    /**
     * Uses the same ready gate as startRunning, so a stop tapped before the written signal arrives
     * sends nothing.
     */
    public void stopRunning() {
        // 停止工作
        if (ready) {
            ready = false;
            TurnTiltProtocol handler = BleManager.getInstance().findHandler(currentMac, TurnTiltProtocol.class);
            if (handler != null) {
                handler.stopTurn();
            }
        }
    }
}

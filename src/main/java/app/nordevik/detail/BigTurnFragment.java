/*
 * Runs the control screen for a Bluetooth turntable of type BIG_TURN: it shows the connected
 * device and lets the user start or stop rotation, choose a direction, set the speed and toggle
 * mute. Each control updates fields here and the BigTurnView animation, then looks up the device
 * handler by the current mac and sends a command only when one is found. initListener loads stored
 * devices and, after 500 ms, asks for permissions and starts a scan. The observers set in initData
 * pass device and connection events to updateDeviceInfo, autoConnect and the dialogs.
 * updateDeviceInfo switches the views between connected and disconnected states and is the only
 * place mac is assigned.
 */
package app.nordevik.detail;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;

import app.base.BaseApplication;
import app.ui.fragment.ViewModelFragment;
import app.manager.ActivityStack;
import app.manager.Logger;
import app.ble.central.BleManager;
import app.axis.turn.callback.TurnResultCallback;
import app.axis.turn.event.TurnEvents;
import app.util.DeviceStore;
import app.ui.dialog.ConfirmDialog;
import app.viewmodel.BleDeviceListViewModel;
import app.viewmodel.ConnectionViewModel;
import ble.device.ScanDevice;
import ble.device.TypedDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;
import com.garvevo.blu.turn.bean.BleDeviceType;
import com.garvevo.blu.turn.ble.handle.BigTurnBleHandle;
import com.garvevo.blu.turn.utils.LanguageUtils;
import com.garvevo.blu.turn.widget.BigTurnView;
import com.garvevo.blu.turn.widget.CustomSeekBar;

import java.util.List;

public class BigTurnFragment extends ViewModelFragment<ConnectionViewModel> {

    public View backButton;
    public View currentDeviceLayout;
    public TextView nameText;
    public TextView macText;
    public TextView connStatusText;
    public TextView startButton;
    public View leftRotateLayout;
    public View rightRotateLayout;
    public TextView leftRotateText;
    public TextView rightRotateText;
    public ImageView leftRotateIcon;
    public ImageView rightRotateIcon;
    public CustomSeekBar speedSeekBar;
    public BigTurnView bigTurnView;

    public ImageView muteSwitch;
    /**
     * Direction flag, written only by setRotateButtonsActivated and read when the start button
     * sends and animates a rotation.
     */
    public boolean clockwise;
    /**
     * Key for every handler lookup; it stays null until updateDeviceInfo gets a device and keeps
     * its last value after a disconnect.
     */
    public String mac;

    public BleDeviceListViewModel deviceViewModel = new BleDeviceListViewModel();
    /**
     * Bounds of the seek bar in seconds per turn, and also the endpoints of the linear mapping in
     * applySpeed.
     */
    public int minSpeed = 35;
    public int maxSpeed = 90;

    /**
     * Toggled by the start button and cleared by updateDeviceInfo(null).
     */
    public boolean running = false;
    /**
     * Kept across reconnects: updateDeviceInfo only redraws the switch icon from it and sends
     * nothing to the device.
     */
    public boolean silentMode = false;

    public static BigTurnFragment newInstance() {
        return new BigTurnFragment();
    }

    /**
     * Reaches views assigned in initView, so initView has to have run before this; the delayed
     * task is posted with this fragment as its token.
     */
    @Override
    public void initListener() {
        // 初始化时先更新设备信息，初始化未连接UI
        updateDeviceInfo(null);

        // 1. 加载设备
        deviceViewModel.loadDevicesAsync(BleDeviceType.BIG_TURN);

        // 2. 扫描设备
        HandlerCompat.postDelayed(BaseApplication.getInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                // requireContext throws on a detached fragment, so onDestroyView removes this task.
                deviceViewModel.requestPermissions(requireContext(), new TurnResultCallback() {
                    @Override
                    public void onResult(boolean isSuccess, String msg) {
                        // On failure the message is only logged: no scan starts and nothing is
                        // shown to the user.
                        if (isSuccess) {
                            Logger.trace();
                            // 3. 开始扫描
                            BleManager.getInstance().startScan();
                        } else {
                            Logger.log(msg);
                        }
                    }
                });
            }
        }, this, 500);

    }

    @Override
    public void initView(View contentView) {

        backButton = contentView.findViewById(R.id.btnBack);
        // Finishes whichever activity is on top of the stack, which need not be this fragment's
        // host; nothing happens if the stack is empty.
        backButton.setOnClickListener(v -> {
            Activity act = ActivityStack.getInstance().getTopActivity();
            if (act != null) act.finish();
        });

        // 连接的设备布局
        currentDeviceLayout = contentView.findViewById(R.id.layoutCurDevice);
        // Opens the scan screen and passes the BIG_TURN type to it.
        currentDeviceLayout.setOnClickListener(view -> BleScanFragment.launch(requireContext(), BleDeviceType.BIG_TURN));

        // 连接的设备名称
        nameText = contentView.findViewById(R.id.tvName);
        // 连接的设备Mac
        macText = contentView.findViewById(R.id.tvMac);
        // 连接的设备状态
        connStatusText = contentView.findViewById(R.id.tvConnStatus);

        // 开启/停止转台按钮
        startButton = contentView.findViewById(R.id.btnStart);
        leftRotateLayout = contentView.findViewById(R.id.layoutLeftRotate);
        rightRotateLayout = contentView.findViewById(R.id.layoutRightRotate);
        leftRotateText = contentView.findViewById(R.id.tvLeftRotate);
        rightRotateText = contentView.findViewById(R.id.tvRightRotate);
        leftRotateIcon = contentView.findViewById(R.id.ivLeftRotate);
        rightRotateIcon = contentView.findViewById(R.id.ivRightRotate);
        // 左旋/右旋事件
        leftRotateLayout.setOnClickListener(new View.OnClickListener() {
            // Both direction listeners follow the same order: update the highlight and clockwise,
            // then the animation, then the device. With no handler for mac, only the screen
            // changes.
            @Override
            public void onClick(View v) {
                setRotateButtonsActivated(true);

                bigTurnView.setDirection(true);
                BigTurnBleHandle bigTurnBleHandle = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
                if (bigTurnBleHandle != null) {
                    bigTurnBleHandle.setDirection(true);
                }

            }
        });
        // 右旋事件
        rightRotateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setRotateButtonsActivated(false);
                bigTurnView.setDirection(false);
                BigTurnBleHandle bigTurnBleHandle = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
                if (bigTurnBleHandle != null) {
                    bigTurnBleHandle.setDirection(false);
                }
            }
        });
        // 转速设置
        speedSeekBar = contentView.findViewById(R.id.sbTurnSpeed);
        // The bar is inverted and labelled in seconds per turn; the chosen value goes straight to
        // applySpeed as seconds per circle.
        speedSeekBar.setInverse(true);
        speedSeekBar.setProgressFormat(getString(R.string.SecondPerTurn));
        speedSeekBar.setOnSeekBarChangeListener(new CustomSeekBar.ProgressListener() {
            @Override
            public void onProgressChosen(int progress) {
                applySpeed(progress);
            }
        });

        // 大转台View
        bigTurnView = contentView.findViewById(R.id.bigTurnView);

        // Each tap flips running and sends the start or stop command before animating. The
        // animation uses the seek bar progress and the direction held in clockwise.
        startButton.setOnClickListener(view -> {
            if (!view.isEnabled()) return;

            running = !running;
            if (running) {
                startButton.setBackgroundResource(R.drawable.bg_btn_stop);
                startButton.setText(getResources().getString(R.string.Stop));
                startRotation();
                // 转动转台
                if (clockwise) {
                    bigTurnView.startForward(speedSeekBar.getProgress());
                } else {
                    bigTurnView.startBackward(speedSeekBar.getProgress());
                }

            } else {
                startButton.setBackgroundResource(R.drawable.bg_btn_start);
                startButton.setText(getResources().getString(R.string.Start));
                stopRotation();
                // 停止转动
                bigTurnView.stop();
            }

        });

        muteSwitch = contentView.findViewById(R.id.ivMuteSwitch);
        // The flag flips and the icon and toast change even when no handler is found, so the
        // switch can show a state the device never received.
        muteSwitch.setOnClickListener(v -> {
            silentMode = !silentMode;
            setMute(silentMode);

            if (silentMode) { //开启静音模式
                muteSwitch.setImageResource(R.drawable.ic_switch_on);
                showToast(LanguageUtils.getString(R.string.SilentModeOn));
            } else { //关闭静音模式
                muteSwitch.setImageResource(R.drawable.ic_switch_off);
                showToast(LanguageUtils.getString(R.string.SilentModeOff));
            }
        });
    }

    /**
     * Saves the raw seconds first, even with no device connected, then maps them linearly onto a
     * grade from 1 to 127. Example: 62 gives (62 - 35) / 55 * 127 = 62.3, truncated to 62. 35
     * gives 0, which is raised to 1, and 90 gives 127. Values outside 35 to 90 are clamped.
     */
    public final void applySpeed(int secondsPerCircle) {
        DeviceStore.saveBigRotationSpeed(String.valueOf(secondsPerCircle));
        int speedGrade = (int) ((secondsPerCircle - minSpeed) * 1.0f / (maxSpeed - minSpeed) * 127);
        speedGrade = Math.max(1, speedGrade);
        speedGrade = Math.min(127, speedGrade);

        BigTurnBleHandle bigTurnBleHandle = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
        Logger.log("mac:" + mac + ", bigTurnBleHandle:" + bigTurnBleHandle);
        if (bigTurnBleHandle != null) {
            Logger.log("secondsPerCircle:" + secondsPerCircle + ", speedGrade:" + speedGrade);
            bigTurnBleHandle.setSpeedGrade(speedGrade);
        }
        // The view may not be assigned yet when this runs, so it is checked before use.
        if(bigTurnView != null){
            bigTurnView.setSpeed(secondsPerCircle);
        }

    }

    /**
     * Shows the failure toast only when passed false; true shows nothing.
     */
    public final void showConnectError(boolean connected) {
        if (!connected) {
            Toast.makeText(getContext(), getString(R.string.ConnectFailed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The argument becomes clockwise, and exactly one text and icon pair is highlighted: true
     * lights the right pair, false the left.
     */
    public final void setRotateButtonsActivated(boolean isRight) {
        clockwise = isRight;
        if (isRight) {
            leftRotateText.setActivated(false);
            leftRotateIcon.setActivated(false);
            rightRotateText.setActivated(true);
            rightRotateIcon.setActivated(true);
        } else {
            leftRotateText.setActivated(true);
            leftRotateIcon.setActivated(true);
            rightRotateText.setActivated(false);
            rightRotateIcon.setActivated(false);
        }
    }

    // 发送开始指令
    public void startRotation() {
        // Converts the boolean flag to the handler's Direction enum; without a handler for mac no
        // command is sent.
        BigTurnBleHandle bigTurnBleHandler = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
        if (bigTurnBleHandler != null) {
            BigTurnBleHandle.Direction direction = clockwise ? BigTurnBleHandle.Direction.clockwise : BigTurnBleHandle.Direction.anticlockwise;
            bigTurnBleHandler.start(direction);
        }
    }

    // 发送结束指令
    public void stopRotation() {
        BigTurnBleHandle bigTurnBleHandler = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
        if (bigTurnBleHandler != null) {
            bigTurnBleHandler.stop();
        }
    }

    public void setMute(boolean mute) {
        BigTurnBleHandle bigTurnBleHandler = BleManager.getInstance().findHandler(mac, BigTurnBleHandle.class);
        if (bigTurnBleHandler != null) {
            bigTurnBleHandler.setSpeakerMute(mute);
        }
    }

    public final void refreshSeekBarRange() {
        postSeekBarRangeUpdate();

    }

    /**
     * After 500 ms on the main thread, sets the range to minSpeed..maxSpeed and moves progress
     * back to minSpeed. Each connect therefore resets the chosen speed on the bar, though
     * applySpeed is not called.
     */
    public final void postSeekBarRangeUpdate() {
        BaseApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speedSeekBar.setRangeValue(minSpeed, maxSpeed);
                speedSeekBar.setProgress(minSpeed);
            }
        }, 500);
    }

    @Override
    public void initData() {
        // Device state and found-device events go to updateDeviceInfo and autoConnect. Connection
        // failures and disconnects open dialogs that lead back to the scan screen.
        TurnEvents.bigTurnDevice.observe(this, d -> onDeviceStateChanged(d));
        deviceViewModel.foundDevice.observe(this, info -> autoConnect(info));
        viewModel.connectFailedEvent.observe(this, d -> showConnectFailedDialog(d));
        viewModel.disconnectEvent.observe(this, d -> showDisconnectDialog(d));
        viewModel.readSignal.observe(this, unused -> onStartError(unused));
    }

    private void onDeviceStateChanged(TypedDevice device) {
        // Events for other device types are ignored, so they cannot change this screen.
        if (device.deviceType != BleDeviceType.BIG_TURN) {
            return;
        }

        updateDeviceInfo(device.scanDevice);
    }

    /**
     * Connects automatically only when three checks pass: no BIG_TURN result is already in the
     * scan list, the found device is the first BIG_TURN device returned by filterDevices, and a
     * scan result exists for its mac. Scanning stops after the connect request.
     */
    private void autoConnect(BleDeviceInfo device) {
        if (BleManager.getInstance().deviceTypeOfInfo(device) != BleDeviceType.BIG_TURN) return;

        // 1. 查找是否刚刚扫描到设备列表
        List<ScanDevice> rawDevices = BleManager.getInstance().listDevices();
        for (ScanDevice r : rawDevices) {
            if (BleManager.getInstance().deviceTypeOfResult(r) != BleDeviceType.BIG_TURN) continue;
            // 列表中已有大转台设备时不自动连接
            return;
        }

        // 2. 取出首个健康设备的 mac 地址，自动连接
        List<BleDeviceInfo> devices = deviceViewModel.filterDevices(BleDeviceType.BIG_TURN);
        if (devices == null || devices.size() <= 0) return;
        BleDeviceInfo firstDevice = devices.get(0);
        // A null device also returns here, but only after both list lookups have run.
        if (device == null || !TextUtils.equals(firstDevice.getMac(), device.getMac())) return;

        // 3. 查找刚刚扫描到的设备
        ScanDevice scanDevice = BleManager.getInstance().findScanResultByMac(device.getMac());
        if (scanDevice == null) return;

        Logger.log("自动连接设备================" + device.getMac());
        deviceViewModel.startConnect(scanDevice);

        BleManager.getInstance().stopScanning();
    }

    private void showConnectFailedDialog(ScanDevice device) {
        // Confirming the dialog opens the scan screen with the BIG_TURN type, so the user can pick
        // a device again.
        ConfirmDialog.createWithPositive(requireContext(), null, getString(R.string.ConnectFailed), getString(R.string.Confirm), new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dlg) {
                BleScanFragment.launch(requireContext(), BleDeviceType.BIG_TURN);
            }
        });
    }

    private void showDisconnectDialog(ScanDevice device) {
        ConfirmDialog.createWithPositive(requireContext(), getString(R.string.DeviceDisconnect), getString(R.string.TipDisconnectTipBig), getString(R.string.Confirm), new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm(ConfirmDialog dlg) {
                BleScanFragment.launch(requireContext(), BleDeviceType.BIG_TURN);
            }
        });
    }

    private void onStartError(Void unused) {
        showConnectError(true);
    }

    /**
     * A non-null device enables every control, records mac, resets the direction to true and
     * schedules the seek bar update. Null disables the controls, clears the highlights, and resets
     * the bar and the animation. initListener calls it with null, so the screen starts in the
     * disconnected state.
     */
    public final void updateDeviceInfo(ScanDevice device) {
        if (device != null) {
            nameText.setText(device.deviceInfo.getName());
            mac = device.deviceInfo.getMac();
            macText.setText(device.deviceInfo.getMac());
            macText.setVisibility(View.VISIBLE);
            connStatusText.setVisibility(View.VISIBLE);
            startButton.setEnabled(true);
            leftRotateLayout.setEnabled(true);
            rightRotateLayout.setEnabled(true);
            // Each connect sets clockwise back to true, whatever direction was chosen before.
            setRotateButtonsActivated(true);
            muteSwitch.setEnabled(true);
            if (silentMode) { //开启静音模式
                muteSwitch.setImageResource(R.drawable.ic_switch_on);
            } else { //关闭静音模式
                muteSwitch.setImageResource(R.drawable.ic_switch_off);
            }
            refreshSeekBarRange();
        } else {
            // mac is not cleared here, so handler lookups still use the old address after a
            // disconnect.
            nameText.setText(getResources().getString(R.string.NoConnect));

            macText.setVisibility(View.GONE);
            connStatusText.setVisibility(View.GONE);
            // A turntable that was running is no longer driven: the next tap starts it again.
            running = false;
            startButton.setBackgroundResource(R.drawable.bg_btn_start);
            startButton.setText(getResources().getString(R.string.Start));
            startButton.setEnabled(false);
            leftRotateLayout.setEnabled(false);
            rightRotateLayout.setEnabled(false);

            leftRotateText.setActivated(false);
            leftRotateIcon.setActivated(false);
            rightRotateText.setActivated(false);
            rightRotateIcon.setActivated(false);

            muteSwitch.setEnabled(false);
            muteSwitch.setImageResource(R.drawable.ic_switch_disable);
            // 当断开连接时 还原最初设置
            speedSeekBar.resetSeekBar();
            bigTurnView.reset();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_big_turn_operate;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bigTurnView != null) {
            bigTurnView.stop();
        }
    }
}

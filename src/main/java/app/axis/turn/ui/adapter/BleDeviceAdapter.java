/*
 * Shows BLE device records in a RecyclerView, each row giving name and MAC, and passes row and
 * info-icon taps to a listener supplied at construction. The adapter keeps its own list:
 * setDevices replaces it and clear empties it, and each then redraws every row. When action mode
 * is on, binding compares each row's MAC with the devices BleManager currently lists to decide
 * whether the status text shows. Clicks find their row through a position stored in the tapped
 * view's tag when the row was bound.
 */
package app.axis.turn.ui.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.central.BleManager;
import ble.device.ScanDevice;

import com.garvevo.bleturn.R;
import com.garvevo.blu.turn.bean.BleDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.DeviceViewHolder> {

    public static final String TAG = "BleDeviceAdapter";
    /**
     * Owned by the adapter and handed out live by getDeviceList, so changes made from outside
     * reach the screen only after a notify call.
     */
    public final List<BleDeviceInfo> devices = new ArrayList<>();
    public final OnDeviceClickListener listener;
    /**
     * Read only while binding, so a change affects rows bound afterwards; setShowActions does not
     * redraw on its own.
     */
    public boolean showActions;

    public BleDeviceAdapter(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public void clear() {
        this.devices.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, not a copy.
     */
    public List<BleDeviceInfo> getDeviceList() {
        return devices;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void setShowActions(boolean showActions) {
        this.showActions = showActions;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BleDeviceInfo deviceInfo = devices.get(position);
        holder.nameText.setText(deviceInfo.getName());
        holder.macText.setText(deviceInfo.getMac());
        // With actions on, the info icon always shows and the status text shows only when a listed
        // device has the same MAC. For example, with MACs A and B listed, a row with MAC B shows
        // its status and a row with MAC C hides it.
        if (showActions) {
            holder.infoButton.setVisibility(View.VISIBLE);
            boolean deviceConnected = false;
            // Null entries in the manager's list are skipped; TextUtils.equals counts two null
            // MACs as equal.
            for (ScanDevice device : BleManager.getInstance().listDevices()) {
                if (device == null) {
                    continue;
                }
                if (TextUtils.equals(device.deviceInfo.getMac(), deviceInfo.getMac())) {
                    deviceConnected = true;
                }
            }
            if (deviceConnected) {
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setVisibility(View.GONE);
            }
        } else {
            holder.statusText.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);
        }
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Stores the bind position under the view's own id so the click handler can read it back.
        // The handler checks the range again because the list may have shrunk since binding.
        holder.itemView.setTag(holder.itemView.getId(), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag(v.getId());
                if (position >= 0 && position < devices.size()) {
                    listener.onDeviceClick(devices.get(position));
                }
            }
        });
        // The info icon uses the same tagging but reports through onDeviceInfoClick.
        holder.infoButton.setTag(holder.infoButton.getId(), position);
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag(v.getId());
                if (position >= 0 && position < devices.size()) {
                    listener.onDeviceInfoClick(devices.get(position));
                }
            }
        });
    }

    /**
     * Copies the given items into the owned list; null leaves it empty, so setDevices(null) has
     * the same effect as clear.
     */
    public void setDevices(List<BleDeviceInfo> devices) {
        this.devices.clear();
        if (devices != null) {
            this.devices.addAll(devices);
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's four views once per inflated row, so binding does not search for them
     * again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final TextView nameText;
        public final TextView macText;
        public final TextView statusText;
        public final ImageView infoButton;

        public DeviceViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            macText = view.findViewById(R.id.tvMac);
            statusText = view.findViewById(R.id.tvConnStatus);
            infoButton = view.findViewById(R.id.ivDeviceInfo);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            Log.d(TAG, "onClick, getAdapterPosition=" + position);
            if (position >= 0 && position < devices.size()) {
                listener.onDeviceClick(devices.get(position));
            }
        }
    }

    /**
     * onDeviceClick fires for a tap on the row and onDeviceInfoClick for a tap on the info icon,
     * each with the row's record.
     */
    public interface OnDeviceClickListener {
        void onDeviceInfoClick(BleDeviceInfo deviceInfo);

        void onDeviceClick(BleDeviceInfo deviceInfo);
    }

}

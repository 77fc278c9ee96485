/*
 * Shows scanned Bluetooth devices as rows and starts a connection when a row is tapped. Each row
 * is inflated from one layout and filled from the DeviceInfo at its position. Its click handler
 * drives the hosting MainActivity: it hides the device panel, stops the LE scan, then opens a GATT
 * connection to the chosen address and requests a larger MTU.
 */
package app.devices;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landelia.cnccontroller.MainActivity;
import com.landelia.cnccontroller.R;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static class DeviceViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public TextView addressView;
		public LinearLayout infoLayout;
		
		public DeviceViewHolder(View view) {
			super(view);
			nameView = view.findViewById(R.id.textViewDeviceName);
			addressView = view.findViewById(R.id.textViewDeviceAddress);
			infoLayout = view.findViewById(R.id.linearLayoutDeviceInfo);
		}
	}
	
	/**
	 * Must hold only DeviceInfo objects, since binding casts each entry; its size is the row
	 * count.
	 */
	public List<Object> items;
	public LayoutInflater inflater;
	
	public DeviceAdapter(Context context, List<Object> data) {
		this.items = data;
		// The click handler casts this context to MainActivity, so the adapter must be created
		// with that activity.
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.device_info_layout, parent, false);
		return new DeviceViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
		DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
		DeviceInfo entry = (DeviceInfo) items.get(position);
		
		viewHolder.nameView.setText(entry.name);
		viewHolder.addressView.setText(entry.address);
		viewHolder.infoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = ((MainActivity) inflater.getContext());
				activity.showDevicePanel = false;
				activity.updateLayout();
				// Scanning stops before the connection opens. The device is then read from the
				// activity's devices list at the position captured at bind time, and its address
				// is resolved for an LE GATT connection without auto-connect.
				activity.leScanner.stopScan(activity.scanCallback);
				activity.connectedDevice = (DeviceInfo) activity.devices.get(position);
				BluetoothDevice device = activity.bluetoothAdapter.getRemoteDevice(activity.connectedDevice.address);
				activity.gatt = device.connectGatt(activity, false, activity.gattCallback, BluetoothDevice.TRANSPORT_LE);
				activity.gatt.requestMtu(512);
			}
		});
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	
}

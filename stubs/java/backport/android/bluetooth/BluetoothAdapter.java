package backport.android.bluetooth;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Bluetooth backport library's adapter (backport.android.bluetooth, the
 * Bluetooth API for Android releases before 2.0), which no registry serves. Only the members the
 * app calls, handing on to the platform's android.bluetooth.BluetoothAdapter.
 */
public class BluetoothAdapter {

	private final android.bluetooth.BluetoothAdapter adapter;

	private BluetoothAdapter(android.bluetooth.BluetoothAdapter adapter) {
		this.adapter = adapter;
	}

	public static BluetoothAdapter getDefaultAdapter() {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : new BluetoothAdapter(adapter);
	}

	public Set<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices()) {
			devices.add(new BluetoothDevice(device));
		}
		return devices;
	}
}

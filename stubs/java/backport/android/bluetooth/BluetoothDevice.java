package backport.android.bluetooth;

import android.bluetooth.BluetoothClass;

/**
 * Stand-in for the Bluetooth backport library's device (backport.android.bluetooth), which no
 * registry serves. Only the members the app calls, handing on to the platform's
 * android.bluetooth.BluetoothDevice.
 */
public class BluetoothDevice {

	private final android.bluetooth.BluetoothDevice device;

	BluetoothDevice(android.bluetooth.BluetoothDevice device) {
		this.device = device;
	}

	public String getName() {
		return device.getName();
	}

	public BluetoothClass getBluetoothClass() {
		return device.getBluetoothClass();
	}
}

package backport.android.bluetooth;

import android.bluetooth.BluetoothClass;

public class BluetoothDevice {
	public String getName() { return null; }
	public BluetoothClass getBluetoothClass() { return null; }
}

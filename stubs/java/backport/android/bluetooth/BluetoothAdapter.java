package backport.android.bluetooth;

import java.util.Set;

public class BluetoothAdapter {
	public static BluetoothAdapter getDefaultAdapter() { return null; }
	public Set<BluetoothDevice> getBondedDevices() { return null; }
}

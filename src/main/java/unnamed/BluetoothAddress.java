package unnamed;

import javax.bluetooth.LocalDevice;

/** The phone's Bluetooth address (JSR-82); kept apart so that phones without JSR-82 never load LocalDevice. */
public class BluetoothAddress {

	public static String getAddress() {
		try {
			return LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Throwable t) {
			return null;
		}
	}
}

/*
 * Holds a Bluetooth device's display name and address; the adapter connects by address.
 */
package app.devices;

public class DeviceInfo {
	public String name;
	public String address;
	
	@SuppressWarnings("unused")
	public DeviceInfo() {
	}
	
	public DeviceInfo(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
}

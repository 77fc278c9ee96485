package app.devices;

/**
 * Fields start as empty strings but the constructor overwrites them, so passing null leaves null.
 */
public class DeviceEntry {
	public String name = "";
	public String address = "";
	
	
	public DeviceEntry(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
}

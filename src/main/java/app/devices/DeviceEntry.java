/*
 * Holds a name and a string value as a pair of public fields.
 */
package app.devices;

public class DeviceEntry {
	public String name = "";
	public String value = "";
	
	
	public DeviceEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
}

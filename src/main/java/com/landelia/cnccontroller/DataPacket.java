package com.landelia.cnccontroller;

import app.devices.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One received packet: its type and its KEY&lt;value items, as MainActivity's parser fills them.
 * An absent or unparsable number reads as 0, so an absent size is not shown and an OK without an
 * ID removes no command.
 */
public class DataPacket {
    /**
     * The packet type, the first item without '&lt;'.
     */
    public String type;
    /**
     * The items, in the order received.
     */
    public List<DeviceEntry> items = new ArrayList<>();

    public DataPacket(String type) {
        this.type = type;
    }

    /**
     * The first item with this name, or null.
     */
    public DeviceEntry item(String key) {
        for (DeviceEntry entry : items) {
            if (entry.name.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(item(key).value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(item(key).value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}

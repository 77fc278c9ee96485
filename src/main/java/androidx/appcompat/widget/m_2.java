package androidx.appcompat.widget;

import app.devices.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One received packet: its type and its KEY&lt;value items, as MainActivity's parser fills them.
 * An absent or unparsable number reads as 0, so an absent size is not shown and an OK without an
 * ID removes no command.
 */
public class m_2 {
    /**
     * The packet type, the first item without '&lt;'.
     */
    public String a;
    /**
     * The items, in the order received.
     */
    public List<DeviceEntry> b = new ArrayList<>();

    public m_2(String type) {
        this.a = type;
    }

    /**
     * The first item with this name, or null.
     */
    public DeviceEntry b(String key) {
        for (DeviceEntry entry : b) {
            if (entry.name.equals(key)) {
                return entry;
            }
        }
        return null;
    }

    public double c(String key) {
        try {
            return Double.parseDouble(b(key).value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public long d(String key) {
        try {
            return Long.parseLong(b(key).value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}

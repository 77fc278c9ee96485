/*
 * Checks that the properties page reaches the controller and is kept across a restart. Each
 * checkbox change sends three settings in a fixed order: MOP state (W91 or W90), G28 handling (W94
 * or W93), then MD5ON or MD5OFF. After a restart the field values, the ticked boxes and the last
 * device come back, and the app reconnects by itself.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.widget.CheckBox;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest extends Session {
    @Test
    public void checkboxesSendTheSettingsAgain() {
        connect();
        check(R.id.checkBoxPropertieG28ignore, true);
        runQueue();
        assertEquals(Arrays.asList("GCODE,DATA<#W91", "GCODE,DATA<#W93", "MD5ON"), cnc.received.subList(3, 6));
        press(R.id.buttonXadd);
        press(R.id.buttonFuncHome);
        // With G28 ignored, home leaves X at 1.
        assertEquals("1.000", text(R.id.curCordsX));

        check(R.id.checkBoxPropertieMD5off, true);
        check(R.id.checkBoxPropertieMOPstate, true);
        runQueue();
        // Indexes 6 and 7 hold the jog and the home, and the two ticks in a row give just one set
        // of three here.
        assertEquals(Arrays.asList("GCODE,DATA<#W90", "GCODE,DATA<#W93", "MD5OFF"), cnc.received.subList(8, 11));

        tap(R.id.buttonXadd);
        // Waits until the jog's frame is being written, so that the next change comes in the
        // middle of the send.
        tickUntil(() -> !activity.chunkQueue.isEmpty());
        MainActivity.GcodeCommand jog = activity.commandQueue.get(0);
        check(R.id.checkBoxPropertieG28ignore, false);
        tickUntil(() -> cnc.received.size() == 12);
        // The jog still reaches the controller and leaves the queue.
        assertFalse(activity.commandQueue.contains(jog));
        runQueue();
        // The settings follow the jog and are not mixed into its frame.
        assertEquals(Arrays.asList("GCODE,DATA<#W70|G91|G00 X1.000|W71", "GCODE,DATA<#W90", "GCODE,DATA<#W94", "MD5OFF"),
                cnc.received.subList(11, 15));
    }

    @Test
    public void settingsAndTheDeviceSurviveARestart() {
        connect();
        type(R.id.editTextCommand, "M05");
        check(R.id.checkBoxPropertieG28ignore, true);
        check(R.id.checkBoxPropertieInitCommands, true);
        type(R.id.editTextPropertieInitCommands, "G90");
        type(R.id.editTextPropertieLThickness, "thin");
        type(R.id.editTextPropertieWorkFeed, "");
        type(R.id.editTextPropertieWorkFeedDrill, "25");
        type(R.id.editTextPropertieSpindelSpeed, "9000");
        type(R.id.editTextPropertieGcodePacketLength, "100");
        BluetoothGatt link = activity.gatt;
        host.pause().stop().destroy();
        assertTrue(shadowOf(link).isClosed());

        host = Robolectric.buildActivity(MainActivity.class).setup();
        activity = host.get();
        assertEquals("M05", text(R.id.editTextCommand));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxPropertieG28ignore)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxPropertieInitCommands)).isChecked());
        assertEquals("G90", text(R.id.editTextPropertieInitCommands));
        // "thin" is not kept; 0.21 is shown instead.
        assertEquals("0.21", text(R.id.editTextPropertieLThickness));
        // An empty work feed comes back as 50.
        assertEquals("50", text(R.id.editTextPropertieWorkFeed));
        assertEquals("25", text(R.id.editTextPropertieWorkFeedDrill));
        assertEquals("9000", text(R.id.editTextPropertieSpindelSpeed));
        assertEquals("100", text(R.id.editTextPropertieGcodePacketLength));

        tickUntil(() -> activity.deviceReady);
        assertEquals(cnc.address, activity.connectedDevice.address);
        // The setup after the restart uses the saved settings: W93 for the ignored G28 and the
        // init command G90.
        assertEquals("GCODE,DATA<#W93|W91|W97|W96|G90", cnc.received.get(cnc.received.size() - 2));
    }
}

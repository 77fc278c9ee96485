/*
 * Checks the link from the device scan to a ready session: the device list, the setup packets the
 * controller receives, the framed 20-byte writes, reconnection and the exchange log. Setup sends
 * INIT, then the settings packet, then READY. MD5OFF comes right after INIT when its box is
 * ticked, and any typed init commands are added to the end of the settings packet.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;

import app.devices.DeviceInfo;

import cnc.CncController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends Session {
    @Test
    public void connectsFromTheDeviceListAndReachesReady() {
        tap(R.id.buttonConnectDisconnect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clDevices).getVisibility());
        // Only the controller is in range here, so the list holds one device.
        assertEquals(1, activity.devices.size());

        pickDevice();
        assertEquals(View.GONE, activity.findViewById(R.id.clDevices).getVisibility());
        assertEquals("ПОДКЛЮЧЕН", text(R.id.cncInterface));
        assertEquals("ОТКЛЮЧИТЬ", text(R.id.buttonConnectDisconnect));
        // The name line carries the axis count in brackets, and the size line gives the travel of
        // each axis.
        assertEquals("CNC-3018 (осей: 6)", text(R.id.CNCname));
        assertEquals("x:300 y:200 z:80", text(R.id.CNCsize));
        // The MD5 box is not ticked here, so no MD5OFF follows INIT.
        assertEquals(Arrays.asList("INIT", "GCODE,DATA<#W94|W91|W97|W96", "READY"), cnc.received);
    }

    @Test
    public void listsNamedDevicesOnceEachAndConnectsToTheOneTapped() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice unnamed = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(other).setName("Other");
        // Four results come in: one unnamed, the controller, and Other twice, so the list keeps
        // only the two named devices and no duplicate.
        for (BluetoothDevice device : new BluetoothDevice[] {unnamed, other, adapter.getRemoteDevice(cnc.address), other}) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -70, 0));
        }
        tap(R.id.buttonConnectDisconnect);
        assertEquals(2, activity.devices.size());
        // The list order is not fixed, so the test looks up which row holds Other.
        int row = ((DeviceInfo) activity.devices.get(0)).name.equals("Other") ? 0 : 1;
        assertEquals(other.getAddress(), ((DeviceInfo) activity.devices.get(row)).address);

        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recyclerViewDevice);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.clDevices).getVisibility());
        assertEquals(other, activity.gatt.getDevice());
    }

    @Test
    public void setsUpTheSessionWithTheTickedInitCommandsAndWritesTwentyBytePieces() {
        check(R.id.checkBoxPropertieMD5off, true);
        check(R.id.checkBoxPropertieInitCommands, true);
        // The init text is trimmed and joined to the settings packet with '|'.
        type(R.id.editTextPropertieInitCommands, " G90|M05 ");
        connect();
        assertEquals(Arrays.asList("INIT", "MD5OFF", "GCODE,DATA<#W94|W91|W97|W96|G90|M05", "READY"), cnc.received);
        // Setup switches notifications on through the config descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                activity.writeCharacteristic.getDescriptor(CncController.CONFIG_DESCRIPTOR).getValue());
        assertTrue(activity.statusPoller.running);

        tap(R.id.buttonSpindelOff);
        tick();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Every piece but the last is exactly 20 bytes, and joined together they give one frame.
        for (int i = 0; i < activity.chunkQueue.size(); i++) {
            byte[] piece = activity.chunkQueue.get(i);
            assertTrue(piece.length == 20 || (i == activity.chunkQueue.size() - 1 && piece.length < 20));
            frame.write(piece, 0, piece.length);
        }
        String command = "GCODE,DATA<#M05|W95;";
        // The header carries the CRC16 and MD5 of the command including its ';', and the command's
        // ID; the command follows after the header's ';'. The MD5 is still in the header even with
        // MD5OFF ticked.
        assertEquals("CRC,CRC<#" + MainActivity.crc16(command.getBytes()) + ",MD5<#" + MainActivity.md5Hex(command)
                + ",ID<#5;" + command, frame.toString());
    }

    @Test
    public void setsUpAPairedControllerAsWell() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(cnc.address))));
        connect();
        // A bonded controller gets the same setup sequence as a scanned one.
        assertEquals(Arrays.asList("INIT", "GCODE,DATA<#W94|W91|W97|W96", "READY"), cnc.received);
    }

    @Test
    public void setsUpTheSessionAgainAfterADroppedLinkOrADisconnect() {
        connect();
        cnc.dropLink();
        // The connection callback, then the message that it posts.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("ОТКЛЮЧЕН", text(R.id.cncInterface));
        // Idling lets the app reconnect by itself, with no tap needed.
        idle();
        assertEquals("ПОДКЛЮЧЕН", text(R.id.cncInterface));
        runQueue();
        // Indexes 3 to 5 hold the second setup, right after the first three packets.
        assertEquals(Arrays.asList("INIT", "GCODE,DATA<#W94|W91|W97|W96", "READY"), cnc.received.subList(3, 6));
        press(R.id.buttonXadd);
        // A jog goes out as W70, a relative move and W71, all in one packet.
        assertEquals("GCODE,DATA<#W70|G91|G00 X1.000|W71", cnc.received.get(cnc.received.size() - 1));

        MainActivity.StatusPoller poller = activity.statusPoller;
        tap(R.id.buttonConnectDisconnect);
        // Disconnect stops the poller and drops the reference to it, so the next connect makes a
        // new one.
        assertNull(activity.statusPoller);
        assertFalse(poller.running);
        assertEquals("ПОДКЛЮЧИТЬ", text(R.id.buttonConnectDisconnect));

        connect();
        tickUntil(() -> activity.statusPoller != null);
        runQueue();
        assertTrue(activity.statusPoller.running);
        // Index 6 holds the earlier jog, so the third setup sits at 7 to 9.
        assertEquals(Arrays.asList("INIT", "GCODE,DATA<#W94|W91|W97|W96", "READY"), cnc.received.subList(7, 10));
        // press returns only the jog, so nothing from setup is left queued.
        assertEquals(Arrays.asList("W70|G91|G00 X1.000|W71"), press(R.id.buttonXadd));
    }

    @Test
    public void showsTheExchangeLogOnEachTick() {
        connect();
        tick();
        assertTrue(text(R.id.commandsLog).contains("CNC,NAME<#CNC-3018,AXISNUM<#6"));
        // 734 is crc16 of "INIT;", as RepliesTest checks, so the log includes the first framed
        // write.
        assertTrue(text(R.id.commandsLog).contains("CRC,CRC<#734,MD5<#"));
        cnc.notifyApp("");
        idle();
        // After an empty notification and an idle, the log view is blank.
        assertEquals("", text(R.id.commandsLog));
    }
}

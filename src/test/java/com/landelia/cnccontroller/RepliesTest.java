/*
 * Sends controller packets to the app and checks how it reacts. Covered are the status text for
 * STATE and axis alarms, the header check that each packet must pass, and parsing of plain and
 * Base64 values. Also covered are queue changes for OK, ACCEPTED, READY, ERROR and ALARM,
 * resending a frame when notifications stop, and the two checksums.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattDescriptor;

import cnc.CncController;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RepliesTest extends Session {
    @Test
    public void showsAnAxisAlarmAndResetsIt() {
        connect();
        cnc.send("STATE,TYPE<#axisalarm,AXISNUM<#0,ALARMNUM<#1");
        idle();
        // Axis 0 is shown as X and alarm 1 as the start-of-axis alarm, and the reset button is
        // enabled while the alarm stands.
        assertEquals("Авария на оси X: Достигнуто начало оси", text(R.id.CNCstatus));
        assertTrue(activity.findViewById(R.id.buttonResetAlarm).isEnabled());

        press(R.id.buttonResetAlarm);
        assertEquals("RESETALARM", cnc.received.get(cnc.received.size() - 1));
        // The reset returns the status to waiting and disables the button again.
        assertEquals("Ожидание команд", text(R.id.CNCstatus));
        assertFalse(activity.findViewById(R.id.buttonResetAlarm).isEnabled());
    }

    @Test
    public void actsOnAPacketOnlyAfterAHeaderThatMatchesIt() {
        connect();
        // The three notifications have no header, a wrong CRC16, and a wrong MD5; none of them
        // changes the status.
        cnc.notifyApp("STATE,TYPE<#run;");
        cnc.notifyApp("CRC16,VALUE<#1,MD5<#" + MainActivity.md5Hex("STATE,TYPE<#run;") + ";STATE,TYPE<#run;");
        String packet = "STATE,TYPE<#run;";
        cnc.notifyApp("CRC16,VALUE<#" + MainActivity.crc16(packet.getBytes()) + ",MD5<#0;" + packet);
        idle();
        assertEquals("Ожидание команд", text(R.id.CNCstatus));
        cnc.send("STATE,TYPE<#run");
        idle();
        assertEquals("Перемещение", text(R.id.CNCstatus));
    }

    @Test
    public void parsesTypesPlainAndBase64Values() {
        connect();
        String name = Base64.getEncoder().encodeToString("Станок, 5 осей".getBytes());
        // NAME has no '#', so its value is Base64 and may hold a comma. SIZEY reads as 0 and is
        // left out of the size line, and the spindle value "!!", with no '#', leaves the spindle
        // line empty.
        cnc.send("CNC,NAME<" + name + ",AXISNUM<#5,SIZEX<#100,SIZEY<#abc,SPINDEL<!!");
        // The type is the item without '<', which here comes last, and NUM gives the line number
        // shown.
        cnc.send("NUM<#7,LINE");
        idle();
        assertEquals("Станок, 5 осей (осей: 5)", text(R.id.CNCname));
        assertEquals("x:100", text(R.id.CNCsize));
        assertEquals("", text(R.id.CNCspindel));
        assertEquals("Выполняется строка: 7", text(R.id.textViewState));
        cnc.send("JOTO");
        idle();
        // An unknown packet type is shown as a toast ending in three '!'.
        assertEquals("JOTO!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatesTheQueueOnEachReply() {
        connect();
        for (int i = 0; i < 3; i++) {
            activity.commandQueue.add(activity.makeCommand("M05"));
        }
        int head = activity.commandQueue.get(0).id;
        // After an OK for the id just before the head and one for the last id, two commands remain
        // and the head is the second one made.
        cnc.send("OK,ID<#" + (head - 1));
        cnc.send("OK,ID<#" + (head + 2));
        idle();
        assertEquals(2, activity.commandQueue.size());
        assertEquals(head + 1, activity.commandQueue.get(0).id);
        cnc.send("ACCEPTED");
        idle();
        // ACCEPTED drops one more command.
        assertEquals(1, activity.commandQueue.size());

        cnc.send("READY");
        idle();
        // READY empties the queue.
        assertEquals(0, activity.commandQueue.size());
        activity.commandQueue.add(activity.makeCommand("M05"));
        cnc.send("ERROR,NUM<#3");
        idle();
        // ERROR and ALARM both empty the queue and show their number in a toast.
        assertEquals(0, activity.commandQueue.size());
        assertEquals("Ошибка при выполнении G-кода: 3", ShadowToast.getTextOfLatestToast());
        activity.commandQueue.add(activity.makeCommand("M05"));
        cnc.send("ALARM,NUM<#2");
        idle();
        assertEquals(0, activity.commandQueue.size());
        assertEquals("Авария при выполнении G-кода: 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsAFrameAgainAfterFourTicksWithoutReceived() {
        connect();
        activity.statusPoller.stop();
        idle();
        BluetoothGattDescriptor config = activity.writeCharacteristic.getDescriptor(CncController.CONFIG_DESCRIPTOR);
        // Notifications are switched off through the descriptor, so no reply confirms the frame.
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        tap(R.id.buttonSpindelOff);
        tick();
        byte[] first = activity.chunkQueue.get(0);
        for (int i = 0; i < 3; i++) {
            tick();
        }
        assertEquals(1, activity.chunkQueue.size());
        // After four ticks with no reply, one piece is still waiting and the command's retries
        // count is 1.
        assertEquals(1, activity.commandQueue.get(0).retries);
        tick();
        // The next tick starts the frame again from its first piece.
        assertEquals(new String(first), new String(activity.chunkQueue.get(0)));

        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        runQueue();
        // Once notifications are back on, the command reaches the controller exactly once despite
        // the resend.
        assertEquals(1, cnc.received.stream().filter("GCODE,DATA<#M05|W95"::equals).count());
    }

    @Test
    public void sumsAndHashesAsTheControllerChecks() {
        // 734 is the value seen in the header of the INIT frame.
        assertEquals(734, MainActivity.crc16("INIT;".getBytes()));
        assertEquals(0xFF01, MainActivity.crc16(new byte[] {(byte) 0xFF}));
        byte[] many = new byte[300];
        java.util.Arrays.fill(many, (byte) 0x7F);
        // 300·254 is 76200, which is past 16 bits, so the expected value is 76200 less 65536.
        assertEquals(300 * 254 - 65536, MainActivity.crc16(many));
        // md5Hex gives the digest as 32 lowercase hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MainActivity.md5Hex("a"));
    }
}

/*
 * Covers the manual command box, the spindle buttons and the clear-stack button once the
 * controller is connected. The assertions read what the controller received or ran (cnc.received,
 * cnc.gcode), the views and the latest toast.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends Session {
    @Test
    public void switchesTheSpindleOnAtThePropertiesSpeedAndOff() {
        connect();
        type(R.id.editTextPropertieSpindelSpeed, "12000");
        press(R.id.buttonSpindelOn);
        // The speed comes from the properties field, and W95 follows M03 in the same packet.
        assertEquals("M03 S12000|W95", cnc.gcode.get(cnc.gcode.size() - 1));
        assertEquals("12000", text(R.id.spindelSpeed));
        press(R.id.buttonSpindelOff);
        assertEquals("0", text(R.id.spindelSpeed));

        type(R.id.editTextPropertieSpindelSpeed, "fast");
        press(R.id.buttonSpindelOn);
        // A speed that does not parse falls back to 4000.
        assertEquals("4000", text(R.id.spindelSpeed));
    }

    @Test
    public void sendsATypedCommandAndNothingForAnEmptyOne() {
        connect();
        type(R.id.editTextCommand, " G91|G00 X5 Y-2 ");
        tap(R.id.buttonSendCommand);
        // The text is trimmed before it is sent, and 14 is the length of "G91|G00 X5 Y-2".
        assertEquals("Отправлена (14)", ShadowToast.getTextOfLatestToast());
        runQueue();
        assertEquals("5.000", text(R.id.curCordsX));
        assertEquals("-2.000", text(R.id.curCordsY));

        // ',' makes the packet go as Base64; the controller cannot run "X1,5" and says which line.
        type(R.id.editTextCommand, "G00 X1|G00 X1,5");
        press(R.id.buttonSendCommand);
        // Plain packets carry '#' after '<', while this Base64 value has none.
        assertEquals("GCODE,DATA<" + java.util.Base64.getEncoder().encodeToString("G00 X1|G00 X1,5".getBytes()),
                cnc.received.get(cnc.received.size() - 1));
        // The controller still runs the same G-code text that was typed.
        assertEquals("G00 X1|G00 X1,5", cnc.gcode.get(cnc.gcode.size() - 1));
        assertEquals("Ошибка при выполнении G-кода: 2", ShadowToast.getTextOfLatestToast());

        int sent = cnc.received.size();
        type(R.id.editTextCommand, "   ");
        tap(R.id.buttonSendCommand);
        // A blank command queues nothing, so draining the queue adds nothing to what the
        // controller received.
        assertEquals(0, activity.commandQueue.size());
        runQueue();
        assertEquals(sent, cnc.received.size());
    }

    @Test
    public void clearsTheCommandStack() {
        connect();
        type(R.id.editTextFuncFillRectangleX, "10");
        type(R.id.editTextFuncFillRectangleY, "6");
        type(R.id.editTextFuncFillRectangleD, "3");
        tap(R.id.buttonFuncFillRectangle);
        // The pocket yields several queued commands, so the reset has more than one to drop.
        assertTrue(activity.commandQueue.size() > 1);
        tap(R.id.buttonResetCommandStack);
        assertEquals(0, activity.commandQueue.size());
        assertEquals("Весь стек команд очищен", ShadowToast.getTextOfLatestToast());
    }
}

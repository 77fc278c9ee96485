/*
 * Walks through the SD card flow. The file dialog lists the card once the queue runs, a tapped row
 * picks the file, RUN starts it, a tool change pauses it and shows the tool number, and the
 * dialog's button sends RESUME. Also checks the toast when the controller reports no card.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends Session {
    @Test
    public void listsTheCardPicksAFileAndRunsItThroughAToolChange() {
        connect();
        tap(R.id.buttonFileStart);
        // With no file picked, start queues nothing.
        assertEquals(0, activity.commandQueue.size());

        tap(R.id.buttonFilename);
        assertTrue(activity.fileDialog.dialog.isShowing());
        runQueue();
        // The file names arrive from the controller only after the queue has run.
        assertEquals(Arrays.asList("FRAME.NC", "TOOLCHANGE.NC"), activity.fileDialog.fileNames);
        assertTrue(activity.fileDialog.loaded);
        assertEquals(View.GONE, activity.fileDialog.progressBar.getVisibility());
        activity.fileDialog.fileList.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("TOOLCHANGE.NC", text(R.id.fileName));
        assertFalse(activity.fileDialog.dialog.isShowing());

        tap(R.id.buttonFileStart);
        // Start stays disabled while the program runs.
        assertFalse(activity.findViewById(R.id.buttonFileStart).isEnabled());
        runQueue();
        assertEquals("RUN,FILENAME<#TOOLCHANGE.NC", cnc.received.get(cnc.received.size() - 1));
        assertTrue(activity.toolDialog.dialog.isShowing());
        // The program asks for tool 2, which opens the tool dialog and shows the resume button.
        assertEquals("2", activity.toolDialog.toolNumberView.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonFileResume).getVisibility());

        activity.toolDialog.changeToolButton.performClick();
        runQueue();
        assertEquals("RESUME,FILENAME<#TOOLCHANGE.NC", cnc.received.get(cnc.received.size() - 1));
        assertFalse(activity.toolDialog.dialog.isShowing());
        assertTrue(activity.findViewById(R.id.buttonFileStart).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonFileResume).getVisibility());
        // The resumed program moves X to 5.
        assertEquals("5.000", text(R.id.curCordsX));

        press(R.id.buttonCheckChangeTool);
        // The tool dialog can be opened again after resume and still shows tool 2.
        assertTrue(activity.toolDialog.dialog.isShowing());
        assertEquals("2", activity.toolDialog.toolNumberView.getText().toString());
    }

    @Test
    public void saysWhenThereIsNoCard() {
        cnc.card = null;
        connect();
        press(R.id.buttonFilename);
        // With no card the dialog stays closed.
        assertFalse(activity.fileDialog.dialog.isShowing());
        assertEquals("Не обнаружена карта SD", ShadowToast.getTextOfLatestToast());
    }
}

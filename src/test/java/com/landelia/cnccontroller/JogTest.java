/*
 * Tests the jog pad. The step buttons pick the linear and the angular step and turn the chosen one
 * green. Each axis button sends one relative move, and a tap made while a move is still running is
 * refused. Native graphics mode lets colour() read real pixels from a drawn button.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JogTest extends Session {
    private static final int GREEN = 0xff00ff00;
    private static final int GREY = 0xffa0a0a0;

    @Test
    public void jogsEachAxisByTheChosenStep() {
        connect();
        tap(R.id.buttonStep10000);
        tap(R.id.buttonStepABC45);
        assertEquals(GREY, colour(R.id.buttonStep1000));
        // Choosing a step turns its button green and the one before it grey, with linear and
        // angular steps kept separate.
        assertEquals(GREEN, colour(R.id.buttonStep10000));
        assertEquals(GREEN, colour(R.id.buttonStepABC45));
        assertEquals(GREY, colour(R.id.buttonStepABC1));

        for (int button : new int[] {R.id.buttonXadd, R.id.buttonYsub, R.id.buttonZadd, R.id.buttonAsub, R.id.buttonBadd, R.id.buttonCsub}) {
            press(button);
        }
        // The number in the button id is in microns: 10000 gives 10.000 mm. Index 3 is the first
        // packet after the three setup ones.
        assertEquals("GCODE,DATA<#W70|G91|G00 X10.000|W71", cnc.received.get(3));
        assertEquals("10.000", text(R.id.curCordsX));
        assertEquals("-10.000", text(R.id.curCordsY));
        assertEquals("10.000", text(R.id.curCordsZ));
        assertEquals("-45.000", text(R.id.curCordsA));
        assertEquals("45.000", text(R.id.curCordsB));
        assertEquals("-45.000", text(R.id.curCordsC));
        // Jogging switches the coordinate display to relative.
        assertEquals("ОТН", text(R.id.textViewCurrentCordinatesSystem));

        tap(R.id.buttonStep100);
        assertEquals(GREEN, colour(R.id.buttonStep100));
        tap(R.id.buttonXsub);
        tap(R.id.buttonXsub);
        // The second tap comes while the first move is still running and is refused with a toast,
        // so only one step of 0.1 mm is taken.
        assertEquals("Невозможно принять новую команду, пока выполняется текущая", ShadowToast.getTextOfLatestToast());
        runQueue();
        // This is 10.000 less the single 0.100 step.
        assertEquals("9.900", text(R.id.curCordsX));
    }

    @Test
    public void refusesToJogBeforeTheControllerIsReady() {
        tap(R.id.buttonXadd);
        assertEquals("Ожидайте завершения инициализации станка", ShadowToast.getTextOfLatestToast());
        // Before the controller is ready a jog is refused and nothing is queued.
        assertEquals(0, activity.commandQueue.size());
    }

    /** The colour that the button shows in its middle, left of its label. */
    private int colour(int id) {
        View button = activity.findViewById(id);
        Bitmap picture = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(picture));
        return picture.getPixel(button.getWidth() / 8, button.getHeight() / 2);
    }
}

/*
 * Exercises the functions page: zeroing, homing and the shape generators for a rectangle outline,
 * a circle, a drill cycle, a slot and a pocket. Each shape case compares the packets that press
 * returns, which are split by the G-code packet length, and then checks the coordinates shown.
 * Every refused input must send nothing and show its toast. The expected G-code uses a layer
 * thickness of 0.2 and a feed of 50.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest extends Session {
    @Test
    public void zeroesZOrAllCoordinatesAndGoesHome() {
        connect();
        press(R.id.buttonXadd);
        press(R.id.buttonZadd);
        // Zeroing Z changes only Z, so X keeps its jog of 1.
        assertEquals(Arrays.asList("M210|W95"), press(R.id.buttonFuncResetZCord));
        assertEquals("1.000", text(R.id.curCordsX));
        assertEquals("0.000", text(R.id.curCordsZ));
        press(R.id.buttonFuncResetCords);
        assertEquals("0.000", text(R.id.curCordsX));
        press(R.id.buttonYadd);
        assertEquals(Arrays.asList("G28|W95"), press(R.id.buttonFuncHome));
        assertEquals("0.000", text(R.id.curCordsY));
    }

    @Test
    public void cutsARectangleOutlineLayerByLayerInPacketsOfTheSetLength() {
        connect();
        type(R.id.editTextFuncRectangleX, "10");
        type(R.id.editTextFuncRectangleY, "5");
        type(R.id.editTextFuncRectangleL, "0.4");
        // A depth of 0.4 at 0.2 per layer gives two layers. G91 goes alone first, each layer fills
        // its own packet, and F50 appears only in the first layer.
        assertEquals(Arrays.asList("G91", "G01 Z-0.2 F50|G01 Y5.0 F50|X10.0|Y-5.0|X-10.0", "G01 Z-0.2|G01 Y5.0|X10.0|Y-5.0|X-10.0"),
                press(R.id.buttonFuncRectangle));
        // Each outline ends where it started, so only Z moves, by 2·0.2.
        assertEquals("-0.400", text(R.id.curCordsZ));
        assertEquals("0.000", text(R.id.curCordsY));

        type(R.id.editTextPropertieGcodePacketLength, "1000");
        type(R.id.editTextFuncRectangleL, "0");
        // With a long packet length everything fits in one packet, and a depth of 0 still cuts one
        // outline at the surface.
        assertEquals(Arrays.asList("G91|G01 Y5.0 F50|X10.0|Y-5.0|X-10.0"), press(R.id.buttonFuncRectangle));

        type(R.id.editTextFuncRectangleX, "ten");
        assertRefused(R.id.buttonFuncRectangle, "Неверно задан размер X");
        type(R.id.editTextFuncRectangleX, "10");
        type(R.id.editTextPropertieLThickness, "0.0001");
        // 0.0001 mm is below the 1 micron floor for layer thickness.
        assertRefused(R.id.buttonFuncRectangle, "Толщина слоя не может быть менее 1 микрона");
        type(R.id.editTextPropertieLThickness, "0.2");
        type(R.id.editTextPropertieGcodePacketLength, "");
        // An empty packet length is refused even though all the shape inputs are valid.
        assertRefused(R.id.buttonFuncRectangle, "Неверно задана длина пакета G-кода");
    }

    @Test
    public void cutsACircleInTwoHalfArcs() {
        connect();
        type(R.id.editTextFuncCircleR, "10");
        type(R.id.editTextFuncCircleL, "2");
        // The cutter moves out by the radius, cuts two half arcs across the diameter of 20 with
        // the depth 2 given as K, then returns to the centre, so X ends at 0.
        assertEquals(Arrays.asList("G91|G01 X-10.0 F50|G02 X20.0 Y0 I10.0 J0 K2.0|G02 X-20.0 Y0 I-10.0 J0 K2.0|G00 X10.0"),
                press(R.id.buttonFuncCircle));
        assertEquals("0.000", text(R.id.curCordsX));
        type(R.id.editTextFuncCircleL, "");
        assertRefused(R.id.buttonFuncCircle, "Неверно задана глубина реза");
    }

    @Test
    public void drillsOneCycleAtTheDrillFeed() {
        connect();
        type(R.id.editTextFuncDrillL, "5");
        type(R.id.editTextPropertieWorkFeedDrill, "30");
        // The cycle uses the drill feed 30, not the work feed, and G80 ends it, so Z ends at 0.
        assertEquals(Arrays.asList("G91|G81 X0 Y0 Z-5.0 R0 F30|G80"), press(R.id.buttonFuncDrill));
        assertEquals("0.000", text(R.id.curCordsZ));
        type(R.id.editTextFuncDrillL, "");
        // An empty depth is refused with the same toast text as a bad X size.
        assertRefused(R.id.buttonFuncDrill, "Неверно задан размер X");
    }

    @Test
    public void cutsASlotThereAndBackForEachLayer() {
        connect();
        type(R.id.editTextFuncFRX, "10");
        type(R.id.editTextFuncFRY, "0");
        type(R.id.editTextFuncFRZ, "0");
        type(R.id.editTextFuncFRL, "0.4");
        // Two G91 packets come before the layers, and each layer cuts 10 forward at feed and comes
        // back at rapid.
        assertEquals(Arrays.asList("G91", "G91", "G01 Z-0.2 F50|G01 X10.0 F50|G00 X-10.0", "G01 Z-0.2|G01 X10.0|G00 X-10.0"),
                press(R.id.buttonFuncFR));
        assertEquals("-0.400", text(R.id.curCordsZ));

        type(R.id.editTextFuncFRX, "0");
        // A slot of zero length sends nothing.
        assertEquals(new ArrayList<String>(), press(R.id.buttonFuncFR));
        type(R.id.editTextFuncFRX, "10");
        type(R.id.editTextFuncFRL, "5");
        type(R.id.editTextPropertieLThickness, "0.001");
        // 5 mm at 0.001 mm per layer would be 5000 layers, which is over the limit.
        assertRefused(R.id.buttonFuncFR, "Слишком много слоёв фрезерования");
        type(R.id.editTextPropertieLThickness, "0.2");
        type(R.id.editTextPropertieGcodePacketLength, "");
        assertRefused(R.id.buttonFuncFR, "Неверно задана длина пакета G-кода");
    }

    @Test
    public void millsAPocketInPassesOneCutterSmaller() {
        connect();
        type(R.id.editTextFuncFillRectangleX, "10");
        type(R.id.editTextFuncFillRectangleY, "6");
        type(R.id.editTextFuncFillRectangleD, "3");
        // The cutter starts half a cutter outside, at (-1.5, -1.5), and each loop is one cutter
        // width (3) smaller: 13×9, then 10×6, then 7×3. Each segment goes in its own packet.
        assertEquals(Arrays.asList("G91", "G01 X-1.5 Y-1.5 F50",
                "G01 Y9.0", "X13.0", "Y-9.0", "X-13.0",
                "G01 Y6.0", "X10.0", "Y-6.0", "X-10.0",
                "G01 Y3.0", "X7.0", "Y-3.0", "X-7.0"), press(R.id.buttonFuncFillRectangle));
        // Each loop ends at its own start, so X stays at the -1.5 offset.
        assertEquals("-1.500", text(R.id.curCordsX));

        check(R.id.checkBoxFuncFillRectangleInsideOnly, true);
        // Inside-only skips both the starting offset and the outer loop, so it begins with the
        // 10×6 outline.
        assertEquals(Arrays.asList("G91", "G01 Y6.0 F50", "X10.0", "Y-6.0", "X-10.0", "G01 Y3.0", "X7.0", "Y-3.0", "X-7.0"),
                press(R.id.buttonFuncFillRectangle));
        type(R.id.editTextFuncFillRectangleD, "0.01");
        // A cutter of 0.01 is refused.
        assertRefused(R.id.buttonFuncFillRectangle, "Неверно задан рабочий диаметр фрезы");
    }

    /**
     * The button must send nothing, and the latest toast must be the given text.
     */
    private void assertRefused(int button, String toast) {
        assertEquals(new ArrayList<String>(), press(button));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}

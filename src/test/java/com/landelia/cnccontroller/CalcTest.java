/*
 * Drives the speed-and-feed calculator page: it types the inputs, taps a compute button, then
 * reads the result views or the latest toast. The milling case also taps the copy button and
 * checks that the properties page takes over the results.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalcTest extends Session {
    @Test
    public void computesMillingSpeedAndFeedAndCopiesThemIntoTheProperties() {
        type(R.id.editTextCalcD, "10");
        type(R.id.editTextCalcV, "100");
        type(R.id.editTextCalcP, "0.05");
        type(R.id.editTextCalcN, "2");
        tap(R.id.buttonCalc);
        // 3183 is the whole part of 1000·100/(π·10) ≈ 3183.1, the spindle speed for a 10 mm cutter
        // at cutting speed 100.
        assertEquals("3183", text(R.id.textViewCalcS));
        // 318 is 3183·0.05·2 = 318.3 with the fraction dropped.
        assertEquals("318", text(R.id.textViewCalcPP));
        tap(R.id.buttonCalcSet);
        assertEquals("3183", text(R.id.editTextPropertieSpindelSpeed));
        assertEquals("318", text(R.id.editTextPropertieWorkFeed));

        // Each step breaks an earlier field and leaves the later bad ones as they are, so the
        // toasts give the check order: diameter, cutting speed, feed per tooth, then tooth count.
        type(R.id.editTextCalcN, "1001");
        tap(R.id.buttonCalc);
        assertEquals("Неверно задано число зубьев", ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCalcP, "0");
        tap(R.id.buttonCalc);
        assertEquals("Неверно задана подача на зуб", ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCalcV, "");
        tap(R.id.buttonCalc);
        assertEquals("Неверно задана скорость резания", ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCalcD, "-1");
        tap(R.id.buttonCalc);
        assertEquals("Неверно задан диаметр фрезы", ShadowToast.getTextOfLatestToast());
        // A refused calculation leaves the last good result on screen.
        assertEquals("3183", text(R.id.textViewCalcS));
    }

    @Test
    public void computesDrillSpeedAndCopiesItIntoTheProperties() {
        type(R.id.editTextCalcDD, "6");
        type(R.id.editTextCalcVD, "30");
        tap(R.id.buttonCalcD);
        // 1000·30/(π·6) ≈ 1591.5, so the expected 1591 shows that the fraction is dropped, not
        // rounded.
        assertEquals("1591", text(R.id.textViewCalcSD));
        tap(R.id.buttonCalcSetD);
        assertEquals("1591", text(R.id.editTextPropertieSpindelSpeed));

        type(R.id.editTextCalcVD, "0");
        tap(R.id.buttonCalcD);
        assertEquals("Неверно задана скорость резания", ShadowToast.getTextOfLatestToast());
        // The speed is still 0 here, so the diameter toast shows that the diameter is checked
        // first.
        type(R.id.editTextCalcDD, "");
        tap(R.id.buttonCalcD);
        assertEquals("Неверно задан диаметр фрезы", ShadowToast.getTextOfLatestToast());
    }
}

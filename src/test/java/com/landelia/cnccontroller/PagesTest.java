/*
 * Checks the main screen with no controller connected: six tabs that each show only their own
 * page, back closing the app, and the two tab indicators. The indicator case calls
 * FadeTabIndicator and StretchTabIndicator directly on two real tab views, using a drawable whose
 * top is 40 and bottom is 44, then reads the bounds and alpha they set.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.google.android.material.tabs.FadeTabIndicator;
import com.google.android.material.tabs.StretchTabIndicator;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * The pages are listed in tab order, so index i pairs with tab i.
     */
    private static final int[] PAGES = {R.id.scPageManager, R.id.scPageFunctions, R.id.clPageProgram,
            R.id.scPageProperties, R.id.scPageLogs, R.id.scPageCalc};

    @Test
    public void opensOnManagerAndEachTabShowsExactlyItsPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tlMain);
        assertEquals(6, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clManager).getVisibility());
        // The device list stays hidden until connect is tapped.
        assertEquals(View.GONE, activity.findViewById(R.id.clDevices).getVisibility());
        assertOnlyVisible(activity, 0);
        // Ending on tab 0 checks that going back there hides the other pages again.
        for (int tab : new int[] {1, 2, 3, 4, 5, 0}) {
            tabs.getTabAt(tab).select();
            assertOnlyVisible(activity, tab);
        }
    }

    @Test
    public void backClosesTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void indicatorsMoveAndFadeBetweenTwoTabs() {
        TabLayout tabs = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.tlMain);
        View first = tabs.getTabAt(0).view;
        View second = tabs.getTabAt(1).view;
        GradientDrawable indicator = new GradientDrawable();
        indicator.setBounds(0, 40, 0, 44);

        FadeTabIndicator fade = new FadeTabIndicator();
        // Before the midpoint the indicator stays on the first tab and fades out: 255·(1−2·0.25) =
        // 127.5, kept as 127.
        fade.setIndicatorBoundsForOffset(tabs, first, second, 0.25f, indicator);
        assertEquals(new Rect(first.getLeft(), 40, first.getRight(), 44), indicator.getBounds());
        assertEquals(127, indicator.getAlpha());
        fade.setIndicatorBoundsForOffset(tabs, first, second, 0.5f, indicator);
        // At the midpoint it jumps to the second tab fully transparent, then fades back in to 255
        // at offset 1.
        assertEquals(new Rect(second.getLeft(), 40, second.getRight(), 44), indicator.getBounds());
        assertEquals(0, indicator.getAlpha());
        fade.setIndicatorBoundsForOffset(tabs, first, second, 1f, indicator);
        assertEquals(255, indicator.getAlpha());

        StretchTabIndicator stretch = new StretchTabIndicator();
        // At offset 1 the stretch indicator lies exactly on the target tab.
        stretch.setIndicatorBoundsForOffset(tabs, first, second, 1f, indicator);
        assertEquals(new Rect(second.getLeft(), 40, second.getRight(), 44), indicator.getBounds());
        stretch.setIndicatorBoundsForOffset(tabs, first, second, 0.5f, indicator);
        // Moving right at offset 0.5, the right edge has covered 0.707 of its way and the left
        // edge only 0.293. These fractions fit sin(π/4) and 1 − cos(π/4).
        assertEdges(first.getLeft() + 0.293 * (second.getLeft() - first.getLeft()),
                first.getRight() + 0.707 * (second.getRight() - first.getRight()), indicator.getBounds());
        stretch.setIndicatorBoundsForOffset(tabs, second, first, 0.5f, indicator);
        // Moving left the roles swap, so the leading left edge is ahead.
        assertEdges(second.getLeft() + 0.707 * (first.getLeft() - second.getLeft()),
                second.getRight() + 0.293 * (first.getRight() - second.getRight()), indicator.getBounds());
    }

    private static void assertEdges(double left, double right, Rect bounds) {
        // A tolerance of one pixel allows for rounding to int bounds, and the top must stay where
        // it was set.
        assertEquals(left, bounds.left, 1);
        assertEquals(right, bounds.right, 1);
        assertEquals(40, bounds.top);
    }

    private static void assertOnlyVisible(MainActivity activity, int page) {
        for (int i = 0; i < PAGES.length; i++) {
            assertEquals("page " + i + " with tab " + page, i == page ? View.VISIBLE : View.GONE,
                    activity.findViewById(PAGES[i]).getVisibility());
        }
    }
}

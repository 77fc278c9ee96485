package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private static final int[] PAGES = {R.id.scPageManager, R.id.scPageFunctions, R.id.clPageProgram,
            R.id.scPageProperties, R.id.scPageLogs, R.id.scPageCalc};

    @Test
    public void opensOnManagerAndEachTabShowsExactlyItsPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tlMain);
        assertEquals(6, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clManager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clDevices).getVisibility());
        assertOnlyVisible(activity, 0);
        for (int tab : new int[] {1, 2, 3, 4, 5, 0}) {
            tabs.getTabAt(tab).select();
            assertOnlyVisible(activity, tab);
        }
    }

    private static void assertOnlyVisible(MainActivity activity, int page) {
        for (int i = 0; i < PAGES.length; i++) {
            assertEquals("page " + i + " with tab " + page, i == page ? View.VISIBLE : View.GONE,
                    activity.findViewById(PAGES[i]).getVisibility());
        }
    }
}

package com.landelia.cnccontroller;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends Session {
    @Test
    public void connectsFromTheDeviceListAndReachesReady() {
        tap(R.id.buttonConnectDisconnect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clDevices).getVisibility());
        assertEquals(1, activity.devices.size());

        pickDevice();
        assertEquals(View.GONE, activity.findViewById(R.id.clDevices).getVisibility());
        assertEquals("ПОДКЛЮЧЕН", text(R.id.cncInterface));
        assertEquals("ОТКЛЮЧИТЬ", text(R.id.buttonConnectDisconnect));
        assertEquals("CNC-3018 (осей: 6)", text(R.id.CNCname));
        assertEquals("x:300 y:200 z:80", text(R.id.CNCsize));
        assertEquals(Arrays.asList("INIT", "GCODE,DATA<#W94|W91|W97|W96", "READY"), cnc.received);
    }
}

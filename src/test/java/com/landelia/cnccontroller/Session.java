package com.landelia.cnccontroller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cnc.CncController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started by Robolectric with the CNC controller stand-in in range; a user's taps. */
public abstract class Session {
    protected CncController cnc;
    protected ActivityController<MainActivity> host;
    protected MainActivity activity;

    @Before
    public void start() {
        cnc = new CncController("CNC-3018", "00:11:22:33:44:55", new File("stubs/sdcard")).putInRange();
        host = Robolectric.buildActivity(MainActivity.class).setup();
        activity = host.get();
    }

    @After
    public void stop() {
        if (!activity.isDestroyed()) {
            host.pause().stop().destroy();
        }
    }

    /**
     * Taps connect, then the stand-in in the device list, and ticks until the controller is READY
     * and what the app still sends has gone out.
     */
    protected void connect() {
        tap(R.id.buttonConnectDisconnect);
        pickDevice();
    }

    protected void pickDevice() {
        RecyclerView devices = activity.findViewById(R.id.recyclerViewDevice);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        tickUntil(() -> activity.deviceReady);
        runQueue();
    }

    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the button and returns the G-code that reaches the controller. */
    protected List<String> press(int button) {
        int from = cnc.gcode.size();
        tap(button);
        runQueue();
        return new ArrayList<>(cnc.gcode.subList(from, cnc.gcode.size()));
    }

    protected void check(int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** One tick of the app's 500 ms timer, as its poller posts it. */
    protected void tick() {
        activity.handler.sendEmptyMessage(100);
        idle();
    }

    protected void tickUntil(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            tick();
        }
        assertTrue("not reached in 200 ticks", done.getAsBoolean());
    }

    /** Ticks until every queued command has been sent and answered. */
    protected void runQueue() {
        tickUntil(() -> activity.commandQueue.isEmpty() && activity.chunkQueue.isEmpty());
    }
}

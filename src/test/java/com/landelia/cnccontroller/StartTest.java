/*
 * Two Robolectric tests of how MainActivity starts. The first walks the permission dialogs: it
 * feeds denials back through the activity's own result path and, after each grant at the
 * application level, builds a fresh activity to see which permission it asks for next, first fine
 * location, then BLUETOOTH, then BLUETOOTH_ADMIN. The second checks the toast shown when the
 * Bluetooth adapter is off and when there is none.
 */
package com.landelia.cnccontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void asksForEachPermissionInTurnAndAgainAfterADenialUntilDeniedForGood() {
        Application application = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[] {FINE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // With the rationale flag true, the denial is one the user may still reverse, so the
        // activity must raise a new request object; assertNotSame tells it apart from the first
        // even though both list the same permission.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        answer(activity, FINE, PackageManager.PERMISSION_DENIED);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(new String[] {FINE}, again.requestedPermissions);

        // Rationale false after a denial is how Android marks a permanent refusal, so no new
        // request may be recorded and the last one stays the same object.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        answer(activity, FINE, PackageManager.PERMISSION_DENIED);
        assertSame(again, shadowOf(activity).getLastRequestedPermission());

        shadowOf(application).grantPermissions(FINE);
        // Permissions granted on the application outlast the activity, so a fresh one skips fine
        // location and asks for the next permission.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH);
        activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_ADMIN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /** The user's answer to the request, delivered as Android delivers it. */
    private void answer(MainActivity activity, String permission, int result) {
        // These extras hold the names and results in the form dispatchRequestPermissionsResult
        // reads; that method then calls the activity's onRequestPermissionsResult with request
        // code 1, as a real dialog's reply would.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 1), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void tellsWhenTheAdapterIsOffOrMissing() {
        // Nothing in this test enables the shadow adapter, so it exists but is off.
        Robolectric.setupActivity(MainActivity.class);
        assertEquals("На устройстве не включен Bluetooth адаптер", ShadowToast.getTextOfLatestToast());

        // From here on the adapter reports itself unsupported, which selects the other message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("На устройстве нет Bluetooth адаптера", ShadowToast.getTextOfLatestToast());
        // A machine button must be refused before anything is queued: the same toast again and
        // commandQueue left empty.
        activity.findViewById(R.id.buttonSpindelOn).performClick();
        assertEquals("На устройстве нет Bluetooth адаптера", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.commandQueue.size());
    }
}

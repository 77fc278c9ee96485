/*
 * The start: does the Android host's part, under Robolectric, and no more. With the CNC controller
 * stand-in in range, Robolectric creates MainActivity as Android does; then, as a user would, this
 * taps connect and the stand-in in the device list, lets the app's own poller run until the
 * controller reports READY, prints the status texts from the screen and saves a picture of the
 * screen to target/screen.png. Run it with: mvn -B test -Dtest=Launcher
 */
package cnc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.landelia.cnccontroller.MainActivity;
import com.landelia.cnccontroller.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        new CncController("CNC-3018", "00:11:22:33:44:55", new File("stubs/sdcard")).putInRange();
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = host.get();

        activity.findViewById(R.id.buttonConnectDisconnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView devices = activity.findViewById(R.id.recyclerViewDevice);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();

        long end = System.currentTimeMillis() + 30_000;
        while (!activity.deviceReady && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[] {R.id.cncInterface, R.id.CNCname, R.id.CNCspindel, R.id.CNCsize, R.id.CNCstatus}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
        host.pause().stop().destroy();
    }
}

/*
 * Launches QuaveTro through AppHarness with a Wi-Fi main intent, waits until every shown grid cell
 * has its logo, then prints the decor view's text and draws that view into a PNG. Waiting first
 * keeps empty logo slots out of both the printout and the picture. The PNG goes to the directory
 * named by the build.dir system property, else target.
 */
package com.quavetro;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts QuaveTro the way a device would: Robolectric is the host, Wi-Fi is connected and the
 * stand-in API server runs. It waits for the channel grid, prints what the screen shows and writes
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class QuaveTroLauncher {

    @Test
    public void start() throws Exception {
        ActivityController<QuaveTro> controller = AppHarness.launch(AppHarness.onWifi(new Intent(Intent.ACTION_MAIN)));
        final QuaveTro activity = controller.get();
        final GridView grid = AppHarness.grid(activity);
        AppHarness.waitFor("the channel grid with its logos", () -> {
            if (grid.getAdapter() == null || grid.getChildCount() == 0) return false;
            // Only children currently laid out are checked, since getChildCount counts attached
            // views rather than adapter items; one logo without a drawable makes the condition
            // false.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.channelLogo)).getDrawable() == null) return false;
            }
            return true;
        });
        View root = activity.getWindow().getDecorView();
        System.out.println("=== QuaveTro shows ===\n" + AppHarness.screenText(root) + "======================");
        // Sized to the decor view; under the w640dp-h360dp-xhdpi qualifier (density 2) that is
        // about 1280 by 720 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        File screen = new File(System.getProperty("build.dir", "target"), "screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + screen);
        // Checks only that bytes were written, not what the image shows.
        assertTrue(screen.length() > 0);
        AppHarness.stopServer();
    }
}

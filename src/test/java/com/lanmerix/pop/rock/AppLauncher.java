/*
 * Boots the activity through AppHost and prints what a user would see: the action bar title, the
 * visible text of each row currently attached to the list, the now-playing title and the two time
 * labels. It then draws the window's decor view into an ARGB_8888 bitmap and saves it as a PNG, so
 * a run leaves both a text record and an image of the screen.
 */
package com.lanmerix.pop.rock;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would: Robolectric is the host. Launches Audio519660 from the launcher
 * intent, lets it settle, prints what the screen shows and writes a PNG of the window to target/.
 * Run it with: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch().get();
        System.out.println("Toolbar title: " + activity.getActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the row views laid out on screen, not every adapter item, so a
        // long list prints just its visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Times: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so layout must already have run; a zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Flattens a row into its visible text, depth first. A hidden TextView gives an empty string
     * and is skipped, and " | " goes only between non-empty parts, so a title "A", a hidden
     * subtitle and "3:00" give "A | 3:00".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}

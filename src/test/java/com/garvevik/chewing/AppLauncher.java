package com.garvevik.chewing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: launches the screen of the launcher intent,
 * prints its title and the titles the list shows, and writes target/screen.png of the window.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Marked as a test so that Robolectric's runner hosts the app.
     */
    @Test
    public void start() throws Exception {
        final Audio95254 activity = AppStarter.start();
        System.out.println("Screen: " + activity.getActionBar().getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + rowText(list.getChildAt(i)));
        }
        final View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the window must already be laid out.
        // AppStarter.start idles the looper for that.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target folder must exist, or opening
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/screen.png");
    }

    /**
     * Joins the text of all nested TextViews depth-first, with no separator. A row without text
     * gives "".
     */
    static String rowText(final View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        String text = "";
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                text += rowText(((ViewGroup) row).getChildAt(i));
            }
        }
        return text;
    }
}

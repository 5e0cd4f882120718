/*
 * The start: does the host's part (Host.setUp) and launches MainActivity under Robolectric, then
 * writes target/start-screenshot.png and prints what the screen shows. Run it with the command in
 * the README.
 */
package com.belsavia.tinytunes.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belsavia.tinytunes.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaScannerStandIn.class}, qualifiers = "w480dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        // The first run fills the Charts tab from the shipped feed list.
        Host.waitUntil(() -> activity.findViewById(com.belsavia.tinytunes.R.id.feed_list) != null
                && ((ViewGroup) activity.findViewById(com.belsavia.tinytunes.R.id.feed_list)).getChildCount() > 1);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + decor.getWidth() + "x" + decor.getHeight() + ", target/start-screenshot.png");
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            tabs.append(i == actionBar.getSelectedNavigationIndex() ? " [" : " ").append(actionBar.getTabAt(i).getText())
                    .append(i == actionBar.getSelectedNavigationIndex() ? "]" : "");
        }
        System.out.println("Tabs:" + tabs);
        printTexts(decor);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

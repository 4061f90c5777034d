/*
 * NATIVE graphics mode makes draw() produce real pixels, so the saved PNG shows the screen as laid
 * out.
 */
package com.appyet.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.forum.account.ForumTestBase;

/**
 * The start (README): runs MainActivity under Robolectric against the forum server stand-in,
 * prints the texts of its first screen and saves a screenshot. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStart extends ForumTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view after startMain, when the view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Lets the progress bar and the images that arrive fade, drawing as a screen does.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms give 3 seconds of looper time for animations. The 50 ms real
            // sleeps let background image loads finish between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen.draw(new Canvas(bitmap));
            Thread.sleep(50);
        }
        System.out.println("MainActivity shows:");
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
        // Clears the frames drawn during the loop to transparent, so the PNG holds only the last
        // draw.
        bitmap.eraseColor(0);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target folder doesn't exist, so this needs a build that
        // has created it.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-activity.png");
    }
}

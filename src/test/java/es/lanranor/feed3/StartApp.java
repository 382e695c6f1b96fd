/*
 * Runs the app as the launcher opens it, with the real `FeedApp`, against the stub server. It
 * waits until the agenda has rows, then prints the title, each drawer item with "(*)" on the
 * checked one, and the agenda rows of the current day. Last, it draws the decor view into a bitmap
 * and writes it to target/screen.png. The NATIVE graphics mode makes Robolectric render real
 * pixels, so the PNG shows the screen.
 */
package es.lanranor.feed3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app's launcher screen, MainActivity with the real FeedApp, against the
 * stub server; it prints what the screen shows once the agenda has synced and draws it to a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobRunner {

    @Test
    public void run() throws Exception {
        start();
        waitFor("the agenda to sync", () -> !rows(activity.presentationsListFragment.fragmentView).isEmpty());
        System.out.println("\n=== FEED 2023 (stub server " + server.url() + ") ===");
        System.out.println("Title: " + title());
        Menu drawer = activity.navigationView.getMenu();
        StringBuilder items = new StringBuilder();
        // Items are joined with ", ", with none before the first.
        for (int i = 0; i < drawer.size(); i++)
            items.append(i > 0 ? ", " : "").append(drawer.getItem(i).getTitle()).append(drawer.getItem(i).isChecked() ? " (*)" : "");
        System.out.println("Drawer: " + items);
        System.out.println("Agenda, day " + activity.presentationsListFragment.day + ":");
        for (String row : rows(activity.presentationsListFragment.fragmentView))
            System.out.println("  " + row);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out to.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath() + "\n");
    }
}

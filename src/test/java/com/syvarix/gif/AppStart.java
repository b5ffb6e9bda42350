package com.syvarix.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

import giphy.GiphyServer;

/**
 * The start: `mvn -q test -Dtest=AppStart`. Robolectric is the host: with the Giphy and database
 * stand-ins up, it creates ApplicationControl from the manifest and launches MainActivityAdavance
 * as the launcher would, lets the first trending page load, writes target/app-start.png and prints
 * the titles that the list shows, and the message of a dialog if one is open.
 */
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        // Started before the activity, since the first trending page is requested during launch.
        GiphyServer.start();
        MainActivityAdavance activity = Robolectric.setupActivity(MainActivityAdavance.class);
        final RecyclerView list = activity.findViewById(R.id.news_list);
        // Waits until the first rows are laid out.
        waitFor(() -> list.getChildCount() > 0);
        // The pause and the extra idle let image loads and follow-up posts land before the
        // screenshot.
        Thread.sleep(500);
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        // The decor view has its size after setup, and it is drawn whole into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The Trending list shows:");
        // Only the rows attached on screen are printed, not the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        System.out.println("Screen written to target/app-start.png");
        // Reports a dialog that is not a progress dialog.
        if (shownDialog() != null) {
            System.out.println("Dialog: " + ((TextView) shownDialog().findViewById(android.R.id.message)).getText());
        }
    }
}

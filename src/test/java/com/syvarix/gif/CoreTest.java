/*
 * Tests three app pieces under Robolectric: the Dbhelp favourites table, DownloadShareTask in
 * "download" mode against GiphyServer, and Utilities.isNetworkConnected. The download test runs
 * the task twice on one activity and compares the size of GiphyServer.requests, so the second run
 * has to find the saved file and make no new request.
 */
package com.syvarix.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;
import com.syvarix.gif.Utils.Dbhelp;
import com.syvarix.gif.Utils.Utilities;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import giphy.GiphyServer;

public class CoreTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouritesAreNewestFirstAndCanBeDeleted() {
        Dbhelp db = new Dbhelp(context);
        db.uploadDataToFAVORITE("a", "first");
        db.uploadDataToFAVORITE("b", "second");
        List<Object> rows = db.getStoredFAVORITE();
        // Rows come back newest first: "b" was stored after "a", so it is at index 0 and "first"
        // is at index 1.
        assertEquals("b", ((HashMap<?, ?>) rows.get(0)).get("id"));
        assertEquals("first", ((HashMap<?, ?>) rows.get(1)).get("title"));
        assertTrue(db.CheckIsInFavoriteOrNot("a"));
        // Each delete returns true when it removed something, and after deleting all the list is
        // empty rather than null.
        assertTrue(db.deleteStoredFavoriteItem("a"));
        assertFalse(db.CheckIsInFavoriteOrNot("a"));
        assertTrue(db.deleteAllStoredFavorites());
        assertTrue(db.getStoredFAVORITE().isEmpty());
    }

    @Test
    public void downloadSavesTheGifAndReusesIt() throws Exception {
        GiphyServer.start();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The task is expected to write into files/DownloadGifs, naming the file by its id with a
        // .gif suffix.
        final File file = new File(activity.getFilesDir(), "DownloadGifs/gif01happy.gif");
        new DownloadShareTask(activity, "download", "gif01happy", "gif01happy").execute();
        waitFor(() -> shownDialog() != null);
        assertTrue(file.length() > 0);
        assertTrue(shadowOf((AlertDialog) shownDialog()).getMessage().toString().contains(file.getAbsolutePath()));

        // Taken before the second run; an equal count afterwards shows the existing file was
        // reused without another request.
        int requests = GiphyServer.requests.size();
        shownDialog().dismiss();
        new DownloadShareTask(activity, "download", "gif01happy", "gif01happy").execute();
        waitFor(() -> shownDialog() != null);
        assertEquals(requests, GiphyServer.requests.size());
    }

    @Test
    public void networkStateIsRead() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default Robolectric network counts as connected, and swapping in a DISCONNECTED
        // Wi-Fi info turns the result false.
        assertTrue(Utilities.isNetworkConnected(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utilities.isNetworkConnected(context));
    }
}

/*
 * Tests the list screens built on TrendingFragment, whose "Type" argument picks the source: "gif"
 * loads pages from GiphyServer and stores them in Dbhelp, "favorite" reads the favourites table,
 * and "device_gif" scans files for GIFs. Each test starts GiphyServer, empties the static
 * TrendingFragment.fileList and creates a fresh Host that shows one fragment at a time. Helpers
 * find the list, count its rows, bind a row by position and read a row's text. Further tests reach
 * the tabbed GifTrendingFragment, the row share and WhatsApp buttons, CategoryFragment and the
 * GIFSeach activity.
 */
package com.syvarix.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.syvarix.gif.Utils.Dbhelp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import giphy.GiphyServer;

public class ListsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        GiphyServer.start();
        // The list is static, so it is emptied before each test builds a new Host.
        TrendingFragment.fileList.clear();
        host = Robolectric.setupActivity(Host.class);
    }

    /**
     * The list source travels in the "Type" argument, set before the fragment is shown.
     */
    private Fragment show(Fragment fragment, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", type);
        fragment.setArguments(bundle);
        host.show(fragment);
        return fragment;
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.news_list);
    }

    private static int count(RecyclerView list) {
        // A list whose adapter was never set counts as 0 rows instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Lays the list out and returns the view of row position (scrolled into view). */
    private static View row(RecyclerView list, int position) {
        // Scrolls and idles the looper so the holder at that position is bound; an unbound one
        // would be null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Fragment page(Fragment tabs, String type) {
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            // Pages of the tab pager are matched by their "Type" argument; null while that page
            // has not been created yet.
            if (type.equals(page.getArguments().getString("Type"))) {
                return page;
            }
        }
        return null;
    }

    private void setOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports the active network as DISCONNECTED, which Utilities.isNetworkConnected reads as
        // offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void trendingListsTheStandInsGifsStoresThemAndShowsThemOffline() throws Exception {
        RecyclerView list = list(show(new TrendingFragment(), "gif"));
        // The first page holds 50 rows and Dbhelp keeps all 50.
        waitFor(() -> count(list) == 50);
        assertEquals("Happy party 1", text(row(list, 0), R.id.title));
        // Downloaded GIFs have no delete button.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete).getVisibility());
        assertEquals(50, new Dbhelp(context).getStoredGIF().size());

        setOffline();
        RecyclerView offline = list(show(new TrendingFragment(), "gif"));
        // Offline, a new fragment lists the 50 stored rows.
        assertEquals(50, count(offline));
        assertEquals("Happy party 1", text(row(offline, 0), R.id.title));

        new Dbhelp(context).deleteAllStoredGIFs();
        Fragment empty = show(new TrendingFragment(), "gif");
        assertEquals(0, count(list(empty)));
        // With the store emptied and still offline, the list has no rows and the oops view shows.
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.oops).getVisibility());
    }

    @Test
    public void aFailedTrendingRequestStopsTheSpinnersAndShowsTheEmptyState() throws Exception {
        // A TLS client that trusts no certificate: every request to the stand-in fails.
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trustsNone = SSLContext.getInstance("TLS");
        trustsNone.init(null, new TrustManager[0], null);
        // Every HTTPS connection opened from here uses the context that trusts nothing; the
        // finally block restores the saved factory for later tests.
        HttpsURLConnection.setDefaultSSLSocketFactory(trustsNone.getSocketFactory());
        try {
            Fragment page = show(new TrendingFragment(), "gif");
            waitFor(() -> page.getView().findViewById(R.id.oops).getVisibility() == View.VISIBLE);
            // After the failure the loading spinner is hidden rather than left running.
            assertEquals(View.GONE, page.getView().findViewById(R.id.progessbar).getVisibility());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
    }

    @Test
    public void scrollingDownAppendsTheNextPageWithoutRepeats() throws Exception {
        RecyclerView list = list(show(new TrendingFragment(), "gif"));
        waitFor(() -> count(list) == 50);
        // Binds row 0 so the list is laid out before the large scroll reaches its end.
        row(list, 0);
        list.scrollBy(0, 100000);
        // Reaching the bottom loads one more page: 50 plus 14 gives 64 rows.
        waitFor(() -> count(list) == 64);
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < 64; i++) {
            titles.add(text(row(list, i), R.id.title));
        }
        // 64 distinct titles means no row was repeated.
        assertEquals(64, titles.size());

        // The favourites page has no further pages to load.
        for (int i = 0; i < 40; i++) {
            new Dbhelp(context).uploadDataToFAVORITE("gif01happy" + i, "fav " + i);
        }
        Fragment page = show(new TrendingFragment(), "favorite");
        row(list(page), 0);
        list(page).scrollBy(0, 100000);
        // Scrolling to the end of favourites shows no bottom spinner and the count stays at the 40
        // stored.
        assertEquals(View.GONE, page.getView().findViewById(R.id.progessbar_bottom).getVisibility());
        assertEquals(40, count(list(page)));
    }

    @Test
    public void favouriteToggleAddsAndTheFavouritesPageRemovesIt() throws Exception {
        Fragment tabs = new GifTrendingFragment();
        host.show(tabs);
        TabLayout tabLayout = tabs.getView().findViewById(R.id.tabLayout);
        // The Favourites tab is at index 2, the same index the pager uses for that page.
        assertEquals("Favourites", tabLayout.getTabAt(2).getText().toString());
        ViewPager pager = tabs.getView().findViewById(R.id.viewPager);
        // Waits for the "gif" page to be created and for its first page of 50 rows.
        waitFor(() -> page(tabs, "gif") != null && count(list(page(tabs, "gif"))) == 50);
        RecyclerView gifs = list(page(tabs, "gif"));
        View button = row(gifs, 0).findViewById(R.id.favourite);
        assertEquals("Favourite", ((TextView) button).getText().toString());
        // The toggle stores id gif01happy in the favourites table and relabels the button
        // "Unfavourite".
        button.performClick();
        assertTrue(new Dbhelp(context).CheckIsInFavoriteOrNot("gif01happy"));
        assertEquals("Unfavourite", text(row(gifs, 0), R.id.favourite));

        // The favourites page then lists just the one item and hides the oops view.
        pager.setCurrentItem(2);
        Fragment page = page(tabs, "favorite");
        RecyclerView favourites = list(page);
        assertEquals(1, count(favourites));
        assertEquals(View.GONE, page.getView().findViewById(R.id.oops).getVisibility());
        // On the favourites page the same button removes both the table entry and the row, and
        // once empty the oops view appears.
        row(favourites, 0).findViewById(R.id.favourite).performClick();
        assertFalse(new Dbhelp(context).CheckIsInFavoriteOrNot("gif01happy"));
        assertEquals(0, count(favourites));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.oops).getVisibility());
    }

    @Test
    public void rowShareStartsAChooserForTheDownloadedFileAndWhatsAppTargetsIt() throws Exception {
        RecyclerView list = list(show(new TrendingFragment(), "gif"));
        waitFor(() -> count(list) == 50);
        // Sharing row 1 saves gif02love into files/DownloadGifs and opens a chooser around it.
        row(list, 1).findViewById(R.id.share).performClick();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's provider authority and its "files" path
        // root.
        assertEquals("content://com.syvarix.gif.provider/files/DownloadGifs/gif02love.gif", uri.toString());
        assertTrue(new File(context.getFilesDir(), "DownloadGifs/gif02love.gif").length() > 0);

        row(list, 1).findViewById(R.id.whatsapp).performClick();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent whatsApp = shadowOf(host).getNextStartedActivity();
        // The WhatsApp button sends an intent aimed at package com.whatsapp carrying the same URI.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(uri, whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void categoryTapOpensItsSearchAndSearchListsMatchesOrOops() throws Exception {
        // The fragment's root view is the ListView itself; its "unused" Type argument plays no
        // part here.
        ListView categories = (ListView) show(new CategoryFragment(), "unused").getView();
        assertEquals(8, categories.getAdapter().getCount());
        // Item 0 opens GIFSeach with from "category" and type "Happy".
        categories.performItemClick(null, 0, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(GIFSeach.class.getName(), intent.getComponent().getClassName());
        assertEquals("category", intent.getStringExtra("from"));
        assertEquals("Happy", intent.getStringExtra("type"));

        GIFSeach search = Robolectric.buildActivity(GIFSeach.class, intent).setup().get();
        // The toolbar title is the searched type.
        assertEquals("Happy", search.getSupportActionBar().getTitle().toString());
        RecyclerView results = search.findViewById(R.id.news_list);
        waitFor(() -> count(results) == 8);
        for (int i = 0; i < 8; i++) {
            assertTrue(text(row(results, i), R.id.title).startsWith("Happy"));
        }

        // Reuses the intent with a type that matches nothing and marks it as opened from a
        // notification.
        intent.putExtra("type", "nothing-matches").putExtra("isNotification", "true");
        GIFSeach none = Robolectric.buildActivity(GIFSeach.class, intent).setup().get();
        waitFor(() -> none.findViewById(R.id.oops).getVisibility() == View.VISIBLE);
        // No matches leave the adapter unset.
        assertNull(((RecyclerView) none.findViewById(R.id.news_list)).getAdapter());
        // Back from a search opened by a notification starts MainActivityAdavance and finishes
        // this screen.
        none.onBackPressed();
        assertEquals("com.syvarix.gif.MainActivityAdavance", shadowOf(none).getNextStartedActivity().getComponent().getClassName());
        assertTrue(none.isFinishing());
    }

    @Test
    public void deviceGifsListsTheGifFilesUnderFilesAndOnlyThose() throws Exception {
        File files = context.getFilesDir();
        // Three .gif files at the top and in two subfolders, plus a .txt and a .png, all holding
        // GIF bytes from GiphyServer.gif, so only the file name can decide what is listed.
        for (String name : new String[]{"top.gif", "AnimatedGifs/made.gif", "DownloadGifs/got.gif", "note.txt", "PhotoEditor/photo.png"}) {
            File file = new File(files, name);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(GiphyServer.gif(0xFF0000));
            }
        }
        // Only read permission is granted before the device list is shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = list(show(new TrendingFragment(), "device_gif"));
        // Waits for rows and for the first row's image to be set.
        waitFor(() -> count(list) > 0 && ((ImageView) row(list, 0).findViewById(R.id.gif_image)).getDrawable() != null);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < count(list); i++) {
            names.add(text(row(list, i), R.id.title));
        }
        // Only the .gif files appear, named by file name whatever their folder.
        assertEquals(new HashSet<>(Arrays.asList("top.gif", "made.gif", "got.gif")), names);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete).getVisibility());

        row(list, 0).findViewById(R.id.share).performClick();
        Intent shared = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI is a provider URI under files ending in the row's file name.
        assertTrue(uri.toString().startsWith("content://com.syvarix.gif.provider/files/"));
        assertTrue(uri.toString().endsWith("/" + text(row(list, 0), R.id.title)));
    }
}

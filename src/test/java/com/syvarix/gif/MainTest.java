/*
 * Launches MainActivityAdavance and checks its bottom navigation, back handling and options menu,
 * a version prompt fed by the JSON file named in the "firebase.database.file" system property, and
 * a rate prompt driven by the APP_RATER preferences. The last test starts
 * MyFirebaseMessagingService with given extras and reads the notifications it posts. Every test
 * starts GiphyServer, clears TrendingFragment.fileList and grants both storage permissions first.
 */
package com.syvarix.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.syvarix.gif.Utils.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import giphy.GiphyServer;

public class MainTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GiphyServer.start();
        TrendingFragment.fileList.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static MainActivityAdavance launch() {
        MainActivityAdavance activity = Robolectric.setupActivity(MainActivityAdavance.class);
        // Idles the main looper so fragment transactions and posted work finish before the test
        // looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment shown(MainActivityAdavance activity) {
        // The fragment currently held in the R.id.rv container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rv);
    }

    @Test
    public void launchShowsTheTrendingTabWithTheStandInsGifs() throws Exception {
        MainActivityAdavance activity = launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(R.id.trend, ((BottomNavigationView) activity.findViewById(R.id.nm_bottom)).getSelectedItemId());
        assertTrue(shown(activity) instanceof GifTrendingFragment);
        RecyclerView list = activity.findViewById(R.id.news_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 50);
        assertEquals("Happy party 1", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void eachNavigationItemOpensItsScreen() {
        MainActivityAdavance activity = launch();
        BottomNavigationView navigation = activity.findViewById(R.id.nm_bottom);
        // Each item pairs with the screen at the same index; the favorite item shows
        // PhotoEditorFragment.
        int[] items = {R.id.add, R.id.catagories, R.id.gif, R.id.favorite};
        Class<?>[] screens = {CreateGifFragment.class, CategoryFragment.class, TrendingFragment.class, PhotoEditorFragment.class};
        for (int i = 0; i < items.length; i++) {
            navigation.setSelectedItemId(items[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], shown(activity).getClass());
        }
        navigation.setSelectedItemId(R.id.gif);
        shadowOf(Looper.getMainLooper()).idle();
        // The gif item's TrendingFragment lists files, with Type device_gif.
        assertEquals("device_gif", shown(activity).getArguments().getString("Type"));
    }

    @Test
    public void versionCheckPromptsForAnyVersionBut19() throws Exception {
        launch();
        // With no version file property set, launching shows no prompt.
        assertNull(shownDialog());

        File data = File.createTempFile("firebase", ".json");
        // While set, the app reads "gif_version" from this file.
        System.setProperty("firebase.database.file", data.getPath());
        try {
            // A missing or non-numeric node is no version: nothing prompts.
            for (String json : new String[]{"{}", "{\"gif_version\": \"new\"}"}) {
                Files.write(data.toPath(), json.getBytes());
                launch();
                assertNull(shownDialog());
            }
            // 2.0 is numeric and differs from 19, so a prompt is expected for it.
            Files.write(data.toPath(), "{\"gif_version\": 2.0}".getBytes());
            // A screen destroyed before the value arrives no longer listens.
            Robolectric.buildActivity(MainActivityAdavance.class).create().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shownDialog());
            launch();
        } finally {
            // Cleared in finally so other tests launch without a version file.
            System.clearProperty("firebase.database.file");
        }
        Dialog dialog = shownDialog();
        // The message quotes the version as read, decimal included.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("latest version 2.0 "));
    }

    @Test
    public void ratePromptComesOnThe11thLaunchAfter3DaysUntilNever() {
        SharedPreferences prefs = context.getSharedPreferences("APP_RATER", 0);
        long day = 24 * 60 * 60 * 1000L;
        // 10 launches, but the last prompt was only 2 days ago, so no prompt.
        prefs.edit().putInt("LAUNCHES", 10).putLong("LAST_PROMPT", System.currentTimeMillis() - 2 * day).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Starting from 9, the first launch brings the count to 10 with no prompt and the next,
        // the 11th, prompts.
        prefs.edit().putInt("LAUNCHES", 9).putLong("LAST_PROMPT", System.currentTimeMillis() - 4 * day).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.rate_title), shadowOf(prompt).getTitle().toString());
        // After the negative button, even 20 launches and a LAST_PROMPT far in the past bring no
        // prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reset so the null check below sees only dialogs from the next launch.
        ShadowAlertDialog.reset();
        prefs.edit().putInt("LAUNCHES", 20).putLong("LAST_PROMPT", 1).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backTwiceWithin3SecondsExits() {
        MainActivityAdavance activity = launch();
        activity.onBackPressed();
        assertEquals("Press back again to exit the app", ShadowToast.getTextOfLatestToast());
        // Idling 3 s lets the exit window pass, so the next press only warns again and the one
        // right after it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuRatesAndSharesTheApp() {
        MainActivityAdavance activity = launch();
        String link = activity.getString(R.string.app_link);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rate_us));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(link, rate.getDataString());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share_app));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
        // Items the menu does not handle return false.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.trend)));
    }

    private ShadowNotificationManager push(String... extras) {
        Intent intent = new Intent(context, MyFirebaseMessagingService.class);
        // Extras are key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Starts the service directly with the extras in its intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        // A "news" msgType posts nothing.
        assertEquals(0, push("msgType", "news", "message", "ignored").size());
        // A category message posts notification 1, whose intent opens GIFSeach with the position
        // value as type and isNotification "true".
        Notification category = push("msgType", "category", "position", "Cats", "message", "New cat GIFs").getNotification(1);
        Intent search = shadowOf(category.contentIntent).getSavedIntent();
        assertEquals(GIFSeach.class.getName(), search.getComponent().getClassName());
        assertEquals("Cats", search.getStringExtra("type"));
        assertEquals("true", search.getStringExtra("isNotification"));

        // A message without msgType posts notification 0, which opens the main screen.
        Intent main = shadowOf(push("message", "Hello").getNotification(0).contentIntent).getSavedIntent();
        assertEquals(MainActivityAdavance.class.getName(), main.getComponent().getClassName());
    }
}

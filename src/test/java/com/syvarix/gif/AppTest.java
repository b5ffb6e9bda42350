package com.syvarix.gif;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs each test in the app as the manifest builds it (ApplicationControl first); clears the
 * Firebase apps that ApplicationControl makes and FileProvider's cache, since the sandbox keeps
 * static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Stands in for the main screen around one tab: its layout, the toolbar as the support action
     * bar, and the tab's fragment in R.id.rv. It keeps the action mode that a tab starts.
     */
    public static class Host extends AppCompatActivity {
        /**
         * The newest action mode still running, or null.
         */
        ActionMode mode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main_advance);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        /** Shows fragment in R.id.rv in place of what was there. */
        void show(Fragment fragment) {
            // commitNow makes the fragment's view exist when show returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.rv, fragment).commitNow();
        }

        @Override
        public void onSupportActionModeStarted(ActionMode started) {
            mode = started;
        }

        @Override
        public void onSupportActionModeFinished(ActionMode finished) {
            // Cleared only when the stored mode ends, so an ending older mode leaves a newer one
            // in place.
            if (mode == finished) mode = null;
        }
    }

    /** A started Host showing fragment. */
    static ActivityController<Host> host(Fragment fragment) {
        // setup runs the activity through create, start and resume.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.get().show(fragment);
        return controller;
    }

    @After
    public void clearStaticState() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // FileProvider keeps the paths of the first test's files folder; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field reached by reflection, so its name must match
        // FileProvider's own.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Waits for the app's background work (AsyncTask, the Giphy SDK) while running the main looper. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 tries with 10 ms pauses, about ten seconds plus the time spent idling.
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper runs posted callbacks, such as AsyncTask results and Giphy
            // SDK completions.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The latest dialog that is showing and is not a progress dialog, or null. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Progress dialogs are skipped so that only message dialogs count.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}

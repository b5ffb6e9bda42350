package com.syvarix.gif;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    @After
    public void clearStaticState() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // FileProvider keeps the paths of the first test's files folder; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Waits for the app's background work (AsyncTask, the Giphy SDK) while running the main looper. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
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
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }
}

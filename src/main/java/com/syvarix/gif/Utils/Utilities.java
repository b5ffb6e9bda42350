/*
 * Static helpers shared by several screens: a connectivity check, an install-source check, a
 * simple message dialog, a storage permission check and request, sharing a GIF URI to a named app,
 * and the main options menu handler. Two public static fields carry app-wide state from one screen
 * to another.
 */
package com.syvarix.gif.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvarix.gif.R;

public class Utilities {

    /** Counts screens opened and back presses; every fifth one may show an interstitial. */
    public static int fullAdCount = 0;
    /** Set when a GIF has been made, so the Create tab reloads its list. */
    public static boolean isRefresh = false;

    public static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when there is no default network, which gives false
        // here.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True only when the Play Store installed the app; ads are shown only then. */
    public static boolean isStoreVersion(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // equals is called on the constant, so a null installer (an app not installed through a
        // store) gives false rather than throwing.
        return "com.android.vending".equals(installer);
    }

    public static void showNotificationMessage(String title, String message, Context context, int iconRes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null);
        // 0 means no icon, since it is never a valid resource id; the only button is OK, which
        // just dismisses the dialog.
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        builder.show();
    }

    public static boolean checkingPermissionsGrantedOrNot(Activity activity) {
        // Before API 23, permissions are granted at install, so nothing has to be checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Both read and write storage permissions must be granted for true.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestMultiplePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 502);
    }

    public static void shareWithWhatsApp(Activity activity, Uri fileUri) {
        shareWithApp(activity, fileUri, "com.whatsapp", "WhatsApp is not installed");
    }

    public static void shareWithFacebook(Activity activity, Uri fileUri) {
        shareWithApp(activity, fileUri, "com.facebook.katana", "Facebook is not installed");
    }

    /**
     * setPackage limits the intent to one app; when that app is missing, startActivity throws
     * ActivityNotFoundException, which is caught to show the message instead.
     */
    private static void shareWithApp(Activity activity, Uri fileUri, String packageName, String missing) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/gif");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The flag lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, missing, Toast.LENGTH_SHORT).show();
        }
    }

    /** Handles the main screen's options menu; false for an item it does not know. */
    public static boolean onOptionMainMenusClick(MenuItem item, Activity activity) {
        // The same app_link string is opened for Rate Us and sent as text for Share App.
        String link = activity.getString(R.string.app_link);
        if (item.getItemId() == R.id.rate_us) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return true;
        } else if (item.getItemId() == R.id.share_app) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            activity.startActivity(Intent.createChooser(intent, "Share app"));
            return true;
        }
        return false;
    }
}

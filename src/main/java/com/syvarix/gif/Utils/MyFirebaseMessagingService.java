/*
 * Turns Firebase data messages into system notifications. onMessageReceived reads the data map and
 * takes one of two paths: a "category" message, or a plain message that only has "message". It
 * drops every other payload. sendNotification builds a PendingIntent for the search screen or the
 * main screen, creates the notification channel once on Android 8 and later, and posts the
 * notification.
 */
package com.syvarix.gif.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syvarix.gif.GIFSeach;
import com.syvarix.gif.MainActivityAdavance;
import com.syvarix.gif.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static int mCount = 0;

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // A refreshed token is only logged here.
        Log.i("Tag", token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getData());
        String title = "", message = "", type = "";
        // msgType wins over every other key: {msgType:"promo", message:"hi"} produces no
        // notification even though "message" is present.
        if (remoteMessage.getData().get("msgType") != null) {
            String msgType = remoteMessage.getData().get("msgType");
            if (msgType.equalsIgnoreCase("category")) {
                type = "category";
                // The "position" value becomes the notification title, and sendNotification also
                // passes it to the search screen as the "type" extra.
                title = remoteMessage.getData().get("position");
                message = remoteMessage.getData().get("message");
            } else {
                return;
            }
        } else if (remoteMessage.getData().get("message") != null) {
            type = "";
            title = getResources().getString(R.string.app_name);
            message = remoteMessage.getData().get("message");
        } else {
            return;
        }
        sendNotification(type, title, message);
    }

    private void sendNotification(String type, String title, String message) {
        Intent notificationIntent;
        PendingIntent pendingIntent = null;
        // The notification id is 1 for category messages and 0 otherwise, so each new notification
        // of a kind replaces the one already showing.
        int id = 0;

        // The plain path sets type to "", so it goes to the else branch.
        if (type.equalsIgnoreCase("category")) {
            notificationIntent = new Intent(this, GIFSeach.class);
            notificationIntent.putExtra("from", "category");
            notificationIntent.putExtra("isNotification", "true");
            notificationIntent.putExtra("type", title);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            id = 1;
            // Android 12 and later require an explicit mutability flag. With FLAG_UPDATE_CURRENT
            // and fixed request code 1, a newer category message replaces the extras, so tapping
            // an older notification opens the newest category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            notificationIntent = new Intent(this, MainActivityAdavance.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }

        NotificationCompat.Builder notificationBuilder = null;
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ID_PUSH = "my_package_channel_2";
            NotificationChannel mChannel;

            // check manager for existing channel
            if (notificationManager.getNotificationChannel(ID_PUSH) == null) {
                mChannel = new NotificationChannel(
                        ID_PUSH, "my_package_channel2",
                        NotificationManager.IMPORTANCE_HIGH);

                mChannel.setDescription("my_package_first_channel2");
                mChannel.enableVibration(true);
                // The pattern alternates off and on durations in milliseconds: wait 100, vibrate
                // 200, wait 300, and so on.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, ID_PUSH);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_name);
        notificationBuilder.setLargeIcon(bitmap);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        // Tapping the notification removes it.
        notificationBuilder.setAutoCancel(true);

        // Shows the full message text when the notification is expanded.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // Used below Android 8; from Android 8 on, the channel's settings decide the sound.
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(id, notificationBuilder.build());
    }
}

/*
 * Handles Firebase Cloud Messaging callbacks in two ways: each new registration token is kept in
 * private shared preferences until other code reads it, and each incoming message with a title or
 * body becomes a high-priority notification that opens MainActivity. getPendingToken and
 * clearPendingToken are static so any caller holding a Context can read and then remove the stored
 * token. On a null context or a preferences error they return an empty string or do nothing, and
 * they log instead of throwing. A "link" value from the message data is passed to MainActivity as
 * an intent extra.
 */
package com.veltanix.erp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TrustERP-FCM";
    private static final String CHANNEL_ID = "FCM_NOTIFY_CHANNEL";
    private static final String PREFS_NAME = "TrustERP_FCM";

    // 🔑 مفتاح ثابت لا يتغير
    private static final String KEY_FCM_TOKEN = "pending_fcm_token";

    /**
     * Null, empty or whitespace-only tokens are never stored, and a later token overwrites the
     * earlier one under the same key.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New FCM Token received");

        if (token == null || token.trim().isEmpty()) {
            Log.w(TAG, "Received empty FCM token");
            return;
        }

        savePendingToken(token);
    }

    /**
     * apply() writes in the background, so the catch only covers errors raised while getting or
     * editing the preferences, not a later failed write.
     */
    private void savePendingToken(String token) {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_FCM_TOKEN, token)
                    .apply();

            Log.d(TAG, "New FCM token saved locally for registration");

        } catch (Exception e) {
            Log.e(TAG, "Unable to save pending FCM token", e);
        }
    }

    /**
     * Callers should test for an empty string, not null: it comes back when nothing is stored, the
     * context is null or reading fails, and a stored token is trimmed on read.
     */
    public static String getPendingToken(Context context) {
        if (context == null) return "";

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String token = prefs.getString(KEY_FCM_TOKEN, "");
            return token == null ? "" : token.trim();

        } catch (Exception e) {
            Log.e(TAG, "Unable to read pending FCM token", e);
            return "";
        }
    }

    public static void clearPendingToken(Context context) {
        if (context == null) return;

        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit()
                    .remove(KEY_FCM_TOKEN)
                    .apply();

            Log.d(TAG, "Pending FCM token cleared");

        } catch (Exception e) {
            Log.e(TAG, "Unable to clear pending FCM token", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Notification received");

        String title = null;
        String body = null;
        String link = null;

        // Values from the notification payload win, and data fields only fill in what is missing.
        // For example, a notification title "A" with data title "B" and data body "x" gives title
        // "A" and body "x".
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        if (!remoteMessage.getData().isEmpty()) {
            if (title == null) title = remoteMessage.getData().get("title");
            if (body == null) body = remoteMessage.getData().get("body");
            link = remoteMessage.getData().get("link");
        }

        // A message with neither a title nor a body is dropped without any notification.
        if (title != null || body != null) {
            showNotification(title, body, link);
        }
    }

    private void showNotification(String title, String body, String link) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (manager == null) return;

        // The channel is created before every notification on API 26 and later; creating it again
        // with the same id does not reset settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch =
                    new NotificationChannel(
                            CHANNEL_ID,
                            "Trust ERP Notifications",
                            NotificationManager.IMPORTANCE_HIGH
                    );
            ch.setDescription("Notifications from Trust ERP");
            manager.createNotificationChannel(ch);
        }

        Intent intent = new Intent(this, MainActivity.class);

        if (link != null && !link.trim().isEmpty()) {
            intent.putExtra("link", link.trim());
        }

        // If MainActivity is already on top, it receives this intent through onNewIntent instead
        // of starting a new instance.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // The mask keeps the low 28 bits, so the id is never negative (0 to 268435455). Two
        // notifications in the same millisecond share an id, and the second replaces the first.
        int id = (int) (System.currentTimeMillis() & 0xfffffff);

        // The notification's id is the request code, so each notification keeps its own
        // PendingIntent and link. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        this,
                        id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE
                );

        // A missing title shows "Trust ERP", and a missing body shows as empty text in both the
        // collapsed and the expanded style.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.logo)
                        .setContentTitle(title != null ? title : "Trust ERP")
                        .setContentText(body != null ? body : "")
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(body != null ? body : "")
                        );

        manager.notify(id, builder.build());
    }
}

/*
 * Manages notifications: it keeps an increasing notification ID in SharedPreferences, registers
 * two channels, and posts either a finished notification or a progress-bar notification. Both show
 * methods post on PROGRESS_CHANNEL_ID, so createDownloadChannel must have run first on Android 8
 * and later, where a notification on an unregistered channel is not shown. SERVICE_CHANNEL_ID is
 * public, and nothing in this class posts on it.
 */
package ibc.mobile.sport.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Shared by createDownloadChannel and both show methods; notifications only reach the
     * registered channel while these IDs match.
     */
    private static final String PROGRESS_CHANNEL_ID = "channel_progress";
    public static final String SERVICE_CHANNEL_ID = "channel_service";

    private static final String PREFS_NAME = "NotifPreferences";
    private static final String KEY_NOTIFICATION_ID_COUNTER = "notification_id_counter";

    /**
     * Reads the stored counter (0 when absent), then saves and returns the counter plus one, so
     * the first call returns 1 and the next returns 2, and the sequence continues after a restart.
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * second call made right away already sees the new value.
     */
    public static int getNextNotificationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int currentId = prefs.getInt(KEY_NOTIFICATION_ID_COUNTER, 0);
        // At Integer.MAX_VALUE this addition wraps to Integer.MIN_VALUE.
        int nextId = currentId + 1; // Incrementa el ID

        // Guarda el nuevo ID
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_NOTIFICATION_ID_COUNTER, nextId);
        editor.apply();

        return nextId;
    }

    /**
     * Calling this again with the same ID does not create a second channel; Android keeps the
     * existing channel and the user's settings for it, while its name and description can be
     * updated.
     */
    public static void createDownloadChannel(Context context ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Mi canal de notificaciones";
        String description = "Canal para notificaciones de progreso";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(PROGRESS_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    public static void createServiceChannel(Context context) {
        // Create the NotificationChannel
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Foreground Service Channel";
        String description = "Canal de notificaciones del Service";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // A null sound plus disabled lights and vibration keep posts on this channel quiet, even
        // at default importance.
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }

    public static void showNotif(Context context, int notifId, String title, String text) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download_done) // Icono de descarga completada
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Mostrar la notificación
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Posting again with the same notifId replaces the notification already shown under that
        // ID, so a progress notification can be turned into this finished one by reusing its ID.
        notificationManager.notify(notifId, notificationBuilder.build());
    }

    public static void showProgressNotif(Context context, int notifId, String title, String text, int progress) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, PROGRESS_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(100, progress, false) // Progreso de descarga
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true); // Evitar alertas repetidas

        // Mostrar la notificación
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.notify(notifId, notificationBuilder.build());
    }

}

/*
 * Offers a static helper that posts a status notification on the channel defined by the Firebase
 * messaging service; the service itself cannot be bound.
 */
package net.norrelia.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import net.norrelia.app.R;
import net.norrelia.app.fcm.MyFirebaseMessagingService;
import net.norrelia.app.utils.NotificationID;

public class HeartbeatService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so this service can only be started.
        return null;
    }

    /**
     * Posts a notification about the service's state; a null intent opens nothing.
     */
    public static void generateServiceStatusForegroundNotification(Context context, String title, String description, PendingIntent contentIntent) {
        // The channel has to exist before posting, because from Android 8 a notification on an
        // unknown channel is not shown.
        MyFirebaseMessagingService.createNotificationChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyFirebaseMessagingService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id from NotificationID decides replacement: posting with an id already on screen
        // updates that notification instead of adding one.
        notificationManager.notify(NotificationID.getID(), builder.build());
    }
}

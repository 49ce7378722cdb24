/*
 * Receives Firebase Cloud Messaging pushes and turns their notification payload into a system
 * notification that opens MainActivity when tapped. onCreate registers three channels on Android
 * 8.0 and up. onMessageReceived downloads any attached image, then hands the title, body, channel
 * id and picture to showNotification. Messages without a notification payload show nothing.
 */
package com.weldevia.autovumobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AutoVuFirebaseMessagingService extends FirebaseMessagingService {

    private static final String JOB_NOTIFICATIONS_CHANNEL_ID = "jobs_channel";
    private static final String TASK_NOTIFICATIONS_CHANNEL_ID = "tasks_channel";
    private static final String MISC_NOTIFICATIONS_CHANNEL_ID = "misc_channel";

    @Override
    public void onCreate() {
        super.onCreate();

        // Create notification channels.  Below API 26 notification channels are not handled,
        // so this is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description, so
            // this can run each time the service is created.
            NotificationManager notifier = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
            if (notifier != null) {
                NotificationChannel jobChannel = new NotificationChannel(JOB_NOTIFICATIONS_CHANNEL_ID, "Job notifications", NotificationManager.IMPORTANCE_DEFAULT);
                jobChannel.setDescription("Notifications of new jobs that the user has been assigned.");
                notifier.createNotificationChannel(jobChannel);

                NotificationChannel taskChannel = new NotificationChannel(TASK_NOTIFICATIONS_CHANNEL_ID, "Task notifications", NotificationManager.IMPORTANCE_DEFAULT);
                taskChannel.setDescription("Notifications of new tasks that the user has been assigned.");
                notifier.createNotificationChannel(taskChannel);

                NotificationChannel miscChannel = new NotificationChannel(MISC_NOTIFICATIONS_CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT);
                miscChannel.setDescription("Other notifications.");
                notifier.createNotificationChannel(miscChannel);
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Beyond the base call, the new token is only logged here.
        super.onNewToken(token);

        // Called when a new FCM registration token has been issued.
        Log.i("AutoVuFirebaseMessagingService", "FCM token received.");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {

            Bitmap bigPicture = null;
            if (notification.getImageUrl() != null) {
                // The image is read from its URL before the notification is built. On an I/O error
                // the picture stays null and the notification is shown without it.
                try (InputStream imageStream = new URL(notification.getImageUrl().toString()).openStream()) {
                    bigPicture = BitmapFactory.decodeStream(imageStream);
                } catch (IOException e) {
                    Log.e("AutoVuFirebaseMessagingService", e.getMessage(), e);
                }
            }

            Context context = getApplicationContext();
            // The message may carry no channel id; in that case showNotification uses the misc
            // channel on Android 8.0 and up.
            showNotification(context, notification.getChannelId(), notification.getTitle(), notification.getBody(), bigPicture);
        }
    }

    private void showNotification(@NonNull Context context, @Nullable String channelId, @Nullable String title, @Nullable String text, @Nullable Bitmap picture) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notify = new Notification.Builder(context);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK together with CLEAR_TASK makes a tap start MainActivity in a fresh task,
        // dropping any activities that were already open.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and an identical intent mean every notification shares the same
        // PendingIntent.
        PendingIntent appIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Clears every notification this app is showing, so only the newest message stays visible.
        notificationManager.cancelAll();

        notify.setContentIntent(appIntent);
        notify.setSmallIcon(R.drawable.ic_av_newjob_added);
        notify.setContentTitle(title).setContentText(text);

        if (picture != null)
        {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle();
            // A null big large icon hides the large icon while the picture is expanded, so the
            // picture appears as a large icon only in the collapsed view.
            style.bigPicture(picture).bigLargeIcon((Bitmap) null);
            notify.setLargeIcon(picture).setStyle(style);
        }

        notify.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notify.setChannelId(channelId == null ? MISC_NOTIFICATIONS_CHANNEL_ID : channelId);

        // The id is the current time cut down to an int, so each notification gets a new id rather
        // than replacing an earlier one.
        notificationManager.notify((int)System.currentTimeMillis(), notify.build());
    }
}

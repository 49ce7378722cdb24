/*
 * Drives the app's Firebase messaging service under Robolectric with hand-built RemoteMessage
 * objects, then checks what the shadow NotificationManager recorded. The picture test serves a
 * generated PNG from a JDK HttpServer and stops the server in a finally block right after
 * onMessageReceived returns, so the service must fetch the image before returning. The test then
 * fires the notification's content intent and builds MainActivity from the started intent to check
 * the sign-in screen and its permission request. The second test covers a data-only message and an
 * image that cannot be fetched.
 */
package com.weldevia.autovumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class PushNotificationTest extends ServerTestBase {

    /**
     * A message as the Firebase SDK hands it over; a null title makes it data-only.
     */
    private static RemoteMessage message(String title, String channel, String imageUrl) {
        // JobID goes on every message; the notification keys are added only when a title is given.
        Bundle bundle = new Bundle();
        bundle.putString("JobID", "4001");
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", "Body of " + title);
            // A null channel or image is still put, and the second test shows which channel the
            // service falls back to.
            bundle.putString("gcm.n.android_channel_id", channel);
            bundle.putString("gcm.n.image", imageUrl);
        }
        return new RemoteMessage(bundle);
    }

    private ShadowNotificationManager notifications() {
        // Robolectric's shadow keeps every posted notification and every created channel, so tests
        // read both back from here.
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    @Test
    public void pushWithPictureIsShownAndOpensTheAppInAFreshTask() throws Exception {
        // The base class deletes every FirebaseApp after each test, so this shows the application
        // creates one again at startup.
        assertFalse(FirebaseApp.getApps(app()).isEmpty());
        // On a device the messages arrive as this broadcast, which the app must receive.
        assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", app().getPackageManager()
                .queryBroadcastReceivers(new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .setPackage(app().getPackageName()), 0).get(0).activityInfo.name);
        // A blank 40 by 20 RGB image is encoded once in memory; the handler sends these bytes with
        // their length as the response size.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 asks the system for a free port, read back with getAddress().getPort() to build
        // the image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/job.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            AutoVuFirebaseMessagingService service = Robolectric.setupService(AutoVuFirebaseMessagingService.class);
            // The channels exist as soon as the service is set up, before any message arrives.
            assertEquals(3, notifications().getNotificationChannels().size());
            service.onMessageReceived(message("New job", "jobs_channel",
                    "http://127.0.0.1:" + images.getAddress().getPort() + "/job.png"));
        } finally {
            // With a delay of 0 the server stops at once, which is why the picture must already be
            // loaded.
            images.stop(0);
        }
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("jobs_channel", notification.getChannelId());
        assertEquals("New job", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body of New job", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_av_newjob_added, notification.getSmallIcon().getResId());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Sending the pending intent acts like a tap, and the application's shadow records the
        // activity it starts.
        notification.contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Exactly these two flags and no others: the app opens in a new task and clears any
        // earlier one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
        // This overrides the grant the base class makes before each test, so the sign-in screen
        // has to request the permission.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_form).getVisibility());
        // From API 33 notifications show only with this permission; the sign-in screen asks for it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pushWithoutChannelGoesToMiscAndDataOnlyPushShowsNothing() {
        AutoVuFirebaseMessagingService service = Robolectric.setupService(AutoVuFirebaseMessagingService.class);
        // A message without a title must post nothing.
        service.onMessageReceived(message(null, null, null));
        assertTrue(notifications().getAllNotifications().isEmpty());

        // An image that does not load only drops the picture.
        service.onMessageReceived(message("Notice", null, "http://127.0.0.1:1/none.png"));
        Notification notification = notifications().getAllNotifications().get(0);
        // No channel was given, so the notification goes to misc_channel.
        assertEquals("misc_channel", notification.getChannelId());
        // The failed download leaves no picture, but the notification is still posted.
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}

/*
 * Checks how MessageReceivingService turns FCM messages into notifications. Each test creates the
 * service through Robolectric and reads posted notifications from the shadow NotificationManager.
 * deliver packs alternating keys and values into one Bundle, hands it to onMessageReceived as a
 * RemoteMessage, and returns the notification posted under id 1337.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ymaa.acupressuremeridian.MainActivity;
import com.ymaa.acupressuremeridian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessageReceivingServiceTest {
    private MessageReceivingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.buildService(MessageReceivingService.class).create().get();
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    /** Delivers a message as FCM does, its keys and values in one bundle, and returns what was posted. */
    private Notification deliver(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, so an odd count makes the last key read past the end of the
        // array and throw.
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
        return notifications.getNotification(1337);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the string "null", so the assertion fails on a
        // value instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void createsTheChannelOnCreate() {
        NotificationChannel channel = service.getSystemService(NotificationManager.class)
                .getNotificationChannel("Acme_notification");
        assertEquals("Acme", channel.getName());
    }

    @Test
    public void showsAMessageAsANotification() {
        Notification notification = deliver("title", "Hello", "message", "World");
        assertEquals("Hello", text(notification, Notification.EXTRA_TITLE));
        assertEquals("World", text(notification, Notification.EXTRA_TEXT));
        assertEquals("Acme_notification", notification.getChannelId());
        assertEquals(R.drawable.notification_logo, notification.getSmallIcon().getResId());
        // The notification must have FLAG_AUTO_CANCEL set, and its content intent must target
        // MainActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fallsBackFromPayloadToDataToDefaults() {
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so RemoteMessage
        // exposes gcm.n.title and gcm.n.body. These must take precedence over the data keys title
        // and message.
        Notification payload = deliver("gcm.n.e", "1", "gcm.n.title", "Payload title", "gcm.n.body", "Payload body",
                "title", "Data title", "message", "Data message");
        assertEquals("Payload title", text(payload, Notification.EXTRA_TITLE));
        assertEquals("Payload body", text(payload, Notification.EXTRA_TEXT));

        Notification untitled = deliver("message", "Only a message");
        // With no title the expected text is "Acme", the same as the channel name.
        assertEquals("Acme", text(untitled, Notification.EXTRA_TITLE));

        Notification noMessage = deliver("title", "Title", "default", "Default text");
        // With no message key the text comes from the data key "default".
        assertEquals("Default text", text(noMessage, Notification.EXTRA_TEXT));
    }
}

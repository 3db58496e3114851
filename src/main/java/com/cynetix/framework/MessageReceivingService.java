/*
 * Handles Firebase Cloud Messaging for the app: each incoming message is shown as a notification
 * that opens MainActivity. When Firebase issues a new token, the token is registered with Amazon
 * SNS through AmazonHandler on a background task. onCreate creates the notification channel that
 * postNotification's builder refers to by CHANNEL_ID.
 */
package com.cynetix.framework;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amazonaws.AmazonClientException;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ymaa.acupressuremeridian.MainActivity;
import com.ymaa.acupressuremeridian.R;

import java.util.Map;

public class MessageReceivingService extends FirebaseMessagingService {


    static String CHANNEL_ID = "Acme_notification";
    static String TAG = "FirebaseMessageReceivingService";


    @Override
    public void onCreate()
    {
        // On Android O and later a notification needs an existing channel, so the channel is
        // created when the service starts, before any message is posted.
        createNotificationChannel();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Text is chosen in order: notification payload, then data "title" and "message", then the
        // app name for the title and data "default" for the body. For example, a data-only message
        // carrying just "default" shows the app name with that text, and the body can still end up
        // null.
        Map<String, String> data = remoteMessage.getData();
        Context context = getApplicationContext();
        String title = null;
        String body = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        }
        if (title == null)
            title = data.get("title");
        if (body == null)
            body = data.get("message");

        if (title == null)
            title = context.getResources().getString(R.string.app_name);
        if (body == null)
            body = data.get("default");

        Intent intent = new Intent(context, MainActivity.class);
        postNotification(intent, context, title, body);
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(TAG, "Refreshed token: " + token);
        register(token);
    }

    private void register(String token) {
        final Context context = getApplicationContext();
        // The SNS calls block on the network, so they run on an AsyncTask. Any
        // AmazonClientException is logged and swallowed, and this method does not retry a failed
        // registration.
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    Resources res = getResources();
                    // Both credentials pass through Utils.decodeString before AmazonHandler
                    // receives them.
                    String accessKey = Utils.decodeString("BLMHVABNTGLMQ0M5OWZH");
                    String secretKey = Utils.decodeString("[tUfJ:F4i6bYWs2,pkVmCbHsf4CEx:L4CXDBj2,m");
                    AmazonHandler handler = new AmazonHandler(context, accessKey, secretKey,
                            res.getString(R.string.aws_sns_application_arn), res.getStringArray(R.array.aws_sns_topic_arn));
                    handler.registerWithSNS(token);
                } catch (AmazonClientException exception) {
                    Log.i(TAG, exception.getMessage());
                }
                return true;

            }
        };
        task.execute(null, null, null);
    }

    private void postNotification(Intent intent, Context context, String title, String message)
    {

        Log.i(TAG, "sending notification, title: " + title + ", message: " + message);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so only the
        // newest notification's intent stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Because the id is fixed, each new message replaces the notification already shown
        // instead of adding another.
        notificationManager.notify(1337, builder.build());
    }

    private void createNotificationChannel() {

        // Channels exist only from API 26. Older versions skip this and rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            String description = "Acme message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

}

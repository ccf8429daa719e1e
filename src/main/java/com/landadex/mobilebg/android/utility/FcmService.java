/*
 * Receives Firebase Cloud Messaging registration tokens and push messages for the app's WebView
 * front end. Every token, whether fetched in the constructor or delivered through onNewToken, is
 * written by saveToken to the default shared preferences under "FCM_ID_VALUE". The page later
 * reads it back through JavaCustomScriptInterface.getMobileNotifications. Incoming messages are
 * turned into one JSON object and handed to the page's window.showPushNotification function in the
 * WebView of the fragment in MainActivity's drawer container. The Context used throughout is
 * MainActivity's static instance, captured when the service object is created. sendNotification
 * can instead post a system notification built from the message.
 */
package com.landadex.mobilebg.android.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.landadex.mobilebg.android.R;
import com.landadex.mobilebg.android.activity.MainActivity;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmService extends FirebaseMessagingService {

    /**
     * Captured once, when the service object is constructed; saveToken skips the write when this
     * is null, while onMessageReceived casts it to MainActivity and so needs it to be that
     * activity.
     */
    private final Context mContext = MainActivity.getInstance();

    public FcmService() {
        // Firebase must be initialized before FirebaseMessaging.getInstance() is used on the next
        // line.
        FirebaseApp.initializeApp(mContext);
        try {
            // The token fetch is asynchronous: the constructor returns at once and saveToken runs
            // later, from the listener.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // On failure nothing is stored; a token can still arrive later through
                            // onNewToken.
                            if (!task.isSuccessful()) {
                                Logcat.d("Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            Logcat.d("Constructor Refreshed token: " + token);
                            saveToken(token);
                        }
                    });
        }catch (Exception ex){
            Logcat.d("Fcm error : "+ex.getMessage());
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */

    @Override
    public void onNewToken(String token) {
        // Firebase calls this whenever the token changes; the new value overwrites the one stored
        // under the same key.
        Log.d("TAG", "OnNewToken Refreshed token: " + token);
        saveToken(token);
    }

    // Stores the token in the default shared preferences
    public void saveToken(String token){
        // A null token or missing context is silently ignored. commit writes synchronously, and
        // its boolean result is not checked.
        if (token != null && mContext != null) {
            SharedPreferences.Editor sharedEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            sharedEditor.putString("FCM_ID_VALUE", token);
            sharedEditor.commit();
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Logcat.d("From: " + remoteMessage.getFrom());

// Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logcat.d("Message data payload: " + remoteMessage.getData());
        }
// Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logcat.d("Message Notification Body: "  +remoteMessage.getNotification().getBody() );
        }

        // The fragment is looked up on the calling thread, before the UI hop, and the Runnable
        // captures that reference.
        final Fragment fragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.container_drawer_content);

        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    // getView() is null if the fragment has no view yet; only a null fragment is
                    // guarded above.
                    final WebView view = fragment.getView().findViewById(R.id.fragment_main_webview);

                    // Payload shape:
                    // {"notification":{"title","body","icon","image","tag"},"data":{...}}. The
                    // inner notification object stays {} when the message has no notification
                    // part.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject notification = new JSONObject();
                    try {
                        if (remoteMessage.getNotification() != null) {
                            notification.put("title",remoteMessage.getNotification().getTitle());
                            notification.put("body",remoteMessage.getNotification().getBody());
                            notification.put("icon",remoteMessage.getNotification().getIcon());
                            notification.put("image",remoteMessage.getNotification().getImageUrl());
                            notification.put("tag",remoteMessage.getNotification().getTag());
                        }
                        jsonObject.put("notification",notification);
                        // Each entry of the data map becomes a string property, and an empty map
                        // yields {}.
                        jsonObject.put("data",new JSONObject(remoteMessage.getData()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (view != null) {
                        // JSON text is valid JavaScript object-literal syntax, so the page
                        // receives an object, e.g.
                        // window.showPushNotification({"notification":{},"data":{"id":"5"}}).
                        view.evaluateJavascript("window.showPushNotification("+jsonObject.toString()+")",null);
                        Logcat.d("window.showPushNotification("+jsonObject.toString()+")");
                    }
                }
            }
        });

    }

    /**
     * Posts a system notification that opens MainActivity when tapped and carries the data payload
     * as extras.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Logcat.d("sendnotification");

// Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity by removing the activities above it in the
        // task, instead of stacking a new copy.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
// Creates the PendingIntent
        PendingIntent notifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_ONE_SHOT
                );

        // FLAG_ONE_SHOT on the PendingIntent above lets the tap intent fire only once.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "default" must match the channel created below for Android 8 and later.
        // The extras come from parsing the data map's toString text as JSON; a parse failure
        // passes null.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "default")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(notifyPendingIntent)
                        .setExtras(jsonStringToBundle(remoteMessage.getData().toString()));
        try {
            // The image is downloaded on the current thread. Only IOException is caught, so a
            // network failure just leaves the notification without a large icon.
            URL url = new URL(remoteMessage.getNotification().getImageUrl().toString());
            Bitmap image = BitmapFactory.decodeStream(url.openConnection().getInputStream());

            notificationBuilder = notificationBuilder.setLargeIcon(image);
        } catch (IOException e) {

            System.out.println(e);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Re-creating a channel with an existing id does not add
        // a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("default",
                    "default",

                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of piling
        // up.
        notificationManager.notify(/*notification id*/0, notificationBuilder.build());
    }

    /**
     * Malformed text yields null rather than an exception.
     */
    private static Bundle jsonStringToBundle(String jsonString) {
        try {
            JSONObject json = toJsonObject(jsonString);
            return jsonToBundle(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject toJsonObject(String jsonString) throws JSONException {
        return new JSONObject(jsonString);
    }

    /**
     * Every value is stored as a string. getString turns numbers and booleans into their text and
     * nested objects into their JSON text, e.g. {"n":5} gives the extra "n" with the value "5".
     */
    private static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            bundle.putString(key, json.getString(key));
        }

        return bundle;
    }
}

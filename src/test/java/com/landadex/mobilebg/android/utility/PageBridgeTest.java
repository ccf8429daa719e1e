/*
 * Robolectric tests of the app's two bridges. FcmService is driven as Firebase would drive it, and
 * its effects are read back through JavaCustomScriptInterface or the WebView's last evaluated
 * script. JavaCustomScriptInterface is called as the page would call it, and the intents it
 * starts, or the exit it makes, are checked. A fresh activity and bridge are built before each
 * test.
 */
package com.landadex.mobilebg.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.landadex.mobilebg.android.R;
import com.landadex.mobilebg.android.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

/** Firebase's calls into FcmService and the page's calls into JavaCustomScriptInterface. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private MainActivity activity;
    private JavaCustomScriptInterface page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new JavaCustomScriptInterface(activity);
    }

    @Test
    public void newTokenReachesPage() throws Exception {
        // Until a token has arrived, the page gets an empty string rather than JSON.
        assertEquals("", page.getMobileNotifications());

        // The service and the bridge are separate objects, so the registration must be stored
        // somewhere both can reach, not held in the service.
        Robolectric.setupService(FcmService.class).onNewToken("token-1");
        JSONObject registration = new JSONObject(page.getMobileNotifications());
        assertEquals("token-1", registration.getString("token"));
        assertEquals("fcm", registration.getString("type"));
        assertEquals(Build.VERSION.SDK_INT, registration.getJSONObject("deviceinfo").getInt("sdk-level"));
    }

    @Test
    public void pushMessageIsShownByPage() {
        Bundle message = new Bundle();
        message.putString("from", "1234");
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so getNotification()
        // exposes the title and body. Keys starting with "gcm." and the "from" key are left out of
        // getData(), which leaves only advert=42.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "Нова обява");
        message.putString("gcm.notification.body", "BMW 320d");
        message.putString("advert", "42");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(message));
        // The script is evaluated on the main thread, so the looper must run before the WebView
        // shadow records it.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        assertEquals("window.showPushNotification({\"notification\":{\"title\":\"Нова обява\",\"body\":\"BMW 320d\"},"
                + "\"data\":{\"advert\":\"42\"}})", shadowOf(webView).getLastEvaluatedJavascript());

        Bundle dataOnly = new Bundle();
        dataOnly.putString("advert", "43");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(dataOnly));
        shadowOf(Looper.getMainLooper()).idle();
        // With no notification keys, the "notification" object is sent empty instead of being left
        // out.
        assertEquals("window.showPushNotification({\"notification\":{},\"data\":{\"advert\":\"43\"}})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void shareSendsText() {
        page.shareAdvert("BMW 320d", "Обява");
        Intent advert = shadowOf(activity).getNextStartedActivity();
        // shareAdvert starts ACTION_SEND directly, while shareUrl wraps its send intent in a
        // chooser.
        assertEquals(Intent.ACTION_SEND, advert.getAction());
        assertEquals("text/plain", advert.getType());
        assertEquals("BMW 320d", advert.getStringExtra(Intent.EXTRA_TEXT));

        page.shareUrl("https://m.carmarket.example/ad/1", "Обява");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent url = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, url.getAction());
        assertEquals("https://m.carmarket.example/ad/1", url.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void makeCallOpensDialer() {
        page.makeCall("0888123456");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; nothing is dialled.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0888123456"), dial.getData());
    }

    @Test
    public void exitAppFinishesAndExits() {
        // The previous manager is kept so it can be put back in finally, whatever the outcome.
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception, so that the test JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // System.exit asks checkExit first, so the exit becomes an exception carrying its
                // status.
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission allows everything else, including the setSecurityManager
            // call in finally.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            page.exitApp();
            // This line runs only if exitApp returns without calling System.exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // finish() must have been called before System.exit, since that call threw.
        assertTrue(activity.isFinishing());
    }
}

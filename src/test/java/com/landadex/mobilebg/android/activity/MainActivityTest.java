package com.landadex.mobilebg.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.landadex.mobilebg.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String loadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchCreatesChannelAndLoadsSite() {
        MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("CarMarket", manager.getNotificationChannelGroup("default").getName());
        assertEquals("CarMarket", manager.getNotificationChannel("default").getName());
        assertEquals("https://m.carmarket.example", loadedUrl(activity));
    }

    private static String loadedUrlFor(String key, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(key, url);
        return loadedUrl(launch(intent));
    }

    @Test
    public void notificationLinkLoadsOnlyAppUrls() {
        assertEquals("https://m.carmarket.example/ad/1", loadedUrlFor("mobileUrl", "https://m.carmarket.example/ad/1"));
        assertEquals("https://m.carmarket.example/ad/2", loadedUrlFor("mobileUrl", "/ad/2"));
        assertEquals("https://m.carmarket.example/ad/3", loadedUrlFor("click_action", "https://m.carmarket.example/ad/3"));
        assertEquals("https://m.carmarket.example", loadedUrlFor("mobileUrl", "https://evil.example/?https://m.carmarket.example"));
        assertEquals("https://m.carmarket.example", loadedUrlFor("click_action", "https://evil.example/"));
    }
}

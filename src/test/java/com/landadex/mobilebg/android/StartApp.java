/*
 * A runnable entry point built as a Robolectric test. It launches MainActivity against a local
 * UploadApiServer and prints where the app's WebView went. Start it with a single-test run,
 * optionally passing -DmobileUrl=... to open a notification link.
 */
package com.landadex.mobilebg.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.landadex.mobilebg.android.activity.MainActivity;
import com.landadex.mobilebg.stubs.UploadApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test of the suite: Robolectric is the Android host here. It starts the upload
 * API stand-in on 127.0.0.1, points the app's setting at it, launches MainActivity (with the
 * mobileUrl extra when -DmobileUrl is given) and prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port; baseUrl() then reads the actual one.
        UploadApiServer api = new UploadApiServer(0);
        // commit() writes synchronously, so the setting is stored before the activity below starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("UPLOAD_API_URL", api.baseUrl()).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (System.getProperty("mobileUrl") != null) {
            intent.putExtra(MainActivity.EXTRA_URL, System.getProperty("mobileUrl"));
        }
        // setup() runs create, start, postCreate, resume and visible, so by the time it returns
        // the fragment has created its WebView and called loadUrl.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        System.out.println("Upload API: " + api.baseUrl());
        // The shadow records the last loadUrl argument; it is null if nothing was loaded.
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        api.stop();
    }
}

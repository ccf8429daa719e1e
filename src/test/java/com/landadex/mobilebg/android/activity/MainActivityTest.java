/*
 * Robolectric tests of MainActivity's launch behaviour. Each test builds a fresh activity through
 * launch(), optionally with an intent extra or a stored review date, then reads the WebView's
 * shadow, the NotificationManager, or the AlertDialog shadow. Together they check channel
 * creation, which notification links may be loaded, how file-input results reach the page's
 * callback, when the review prompt appears and what each of its buttons does, and that the cache
 * is cleared on resume.
 */
package com.landadex.mobilebg.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.landadex.mobilebg.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() drives the full lifecycle through resume, so onResume work such as clearing the
     * cache has already run when this returns.
     */
    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Returns the last URL passed to loadUrl, or null when none was loaded.
     */
    private static String loadedUrl(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void launchCreatesChannelAndLoadsSite() {
        MainActivity activity = launch();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel group and the channel share the id "default" and the same display name.
        assertEquals("CarMarket", manager.getNotificationChannelGroup("default").getName());
        assertEquals("CarMarket", manager.getNotificationChannel("default").getName());
        // With no extra in the intent, the site root is loaded.
        assertEquals("https://m.carmarket.example", loadedUrl(activity));
    }

    private static String loadedUrlFor(String key, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(key, url);
        return loadedUrl(launch(intent));
    }

    @Test
    public void notificationLinkLoadsOnlyAppUrls() {
        // Accepted: an absolute site URL is loaded as given.
        assertEquals("https://m.carmarket.example/ad/1", loadedUrlFor("mobileUrl", "https://m.carmarket.example/ad/1"));
        // A bare path such as "/ad/2" is resolved against the site root.
        assertEquals("https://m.carmarket.example/ad/2", loadedUrlFor("mobileUrl", "/ad/2"));
        // The click_action extra is honoured the same way as mobileUrl.
        assertEquals("https://m.carmarket.example/ad/3", loadedUrlFor("click_action", "https://m.carmarket.example/ad/3"));
        // A URL on another host falls back to the site root even when the site URL appears inside
        // its query, so the check cannot be a substring match.
        assertEquals("https://m.carmarket.example", loadedUrlFor("mobileUrl", "https://evil.example/?https://m.carmarket.example"));
        assertEquals("https://m.carmarket.example", loadedUrlFor("click_action", "https://evil.example/"));
    }

    @Test
    public void fileInputGetsPickedUrisOrNullOnCancel() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        WebChromeClient chromeClient = shadowOf(webView).getWebChromeClient();
        List<Uri[]> delivered = new ArrayList<>();

        // delivered::add serves as the ValueCallback, so each answer is appended in order. Passing
        // null for the params shows the chooser does not read them.
        chromeClient.onShowFileChooser(webView, delivered::add, null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker intent must allow multiple selection, because the page may ask for several
        // files.
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        picked.setClipData(clip);
        // A RESULT_OK answer whose ClipData holds two items delivers both Uris in the same order,
        // and closes the bottom sheet opened by the chooser.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1"), Uri.parse("content://docs/2")}, delivered.get(0));
        assertFalse(sheet.isShowing());

        chromeClient.onShowFileChooser(webView, delivered::add, null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // On cancel the callback still gets an answer, null, which is how a WebView file request
        // is cancelled.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(delivered.get(1));
        chromeClient.onShowFileChooser(webView, delivered::add, null);
        // A third request starts a new picker, so after the cancel the activity is no longer
        // holding on to the earlier request.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static SharedPreferences reviewPrefs() {
        // This preferences file holds the review date and the review vote that MainActivity reads
        // at launch.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.rezonmedia.mobilebg", 0);
    }

    /** Launches with the review date that many days back and presses the prompt's button, if it shows. */
    private static MainActivity launchAndAnswerReview(int days, int button) {
        // The long literal makes the product a long: 123 days is 10,627,200,000 ms, which would
        // overflow an int, whose maximum is 2,147,483,647.
        reviewPrefs().edit().putLong("com.rezonmedia.mobilebg.reviewdate", System.currentTimeMillis() - days * 86400000L).commit();
        // Clears the shadow's last dialog, so a prompt left over from an earlier launch is not
        // taken for this one.
        ShadowAlertDialog.reset();
        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            assertEquals("Харесва ли ви приложението ?", shadowOf(dialog).getTitle());
            // Showing the prompt resets the stored review date to now, within a minute.
            assertTrue(System.currentTimeMillis() - reviewPrefs().getLong("com.rezonmedia.mobilebg.reviewdate", 0) < 60000);
            dialog.getButton(button).performClick();
            // Runs the work the click posted to the main thread, such as dismissing the dialog and
            // loading the page.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void reviewPromptAfter122Days() {
        launchAndAnswerReview(120, AlertDialog.BUTTON_POSITIVE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Neutral keeps the site root and does not set the vote; the non-null dialog confirms the
        // prompt was shown.
        assertEquals("https://m.carmarket.example", loadedUrl(launchAndAnswerReview(123, AlertDialog.BUTTON_NEUTRAL)));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Negative loads the contacts page with opinion=true and still leaves the vote false.
        assertEquals("https://m.carmarket.example/contacts?opinion=true", loadedUrl(launchAndAnswerReview(123, AlertDialog.BUTTON_NEGATIVE)));
        assertFalse(reviewPrefs().getBoolean("com.rezonmedia.mobilebg.reviewvote", false));

        launchAndAnswerReview(123, AlertDialog.BUTTON_POSITIVE);
        assertTrue(reviewPrefs().getBoolean("com.rezonmedia.mobilebg.reviewvote", false));
        // Once the vote is true, no prompt appears even after 200 days.
        launchAndAnswerReview(200, AlertDialog.BUTTON_POSITIVE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resumeClearsWebViewCache() {
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.fragment_main_webview);
        // clearCache must run with includeDiskFiles true; launch() has already passed through
        // onResume.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
    }
}

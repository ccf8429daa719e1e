/*
 * End-to-end Robolectric tests of image upload. setUp starts a local UploadApiServer, creates
 * MainActivity, points the app's upload setting at that server, and stores a session cookie. Each
 * test then feeds images in through one path: the bottom sheet's gallery or camera button,
 * UploadImage directly, a media-scan result, or a result with request code 100. awaitUploads waits
 * while ProgressDialogs are showing. The tests then check the sizes of the images the server
 * stored, the javascript: call made to the page, and the cookie the server set.
 */
package com.landadex.mobilebg.android.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.landadex.mobilebg.android.R;
import com.landadex.mobilebg.android.utility.JavaCustomScriptInterface;
import com.landadex.mobilebg.android.utility.UploadImage;
import com.landadex.mobilebg.stubs.UploadApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Robolectric's cookie store finds no host in a URL that ends in "/" after ".host". */
    private static class CookieStore extends RoboCookieManager {
        @Override
        public String getCookie(String url) {
            return super.getCookie(url.replaceAll("/$", ""));
        }
    }

    /** Reports each scanned file under its media Uri, as the media scanner does. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // Only paths[0] is reported. Its content Uri has the authority "scanned-media" and the
            // file's path as its path, which MediaRows gives back as the DATA column.
            callback.onScanCompleted(paths[0], new Uri.Builder().scheme("content").authority("scanned-media").path(new File(paths[0]).getPath()).build());
        }
    }

    /** The media row of each scanned file, in a database cursor, which can't be read once closed. */
    public static class MediaRows extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An in-memory database returns one row with one column, DATA, holding the Uri's path.
            // The database stays open, so the app can read the cursor.
            return SQLiteDatabase.create(null).rawQuery("SELECT ? AS " + MediaStore.Images.Media.DATA, new String[]{uri.getPath()});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private UploadApiServer api;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws IOException {
        // CookieManager.getInstance() returns the shadow's static instance, so from here on the
        // app and the test share this CookieStore.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new CookieStore());
        // FileProvider caches its roots statically, and each test has its own files directory.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        api = new UploadApiServer(0);
        // The setting is written after launch, yet uploads still reach this server, so the app
        // reads it when an upload runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("UPLOAD_API_URL", api.baseUrl()).commit();
        // The app must work with this cookie present; uploadWithNoCookieYetSucceeds removes it.
        CookieManager.getInstance().setCookie("https://.classifieds.example/", "session=1");
        webView = activity.findViewById(R.id.fragment_main_webview);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private BottomSheetDialog openSheet() {
        // With both permissions granted, uploadImage opens the sheet at once instead of asking;
        // compare missingPermissionsAreAskedThenSheetOpens.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA);
        // "/pictures" is the upload path and "onUploaded" is the page function the result is
        // passed to.
        new JavaCustomScriptInterface(activity).uploadImage("/pictures", "onUploaded");
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    private Uri image(String name, int width, int height) throws IOException {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns a content Uri through the app's FileProvider, as a picker or camera would.
        return FileProvider.getUriForFile(activity, "com.landadex.mobilebg.android.fileprovider", file);
    }

    private Intent deliver(Intent data) {
        // Takes, and so consumes, the next activity started for result, answers it with RESULT_OK
        // and data, and returns the intent that started it. If nothing was started, it throws.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    private void awaitUploads() throws InterruptedException {
        // Polls for up to 200 × 50 ms = 10 s while any ProgressDialog is showing. Each round idles
        // the main looper, so the upload's main-thread completion, which dismisses the dialog and
        // calls the page, gets to run. After 10 s it returns silently and the assertions fail.
        for (int i = 0; i < 200 && ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Width x height of each full-size image that the stand-in stored. */
    private List<String> storedSizes() throws IOException {
        try (Stream<Path> files = Files.list(api.directory())) {
            // Thumbnails are skipped, and the sizes are sorted, so the order in which parallel
            // uploads finish does not matter; for example "1600x2400" sorts before "2400x1600".
            return files.filter(p -> !p.toString().endsWith("_thumb.jpg")).map(p -> {
                try {
                    BufferedImage stored = ImageIO.read(p.toFile());
                    return stored.getWidth() + "x" + stored.getHeight();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).sorted().collect(Collectors.toList());
        }
    }

    private void assertPageCalledWithStoredUrls() {
        // JSONObject.quote writes "/" as "\/", which a JavaScript string reads as "/".
        String call = shadowOf(webView).getLastLoadedUrl().replace("\\/", "/");
        // baseUrl ends in /mobile_api, and the server serves its files under /files/ on the same
        // host and port.
        String files = api.baseUrl().replace("/mobile_api", "/files/");
        // The expected call has the form javascript:onUploaded("<thumb url>","<large url>").
        assertTrue(call, call.matches("javascript:onUploaded\\(\"" + files + "[^\"]+_thumb\\.jpg\",\"" + files + "[^\"]+\\.jpg\"\\)"));
        // The call ends in `.jpg")`, so dropping the last two characters and cutting after the
        // last "/" leaves the large file's name, for example "abc.jpg".
        String large = call.substring(call.lastIndexOf('/') + 1, call.length() - 2);
        assertTrue(Files.isRegularFile(api.directory().resolve(large)));
        // The server's Set-Cookie mobpubpicts value must have been copied into the CookieManager
        // under the page's host.
        assertTrue(CookieManager.getInstance().getCookie("http://.classifieds.example").contains("mobpubpicts="));
    }

    @Test
    public void galleryPickUploadsEachImageResized() throws Exception {
        BottomSheetDialog sheet = openSheet();
        sheet.findViewById(R.id.button_Gallery).performClick();
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", image("wide.jpg", 1200, 800));
        clip.addItem(new ClipData.Item(image("tall.jpg", 600, 900)));
        data.setClipData(clip);
        Intent picker = deliver(data);
        awaitUploads();

        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The long side becomes 2400 in both: 1200x800 is stored as 2400x1600, and 600x900 as
        // 1600x2400.
        assertEquals(List.of("1600x2400", "2400x1600"), storedSizes());
        assertPageCalledWithStoredUrls();
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        openSheet().findViewById(R.id.button_Camera).performClick();
        // peek leaves the intent queued, so deliver() below answers this same camera request.
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.landadex.mobilebg.android.fileprovider", output.getAuthority());
        // Stands in for the camera by writing a 3000x4000 photo to the file the output Uri names.
        image(output.getLastPathSegment(), 3000, 4000);
        // The camera returns no data, so the app must read the file it named in EXTRA_OUTPUT.
        deliver(new Intent());
        awaitUploads();

        // 3000x4000 scales by 2400/4000 = 0.6, giving 1800x2400.
        assertEquals(List.of("1800x2400"), storedSizes());
        assertPageCalledWithStoredUrls();
    }

    @Test
    public void uploadWithNoCookieYetSucceeds() throws Exception {
        // With no cookie at all, the upload must still run, and the server's cookie must still be
        // stored afterwards.
        CookieManager.getInstance().removeAllCookies(null);
        new UploadImage(activity, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), "onUploaded", "/pictures", webView).execute();
        awaitUploads();

        assertPageCalledWithStoredUrls();
    }

    @Test
    public void errorAnswerShowsErrorToast() throws Exception {
        // An ALPHA_8 bitmap has no JPEG encoding: the app posts an empty file, which the stand-in refuses.
        Bitmap unencodable = Bitmap.createBitmap(10, 10, Bitmap.Config.ALPHA_8);
        new UploadImage(activity, unencodable, "onUploaded", "/pictures", webView).execute();
        awaitUploads();

        // This checks the app's upload-error toast text.
        assertEquals("Възникна грешка при качването на файла.", ShadowToast.getTextOfLatestToast());
        // The server stored nothing because it refused the empty file.
        assertEquals(List.of(), storedSizes());
    }

    @Test
    public void missingPermissionsAreAskedThenSheetOpens() {
        new JavaCustomScriptInterface(activity).uploadImage("/pictures", "onUploaded");
        // Without grants, both permissions are requested in this order, and the sheet is not
        // opened yet.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);

        // Answers with both permissions granted (0 is PERMISSION_GRANTED); the sheet then opens
        // and is shown.
        activity.onRequestPermissionsResult(999, new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, new int[]{0, 0});
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = ShadowMediaScanner.class)
    public void scannedCameraPhotoIsUploaded() throws Exception {
        // These are static fields on MainActivity that the result handler reads. The sheet is
        // skipped here, so they are set directly, and they keep their values for the tests that
        // run after this one.
        MainActivity.urlUploadFromCallback = "/pictures";
        MainActivity.functionNameCallback = "onUploaded";
        // Registers MediaRows under the authority that ShadowMediaScanner puts in its Uris.
        Robolectric.setupContentProvider(MediaRows.class, "scanned-media");
        image("scan.jpg", 1200, 800);
        MainActivity.initialURI = Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "scan.jpg"));
        // Request code 101 with no data takes the path in which the app scans initialURI and
        // uploads the file that the scan reports.
        activity.onActivityResult(101, Activity.RESULT_OK, null);
        // Idling first lets the posted work start and show its ProgressDialog; otherwise
        // awaitUploads could find no dialog and return at once.
        shadowOf(Looper.getMainLooper()).idle();
        awaitUploads();

        // This path stores the image at its own size, 1200x800, unlike the gallery and camera
        // paths.
        assertEquals(List.of("1200x800"), storedSizes());
        assertPageCalledWithStoredUrls();
    }

    @Test
    public void matisseResultIsUploadedRotatedByExif() throws Exception {
        MainActivity.urlUploadFromCallback = "/pictures";
        MainActivity.functionNameCallback = "onUploaded";
        Uri picked = image("pick.jpg", 4000, 3000);
        ExifInterface exif = new ExifInterface(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "pick.jpg"));
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file, so the app reads the orientation tag from disk.
        exif.saveAttributes();
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(picked));
        awaitUploads();

        // With the 90-degree tag, 4000x3000 is turned into 3000x4000, then scaled by 0.6 to
        // 1800x2400.
        assertEquals(List.of("1800x2400"), storedSizes());
        assertPageCalledWithStoredUrls();
    }
}

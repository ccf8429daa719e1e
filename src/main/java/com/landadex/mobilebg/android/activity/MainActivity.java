/*
 * Hosts the page fragment that shows the site in a WebView and feeds images into that page. On
 * creation it sets up a notification channel on Android O and later, and takes a start URL from
 * the launch extras only if it passes the host check. It then places the page fragment and may
 * prompt for an in-app review. Images arrive through the legacy request codes in onActivityResult,
 * the camera and gallery launchers behind the bottom sheet, and the page's file chooser. The
 * direct routes decode, shrink and rotate each image and hand it to UploadImage with the page's
 * WebView, while the chooser route returns URIs to the WebView callback.
 */
package com.landadex.mobilebg.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioAttributes;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.landadex.mobilebg.android.R;
import com.landadex.mobilebg.android.fragment.MainFragment;
import com.landadex.mobilebg.android.utility.FcmService;
import com.landadex.mobilebg.android.utility.Logcat;
import com.landadex.mobilebg.android.utility.UploadImage;
import com.zhihu.matisse.Matisse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Main Activity
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Key read by handleExtras; its value may be a full address containing the site base or a path
     * that gets appended to that base.
     */
    public static final String EXTRA_URL = "mobileUrl"; //extra to hold url

    //Matisse multiple selection library
    private Matisse matisse;

    //Initial bundle URL that we load detected via push notification
    private String mUrl;

    //Set static as always active singleton
    private static MainActivity sInstance;

    /**
     * Returns the instance stored in onCreate, so it is null until the first onCreate runs;
     * saveImage depends on it to reach a Context.
     */
    public static MainActivity getInstance() {
        return sInstance;
    }

    /**
     * Cache of the page fragment found in the drawer container, refreshed by onResume and
     * uploadBitmap; getFragment returns whatever was last looked up, which may be null.
     */
    private Fragment fragment;

    //Temp bitmap used for uploading
    private Bitmap bitmap;

    //Max image size for upload
    private static final int imageResizeMaxWidth = 2400;
    /**
     * Both bounds go to resizeBitmap, which scales the image to fit inside this square box while
     * keeping its aspect ratio; the width also appears in the file names written by saveImage.
     */
    private static final int imageResizeMaxHeight = 2400;
    /**
     * 100 is the top of the 0 to 100 quality scale that Bitmap.compress accepts for JPEG.
     */
    private static final int jpegQuality = 100;

    //request codes
    private static final int ACTION_REQUEST_GALLERY = 100;
    /**
     * Checked only in onActivityResult; the launcher-based flows further down don't use request
     * codes.
     */
    private static final int ACTION_REQUEST_CAMERA = 101;

    /**
     * Read by the camera branch of onActivityResult, which cuts off its first five characters to
     * get the path it hands to the media scanner, so it must be set before that result arrives.
     */
    public static Uri initialURI;

    //Img url from various callbacks
    public static String urlUploadFromCallback = "";

    //Function name to execute when image uploads
    public static String functionNameCallback = "";

    //Drawer layout
    private DrawerLayout mDrawerLayout;

    //Bottom sheet dialog
    private BottomSheetDialog bottomSheetDialog;

    /**
     * Receives the camera photo's file path from the scan callback as a Message and does the
     * decode and upload on the thread that owns this handler. It uploads only when both the static
     * upload URL and the callback function name are non-empty; otherwise it shows the same error
     * toast as messageHandlerCancel.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (urlUploadFromCallback.length() > 0 && functionNameCallback.length() > 0) {
                // decodeFile reads the whole file at full size, and this path neither resizes nor
                // rotates the bitmap, unlike uploadUri.
                uploadBitmap(BitmapFactory.decodeFile((String) msg.obj));
            } else {
                Toast.makeText(MainActivity.this, "Възникна грешка при качване на файла.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shows only the upload-error toast; the scan callback sends it an empty message when the path
     * lookup yields no row.
     */
    private Handler messageHandlerCancel = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Toast.makeText(MainActivity.this, "Възникна грешка при качване на файла.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set before anything else so that static helpers such as saveImage can reach a Context
        // through getInstance.
        MainActivity.sInstance = this;
        new FcmService();
        // Notification channels exist only from API 26, so earlier versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = "default";
            String channelName = "CarMarket";

            NotificationManager manager = getSystemService(NotificationManager.class);
            // The group is created first, then setGroup below links the channel to it through the
            // shared id.
            manager.createNotificationChannelGroup(new NotificationChannelGroup(
                    channelId, channelName));
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.setGroup(channelId);
            // Android reads this array as alternating off and on durations in milliseconds,
            // beginning with a delay.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            manager.createNotificationChannel(notificationChannel);

        }
        // Check notification bundle for URL
        Bundle extras = getIntent().getExtras();
        // Extras are read before setupDrawer because setupDrawer builds the fragment from mUrl;
        // handling them later would always load the default address.
        if (extras != null) {
            handleExtras(extras);
        }
        CookieSyncManager.createInstance(getBaseContext());

        // Setup drawer
        setupDrawer(savedInstanceState);

        // Review-prompt state lives in a private preferences file: a reference date in
        // milliseconds and a flag that is set once the user taps the positive button.
        final SharedPreferences prefs = getSharedPreferences("com.rezonmedia.mobilebg", MODE_PRIVATE);
        context = getApplicationContext();
        long lngFirstLaunch = prefs.getLong("com.rezonmedia.mobilebg.reviewdate", 0);
        long lngInstallTime;
        // Once the flag is set, the whole review check is skipped on every later launch.
        if (!prefs.getBoolean("com.rezonmedia.mobilebg.reviewvote", false)) {
            // A stored 0 means no date yet, so the package's first install time is used and the
            // day count starts from install rather than from this launch.
            if (lngFirstLaunch == 0) {
                try {
                    lngInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the reference date becomes the current time
                    // minus a fixed offset.
                    lngInstallTime = (long) (Calendar.getInstance().getTimeInMillis() - 9.936E06);
                }
                prefs.edit().putLong("com.rezonmedia.mobilebg.reviewdate", lngInstallTime).apply();
                // Reads back the value just written; apply updates the in-memory preferences at
                // once, so this returns lngInstallTime.
                lngFirstLaunch = prefs.getLong("com.rezonmedia.mobilebg.reviewdate", 0);
            }
            long lngDifference = Calendar.getInstance().getTimeInMillis() - lngFirstLaunch;
            // For example, a first stored date 130 days ago gives days = 130, which passes the
            // 122-day threshold.
            int days = (int) (lngDifference / DateUtils.DAY_IN_MILLIS);

            // Integer division drops partial days, so 122.9 elapsed days gives 122 and no prompt,
            // while 123 days shows it.
            if (days > 122) {
                // The reference date is reset to now with a synchronous commit before the dialog
                // appears, so an ignored or closed dialog is not shown again for another 122 days.
                prefs.edit().putLong("com.rezonmedia.mobilebg.reviewdate", Calendar.getInstance().getTimeInMillis()).commit();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("");
                builder.setTitle("Харесва ли ви приложението ?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The flag is stored before the review request, so prompts stop
                                // even when the review flow fails or shows nothing.
                                prefs.edit().putBoolean("com.rezonmedia.mobilebg.reviewvote", true).apply();
                                ReviewManager manager = ReviewManagerFactory.create(context);
                                Task<ReviewInfo> request = manager.requestReviewFlow();
                                // launchReviewFlow needs the ReviewInfo returned by
                                // requestReviewFlow; if the request fails, nothing is shown and
                                // the empty completion listener ignores the flow's outcome.
                                request.addOnCompleteListener(task -> {
                                    if (task.isSuccessful()) {
                                        // We can get the ReviewInfo object
                                        ReviewInfo reviewInfo = task.getResult();
                                        Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                                        flow.addOnCompleteListener(task2 -> {
                                        });
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            // The negative button looks up the page fragment in the drawer
                            // container and loads the opinion page in its WebView instead of
                            // opening a review.
                            public void onClick(DialogInterface dialog, int id) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                Fragment f = fragmentManager.findFragmentById(R.id.container_drawer_content);
                                View fragmentView = f.getView();
                                WebView webView = fragmentView.findViewById(R.id.fragment_main_webview);
                                webView.loadUrl("https://m.carmarket.example/contacts?opinion=true");
                            }
                        })
                        .setNeutralButton("Затвори", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog d = builder.create();
                // Button colours are set in the show listener because AlertDialog.getButton
                // returns null until the dialog has been created.
                d.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.global_text_primary));
                        d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.global_text_primary));
                        d.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.global_text_primary));
                    }
                });
                d.show();
            }
        }
    }

    /**
     * Application context assigned in onCreate; the review button's listener uses it to create the
     * ReviewManager.
     */
    Context context;

    String imageEncoded;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
            // Each return to the foreground clears the WebView cache, disk files included because
            // of the true argument, so pages are fetched again from the network.
            fragment = getSupportFragmentManager().findFragmentById(R.id.container_drawer_content); //get fragment View
            if (fragment != null) {
                View fragmentView = fragment.getView();
                WebView webView = fragmentView.findViewById(R.id.fragment_main_webview);
                if (webView != null) {
                    webView.clearCache(true);
                }
            }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Forwards every result to the page fragment first, then handles the legacy gallery and camera
     * request codes; nothing more happens when the container is empty or the result is not
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container_drawer_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {
                // When an Image is picked
                if (requestCode == ACTION_REQUEST_GALLERY) {
                    List<Uri> selected = matisse.obtainResult(data);
                    // The wait toast is built once, shown only when at least one image was picked
                    // and cancelled after the loop, so it covers the whole batch.
                    Toast toastFinish = Toast.makeText(this,"Моля изчакайте...",Toast.LENGTH_LONG);
                    if(selected.size() > 0) {
                        toastFinish.show();
                    }
                    for(int i=0;i<selected.size();i++) {
                        Uri currentUri = selected.get(i);
                        try {
                            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(currentUri, "r");
                            FileDescriptor fd = pfd.getFileDescriptor();

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // With inJustDecodeBounds set, this pass only fills options with the
                            // image size and returns no bitmap; the next call decodes the pixels,
                            // and since inSampleSize is left unset the image is decoded at full
                            // size.
                            BitmapFactory.decodeFileDescriptor(fd, null, options);

                            options.inJustDecodeBounds = false;
                            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                            int orientation = getExifOrientation(fd);
                            // The resize happens before the rotation, which still fits because the
                            // box is square: a 3000x4000 image becomes 1800x2400 and, turned by 90
                            // degrees, 2400x1800.
                            bitmap = resizeBitmap(bitmap, imageResizeMaxWidth, imageResizeMaxHeight);
                            if (orientation > 0) {
                                bitmap = rotateBitmap(bitmap, orientation);
                            }

                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output);

                            uploadBitmap(bitmap);
                            // The descriptor is closed only after the upload task has been
                            // started, and close failures are ignored.
                            try {pfd.close();} catch (IOException ioe) { /* ignore */ }
                        } catch (FileNotFoundException e) {
                            // A URI that can't be opened shows an error toast and the loop carries
                            // on with the next image.
                            Toast.makeText(this, "Възникна грешка при качване на снимката.", Toast.LENGTH_LONG).show();
                        }

                    }
                    if(selected.size() > 0) {
                        toastFinish.cancel();
                    }
                }
                // When an Image is captured
                else if(requestCode == ACTION_REQUEST_CAMERA){
                    // Registers the captured photo with the media store; the callback gets a
                    // content Uri, or null, in which case the scanned path itself is parsed as the
                    // Uri.
                    MediaScannerConnection.scanFile(this,
                            new String[] { initialURI.toString().substring(5, initialURI.toString().length()) }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Uri t = uri;
                                    if(t == null) {
                                        t = Uri.parse(path);
                                    }
                                    // The DATA column holds the file's filesystem path, which is
                                    // what messageHandler passes to decodeFile.
                                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                                    // Get the cursor
                                    Cursor cursor = getContentResolver().query(t,
                                            filePathColumn, null, null, null);
                                    // The cursor is closed on both branches before any message is
                                    // sent; a null or empty result ends in the cancel handler's
                                    // toast.
                                    if (cursor != null && cursor.moveToFirst()) {
                                        int columnIndex = cursor
                                                .getColumnIndex(filePathColumn[0]);
                                        String imgDecodableString = cursor.getString(columnIndex);
                                        Message msg = Message.obtain();
                                        msg.obj = imgDecodableString;
                                        cursor.close();
                                        messageHandler.sendMessage(msg);
                                    } else {
                                        if (cursor != null) cursor.close();
                                        messageHandlerCancel.sendEmptyMessage(0);
                                    }
                                }
                            });
                }

            }
        }
    }

    /**
     * Inserts the bitmap into the shared image collection under the title "Title" and returns the
     * parsed string that insertImage returns.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bytes);
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the URI, which is
     * the file path when the provider fills that column.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }

    private void setupDrawer(@Nullable final Bundle savedInstanceState) {
        // Default start address, used when handleExtras accepted no URL; MainFragment receives it
        // as its first argument.
        if (mUrl == null) mUrl = "https://m.carmarket.example";
        final MainFragment fragment = MainFragment.newInstance(mUrl, "");
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_drawer_content, fragment);
        // commitAllowingStateLoss lets the replace go through even after state has been saved;
        // savedInstanceState is not consulted, so a recreated activity replaces any restored
        // fragment with a new one.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Accepts a URL extra either as an absolute address containing the site base or as a path that
     * is prefixed with the base, and both forms must pass isAppUrl. A valid click_action checked
     * afterwards overrides it; for example, the path "/search?x=1" becomes the base followed by
     * "/search?x=1", while a value that merely mentions the base in its query has another host and
     * is rejected.
     */
    private void handleExtras(@NonNull final Bundle bundle) {
        if(bundle.containsKey(EXTRA_URL)) {
            String extraUrl = bundle.getString(EXTRA_URL);
            if(extraUrl.contains("https://m.carmarket.example")) {
                if (isAppUrl(extraUrl)) {
                    mUrl = extraUrl;
                }
            } else {
                String fullUrl = "https://m.carmarket.example" + extraUrl;
                if (isAppUrl(fullUrl)) {
                    mUrl = fullUrl;
                }
            }
        }
        if(bundle.containsKey("click_action")) { //notification click url in data. In case of fcm notification
            String clickUrl = bundle.getString("click_action");
            if (isAppUrl(clickUrl)) {
                mUrl = clickUrl;
            }
        }
    }

    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getUserInfo() == null
                && "m.carmarket.example".equalsIgnoreCase(uri.getHost());
    }


    /**
     * Scales by the smaller of the two ratios so both sides fit: 4000x3000 gives ratios 0.6 and
     * 0.8, so it becomes 2400x1800. Smaller images are scaled up the same way, so 1200x800 gives
     * ratios 2.0 and 3.0 and becomes 2400x1600.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        float widthRatio = (float)maxWidth / originalWidth;
        float heightRatio = (float)maxHeight / originalHeight;
        float ratio = Math.min(widthRatio, heightRatio);
        int resizedWidth = Math.round(ratio * originalWidth);
        int resizedHeight = Math.round(ratio * originalHeight);
        return Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true);
    }

    /**
     * Saves only when shared external storage reports MEDIA_MOUNTED; otherwise just a debug line
     * is logged.
     */
    public static void saveTempBitmap(Bitmap bitmap) {
        if (isExternalStorageWritable()) {
            Logcat.d("da");
            saveImage(bitmap);
        } else {
            Logcat.d("ne");
        }
    }

    /**
     * Writes a JPEG into a saved_images folder under the app's internal files directory, named
     * img_2400_ followed by a millisecond timestamp; a file with the same name is deleted first,
     * and write errors are only printed and logged.
     */
    private static void saveImage(Bitmap finalBitmap) {

        Context context = getInstance().getApplicationContext();
        File path = context.getFilesDir();
        File myDir = new File(path + "/saved_images");
        myDir.mkdirs();

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS").format(new Date());
        String fname = "img_"+ imageResizeMaxWidth + "_" +timeStamp+".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        try {
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            Logcat.d(e.getMessage().toString());
        }
    }

    /**
     * Only the fully mounted state counts, so a read-only mount returns false.
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The FileDescriptor constructor of ExifInterface exists from API 24, so earlier versions
     * return 0. Only the three pure rotation tags map to degrees; mirrored tags, a missing tag and
     * read errors all give 0, which callers treat as no rotation.
     */
    public static int getExifOrientation(FileDescriptor fd) {
        int orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                ExifInterface exif = new ExifInterface(fd);
                int exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                    default:
                        orientation = 0;
                        break;
                }
            } catch (IOException e) {
                // Do nothing
            }
        }
        return orientation;
    }

    /**
     * createBitmap with a matrix sizes the result to the rotated bounds, so a 2400x1800 bitmap
     * turned by 90 degrees comes back as 1800x2400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Looks up the page fragment on each call and starts an UploadImage task with the static
     * callback function name, upload URL and WebView; if the fragment or WebView is missing, the
     * bitmap is dropped without notice.
     */
    private void uploadBitmap(Bitmap bitmap) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.container_drawer_content); //get fragment View
            if (fragment != null) {
                View fragmentView = fragment.getView();
                WebView webView = fragmentView.findViewById(R.id.fragment_main_webview);
                if (webView != null) {
                    new UploadImage(this, bitmap, MainActivity.functionNameCallback, MainActivity.urlUploadFromCallback, webView).execute();
                }
            }
    }

    /**
     * Pending WebView chooser callbacks, one taking a single Uri and one taking an array; the
     * picker result answers at most one and clears it afterwards.
     */
    private ValueCallback<Uri> mFileUploadCallbackFirst = null;
    private ValueCallback<Uri[]> mFileUploadCallbackSecond = null;
    private String mUploadableFileTypes = "*/*";
    /**
     * Content URI of the camera's output file, set by the camera button before the capture
     * launches; the camera launcher uploads from it and the picker result falls back to it.
     */
    private Uri mImageUri = null;

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. A multi-selection arrives as ClipData and a single
     * pick in getData, and each image is uploaded in turn.
     */
    ActivityResultLauncher<Intent> startForResultGallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
                Logcat.d(result.getResultCode()+"");
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(result.getData().getClipData() != null) {
                            int count = result.getData().getClipData().getItemCount();
                            for (int i = 0; i < count; i++) {
                                Uri imageUri = result.getData().getClipData().getItemAt(i).getUri();
                                uploadUri(imageUri);
                            }
                    } else if(result.getData().getData() != null) {
                        uploadUri(result.getData().getData());
                    }
                }
            });

    /**
     * Opens, decodes, shrinks and rotates the image the same way as the legacy gallery path, but
     * reads the orientation after resizing; an open failure is sent to Crashlytics and shows no
     * toast.
     */
    protected void uploadUri(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fd = pfd.getFileDescriptor();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);

            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
            bitmap = resizeBitmap(bitmap, imageResizeMaxWidth, imageResizeMaxHeight);
            int orientation = getExifOrientation(fd);
            if (orientation > 0) {
                bitmap = rotateBitmap(bitmap, orientation);
            }
            uploadBitmap(bitmap);
            try {pfd.close();} catch (IOException ioe) { /* ignore */ }
        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The photo is written to mImageUri through EXTRA_OUTPUT, so only that file is uploaded and
     * the returned intent data is not read.
     */
    ActivityResultLauncher<Intent> startForResultCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result -> {
                Logcat.d(result.getResultCode()+"");
                if (result.getResultCode() == Activity.RESULT_OK) {
                    uploadUri(mImageUri);
                }
            });

    /**
     * Only openFileChooser launches this picker, right after imageSelector has built the bottom
     * sheet, so the sheet exists and is dismissed first. The result is then sent to whichever
     * WebView callback is pending.
     */
    ActivityResultLauncher<Intent> startForResultPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Logcat.d("ttt", "here");
        Logcat.d("ttt", "-1");
        Logcat.d("ttt", result.getResultCode()+"");
        bottomSheetDialog.dismiss();
        if (result.getResultCode() == Activity.RESULT_OK) {
            Logcat.d(String.valueOf(result.getData().getData()));
            Logcat.d("tssssstttttt");
            if (mFileUploadCallbackFirst != null) {
                Logcat.d(String.valueOf(result.getData().getData()));
                Logcat.d("mFileUploadCallbackFirst not null");
                mFileUploadCallbackFirst.onReceiveValue(result.getData().getData());
                mFileUploadCallbackFirst = null;
            } else if (mFileUploadCallbackSecond != null) {
                try {
                    List<Uri> uris = new ArrayList<Uri>();
                    // Sources are tried in order: ClipData for several files, then the single data
                    // string, then the camera file URI; two chosen files give an array of two, and
                    // when nothing matches the callback gets an empty array.
                    if (result.getData().getClipData() != null) {
                        int count = result.getData().getClipData().getItemCount();
                        int currentItem = 0;
                        while (currentItem < count) {
                            Uri imageUri = result.getData().getClipData().getItemAt(currentItem).getUri();
                            Logcat.d(imageUri.toString());
                            uris.add(imageUri);
                            currentItem = currentItem + 1;
                        }
                    } else if(result.getData().getDataString() != null) {
                        Logcat.d(result.getData().getDataString());
                        uris.add(Uri.parse(result.getData().getDataString()));
                    } else if (mImageUri != null) {
                        uris.add(mImageUri);
                    }
                    Uri[] uriArray = uris.toArray(new Uri[uris.size()]);
                    mFileUploadCallbackSecond.onReceiveValue(uriArray);
                    mFileUploadCallbackSecond = null;
                } catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logcat.d(e.toString());
                }
            }
        } else {
            // On cancel or failure the pending callback receives null, which completes the page's
            // file request without any files.
            if (mFileUploadCallbackFirst != null) {
                mFileUploadCallbackFirst.onReceiveValue(null);
                mFileUploadCallbackFirst = null;
            } else if (mFileUploadCallbackSecond != null) {
                mFileUploadCallbackSecond.onReceiveValue(null);
                mFileUploadCallbackSecond = null;
            }
        }
    });

    /**
     * Takes the WebView's file chooser callback and opens the picker for it over the photo sheet.
     */
    public void openFileChooser(ValueCallback<Uri[]> callback) {
        // The bottom sheet and the content picker are opened together; the picker covers the
        // sheet, and the picker's result handler dismisses the sheet.
        mFileUploadCallbackSecond = callback;
        imageSelector();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mUploadableFileTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startForResultPicker.launch(intent);
    }

    /**
     * Builds a new bottom sheet on each call, replacing the field, with camera and gallery buttons
     * that each dismiss it before launching their own intent.
     */
    public void imageSelector() {
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.popup);

        LinearLayout buttonCamera = bottomSheetDialog.findViewById(R.id.button_Camera);
        LinearLayout buttonGallery = bottomSheetDialog.findViewById(R.id.button_Gallery);

        Logcat.d("kur3");
        buttonCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                Logcat.d("tasuitaersutier");
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The timestamp only forms the prefix; createTempFile adds random digits before
                // ".jpg", so two photos taken within the same second still get distinct files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
                String imageFileName = "full_" + timeStamp;
                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                try {
                    File image = File.createTempFile(imageFileName, /* prefix */
                            ".jpg", /* suffix */
                            storageDir /* directory */);
                    // getUriForFile throws when the authority or the directory isn't configured
                    // for the provider; the catch records that and the camera is not launched.
                    mImageUri = FileProvider.getUriForFile(getApplicationContext(), "com.landadex.mobilebg.android.fileprovider", image);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    startForResultCamera.launch(intent);
                } catch(Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Logcat.d("rauitera " + e.toString());
                }
            }
        });

        buttonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                Intent intent = new Intent();
                intent.setType("image/*");
                // Only image types with multiple selection; results go to startForResultGallery,
                // which uploads the images directly instead of answering a WebView callback.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startForResultGallery.launch(intent);
            }
        });

        bottomSheetDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int permsRequestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Any permission result, granted or refused, reopens the photo bottom sheet.
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
        imageSelector();
    }

}

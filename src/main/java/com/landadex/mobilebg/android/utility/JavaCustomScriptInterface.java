/*
 * Serves as the bridge object whose @JavascriptInterface methods the WebView page calls into
 * native code. Through it the page can share text or links, open the dialer, exit the app, start
 * an image pick-and-upload flow, and read a registration JSON built from the FCM token that
 * FcmService stored. The Context passed in must be an Activity, and MainActivity for uploadImage,
 * because several methods cast it. Permission helpers wrap ActivityCompat. Their results come back
 * to the activity's permission callback under the request codes used here.
 */
package com.landadex.mobilebg.android.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import com.landadex.mobilebg.android.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaCustomScriptInterface {

    private Context context;
    private String mCurrentPhotoPath;
    private Handler mHandler;

    public JavaCustomScriptInterface(Context context) {
        this.context = context;
    }

    /**
     * Maps requestId to a permission and request code: 0 gives storage with code 20, 1 gives
     * storage with code 22, and anything else gives camera with code 21.
     */
    public static void requestPermission(Context context, Integer requestId) {

        if(requestId == 0)
        {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},20);
        }
        else if(requestId == 1)
        {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},22);
        }
        else
        {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},21);
        }

    }

    public void requestPermissions(final Context context, final String... permissions) {

        // All permissions passed here share request code 999 in the activity's result callback.
        ActivityCompat.requestPermissions((Activity) context, permissions, 999);
    }

    public static boolean hasPermissions(Context context, String... permissions) {

        // Below API 23 permissions are granted at install time, so this returns true. It also
        // returns true for a null context, null permissions or an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @JavascriptInterface
    public void shareAdvert(String text, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT,  text);
        sendIntent.putExtra( "com.facebook.platform.extra.APPLICATION_ID", "YOUR_FACEBOOK_APP_ID" );
        sendIntent.setType("text/plain");
        context.startActivity(sendIntent);
    }

    // 	Share url
    @JavascriptInterface
    public void shareUrl(String url, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        // A chooser with a null title makes the system show the app picker every time instead of
        // reusing a default app.
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        context.startActivity(shareIntent);

    }

    @JavascriptInterface
    public void uploadImage(String urlUpload, String functionName) {
        // Both values are stored before the permission check, so they are already set even when
        // this call only triggers the permission request.
        MainActivity.urlUploadFromCallback = urlUpload;
        MainActivity.functionNameCallback = functionName;
        Logcat.d("kur");
        // If either permission is missing, both are requested and the selector is not opened; the
        // page must call uploadImage again after they are granted.
        if (!hasPermissions(context,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) {
            requestPermissions(context,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        } else {

            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        ((MainActivity) context).imageSelector();
                    }catch (Exception ex)
                    {
                        Logcat.d("HERERERE");
                    }
                }
            });

        }
    }

    /**
     * The file name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp and "_". createTempFile then adds
     * a unique number and ".jpg" in the public Pictures directory. The stored path gets a "file:"
     * prefix so it can be used as a URI string.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }


    @JavascriptInterface
    public void exitApp() {
        ((Activity)context).finish();
        // finish() only schedules the activity's end, and System.exit(0) then ends the whole
        // process at once.
        System.exit(0);
    }

    @JavascriptInterface
    public String getMobileNotifications(){
        // Reads the same key that FcmService.saveToken writes.
        String savedToken = PreferenceManager.getDefaultSharedPreferences(context).getString("FCM_ID_VALUE",null);
        if(savedToken != null && !savedToken.isEmpty())
        {
            JSONObject registration = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            try {
                // The result looks like
                // {"token":"…","type":"fcm","deviceinfo":{"os-version","android-version","sdk-level","device","brand","model","product"}}.
                deviceInfo.put("os-version", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" );
                deviceInfo.put("android-version", Build.VERSION.RELEASE);
                deviceInfo.put("sdk-level",  Build.VERSION.SDK_INT );
                deviceInfo.put("device", Build.DEVICE);
                deviceInfo.put("brand",  Build.BRAND );
                deviceInfo.put("model",  Build.MODEL );
                deviceInfo.put("product",  Build.PRODUCT );
                registration.put("token",savedToken);
                registration.put("type","fcm");
                registration.put("deviceinfo",deviceInfo);
                Logcat.d(savedToken);
                Logcat.d(registration.toString());
                return registration.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The page gets an empty string when no token is stored yet or the JSON could not be
        // built.
        return "";
    }

    /**
     * These three methods do nothing, so page calls to them still succeed without effect.
     */
    @JavascriptInterface
    public void hideAd()
    {
    }

   @JavascriptInterface
    public void callLargeAd()
   {
   }

    @JavascriptInterface
    public void showAd()
    {
    }

    @JavascriptInterface
    public void makeCall(String number)
    {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call,
        // so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        context.startActivity(callIntent);
    }

}

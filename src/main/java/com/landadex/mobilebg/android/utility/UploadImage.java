/*
 * Uploads a Bitmap and reports the result to the page in a WebView, as an AsyncTask. The progress
 * dialog is shown in onPreExecute on the UI thread. doInBackground then compresses the image to
 * JPEG, Base64- and URL-encodes it, and POSTs it as form data. It sends the WebView's cookies
 * along, updates upload-time cookies, and copies response cookies back into the WebView cookie
 * store. onPostExecute dismisses the dialog and parses the JSON reply. On success it calls the
 * JavaScript function named at construction with the thumbnail and large-image values; otherwise
 * it shows an error toast.
 */
package com.landadex.mobilebg.android.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImage extends AsyncTask<Void,Void,String> {

    private Context context;

    private WebView webview;
    private Bitmap bitmap;


    /**
     * Created in the constructor so onPreExecute can show it and onPostExecute can dismiss it.
     */
    private ProgressDialog dialog;

    private String uploadURL;
    private String functionNameCallback;

    /**
     * Hold the name and value of the most recently parsed Set-Cookie header.
     */
    private String cookieNameString;
    private String cookieValueString;

    public UploadImage(Context context, Bitmap bitmap, String functionName, String url, WebView webView) {
        this.context = context;
        this.bitmap = bitmap;
        this.webview = webView;
        this.functionNameCallback = functionName;
        this.uploadURL = url;

        dialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        dialog.setMessage("Снимката се качва...");
        dialog.show();
    }

    @Override
    protected String doInBackground(Void... voids) {
        CookieHandler.setDefault(CookieHandler.getDefault());
        try {
            // The base URL can be overridden by the "UPLOAD_API_URL" preference. The request URL
            // is base + uploadURL + "/", e.g. base ".../mobile_api" with uploadURL "/photos" gives
            // ".../mobile_api/photos/".
            String api = PreferenceManager.getDefaultSharedPreferences(context).getString("UPLOAD_API_URL", "https://api.classifieds.example/mobile_api");
            URL url = new URL(api+uploadURL+"/");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 80 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG,80,byteArrayOutputStream);

            byte[] imageByte = byteArrayOutputStream.toByteArray();
            StringBuilder sb = new StringBuilder();
            // Base64.DEFAULT inserts line breaks. URLEncoder then encodes those breaks and the
            // '+', '/' and '=' characters, so the body stays valid form data.
            String image = Base64.encodeToString(imageByte,Base64.DEFAULT);

            // The body is "&base64=1&file=<encoded image>"; the leading '&' just adds an empty
            // first pair.
            sb.append("&base64=1&file=").append(URLEncoder.encode(image,"UTF-8"));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);


            conn.setRequestMethod("POST");
            Charset utf8 = Charset.forName("UTF-8");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Charset", utf8.toString());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + utf8);
            // The declared length must equal the bytes written at the output stream, or the write
            // fails. The URL-encoded body is pure ASCII, so byte count equals character count.
            conn.setFixedLengthStreamingMode(sb.toString().getBytes().length);
            CookieManager cookieManager = CookieManager.getInstance();
            // The WebView's cookies are attached to the request; the header is replaced below once
            // the upload-time cookies are updated.
            String cookie = cookieManager.getCookie("https://.classifieds.example/");
            conn.setRequestProperty("Cookie",cookie);


            // Expire the uploaded pictures cookie when the last upload is older than an hour
            String[] cookies = cookie != null ? cookie.split(";") : new String[0];
            long time = 0;
            long epoch = Calendar.getInstance().getTimeInMillis();
            for(String cookieEntry:cookies)
            {

                if(cookieEntry.contains("lastImageUpl")){
                    // Age is now minus the stored millis; an hour is 3,600,000 ms. For example, an
                    // age of 4,000,000 exceeds that, so the "mobpubpicts" cookie is cleared by
                    // setting an empty value with a past expiry.
                    time = (epoch - Long.parseLong(cookieEntry.split("=")[1]));
                    if(time>DateUtils.HOUR_IN_MILLIS)
                        cookieManager.setCookie("http://.classifieds.example","mobpubpicts=; Expires=Wed, 31 Dec 1900 23:59:59 GMT");
                }
            }
                // The new timestamp is written after the check, so the next upload measures its
                // age from this one.
                cookieManager.setCookie("http://.classifieds.example", "lastImageUpl=" + epoch);


                cookie = cookieManager.getCookie("http://.classifieds.example");
                // Re-read so the request carries the cookies just set or expired.
                conn.setRequestProperty("Cookie", cookie);

                conn.connect();
                OutputStream os = null;
                // The finally block closes the stream even when the write throws; errors on close
                // are ignored.
                try {
                    os = conn.getOutputStream();
                    os.write(sb.toString().getBytes()); // URL encoded string
                } finally {
                    if (os != null) try {os.close();} catch (IOException ioe) { /* ignore */ }
                }

                // A non-200 status is only logged; execution continues. For 4xx and 5xx,
                // getInputStream throws, which lands in the catch and returns null.
                int response = conn.getResponseCode();

                if (response != 200) {
                    Logcat.d(url.toString() + " " + response);
                    FirebaseCrashlytics.getInstance().log(url.toString() + " " + response);
                }

                Map<String, List<String>> map = conn.getHeaderFields();


            // Copy cookies from the response into the WebView cookie store
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {

                // The null key holds the HTTP status line, which is skipped.
                if (entry.getKey() != null && entry.getKey().length() > 0) {
                    List<String> current = entry.getValue();
                    for (int i = 0; i < current.size(); i++) {
                        // The header name is compared in lower case, so any capitalization of
                        // Set-Cookie matches.
                        if (entry.getKey().toLowerCase().contains("set-cookie")) {
                            // Splits at the first ';' into "name=value" and the remaining
                            // attributes, e.g. "a=1; Path=/" gives "a=1" and " Path=/".
                            String[] cookieParts = current.get(i).split(";", 2);
                            String cookieNameValuePair = cookieParts[0];
                            String cookieProperties = cookieParts.length > 1 ? cookieParts[1] : "";
                            if (cookieNameValuePair.contains("=")) {


                                Log.e("HERERERE", cookieNameValuePair.substring(0, cookieNameValuePair.indexOf('=')));
                                String[] splittedNameValue = cookieNameValuePair.split("=", 2);

                                cookieNameString = splittedNameValue[0];
                                cookieValueString = splittedNameValue[1];

                                // A cookie with an empty value is not stored; a cookie text
                                // without '=' is still stored.
                                if (cookieValueString.isEmpty()) {
                                    continue;
                                }
                            }
                            // Stored with its original attributes so expiry and path still apply
                            // in the WebView.
                            cookieManager.setCookie("http://.classifieds.example", cookieNameValuePair + ";" + cookieProperties);
                        }
                    }
                }
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;

            // readLine drops line terminators, so "\n" is re-added after every line, including the
            // last.
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }

            reader.close();

            String data = result.toString();


            in.close();
            conn.disconnect();
            Log.e("HERERE",data);
            return data;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        // Dismissed first, so the dialog disappears on success and on every failure path.
        if (dialog != null && dialog.isShowing()){

            dialog.dismiss();
        }


        if (s != null) {
            try {
                JSONObject parsedData = new JSONObject(s);
                // The expected reply is {"status":"success","data":...}. getString returns nested
                // JSON as text, so "data" parses whether it is sent as an object or as a string.
                if (parsedData.getString("status").equals("success")) {
                    JSONObject innerData = new JSONObject(parsedData.getString("data"));
                    // JSONObject.quote makes each value a JavaScript string literal, e.g.
                    // cb("t.jpg","l.jpg"). The second argument is a null extra-headers map.
                    webview.loadUrl("javascript:" + functionNameCallback+ "("+JSONObject.quote(innerData.getString("thumbs"))+","+JSONObject.quote(innerData.getString("large"))+")", null);
                } else {
                    Toast.makeText(context, "Възникна грешка при качването на файла.", Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().log("upload error : "+s);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, "Възникна грешка при качването на файла.", Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().log("upload error : "+s);
            }
        } else {
            // A null result means doInBackground failed; only the toast is shown, since the
            // failure was already printed there.
            Toast.makeText(context, "Възникна грешка при качването на файла.", Toast.LENGTH_LONG).show();
        }
    }
}

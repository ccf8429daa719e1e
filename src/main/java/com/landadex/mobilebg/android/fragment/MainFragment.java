/*
 * Hosts one page in a WebView. newInstance puts the start URL into the arguments bundle, and
 * onCreateView reads it back after setting the WebView up: JavaScript on,
 * JavaCustomScriptInterface exposed, navigation kept in the WebView, and file-input requests
 * handed to MainActivity.
 */
package com.landadex.mobilebg.android.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.landadex.mobilebg.android.R;
import com.landadex.mobilebg.android.activity.MainActivity;
import com.landadex.mobilebg.android.utility.JavaCustomScriptInterface;

/**
 * Shows the site in a WebView. The page reaches the app through JavaCustomScriptInterface,
 * named "Android" in JavaScript.
 */
public class MainFragment extends Fragment {
    private static final String ARG_URL = "url";

    /**
     * The URL lives in the arguments bundle, which the framework restores when it recreates the
     * fragment, so onCreateView finds it again. The title argument is not stored.
     */
    public static MainFragment newInstance(String url, String title) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        WebView webView = view.findViewById(R.id.fragment_main_webview);
        // JavaScript has to be enabled before loadUrl, or the page can never call the bridge added
        // on the next line.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaCustomScriptInterface(getActivity()), "Android");
        // Links open inside the WebView, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                ((MainActivity) getActivity()).openFileChooser(filePathCallback);
                // Returning true tells the WebView that filePathCallback will be answered later;
                // MainActivity keeps it and replies with the picked Uris or with null.
                return true;
            }
        });
        // getArguments() is null for a fragment that was not built through newInstance, and this
        // line then throws.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }
}

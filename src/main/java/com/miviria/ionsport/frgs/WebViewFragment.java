/*
 * Builds a WebView in code with JavaScript turned on, loads the URL that was passed to
 * newInstance, and returns the WebView as the fragment's view.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * A page opened in the app by an mwapp webview command.
 */
public class WebViewFragment extends Fragment {
    private static final String TAG = "WebViewFragment";

    /**
     * Set by newInstance and held only in this field.
     */
    private String mUrl;

    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.mUrl = url;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(mUrl);
        return webView;
    }
}

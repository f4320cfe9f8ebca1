/*
 * A WebView that shows an ad board by loading that board's URL.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.miviria.ionsport.datas.AdsBoard;

/**
 * A web view showing an ad board.
 */
public class PlatformWebView extends WebView {
    public PlatformWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refreshWebView(AdsBoard board) {
        // Each call loads the board's current URL again and replaces what is shown. A null board
        // throws here.
        loadUrl(board.getUrl());
    }
}

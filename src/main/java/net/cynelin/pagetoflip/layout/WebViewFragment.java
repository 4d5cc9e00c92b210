/*
 * Shows a single WebView, built in onCreateView, which loads the URL from the arguments when there
 * are any; onBackPressed steps back through the page history and returns false once there is none,
 * so the caller handles back.
 */
package net.cynelin.pagetoflip.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.cynelin.pagetoflip.BaseFragment;

/**
 * Shows the web page given in the argument ARG_URL; back goes back in its history first.
 */
public class WebViewFragment extends BaseFragment {
    public static final String ARG_URL = "url";

    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this view.
        mWebView.setWebViewClient(new WebViewClient());
        if (getArguments() != null) {
            mWebView.loadUrl(getArguments().getString(ARG_URL));
        }
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that back presses after the view is gone return false.
        mWebView = null;
    }

    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}

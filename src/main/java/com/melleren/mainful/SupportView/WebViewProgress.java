package com.melleren.mainful.SupportView;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows the given progress bar while a page loads and hides it when loading has finished.
 */
public class WebViewProgress extends WebViewClient
{
    private ProgressBar progressBar;

    public WebViewProgress(ProgressBar progressBar)
    {
        this.progressBar = progressBar;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}

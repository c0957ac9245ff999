/*
 * Reads three extras from the starting intent: a title that replaces the screen's own only when
 * given, a flag that reveals the about block, and the URL loaded into the web view, whose
 * WebViewProgress client shows the progress bar until each page finishes.
 */
package com.melleren.mainful;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melleren.mainful.SupportView.WebViewProgress;

/**
 * Shows the web page at the extra "TermsUrl" under the title "Title"; "ShowAbout" adds the about
 * text above it.
 */
public class TermsActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        String title = getIntent().getStringExtra("Title");
        if (title != null)
        {
            setTitle(title);
        }

        if (getIntent().getBooleanExtra("ShowAbout", false))
        {
            findViewById(R.id.terms_about).setVisibility(View.VISIBLE);
        }

        WebView webView = (WebView) findViewById(R.id.terms_webView);
        // The client is set before loadUrl so the first page's start and finish reach the progress
        // bar.
        webView.setWebViewClient(new WebViewProgress((ProgressBar) findViewById(R.id.terms_progress)));
        webView.loadUrl(getIntent().getStringExtra("TermsUrl"));
    }
}

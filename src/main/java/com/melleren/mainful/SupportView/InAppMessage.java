/*
 * Shows a title-less dialog from the popup_inapp_message layout. Its WebView shows either a fixed
 * web address or caller-supplied HTML, and an image works as a close button that dismisses the
 * dialog. Both constructors build the same views and differ only in what the WebView loads.
 */
package com.melleren.mainful.SupportView;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melleren.mainful.R;

public class InAppMessage extends Dialog
{
    public InAppMessage(Context context)
    {
        super(context);
        // The no-title feature has to be requested before setContentView adds content to the
        // window, so these two calls keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_inapp_message);

        WebView webview = findViewById(R.id.inApp_webview);
        webview.loadUrl("http:\\store.steampowered.com");

        ImageView closeButton = findViewById(R.id.inApp_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public InAppMessage(Context context, String content)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_inapp_message);

        WebView webview = findViewById(R.id.inApp_webview);
        webview.loadData(content, "text/html", null);

        ImageView closeButton = findViewById(R.id.inApp_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

/*
 * Holds a brand's profile parsed from JSON and fetches its logo image. ExtractData fills the
 * fields and, when a logo URL is present, starts a background download on the shared thread pool.
 * When the download ends, the logo is drawn into whichever view SetLogoView last stored, either
 * plain or, after the badge overload, combined with the badge through OverlayImage. A view stored
 * after the download has finished is not drawn by this class.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melleren.mainful.SupportView.OverlayImage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandData {

    public int ID;
    public String BrandName;
    public String Description;
    public String Weblink;
    public String Facebook;
    public String Twitter;
    public String GooglePlus;
    public String Email;
    public String Phone;
    public String Instagram;

    public String LogoUrl;
    public Bitmap brandLogo;

    /**
     * Set only by the two-argument SetLogoView; it switches the finished download to drawing the
     * logo with the badge overlay, and nothing here clears it again.
     */
    private boolean isAds;
    private Bitmap badge;

    public void ExtractData(String dataString) {

        try {
            JSONObject dataObject = new JSONObject(dataString);

            ID = dataObject.getInt("ID");
            BrandName = dataObject.getString("BrandName");
            Description = dataObject.getString("Description");
            Weblink = dataObject.getString("Weblink");
            Facebook = dataObject.getString("Facebook");
            Twitter = dataObject.getString("Twitter");
            GooglePlus = dataObject.getString("GooglePlus");
            Email = dataObject.getString("Email");
            Phone = dataObject.getString("Phone");
            Instagram = dataObject.getString("Instagram");
            LogoUrl = dataObject.getString("Logo250x250");

            // The download runs only for a non-empty URL; otherwise brandLogo is cleared so a logo
            // from an earlier parse is not kept.
            if(LogoUrl != null && !LogoUrl.isEmpty())
                new SendGetImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

            else
                brandLogo = null;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private ImageView logoView;
    public void SetLogoView(ImageView view, Bitmap badge) {
        this.badge = badge;
        isAds = true;
        SetLogoView(view);
    }
    public void SetLogoView(ImageView view) {
        this.logoView = view;
    }

    private class SendGetImageRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(LogoUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                // Only a 200 response is decoded; any other code or an IOException leaves
                // brandLogo unchanged.
                if(connection.getResponseCode() == 200) {
                    brandLogo = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(brandLogo != null && logoView != null) {
                if(!isAds) {
                    logoView.setImageBitmap(brandLogo);
                } else {
                    // In badge mode with no badge, nothing is drawn.
                    if(badge != null) {
                        OverlayImage overlayImage = new OverlayImage();
                        logoView.setImageBitmap(overlayImage.Overlay(brandLogo, badge));
                    }

                }

            }
        }
    }

}

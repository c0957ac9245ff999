/*
 * Parses an organizer record from JSON and, when the logo URL is usable, downloads the logo in a
 * background task and paints it into an ImageView. The view, the ad flag and the badge are shared
 * fields that are read only when the download finishes. SetLogoView can therefore be called after
 * ExtractData, as long as the call comes before onPostExecute runs; a view set later is not
 * painted. For ads, the logo is shown only when a badge is set, and then with the badge laid over
 * it by OverlayImage.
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

public class OrganizerData {
    public int ID;
    public String Name, Description, LogoUrl, Phone1, Phone2, ShortName, LongDescription;
    public Bitmap organizerLogo;

    ImageView logoView;
    private boolean isAds;
    private Bitmap badge;

    /**
     * logoView is stored before parsing, so the download can paint into it even if parsing fails
     * after the logo URL has been read.
     */
    public void ExtractData(String jsonString, ImageView logoView) {
        JSONObject dataObject;
        this.logoView = logoView;
        try {
            dataObject = new JSONObject(jsonString);
            ID = dataObject.getInt("ID");
            Name = dataObject.getString("Name");
            Description = dataObject.getString("Description");
            Phone1 = dataObject.getString("Phone1");
            Phone2 = dataObject.getString("Phone2");
            LogoUrl = dataObject.getString("Logo250x250");
            ShortName = dataObject.getString("ShortName");
            LongDescription = dataObject.getString("LongDescription");

            // A LogoUrl that is null, empty or the literal text "null" skips the download and
            // leaves organizerLogo null.
            if(LogoUrl == null)organizerLogo = null;
            else if(LogoUrl.isEmpty())organizerLogo = null;
            else if(LogoUrl.equals("null"))organizerLogo = null;
            else {
                // The "" argument is unused; doInBackground reads the LogoUrl field instead.
                new SendGetImageRequest().execute("");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The badge and the ad flag are set before the view, so all three are in place together for
     * onPostExecute.
     */
    public void SetLogoView(ImageView logoView, boolean isAds, Bitmap badge){
        this.badge = badge;
        this.isAds = isAds;
        SetLogoView(logoView);
    }

    public void SetLogoView(ImageView logoView){
        this.logoView = logoView;
    }

    private class SendGetImageRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... s) {
            URL url;
            try {
                url = new URL(LogoUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                // Only an HTTP 200 response is decoded; any other code leaves organizerLogo as it
                // was, and decodeStream yields null for data it cannot decode.
                if(connection.getResponseCode() == 200){
                    organizerLogo = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // For an ad with no badge, nothing is painted.
            if(organizerLogo != null && logoView!= null) {

                if(!isAds)logoView.setImageBitmap(organizerLogo);
                else if(badge != null){

                    OverlayImage overlayImage = new OverlayImage();
                    logoView.setImageBitmap(overlayImage.Overlay(organizerLogo, badge));
                }
            }
        }
    }
}

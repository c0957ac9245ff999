/*
 * Holds one promotion image parsed from a JSON string and downloads one of its sizes into a poster
 * view. NotOnList must run before ExtractData, because ExtractData picks the thumbnail or the
 * medium URL from the isOnList flag at that moment. SetPosterView stores the views and starts a
 * background request that decodes the chosen URL into promoImage, and the result is shown on the
 * main thread when the request finishes.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoImageData {
    public int ID,
            PromoID;
    public boolean IsMain;
    public String ImageUrl,
            ImageUrl_Thumb,
            ImageUrl_Medium;
    public Bitmap promoImage;

    private ImageView posterView;
    private ProgressBar posterLoad;

    private String usedUrl;
    /**
     * Defaults to true, so an image is fetched at thumbnail size unless NotOnList is called first.
     */
    private boolean isOnList = true;

    public void NotOnList(){
        isOnList = false;
    }

    /**
     * A missing or mistyped key stops parsing at that key, leaving the later fields, including
     * usedUrl, unset; the exception is only printed.
     */
    public void ExtractData(String jsonString){
        try{
            JSONObject mainObject = new JSONObject(jsonString);

            ID = mainObject.getInt("ID");
            IsMain = mainObject.getBoolean("IsMain");
            PromoID = mainObject.getInt("PromoID");
            ImageUrl = mainObject.getString("ImageUrl");
            ImageUrl_Thumb = mainObject.getString("Image100x100");
            ImageUrl_Medium = mainObject.getString("Image250x250");

            if (isOnList){
                usedUrl = ImageUrl_Thumb;
            }
            else{
                usedUrl = ImageUrl_Medium;
            }
        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }

    public void SetPosterView(ImageView posterView, ProgressBar posterLoad){
        this.posterView = posterView;
        this.posterLoad = posterLoad;

        // The check is on the full-size ImageUrl, while the download itself uses the usedUrl
        // chosen in ExtractData.
        if (ImageUrl != null && !ImageUrl.isEmpty()){
            new SendGetImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else{
            promoImage = null;
        }
    }

    private class SendGetImageRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            try {
                URL promoImgRequest = new URL(usedUrl);
                HttpURLConnection promoImgConnection = (HttpURLConnection) promoImgRequest.openConnection();
                promoImgConnection.connect();

                // Only HTTP 200 decodes a bitmap. Other statuses and IOExceptions leave promoImage
                // as it was.
                if (promoImgConnection.getResponseCode() == 200) {
                    promoImage = BitmapFactory.decodeStream(promoImgConnection.getInputStream());
                }
            }
            catch (IOException ioEx){
                ioEx.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Either way the progress bar is hidden; the bitmap is set only when a decode
            // succeeded and a view was given.
            if (promoImage != null && posterView != null){
                if (posterLoad != null){
                    posterLoad.setVisibility(View.GONE);
                }
                posterView.setImageBitmap(promoImage);
            }
            else{
                if (posterLoad != null){
                    posterLoad.setVisibility(View.GONE);
                }
            }
        }
    }
}

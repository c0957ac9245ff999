/*
 * Parses a place image record and downloads its 250x250 thumbnail on a background task, then
 * paints it into an ImageView supplied through SetLogoView. Registering the view and downloading
 * the image may finish in either order. SetLogoView paints a thumbnail that is already downloaded,
 * and onPostExecute paints one that arrives after the view was set.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesImageData {
    public int ID, PlaceLocationID;
    public String ImageUrl, Image250x250;
    public boolean IsMain;

    public Bitmap img_thumbnail;

    private ImageView logoView;

    /**
     * A thumbnail that has already downloaded is painted now. Otherwise onPostExecute paints it
     * once the download ends. Venue.ExtractData passes null before a row has a view.
     */
    public void SetLogoView(ImageView logoView){
        this.logoView = logoView;
        if(img_thumbnail != null && logoView != null)logoView.setImageBitmap(img_thumbnail);
    }

    /**
     * A null, "null" or empty input returns with every field unchanged and no download started.
     */
    public void ExtractData(String jsonString){
        if(jsonString == null)return;
        if(jsonString.equals("null"))return;
        if(jsonString.isEmpty())return;

        JSONObject localObject;

        try {
            localObject = new JSONObject(jsonString);
            ID = localObject.getInt("ID");
            IsMain = localObject.getBoolean("IsMain");
            PlaceLocationID = localObject.getInt("PlaceLocationID");
            ImageUrl = localObject.getString("ImageUrl");
            Image250x250 = localObject.getString("Image250x250");

            // The literal text "null" passes these checks; new URL then throws
            // MalformedURLException, an IOException that doInBackground catches, so no thumbnail
            // is set.
            if(Image250x250 == null)img_thumbnail = null;
            else if(Image250x250.isEmpty())img_thumbnail = null;
            else{
                // THREAD_POOL_EXECUTOR lets several thumbnails download in parallel instead of
                // waiting in the serial queue that execute would use.
                new SendGetThumbnailRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class SendGetThumbnailRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... s) {
            URL url;
            try {
                url = new URL(Image250x250);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                if(connection.getResponseCode() == 200){
                    img_thumbnail = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if(img_thumbnail != null && logoView!= null) {
                logoView.setImageBitmap(img_thumbnail);
                // Visibility is switched on only on this path; the immediate paint in SetLogoView
                // leaves visibility unchanged.
                logoView.setVisibility(View.VISIBLE);
            }
        }
    }

}

/*
 * Holds one event image parsed from JSON and downloads a version of it for display. In list mode
 * the 100x100 URL is fetched and drawn into the logo view; otherwise the 250x250 URL is fetched
 * and drawn into the poster view, and the progress bar is hidden. SetInList and SetPosterView must
 * come before ExtractData, since ExtractData picks the URL, may hide the progress bar and starts
 * the download; it also replaces the poster view with its own argument.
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

public class EventImageData {

    public int ID;
    public int EventID;
    public String ImageUrl;
    private String usedUrl;
    public String ImageUrl_full;
    public String ImageUrl_Medium;
    public Bitmap eventImage;
    public boolean IsMain;

    public boolean isInList = false;
    private ImageView logoView;
    private ProgressBar loadingView;

    public void SetInList() {
        isInList = true;
    }

    private ImageView posterView;
    public void SetPosterView(ImageView view, ProgressBar load) {
        posterView = view;
        loadingView = load;
    }

    /**
     * Draws at once when the image has already arrived; otherwise the finished download draws it,
     * so the view may be given before or after the download ends. The view must be non-null once
     * eventImage is set.
     */
    public void SetLogoView(ImageView view) {
        logoView = view;

        if(eventImage != null)
            logoView.setImageBitmap(eventImage);

    }

    public void ExtractData(String jsonString, ImageView img) {
        posterView = img;

        try {
            JSONObject mainObject = new JSONObject(jsonString);
            ID = mainObject.getInt("ID");
            IsMain = mainObject.getBoolean("IsMain");
            EventID = mainObject.getInt("EventID");
            ImageUrl = mainObject.getString("Image100x100");
            ImageUrl_full = mainObject.getString("ImageUrl");
            ImageUrl_Medium = mainObject.getString("Image250x250");

            // The check uses the 100x100 URL in both modes, so an empty small URL skips the
            // download even when the medium one would be used.
            if(ImageUrl != null && !ImageUrl.isEmpty()) {
                if(isInList)
                    usedUrl = ImageUrl;
                else
                    usedUrl = ImageUrl_Medium;

                // With no download to start, the progress bar is hidden here because onPostExecute
                // will never run.
                if(usedUrl != null && !usedUrl.isEmpty() && !usedUrl.equals(""))
                    new SendGetImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                else if(loadingView != null)
                    loadingView.setVisibility(View.GONE);

            } else {
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                eventImage = null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class SendGetImageRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(usedUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                if(connection.getResponseCode() == 200) {
                    eventImage = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The poster path hides the progress bar whether or not an image arrived; the list
            // path sets the logo even when eventImage is null.
            if(!isInList) {
                if (eventImage != null && posterView != null) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);

                    posterView.setImageBitmap(eventImage);

                } else {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);
                }
            } else {
                if(logoView != null) {
                    logoView.setImageBitmap(eventImage);
                }
            }
        }
    }

}

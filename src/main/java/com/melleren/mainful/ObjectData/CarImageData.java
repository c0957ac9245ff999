/*
 * Holds one car photo record linked to a ParkingSpaceRentID, parsed from JSON, and downloads its
 * 250x250 image as a thumbnail. ExtractData fills the fields and splits CreatedDate into date and
 * time parts. GetThumbnail and AttachThumbnailToAdapter each start a background download of the
 * same URL into img_thumbnail and differ only in the target, an ImageView or a GridImageAdapter.
 * Both downloads write the shared img_thumbnail field, and each call starts a new download.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.melleren.mainful.CustomAdapter.GridImageAdapter;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CarImageData {

    public int ID;
    public int ParkingSpaceRentID;
    public String ImagePath;
    public String ImageUrl;
    public String Image100x100;
    public String Image125x125;
    public String Image250x250;
    public String CreatedDate;
    public String[] SplittedDate;
    public String[] SplittedTime;
    public Bitmap img_fullSize;
    public Bitmap img_thumbnail;

    public void ExtractData(JSONObject data) {

        try {
            ID = data.getInt("ID");
            ParkingSpaceRentID = data.getInt("ParkingSpaceRentID");
            ImagePath = data.getString("ImagePath");
            ImageUrl = data.getString("ImageUrl");
            Image100x100 = data.getString("Image100x100");
            Image125x125 = data.getString("Image125x125");
            Image250x250 = data.getString("Image250x250");
            CreatedDate = data.getString("CreatedDate");

            // For a value shaped like yyyy-MM-ddTHH:mm:ss.SSS, SplittedDate becomes the date and
            // the time text, and SplittedTime the time split at the dot into HH:mm:ss and SSS; the
            // dot is escaped because split takes a regular expression. Without a T, SplittedTime
            // keeps its previous value.
            SplittedDate = CreatedDate.split("T");
            if(SplittedDate.length >= 2)
                SplittedTime = SplittedDate[1].split("\\.");

            // Kept so the grid download can pass the whole record to the adapter; only ExtractData
            // sets it.
            fullData = this;

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same splitting as ExtractData, for a date supplied without JSON.
     */
    public void GiveCreatedDate(String created) {
        CreatedDate = created;

        SplittedDate = CreatedDate.split("T");
        if(SplittedDate.length >= 2)
            SplittedTime = SplittedDate[1].split("\\.");
    }

    private ImageView holder_Thumbnail;
    public void GetThumbnail(ImageView holder) {
        holder_Thumbnail = holder;
        new SendDownloadThumbnailRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private GridImageAdapter gridImageAdapter;
    public void AttachThumbnailToAdapter(GridImageAdapter mAdapter) {
        gridImageAdapter = mAdapter;
        new SendDownloadThumbnailRequest_Grid().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private class SendDownloadThumbnailRequest_Grid extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(Image250x250);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                if(connection.getResponseCode() == 200) {
                    img_thumbnail = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Nothing reaches the adapter when the download failed; otherwise the photo, full URL,
            // ID and record are added in that order.
            if (gridImageAdapter != null && img_thumbnail != null) {

                gridImageAdapter.AddNewPhoto(img_thumbnail);
                gridImageAdapter.AddImageUrl(ImageUrl);
                gridImageAdapter.AddImageID(ID);
                gridImageAdapter.AddFullData(fullData);
            }
        }
    }

    private CarImageData fullData;
    private class SendDownloadThumbnailRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(Image250x250);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                // Only a 200 response is decoded; any exception is logged and leaves img_thumbnail
                // as it was, so the ImageView is left untouched.
                if(connection.getResponseCode() == 200) {
                    img_thumbnail = BitmapFactory.decodeStream(connection.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (holder_Thumbnail != null && img_thumbnail != null) {
                //setting car image thumbnail
                holder_Thumbnail.setImageBitmap(img_thumbnail);
            }
        }
    }

}

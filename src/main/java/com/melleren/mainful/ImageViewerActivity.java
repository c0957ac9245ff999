/*
 * Downloads the image named by "imageUrl" on the thread-pool executor and shows it in place of a
 * progress spinner, or an alert when nothing could be decoded. The info line is shown only when a
 * date or a time extra is present. The delete action only reports back: after a confirmation it
 * finishes with RESULT_OK, and the caller does the removal.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.SupportView.GenericAlert;

/**
 * Shows the image at the extra "imageUrl" full size, titled by "eventName", with "dateInfo" and
 * "timeInfo" when given. A caller that leaves out "eventName" (a car photo the user may remove)
 * gets a delete action, which ends the screen with RESULT_OK.
 */
public class ImageViewerActivity extends AppCompatActivity
{
    private ImageView view_image;
    private ProgressBar view_loading;
    private GenericAlert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        view_image = (ImageView) findViewById(R.id.imageViewer_image);
        view_loading = (ProgressBar) findViewById(R.id.imageViewer_loading);
        TextView view_info = (TextView) findViewById(R.id.imageViewer_info);
        Button deleteButton = (Button) findViewById(R.id.imageViewer_deleteButton);
        alert = new GenericAlert(this);

        String eventName = getIntent().getStringExtra("eventName");
        if (eventName != null)
        {
            setTitle(eventName);
        }
        else
        {
            setTitle("Car Photo");
            // This branch is the only code that makes the delete button visible.
            deleteButton.setVisibility(View.VISIBLE);
        }

        String dateInfo = getIntent().getStringExtra("dateInfo");
        String timeInfo = getIntent().getStringExtra("timeInfo");
        if (dateInfo != null || timeInfo != null)
        {
            // A missing part becomes empty text: dateInfo "Friday" with no timeInfo shows "Friday
            // " with a trailing space.
            view_info.setText((dateInfo != null ? dateInfo : "") + " " + (timeInfo != null ? timeInfo : ""));
            view_info.setVisibility(View.VISIBLE);
        }

        // THREAD_POOL_EXECUTOR lets the download run beside other tasks instead of queuing behind
        // them on AsyncTask's default serial executor.
        new SendDownloadImageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("imageUrl"));
    }

    public void HandleDeleteButton(View view)
    {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete this photo?")
                .setPositiveButton(R.string.value_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The result carries no data, so the caller must know which photo it
                        // opened.
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.value_no, null)
                .show();
    }

    private class SendDownloadImageRequest extends AsyncTask<String, Void, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... urls)
        {
            // The empty token and phone spec have no effect here, because the image download sets
            // no request headers.
            return new NetworkConnection("", "").SendDownloadImageRequest(urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            // The spinner is hidden on both outcomes; a null bitmap stands for a non-200 answer,
            // an I/O error and undecodable bytes alike.
            view_loading.setVisibility(View.GONE);
            if (bitmap != null)
            {
                view_image.setImageBitmap(bitmap);
            }
            else
            {
                alert.DisplayAlert("Please check your internet connection", "Sorry");
            }
        }
    }
}

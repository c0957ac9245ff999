/*
 * Fetches the parking spots the user has not yet rated and takes the user through them one at a
 * time in a star-and-comment dialog, posting each rating back. GetUnratedPlace sets both endpoint
 * URLs and starts a background GET. Its result, back on the UI thread, fills the unratedSpots
 * queue and opens a dialog for the head spot. The Rate button posts that spot's rating, and a
 * successful reply drops the spot and opens the next dialog. All steps share the queue, userRating
 * and requestObject, and only the head spot is ever shown or sent.
 */
package com.melleren.mainful.SupportView;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.UnratedSpot;
import com.melleren.mainful.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingRateSystem {

    //Configs
    private Activity context;
    /**
     * Both tasks send this as a Bearer Authorization header and leave the header off when it is
     * null or empty; phoneSpec is always sent as a PhoneSpec header.
     */
    private String accessToken;
    private String phoneSpec;

    //Url
    private String usedUrl, usedUrl_SendRating;
    /**
     * These relative paths are appended straight to the base URL given to GetUnratedPlace, so the
     * base must end with a slash to join them, e.g. a base of x/ gives x/api/parking/unrated.
     */
    private String url_GetUnrated = "api/parking/unrated";
    private String url_SendRating = "api/Rating/UpsertRateReview";

    //Data
    private JSONObject requestObject;
    /**
     * Queue of spots still to be rated, where index 0 is the one on screen or being sent. Each
     * fetch appends without clearing, so a second fetch adds to whatever is left.
     */
    private ArrayList<UnratedSpot> unratedSpots = new ArrayList<>();
    private int userRating;

    public ParkingRateSystem(Activity context, String accessToken, String phoneSpec)
    {
        this.context = context;
        this.accessToken = accessToken;
        this.phoneSpec = phoneSpec;
    }

    /**
     * Starts the fetch. The full rating URL is only built here, so a rating can only be sent
     * after this has run.
     */
    public void GetUnratedPlace(String baseUrl)
    {
        usedUrl = baseUrl + url_GetUnrated;
        usedUrl_SendRating = baseUrl + url_SendRating;

        SendGetUnratedPlaceRequest getUnrated = new SendGetUnratedPlaceRequest();
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor; doInBackground never reads the
        // string argument.
        getUnrated.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private void HandleGetUnratedPlaceResult(String response)
    {
        // Each task returns an empty string on a non-200 reply or an IOException, so those cases
        // end here silently, and a literal "null" body is treated the same way.
        if(response == null || response.isEmpty() || response.equals("null"))
        {
            return;
        }

        try {
            JSONObject resultObject = new JSONObject(response);
            // getBoolean throws JSONException when Status is missing or is not a boolean, and the
            // catch below ends processing; a false Status leaves the queue untouched.
            boolean status = resultObject.getBoolean("Status");
            if(status)
            {
                JSONArray dataArray = resultObject.getJSONArray("Data");
                if(dataArray.length() > 0)
                {
                    // If getJSONObject fails partway through, the spots added before it stay in
                    // the queue but no dialog is shown.
                    for (int i = 0; i < dataArray.length(); i++) {
                        UnratedSpot unratedSpot = new UnratedSpot();
                        unratedSpot.ExtractData(dataArray.getJSONObject(i));
                        unratedSpots.add(unratedSpot);
                    }

                    ShowRatePopup();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void HandleRateFinished(String response)
    {
        if(response == null || response.isEmpty() || response.equals("null"))
        {
            return;
        }

        try {
            JSONObject resultObject = new JSONObject(response);
            boolean status = resultObject.getBoolean("Status");
            // On a false Status the spot stays at the head and no further dialog opens.
            if(status)
            {
               // The head is the spot FinishRatingInput just sent, because the next spot's dialog
               // only opens after this point.
               unratedSpots.remove(0);

               if(unratedSpots.size() > 0){
                   ShowRatePopup();
               }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ShowRatePopup()
    {
        // Reset so the previous dialog's choice does not carry over; the star images come fresh
        // from the newly inflated layout.
        userRating = 5;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View popUpView = context.getLayoutInflater().inflate(R.layout.popup_rate_service, null);

        ArrayList<ImageView> stars = new ArrayList<>();
        stars.add(popUpView.findViewById(R.id.popup_rate_star1));
        stars.add(popUpView.findViewById(R.id.popup_rate_star2));
        stars.add(popUpView.findViewById(R.id.popup_rate_star3));
        stars.add(popUpView.findViewById(R.id.popup_rate_star4));
        stars.add(popUpView.findViewById(R.id.popup_rate_star5));

        EditText commentForm = popUpView.findViewById(R.id.popup_rate_comment);
        TextView placeName = popUpView.findViewById(R.id.parking_rate_placeName);
        placeName.setText(unratedSpots.get(0).PlaceName);

        for(int i = 0; i < stars.size(); i++)
        {
            // A final copy of the index is captured so each listener keeps its own star; star i
            // reports rating i + 1, e.g. the third star (index 2) gives 3.
            final int currentIndex = i;
            stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleRateInput(currentIndex + 1, stars);
                }
            });
        }

        builder.setView(popUpView);
        // The dialog is not cancelable, so a back press or an outside tap does not close it; only
        // the Rate and Later buttons do.
        builder.setCancelable(false);

        final AlertDialog popup = builder.create();

        TextView button_rate = popUpView.findViewById(R.id.popup_rate_rateButton);
        button_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right away while the POST runs, and the next spot's dialog
                // appears only after the server confirms.
                FinishRatingInput(commentForm);
                popup.dismiss();
            }
        });

        TextView button_later = popUpView.findViewById(R.id.popup_rate_laterButton);
        button_later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only closes the dialog: the spot stays at the head of the queue, and
                // nothing reopens it until the next fetch.
                popup.dismiss();
            }
        });

        popup.show();
    }

    private void HandleRateInput(int rate, ArrayList<ImageView> views)
    {
        userRating = rate;

        // Stars whose index is below rate are lit and the rest are dimmed; for rate 3, indexes 0
        // to 2 become active and 3 to 4 inactive.
        for(int v = 0; v < views.size(); v++)
        {
            if(v < rate)
            {
                views.get(v).setImageResource(R.drawable.img_fav_active);
            }
            else
            {
                views.get(v).setImageResource(R.drawable.img_fav_inactive);
            }
        }
    }

    private void FinishRatingInput(EditText comment)
    {
        String userComment = comment.getText().toString();

        // A new object replaces the previous one, and the POST task reads this field on its worker
        // thread when it runs.
        requestObject = new JSONObject();
        try {
            requestObject.put("ContentType", "spot_parking");
            requestObject.put("ContentID", unratedSpots.get(0).ID);
            requestObject.put("Rate", userRating);
            requestObject.put("Review", userComment);

            SendRatePlaceRequest rateRequest = new SendRatePlaceRequest();
            rateRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the unrated-spot GET off the UI thread and hands the body to
     * HandleGetUnratedPlaceResult back on the UI thread.
     */
    private class SendGetUnratedPlaceRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try{
                URL url = new URL(usedUrl);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so each one allows 100 seconds.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken != null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization","Bearer "+ accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.connect();

                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();

                }
            }catch (IOException e){
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleGetUnratedPlaceResult(s);
        }
    }

    /**
     * POSTs requestObject as JSON to usedUrl_SendRating. Same empty-string convention as the GET
     * task.
     */
    private class SendRatePlaceRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try{
                URL url = new URL(usedUrl_SendRating);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken != null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization","Bearer "+ accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.connect();

                // The body is written after connect and before getResponseCode, because asking for
                // the response code sends the request and ends the chance to write.
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleRateFinished(s);
        }
    }
}

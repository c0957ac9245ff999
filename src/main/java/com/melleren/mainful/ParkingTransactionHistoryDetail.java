/*
 * Loads one parking transaction from the server by its ID and shows the plate, place, floor, spot,
 * cost, completion time and car photos. onCreate binds the views and reads the token and phone
 * spec from the DataStorage application. It then builds the request URL from the ID extra and
 * starts SendGetTransactionHistoryRequest behind a "Please wait" alert. That task's onPostExecute
 * runs on the UI thread and passes the body to ProcessGetDetailResponse. ProcessGetDetailResponse
 * parses the body into currentTransaction, fills the views, and then either dismisses the alert or
 * shows an error. Grid taps and the photo holder open ImageViewerActivity with an image URL. They
 * rely on gridImageAdapter and currentTransaction, which are set only by a successful load.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.GridImageAdapter;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.melleren.mainful.SupportView.ExpandableHeightGridView;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingTransactionHistoryDetail extends AppCompatActivity{

    private LinearLayout layout_photoHolder;
    private TextView view_bookingCode, view_plateNumber, view_placeName, view_floor, view_spot, view_bookingCost, view_completedTime, view_completedTimeTitle, view_entryTitle;
    private ImageView view_carPhotoHolder, view_imagePrint;
    private ExpandableHeightGridView view_grid;

    /**
     * Holds only the path and query prefix until onCreate prepends parkingURL and appends the ID.
     * For example, ID 42 gives parkingURL + "api/Transaction/Get?id=42".
     */
    private String url_getDetail = "api/Transaction/Get?id=", phoneSpec, accessToken;
    private JSONObject requestObject = new JSONObject();
    private ParkingTransaction currentTransaction;
    /**
     * Passed to gridImageAdapter when it is created. Thumbnails arrive through
     * AttachThumbnailToAdapter on each CarPhotos entry.
     */
    private ArrayList<Bitmap> carPhotoList = new ArrayList<>();
    private GridImageAdapter gridImageAdapter;
    /**
     * Written on the background thread by SendGetCarPhotoRequest and read in its onPostExecute.
     */
    private Bitmap currentVehiclePhoto;

    private DecimalFormat numberFormat;
    private GenericAlert alert;

    /**
     * Stays -1 unless the detail request gets HTTP 503. In that case onPostExecute shows the
     * maintenance message instead of parsing.
     */
    private int serverResponseCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_transaction_history_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_transactionHistory_detail);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Transaction Detail");

        view_bookingCode = (TextView)findViewById(R.id.parking_transactionHistory_detail_BookingCode);
        view_plateNumber = (TextView)findViewById(R.id.parking_transactionHistory_detail_Plate);
        view_placeName = (TextView)findViewById(R.id.parking_transactionHistory_detail_placeName);
        view_floor = (TextView)findViewById(R.id.parking_transactionHistory_detail_floor);
        view_spot = (TextView)findViewById(R.id.parking_transactionHistory_detail_spot);
        view_bookingCost = (TextView)findViewById(R.id.parking_transactionHistory_detail_TopUpValue);
        view_carPhotoHolder = (ImageView)findViewById(R.id.parking_transactionHistory_detail_CarPhoto);
        view_completedTime = (TextView)findViewById(R.id.parking_transactionHistory_detail_CompletedTime);
        layout_photoHolder = (LinearLayout)findViewById(R.id.parking_transactionHistory_detail_PhotoHolder);
        view_entryTitle = (TextView)findViewById(R.id.parking_transactionHistory_detail_EntryTitle);
        view_completedTimeTitle = (TextView)findViewById(R.id.parking_transactionHistory_detail_CompletedTimeTitle);
        view_imagePrint = (ImageView)findViewById(R.id.transactionHistory_printInfo);

        view_grid = (ExpandableHeightGridView)findViewById(R.id.parking_transactionHistory_imageGrids);
        view_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenFullSizedImage(position);
            }
        });

        // Uses the default locale's format. Because the decimal separator is always shown, a whole
        // amount such as 50000 prints as "50,000." in an English locale.
        numberFormat = (DecimalFormat) NumberFormat.getInstance();
        numberFormat.setDecimalSeparatorAlwaysShown(true);
        alert = new GenericAlert(this);
        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;

        // Without extras no request is sent, and the screen keeps its layout defaults.
        Bundle res = getIntent().getExtras();
        if (res != null){
            int ID = res.getInt("ID");
            String baseUrl = ((DataStorage)getApplication()).parkingURL;
            url_getDetail = baseUrl + url_getDetail + ID;

            // The print image is made visible only for admins. ProcessGetDetailResponse hides it
            // again when the transaction has no check-out time.
            boolean isAdmin = res.getBoolean("isAdmin", false);
            if (isAdmin){
                view_imagePrint.setVisibility(View.VISIBLE);
            }

            // The alert stays up until ProcessGetDetailResponse dismisses it or shows an error
            // message.
            alert.ShowAlertOnly("Please wait");
            // THREAD_POOL_EXECUTOR runs the task in parallel rather than on the default serial
            // AsyncTask queue. The empty string parameter is never read by doInBackground.
            new ParkingTransactionHistoryDetail.SendGetTransactionHistoryRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private void ProcessGetDetailResponse(String response){
        // A null body, an empty body and the text "null" all count as a connection problem. This
        // covers the empty string that doInBackground returns on an IOException or on a status
        // other than 200 or 503.
        if (response!= null && !response.isEmpty() && !response.equals("null")) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // getBoolean throws JSONException when Status is missing or not a boolean. That
                // lands in the catch below, which shows the generic error.
                boolean status = responseObject.getBoolean("Status");
                if (!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                } else {
                    JSONObject dataObject = responseObject.getJSONObject("Data");
                    currentTransaction = new ParkingTransaction();
                    currentTransaction.ExtractData(dataObject);

                    view_plateNumber.setText(currentTransaction.CarNumber);
                    view_placeName.setText(currentTransaction.placeName);
                    view_floor.setText(currentTransaction.orderFloor);
                    view_spot.setText(currentTransaction.orderSpot);
                    view_bookingCost.setText(numberFormat.format(currentTransaction.topupValue));
                    view_completedTime.setText(currentTransaction.combinedTime);

                    // An order code that is null, empty or the text "null" marks a transaction
                    // without a booking. In that case the entry and completion-time titles are
                    // hidden and the Note is shown in the booking-code slot.
                    if (currentTransaction.orderCode == null || currentTransaction.orderCode.isEmpty() || currentTransaction.orderCode.equals("null")){
                        view_entryTitle.setVisibility(View.GONE);
                        view_bookingCode.setText(currentTransaction.Note);
                        view_completedTimeTitle.setVisibility(View.GONE);
                    } else {
                        view_bookingCode.setText(currentTransaction.orderCode);
                    }
                    // The adapter has to exist before the loop below, which attaches each
                    // thumbnail to it.
                    gridImageAdapter = new GridImageAdapter(this, carPhotoList);
                    view_grid.setAdapter(gridImageAdapter);

                    // Car photos come from the DataStorage application's CarPhotoArray, not from
                    // the response. This assignment replaces any CarPhotos value that ExtractData
                    // set and shares the same list object with the application.
                    currentTransaction.CarPhotos = ((DataStorage)getApplication()).CarPhotoArray;
                    for (int i = 0; i < currentTransaction.CarPhotos.size(); i++){
                        currentTransaction.CarPhotos.get(i).AttachThumbnailToAdapter(gridImageAdapter);
                    }
                    // With no photos the grid is removed from the layout entirely.
                    if (currentTransaction.CarPhotos.size() <= 0){
                        view_grid.setVisibility(View.GONE);
                    }
                    // Without a check-out time the print image is hidden, even for admins.
                    if (currentTransaction.RentInfo.CheckOutTime == null || currentTransaction.RentInfo.CheckOutTime.isEmpty() || currentTransaction.RentInfo.CheckOutTime.equals("null")){
                        view_imagePrint.setVisibility(View.GONE);
                    }
                    // The wait alert is dismissed only on this success path; every error path
                    // shows a message instead.
                    alert.Dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        } else {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

//--- Auxilaries -----------------------------------------------------
    private class SendGetTransactionHistoryRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(url_getDetail);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                // Both timeouts are 100000 ms, which is 100 seconds each.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                // The Authorization header is added only when a token exists, while PhoneSpec is
                // sent on every request.
                if (accessToken != null && !accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.connect();

                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // A newline is appended to each line, so the text always ends with one.
                        // JSON parsing ignores it.
                        sb.append(line + "\n");
                    }
                    br.close();
                    // serverResponse is assigned only after the whole body has been read, so a
                    // read that fails partway still returns the empty string.
                    serverResponse = "" + sb.toString();
                } else if (httpURLConnection.getResponseCode() == 503){
                    serverResponseCode = 503;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The 503 check runs before parsing because a 503 leaves the body empty, which would
            // otherwise trigger the connection message.
            if (serverResponseCode == 503){
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else {
                ProcessGetDetailResponse(s);
            }
        }
    }

    /**
     * Downloads the image at currentTransaction.CarPhotoThumbnailUrl into currentVehiclePhoto. It
     * returns "Maintenance" on HTTP 503 and null otherwise, and it needs currentTransaction loaded
     * before it runs.
     */
    private class SendGetCarPhotoRequest extends AsyncTask<String, Void, String>{
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(currentTransaction.CarPhotoThumbnailUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                int responseCode = connection.getResponseCode();
                if (responseCode == 200){
                    // decodeStream returns null for data it cannot decode, and onPostExecute then
                    // leaves the image view unchanged.
                    currentVehiclePhoto = BitmapFactory.decodeStream(connection.getInputStream());
                } else if (responseCode == 503){
                    return "Maintenance";
                }
            } catch (IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if ("Maintenance".equals(s)){
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else {
                if(view_carPhotoHolder != null && currentVehiclePhoto != null){
                    view_carPhotoHolder.setImageBitmap(currentVehiclePhoto);
                }
            }
        }
    }

//--- UI --------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Only the up arrow is handled here; every item still reaches the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Takes a View so it can serve as a click handler; it only closes the screen.
     */
    public void HandleOkButton(View view) {
        finish();
    }

    /**
     * Layout click handler. It does nothing when no transaction has loaded or it has no usable
     * photo URL.
     */
    public void OpenFullsizeImage_TransactionDetail(View view) {
        if (currentTransaction != null && currentTransaction.CarPhotoUrl != null && !currentTransaction.CarPhotoUrl.isEmpty() && !currentTransaction.CarPhotoUrl.equals("null")){
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            // The viewer receives the full-size URL and a fixed title in eventName.
            newIntent.putExtra("imageUrl", currentTransaction.CarPhotoUrl);
            newIntent.putExtra("eventName", "Transaction Detail");
            startActivity(newIntent);
        }
    }

    /**
     * Opens the tapped grid photo, passing its URL, a fixed title and the first element of its
     * split date and split time.
     */
    private void OpenFullSizedImage(int position){
        if (position <= gridImageAdapter.getCount()){
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", gridImageAdapter.GetUrlAt(position));
            newIntent.putExtra("eventName", "Car Photo");
            newIntent.putExtra("dateInfo", gridImageAdapter.GetFullDataAt(position).SplittedDate[0]);
            newIntent.putExtra("timeInfo", gridImageAdapter.GetFullDataAt(position).SplittedTime[0]);
            startActivity(newIntent);
        }
    }


}

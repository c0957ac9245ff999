/*
 * Shows one parking order fetched from the server and lets the user change its check-in and
 * check-out times and manage its car photos. onCreate binds the views, then builds the endpoint
 * URLs from the application's stored base URL, then reads the intent extras and starts the detail
 * request. That request's response fills a ParkingOrder that PopulateViews renders, together with
 * a booking-code QR image and a photo grid. Time edits pass through the shared time picker into
 * ReceiveTime, which keeps check-in no later than check-out; a confirmed update reschedules the
 * order's alarms. Camera photos are resized, written back to their file and uploaded, while viewer
 * results trigger deletes; the refresh flags decide what onBackPressed returns.
 */
package com.melleren.mainful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.melleren.mainful.CustomAdapter.GridImageAdapter;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckIn;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckOut;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.TimePickerFragment;
import com.melleren.mainful.ObjectData.CarImageData;
import com.melleren.mainful.ObjectData.ParkingOrder;
import com.melleren.mainful.SupportView.ExpandableHeightGridView;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends AppCompatActivity{

    /**
     * GLOBAL VARIABLES DECLARATION
     */
    // view data
    private LinearLayout holder_carProfile, region_code, region_stat, region_checkInStat;
    private RelativeLayout region_takePhoto, region_photo, region_Time;
    private TextView view_carModel, view_carNumber, view_carDesc, view_PlateNumber;
    private TextView view_title_carPhoto, view_title_carProfile;
    private TextView entry_CheckIn, entry_CheckOut;
    private ExpandableHeightGridView view_grid;
    private Button button_ok;

    // other
    private boolean notAllowDelete;
    /**
     * needRefresh records a photo added or deleted, and refreshPrevious records a successful time
     * update; onBackPressed turns each into a different result extra for the calling screen.
     */
    private boolean needRefresh = false;
    private boolean refreshPrevious = false;
    /**
     * index_focusedImage is the grid position last opened by OpenFullSizedImage, and the delete
     * flow later uses it to pick the image ID and the entries to remove; rentID is only used to
     * finish the upload URL.
     */
    private int index_focusedImage, rentID;
    /**
     * These hold the times sent by OrderInfo_UpdateTime, either as the server's own strings or as
     * "HH.mm:00" built by ReceiveTime, for example 9:05 becoming "09.05:00".
     */
    private String newCheckInTime, newCheckOutTime;
    /**
     * These defaults of 10:00 and 11:00 apply only until PopulateViews reads the order's times,
     * and ReceiveTime compares against them to keep check-out after check-in.
     */
    private int hour_checkIn = 10, hour_checkOut = 11;
    private int minute_checkIn = 0, minute_checkOut = 0;
    /**
     * Set by the two picker handlers just before the shared picker opens, so that ReceiveTime
     * knows which time the chosen value belongs to.
     */
    private boolean selected_CheckInTime;
    private TimePickerFragment timePicker;

    // other utilities
    private ArrayList<Bitmap> list_carPhotos = new ArrayList<Bitmap>();
    /**
     * Filled in the same order as the adapter's thumbnails in PopulateViews, so that one index
     * addresses both; a delete removes the entry at that index.
     */
    private ArrayList<String> list_carPhotosUrl = new ArrayList<String>();

    private DecimalFormat numberFormat;
    private GridImageAdapter gridImageAdapter;
    /**
     * Carries a bitmap across threads and callbacks: the download task writes it in the
     * background, and the upload path keeps the taken photo here until the server confirms it.
     */
    private Bitmap temp_carPhoto;
    private GenericAlert alert;

    // storage data
    private String baseUrl, accessToken, phoneSpec;
    /**
     * These start as relative paths; GetTransactionData prefixes the base URL, and GetBundles
     * appends the IDs, so an order ID of 42 gives base + "api/parking/order/42/detail".
     * url_UsedUrl is rebuilt for each delete.
     */
    private String url_mainPhoto, url_UploadImage = "api/parking/uploadimage/", url_DeleteImage = "api/rentimage/delete/",
            url_UpdateTime = "api/parking/order/update", url_getDetail = "api/parking/order/", url_UsedUrl;
    /**
     * OrderInfo_UpdateTime builds this body on the UI thread, and the update task reads it from
     * its background thread.
     */
    private JSONObject requestObject;
    private ImageView button_Print;

    // camera activity
    private static final int REQUEST_CAMERA = 531;
    /**
     * These request codes let onActivityResult tell a camera capture from a return from the image
     * viewer.
     */
    private static final int REQUEST_IMAGEVIEWER = 996;
    /**
     * photoPath is the plain absolute path of the file the camera writes into, and
     * onActivityResult reopens that file by this path.
     */
    String photoPath, mCurrentPhotoPath;
    private File photofile;
    /**
     * This stays null until the detail response is parsed, yet the alarm methods and the time
     * update read its ID and StartTime.
     */
    private ParkingOrder parkingOrder;
    private ImageView imageView_qrBookCode;

    //----

    /**
     * OVERRIDE METHOD
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);

        // GetTransactionData has to run before GetBundles, because GetBundles starts the detail
        // request at once and the background task reads the finished URL, which must already carry
        // the base prefix.
        GetViewData();
        GetTransactionData();
        GetBundles();
    }

    /**
     * Binds every view the activity needs, sets up the toolbar with an Up button, and prepares the
     * grid, the alert helper and the time picker that later code relies on.
     */
    private void GetViewData() {
        // setup toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_parking_orderInfo);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.Title_OrderInfo);

        // get views
        holder_carProfile = (LinearLayout)findViewById(R.id.orderInfo_carProfile);
        view_carModel     = (TextView)findViewById(R.id.orderInfo_carModel);
        view_carNumber    = (TextView)findViewById(R.id.orderInfo_plateForm);
        view_carDesc      = (TextView)findViewById(R.id.orderInfoo_additionalInfo);
        view_grid         = (ExpandableHeightGridView)findViewById(R.id.orderInfo_imageGrids);
        view_title_carPhoto    = (TextView)findViewById(R.id.orderInfo_carPhotoTitle);
        view_title_carProfile  = (TextView)findViewById(R.id.orderInfo_carProfileTitle);
        region_code       = (LinearLayout)findViewById(R.id.orderInfo_region_code);
        region_stat       = (LinearLayout)findViewById(R.id.orderInfo_region_stat);
        button_ok         = (Button)findViewById(R.id.orderInfo_OKButton);
        region_checkInStat= (LinearLayout)findViewById(R.id.orderInfo_region_checkInStat);
        region_takePhoto  = (RelativeLayout)findViewById(R.id.orderInfo_takePhoto);
        button_Print      = (ImageView)findViewById(R.id.toolbar_printInfo);
        region_photo      = (RelativeLayout)findViewById(R.id.orderInfo_photoRegion);
        region_Time       = (RelativeLayout)findViewById(R.id.parking_orderInfo_timeRegion);
        entry_CheckIn     = (TextView)findViewById(R.id.parking_orderInfo_CheckInValue);
        entry_CheckOut    = (TextView)findViewById(R.id.parking_orderReview_CheckOutValue);
        view_PlateNumber  = (TextView)findViewById(R.id.orderInfo_plateNumber);
        imageView_qrBookCode = (ImageView)findViewById(R.id.orderInfo_BookingCode_QR);

        alert = new GenericAlert(this);

        view_title_carPhoto.setText(Html.fromHtml("<u>Car Photos</u>"));
        view_title_carProfile.setText(Html.fromHtml("<u>Car Profile</u>"));

        // setExpanded lets the grid grow to show all rows, which it needs when it sits inside a
        // scrolling layout.
        if(view_grid!=null) {
            view_grid.setExpanded(true);
        }

        // Tapping a thumbnail opens it full size; the viewer's result can then trigger a delete of
        // that same position.
        view_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenFullSizedImage(position);
            }
        });

        // decimal separator
        numberFormat = (DecimalFormat) NumberFormat.getInstance();
        numberFormat.setDecimalSeparatorAlwaysShown(true);

        // time picker
        timePicker = new TimePickerFragment();
        // One picker instance serves both time fields; the selected_CheckInTime flag, set before
        // each show, tells the fields apart.
        timePicker.SetCaller(this);
    }

    /**
     * Without extras no request is made and the views keep their layout defaults. notAllowDelete
     * defaults to true, which selects the read-only photo mode with editable times. A rentID of 7
     * makes the upload URL base + "api/parking/uploadimage/7".
     */
    private void GetBundles() {
        // getting bundles
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notAllowDelete = extras.getBoolean("notAllowDelete", true);
            int ID = extras.getInt("ID");
            url_getDetail = url_getDetail + ID + "/detail";
            rentID = extras.getInt("rentID");
            url_UploadImage = url_UploadImage + rentID;

            // request order detail
            alert.ShowAlertOnly("Please wait");
            // The "Please wait" dialog stays up until PopulateViews dismisses it, or until an
            // error alert from HandleGetDetailResult takes its place.
            new SendGetParkingOrderDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        }
    }

    /**
     * The token, device spec string and base URL come from the application object and are reused
     * by every request in this activity.
     */
    private void GetTransactionData() {
        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;
        baseUrl   = ((DataStorage)getApplication()).parkingURL;

        url_UploadImage = baseUrl + url_UploadImage;
        url_DeleteImage = baseUrl + url_DeleteImage;
        url_UpdateTime  = baseUrl + url_UpdateTime;
        url_getDetail   = baseUrl + url_getDetail;
    }

    /**
     * Zero-pads the hour and minute into "HH.mm", so 9 and 5 give "09.05", then stores the value
     * in the field being edited and moves the other field when the two times would be in the wrong
     * order.
     */
    public void ReceiveTime(int hour, int minute) {
        String gettedHour="0", gettedMinute="0", receivedTime="";

        if(hour<10) gettedHour+=hour;
        else gettedHour = Integer.toString(hour);

        if(minute<10) gettedMinute+=minute;
        else gettedMinute = Integer.toString(minute);

        receivedTime = gettedHour + "." + gettedMinute;

        // Editing check-in: a check-out that now falls earlier is pushed to one hour after
        // check-in with the same minute.
        if(selected_CheckInTime)  {
            entry_CheckIn.setText(receivedTime);
            newCheckInTime = receivedTime+":00";
            hour_checkIn = hour;
            minute_checkIn = minute;

            // keep check-out after check-in
            if(hour_checkOut<hour_checkIn)  {
                // give check-out 1 hour more
                hour_checkOut = Math.min(hour_checkIn+1, 23);
                // For example, picking check-in 14:30 while check-out is 11:00 gives check-out
                // 15:30. The hour is capped at 23, so a check-in at 23:30 yields a check-out of
                // 23:30.
                gettedHour="0";
                if(hour_checkOut<10) gettedHour+=hour_checkOut;
                else gettedHour = Integer.toString(hour_checkOut);

                minute_checkOut = minute_checkIn;

                receivedTime = gettedHour + "." + gettedMinute;
                entry_CheckOut.setText(receivedTime);
                newCheckOutTime = receivedTime+":00";
            }
            else if(hour_checkOut==hour_checkIn)    {
                if(minute_checkOut<minute_checkIn)  {
                    hour_checkOut = Math.min(hour_checkIn + 1, 23);
                    minute_checkOut = minute_checkIn;

                    gettedHour="0";
                    if(hour_checkOut<10) gettedHour+=hour_checkOut;
                    else gettedHour = Integer.toString(hour_checkOut);

                    gettedMinute="0";
                    if(minute<10) gettedMinute+=minute_checkOut;
                    else gettedMinute = Integer.toString(minute_checkOut);

                    receivedTime = gettedHour + "." + gettedMinute;
                    entry_CheckOut.setText(receivedTime);
                    newCheckOutTime = receivedTime+":00";
                }
            }
        }
        else    {
            // Editing check-out mirrors the branch above: a check-in that now falls later is
            // pulled back to one hour before check-out with the same minute, with the hour floored
            // at 0.
            entry_CheckOut.setText(receivedTime);
            newCheckOutTime = receivedTime+":00";

            hour_checkOut = hour;
            minute_checkOut = minute;

            // keep check-in before check-out
            if(hour_checkOut<hour_checkIn)  {
                // For example, picking check-out 08:20 while check-in is 10:00 gives check-in
                // 07:20; a check-out of 00:10 can only move check-in to 00:10.
                hour_checkIn = Math.max(hour_checkOut-1, 0);
                gettedHour="0";
                if(hour_checkIn<10) gettedHour+=hour_checkIn;
                else gettedHour = Integer.toString(hour_checkIn);

                minute_checkIn = minute_checkOut;

                receivedTime = gettedHour + "." + gettedMinute;
                entry_CheckIn.setText(receivedTime);

                newCheckInTime = receivedTime+":00";
            }
            else if(hour_checkOut==hour_checkIn)    {
                if(minute_checkOut<minute_checkIn)  {
                    hour_checkIn = Math.max(hour_checkOut - 1, 0);
                    minute_checkIn = minute_checkOut;

                    gettedHour="0";
                    if(hour_checkIn<10) gettedHour+=hour_checkIn;
                    else gettedHour = Integer.toString(hour_checkIn);

                    gettedMinute="0";
                    if(minute<10) gettedMinute+=minute_checkIn;
                    else gettedMinute = Integer.toString(minute_checkIn);

                    receivedTime = gettedHour + "." + gettedMinute;
                    entry_CheckIn.setText(receivedTime);
                    newCheckInTime = receivedTime+":00";
                }
            }
        }
    }

    /**
     * COMMUNICATION WITH SERVER API
     */
    private class SendGetParkingOrderDetail extends AsyncTask<String, Void, String>    {
        @Override
        protected String doInBackground(String... urls) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendGetRequest(url_getDetail, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            HandleGetDetailResult(result);
        }
    }

    /**
     * POSTs the requestObject built by OrderInfo_UpdateTime. A response of "Maintenance" is
     * handled here, and anything else goes to HandleUpdateTimeResult.
     */
    private class SendUpdateCheckTimeRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(requestObject, url_UpdateTime, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result.equals("Maintenance"))    {
                // server is under maintenance
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else    {
                HandleUpdateTimeResult(result);
            }
        }
    }

    /**
     * Sends an empty JSON body to url_UsedUrl, which onActivityResult sets to the delete path plus
     * the focused image's ID before starting this task.
     */
    private class SendDeletePhotoRequest extends AsyncTask<String, Void, String>  {
        @Override
        protected String doInBackground(String... fileUrl) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(new JSONObject(), url_UsedUrl, "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result.equals("Maintenance"))    {
                // server is under maintenance
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else    {
                HandleDeleteImageResult(result);
            }
        }
    }

    /**
     * Downloads the main photo into the shared temp_carPhoto field and returns an empty string,
     * since the bitmap travels through the field and not through the result.
     */
    private class SendGetCarPhotoRequest extends AsyncTask<String, Void, String>  {
        @Override
        protected String doInBackground(String... fileUrl) {
            temp_carPhoto = null;
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            temp_carPhoto = networkConnection.SendDownloadImageRequest(baseUrl+url_mainPhoto);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A failed download leaves the field null and adds nothing to the grid.
            if(temp_carPhoto!=null)    {
                AddPhotoToList(temp_carPhoto);
            }
        }
    }


    /**
     * Shows a blocking wait dialog, then downloads the photo at url_mainPhoto; AddPhotoToList
     * dismisses the dialog when a bitmap arrives.
     */
    private void CreateGetCarPhotoRequest()   {
        alert.ShowAlertOnly("Please Wait");
        new SendGetCarPhotoRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Uploads the photo file as multipart field "CarPhoto", sending the same bearer token and
     * PhoneSpec headers as the other requests. The bitmap itself is not sent; it is kept in
     * temp_carPhoto so the grid can show it once the server confirms the upload.
     */
    private void UploadImageToServer(Bitmap tempImage) {
        temp_carPhoto = tempImage;
        alert.ShowAlertOnly("Uploading photo, please wait");

        Ion.with(this)
                .load(url_UploadImage)
                .setHeader("Authorization", "Bearer "+ accessToken)
                .setHeader("PhoneSpec", phoneSpec)
                .setMultipartFile("CarPhoto", "image/jpeg", photofile)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                HandleUploadImageResult(e, result);
            }
        });
    }

    /**
     * Appends to the shared bitmap list and builds a fresh adapter over it, so the grid redraws
     * with the new photo, then closes the wait dialog.
     */
    private void AddPhotoToList(Bitmap temp_carPhoto) {
        list_carPhotos.add(temp_carPhoto);
        gridImageAdapter = new GridImageAdapter(OrderInfoActivity.this, list_carPhotos);
        view_grid.setAdapter(gridImageAdapter);
        alert.Dismiss();
    }

    private void AddNewPhoto(Bitmap temp_carPhoto) {
        // upload photo to server with URL
        UploadImageToServer(temp_carPhoto);
    }

    /**
     * HANDLE SERVER RESPONSE
     */
    private void HandleUploadImageResult(Exception e, JsonObject result) {
        if(result==null)    {
            // internet not available
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else    {
            String resultString = result.toString();
            JSONObject resultObject = null;
            try {
                resultObject = new JSONObject(resultString);
                boolean status = resultObject.getBoolean("Status");

                if(!status) {
                    // not success to upload
                    alert.DisplayAlert("Failed to upload the photo, please try again later", "Sorry");
                }
                else    {
                    // retrieving image data
                    JSONObject dataObject = resultObject.getJSONObject("Data");
                    String image250x250 = dataObject.getString("Image250x250");
                    String ImageUrl = dataObject.getString("ImageUrl");
                    // The adapter can still be null if the upload finishes before the detail
                    // response has built one.
                    if(gridImageAdapter==null)  {
                        gridImageAdapter = new GridImageAdapter(OrderInfoActivity.this, list_carPhotos);
                        view_grid.setAdapter(gridImageAdapter);
                    }

                    // The adapter holds the URL, ID, full data and bitmap of each photo, so all
                    // four are added for every photo to keep them at the same index; later deletes
                    // and viewer lookups depend on that.
                    gridImageAdapter.AddImageUrl(ImageUrl);

                    // getting full data
                    CarImageData carImageData = new CarImageData();
                    carImageData.ExtractData(dataObject);

                    // getting ID
                    int imageID = dataObject.getInt("ID");
                    gridImageAdapter.AddImageID(imageID);
                    gridImageAdapter.AddFullData(carImageData);

                    gridImageAdapter.AddNewPhoto(temp_carPhoto);
                    // The grid is hidden when an order has no photos, so the first upload has to
                    // show it again.
                    if(view_grid.getVisibility()!=View.VISIBLE) {
                        view_grid.setVisibility(View.VISIBLE);
                    }
                    alert.DisplayAlert("Your photo have been successfully uploaded", "Success");
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Empty, null or "null" responses count as a connection failure. On success the focused
     * position is removed from the adapter and from the URL list, and each removal is
     * bounds-checked on its own because the two lists may differ in length.
     */
    private void HandleDeleteImageResult(String response) {
        if(response==null || response.isEmpty() || response.equals("null"))   {
            // internet not available
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else    {
            JSONObject responseObject = null;
            try {
                responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");

                if(!status)   {
                    // failed to delete
                    alert.DisplayAlert("Failed to delete the photo, please try again later", "Sorry");
                }
                else    {
                    // success
                    // remove photo from grid
                    if(index_focusedImage>-1 && index_focusedImage<gridImageAdapter.getCount()) {
                        gridImageAdapter.RemovePhotoAt(index_focusedImage);
                    }

                    // Once the last photo is gone, the grid is hidden again, as PopulateViews does
                    // for an order that has no photos.
                    if(gridImageAdapter.getCount()<=0)    {
                        view_grid.setVisibility(View.GONE);
                    }

                    if(index_focusedImage>-1 && index_focusedImage<list_carPhotosUrl.size())   {
                        list_carPhotosUrl.remove(index_focusedImage);
                    }

                    // Marks that photos changed, so onBackPressed reports a refresh to the caller.
                    needRefresh = true;
                    alert.DisplayAlert("Delete successful", "Success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On failure the server's Message is shown as it stands. On success the existing alarms are
     * cancelled before new ones are set, since both use the same order ID as request code and the
     * new times replace the old schedule.
     */
    private void HandleUpdateTimeResult(String response) {
        if(response==null || response.isEmpty() || response.equals("null"))   {
            // internet not available
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else    {
            JSONObject responseObject = null;
            try {
                responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");

                if(!status) {
                    String errorMessage = responseObject.getString("Message");
                    alert.DisplayAlert(errorMessage, "Sorry");
                }
                else    {
                    // cancel Alarm Manager
                    CancelAlarm();
                    // set check-in and check-out alarms 30 minutes after the chosen times
                    UpdateAlarm();
                    // Records that the times changed, so onBackPressed returns the refreshList
                    // extra.
                    refreshPrevious = true;
                    alert.DisplayAlert("Waktu check-in / check-out anda telah dirubah", "Sukses");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds PendingIntents that match the ones UpdateAlarm sets: the same receiver class and
     * the order ID as request code. Intent matching ignores extras, so the ID extra is not needed
     * here. Each one is cancelled both as a PendingIntent and in AlarmManager.
     */
    private void CancelAlarm()  {
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmReceiver_CheckIn.class);

        PendingIntent sender = PendingIntent.getBroadcast(this, parkingOrder.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        sender.cancel();
        alarmManager.cancel(sender);

        Intent intent_Checkout = new Intent(this, AlarmReceiver_CheckOut.class);
        PendingIntent sender_Checkout = PendingIntent.getBroadcast(this, parkingOrder.ID, intent_Checkout, PendingIntent.FLAG_UPDATE_CURRENT);
        sender_Checkout.cancel();
        alarmManager.cancel(sender_Checkout);
    }

    /**
     * Takes the date part of StartTime, split on "T" then "-", and schedules the check-in and
     * check-out broadcasts 30 minutes after each time on that date. Calendar months start at zero,
     * so a month of "03" becomes 2.
     */
    private void UpdateAlarm()  {
        String dateString = parkingOrder.StartTime.split("T")[0];
        String[] splittedDate = dateString.split("-");
        int year = Integer.parseInt(splittedDate[0]);
        int month = Integer.parseInt(splittedDate[1])-1;
        int day = Integer.parseInt(splittedDate[2]);

        Calendar cal_instance = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);

        // Starting from the current time and then calling set() leaves the millisecond field at
        // its current value, so the alarm can fire up to a second late.
        Calendar myAlarmDate = (Calendar) cal_instance.clone();
        myAlarmDate.setTimeInMillis(System.currentTimeMillis());

        myAlarmDate.set(year, month, day, hour_checkIn, minute_checkIn, 0);
        // The 30-minute shift rolls over hours and days as needed: check-in 09:40 fires at 10:10,
        // and 23:45 fires at 00:15 on the next day.
        myAlarmDate.add(Calendar.MINUTE, 30);

        Intent _myIntent = new Intent(this, AlarmReceiver_CheckIn.class);
        _myIntent.putExtra("ID", parkingOrder.ID);
        // FLAG_UPDATE_CURRENT keeps one alarm per receiver and order, with its extras replaced;
        // the check-in and check-out alarms stay distinct only because their receiver classes
        // differ.
        PendingIntent _myPendingIntent = PendingIntent.getBroadcast(this, parkingOrder.ID, _myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, myAlarmDate.getTimeInMillis(), _myPendingIntent);

        Calendar myCheckOutDate = (Calendar) cal_instance.clone();
        myCheckOutDate.setTimeInMillis(System.currentTimeMillis());

        myCheckOutDate.set(year, month, day, hour_checkOut, minute_checkOut, 0);
        myCheckOutDate.add(Calendar.MINUTE, 30);

        Intent _myIntent_checkOut = new Intent(this, AlarmReceiver_CheckOut.class);
        _myIntent_checkOut.putExtra("ID", parkingOrder.ID);
        PendingIntent _myPendingIntent_Checkout = PendingIntent.getBroadcast(this, parkingOrder.ID, _myIntent_checkOut, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC_WAKEUP, myCheckOutDate.getTimeInMillis(), _myPendingIntent_Checkout);
    }


    /**
     * Every failure case hides the time-editing region: the "Maintenance" marker, an empty or
     * "null" body, a false Status and a parse error. Only a parsed Data object builds
     * parkingOrder, which PopulateViews then renders.
     */
    private void HandleGetDetailResult(String result) {
        if (result.equals("Maintenance")) {
            // server is under maintenance
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            region_Time.setVisibility(View.GONE);
        } else {
            if(result.isEmpty() || result.equals("null")) {
                // internet not available
                alert.DisplayAlert("Please check your internet connection", "Sorry");
                region_Time.setVisibility(View.GONE);
            }
            else {
                JSONObject responseObject = null;
                try {
                    responseObject = new JSONObject(result);
                    boolean isSuccess = responseObject.getBoolean("Status");

                    if(!isSuccess)  {
                        // something went wrong
                        alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                        region_Time.setVisibility(View.GONE);
                    }
                    else    {
                        JSONObject dataObject = responseObject.getJSONObject("Data");
                        parkingOrder = new ParkingOrder();
                        parkingOrder.ExtractData(dataObject);
                        PopulateViews();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                    region_Time.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Renders the loaded order. The time editor stays visible only for an order that is not yet
     * checked in, in the mode where notAllowDelete is true. The other mode instead offers photo
     * taking and printing.
     */
    private void PopulateViews()    {
        view_PlateNumber.setText(parkingOrder.CarNumber);

        if(!parkingOrder.IsCheckedIn && notAllowDelete)    {
            // Server times are split on ':' into hour and minute, so "09:30:00" shows as "09.30"
            // and sets the hour to 9 and the minute to 30.
            String timeParts[] = parkingOrder.CheckInTime.split(":");
            String displayedTime = timeParts[0]+"."+timeParts[1];
            entry_CheckIn.setText(displayedTime);
            hour_checkIn = Integer.parseInt(timeParts[0]); minute_checkIn = Integer.parseInt(timeParts[1]);

            timeParts = parkingOrder.CheckOutTime.split(":");
            displayedTime = timeParts[0]+"."+timeParts[1];
            entry_CheckOut.setText(displayedTime);
            hour_checkOut = Integer.parseInt(timeParts[0]); minute_checkOut = Integer.parseInt(timeParts[1]);

            // Keeping the server strings means an update sent without picking new times resends
            // the current values.
            newCheckInTime = parkingOrder.CheckInTime;
            newCheckOutTime = parkingOrder.CheckOutTime;
        }
        else    {
            region_Time.setVisibility(View.GONE);
        }

        region_stat.setVisibility(View.VISIBLE);
        region_code.setVisibility(View.VISIBLE);
        region_checkInStat.setVisibility(View.VISIBLE);

        TextView bookingCodeText, stat_CheckIn, stat_Elapsed, stat_Completed, stat_CheckInTime;

        bookingCodeText = (TextView)findViewById(R.id.orderInfo_BookingCode);
        stat_CheckIn = (TextView)findViewById(R.id.orderInfo_stat_checkIn);
        stat_Elapsed = (TextView)findViewById(R.id.orderInfo_stat_elapsedTime);
        stat_Completed = (TextView)findViewById(R.id.orderInfo_stat_completeTime);
        stat_CheckInTime = (TextView)findViewById(R.id.orderInfo_stat_checkInTime);

        // booking code
        if(bookingCodeText!=null) {
            bookingCodeText.setText(parkingOrder.BookingCode);
        }

        // elapsed time
        String displayedText;
        // An elapsed time of "0h 0m" hides the row, since nothing has elapsed yet.
        if(stat_Elapsed!=null && !parkingOrder.ElapsedTime.equals("0h 0m"))  {
            displayedText = "Elapsed Time : "+parkingOrder.ElapsedTime;
            stat_Elapsed.setText(displayedText);
        }
        else if(stat_Elapsed!=null)  {
            stat_Elapsed.setVisibility(View.GONE);
        }

        String stat_text;
        if(parkingOrder.IsCheckedIn)  {
            stat_text = "Checked-In";
        }
        else {
            stat_text = "Waiting for arrival";
        }
        String statusLine ="Status : "+stat_text;
        if(stat_CheckIn!=null)  {
            stat_CheckIn.setText(stat_text);
        }

        // booking date time
        if(stat_Completed!=null)    {
            stat_Completed.setText(parkingOrder.BookingDateTime);
        }

        // check-in date and time
        displayedText = parkingOrder.CheckInDate + " " + parkingOrder.CheckInTime;
        if(stat_CheckInTime!=null)    {
            stat_CheckInTime.setText(displayedText);
        }

        // hiding irrelevant views
        holder_carProfile.setVisibility(View.GONE);
        button_ok.setVisibility(View.GONE);

        // notAllowDelete switches between two layouts: with it set, photo taking and printing are
        // hidden; without it, the time editor is hidden.
        if(notAllowDelete)  {
            region_takePhoto.setVisibility(View.GONE);
            button_Print.setVisibility(View.GONE);
        }
        else    {
            // hide view time
            region_Time.setVisibility(View.GONE);
        }

        // populate view with car photos
        if(parkingOrder.carPhotos.size()<=0)   {
            gridImageAdapter = new GridImageAdapter(OrderInfoActivity.this, list_carPhotos);
            view_grid.setAdapter(gridImageAdapter);
            view_grid.setVisibility(View.GONE);

            if(notAllowDelete)  {
                region_photo.setVisibility(View.GONE);
            }
        }
        else    {
            // attach image Url, ID and data to grid adapter
            gridImageAdapter = new GridImageAdapter(OrderInfoActivity.this, list_carPhotos);
            view_grid.setAdapter(gridImageAdapter);

            // Each photo attaches its own thumbnail to the adapter, and its full-size URL goes
            // into the parallel list at the same index.
            for(int i=0; i<parkingOrder.carPhotos.size(); i++)   {
                parkingOrder.carPhotos.get(i).AttachThumbnailToAdapter(gridImageAdapter);
                list_carPhotosUrl.add(parkingOrder.carPhotos.get(i).ImageUrl);
            }

        }

        // Printing is offered only once the order is checked in, whichever mode is active.
        if(!parkingOrder.IsCheckedIn)    {
            button_Print.setVisibility(View.GONE);
        }

        // Encodes the booking code as a 500 by 500 QR bitmap for display.
        Bitmap bookingCodeQR = QRCode.from(parkingOrder.BookingCode).withSize(500, 500).bitmap();
        imageView_qrBookCode.setImageBitmap(bookingCodeQR);

        // Closes the "Please wait" dialog that GetBundles opened before the request.
        alert.Dismiss();
    }

    /**
     * GLOBAL EVENTS
     * */

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar Up button goes through onBackPressed, so it returns the same refresh results
        // as the system back key.
        switch (menuItem.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // A photo change wins over a time change: it sets the shared refreshData flag and returns
        // "refresh". Otherwise a time change returns "refreshList". With neither, the flag is
        // cleared and no result is set.
        if(needRefresh && !notAllowDelete) {
            ((DataStorage)getApplication()).refreshData = true;
            Intent dataIntent = new Intent();
            dataIntent.putExtra("refresh", true);
            setResult(RESULT_OK, dataIntent);
            finish();
        }
        else    {
            if(refreshPrevious) {
                // because time has been updated
                Intent dataIntent = new Intent();
                dataIntent.putExtra("refreshList", true);
                setResult(RESULT_OK, dataIntent);
                finish();
            }
            else    {
                ((DataStorage)getApplication()).refreshData = false;
                finish();
            }

        }
    }

    /**
     * Finishes at once without setting a result, so any refresh flags are not reported to the
     * caller.
     */
    public void CloseOrderInfo(View view)   {
        finish();
    }

    /**
     * Stores the tapped position for a possible delete, then opens the viewer with that photo's
     * URL and the first date and time parts of its data. The "eventName" extra is added only in
     * the notAllowDelete mode.
     */
    private void OpenFullSizedImage(int position) {
        if(position<=gridImageAdapter.getCount())    {

            index_focusedImage = position;

            Intent newIntent = new Intent(OrderInfoActivity.this ,ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", gridImageAdapter.GetUrlAt(position));
            if(notAllowDelete)  {
                newIntent.putExtra("eventName", "Car Photo");
            }

            newIntent.putExtra("dateInfo", gridImageAdapter.GetFullDataAt(position).SplittedDate[0]);
            newIntent.putExtra("timeInfo", gridImageAdapter.GetFullDataAt(position).SplittedTime[0]);

            startActivityForResult(newIntent, REQUEST_IMAGEVIEWER);
        }
    }

    /**
     * Checks that an app can handle image capture before creating the output file, and shows an
     * alert if none can.
     */
    public void TakeNewPhoto(View view) {
        // check camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // camera available
            dispatchTakePictureIntent();
        }
        else    {
            // camera not available
            alert.DisplayAlert("Failed to start the camera, please try again later", "Sorry");
        }
    }

    /**
     * The capture is started only when a temp file exists, because the camera writes the full
     * image to that file's URI. If file creation throws, the photo is dropped without any message.
     */
    private void dispatchTakePictureIntent() {
        // performs directly
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = Uri.fromFile(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Flags the pick as check-in before opening the picker, so ReceiveTime updates the right
     * field.
     */
    public void OrderInfo_HandleCheckInTime(View view) {
        selected_CheckInTime = true;
        timePicker.show(getFragmentManager(),"Check-In");
    }

    public void OrderInfo_HandleCheckOutTime(View view) {
        selected_CheckInTime = false;
        timePicker.show(getFragmentManager(),"Check-Out");
    }

    /**
     * Sends the order ID, the date part of StartTime and both times with '.' turned into ':', so
     * "09.05:00" goes out as "09:05:00". Times taken unchanged from the server pass through as
     * they are.
     */
    public void OrderInfo_UpdateTime(View view) {
        requestObject = new JSONObject();
        try {
            requestObject.put("ID",parkingOrder.ID);
            String[] splittedDate = parkingOrder.StartTime.split("T");
            requestObject.put("CheckInDate",splittedDate[0]);
            requestObject.put("CheckInTime",newCheckInTime.replace('.',':'));
            requestObject.put("CheckOutTime",newCheckOutTime.replace('.',':'));

            new SendUpdateCheckTimeRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful capture sets needRefresh before the upload result is known, then decodes
        // the file, scales it and overwrites it as JPEG at quality 90; the rewritten file is what
        // UploadImageToServer sends.
        if(requestCode==REQUEST_CAMERA && resultCode==RESULT_OK)    {
            needRefresh = true;
            photofile = new File(photoPath);

            Uri uri = Uri.fromFile(photofile);
            Bitmap bitmap;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                // resize so the longer side is 1280 pixels
                Bitmap scaledImage = GetResizedBitmap(bitmap, 1280, 1280);

                // overwrite the photo file with resized photo
                FileOutputStream fileOutputStream = new FileOutputStream(photofile);
                scaledImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.close();
                photofile = new File(photoPath);

                AddNewPhoto(scaledImage);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if(requestCode==REQUEST_IMAGEVIEWER && resultCode==RESULT_OK)   {
            // The viewer's OK result is taken as a delete of the focused photo; an image ID of 17
            // gives base + "api/rentimage/delete/17".
            url_UsedUrl = url_DeleteImage + gridImageAdapter.GetIDat(index_focusedImage);

            alert.ShowAlertOnly("Deleting...");
            new SendDeletePhotoRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Makes a uniquely named temp JPEG in the app's external cache directory. The timestamp forms
     * the prefix, and createTempFile adds its own digits so names do not clash. Both path fields
     * are set from the same file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalCacheDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // keep the file path
        photoPath = image.getAbsolutePath();
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Scales so that the longer side matches its target. The height comes before the width in the
     * parameters. Smaller images are scaled up too: 800x600 with 1280 targets becomes 1280x960.
     */
    public Bitmap GetResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        float width = bm.getWidth();
        float height = bm.getHeight();
        float resizeScale=0.0f;

        // put ratio to the big one
        if(width>height)    {
            resizeScale = newWidth / width;
        }
        else    {
            resizeScale = newHeight / height;
        }

        // Casting to int truncates, so a fractional size rounds down by up to one pixel.
        int finalWidth = (int)(width*resizeScale);
        int finalHeight = (int)(height*resizeScale);

        // Passing false turns filtering off, so the scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(bm, finalWidth, finalHeight, false);

    }
}

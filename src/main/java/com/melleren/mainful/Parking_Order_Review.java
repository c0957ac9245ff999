/*
 * Shows the review step of a parking booking. It takes the chosen spot, price and balance from the
 * application object and the pricing type and dates from the launching intent, fills the screen,
 * and lets the user enter a plate number and pick check-in and check-out times. The two time
 * handlers set selected_CheckInTime before showing the shared picker, and ReceiveTime reads that
 * flag to decide which time it updates, moving the other time so check-out stays after check-in.
 * On agree, CreateBookingRequest checks the plate and times, stores the plate as a suggestion,
 * fills requestObject and posts it on a background task. HandleBookingResult then shows an error,
 * or schedules two alarms and opens the success page; cancel, back and the toolbar home button all
 * return to Parking_Main and finish this screen.
 */
package com.melleren.mainful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckIn;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckOut;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.TimePickerFragment;
import com.melleren.mainful.ObjectData.CarProfile;
import com.melleren.mainful.SupportView.GenericAlert;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the intent extras "Pricing", "SelectedDate" and "FormattedDate"; without them
 * pricingType stays null and PopulateViews fails when it compares it.
 */
public class Parking_Order_Review extends AppCompatActivity
{
    /**
     * One alert instance serves the "Please wait" message, every validation message and every
     * server error on this screen.
     */
    private GenericAlert alert;

    //General UI
    private TextView view_Floor, view_Spot, view_Price, view_Balance, view_PlaceName,
            view_pricing_regular, view_pricing_allDay,
            view_CheckInTime, view_CheckOutTime, view_CurrentDate;

    private AutoCompleteTextView entry_plateNumber;

    private Spinner spinner_carModel;

    private TimePickerFragment timePicker;

    private String pricingType,
            formattedDate, //THIS IS USED FOR DISPLAY ONLY, FORMAT = dd MMM yyyy
            accessToken,
            phoneSpec;

    /**
     * Empty until onCreate copies the values the previous screen left on the application object.
     */
    private String selectedFloor = "",
            selectedSpot = "",
            selectedPlaceName = "";

    /**
     * -1 only until onCreate reads the real values; both are shown through numberFormat.
     */
    private int spotPrice = -1,
            balance = -1;

    //The following fields store the check-in/out time values in 24 hour format
    private int hour_checkIn = 10,
            hour_checkOut = 11,
            minute_checkIn = 0,
            minute_checkOut = 0;

    private String selectedDate = "";

    private boolean selected_CheckInTime;

    private String value_checkInTime,
            value_checkOutTime;

    /**
     * Built in onCreate; it always shows the decimal separator, so a whole price such as 5000
     * shows with a trailing separator, as "5,000." in a US locale.
     */
    private DecimalFormat numberFormat;

    //The following object stores all request data
    private JSONObject requestObject;

    //START SUGGESTION DATA -----------------------------------------------------------------------
    private ArrayAdapter<String> suggestion_plateNumbers;
    /**
     * Suggestions live under this key in this activity's own preferences as one string, with
     * entries joined by DELIMITER.
     */
    private static final String KEY_SUGGESTIONS = "key_suggestion\'";
    private static final String DELIMITER = ";;;";
    /**
     * The whole joined string as loaded in PopulateViews; SaveEnteredCarNumber appends to it and
     * writes it back.
     */
    private String storedSuggestions = "";
    /**
     * The split copy of storedSuggestions taken once in PopulateViews; the adapter and the
     * duplicate check in SaveEnteredCarNumber both read it.
     */
    private String[] suggestedEntry;
    //END SUGGESTION DATA -------------------------------------------------------------------------

    private String url_BookParking = "api/parking/book/";


    /**
     * Order matters: the URL and token are set up first, GetViews must run before any view is
     * touched, and the application values must be copied before PopulateViews shows them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_order_review);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_orderReview);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
        setTitle("VIP Parking");

        alert = new GenericAlert(this);

        //GET ALL NEEDED EXTRAS
        Bundle res = getIntent().getExtras();
        if (res != null)
        {
            pricingType = res.getString("Pricing");
            selectedDate = res.getString("SelectedDate");
            formattedDate = res.getString("FormattedDate");
        }

        //DEFINE REQUEST URL
        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        // The relative path is turned into a full URL here, once per activity; every booking
        // request posts to this value.
        url_BookParking = baseUrl + url_BookParking;

        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;
        numberFormat = (DecimalFormat) NumberFormat.getInstance();
        // Without this flag a whole number would print with no separator at all.
        numberFormat.setDecimalSeparatorAlwaysShown(true);

        GetViews();
        selectedFloor = ((DataStorage)getApplication()).Parking_SelectedFloor;
        selectedSpot = ((DataStorage)getApplication()).Parking_SelectedSpot;
        spotPrice = ((DataStorage)getApplication()).Parking_SpotPrice;
        balance = ((DataStorage)getApplication()).Parking_Balance;
        selectedPlaceName = ((DataStorage)getApplication()).Parking_LocationName;

        PopulateViews();
    }

    private void GetViews()
    {
        //DEFINE PLACE HOLDERS
        view_Floor = (TextView) findViewById(R.id.parking_orderReview_floor);
        view_Spot = (TextView) findViewById(R.id.parking_orderReview_spot);
        view_Price = (TextView) findViewById(R.id.parking_orderReview_price);
        view_Balance = (TextView) findViewById(R.id.parking_orderReview_Balance);
        view_PlaceName = (TextView) findViewById(R.id.parking_orderReview_placeName);

        view_pricing_regular = (TextView) findViewById(R.id.parking_orderReview_pricingReguler);
        view_pricing_allDay = (TextView) findViewById(R.id.parking_orderReview_pricingAllday);

        view_CheckInTime = (TextView) findViewById(R.id.parking_orderReview_CheckInValue);
        view_CheckOutTime = (TextView) findViewById(R.id.parking_orderReview_CheckOutValue);

        entry_plateNumber = (AutoCompleteTextView) findViewById(R.id.parking_orderReview_plateNumberEntry);
        view_CurrentDate = (TextView) findViewById(R.id.parking_orderReview_bookDate);

        timePicker = new TimePickerFragment();
        // The picker keeps a reference to this activity; which time a pick applies to is decided
        // by selected_CheckInTime, set just before the picker is shown.
        timePicker.SetCaller(this);

        // Upper-cases letters as they are typed, so plates are stored and sent in capitals.
        if (entry_plateNumber != null) { entry_plateNumber.setFilters(new InputFilter[] { new InputFilter.AllCaps() }); }
    }

    @SuppressWarnings("deprecation")
    private void PopulateViews()
    {
        view_Floor.setText(selectedFloor);
        view_Spot.setText(selectedSpot);
        view_Price.setText(numberFormat.format(spotPrice));
        view_Balance.setText(numberFormat.format(balance));

        view_PlaceName.setText(selectedPlaceName);

        // Requires the "Pricing" extra. The label of the other pricing is hidden, depending on
        // whether the value is "regular".
        if (pricingType.equals("regular"))
        {
            view_pricing_allDay.setVisibility(View.GONE);
        }
        else
        {
            view_pricing_regular.setVisibility(View.GONE);
        }

        //START SUGGESTION CONTROL -----------------------------------------------------------------
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        storedSuggestions = sharedPreferences.getString(KEY_SUGGESTIONS, "");

        // An empty store splits into one empty entry, so the adapter holds a blank item; after the
        // first save the store reads ";;;ABC" and splits into "" and "ABC".
        suggestedEntry = storedSuggestions.split(DELIMITER);
        suggestion_plateNumbers = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, suggestedEntry);
        entry_plateNumber.setAdapter(suggestion_plateNumbers);
        //END SUGGESTION CONTROL -------------------------------------------------------------------

        Calendar myBookTime = (Calendar) Calendar.getInstance(TimeZone.getTimeZone("GMT+7:00")).clone();
        myBookTime.add(Calendar.MINUTE, 30); //Make check-in time 30 minutes after current time

        hour_checkIn = myBookTime.get(Calendar.HOUR_OF_DAY);
        minute_checkIn = myBookTime.get(Calendar.MINUTE);

        // The default stay is three hours, clamped at 23 without moving the minute: a check-in at
        // 21:40 gives 24:40, clamped to 23:40, and a check-in at 23:10 gives 23:10 for both times,
        // which CreateBookingRequest rejects until the user changes one.
        hour_checkOut = hour_checkIn + 3;
        minute_checkOut = minute_checkIn;

        if (hour_checkOut >= 24)
        {
            hour_checkOut = 23;
        }

        // Pads a single-digit value to two digits: 7 becomes "07", while 14 stays "14".
        String hourString = "0";
        if (hour_checkIn < 10)
        {
            hourString+= hour_checkIn;
        }
        else
        {
            hourString = Integer.toString(hour_checkIn);
        }

        String minuteString = "0";
        if (minute_checkIn < 10)
        {
            minuteString += minute_checkIn;
        }
        else
        {
            minuteString = Integer.toString(minute_checkIn);
        }
        String receivedTime = hourString + ":" + minuteString;
        view_CheckInTime.setText(receivedTime);

        hourString = "0";
        if (hour_checkOut < 10)
        {
            hourString+= hour_checkOut;
        }
        else
        {
            hourString = Integer.toString(hour_checkOut);
        }
        // Reuses the check-in minute text, which is correct because minute_checkOut was just set
        // equal to minute_checkIn.
        receivedTime = hourString + ":" + minuteString;
        view_CheckOutTime.setText(receivedTime);

        // formattedDate must match "dd MMM yyyy" with English month names; the weekday name is
        // then printed in the device locale.
        DateFormat format_forDisplay = new SimpleDateFormat("dd MMM yyyy", Locale.US);
        try
        {
            Date currentDate = format_forDisplay.parse(formattedDate);
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
            String dayOfTheWeek = sdf.format(currentDate);

            String displayedDateString = dayOfTheWeek + ", " + formattedDate;
            view_CurrentDate.setText(displayedDateString);
        }
        catch (ParseException e)
        {
            // On a parse failure the date view keeps its layout text and the rest of the screen
            // still works.
            e.printStackTrace();
        }
    }

    private String TranslateDay(String dayOfWeek)
    {
        String result = "";

        switch (dayOfWeek)
        {
            case "Monday":
                result = "Senin";
                break;
            case "Tuesday":
                result = "Selasa";
                break;
            case "Wednesday":
                result = "Rabu";
                break;
            case "Thursday":
                result = "Kamis";
                break;
            case "Friday":
                result = "Jumat";
                break;
            case "Saturday":
                result = "Sabtu";
                break;
            default:
                result = "Minggu";
                break;
        }
        return result;
    }

    public void HandleAgreeClick(View view)
    {
        // The wait message is shown before validation, so a rejected entry replaces it with its
        // own alert.
        alert.ShowAlertOnly("Please wait");

        ArrayList<CarProfile> carProfiles = ((DataStorage)getApplication()).carProfiles;
        // The success page shows the model of the car profile with the entered plate.
        ((DataStorage)getApplication()).selectedCarModel = "";
        // Matching ignores case; if several profiles share the plate, the last one wins. A null
        // profile list is skipped.
        for (int i = 0; carProfiles != null && i < carProfiles.size(); i++)
            if (carProfiles.get(i).PlateNumber.equalsIgnoreCase(entry_plateNumber.getText().toString()))
                ((DataStorage)getApplication()).selectedCarModel = carProfiles.get(i).CarModel;
        CreateBookingRequest();
    }

    public void HandleCancelButton(View view)
    {
        // Cancel, back and toolbar home all start Parking_Main and finish, so this screen never
        // stays on the back stack.
        Intent newIntent = new Intent(this, Parking_Main.class);
        startActivity(newIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        Intent newIntent = new Intent(this, Parking_Main.class);
        startActivity(newIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                Intent newIntent = new Intent(this, Parking_Main.class);
                startActivity(newIntent);
                finish();
                break;
        }
        // The super call still runs after home is handled, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    public void OrderReview_HandleCheckInTime(View view)
    {
        // Must be set before show so ReceiveTime applies the picked time to check-in.
        selected_CheckInTime = true;
        timePicker.show(getFragmentManager(), "Check-In");
    }

    public void OrderReview_HandleCheckOutTime(View view)
    {
        // False sends the next picked time to check-out.
        selected_CheckInTime = false;
        timePicker.show(getFragmentManager(), "Check-Out");
    }

    //This function creates request object and send it to the server
    private void CreateBookingRequest()
    {
        // Rebuilt on each attempt, so a failed or rejected try leaves no stale keys; the
        // background task reads this field when it runs.
        requestObject = new JSONObject();

        String entryValue_CarNumber = entry_plateNumber.getText().toString();

        // Only a zero-length plate is rejected; a plate of spaces passes and is sent.
        if (entryValue_CarNumber.isEmpty())
        {
            alert.DisplayAlert("Anda perlu melengkapi data plat nomor mobil anda", "Mohon maaf");
        } else
        {
            //Save the entered car number
            SaveEnteredCarNumber(entryValue_CarNumber);

            // The plate is saved before this check, so it becomes a suggestion even when the times
            // are rejected. Check-out must be strictly later: 10:30 in and 10:30 out is rejected,
            // and so is 11:00 in with 10:59 out.
            if (hour_checkIn > hour_checkOut)
            {
                alert.DisplayAlert("Waktu check-out harus lebih besar dari waktu check-in", "Mohon maaf");
            } else if (hour_checkIn == hour_checkOut && minute_checkIn >= minute_checkOut)
            {
                alert.DisplayAlert("Waktu check-out harus lebih besar dari waktu check-in", "Mohon maaf");
            } else
            {
                // Builds HH:mm:ss for the server: hour 9 and minute 5 give "09:05:00", and hour 14
                // and minute 30 give "14:30:00".
                value_checkInTime = "0";
                if (hour_checkIn < 10)
                {
                    value_checkInTime += hour_checkIn;
                }
                else
                {
                    value_checkInTime = Integer.toString(hour_checkIn);
                }

                if (minute_checkIn < 10)
                {
                    value_checkInTime += ":0" + minute_checkIn + ":00";
                }
                else
                {
                    value_checkInTime += ":" + minute_checkIn + ":00";
                }

                // Same HH:mm:ss formatting as for check-in; these two strings are also passed on
                // to the success page.
                value_checkOutTime = "0";
                if (hour_checkOut < 10)
                {
                    value_checkOutTime += hour_checkOut;
                }
                else
                {
                    value_checkOutTime = Integer.toString(hour_checkOut);
                }

                if (minute_checkOut < 10)
                {
                    value_checkOutTime += ":0" + minute_checkOut + ":00";
                }
                else
                {
                    value_checkOutTime += ":" + minute_checkOut + ":00";
                }



                try
                {
                    // The spot ID comes from the application object, while the date is the raw
                    // "SelectedDate" extra, not the display string.
                    requestObject.put("ParkingSpaceID", ((DataStorage)getApplication()).Parking_SelectedID);
                    requestObject.put("CarNumber", entryValue_CarNumber);
                    requestObject.put("PricingType", pricingType);
                    requestObject.put("CheckInDate", selectedDate);
                    requestObject.put("CheckInTime", value_checkInTime);
                    requestObject.put("CheckOutTime", value_checkOutTime);

                    // The string argument is not read by doInBackground; the request body is taken
                    // from requestObject.
                    new SendBookParkingSpotRequest().execute("");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void SaveEnteredCarNumber(String enteredNumber)
    {
        // Compared against the list loaded in PopulateViews, ignoring case, so "abc" matches a
        // stored "ABC".
        boolean isKnown = false;

        for (int i = 0; i < suggestedEntry.length; i++)
        {
            if (suggestedEntry[i].toLowerCase().equals(enteredNumber.toLowerCase()))
            {
                isKnown = true;
                break;
            }
        }

        if (!isKnown)
        {
            // The delimiter always goes first, so the stored string begins with DELIMITER once
            // anything has been saved.
            storedSuggestions += DELIMITER + enteredNumber;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(KEY_SUGGESTIONS, storedSuggestions);
            // apply writes in the background without blocking the booking flow.
            editor.apply();
        }
    }

    /**
     * hour is expected in 24-hour form (0 to 23). When the new value would leave check-out before
     * check-in, the other time is shifted by one hour and given the same minute. Equal hour and
     * minute are left unchanged for CreateBookingRequest to reject. The shift stops at hours 0 and
     * 23, which can leave the two times equal.
     */
    public void ReceiveTime(int hour, int minute)
    {
        // Pads hour and minute to two digits for display, e.g. 7 and 5 become "07:05".
        String hourString = "0";
        if (hour < 10)
        {
            hourString += hour;
        }
        else
        {
            hourString = Integer.toString(hour);
        }

        String minuteString = "0";
        if (minute < 10)
        {
            minuteString += minute;
        }
        else
        {
            minuteString = Integer.toString(minute);
        }

        String receivedTime = hourString + ":" + minuteString;

        //Now the received time must be checked whether its check-in or check-out
        //Our rules: Check-out time must be greater than check-in time
        if (selected_CheckInTime)
        {
            // Check-in branch: the picked time is shown and stored first, then check-out is
            // compared against it.
            view_CheckInTime.setText(receivedTime);
            hour_checkIn = hour; minute_checkIn = minute;

            // Example: check-out 13:00 and a new check-in 14:20 give check-out 15:20.
            if (hour_checkOut < hour_checkIn)
            {
                hour_checkOut = Math.min(hour_checkIn + 1, 23);
                String hourString_checkOut = "0";
                if (hour_checkOut < 10)
                {
                    hourString_checkOut+= hour_checkOut;
                }
                else
                {
                    hourString_checkOut = Integer.toString(hour_checkOut);
                }
                minute_checkOut = minute_checkIn;
                // Reusing minuteString is correct here because minute_checkOut was just set to the
                // picked minute.
                receivedTime = hourString_checkOut + ":" + minuteString;
                view_CheckOutTime.setText(receivedTime);
            }
            else if (hour_checkOut == hour_checkIn)
            {
                // Same hour: only a check-out minute that is earlier moves check-out an hour
                // later; equal minutes are left for CreateBookingRequest to reject.
                if (minute_checkOut < minute_checkIn)
                {
                    hour_checkOut = Math.min(hour_checkIn + 1, 23);
                    minute_checkOut = minute_checkIn;

                    String hourString_checkOut = "0";
                    if (hour_checkOut < 10)
                    {
                        hourString_checkOut+= hour_checkOut;
                    }
                    else
                    {
                        hourString_checkOut = Integer.toString(hour_checkOut);
                    }

                    String minuteString_checkOut = "0";
                    // The picked minute equals minute_checkOut here, so testing it gives the same
                    // padding.
                    if (minute < 10)
                    {
                        minuteString_checkOut+= minute_checkOut;
                    }
                    else
                    {
                        minuteString_checkOut = Integer.toString(minute_checkOut);
                    }

                    receivedTime = hourString_checkOut + ":" + minuteString_checkOut;
                    view_CheckOutTime.setText(receivedTime);
                }
            }
        }
        else //Check-out time
        {
            // Check-out branch: mirror of the check-in case, moving check-in earlier instead.
            view_CheckOutTime.setText(receivedTime);
            hour_checkOut = hour; minute_checkOut = minute;

            // Example: check-in 10:00 and a new check-out 09:15 give check-in 08:15; a check-out
            // at hour 0 leaves check-in at hour 0 as well.
            if (hour_checkOut < hour_checkIn)
            {
                hour_checkIn = Math.max(hour_checkOut - 1, 0);
                String hourString_checkIn = "0";
                if (hour_checkIn < 10)
                {
                    hourString_checkIn+= hour_checkIn;
                }
                else
                {
                    hourString_checkIn = Integer.toString(hour_checkIn);
                }
                minute_checkIn = minute_checkOut;
                // minuteString holds the picked minute, which minute_checkIn now equals.
                receivedTime = hourString_checkIn + ":" + minuteString;
                view_CheckInTime.setText(receivedTime);
            }
            else if (hour_checkOut == hour_checkIn)
            {
                // Only an earlier check-out minute within the same hour pulls check-in back an
                // hour; equal minutes are left as they are.
                if (minute_checkOut < minute_checkIn)
                {
                    hour_checkIn = Math.max(hour_checkOut - 1, 0);
                    minute_checkIn = minute_checkOut;

                    String hourString_checkIn = "0";
                    if (hour_checkIn < 10)
                    {
                        hourString_checkIn+= hour_checkIn;
                    }
                    else
                    {
                        hourString_checkIn = Integer.toString(hour_checkIn);
                    }

                    String minuteString_checkIn = "0";
                    // The picked minute equals minute_checkIn here, so the padding test matches.
                    if (minute < 10)
                    {
                        minuteString_checkIn+= minute_checkIn;
                    }
                    else
                    {
                        minuteString_checkIn = Integer.toString(minute_checkIn);
                    }

                    receivedTime = hourString_checkIn + ":" + minuteString_checkIn;
                    view_CheckInTime.setText(receivedTime);
                }
            }
        }
    }

    //This function sends the booking request to the server
    private class SendBookParkingSpotRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        /**
         * Runs off the UI thread; it reads requestObject, url_BookParking, accessToken and
         * phoneSpec as they stand when the task starts.
         */
        @Override
        protected String doInBackground(String... params)
        {
            // A new connection object per request carries the current token and phone description.
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            String result = networkConnection.SendPostRequest(requestObject, url_BookParking, "");
            return result;
        }

        /**
         * Runs on the UI thread, so alerts and navigation are safe to start here.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The literal "Maintenance" is checked before any JSON parsing; every other result
            // goes to HandleBookingResult.
            if ("Maintenance".equals(s)) { alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry"); }
            else { HandleBookingResult(s); }
        }
    }

    //This receives result from the server
    private void HandleBookingResult(String result)
    {
        //Redirect user to success page
        if (result == null || result.isEmpty()|| result.equals("null")) { alert.DisplayAlert("Please check your internet connection", "Sorry"); }
        else
        {
            // Reached for any other non-empty text; a null, empty or literal "null" result was
            // treated as no connection above. Non-JSON text or a missing key ends in the catch
            // below.
            try
            {
                JSONObject responseObject = new JSONObject(result);

                // A missing or non-boolean "Status" throws and shows the generic failure message.
                boolean status = responseObject.getBoolean("Status");

                if (!status) //If status is false, then display the message inside "Message" string
                {
                    String message = responseObject.getString("Message");
                    alert.DisplayAlert(message, "Sorry");
                }
                else //Retrieve the booking result, open parking success page
                {
                    // A successful reply must hold "Data" with BookingCode, CarNumber, CheckInDate
                    // and a numeric ID, or the catch below runs.
                    JSONObject dataObject = responseObject.getJSONObject("Data");
                    String bookingCode = dataObject.getString("BookingCode");
                    String plateNumber = dataObject.getString("CarNumber");
                    String checkInDate = dataObject.getString("CheckInDate");

                    // The alarms are set before the success page opens, using the times still held
                    // in this activity.
                    int transactionID = dataObject.getInt("ID");
                    SetAlarm(transactionID);

                    OpenOrderSuccessPage(bookingCode, plateNumber, checkInDate);
                }
            }
            catch (JSONException e)
            {
                // Every JSON error ends in the same generic alert, so the user can retry from this
                // screen.
                e.printStackTrace();
                alert.DisplayAlert("Failed to book this parking spot, please try again later", "Sorry");
            }
        }
    }

    private void OpenOrderSuccessPage(String bookingCode, String plateNumber, String checkInDate)
    {
        // Closes the wait alert before leaving; finish then removes this screen from the back
        // stack.
        alert.Dismiss();
        Intent newIntent = new Intent(this, Parking_Order_Success.class);

        newIntent.putExtra("BookingCode", bookingCode);
        newIntent.putExtra("PlateNumber", plateNumber);
        // The times passed on are the HH:mm:ss strings sent in the request, while the plate and
        // date come from the server's reply.
        newIntent.putExtra("CheckInTime", value_checkInTime);
        newIntent.putExtra("CheckOutTime", value_checkOutTime);
        newIntent.putExtra("CheckInDate", checkInDate);
        startActivity(newIntent);
        finish();
    }

    /**
     * Schedules two wake-up alarms for the booking, each half an hour after its check-in or
     * check-out time on the selected day, with the booking ID as an extra.
     */
    private void SetAlarm(int transactionID)
    {
        // SelectedDate must be year-month-day joined by "-"; a different shape throws a parse or
        // index exception here.
        String[] splittedDate = selectedDate.split("-");

        int year = Integer.parseInt(splittedDate[0]);
        // Calendar months start at zero, so a month part "03" becomes 2.
        int month = Integer.parseInt(splittedDate[1]) - 1;
        int day = Integer.parseInt(splittedDate[2]);

        Calendar cal_instance = Calendar.getInstance();
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        //THIS IS FOR CHECK-IN ALARM
        Calendar myAlarmDate = (Calendar) cal_instance.clone();
        // set below replaces the date, hour, minute and second; milliseconds keep the current
        // value.
        myAlarmDate.setTimeInMillis(System.currentTimeMillis());

        //Set Trigger date and time
        myAlarmDate.set(year, month, day, hour_checkIn, minute_checkIn, 0);

        // Example: a check-in at 09:50 sets the alarm for 10:20 on the selected day, in the
        // device's default time zone.
        myAlarmDate.add(Calendar.MINUTE, 30); //Add 30 minutes

        Intent _myIntent = new Intent(Parking_Order_Review.this, AlarmReceiver_CheckIn.class);
        _myIntent.putExtra("ID", transactionID);

        // The booking ID is the request code; FLAG_UPDATE_CURRENT lets a later alarm for the same
        // ID and receiver replace this one's extras.
        PendingIntent _myPendingIntent = PendingIntent.getBroadcast(
                Parking_Order_Review.this, transactionID, _myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Wall-clock time that wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, myAlarmDate.getTimeInMillis(), _myPendingIntent);


        //THIS IS FOR CHECK-OUT ALARM
        Calendar myCheckOutDate = (Calendar) cal_instance.clone();
        myCheckOutDate.setTimeInMillis(System.currentTimeMillis());

        //Set Trigger date and time
        myCheckOutDate.set(year, month, day, hour_checkOut, minute_checkOut, 0);

        // Example: a check-out at 23:40 moves the alarm to 00:10 of the next day, since Calendar
        // rolls the date forward.
        myCheckOutDate.add(Calendar.MINUTE, 30); //Add 30 minutes

        Intent _myIntent_checkOut = new Intent(Parking_Order_Review.this, AlarmReceiver_CheckOut.class);
        _myIntent_checkOut.putExtra("ID", transactionID);

        // Same request code as the check-in alarm, but the receiver class differs, so the two
        // PendingIntents do not replace each other.
        PendingIntent _myPendingIntent_Checkout = PendingIntent.getBroadcast(
                Parking_Order_Review.this, transactionID, _myIntent_checkOut, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.set(AlarmManager.RTC_WAKEUP, myCheckOutDate.getTimeInMillis(), _myPendingIntent_Checkout);
    }

    private void AttachCarDataToSpinner()
    {
        ArrayAdapter<String> carAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item);
        ArrayList<CarProfile> carProfiles = ((DataStorage)getApplication()).carProfiles;
        for (int i = 0; i < carProfiles.size(); i++)
        {
            carAdapter.add(carProfiles.get(i).CarModel + " / " + carProfiles.get(i).PlateNumber);
        }
        carAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner_carModel.setAdapter(carAdapter);
    }
}

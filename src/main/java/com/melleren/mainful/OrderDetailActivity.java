/*
 * Shows the user's parking orders in a pull-to-refresh list and lets them open an order, cancel
 * it, or request its camera stream. onCreate reads the launch flag, builds the views and endpoint
 * URLs, and starts a background GET whose body goes to HandleGetOrderResult, which fills
 * orderDetails and binds it to a new OrderDetailAdapter. Cancel and camera requests also run on
 * the thread-pool executor and hand their bodies to HandleCancelResult and HandleCCTVResult on the
 * UI thread. The cancel request learns its target through selectedOrderIndex and cancelledOrderID,
 * and the camera request through usedUrl, so these fields must be set before the task starts. One
 * GenericAlert serves as the shared wait and notice dialog: it is shown before requests and then
 * replaced or dismissed by the result handlers.
 */
package com.melleren.mainful;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.OrderDetailAdapter;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckIn;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckOut;
import com.melleren.mainful.CustomUtilities.Connectivity;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.ParkingOrder;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so a swipe on the list calls onRefresh, which repeats the order
 * fetch done in onCreate.
 */
public class OrderDetailActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ListView view_list;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ArrayList<ParkingOrder> orderDetails;

    private OrderDetailAdapter listAdapter;

    /**
     * These are relative paths until SetupTransactionData prefixes each one with the application's
     * parking base URL, so no request may be built before onCreate has run it.
     */
    private String url_getOrder = "api/parking/orders/";
    private String url_cancelOrder = "api/parking/CancelBook/";
    private String url_cctvRequest = "api/parking/cctv/";
    private String accessToken;
    private String phoneSpec;
    private GenericAlert alert;
    /**
     * List position of the order being cancelled; SendCancelOrderRequest reads it on its
     * background thread to find the order, so HandleCancel_Accept sets it before starting that
     * task.
     */
    private int selectedOrderIndex;
    /**
     * ID captured when the cancel is accepted, so HandleCancelResult can cancel that order's
     * alarms by request code without looking the order up again in the list.
     */
    private int cancelledOrderID;

    /**
     * Starts true, but whenever the launch intent has extras it is replaced by the "FromMainPage"
     * extra with a default of false. A launch whose extras lack that key therefore makes back open
     * Parking_Main.
     */
    private boolean fromMainPage = true;

    /**
     * Written by SendGetOrderRequest on its worker thread and read in its onPostExecute to pick
     * the 503 branch; it holds -1 until a response code has been read.
     */
    int serverResponseCode = -1;

    /**
     * Request code that ties the startActivityForResult call in OpenOrderDetailPage to the check
     * in onActivityResult.
     */
    private static final int REQUEST_ORDERINFO = 614;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);

        Bundle res = getIntent().getExtras();
        if (res != null)
        {
            // A missing key yields false, which onBackPressed treats as a launch from outside the
            // main page.
            fromMainPage = res.getBoolean("FromMainPage", false);
        }

        // GetViews must come first because it creates alert, which is used two lines later, and
        // wires the swipe listener.
        GetViews();

        // Builds the full URLs and the token and PhoneSpec values that every request below depends
        // on.
        SetupTransactionData();

        alert.ShowAlertOnly("Please wait");

        // HandleGetOrderResult appends to this list, so it must be a fresh empty list before each
        // fetch or the rows would be added twice.
        orderDetails = new ArrayList<>();

        // The String argument is ignored by doInBackground. The thread-pool executor lets this
        // task run alongside other AsyncTasks instead of queuing behind them.
        new SendGetOrderRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    private void SetupTransactionData()
    {
        // The token and phone spec are first taken from the application object; the checks below
        // fill them in when absent.
        accessToken = ((DataStorage) getApplication()).GetToken();
        phoneSpec = ((DataStorage) getApplication()).phoneSpecString;

        String baseUrl = ((DataStorage) getApplication()).parkingURL;
        // Plain concatenation with no separator, and the "0" is appended once here: a base of "B"
        // gives "Bapi/parking/orders/0".
        url_getOrder = baseUrl + url_getOrder + "0";
        // The cancel and camera URLs stay open-ended; the order ID is appended per request in
        // SendCancelOrderRequest and StartStreaming.
        url_cancelOrder = baseUrl + url_cancelOrder;
        url_cctvRequest = baseUrl + url_cctvRequest;

        if (accessToken == null || accessToken.isEmpty())
        {
            SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // Falls back to the token saved in default shared preferences, or an empty string if
            // none was saved, and writes it back to the application so other screens read the same
            // value.
            accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");

            ((DataStorage) getApplication()).SetToken(accessToken);
        }

        // The spec is rebuilt when missing, empty, or equal to "nothing" in any letter case.
        if (phoneSpec == null || phoneSpec.isEmpty() || phoneSpec.toLowerCase().equals("nothing"))
        {
            String DeviceID = "", Device_Brand = "", Device_Model = "";
            try {
                DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                Device_Brand = android.os.Build.BRAND;
                Device_Model = android.os.Build.MODEL;
            } catch (Exception ex) {
                DeviceID = "";
                Device_Brand = "";
            }
            // Produces an object with DeviceID, Brand, Model and Channel "android"; it is sent as
            // the PhoneSpec header of each request. If put throws, phoneSpec keeps its earlier
            // value.
            JSONObject phoneSpecObject = new JSONObject();
            try {
                phoneSpecObject.put("DeviceID", DeviceID);
                phoneSpecObject.put("Brand", Device_Brand);
                phoneSpecObject.put("Model", Device_Model);
                phoneSpecObject.put("Channel", "android");
                phoneSpec = phoneSpecObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void GetViews()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_OrderDetail);

        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.Title_OrderDetails);

        view_list = (ListView) findViewById(R.id.orderDetail_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.orderDetail_SwipeRefreshLayout);

        // The listener is attached only when the layout contains the refresh view.
        if (swipeRefreshLayout != null){
            swipeRefreshLayout.setOnRefreshListener(this);
        }
        // Created here, so nothing may call alert before GetViews has run.
        alert = new GenericAlert(this);
    }

    @Override
    public void onRefresh() {
        // Also reached from onActivityResult when OrderInfoActivity asks for a refresh; it shows
        // the wait dialog, resets the list and starts a fresh fetch.
        alert.ShowAlertOnly("Please wait");

        orderDetails = new ArrayList<>();

        new SendGetOrderRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    /**
     * Expects a body like {"Status":true,"Data":[...]}, each array element being one order object.
     * An empty body, a null body or the literal "null" counts as a connection failure.
     */
    private void HandleGetOrderResult(String response)
    {
        // The swipe spinner is stopped first so it halts on every path, error paths included.
        swipeRefreshLayout.setRefreshing(false);

        if (response == null || response.isEmpty() || response.equals("null"))
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        } else
        {
            try {
                JSONObject responseObject = new JSONObject(response);
                // A false Status and a missing or malformed field both end in the same generic
                // message, the latter through the catch below.
                boolean status = responseObject.getBoolean("Status");

                if (!status)
                {
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                } else  //Success
                {
                    JSONArray dataArray = responseObject.getJSONArray("Data");

                    // An empty array still binds an adapter over the empty list, so rows from an
                    // earlier fetch disappear before the notice replaces the wait dialog.
                    if (dataArray.length() <= 0)
                    {
                        // do code to display empty list
                        listAdapter = new OrderDetailAdapter(this, orderDetails);
                        view_list.setAdapter(listAdapter);

                        // then show alert
                        alert.DisplayAlert("You don't have any active orders", "Sorry");
                    } else {
                        // Taken once here and used for every checked-in order in the loop.
                        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            ParkingOrder newOrder = new ParkingOrder();
                            newOrder.ExtractData(dataArray.getJSONObject(i));

                            // A checked-in order needs no further reminders. A PendingIntent built
                            // with the same receiver class and the order ID as request code
                            // matches one registered elsewhere under that code.
                            // FLAG_UPDATE_CURRENT returns it, and both the intent and its alarm
                            // are then cancelled.
                            if (newOrder.IsCheckedIn)
                            {
                                // Cancel pending check-in alarm
                                Intent intent = new Intent(this, AlarmReceiver_CheckIn.class);
                                PendingIntent sender = PendingIntent.getBroadcast(this, newOrder.ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                sender.cancel();
                                alarmManager.cancel(sender);

                                // Cancel pending check-out alarm
                                Intent intent_Checkout = new Intent(this, AlarmReceiver_CheckOut.class);
                                // Same matching rule as above, applied to the check-out receiver.
                                PendingIntent sender_Checkout = PendingIntent.getBroadcast(this, newOrder.ID, intent_Checkout, PendingIntent.FLAG_UPDATE_CURRENT);
                                sender_Checkout.cancel();
                                alarmManager.cancel(sender_Checkout);
                            }

                            // Every order is listed whether or not it is checked in; only the
                            // alarm handling differs.
                            orderDetails.add(newOrder);
                        }

                        listAdapter = new OrderDetailAdapter(this, orderDetails);
                        view_list.setAdapter(listAdapter);

                        // The listener is set only when there is data; a tapped row opens
                        // OrderInfoActivity for that position.
                        view_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                OpenOrderDetailPage(position);
                            }
                        });

                        // Only this success path dismisses the wait dialog directly; every other
                        // path replaces it with a DisplayAlert notice.
                        alert.Dismiss();
                    }
                }
            } catch (JSONException e) {
                // A malformed body, or one missing "Status" or "Data", ends here. The spinner has
                // already stopped.
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
    }

    private void HandleCancelResult(String response)
    {
        // The wait dialog shown by HandleCancel_Accept is closed before the response is examined.
        alert.Dismiss();

        if (response == null || response.isEmpty() || response.equals("null"))
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        } else
        {
            try {
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");

                if (!status)
                {
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                } else  //Success
                {
                    // On success the cancelled order's reminders are removed using the ID saved at
                    // accept time as the request code, the same key that HandleGetOrderResult
                    // uses.
                    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);

                    // Cancel pending check-in alarm
                    Intent intent = new Intent(this, AlarmReceiver_CheckIn.class);
                    PendingIntent sender = PendingIntent.getBroadcast(this, cancelledOrderID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    sender.cancel();
                    alarmManager.cancel(sender);

                    // Cancel check-out alarm
                    Intent intent_Checkout = new Intent(this, AlarmReceiver_CheckOut.class);
                    PendingIntent sender_Checkout = PendingIntent.getBroadcast(this, cancelledOrderID, intent_Checkout, PendingIntent.FLAG_UPDATE_CURRENT);
                    sender_Checkout.cancel();
                    alarmManager.cancel(sender_Checkout);

                    // Cannot be dismissed by back or an outside tap, so the user must press OK,
                    // which shows the wait dialog and refetches the list without the cancelled
                    // order.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Success");
                    builder.setMessage("You have successfully cancelled your order");
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alert.ShowAlertOnly("Please wait");

                            orderDetails = new ArrayList<>();

                            new SendGetOrderRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                        }
                    });

                    AlertDialog popup = builder.create();
                    popup.show();
                }
            } catch (JSONException e) {
                // A malformed body is only printed here, and the wait dialog has already been
                // dismissed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects "Data" to hold the stream address as a string when Status is true.
     */
    private void HandleCCTVResult(String response)
    {
        if (response == null || response.isEmpty() || response.equals("null"))
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        } else
        {
            try {
                JSONObject responseObject = new JSONObject(response);
                boolean stat = responseObject.getBoolean("Status");

                if (!stat)
                {
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                } else  //Success
                {
                    String streamingUri = responseObject.getString("Data");

                    // The stream is opened only after the user confirms this non-cancelable
                    // notice.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setTitle("Attention");
                    builder.setMessage(R.string.alert_parking_rec_cctv);
                    builder.setPositiveButton(R.string.value_proceed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Uri uri = Uri.parse(streamingUri);
                            // ACTION_VIEW lets the system choose an app that can handle the
                            // returned URI.
                            Intent newIntent = new Intent(Intent.ACTION_VIEW,uri);
                            startActivity(newIntent);

                        }
                    });

                    AlertDialog popup = builder.create();
                    popup.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The toolbar up arrow goes through onBackPressed so it and the back key behave the
            // same.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (fromMainPage)
        {
            finish();
        } else
        {
            // When the screen was not launched from the main page, Parking_Main is started before
            // finishing, so the user lands there.
            Intent newIntent = new Intent(this, Parking_Main.class);
            startActivity(newIntent);
            finish();
        }
    }

    /**
     * The index is a list position. Streaming requires the order to be checked in, and off Wi-Fi
     * the user must first confirm the data-charge notice.
     */
    public void HandleCCTvClick(int index)
    {
        ParkingOrder currentOrder = (ParkingOrder) listAdapter.getItem(index);

        if (!currentOrder.IsCheckedIn)
        {
            alert.DisplayAlert("Anda harus check-in terlebih dahulu", "Maaf");
        } else

        {
            if (!Connectivity.isConnectedWifi(this))
            {
                ShowDataChargeAlert(index);
            } else
            {
                StartStreaming(index);
            }
        }
    }

    /**
     * Builds a confirmation dialog from a custom layout with its own accept and refuse buttons. It
     * is non-cancelable, so only those buttons close it.
     */
    public void HandleCancelClick(final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View popUpView = getLayoutInflater().inflate(R.layout.popup_cancel_order, null);

        TextView button_Accept = (TextView) popUpView.findViewById(R.id.popup_cancelOrder_acceptButton);
        TextView button_Refuse = (TextView) popUpView.findViewById(R.id.popup_cancelOrder_refuseButton);

        builder.setView(popUpView);
        builder.setCancelable(false);

        // Made final so both click listeners can dismiss this same dialog.
        final AlertDialog popup = builder.create();

        button_Accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCancel_Accept(index, popup);
            }
        });

        button_Refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCancel_Refuse(popup);
            }
        });

        popup.show();
    }

    private void HandleCancel_Accept(int index, AlertDialog popup)
    {
        popup.dismiss();

        alert.ShowAlertOnly("Please wait");

        // Both fields are set before the task starts because its background step and its result
        // handler read them; the adapter and orderDetails wrap the same list, so the index and the
        // ID point at the same order.
        selectedOrderIndex = index;
        cancelledOrderID = orderDetails.get(index).ID;
        new SendCancelOrderRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    private void HandleCancel_Refuse(AlertDialog popup)
    {
        popup.dismiss();
    }

    private void OpenOrderDetailPage(int index)
    {
        // Passes the order's ID, and car details taken either from its car profile or, when it has
        // none, from the order's own plate number and photo. "rentID" gets the order ID in both
        // branches.
        ParkingOrder currentOrder = (ParkingOrder)listAdapter.getItem(index);

        Intent newIntent = new Intent(this, OrderInfoActivity.class);
        newIntent.putExtra("notAllowDelete", true);
        newIntent.putExtra("ID", currentOrder.ID);

        if (currentOrder.carProfile != null)
        {
            newIntent.putExtra("rentID", currentOrder.ID);
            newIntent.putExtra("carModel", currentOrder.carProfile.CarModel);
            newIntent.putExtra("carNumber", currentOrder.carProfile.PlateNumber);
            newIntent.putExtra("carDesc", currentOrder.carProfile.Description);
        } else
        {
            newIntent.putExtra("rentID", currentOrder.ID);
            newIntent.putExtra("carNumber", currentOrder.CarNumber);
            newIntent.putExtra("carPhoto", currentOrder.CarPhoto);
        }

        ((DataStorage) getApplication()).ParkingOrder_Focused = currentOrder;

        // The opened screen's result comes back through onActivityResult with REQUEST_ORDERINFO.
        startActivityForResult(newIntent, REQUEST_ORDERINFO);
    }

    private void ShowDataChargeAlert(final int index)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.parking_cctvStreamConfirmation);

        builder.setTitle(R.string.value_attention);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.value_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StartStreaming(index);
            }
        });
        // The empty listener means the back button just closes the dialog without streaming.
        builder.setNegativeButton(R.string.value_backButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog popup = builder.create();
        popup.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The list is refetched only when OrderInfoActivity returns RESULT_OK with data whose
        // "refreshList" extra is true.
        if (requestCode == REQUEST_ORDERINFO)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                boolean needrefresh = data.getBooleanExtra("refreshList", false);

                if (needrefresh)
                {
                    onRefresh();
                }
            }
        }
    }

    private void StartStreaming(int index)
    {
        ParkingOrder selectedOrder = (ParkingOrder)listAdapter.getItem(index);
        // Stores the full camera URL in the shared field that SendGetCCTVLinkRequest reads; order
        // ID 42 gives the camera base URL followed by "42".
        usedUrl = url_cctvRequest + selectedOrder.ID;

        new SendGetCCTVLinkRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
    }

    private void CreateDummyData()
    {
    }

    private class SendCancelOrderRequest extends AsyncTask<String, Void, String>

    {
        @Override
        protected String doInBackground(String... params) {
            // Looks the order up again by the saved position and appends its ID to the cancel URL;
            // the POST body is an empty JSON object.
            ParkingOrder selectedOrder = (ParkingOrder)listAdapter.getItem(selectedOrderIndex);
            String usedUrl = url_cancelOrder + selectedOrder.ID;

            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(new JSONObject(), usedUrl, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A reply of "Maintenance" shows the maintenance notice; any other reply goes to
            // HandleCancelResult.
            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else
            {
                HandleCancelResult(s);
            }
        }
    }

    private class SendGetOrderRequest extends AsyncTask<String, Void, String>

    {
        /**
         * Per-task state. serverResponse starts empty, so a non-200 status or an IOException
         * returns "", which HandleGetOrderResult treats as a connection problem.
         */
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(url_getOrder);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Both timeouts are 100000 ms, that is 100 seconds.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                // The Authorization header is sent only when a non-empty token is known; PhoneSpec
                // is sent on every request.
                if (accessToken != null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();

                // Copied to the activity field so onPostExecute can tell a 503 apart from other
                // empty results.
                serverResponseCode = HttpResult;

                // The body is read only on 200. Each line gets a trailing "\n", which the JSON
                // parser skips as whitespace.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br=new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    br.close();

                    serverResponse = serverResponse + sb.toString();

                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A 503 shows the maintenance message instead of the connection error its empty body
            // would produce, and stops the swipe spinner as the result handler does.
            if (serverResponseCode == 503)
            {
                swipeRefreshLayout.setRefreshing(false);
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else
            {
                HandleGetOrderResult(s);
            }
        }
    }

    /**
     * Written by StartStreaming just before SendGetCCTVLinkRequest starts, and read by it on the
     * worker thread.
     */
    private String usedUrl;

    private class SendGetCCTVLinkRequest extends AsyncTask<String, Void, String>

    {
        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            // Sends a GET to the URL built in StartStreaming, with the same token and PhoneSpec as
            // the other requests.
            return networkConnection.SendGetRequest(usedUrl, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A reply of "Maintenance" shows the maintenance notice; any other reply goes to
            // HandleCCTVResult.
            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else
            {
                HandleCCTVResult(s);
            }
        }
    }
}

/*
 * Shows the user's parking transaction history in two tabs, one for bookings and cancellations and
 * one for top-ups and physical vouchers, each held by a fragment in a ViewPager. On start it reads
 * an admin flag from the intent, builds the history URL and credentials from the application
 * object, sets up the tabs and fetches booking history. Selecting a tab or refreshing builds a
 * JSON body asking for page 1 with a Category "in" filter, and a background task posts it. The
 * task routes its result to the booking or top-up handler, which parses the rows, hands them to
 * that tab's fragment and keeps that fragment's adapter and retry button for HandleRetry. The last
 * body built, the tab flag and the current adapter are shared across these steps, so whichever
 * request was built last decides what a refresh repeats.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomAdapter.MainTabAdapter;
import com.melleren.mainful.CustomAdapter.ParkingTransactionAdapter;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.TransactionHistory_Book;
import com.melleren.mainful.Fragments.TransactionHistory_Topup;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.melleren.mainful.SupportView.GenericAlert;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-refresh listener, which resends the last request, and its own tab
 * listener, which fetches the history of the selected tab.
 */
public class Parking_Transaction_History extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {

    /**
     * Holds only the relative path until onCreate prefixes it with the base URL, so requests
     * depend on onCreate having run first.
     */
    private String url_getHistory = "api/Transaction/Get";
    private String accessToken;
    private String phoneSpec;
    private GenericAlert alert;
    /**
     * Stays false unless the starting intent carries "IsAdmin" as true; it decides what tapping a
     * top-up row opens.
     */
    private boolean accessedByAdmin = false;
    /**
     * Replaced by each Create...Request call; onRefresh resends whichever body was built most
     * recently.
     */
    private JSONObject requestObject;
    private JSONArray filterArray;
    /**
     * True while the booking tab's request is being built and false for top-up; each task copies
     * it when it is constructed.
     */
    private boolean fetchBookHistory;

    private TabLayout view_tabs;
    private ViewPager view_pager;
    private MainTabAdapter tabAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button retryButton;
    private ProgressBar loadingBar;
    private ListView view_transactionHistoryList;

    private ArrayList<ParkingTransaction> parkingTransactions;
    private ArrayList<ParkingTransaction> parkingTransactions_Topup;
    /**
     * Points to the adapter of whichever tab's response last arrived with data; HandleRetry loads
     * more rows through it.
     */
    private ParkingTransactionAdapter parkingTransactionAdapter;
    private DecimalFormat numberFormat;

    /**
     * Created once in onCreate; the result handlers push data into them and the click methods read
     * rows from their adapters.
     */
    TransactionHistory_Topup fragment_topup;
    TransactionHistory_Book fragment_book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_transaction_history);

        Toolbar toolbar  =(Toolbar) findViewById(R.id.toolbar_parking_transactionHistory);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.Title_TransactionHistory);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
            // A missing extras bundle or key leaves the flag false.
            accessedByAdmin = bundle.getBoolean("IsAdmin", false);
        }

        // The cast requires the app's Application class to be DataStorage, otherwise it throws
        // ClassCastException.
        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        // The base string and the path are joined directly, with no separator added between them.
        url_getHistory = baseUrl + url_getHistory;
        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;

        alert = new GenericAlert(this);
        view_tabs = (TabLayout) findViewById(R.id.parking_transactionHistory_tabs);
        view_pager = (ViewPager)findViewById(R.id.parking_transactionHistory_ViewPager);

        numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

        //Create the tab structure
        tabAdapter = new MainTabAdapter(getSupportFragmentManager());

        //Create the tabs
        fragment_book = new TransactionHistory_Book();
        fragment_topup = new TransactionHistory_Topup();

        //Add the tabs to the adapter
        tabAdapter.AddFragment(fragment_book, "Transaction");
        // The order of these calls sets the tab positions, booking at 0 and top-up at 1, which
        // HandleRefresh's case numbers rely on.
        tabAdapter.AddFragment(fragment_topup, "Top Up");

        //Assign the adapter
        view_pager.setAdapter(tabAdapter);

        view_tabs.setupWithViewPager(view_pager);
        view_tabs.setOnTabSelectedListener(this);

        // The booking tab is shown first, so its history is loaded at start without waiting for a
        // tab selection.
        CreateGetBookingHistoryRequest();
    }

    /**
     * Builds
     * {"Page":1,"Filter":[{"Property":"Category","Operator":"in","Value":["book","cancel_charge","cancel_booking"]}]}
     * and sends it.
     */
    private void CreateGetBookingHistoryRequest(){
        alert.ShowAlertOnly("Please wait");

        // The flag must be set before the request starts, because the request keeps it to pick
        // HandleGetHistoryResult over HandleGetTopupHistoryResult.
        fetchBookHistory = true;
        requestObject = new JSONObject();
        try {
            requestObject.put("Page", 1);

            // filter on the booking categories
            JSONObject filterObject = new JSONObject();
            filterObject.put("Property", "Category");
            filterObject.put("Operator", "in");

            JSONArray bookArray = new JSONArray();
            bookArray.put("book");
            bookArray.put("cancel_charge");
            bookArray.put("cancel_booking");

            filterObject.put("Value", bookArray);

            filterArray = new JSONArray();
            filterArray.put(filterObject);

            requestObject.put("Filter", filterArray);

            // The empty string argument is not read by doInBackground; the pool executor lets a
            // request for the other tab run at the same time.
            new SendGetHistoryRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the same shape of body as the booking request, with the Value list
     * ["topup","voucher_physical"].
     */
    private void CreateGetTopupHistoryRequest(){
        alert.ShowAlertOnly("Please wait");

        fetchBookHistory = false;
        requestObject = new JSONObject();
        try {
            requestObject.put("Page", 1);

            // filter on the top up categories
            JSONObject filterObject = new JSONObject();
            filterObject.put("Property", "Category");
            filterObject.put("Operator", "in");

            JSONArray categoryFilter = new JSONArray();
            categoryFilter.put("topup");
            categoryFilter.put("voucher_physical");

            filterObject.put("Value", categoryFilter);

            filterArray = new JSONArray();
            filterArray.put(filterObject);

            requestObject.put("Filter", filterArray);

            new SendGetHistoryRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Treats a null, empty or literal "null" response as a connection failure. A false Status or
     * an empty Data array shows a message and leaves the fragment's earlier data in place;
     * otherwise each Data element is parsed into a ParkingTransaction.
     */
    private void HandleGetHistoryResult(String serverResponse){
        if (serverResponse != null && !serverResponse.isEmpty() && !serverResponse.equals("null")){
            try{
                JSONObject responseObject = new JSONObject(serverResponse);
                boolean status = responseObject.getBoolean("Status");
                if (!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else {
                    JSONArray dataArray = responseObject.getJSONArray("Data");
                    if (dataArray.length() == 0){
                        alert.DisplayAlert("No transaction data were found", "Sorry");
                    }
                    else{
                        parkingTransactions = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            ParkingTransaction currentTransaction = new ParkingTransaction();
                            currentTransaction.ExtractData(dataArray.getJSONObject(i));
                            parkingTransactions.add(currentTransaction);
                        }

                        // A missing MetaInfo or TotalPages throws JSONException into the catch,
                        // after the list is built but before the fragment is updated.
                        int totalPage = responseObject.getJSONObject("MetaInfo").getInt("TotalPages");

                        fragment_book.SetTransactionHistoryData(parkingTransactions, totalPage, url_getHistory, "book");
                        fragment_book.SetVisualData(alert);
                        fragment_book.SetTransactionHeader(accessToken, phoneSpec);
                        // Read after SetTransactionHistoryData so it is the adapter the fragment
                        // holds after receiving this data.
                        parkingTransactionAdapter = fragment_book.parkingTransactionAdapter;
                        // The retry button is looked up by id on each successful load; the
                        // activity's findViewById searches the fragment's views too once they are
                        // attached.
                        retryButton = (Button) findViewById(R.id.transactionHistory_Book_retryButton);

                        // Only this path calls Dismiss; every other branch shows a message through
                        // DisplayAlert instead.
                        alert.Dismiss();
                    }
                }
            }
            catch (JSONException e){
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else{
            alert.DisplayAlert("Please check your internet connection","Sorry");
        }
    }

    /**
     * Works like HandleGetHistoryResult, but fills parkingTransactions_Topup and the top-up
     * fragment, with category "topup" and that tab's retry button.
     */
    private void HandleGetTopupHistoryResult(String serverResponse){
        if (serverResponse != null && !serverResponse.isEmpty() && !serverResponse.equals("null")){
            try{
                JSONObject responseObject = new JSONObject(serverResponse);
                boolean status = responseObject.getBoolean("Status");
                if (!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else {
                    JSONArray dataArray = responseObject.getJSONArray("Data");
                    if (dataArray.length() == 0){
                        alert.DisplayAlert("No transaction data were found", "Sorry");
                    }
                    else{
                        parkingTransactions_Topup = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            ParkingTransaction currentTransaction = new ParkingTransaction();
                            currentTransaction.ExtractData(dataArray.getJSONObject(i));
                            parkingTransactions_Topup.add(currentTransaction);
                        }

                        int totalPage = responseObject.getJSONObject("MetaInfo").getInt("TotalPages");

                        fragment_topup.SetTransactionHistoryData(parkingTransactions_Topup, totalPage, url_getHistory, "topup");
                        fragment_topup.SetVisualData(alert);
                        fragment_topup.SetTransactionHeader(accessToken, phoneSpec);
                        parkingTransactionAdapter = fragment_topup.parkingTransactionAdapter;
                        retryButton = (Button) findViewById(R.id.transactionHistory_Topup_retryButton);

                        alert.Dismiss();
                    }
                }
            }
            catch (JSONException e){
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else{
            alert.DisplayAlert("Please check your internet connection","Sorry");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the toolbar's up arrow is handled, by finishing the activity; the item is still
        // passed on to super.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a row position in the booking list and opens the detail screen with the row's ID as an
     * extra.
     */
    public void DetermineClickAction_Transaction(int position){
        Intent i = new Intent(this, ParkingTransactionHistoryDetail.class);

        ParkingTransaction currentTransaction = (ParkingTransaction)fragment_book.parkingTransactionAdapter.getItem(position);

        i.putExtra("ID", currentTransaction.ID);
        ((DataStorage)getApplication()).CarPhotoArray = currentTransaction.CarPhotos;

        startActivity(i);
    }

    /**
     * Shows the pending note only for rows that are both a top-up and pending; any other row does
     * nothing.
     */
    private void OpenPendingNote_Book(int listPosition){
        ParkingTransaction currentTransaction = (ParkingTransaction)fragment_book.parkingTransactionAdapter.getItem(listPosition);

        if (currentTransaction.IsTopUp && currentTransaction.IsPending){
            alert.DisplayAlert(currentTransaction.pendingNote, "Top Up Status");
        }
    }

    /**
     * Admins go straight to the top-up detail screen with only the formatted value; other users go
     * through OpenPendingNote_TopUp.
     */
    public void DetermineClickAction_Transaction_Topup(int position){
        if (accessedByAdmin){
            Intent i = new Intent(this, ParkingTopupHistoryDetail.class);

            ParkingTransaction currentTransaction = (ParkingTransaction)fragment_topup.parkingTransactionAdapter.getItem(position);

            // Formatted with the default locale, so in an English locale a value of 1500000
            // becomes "1,500,000".
            i.putExtra("topup value",numberFormat.format(currentTransaction.topupValue));

            startActivity(i);
        }
        else{
            OpenPendingNote_TopUp(position);
        }
    }

    /**
     * A pending top-up shows its note in an alert; any other row opens the detail screen with its
     * value, details, time, category and order code.
     */
    private void OpenPendingNote_TopUp(int listPosition){
        ParkingTransaction currentTransaction = (ParkingTransaction)fragment_topup.parkingTransactionAdapter.getItem(listPosition);

        if (currentTransaction.IsTopUp && currentTransaction.IsPending){
            alert.DisplayAlert(currentTransaction.pendingNote, "Top Up Status");
        }
        else {
            Intent i = new Intent(this, ParkingTopupHistoryDetail.class);

            i.putExtra("topup value", numberFormat.format(currentTransaction.topupValue));
            i.putExtra("detailInfo", currentTransaction.DetailInfo);
            i.putExtra("combinedTime", currentTransaction.combinedTime);
            i.putExtra("category", currentTransaction.Category);
            i.putExtra("orderNumber", currentTransaction.orderCode);

            startActivity(i);
        }
    }

    @Override
    public void onRefresh() {
        alert.ShowAlertOnly("Please wait");

        try {
            // Page is put back to 1 so a refresh always starts again from the first page.
            requestObject.put("Page", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new SendGetHistoryRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Acts only while the retry button is visible and hides it before loading, so a second tap
     * before it reappears does nothing.
     */
    public void HandleRetry(View sender){
        if (retryButton.getVisibility() == View.VISIBLE){
            retryButton.setVisibility(View.GONE);

            parkingTransactionAdapter.LoadMoreData();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int tabIndex = tab.getPosition();

        view_pager.setCurrentItem(tabIndex);

        HandleTabSelection(tabIndex);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Reselecting the current tab starts no reload; only onTabSelected fetches.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Chooses the request by the fragment's type, so it does not depend on the order of the tabs.
     */
    private void HandleTabSelection(int tabIndex){
        Fragment activeFragment = tabAdapter.getItem(tabIndex);

        if (activeFragment instanceof TransactionHistory_Book){
            CreateGetBookingHistoryRequest();
        }
        else if (activeFragment instanceof TransactionHistory_Topup){
            CreateGetTopupHistoryRequest();
        }
    }

    /**
     * Uses fixed positions 0 and 1, matching the order the fragments were added in onCreate; any
     * other index is ignored.
     */
    public void HandleRefresh(int tabIndex){
        switch (tabIndex){
            case 0:
                CreateGetBookingHistoryRequest();
                break;
            case 1:
                CreateGetTopupHistoryRequest();
                break;
        }
    }


    //region AsyncTask
    private class SendGetHistoryRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        // The body and the tab of the request that starts this task, kept for its whole run.
        private final JSONObject sentObject = requestObject;
        private final boolean forBookHistory = fetchBookHistory;
        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(sentObject, url_getHistory, "");
        }

        @Override
        protected void onPostExecute(String result) {
            // The "Maintenance" result is checked first, and in that case neither history handler
            // runs.
            if (result.equals("Maintenance")){
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else{
                super.onPostExecute(result);

                // The handler is chosen by the tab the request was sent for, so a tab switch
                // while a request is in flight leaves its response with its own tab.
                if (forBookHistory == true){
                    HandleGetHistoryResult(result);
                }
                else{
                    HandleGetTopupHistoryResult(result);
                }
            }
        }
    }
    //endregion
}

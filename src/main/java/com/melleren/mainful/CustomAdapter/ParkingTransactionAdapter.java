/*
 * Shows a paged history of parking orders and top-ups, and fetches the next page from the server
 * when the last row is drawn. getView calls LoadMoreData at the last position; LoadMoreData
 * advances currentPage and calls CreateGetHistoryRequest, which builds a JSON body of page and
 * filters and runs SendGetHistoryRequest on a thread pool. Its onPostExecute sends the result
 * either to the maintenance alert or to HandleGetHistoryResult, which appends rows and refreshes
 * the list. isLoadingData stops a second load from starting while one is running.
 * SetTransactionHeaders and AssignViewData must be called before any page load, because the
 * request and the result handlers read the fields they set.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melleren.mainful.DataStorage;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingTransactionAdapter extends BaseAdapter
{
    private Activity context;
    private ArrayList<ParkingTransaction> parkingTransactions;
    private GenericAlert alert;

    private ProgressBar loadingBar;
    private Button retryButton;
    /**
     * Endpoint that each page request is POSTed to.
     */
    private String url_getData;
    /**
     * Rebuilt for every page request and read by the background task, which serializes it as the
     * request body.
     */
    private JSONObject requestObject;
    private String accessToken;
    private String phoneSpec;

    /**
     * Set when a page request starts and cleared when it finishes, so rows drawn in the meantime
     * do not start another load.
     */
    private boolean isLoadingData = false;
    private int totalPage;
    /**
     * One-based. The constructor sets it to 1, so the first LoadMoreData asks for page 2 and stops
     * once it reaches totalPage.
     */
    private int currentPage;
    /**
     * An empty query adds no order-number filter to the request.
     */
    private String searchQuery = "";
    /**
     * Written on the background thread once a response code arrives, and read in onPostExecute to
     * pick out the 503 case.
     */
    private int serverResponseCode = -1;
    private boolean accessedByAdmin;

    /**
     * With the decimal separator always shown, a whole value such as 5000 formats as "5,000." in
     * an English locale.
     */
    private DecimalFormat numberFormat;
    /**
     * Chooses the server filter: "book", "topup" and "book_admin" map to fixed filters, and any
     * other value is sent as given.
     */
    String categoryFilter;

    public ParkingTransactionAdapter(Activity context, ArrayList<ParkingTransaction> parkingTransactions, int totalPage, String url_getData, String categoryFilter)
    {
        this.context = context;
        this.parkingTransactions = parkingTransactions;
        this.totalPage = totalPage;
        this.url_getData = url_getData;
        this.categoryFilter = categoryFilter;

        numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setDecimalSeparatorAlwaysShown(true);

        currentPage = 1;
        this.accessedByAdmin = false;
    }

    /**
     * The token is sent as a Bearer Authorization header only when it is non-empty. phoneSpec is
     * sent on every request.
     */
    public void SetTransactionHeaders(String accessToken, String phoneSpec)
    {
        this.accessToken = accessToken;
        this.phoneSpec = phoneSpec;
    }

    /**
     * The progress bar and retry button are toggled around each page load, and the alert reports
     * its failures.
     */
    public void AssignViewData(ProgressBar loadingBar, Button retryButton, GenericAlert alert)
    {
        this.loadingBar = loadingBar;
        this.retryButton = retryButton;
        this.alert = alert;
    }

    /**
     * Applies only to requests made after this call; neither the loaded rows nor the page counter
     * are reset.
     */
    public void SetSearchQuery(String query)
    {
        this.searchQuery = query;
    }

    /**
     * Once set it stays on, and rows drawn afterwards show a copy button for the booking code.
     */
    public void SetAdminAccess()
    {
        this.accessedByAdmin = true;
    }

    @Override
    public int getCount() {
        return parkingTransactions.size();
    }

    @Override
    public Object getItem(int position) {
        return parkingTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = null;
        // Drawing the last row is what starts the next page load.
        if(EndReached(position) && !isLoadingData)
        {
            //load more data
            LoadMoreData();
        }

        // A position past the end of the list gets an empty placeholder View.
        if(position < parkingTransactions.size())
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            view = inflater.inflate(R.layout.adapter_parking_transaction_history, null, true);
            final ParkingTransaction currentParkingTransaction = parkingTransactions.get(position);

            TextView placeName = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_PlaceName);
            TextView transactionTime = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_TransactionDate);
            TextView topUpValue = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_TopUpValue);
            TextView floorView = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_Floor);
            TextView spotView = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_Spot);
            TextView codeView = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_BookingCode);
            TextView pendingBadge = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_Badge);
            TextView copyButton = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_CopyButton);
            TextView codeView_Text = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_BookingCodeText);
            TextView view_Cancelled = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_CancelledText);
            TextView view_CarNumber = (TextView) view.findViewById(R.id.parkingTransactionHistoryAdapter_CarNumberValue);
            LinearLayout region_CarNumber = (LinearLayout) view.findViewById(R.id.parkingTransactionHistoryAdapter_CarNumberRegion);

            if(this.accessedByAdmin)
            {
                copyButton.setVisibility(View.VISIBLE);
                // Captures the row position, so a click copies the code of the transaction this
                // row was drawn for.
                final int selectedIndex = position;
                copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HandleCopyClick(selectedIndex);
                    }
                });
            }

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.parkingTransactionHistoryAdapter_TopUpRegion);

            LinearLayout orderRegion = (LinearLayout) view.findViewById(R.id.parkingTransactionHistoryAdapter_OrderRegion);


            placeName.setText(currentParkingTransaction.placeName);
            transactionTime.setText(currentParkingTransaction.combinedTime);

            // Top-ups hide the order and car-number regions. Orders show floor and spot and hide
            // the pending badge.
            if(currentParkingTransaction.IsTopUp)
            {
                orderRegion.setVisibility(View.GONE);
                region_CarNumber.setVisibility(View.GONE);
            }else{
                floorView.setText(currentParkingTransaction.orderFloor);
                spotView.setText(currentParkingTransaction.orderSpot);
                pendingBadge.setVisibility(View.GONE);
                region_CarNumber.setVisibility(View.VISIBLE);
            }

            // A null, empty or "null" code marks the order as cancelled. The code is then hidden and
            // the transaction note shown in its place.
            if(currentParkingTransaction.orderCode == null || currentParkingTransaction.orderCode.isEmpty() || (currentParkingTransaction.orderCode.equals("null")))
            {
                codeView.setVisibility(View.GONE);
                codeView_Text.setVisibility(View.GONE);
                view_Cancelled.setVisibility(View.VISIBLE);

                view_Cancelled.setText(currentParkingTransaction.Note);
            }else{
                // A real code makes the car-number region visible again, so a later check can
                // still hide it if the plate is missing.
                codeView.setText(currentParkingTransaction.orderCode);
                region_CarNumber.setVisibility(View.VISIBLE);
            }

            // Physical vouchers relabel the code as a voucher code and never show a car number.
            if(currentParkingTransaction.Category.equals("voucher_physical"))
            {
                codeView_Text.setText(R.string.parking_VoucherCode);
                region_CarNumber.setVisibility(View.GONE);
            }

            topUpValue.setText(numberFormat.format(currentParkingTransaction.topupValue));

            // Non-pending top-ups hide the badge. Pending top-ups keep it at its layout
            // visibility.
            if(currentParkingTransaction.IsTopUp && !currentParkingTransaction.IsPending)
            {
                pendingBadge.setVisibility(View.GONE);
            }
            

            // Runs after the branches above, so the plate only appears when the region is still
            // visible and the plate is neither null, empty nor "null".
            if(region_CarNumber.getVisibility() == View.VISIBLE)
            {
                String plateNum = currentParkingTransaction.CarNumber;
                if(plateNum == null || plateNum.isEmpty() || plateNum.equals("null"))
                {
                    region_CarNumber.setVisibility(View.GONE);
                }else{
                    view_CarNumber.setText(plateNum);
                }
            }
        }else{
            view = new View(context);
        }

        return view;
    }

    /**
     * True only for the last index. For 20 rows that is position 19; an empty list gives -1 and
     * never matches.
     */
    private boolean EndReached(int position)
    {
        return position == parkingTransactions.size() - 1;
    }


    /**
     * Does nothing once currentPage has reached totalPage. With totalPage 3, two successful loads
     * fetch pages 2 and 3, and a third call sends no request.
     */
    public void LoadMoreData()
    {
        if(currentPage < totalPage)
        {
            isLoadingData = true;
            // Advanced before the request. Every failure path, a 503 included, steps it back, so a
            // retry asks for the same page.
            currentPage = currentPage + 1;

            loadingBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

            CreateGetHistoryRequest();
        }
    }

    private void CreateGetHistoryRequest()
    {
        requestObject = new JSONObject();

        try
        {
            // Sends the page number that LoadMoreData has already advanced.
            requestObject.put("Page", currentPage);

            JSONObject filterObject = new JSONObject();

            // "book" matches booking and cancellation categories, and "topup" matches top-ups and
            // physical vouchers.
            if(this.categoryFilter.equals("book"))
            {
                filterObject.put("Property", "Category");
                filterObject.put("Operator", "in");

                JSONArray bookArray = new JSONArray();
                bookArray.put("book");
                bookArray.put("cancel_charge");
                bookArray.put("cancel_booking");

                filterObject.put("Value", bookArray);

            }else if(this.categoryFilter.equals("topup"))
            {
                filterObject.put("Property", "Category");
                filterObject.put("Operator", "in");

                JSONArray topUpArray = new JSONArray();
                topUpArray.put("topup");
                topUpArray.put("voucher_physical");

                filterObject.put("Value", topUpArray);
            }else if(this.categoryFilter.equals("book_admin"))
            {
                filterObject.put("Property", "PlaceID");
                filterObject.put("Operator", "eq");
                // The admin filter selects by the place stored in the application's DataStorage
                // rather than by category.
                filterObject.put("Value", ((DataStorage) context.getApplication()).Parking_LocationID);
            }else{
                filterObject.put("Property", "Category");
                filterObject.put("Operator", "in");
                // Any other filter string is sent as the value of an "in" operator on Category.
                filterObject.put("Value", this.categoryFilter);
            }

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);

            // A search adds a second filter, an ilike match on OrderNumber, alongside the category
            // or place filter.
            if(!this.searchQuery.isEmpty())
            {
                JSONObject searchFilter = new JSONObject();
                searchFilter.put("Property", "OrderNumber");
                searchFilter.put("Operator", "ilike");
                searchFilter.put("Value", this.searchQuery);
                filterArray.put(searchFilter);
            }

            requestObject.put("Filter", filterArray);

            // Runs on the thread-pool executor; the "" parameter is not read by doInBackground.
            new SendGetHistoryRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");


        }catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private class SendGetHistoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        /**
         * Stays "" unless a 200 response is read in full, and an empty result is what
         * HandleGetHistoryResult treats as a connection failure.
         */
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();

            try
            {
                URL url = new URL(url_getData);
                this.httpURLConnection = (HttpURLConnection) url.openConnection();

                this.httpURLConnection.setRequestMethod("POST");
                // Connect and read timeouts are each 100 seconds.
                this.httpURLConnection.setConnectTimeout(100000);
                this.httpURLConnection.setReadTimeout(100000);
                this.httpURLConnection.setInstanceFollowRedirects(true);
                this.httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken!=null && !accessToken.isEmpty())
                {
                    this.httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                this.httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                this.httpURLConnection.setDoOutput(true);

                this.httpURLConnection.connect();

                // The JSON body is written after connect; getResponseCode below waits for the
                // server's reply.
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();


                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;

                // Only a 200 body is read. Any other code leaves serverResponse empty, so the
                // handler reports a connection problem.
                if(HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
                        // Each line is rejoined with "\n", and the JSON parser accepts this
                        // whitespace.
                        sb.append(line + "\n");
                    }
                    br.close();

                    serverResponse = "" + sb.toString();

                }

            }catch(IOException e)
            {
                // A network or I/O failure returns the empty string, and the UI thread handles
                // that as a connection failure.
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // On 503 the maintenance alert is shown in place of the result handler. As on the
            // handler's failures, the spinner stops, retry is shown and the page is stepped back.
            if(serverResponseCode == 503)
            {
                isLoadingData = false;
                loadingBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
                currentPage--;
            }else{
                HandleGetHistoryResult(s);
            }
        }
    }


    /**
     * Runs on the UI thread from onPostExecute and always clears isLoadingData and the spinner
     * first. An empty or "null" response, a false Status, an empty Data array or a parse error
     * each show the retry button and an alert, and step currentPage back.
     */
    private void HandleGetHistoryResult(String response)
    {
        isLoadingData = false;

        loadingBar.setVisibility(View.GONE);

        if(response == null || response.isEmpty() || response.equals("null"))
        {
            retryButton.setVisibility(View.VISIBLE);
            alert.DisplayAlert("Please check your internet connection", "Sorry");
            currentPage--;
        }else{

            try
            {
                JSONObject responseObject = new JSONObject(response);

                // A missing Status or Data key throws JSONException and ends up in the catch
                // below.
                boolean status = responseObject.getBoolean("Status");

                if(!status)
                {
                    retryButton.setVisibility(View.VISIBLE);
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                    currentPage--;
                }else{
                    JSONArray dataArray = responseObject.getJSONArray("Data");

                    // An empty page is treated as a failure rather than as the end of the list.
                    if(dataArray.length() == 0)
                    {
                        retryButton.setVisibility(View.VISIBLE);
                        alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                        currentPage--;
                    }else{
                        // Each parsed transaction is appended to the shared list that getCount and
                        // getView read, and notifyDataSetChanged then redraws the rows.
                        for(int i=0;i<dataArray.length();i++)
                        {
                            ParkingTransaction currentTransaction = new ParkingTransaction();
                            currentTransaction.ExtractData(dataArray.getJSONObject(i));

                            parkingTransactions.add(currentTransaction);
                        }
                        notifyDataSetChanged();
                    }
                }

            }catch(JSONException e)
            {
                retryButton.setVisibility(View.VISIBLE);
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                currentPage--;
                e.printStackTrace();
            }

        }
    }

    /**
     * Re-requests the page that the failure stepped back from, through the same guard on
     * totalPage.
     */
    public void RetryConnection()
    {
        LoadMoreData();
    }

    /**
     * Puts the row's orderCode on the clipboard as plain text labelled "BookingCode" and confirms
     * with a toast.
     */
    private void HandleCopyClick(int index)
    {
        String selectedBookingCode = parkingTransactions.get(index).orderCode;

        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("BookingCode", selectedBookingCode);
        clipboardManager.setPrimaryClip(clipData);

        Toast.makeText(context, R.string.parking_OrderIDCopied, Toast.LENGTH_LONG).show();
    }
}

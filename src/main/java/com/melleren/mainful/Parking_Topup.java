/*
 * Lists top-up vouchers and the user's balance, and lets the user redeem a voucher code. onCreate
 * prefixes the three relative endpoint paths with DataStorage.parkingURL, shows a wait alert, and
 * starts the voucher and balance requests side by side on the thread-pool executor. The voucher
 * reply fills the ListView through PaymentOptionsAdapter, and a tap opens Parking_Topup_Payment
 * with that voucher's ID. The balance reply updates the label and DataStorage.Parking_Balance.
 * Redeeming posts the upper-cased code appended to the redeem URL, shows the server's message and
 * then fetches the balance again.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.PaymentOptionsAdapter;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.TopUpVoucher;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parking_Topup extends AppCompatActivity {

    private ListView view_paymentOptions;
    /**
     * Replaced by a new list on each successful voucher reply; OpenPaymentPage indexes it by list
     * position, so it must stay the same list the current adapter was given.
     */
    private ArrayList<TopUpVoucher> paymentOptions = new ArrayList<>();
    private PaymentOptionsAdapter listAdapter;
    /**
     * Locale grouping with setDecimalSeparatorAlwaysShown(true); for example, in a US locale a
     * balance of 150000 formats as "150,000.", shown as "Rp 150,000.".
     */
    private DecimalFormat numberFormat;
    private TextView view_balance;

    private GenericAlert alert;
    /**
     * Copied into DataStorage.topup_BackToMainPage; onBackPressed reads the application copy, not
     * this field.
     */
    private boolean fromMainPage = false;
    /**
     * Relative paths; onCreate prepends the base URL once, and this has to happen before any
     * request task starts.
     */
    private String url_getVoucher = "api/Voucher/Get";
    private String url_getBalance = "api/Transaction/balance";
    private String url_redeemVoucher = "api/vouchercode/redeem/";

    private String accessToken;
    private String phoneSpec;
    /**
     * Full redeem URL for the latest request, written by HandleRedeemInput and read by
     * SendRedeemCodeRequest on its background thread.
     */
    private String usedUrl;

    /**
     * Written by the voucher task's background thread and read in its onPostExecute; it stays -1
     * if no response code arrives, so that case falls through to the empty-response message.
     */
    private int serverResponseCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_topup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_topup);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Top Up");

        Bundle res = getIntent().getExtras();
        if(res != null)
        {
            // Defaults to false when the extra is absent; without any extras the application flag
            // is left as it was.
            fromMainPage = res.getBoolean("FromMainPage",false);
            ((DataStorage)getApplication()).topup_BackToMainPage = fromMainPage;
        }

        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;
        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        url_getVoucher = baseUrl + url_getVoucher;
        url_getBalance = baseUrl + url_getBalance;
        url_redeemVoucher = baseUrl + url_redeemVoucher;

        view_balance = (TextView)findViewById(R.id.parking_topup_balance);
        view_paymentOptions = (ListView)findViewById(R.id.parking_topup_optionList);

        // getInstance returns a NumberFormat, and the cast exposes setDecimalSeparatorAlwaysShown.
        numberFormat = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setDecimalSeparatorAlwaysShown(true);

        alert = new GenericAlert(this);
        // The wait alert stays up until the voucher reply calls Dismiss or DisplayAlert on it; the
        // balance reply never dismisses it.
        alert.ShowAlertOnly("Please wait");

        // THREAD_POOL_EXECUTOR lets both requests run at once instead of one after another;
        // doInBackground ignores the "" argument.
        new SendGetVoucherRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
        new SendGetBalanceRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

    }

    /**
     * Builds its own connection: a POST with a JSON content type but no body, a Bearer header only
     * when a token is present, and the PhoneSpec header. The body is read only on 200; any other
     * code or an IOException returns "".
     */
    private class SendGetVoucherRequest extends AsyncTask<String, Void, String> {

        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... strings) {

            URL url;
            StringBuilder sb = new StringBuilder();
            try {
                url = new URL(url_getVoucher);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                // Both timeouts are in milliseconds, so 100000 allows 100 seconds each to connect
                // and to read.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(accessToken != null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec",phoneSpec);

                httpURLConnection.connect();
                int HttpResult = httpURLConnection.getResponseCode();
                // Stored in the outer field so onPostExecute, on the main thread, can test for
                // 503.
                serverResponseCode = HttpResult;
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line gets "\n" appended, which JSON parsing ignores.
                        sb.append(line+"\n");
                    }
                    br.close();
                    serverResponse = "" + sb.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }



            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            //for maintenance purpose
            if(serverResponseCode == 503)
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience","Sorry");
            }
            else {
                HandleGetVoucherResult(s);
            }


        }
    }

    /**
     * Expects {"Status":true,"Data":[...]} and passes each array element as a string to
     * TopUpVoucher.ExtractData. An empty or "null" reply, Status false, or a JSON error all show
     * the same connection message.
     */
    private void HandleGetVoucherResult(String response)
    {
        if (response == null || response.isEmpty() || response.equals("null")) {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        } else {
            try {
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if (!status) {
                    alert.DisplayAlert("Please check your internet connection", "Sorry");
                } else {
                    JSONArray dataArray = responseObject.getJSONArray("Data");
                    TopUpVoucher currentVoucher;
                    paymentOptions = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        currentVoucher = new TopUpVoucher();
                        currentVoucher.ExtractData(dataArray.getString(i));
                        paymentOptions.add(currentVoucher);
                    }
                    listAdapter = new PaymentOptionsAdapter(this, paymentOptions);

                    view_paymentOptions.setAdapter(listAdapter);

                    alert.Dismiss();

                    // List position maps directly to the paymentOptions index, because the adapter
                    // was built from that list.
                    view_paymentOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            OpenPaymentPage(position);
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Please check your internet connection", "Sorry");
            }
        }
    }

    /**
     * Delegates to NetworkConnection.SendGetRequest, whose "Maintenance" return value is the
     * string tested in onPostExecute.
     */
    private class SendGetBalanceRequest extends AsyncTask<String, Void, String> {

        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... strings) {

            NetworkConnection networkConnection = new NetworkConnection(accessToken,phoneSpec);
            String returnedValue = networkConnection.SendGetRequest(url_getBalance,"");

            return returnedValue;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience","Sorry");
            }
            else {
                ProcessGetBalanceRequest(s);
            }


        }
    }

    /**
     * Only a reply with Status true updates anything; Data is read as an int, so 50000 becomes "Rp
     * 50,000." in a US locale. Any failure leaves the label and the stored balance unchanged.
     */
    private void ProcessGetBalanceRequest(String response)
    {
        if(response != null && !response.isEmpty() && !response.equals("null"))
        {
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if(status)
                {
                    int currentUserBalance = responseObject.getInt("Data");
                    String balanceText = "Rp " + numberFormat.format(currentUserBalance);
                    view_balance.setText(balanceText);
                    ((DataStorage)getApplication()).Parking_Balance = currentUserBalance;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parking_Topup_Payment reads "VoucherID" with getInt, so the value only arrives when it is
     * put as an int. Finishing here means the payment page later starts a fresh Parking_Topup.
     */
    private void OpenPaymentPage(int index)
    {
        Intent newIntent = new Intent(this,Parking_Topup_Payment.class);
        newIntent.putExtra("VoucherID",paymentOptions.get(index).ID);
        startActivity(newIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The flag is read from the application because Parking_Topup_Payment restarts this screen
        // without the FromMainPage extra, which leaves the earlier value in place.
        boolean backToMainPage = ((DataStorage)getApplication()).topup_BackToMainPage;
        if(backToMainPage)
        {
            finish();
        }
        else
        {
            Intent newIntent = new Intent(this,Parking_Main.class);
            startActivity(newIntent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow follows the same rule as the back key.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //below are for redeem codes
    public void HandleRedeemButton(View view)
    {
        CreateRedeemPopup();
    }

    private void CreateRedeemPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with a null parent because the dialog takes ownership of the view.
        View popup_redeem = getLayoutInflater().inflate(R.layout.popup_redeem_code,null);

        builder.setView(popup_redeem);

        final EditText input_code =(EditText) popup_redeem.findViewById(R.id.popup_redeem_enterCode);
        TextView button_Redeem = (TextView)popup_redeem.findViewById(R.id.popup_redeem_button);

        // Declared final so the click listener can dismiss this dialog.
        final AlertDialog popup = builder.create();

        button_Redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleRedeemInput(input_code.getText().toString(),popup);
            }
        });

        popup.show();
    }

    private void HandleRedeemInput(String redeemCode,AlertDialog redeemPopUp)
    {
        redeemPopUp.dismiss();

        // The code is upper-cased and appended to the path, so "ab12" is sent to the redeem URL
        // followed by "AB12".
        usedUrl = url_redeemVoucher + redeemCode.toUpperCase();
        alert.ShowAlertOnly("Please wait");

        new SendRedeemCodeRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

    }

    private class SendRedeemCodeRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            NetworkConnection networkConnection = new NetworkConnection(accessToken,phoneSpec);
            // The redeem call posts an empty JSON object; the code travels only in the URL.
            String returnedValue = networkConnection.SendPostRequest(new JSONObject(),usedUrl,"");
            return returnedValue;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience","Sorry");
            }
            else {
                HandleRedeemVoucherResult(s);
            }


        }
    }

    /**
     * Shows the server Message under "Success" or "Sorry", and after any reply that parses it
     * fetches the balance again, so a credited amount appears.
     */
    private void HandleRedeemVoucherResult(String response)
    {
        if(response != null && !response.isEmpty() && !response.equals("null"))
        {
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                String message = responseObject.getString("Message");
                if(status)
                {
                    alert.DisplayAlert(message,"Success");
                }
                else
                {
                    alert.DisplayAlert(message,"Sorry");
                }
                // A new task instance is needed each time, because an AsyncTask can run only once.
                new SendGetBalanceRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                alert.DisplayAlert("Please check your internet connection","Sorry");
            }
        }
        else
        {
            //Server error
            alert.DisplayAlert("Please check your internet connection","Sorry");
        }
    }

}

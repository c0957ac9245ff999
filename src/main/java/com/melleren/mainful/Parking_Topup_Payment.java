/*
 * Gets a payment page address for the chosen voucher and shows it in a JavaScript-enabled WebView.
 * onCreate reads VoucherID from the extras, posts {"ID": id} to parkingURL plus "api/topup", and
 * on a Status true reply loads Data.redirect_url. Every failure shows a non-cancelable dialog
 * whose OK button closes the screen. The WebView client inspects each URL it navigates to: finish,
 * error and unfinish addresses open Parking_Topup again, PDFs go through an online viewer, and all
 * others load in place. isVisible makes that return happen at most once.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.SupportView.GenericAlert;
import com.melleren.mainful.SupportView.WebViewProgress;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Parking_Topup_Payment extends AppCompatActivity {
    /**
     * Stays 0 when the extra is missing.
     */
    private int selectedVoucherID;
    private WebView webView;
    private JSONObject requestObject;
    private GenericAlert alert;
    private String accessToken, phoneSpec;
    private String url_getTopupDetail = "api/topup";
    /**
     * Guard shared by both return methods, so a chain of matching redirects starts Parking_Topup
     * only once.
     */
    private boolean isVisible = true;

    private int serverResponseCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_topup_payment);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_topup);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Payment");

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.topup_payment_progress);
        webView = (WebView)findViewById(R.id.topup_payment_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // WebViewProgress receives the progress bar and is subclassed inline to take over
        // navigation.
        webView.setWebViewClient(new WebViewProgress(progressBar){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("pay.shop.example/finish") || url.contains("pay.shop.example/error"))
                {
                    //finish with done
                    ReturnToMainParkingPage();
                }
                else if(url.contains("pay.shop.example/unfinish?") || url.contains("http://devel.payhost.example/appnew/veritrans/"))
                {
                    //go back to select page
                    ReturnToSelectPopupPage();
                }
                else if(url.contains(".pdf")) {
                    // PDFs go through the Google Docs viewer because WebView does not render PDF
                    // files itself. The address is encoded, so its own query stays part of it.
                    view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
                }
                else
                {
                    webView.loadUrl(url);
                }
                // Returning true tells the WebView the app has handled the navigation, which is
                // why each branch must load any page itself.
                return true;
            }

        });

        alert = new GenericAlert(this);

        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        url_getTopupDetail = baseUrl + url_getTopupDetail;
        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;

        // Without extras no request is sent, no wait alert appears, and the WebView stays blank.
        Bundle res = getIntent().getExtras();
        if(res != null)
        {
            selectedVoucherID = res.getInt("VoucherID");
            CreateGetTopUpDetailRequest();
        }
    }

    /**
     * JSONObject.put throws a checked JSONException; if it fails, no request is sent.
     */
    private void CreateGetTopUpDetailRequest()
    {
        requestObject = new JSONObject();

        try {
            requestObject.put("ID",selectedVoucherID);

            alert.ShowAlertOnly("Please wait");

            new SendGetTopUpDetailRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private class SendGetTopUpDetailRequest extends AsyncTask<String, Void, String> {

        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... strings) {


            NetworkConnection networkConnection = new NetworkConnection(accessToken,phoneSpec);
            // The "Maintenance" value returned by NetworkConnection is tested in onPostExecute.
            String returnedValue = networkConnection.SendPostRequest(requestObject,url_getTopupDetail,"");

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
                HandleGetUrlResponse(s);
            }


        }
    }

    /**
     * Expects {"Status":true,"Data":{"redirect_url":...}} and dismisses the wait alert first. Each
     * failure goes through ShowAlertWithTrigger, so the user leaves the screen instead of staying
     * on an empty WebView.
     */
    private void HandleGetUrlResponse(String response)
    {
        alert.Dismiss();
        if(response == null || response.isEmpty() || response.equals("null"))
        {
            //tell server error
            ShowAlertWithTrigger("Please check your internet connection");
        }
        else {
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if(!status)
                {
                    //Server issue
                    ShowAlertWithTrigger("The payment gateway is undergoing maintenance, please try again later");
                }
                else
                {
                    JSONObject dataObject = responseObject.getJSONObject("Data");
                    String redirectUrl = dataObject.getString("redirect_url");
                    alert.Dismiss();

                    //now open the web view
                    webView.loadUrl(redirectUrl);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                //tell something went wrong
                ShowAlertWithTrigger("Something went wrong, please try again later");
            }
        }

    }

    /**
     * Both return methods start Parking_Topup without extras and then finish; that screen's back
     * behaviour comes from the flag stored in DataStorage.
     */
    private void ReturnToMainParkingPage()
    {
        if(isVisible) {
            isVisible = false;
            Intent newIntent = new Intent(this, Parking_Topup.class);
            startActivity(newIntent);
            finish();
        }
    }

    /**
     * Acts the same as ReturnToMainParkingPage and shares the isVisible guard, so only the first
     * of the two to run does anything.
     */
    private void ReturnToSelectPopupPage()
    {
        if(isVisible) {
            isVisible = false;
            Intent newIntent = new Intent(this, Parking_Topup.class);
            startActivity(newIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back only steps through WebView history; at the first page it does nothing, so leaving
        // takes the toolbar home button or a matching URL.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                ReturnToMainParkingPage();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled, so the back key or an outside tap cannot dismiss it; only OK
     * closes it, and OK also finishes this activity.
     */
    private void ShowAlertWithTrigger(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }
}

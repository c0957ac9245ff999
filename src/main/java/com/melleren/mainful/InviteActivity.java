/*
 * Shows the user's referral code and lets them share an invite message. onCreate reads the base
 * URL, token and device header from DataStorage, hides both result layouts and fetches the
 * account. A successful account response starts a second request for the share texts. Without
 * waiting for it, the screen shows either the code layout or the cannot-share layout. Sharing
 * sends the stored title and message through the system chooser, with a wait alert that
 * onActivityResult dismisses on return.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.Account;
import com.melleren.mainful.SupportView.GenericAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends AppCompatActivity {
    /**
     * Request code that matches the share chooser's return in onActivityResult.
     */
    private static final int SHARE_CODE = 560;

    //URL
    private String url_GetAccount = "api/Account/Detail";
    /**
     * Relative paths that SetupTransaction prefixes with the parking base URL. It runs once in
     * onCreate, before any request is sent.
     */
    private String url_GetMessage = "api/RemoteConfig/Get";

    private String accessToken;
    private GenericAlert alert;
    private String phoneSpec;
    /**
     * CreateGetMessageRequest fills this, and the message task reads it off the UI thread.
     */
    private JSONObject requestObject;
    private Account currentAccount;

    //views
    private RelativeLayout layout_AllowShare;
    private RelativeLayout layout_CannotShare;
    private TextView view_ReferralCode;

    //custom messages
    private String share_Message;
    /**
     * Stays null until the message response supplies entries named sharedTitle and sharedMessage,
     * and remains null if that response never sets them.
     */
    private String share_Title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_invite);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.value_FreeVoucher);
        SetupTransaction();
        GetViews();
        CreateGetAccountRequest();
    }

    private void SetupTransaction() {
        String baseUrl = ((DataStorage) getApplication()).parkingURL;
        url_GetAccount = baseUrl + url_GetAccount;
        url_GetMessage = baseUrl + url_GetMessage;
        accessToken = ((DataStorage) getApplication()).GetToken();
        phoneSpec = ((DataStorage) getApplication()).phoneSpecString;
    }

    private void GetViews() {
        alert = new GenericAlert(this);
        layout_AllowShare = (RelativeLayout) findViewById(R.id.inviteActivity_EnabledInterface);
        layout_CannotShare = (RelativeLayout) findViewById(R.id.inviteActivity_DisabledInterface);
        view_ReferralCode = (TextView) findViewById(R.id.inviteActivity_Code);

        // Both layouts start hidden; PopulateViews reveals exactly one once the account is known.
        layout_AllowShare.setVisibility(View.GONE);
        layout_CannotShare.setVisibility(View.GONE);
    }

    private void CreateGetAccountRequest() {
        alert.ShowAlertOnly("Please wait");
        new SendGetAccountRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private void CreateGetMessageRequest() {
        JSONObject filterObject = new JSONObject();
        try {
            filterObject.put("Property", "GroupName");
            filterObject.put("Operator", "eq");
            // The single quotes are part of the value. The request body becomes
            // {"Filter":[{"Property":"GroupName","Operator":"eq","Value":"'App.Referral.Message'"}]}.
            filterObject.put("Value", "'App.Referral.Message'");

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);

            requestObject = new JSONObject();
            requestObject.put("Filter", filterArray);

            new SendGetCustomMessageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any failure raises a blocking popup that leaves the screen: a null, empty or "null"
     * response, maintenance, a false Status, or bad JSON. On success the account is parsed, the
     * message fetch starts, and the views are filled straight away.
     */
    private void HandleGetAccountRequest(String response) {
        if (response == null || response.isEmpty() || response.equals("null")) {
            CreateErrorPopup("Please check your internet connection", "Sorry");
        } else if (response.equals("Maintenance")) {
            CreateErrorPopup("The server is undergoing maintenance, please try again later", "Sorry");
        } else {
            boolean responseStatus;
            String dataObject;
            try {
                JSONObject mainObject = new JSONObject(response);
                responseStatus = mainObject.getBoolean("Status");
                if (!responseStatus) {
                    CreateErrorPopup("Something is wrong, please try again later", "Sorry");
                } else {
                    dataObject = mainObject.getString("Data");
                    currentAccount = new Account();
                    currentAccount.ExtractData(dataObject);

                    CreateGetMessageRequest();
                    PopulateViews();
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
                CreateErrorPopup("Something is wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * Fills the share texts from the Data entries named sharedMessage and sharedTitle and ignores
     * the others. Fewer than two entries counts as an error. A null or empty response returns
     * quietly and leaves the texts unset. A JSON error shows the plain alert, which does not close
     * the screen.
     */
    private void HandleGetMessageResult(String result) {
        if (result == null || result.isEmpty() || result.equals("null")) {
            return;
        } else if (result.equals("Maintenance")) {
            CreateErrorPopup("The server is undergoing maintenance, please try again later", "Sorry");
        } else {
            try {
                JSONObject resultObject = new JSONObject(result);
                boolean status = resultObject.getBoolean("Status");
                if (status == false) {
                    CreateErrorPopup("Something went wrong, please try again later", "Sorry");
                } else {
                    JSONArray dataArray = resultObject.getJSONArray("Data");
                    if (dataArray.length() < 2) {
                        CreateErrorPopup("Something went wrong, please try again later", "Sorry");
                    } else {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject currentData = dataArray.getJSONObject(i);
                            String nameField = currentData.getString("Name");
                            if (nameField.equals("sharedMessage")) {
                                share_Message = currentData.getString("Value");
                            } else if (nameField.equals("sharedTitle")) {
                                share_Title = currentData.getString("Value");
                            }
                        }
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * Dismisses the wait alert shown by CreateGetAccountRequest.
     */
    private void PopulateViews() {
        if (currentAccount.ShareCodeActive) {
            layout_AllowShare.setVisibility(View.VISIBLE);
            view_ReferralCode.setText(currentAccount.ShareCode);
        } else {
            layout_CannotShare.setVisibility(View.VISIBLE);
        }
        alert.Dismiss();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK goes back and finishes the
     * screen.
     */
    private void CreateErrorPopup(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The Sharing alert stays up until the chooser returns and onActivityResult dismisses it.
     */
    public void HandleShareCodeClick_InviteScreen(View view) {
        alert.ShowAlertOnly("Sharing...");
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Add data to the intent
        String sharedTitle = share_Title;
        String sharedMessage = share_Message;
        share.putExtra(Intent.EXTRA_SUBJECT, sharedTitle);
        share.putExtra(Intent.EXTRA_TEXT, sharedMessage);
        startActivityForResult(Intent.createChooser(share, "Share your code!"), SHARE_CODE);
    }

    /**
     * The Up arrow and the error popup's OK both route through here, so all three leave the screen
     * the same way.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SHARE_CODE: {
                alert.Dismiss();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fetches the account detail with a GET and passes the raw response to HandleGetAccountRequest
     * on the UI thread.
     */
    private class SendGetAccountRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendGetRequest(url_GetAccount, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleGetAccountRequest(s);
        }
    }

    /**
     * Posts the filter held in requestObject and passes the result to HandleGetMessageResult on
     * the UI thread.
     */
    private class SendGetCustomMessageRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(requestObject, url_GetMessage, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleGetMessageResult(s);
        }
    }
}

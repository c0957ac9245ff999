/*
 * Checks the e-mail and password on the device, then sends them with a client ID as a JSON POST
 * from a background task while a wait alert is up. The answer string goes to DetermineLoginStatus,
 * which turns "Maintenance", "" or the JSON Status into an alert or into a saved login. A login is
 * saved twice: to the default shared preferences for later launches and to the DataStorage
 * application object together with today's date. phoneSpec_URL is read from DataStorage, where
 * MainActivity's session setup stores it.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.SupportView.GenericAlert;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form. It POSTs the e-mail and password as RegisterActivity posts its body; on success the
 * token is kept where the other screens read it and a fresh MainActivity starts, since every
 * screen reads the login state only when it is created.
 */
public class LoginActivity extends AppCompatActivity
{
    /**
     * Holds only the relative path until onCreate puts the server base in front, so it is a full
     * URL only after onCreate.
     */
    private String accessURL = "api/Account/Login";
    private EditText editText_Email, editText_Password;
    private GenericAlert alert;
    /**
     * Built in HandleLoginButton and read later by the background task, which takes no request
     * parameters of its own.
     */
    private JSONObject requestObject;
    private String phoneSpec_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");

        accessURL = ((DataStorage) getApplication()).usedURL + accessURL;
        phoneSpec_URL = ((DataStorage) getApplication()).phoneSpecString;

        editText_Email = (EditText) findViewById(R.id.login_email);
        editText_Password = (EditText) findViewById(R.id.login_password);
        alert = new GenericAlert(this);
    }

    public void HandleLoginButton(View view)
    {
        String input_email = editText_Email.getText().toString();
        String input_password = editText_Password.getText().toString();

        // Patterns.EMAIL_ADDRESS does not match an empty string, so an empty e-mail field also
        // gets this alert, before the password is checked.
        if (!Patterns.EMAIL_ADDRESS.matcher(input_email).matches())
        {
            alert.DisplayAlert("The email you entered is not valid", "Sorry");
        }
        else if (input_password.isEmpty())
        {
            alert.DisplayAlert("Please enter your password", "Sorry");
        }
        else
        {
            requestObject = new JSONObject();
            try
            {
                requestObject.put("clientID", "12345678");
                requestObject.put("Email", input_email);
                requestObject.put("Password", input_password);

                // The wait alert stays up until DetermineLoginStatus either shows a result alert
                // or calls Dismiss on success.
                alert.ShowAlertOnly("Please wait");
                // The "" argument is ignored; doInBackground reads requestObject instead.
                new SendLoginRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void OpenRegisterPage(View view)
    {
        startActivity(new Intent(this, RegisterActivity.class));
        // Finishing here means this form is no longer below the register screen.
        finish();
    }

    /**
     * A wrong e-mail or password comes back as Status false with the server's message.
     */
    private void DetermineLoginStatus(String s)
    {
        // NetworkConnection returns exactly "Maintenance" for HTTP 503 and "" for other failures,
        // so both checks must come before the JSON parsing.
        if (s.equals("Maintenance"))
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if (s.isEmpty())
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else
        {
            try
            {
                JSONObject mainObject = new JSONObject(s);
                // A missing "Status", "Data" or "Token", or a body that is not JSON, throws
                // JSONException and ends in the generic alert of the catch.
                if (!mainObject.getBoolean("Status"))
                {
                    alert.DisplayAlert(mainObject.getString("Message"), "Sorry");
                }
                else
                {
                    String token = mainObject.getJSONObject("Data").getString("Token");
                    SaveLogin(token);

                    alert.Dismiss();
                    Intent newIntent = new Intent(this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes every activity of the task, so no
                    // screen created in the logged-out state remains.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(newIntent);
                    finish();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
    }

    private void SaveLogin(String token)
    {
        // apply() writes in the background; DataStorage is updated right after, so screens started
        // next see the token without waiting for the disk write.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                .putString(getString(R.string.tokenStorage_name), token).apply();

        DataStorage dataStorage = (DataStorage) getApplication();
        dataStorage.SetToken(token);
        // Locale.US keeps the digits ASCII whatever the device locale, e.g. always the form
        // 2024-03-09 for that day.
        dataStorage.SetLastLogin(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    /**
     * The menu closes MainActivity when it opens this screen, so Back brings a new one unless
     * another screen is still below.
     */
    @Override
    public void onBackPressed()
    {
        // isTaskRoot is true when no other activity of the task is below this one.
        if (isTaskRoot())
        {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private class SendLoginRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // The empty token leaves out the Authorization header and the empty city leaves out
            // the City header.
            return new NetworkConnection("", phoneSpec_URL).SendPostRequest(requestObject, accessURL, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            DetermineLoginStatus(s);
        }
    }
}

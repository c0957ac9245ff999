/*
 * Loads the signed-in account when the screen opens and sends edited profile fields back to the
 * server when Save is pressed. onCreate turns the relative endpoint paths into full URLs, reads
 * the token and phone details from the application object, and starts a background fetch. Both
 * background tasks pass their raw reply to CheckResponse, which turns it into JSON or shows an
 * error. A good fetch fills the views through PopulateViews, and a good save shows the server's
 * message.
 */
package com.melleren.mainful;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.DatePickerFragment;
import com.melleren.mainful.ObjectData.Account;
import com.melleren.mainful.SupportView.GenericAlert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "My Profile": shows the signed-in account and saves the fields RegisterActivity asks for (name,
 * phone, gender, birth date) with one update request.
 */
public class SettingsActivity_EditProfile extends AppCompatActivity
{
    /**
     * Relative paths until onCreate puts the application's base URL in front of them; the tasks
     * must only run after that.
     */
    private String url_GetAccount = "api/Account/Detail";
    private String url_UpdateAccount = "api/Account/Update";
    private String accessToken, phoneSpec;

    private EditText editText_Name, editText_Phone;
    private TextView view_Email, view_BirthDate;
    private RadioGroup radioGroup_gender;
    private DatePickerFragment datePickerFragment;
    private GenericAlert alert;
    /**
     * Built on the UI thread by HandleSaveButton and read on a worker thread by
     * SendUpdateAccountRequest, so each save replaces it before starting its task.
     */
    private JSONObject requestObject;

    /**
     * "yyyy-MM-dd", or "" when no birth date is known.
     */
    private String input_birthdate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_edit_profile);
        setTitle(R.string.Options_Parking_MyProfile);

        String baseUrl = ((DataStorage) getApplication()).parkingURL;
        url_GetAccount = baseUrl + url_GetAccount;
        url_UpdateAccount = baseUrl + url_UpdateAccount;
        accessToken = ((DataStorage) getApplication()).GetToken();
        phoneSpec = ((DataStorage) getApplication()).phoneSpecString;

        editText_Name = (EditText) findViewById(R.id.editProfile_name);
        editText_Phone = (EditText) findViewById(R.id.editProfile_phone);
        view_Email = (TextView) findViewById(R.id.editProfile_email);
        view_BirthDate = (TextView) findViewById(R.id.editProfile_birthDate);
        radioGroup_gender = (RadioGroup) findViewById(R.id.editProfile_gender);

        datePickerFragment = new DatePickerFragment();
        datePickerFragment.SetCaller(this);
        alert = new GenericAlert(this);

        // This wait alert is dismissed only after a successful fetch; on failure CheckResponse
        // shows its error alert and Dismiss is never called.
        alert.ShowAlertOnly("Please wait");
        new SendGetAccountRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void ShowDatePicker(View view)
    {
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Keeps input_birthdate and the visible label in step, so the date that gets saved is always
     * the one shown.
     */
    public void SetBirthDate(String date)
    {
        input_birthdate = date;
        view_BirthDate.setText(date);
    }

    public void HandleSaveButton(View view)
    {
        String input_name = editText_Name.getText().toString();
        // Only the name is required; phone may be blank and the birth date is sent as "" when none
        // was set.
        if (input_name.isEmpty())
        {
            alert.DisplayAlert("Please enter your full name", "Sorry");
            return;
        }

        requestObject = new JSONObject();
        try
        {
            requestObject.put("Name", input_name);
            // Any checked id other than the female button, including no choice at all (-1), is
            // sent as "Male".
            requestObject.put("Gender", radioGroup_gender.getCheckedRadioButtonId() == R.id.editProfile_female ? "Female" : "Male");
            requestObject.put("Birthdate", input_birthdate);
            requestObject.put("Phone", editText_Phone.getText().toString());

            alert.ShowAlertOnly("Please wait");
            new SendUpdateAccountRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void PopulateViews(Account account)
    {
        view_Email.setText(account.Email);
        editText_Name.setText(account.Name);
        editText_Phone.setText(account.Phone);
        // The match is exact and case-sensitive, so any value other than "Female" selects the male
        // button.
        radioGroup_gender.check(account.Gender.equals("Female") ? R.id.editProfile_female : R.id.editProfile_male);

        // Only a full "yyyy-MM-dd" date is shown and offered to the picker.
        String[] dateComponent = account.Birthdate.split("-");
        // For example "1990-04-15" splits into 1990, 04 and 15 and reaches the picker as day 15,
        // month 4, year 1990; "" or "1990-04" has fewer parts, so the label and input_birthdate
        // stay as they were.
        if (dateComponent.length == 3)
        {
            SetBirthDate(account.Birthdate);
            datePickerFragment.SetDate(Integer.parseInt(dateComponent[2]), Integer.parseInt(dateComponent[1]), Integer.parseInt(dateComponent[0]));
        }
    }

    /**
     * Returns the answer's JSON when its Status is true; otherwise shows why and returns null.
     */
    private JSONObject CheckResponse(String response)
    {
        // The "Maintenance" text and an empty reply are checked before any JSON parsing, so
        // neither is ever treated as malformed JSON.
        if (response.equals("Maintenance"))
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if (response.isEmpty())
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else
        {
            try
            {
                JSONObject mainObject = new JSONObject(response);
                if (mainObject.getBoolean("Status"))
                {
                    return mainObject;
                }
                // Status false: the server's Message is shown if it has one, otherwise a generic
                // text.
                alert.DisplayAlert(mainObject.optString("Message", "Something went wrong, please try again later"), "Sorry");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        return null;
    }

    private class SendGetAccountRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            // Runs on the thread pool; the reply string is handed to onPostExecute on the UI
            // thread.
            return new NetworkConnection(accessToken, phoneSpec).SendGetRequest(url_GetAccount, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            JSONObject mainObject = CheckResponse(s);
            // A null result means CheckResponse has already shown an error, so nothing is filled
            // in.
            if (mainObject != null)
            {
                Account account = new Account();
                // optString yields "" when the reply has no Data field, and that string is what
                // ExtractData receives.
                account.ExtractData(mainObject.optString("Data"));
                PopulateViews(account);
                alert.Dismiss();
            }
        }
    }

    private class SendUpdateAccountRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            return new NetworkConnection(accessToken, phoneSpec).SendPostRequest(requestObject, url_UpdateAccount, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            JSONObject mainObject = CheckResponse(s);
            if (mainObject != null)
            {
                // The server's Message is preferred; the fixed text is shown only when the reply
                // has none.
                alert.DisplayAlert(mainObject.optString("Message", "Your profile has been updated"), "Success");
            }
        }
    }
}

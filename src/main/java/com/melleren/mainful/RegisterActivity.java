/*
 * Runs the sign-up screen: it collects email, name, password, phone, birth date, gender and
 * referral code, checks them in a fixed order and posts them as JSON to the register endpoint.
 * HandleRegisterButton stops at the first failed check with its own alert. Only when all five
 * counted checks pass does CreateRegisterRequest build requestObject and start
 * SendRegisterRequest, whose result reaches DetermineRegistrationStatus on the UI thread. Success
 * shows a dialog that can't be cancelled, whose OK button opens the login screen, while back and
 * up return to the main screen. The date picker reports its choice through SetBirthDate.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.melleren.mainful.Fragments.DatePickerFragment;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private String usedUrl;

    private DatePickerFragment datePickerFragment;
    private EditText textView_birthDate, textView_birthMonth, textView_birthYear, editText_Email, editText_Name, editText_Password, editText_Phone, editText_ConfirmPassword, editText_Referral;
    private RadioGroup radioGroup_gender;
    /**
     * Success dialog built once in onCreate and shown only after the server reports Status true.
     */
    private AlertDialog popup;

    /**
     * Last date chosen in the picker, stored by SetBirthDate; the birth date actually sent is
     * rebuilt from the three text fields.
     */
    private String formattedDate;
    private Date rawDate;

    private JSONObject requestObject;
    private GenericAlert alert;
    /**
     * Relative endpoints; onCreate prefixes both with the application's base URL.
     */
    private String accessURL = "api/Account/Register";
    private String url_RedeemCode = "api/userprofile/redeemcode/";
    /**
     * HTTP status from the register request, set on the background thread before the result
     * reaches DetermineRegistrationStatus.
     */
    private int responseCode;

    /**
     * Form values copied from the views by HandleRegisterButton and read by CreateRegisterRequest
     * to build the body.
     */
    String input_fullname, input_password, input_confirmPassword, input_gender, input_birthdate, input_phone, input_email, input_referralCode;

    private String DeviceID, Device_Brand, Device_Model;
    private String phoneSpec_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // gather phone spec
        try{
            // Device info that can't be read falls back to empty strings; the resulting JSON is
            // sent as the PhoneSpec header.
            DeviceID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        }
        catch (Exception e)
        {
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }
        JSONObject phoneSpecObject = new JSONObject();
        try {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand", Device_Brand);
            phoneSpecObject.put("Model", Device_Model);
            phoneSpecObject.put("Channel", "android");
            phoneSpec_URL = phoneSpecObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The base URL comes from the DataStorage application object and is prefixed once for each
        // activity instance.
        String baseURL = ((DataStorage)getApplication()).usedURL;
        accessURL = baseURL + accessURL;
        url_RedeemCode = baseURL + url_RedeemCode;

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_Register);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        textView_birthDate = (EditText)findViewById(R.id.registration_birthDate);
        textView_birthMonth =(EditText)findViewById(R.id.registration_birthMonth);
        textView_birthYear =(EditText)findViewById(R.id.registration_birthYear);
        editText_Email = (EditText)findViewById(R.id.registration_email);
        editText_Name = (EditText)findViewById(R.id.registration_fullname);
        editText_Password = (EditText)findViewById(R.id.registration_password);
        editText_Phone = (EditText)findViewById(R.id.registration_phonenum);
        radioGroup_gender = (RadioGroup)findViewById(R.id.registration_gender);
        editText_ConfirmPassword = (EditText)findViewById(R.id.registration_confirmPassword);
        editText_Referral = (EditText)findViewById(R.id.registration_referralCode);
        if (editText_Referral!=null){
            // The referral code is turned to upper case as it is typed.
            editText_Referral.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        }
        datePickerFragment = new DatePickerFragment();
        // The picker is given this activity so it can report the chosen date back.
        datePickerFragment.SetCaller(this);

        setTitle("Create a new account");
        alert = new GenericAlert(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Chain together various setter methods to set the dialog characteristics
        builder.setMessage("Registration completed, please continue").setTitle("Success!");
        // Back presses and outside taps can't dismiss it, so the only way out is OK, which
        // continues to login.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ContinueRegistration();
            }
        });
        // Get the AlertDialog from create()
        popup = builder.create();
    }

    private void ContinueRegistration(){
        // this directly to login activity
        Intent newIntent = new Intent(this, LoginActivity.class);
        startActivity(newIntent);
        // Finishing removes registration from the back stack, so back from login doesn't return
        // here.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // Up and back both start MainActivity and finish this screen instead of popping
                // the back stack.
                Intent newIntent = new Intent(this, MainActivity.class);
                startActivity(newIntent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same route as the toolbar's up arrow.
        Intent newIntent = new Intent(this, MainActivity.class);
        startActivity(newIntent);
        finish();
    }

    public void showDatePickerDialog(View v) {
        // Opens the date picker fragment; the chosen date comes back through SetBirthDate.
        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    public void HandleRegisterButton(View view) {
        // Checks run in order, and the first failure shows its own alert and stops: email pattern,
        // non-empty name, password of at least 7 characters, matching confirmation, then a gender
        // choice. Each pass adds one to validCount, so 5 means all passed; phone, birth date and
        // referral code are optional and unchecked.
        int validCount = 0;

        // check email
        input_email = editText_Email.getText().toString();
        boolean emailValid = isEmailValid(input_email);
        if (emailValid) {
            validCount++;

            // check full name
            input_fullname = editText_Name.getText().toString();
            if (!input_fullname.isEmpty()) {
                validCount++;

                // check password length
                input_password = editText_Password.getText().toString();
                // Example: a 6-character password fails here, and a 7-character one passes.
                if (input_password.length()>=7) {
                    validCount++;

                    // check confirm password
                    input_confirmPassword = editText_ConfirmPassword.getText().toString();
                    if (input_password.equals(input_confirmPassword)) {
                        validCount++;

                        // get phone - no validation needed

                        input_phone = editText_Phone.getText().toString();

                        // get birthdate
                        input_birthdate = "";
                        String yearComponent = textView_birthYear.getText().toString();
                        String monthComponent = textView_birthMonth.getText().toString();
                        String dateComponent = textView_birthDate.getText().toString();
                        // The birth date is sent as year-month-day joined by dashes, so fields
                        // 1990, 05 and 12 give 1990-05-12; if any part is empty, an empty string
                        // is sent.
                        if (!yearComponent.isEmpty() && !monthComponent.isEmpty() && !dateComponent.isEmpty()) {
                            input_birthdate = yearComponent + "-" + monthComponent + "-" + dateComponent;
                        }
                        else { input_birthdate = ""; }

                        // get gender
                        input_gender = "";
                        int selectedID = radioGroup_gender.getCheckedRadioButtonId();
                        // getCheckedRadioButtonId returns -1 when nothing is checked, so this
                        // branch needs a selection.
                        if (selectedID>0){
                            // Only the male and female buttons count; any other checked ID leaves
                            // validCount at 4 and leads to the recheck alert below.
                            switch (selectedID){
                                case R.id.registration_gender_male : input_gender = "Male"; validCount++; break;
                                case R.id.registration_female : input_gender = "Female"; validCount++; break;
                            }

                            // get referral code
                            input_referralCode = editText_Referral.getText().toString();

                            if (validCount<5){
                                alert.DisplayAlert("Please recheck your entry", "Sorry");
                            }
                            else {
                                // "Please wait" stays up until DetermineRegistrationStatus shows a
                                // result alert or dismisses it.
                                alert.ShowAlertOnly("Please wait");
                                CreateRegisterRequest();
                            }
                        }
                        else { alert.DisplayAlert("Please select a gender", "Sorry"); }
                    }
                    else { alert.DisplayAlert("Password doesn't match, please recheck your input", "Sorry"); }
                }
                else { alert.DisplayAlert("Password is too short, please enter at least 7 characters", "Sorry"); }
            }
            else { alert.DisplayAlert("Please enter your full name", "Sorry"); }
        }
        else {
            alert.DisplayAlert("The email you entered is not valid", "Sorry");
        }
    }

    private boolean isEmailValid(CharSequence target) {
        // Uses the platform's email pattern, which has to match the whole input.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Builds the body from a fixed clientID and the form values; the request is sent only if the
     * JSON builds.
     */
    private void CreateRegisterRequest() {
        requestObject = new JSONObject();
        try {
            requestObject.put("clientID", "12345678");
            requestObject.put("Email", input_email);
            requestObject.put("Name", input_fullname);
            requestObject.put("Gender", input_gender);
            requestObject.put("Birthdate", input_birthdate);
            requestObject.put("Phone", input_phone);
            requestObject.put("Password", input_password);
            requestObject.put("PromoCode", input_referralCode);

            // send request to server
            new SendRegisterRequest().execute("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A 503 gives the maintenance message, and an empty body, which any non-200 status or I/O
     * failure yields, gives the generic error. Otherwise the reply must hold a boolean Status:
     * false shows the server's Message, and true dismisses "Please wait" and shows the success
     * dialog. Missing keys fall through to the generic error.
     */
    private void DetermineRegistrationStatus(String s){
        if (responseCode == 503){
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if(s.isEmpty()){
            alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
        }
        else {
            try {
                JSONObject mainObject = new JSONObject(s);
                boolean registrationStat = mainObject.getBoolean("Status");

                if (!registrationStat){
                    // get the error message and display
                    String message = mainObject.getString("Message");
                    alert.DisplayAlert(message, "Sorry");
                }
                else {
                    alert.Dismiss();
                    popup.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * Posts requestObject to accessURL with a JSON content type and the PhoneSpec header and no
     * Authorization header; returns the body of a 200 reply, otherwise an empty string.
     */
    private class SendRegisterRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(accessURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                // Both timeouts are 100000 ms, that is 100 seconds each.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                String stringInput = requestObject.toString();
                out.write(stringInput);
                // Closing the writer finishes the body before the status is requested.
                out.close();

                int HttpResult = 0;
                HttpResult = httpURLConnection.getResponseCode();
                // Saved before the body is read so the UI side can detect a 503.
                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    // Lines are re-joined with trailing newlines; the JSON parser ignores that
                    // extra whitespace.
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

            // onPostExecute runs on the UI thread, so alerts and the dialog can be shown from
            // there.
            DetermineRegistrationStatus(s);
        }
    }

    /**
     * Takes the date as year-month-day text split on "-" and needs at least three parts; for
     * example, 2000-01-31 fills day 31, month 01 and year 2000. The text and the raw Date are both
     * kept.
     */
    public void SetBirthDate(String date, Date rawDate) {
        String[] dateComponent = date.split("-");
        textView_birthDate.setText(dateComponent[2]);
        textView_birthMonth.setText(dateComponent[1]);
        textView_birthYear.setText(dateComponent[0]);
        formattedDate = date;
        this.rawDate = rawDate;
    }

    private class SendCheckRedeemCodeRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

}

/*
 * Shows the signed-in user's car profiles in a list and lets the user add, edit and delete them
 * through popup dialogs backed by a remote API. onCreate finds the views, prefixes the API paths
 * with the application's base URL and fetches page 1. Each Create* method fills the shared
 * requestObject (or usedURL for delete) and starts an AsyncTask. That task sends an HTTP request
 * on a pool thread and passes the body text to a Handle* method on the UI thread. After a
 * successful add, edit or delete, the handler clears carProfiles and fetches the whole list again,
 * which rebuilds the adapter and updates the profiles kept in DataStorage.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.CarProfileAdapter;
import com.melleren.mainful.ObjectData.CarProfile;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarProfileActivity extends AppCompatActivity {

    // UI variable
    private ListView list_CarProfiles;
    /**
     * Hidden while the add or edit popup is open and shown again by each button that closes one of
     * them.
     */
    private FloatingActionButton button_addCar;
    /**
     * Made visible only when the server answers successfully with an empty Data array; the list is
     * hidden in that case and shown otherwise.
     */
    private TextView view_noCarAlert;

    // Generic Alert
    private GenericAlert alert;

    // url variable
    private String usedURL;
    /**
     * These four start as relative paths; GetTransactionData prepends the base URL once per
     * activity instance, so calling it a second time would prefix them twice.
     */
    private String url_getCarProfile = "api/UserCarProfile/Get";
    private String url_createNewCar = "api/UserCarProfile/Create";
    private String url_updateCarProfile = "api/UserCarProfile/Update";
    /**
     * Ends in "?id=" so CreateDeleteCarProfileRequest can append the numeric ID, e.g. ID 42 gives
     * base + "api/UserCarProfile/Delete?id=42".
     */
    private String url_deleteCarProfile = "api/UserCarProfile/Delete?id=";

    // Adapter varaible
    private CarProfileAdapter listAdapter;

    // JSON request and response variable
    private JSONObject requestObject;

    // Data storage variable
    private String accessToken, phoneSpec;
    /**
     * HandleGetCarProfileResult appends to this list rather than replacing it, so every caller
     * that fetches again must first assign a fresh empty list. The same reference is handed to the
     * adapter and stored in DataStorage.carProfiles.
     */
    ArrayList<CarProfile> carProfiles;

    // Standart variable
    private AlertDialog popup_editCarProfile;

    /**
     * Order matters: GetViews creates the alert and list views, and GetTransactionData builds the
     * full URLs, before CreateGetCarRequest uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_profile);

        GetViews();
        GetTransactionData();

        // initialize array of CarProfile
        carProfiles = new ArrayList<>();

        // send request car profile
        CreateGetCarRequest();

    }

    // for getting the view in this layout
    private void GetViews(){

        // initialize toolbar.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_carProfile);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the Up arrow is enabled only when a bar exists;
        // onOptionsItemSelected handles that arrow.
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // set title for this page
        setTitle(R.string.Title_CarProfile);

        // get views.
        list_CarProfiles = (ListView)findViewById(R.id.carProfile_carList);
        button_addCar = (FloatingActionButton)findViewById(R.id.carProfile_PlusButton);
        view_noCarAlert = (TextView)findViewById(R.id.carProfile_noCarAlert);

        // initialize Generic Alert
        alert = new GenericAlert(this);
    }

    // for getting urls, token and phone spec from the application storage
    private void GetTransactionData(){
        // The base URL, token and phone spec all come from the DataStorage application object, so
        // the cast requires that class to be the app's Application.
        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        url_getCarProfile = baseUrl + url_getCarProfile;
        url_createNewCar = baseUrl + url_createNewCar;
        url_updateCarProfile = baseUrl + url_updateCarProfile;
        url_deleteCarProfile = baseUrl + url_deleteCarProfile;
        // May be null or empty; the request tasks then omit the Authorization header instead of
        // sending "Bearer null".
        accessToken = ((DataStorage)getApplication()).GetToken();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;
    }

    // for Car Profile Request
    private void CreateGetCarRequest(){
        // This wait alert stays up until a handler dismisses it on success or replaces it with an
        // error message.
        alert.ShowAlertOnly("Please wait");

        // requestObject is a single shared field that the task reads when it runs, so it must be
        // assigned before the task starts. Only page 1 is ever requested here.
        requestObject = new JSONObject();
        try{
            requestObject.put("Page", 1);
            // The empty string argument is ignored by doInBackground; all inputs come from the
            // activity's fields.
            new SendGetCarProfileRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch(JSONException e){
            // If building the JSON fails, no request is sent and the wait alert stays on screen.
            e.printStackTrace();
        }
    }

    // for car profile add new car
    private void CreateAddNewCarRequest(String plateNumber, String carModel, String desc){
        alert.ShowAlertOnly("Please wait");

        // Field names must match the server's JSON contract: PlateNumber, CarModel and
        // AdditionalInfo.
        requestObject = new JSONObject();
        try{
            requestObject.put("PlateNumber", plateNumber);
            requestObject.put("CarModel", carModel);
            requestObject.put("AdditionalInfo", desc);
            new SendCreateNewCarRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    // for car profile edit car
    private void CreateSaveCarData(int selectedID, String plateNumber, String carModel, String desc){
        alert.ShowAlertOnly("Please wait");

        requestObject = new JSONObject();
        try{
            // ID identifies the profile to update; the other three fields carry the same names as
            // in the create body.
            requestObject.put("ID", selectedID);
            requestObject.put("PlateNumber", plateNumber);
            requestObject.put("CarModel", carModel);
            requestObject.put("AdditionalInfo", desc);
            new SendEditCarRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    // for car profile delete car
    private void CreateDeleteCarProfileRequest(int carID){
        // Delete sends its parameter in the query string rather than a JSON body, so it uses
        // usedURL instead of requestObject. Unlike the other requests, no wait alert is shown.
        usedURL = url_deleteCarProfile + carID;
        new SendDeleteCarProfileRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    // for car profile Request
    private class SendGetCarProfileRequest extends AsyncTask<String, Void, String>{

        // variable
        HttpURLConnection httpURLConnection;
        /**
         * Stays "" when the status is not 200 or an IOException occurs; the handler reads that as
         * a connection problem.
         */
        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try{
                // connect to the given url.
                URL url = new URL(url_getCarProfile);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                // Both timeouts are in milliseconds, so each is 100 seconds.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                // The Authorization header is sent only when a non-empty token is present.
                if(accessToken != null && !accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                // PhoneSpec is sent on every request, even when no token is present.
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                // setDoOutput(true) is needed before getOutputStream can be used to write the JSON
                // body.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.connect();

                // write json object to the request body
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                // Serializes requestObject on the background thread at this moment, so whichever
                // object was last assigned is sent.
                out.write(requestObject.toString());
                out.close();

                // get server response
                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String responseLine = null;
                    while((responseLine = br.readLine()) != null){
                        // Each line is re-terminated with "\n"; the JSON parser ignores that
                        // whitespace.
                        sb.append(responseLine + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
            // Never null: either the body text or "".
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the UI thread, so the handler can safely update views and
            // dialogs.
            HandleGetCarProfileResult(s);
        }
    } // end of class get car profile

    // for car profile add new car
    private class SendCreateNewCarRequest extends AsyncTask<String, Void, String>{

        // variable
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try{
                // connect to the given url.
                URL url = new URL(url_createNewCar);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(accessToken != null && !accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.connect();

                // write json object to the request body
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                // get server response
                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String responseLine = null;
                    while((responseLine = br.readLine()) != null){
                        sb.append(responseLine + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleCreateNewCarResult(s);
        }
    } // end of class create new car

    // for car profile editing car profile
    private class SendEditCarRequest extends AsyncTask<String, Void, String>{

        // variable
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try{
                // connect to the given url.
                URL url = new URL(url_updateCarProfile);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(accessToken != null && !accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.connect();

                // write json object to the request body
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                // get server response
                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String responseLine = null;
                    while((responseLine = br.readLine()) != null){
                        sb.append(responseLine + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleEditCarResult(s);
        }
    } // end of class edit car request

    // for car profile delete car profile
    private class SendDeleteCarProfileRequest extends AsyncTask<String, Void, String>{

        // variable
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();
            try{
                // connect to the given url.
                URL url = new URL(usedURL);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                // A GET with no body, so setDoOutput is not called and nothing is written before
                // the response code is read.
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(accessToken != null && !accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);
                httpURLConnection.connect();

                // get server response
                if(httpURLConnection.getResponseCode() == 200){
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String responseLine = null;
                    while((responseLine = br.readLine()) != null){
                        sb.append(responseLine + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }
            catch(IOException e){
                e.printStackTrace();
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            HandleDeleteCarResult(s);
        }
    } // end of class delete car request

    private void HandleGetCarProfileResult(String response){
        // Rejects null, "" and the literal text "null"; anything else is parsed as a JSON object.
        if(response != null && !response.isEmpty() && !response.equals("null")){
            try{
                JSONObject responseObject = new JSONObject(response);
                // A missing or non-boolean Status throws JSONException. In this handler the catch
                // only prints it, so the wait alert is not replaced.
                boolean status = responseObject.getBoolean("Status");
                if(!status){
                    // A false Status also clears the shared profile list in DataStorage so other
                    // screens see no profiles.
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                    ((DataStorage)getApplication()).carProfiles = null;
                }
                else{
                    // Dismissed only on success, because the failure branches replace the wait
                    // alert with DisplayAlert.
                    alert.Dismiss();
                    JSONArray dataArray = responseObject.getJSONArray("Data");

                    // check if there no profile
                    if(dataArray.length() == 0){
                        view_noCarAlert.setVisibility(View.VISIBLE);
                        list_CarProfiles.setVisibility(View.GONE);
                        ((DataStorage)getApplication()).carProfiles = null;
                    }
                    else {
                        view_noCarAlert.setVisibility(View.GONE);
                        list_CarProfiles.setVisibility(View.VISIBLE);

                        // get data from json
                        for (int i = 0; i < dataArray.length(); i++) {
                            CarProfile newCar = new CarProfile();
                            newCar.ExtractData(dataArray.getJSONObject(i));
                            carProfiles.add(newCar);
                        }
                        ((DataStorage)getApplication()).carProfiles = carProfiles;

                        // display data to the list.
                        listAdapter = new CarProfileAdapter(CarProfileActivity.this, carProfiles);
                        // A new adapter is built on every successful fetch instead of notifying
                        // the old one.
                        list_CarProfiles.setAdapter(listAdapter);
                    }
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        else{
            // Reached when the task returned "" after a non-200 status or an IOException.
            alert.DisplayAlert("Please check your internet connection", "Sorry");
            ((DataStorage)getApplication()).carProfiles = null;
        }
    }

    private void HandleCreateNewCarResult(String response){
        if(response != null && !response.isEmpty() && !response.equals("null")){
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if(!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else{
                    // Resetting the list before CreateGetCarRequest keeps the append loop in
                    // HandleGetCarProfileResult from duplicating entries.
                    carProfiles = new ArrayList<>();
                    CreateGetCarRequest();
                }
            }
            catch(JSONException e){
                e.printStackTrace();
                // Unlike the fetch handler, a JSON error here replaces the wait alert with an
                // error message.
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else{
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    // handling edit car profile
    private void HandleEditCarResult(String response){
        // Same refresh-on-success pattern as the create handler, applied to the edit response.
        if(response != null && !response.isEmpty() && !response.equals("")){
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if(!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else{
                    // The list is refetched instead of patching the single edited entry.
                    carProfiles = new ArrayList<>();
                    CreateGetCarRequest();
                }
            }
            catch(JSONException e){
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else{
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    // handling delete car profile
    private void HandleDeleteCarResult(String response){
        // Delete is confirmed the same way: a true Status triggers a full refetch.
        if(response != null && !response.isEmpty() && !response.equals("null")){
            try{
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if(!status){
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else{
                    carProfiles = new ArrayList<>();
                    CreateGetCarRequest();
                }
            }
            catch(JSONException e){
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else{
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    // Event handling
    public void AddNewCar(View view){

        // button add car not showing when popup add window is open.
        button_addCar.setVisibility(View.GONE);

        // create popup add new car.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The add and edit popups share one layout; add mode hides the delete button and keeps the
        // layout's default title and OK text.
        View popUpView = getLayoutInflater().inflate(R.layout.popup_car_profile_edit, null);

        // get view in popup.
        TextView view_Delete = (TextView)popUpView.findViewById(R.id.carProfilePopup_DeleteButton);
        TextView view_Cancel = (TextView)popUpView.findViewById(R.id.carProfilePopup_cancelButton);
        TextView view_Ok = (TextView)popUpView.findViewById(R.id.carProfilePopup_okButton);
        final EditText form_plateNumber = (EditText)popUpView.findViewById(R.id.carProfilePopup_plateForm);
        final EditText form_carModel = (EditText)popUpView.findViewById(R.id.carProfilePopup_carModel);
        final EditText form_additionalInfo = (EditText)popUpView.findViewById(R.id.carProfilePopup_additionalInfo);

        // attach view to the dialog.
        builder.setView(popUpView);
        // Not cancelable, so only the Cancel and OK buttons close it, and both restore the add
        // button.
        builder.setCancelable(false);
        view_Delete.setVisibility(View.GONE);
        final AlertDialog popup = builder.create();

        // event handler for cancel add car
        view_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                button_addCar.setVisibility(View.VISIBLE);
            }
        });

        // event handler for ok add car
        view_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get user input
                String input_PlateNumber = form_plateNumber.getText().toString();
                // The values are read as entered; empty fields are sent as empty strings with no
                // check here.
                String input_CarModel = form_carModel.getText().toString();
                String input_Description = form_additionalInfo.getText().toString();

                // send request to server.
                CreateAddNewCarRequest(input_PlateNumber, input_CarModel, input_Description);

                // dismiss pop up
                popup.dismiss();
                // The popup closes right after the request starts, without waiting for the
                // server's reply.
                button_addCar.setVisibility(View.VISIBLE);
            }
        });

        // show the popup
        popup.show();
    }

    // Show edit car profile
    public void ShowEditWindow(int index){
        // get selected car profile
        final CarProfile selectedCarProfile = (CarProfile)listAdapter.getItem(index);

        // button add car not showing when popup edit window is open.
        button_addCar.setVisibility(View.GONE);

        // create popup edit car.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The layout is inflated without a parent, and the edit popup fills it with the selected
        // profile's current values.
        View popUpView = getLayoutInflater().inflate(R.layout.popup_car_profile_edit, null);

        // get view in popup.
        TextView view_header = (TextView)popUpView.findViewById(R.id.carProfilePopup_Title);
        TextView view_Delete = (TextView)popUpView.findViewById(R.id.carProfilePopup_DeleteButton);
        TextView view_Cancel = (TextView)popUpView.findViewById(R.id.carProfilePopup_cancelButton);
        TextView view_Ok = (TextView)popUpView.findViewById(R.id.carProfilePopup_okButton);
        final EditText form_plateNumber = (EditText)popUpView.findViewById(R.id.carProfilePopup_plateForm);
        final EditText form_carModel = (EditText)popUpView.findViewById(R.id.carProfilePopup_carModel);
        final EditText form_additionalInfo = (EditText)popUpView.findViewById(R.id.carProfilePopup_additionalInfo);

        // set the data in popup
        form_plateNumber.setText(selectedCarProfile.PlateNumber);
        // Fields are prefilled from the CarProfile fetched from the adapter by list index.
        form_carModel.setText(selectedCarProfile.CarModel);
        form_additionalInfo.setText(selectedCarProfile.Description);
        view_header.setText(R.string.carProfile_editHeader);
        view_Ok.setText(R.string.value_done);

        // attach view to the dialog.
        builder.setView(popUpView);
        builder.setCancelable(false);
        final AlertDialog popup = builder.create();
        // Kept in a field so ShowDeleteConfirmationPopup can check that this popup is still open
        // and dismiss it.
        popup_editCarProfile = popup;

        // event handler for cancel edit car
        view_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                // Cleared on close so the delete confirmation sees no open edit popup.
                popup_editCarProfile = null;
                button_addCar.setVisibility(View.VISIBLE);
            }
        });

        // event handler for ok edit car
        view_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get user input
                String input_PlateNumber = form_plateNumber.getText().toString();
                String input_CarModel = form_carModel.getText().toString();
                String input_Description = form_additionalInfo.getText().toString();

                // send request to server.
                CreateSaveCarData(selectedCarProfile.ID, input_PlateNumber, input_CarModel, input_Description);

                // dismiss pop up
                popup.dismiss();
                // The update request reuses the selected profile's ID, captured when the popup
                // opened.
                popup_editCarProfile = null;
                button_addCar.setVisibility(View.VISIBLE);
            }
        });

        // event handler for delete car profile
        view_Delete.setOnClickListener(new View.OnClickListener() {
            // Opens a second confirmation dialog above the edit popup; the delete request is sent
            // only from there.
            @Override
            public void onClick(View view) {
                // show confirmation delete.
                ShowDeleteConfirmationPopup(selectedCarProfile.ID);
            }
        });

        // show the popup
        popup.show();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        // The home item is the toolbar's Up arrow enabled in GetViews; it finishes the activity,
        // and super is still called.
        switch(menuItem.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    // show confirmation delete car
    private void ShowDeleteConfirmationPopup(final int carProfileID){
        // Creates a separate Yes/No dialog on top of the edit popup.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // event handler for yes
        builder.setMessage(R.string.value_areYouSure);
        builder.setPositiveButton(R.string.value_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // close the edit popup and send the delete request
                if(popup_editCarProfile != null && popup_editCarProfile.isShowing()){
                    // The delete request is sent only while the edit popup is still open; if it is
                    // already closed, Yes does nothing.
                    popup_editCarProfile.dismiss();
                    // The deleted profile's ID is passed in by the caller, captured when the edit
                    // popup was opened.
                    CreateDeleteCarProfileRequest(carProfileID);
                    button_addCar.setVisibility(View.VISIBLE);
                }
            }
        });

        // event handler for no
        builder.setNegativeButton(R.string.value_no, new DialogInterface.OnClickListener() {
            // No does nothing besides closing this dialog, so the edit popup stays open.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        final AlertDialog popup = builder.create();
        popup.show();
    }

    // fill the list with dummy data
    private void CreateDummyData(){
        // create temporary data
        ArrayList<CarProfile> carProfiles = new ArrayList<>();
        // Builds 10 placeholder profiles in a local list that shadows the field, so neither the
        // carProfiles field nor DataStorage is changed; only the adapter is replaced.
        for(int i = 0; i < 10; i++){
            CarProfile newProfile = new CarProfile();
            newProfile.CreateDummyData();
            carProfiles.add(newProfile);
        }

        // display data to the list.
        listAdapter = new CarProfileAdapter(this, carProfiles);
        list_CarProfiles.setAdapter(listAdapter);
    }
}

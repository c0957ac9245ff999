/*
 * Lets the user pick a city and returns the choice to the calling activity as a "SelectedCity"
 * extra, then finishes. On creation it shows the previously selected city from the
 * application-wide DataStorage, builds the city URL from the stored base URL and starts a
 * background GET request. The response's "Data" array fills both the displayed list and a full
 * copy that searches filter against. A list tap, the Global option or the My Location option each
 * set RESULT_OK with the chosen value before closing.
 */
package com.melleren.mainful;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.LocationSelectorAdapter;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.SupportView.GenericAlert;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationChooserActivity extends AppCompatActivity{
    private ListView listView_cities;
    private TextView view_previousLocation;
    private EditText view_SearchField;
    private ImageView button_Clear;
    private ImageView button_Search;
    private LocationSelectorAdapter listAdapter;
    private GenericAlert alert;


    /**
     * list_cities backs the adapter and is indexed by list taps; originalCityList keeps the full
     * server list so each search and each clear starts from every city.
     */
    private ArrayList<String> list_cities = new ArrayList<>();
    private ArrayList<String> originalCityList = new ArrayList<>();
    /**
     * Holds only a relative path until onCreate prefixes the base URL.
     */
    private String url_getCity = "api/City";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_chooser);
        this.setTitle("Choose Location");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eventList);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView_cities = (ListView)findViewById(R.id.searchLocation_CityList);
        view_previousLocation = (TextView)findViewById(R.id.searchLocation_previous);
        view_SearchField = (EditText)findViewById(R.id.searchLocation_searchField);
        alert = new GenericAlert(this);
        button_Search = (ImageView) findViewById(R.id.searchLocation_button_search);
        button_Clear = (ImageView) findViewById(R.id.searchLocation_button_clear);
        String prevLocValue = ((DataStorage)this.getApplication()).selectedUserCity;
        // An empty stored city is shown as "Global", so the label never reads "Previously - " with
        // nothing after it.
        if (prevLocValue.isEmpty())
            prevLocValue = "Global";
        String prevLoc = "Previously - "+prevLocValue;

        view_previousLocation.setText(prevLoc);

        view_SearchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Checking ACTION_DOWN means one Enter press runs one search, not one each for key
                // down and key up.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    HandleLocationSearch();
                    handled = true;
                }
                return handled;
            }
        });

        String baseURL = ((DataStorage)this.getApplication()).usedURL;

        // This must happen before the request starts on the next line, because the background task
        // reads url_getCity directly.
        url_getCity = baseURL+url_getCity;



        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // waiting in the serial queue; the empty string argument is not read.
        new SendGetCityRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Expects an object such as {"Data":["Oslo","Bergen"]}, which adds two entries to each list.
     * If parsing throws, no adapter is set, so searching does nothing.
     */
    private void ProcessLocationData(String response){
        try {
            JSONObject ServerData = new JSONObject(response);
            JSONArray dataArray = ServerData.getJSONArray("Data");
            list_cities = new ArrayList<>();
            for (int i = 0; i < dataArray.length(); i++) {
                list_cities.add(dataArray.getString(i));
                originalCityList.add(dataArray.getString(i));
            }

            listAdapter = new LocationSelectorAdapter(this, list_cities);
            listView_cities.setAdapter(listAdapter);
            // The click listener is attached only once data exists, so a tap always has a city to
            // index.
            listView_cities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HandleListItemClick(position);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        switch (menuItem.getItemId()){
            // The up arrow enabled in onCreate closes the screen without setResult, so the caller
            // gets the default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }



    /**
     * doInBackground runs the request off the UI thread, and onPostExecute runs on the UI thread,
     * where it may touch views and show alerts.
     */
    private class SendGetCityRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection("", "");
            return networkConnection.SendGetRequest(url_getCity , "");
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The literal "Maintenance" response shows an alert instead of being parsed as JSON.
            if (response.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else
                ProcessLocationData(response);
        }
    }

    /**
     * position comes from the ListView and is read from list_cities, the same list the adapter was
     * built with.
     */
    private void HandleListItemClick(int index){
        Intent dataIntent = new Intent();
        dataIntent.putExtra("SelectedCity", list_cities.get(index));
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }

    public void HandleGlobalClick(View view){
        Intent dataIntent = new Intent();
        dataIntent.putExtra("SelectedCity", "Global");
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }

    /**
     * "MyLoc" is a fixed marker string, not a city name, which the caller receives in the same
     * extra.
     */
    public void HandleMyLocationClick(View view){
        Intent dataIntent = new Intent();
        dataIntent.putExtra("SelectedCity", "MyLoc");
        setResult(Activity.RESULT_OK, dataIntent);
        finish();
    }


    private void HandleLocationSearch(){
        String searchQuery = view_SearchField.getText().toString();
        // Before the city list has arrived there is no adapter, and nothing to search yet.
        if (!searchQuery.isEmpty() && listAdapter != null){
            // Filtering against originalCityList, not the current results, means a new query is
            // never narrowed by the previous one.
            listAdapter.SearchData(originalCityList, searchQuery);
            if (listAdapter.getCount() <= 0){
                alert.DisplayAlert("No matching cities were found", "Sorry");
            }

            // Swaps the search icon for the clear icon so the next tap can undo the filter.
            button_Search.setVisibility(View.GONE);
            button_Clear.setVisibility(View.VISIBLE);


            // Hides the soft keyboard so the filtered results are visible; this needs a focused
            // view for its window token.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(LocationChooserActivity.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void HandleSearchClick(View view){
        HandleLocationSearch();
    }

    public void HandleClearSearch(View view){
        // Clearing takes two taps: the first empties the text field, and a tap with the field
        // already empty restores the full list and swaps the icons back.
        if (view_SearchField.getText().toString().isEmpty()){
            listAdapter.ShowOriginalData(originalCityList);
            button_Clear.setVisibility(View.GONE);
            button_Search.setVisibility(View.VISIBLE);
        }
        else {
            view_SearchField.setText("");
        }
    }


}

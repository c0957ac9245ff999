/*
 * Shows the events held at one place, fetched by POSTing a JSON filter to a server endpoint.
 * onCreate gathers device details into a PhoneSpec header and reads the base URL, token and place
 * from the application object and intent extras, then starts the first request; a swipe-to-refresh
 * repeats the same request. The background task stores the HTTP status in the shared responseCode
 * field and hands the body to ProcessEventByLocData on the UI thread, which keeps only events with
 * a location named like the place and builds a fresh adapter. events and rawEventList are filled
 * together, so a tapped row's position indexes both the parsed event and its raw JSON.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomAdapter.EventListAdapter;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.SupportView.GenericAlert;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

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

public class EventListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shown as "Please wait" while a request runs, dismissed after a successful load and on pause.
     */
    private GenericAlert alert;
    private ListView listView;
    private ProgressBar loadingMark;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button retryButton;
    /**
     * Parallel to rawEventList: index i of both lists is the same event, since both are cleared
     * and appended in the same loop.
     */
    private ArrayList<Event> events = new ArrayList<Event>();
    private ArrayList<String> rawEventList = new ArrayList<String>();
    private EventListAdapter listAdapter;
    private String accessToken;
    private String lastLoginDate;
    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;
    private String phoneSpec_URL;

    /**
     * Relative path until onCreate prepends the application's base URL; the full URL is reused by
     * every request and handed to the adapter.
     */
    private String accessURL = "api/Event/GetByPlaces";
    private JSONObject requestObject;
    private int placeID;
    private String placeName;
    private String rawVenue;
    /**
     * Written on the background thread in doInBackground and read on the UI thread in
     * ProcessEventByLocData after onPostExecute.
     */
    private int responseCode;
    /**
     * Filter array of the latest request, passed to the adapter together with accessURL.
     */
    private JSONArray customFilter;

    private boolean active_nearby = true;
    private boolean active_expiring = true;
    private boolean active_onGoing = true;

    /**
     * Wraps listAdapter with a swing-in animation; replaced on each successful load.
     */
    public SwingBottomInAnimationAdapter viewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_event_list);

        //Get Specs
        try
        {
            // If any lookup throws, all three values fall back to empty strings so the PhoneSpec
            // JSON can still be built.
            DeviceID = android.provider.Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        } catch (Exception e)
        {
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }

        //Create phoneSpec string in advance
        JSONObject phoneSpecObject = new JSONObject();
        // Built once and sent as the PhoneSpec header on every request; if a put throws,
        // phoneSpec_URL stays null.
        try
        {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand", Device_Brand);
            phoneSpecObject.put("Model", Device_Model);
            phoneSpecObject.put("Channel", "android");

            phoneSpec_URL = phoneSpecObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Assign and watch toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eventList);
        setSupportActionBar(toolbar);

        //Display arrow back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The cast requires the application object to be a DataStorage, otherwise a
        // ClassCastException is thrown.
        String baseURL = ((DataStorage)this.getApplication()).usedURL;
        accessURL = baseURL + accessURL;
        alert = new GenericAlert(this);
        accessToken = ((DataStorage)this.getApplication()).GetToken();
        lastLoginDate = ((DataStorage)this.getApplication()).LastLoginDate;
        listView = (ListView) findViewById(R.id.listView_eventList);
        loadingMark = (ProgressBar) findViewById(R.id.eventFragment_loading);
        if(loadingMark != null)
        {
            loadingMark.setVisibility(View.GONE);
        }
        retryButton = (Button) findViewById(R.id.fragment_retryButton);
        if(retryButton != null)
        {
            retryButton.setVisibility(View.GONE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.eventList_SwipeRefreshLayout);
        if(swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        //Retrieve parameters from intent
        Bundle res = getIntent().getExtras();
        // The request only starts when the intent carries extras; Bundle.getInt gives 0 if
        // "placeID" is absent.
        if(res != null)
        {
            placeID = res.getInt("placeID");
            placeName = res.getString("placeName");
            setTitle(placeName);
            //First access to data
            CreateGetEventRequest();
        }

        // Attaching the listener after starting the request still comes first, since onPostExecute
        // is posted to the main thread and cannot run before onCreate returns.
        AddListenerToList();

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TriggerRetry();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //Back button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void AddListenerToList()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenEventDetailPage(view, position);
            }
        });
    }

    private void CreateGetEventRequest()
    {
        // Shown before every request, including refreshes triggered by a swipe.
        alert.ShowAlertOnly("Please wait");
        requestObject = new JSONObject();
        try {
            // Only page 1 is requested here; the adapter later receives the same filter, URL and
            // TotalPages. For placeID 7 the body is
            // {"Page":1,"Filter":[{"Property":"PlaceID","Operator":"eq","Value":7}]}.
            requestObject.put("Page", 1);

            JSONObject filterObject = new JSONObject();
            filterObject.put("Property", "PlaceID");
            filterObject.put("Operator", "eq");
            filterObject.put("Value", placeID);

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);

            customFilter = filterArray;

            requestObject.put("Filter", filterArray);

            SendGetEventRequest requestTask = new SendGetEventRequest();
            // The string argument is ignored by doInBackground; execute runs it off the UI thread.
            requestTask.execute("");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class SendGetEventRequest extends AsyncTask<String, Void, String> {

        HttpURLConnection httpURLConnection;
        /**
         * Stays "" unless the status is 200, so every other outcome reaches ProcessEventByLocData
         * as an empty string.
         */
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try {

                // A request that fails before any status must not keep an earlier request's code.
                responseCode = 0;
                URL url = new URL(accessURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                // Both timeouts are in milliseconds, so 100 seconds each for connecting and
                // reading.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // The Authorization header is sent only when a non-empty token exists.
                if(accessToken != null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }

                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                //Connect
                httpURLConnection.connect();

                //Write
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                // Closing the writer finishes the request body before the status is read.
                out.write(requestObject.toString());
                out.close();

                // Blocks until the server answers; the status is copied to the shared field for
                // the UI thread.
                int HttpResult = httpURLConnection.getResponseCode();
                responseCode = HttpResult;
                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }

                    br.close();
                    serverResponse = "" + sb.toString();
                }

            } catch (IOException e) {
                // On an IOException the task still returns serverResponse, normally "", with
                // responseCode left at 0 or at the status already read.
                e.printStackTrace();
            }


            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread, so views and alerts can be updated from here.
            ProcessEventByLocData(s);
        }
    }

    private void ProcessEventByLocData(String response) {
        // Stops the refresh spinner for every outcome, including the first load that no swipe
        // started.
        swipeRefreshLayout.setRefreshing(false);
        // Only 503 gets its own message; any other non-200 status gives "", and new JSONObject("")
        // throws JSONException, so a 404 ends in the generic "Something is wrong" alert.
        if (responseCode == 503) {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        } else {
            try {
                JSONObject mainObject = new JSONObject(response);
                JSONArray dataArray = mainObject.getJSONArray("Data");
                // Data and MetaInfo.TotalPages are both read before the lists are cleared, so a
                // reply missing either key leaves the current list in place.
                int totalPage = mainObject.getJSONObject("MetaInfo").getInt("TotalPages");

                events.clear();
                rawEventList.clear();

                Event newEvent;
                String currentDataString;
                for (int i = 0; i < dataArray.length(); i++) {
                    currentDataString = dataArray.getString(i);
                    newEvent = new Event(true);
                    newEvent.ParseDataFromJSON(currentDataString, null, null);

                    // An event is kept if any of its locations has exactly the place's name; the
                    // break stops it being added twice when locations "A","B","A" all belong to
                    // place "A".
                    for (int j=0; j<newEvent.Locations.size(); j++)
                    {
                        if (placeName.equals(newEvent.Locations.get(j).PlaceName))
                        {
                            events.add(newEvent);
                            rawEventList.add(currentDataString);

                            break;
                        }
                    }
                }

                // A new adapter is built on every load; the String array has one null slot per
                // kept event.
                listAdapter = new EventListAdapter(this, new String[events.size()], events);
                listAdapter.customPlaceName = placeName;
                listAdapter.SetEventStrings(rawEventList);
                listAdapter.SetAlert(alert);
                listAdapter.SetAllowLoadData();
                listAdapter.totalPage = totalPage;
                listAdapter.AssignCustomFilter(customFilter, accessURL);
                listAdapter.AssignProgressBar(loadingMark);
                listAdapter.AssignRetryButton(retryButton);

                viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
                // The animation adapter needs the ListView before it is set as the list's adapter.
                viewAdapter.setAbsListView(listView);
                listView.setAdapter(viewAdapter);
                alert.Dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something is wrong, please try again later", "Sorry");

            }

        }
    }

    private void TriggerRetry()
    {
        // Relies on listAdapter having been built by an earlier successful load.
        listAdapter.RetryConnection();
    }

    private void CreateDummyData()
    {
        Event newEvent;
        // Adds ten generated events to events without adding matching entries to rawEventList.
        for (int i=0; i<10; i++)
        {
            newEvent = new Event(true);
            newEvent.CreateDummyData(i);
            events.add(newEvent);
        }

        listAdapter = new EventListAdapter(this, new String[events.size()], events);
        listView.setAdapter(listAdapter);
    }

    private void OpenEventDetailPage(View view, int index)
    {
        // The click position indexes both parallel lists; the view argument is not used.
        Intent newIntent = new Intent(this, EventDetailActivity.class);
        newIntent.putExtra("eventString", rawEventList.get(index));
        newIntent.putExtra("eventID", events.get(index).ID);
        newIntent.putExtra("locationName", placeName);
        startActivity(newIntent);
    }

    private void FilterButtonClicked(View button)
    {
        // Each case flips its flag and paints the button with the primary colour when active and
        // the inactive colour when off; nearby starts true, so its first click turns it off and
        // greys it.
        int buttonID = button.getId();
        switch (buttonID)
        {
            case R.id.filterButton_ongoing:
                // The ternary is a plain negation of the flag.
                active_onGoing = (active_onGoing) ? false : true;
                if (active_onGoing)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }
                break;
            case R.id.filterButton_expiring:
                active_expiring = (active_expiring) ? false : true;
                if (active_expiring)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }
                break;
            case R.id.filterButton_nearby:
                active_nearby = (active_nearby) ? false : true;
                if (active_nearby)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }
                break;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog from staying attached once the activity leaves the
        // foreground.
        alert.Dismiss();
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the full page-1 request and replaces the list and adapter.
        CreateGetEventRequest();
    }
}

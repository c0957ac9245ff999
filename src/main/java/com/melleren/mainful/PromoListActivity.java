/*
 * Shows the promotions of one place named by the launching Intent, fetched from the server as a
 * JSON POST and shown in an animated list. onCreate builds a PhoneSpec header value, prefixes the
 * endpoint with the app's base URL, reads the place and calls CreateGetPromoRequest;
 * swipe-to-refresh calls the same method again. SendGetPromoRequest posts requestObject off the UI
 * thread, leaves the HTTP status in responseCode and hands the body to ProcessData. ProcessData
 * refills promotions and rawPromoList side by side and wraps them in a new PromoListAdapter. A tap
 * uses its position as the index into both lists to open the detail screen.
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

import com.melleren.mainful.CustomAdapter.PromoListAdapter;
import com.melleren.mainful.ObjectData.Promotion;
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

public class PromoListActivity extends AppCompatActivity implements  SwipeRefreshLayout.OnRefreshListener{
    /**
     * Parsed promotions shown by the list, kept index-aligned with rawPromoList; ProcessData
     * clears and refills both together.
     */
    private ArrayList<Promotion> promotions = new ArrayList<Promotion>();
    /**
     * Raw JSON text of each promotion, at the same index as its parsed entry, passed unchanged to
     * the detail screen.
     */
    private ArrayList<String> rawPromoList = new ArrayList<String>();
    private PromoListAdapter listAdapter;
    private ListView listView;
    private GenericAlert alert;
    private ProgressBar loadingMark;
    private Button retryButton;

    private JSONObject requestObject;
    private JSONArray customFilter;
    private String accessToken, lastLoginDate;
    /**
     * Relative endpoint; onCreate prepends the application's base URL once, so afterwards this
     * holds the full address.
     */
    private String accessURL = "api/Promo/GetByPlaces";
    private String placeName;
    private int placeID;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * HTTP status of the latest request, written on the background thread and read by ProcessData;
     * it is 0 when no response arrived.
     */
    private int responseCode;

    private String DeviceID, Device_Brand, Device_Model;
    /**
     * JSON text holding device ID, brand, model and channel, sent as the PhoneSpec request header;
     * it stays null if building that JSON fails.
     */
    private String phoneSpec_URL;
    private String rawVenue;

    public SwingBottomInAnimationAdapter viewAdapter;

    /**
     * Filter toggles, all on at start, each flipped by FilterButtonClicked.
     */
    private boolean active_nearby = true, active_expiring = true, active_onGoing = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_list);

        // gather phone spec
        try{
            // If the secure setting can't be read, all three values fall back to empty strings, so
            // the header JSON below still builds.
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

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_promoList);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // DataStorage is the Application subclass that supplies the base URL, token and last login
        // date used by this screen.
        String baseURL = ((DataStorage)getApplication()).usedURL;
        accessURL = baseURL + accessURL;

        alert = new GenericAlert(this);
        accessToken = ((DataStorage)getApplication()).GetToken();
        lastLoginDate = ((DataStorage)getApplication()).LastLoginDate;

        listView = (ListView)findViewById(R.id.listView_promoList);
        loadingMark = (ProgressBar)findViewById(R.id.promoFragment_loading);
        // The progress bar and retry button start hidden; ProcessData later hands both to the
        // adapter.
        if (loadingMark!=null){ loadingMark.setVisibility(View.GONE); }
        retryButton = (Button)findViewById(R.id.fragment_retryButton);
        if (retryButton!=null){ retryButton.setVisibility(View.GONE); }
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.promoList_SwipeRefreshLayout);
        if (swipeRefreshLayout!=null) { swipeRefreshLayout.setOnRefreshListener(this); }

        Bundle res = getIntent().getExtras();
        // Without extras no request is sent and the list stays empty; otherwise the place ID
        // filters the request and the place name becomes the title and the place set on each
        // promotion.
        if (res!=null) {
            placeID= res.getInt("placeID");
            placeName = res.getString("placeName");

            setTitle(placeName);

            CreateGetPromoRequest();
        }
        AddListenerToList();

        // A retry tap is routed to the current adapter through TriggerRetry.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TriggerRetry();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            // The toolbar's up arrow only finishes this activity, returning to the screen beneath
            // it.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void AddListenerToList(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenPromoDetailPage(view, position);
            }
        });
    }

    /**
     * Shows a "Please wait" alert and builds the body; for placeID 7 it is
     * {"Page":1,"Filter":[{"Property":"PlaceID","Operator":"eq","Value":7}]}. The filter array is
     * also kept in customFilter for the adapter, and the task starts only if the JSON builds.
     */
    private void CreateGetPromoRequest() {
        alert.ShowAlertOnly("Please wait");

        requestObject = new JSONObject();
        try {
            requestObject.put("Page", 1);

            JSONObject filterObject = new JSONObject();
            filterObject.put("Property", "PlaceID");
            filterObject.put("Operator", "eq");
            filterObject.put("Value", placeID);
            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);
            customFilter = filterArray;

            requestObject.put("Filter", filterArray);

            // send request to server
            new SendGetPromoRequest().execute("");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after each request and stops the swipe spinner first, whatever the
     * outcome. A 503 shows a maintenance message and leaves the list as it is. Any other status is
     * parsed: a non-200 reply leaves the body empty, so parsing throws and the generic error alert
     * is shown.
     */
    private void ProcessData(String response) {
        swipeRefreshLayout.setRefreshing(false);
        if (responseCode == 503){
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else {
            try {
                // Expects an object with a Data array and MetaInfo.TotalPages; a missing key
                // throws into the catch below.
                JSONObject mainObject = new JSONObject(response);
                JSONArray dataArray = mainObject.getJSONArray("Data");

                JSONObject metaInfo = mainObject.getJSONObject("MetaInfo");
                int totalPage = metaInfo.getInt("TotalPages");

                // Clearing happens only after Data and MetaInfo were read, so a reply missing
                // those keys leaves the previous entries in place.
                promotions.clear();
                rawPromoList.clear();
                for (int i = 0; i < dataArray.length(); i++) {
                    // Each element is taken as text so Promotion can parse it and the same text
                    // can be kept for the detail screen; the place name comes from this activity,
                    // not from the element.
                    String currentDataString = dataArray.getString(i);
                    Promotion newPromo = new Promotion(true);
                    newPromo.ExtractData(currentDataString);
                    newPromo.place = placeName;
                    promotions.add(newPromo);
                    rawPromoList.add(currentDataString);
                }
                // A new adapter is built on every load rather than updating the old one; it
                // receives the raw strings, page count, filter, endpoint, progress bar and retry
                // button from this activity.
                listAdapter = new PromoListAdapter(this, promotions, new String[promotions.size()]);
                listAdapter.customPlaceName = placeName;
                listAdapter.AssignPromoString(rawPromoList);
                listAdapter.SetAllowLoadData();
                listAdapter.totalPage = totalPage;
                listAdapter.AssignCustomFilter(customFilter, accessURL);
                listAdapter.AssignProgressBar(loadingMark);
                listAdapter.AssignRetryButton(retryButton);

                // The swing-in adapter wraps the list adapter and is given the ListView before it
                // is installed as the list's adapter.
                viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
                viewAdapter.setAbsListView(listView);
                listView.setAdapter(viewAdapter);

                // "Please wait" is dismissed here only on success; both failure paths show an
                // alert instead.
                alert.Dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * Delegates to the adapter built by the latest ProcessData, which holds the filter and
     * endpoint needed to resend.
     */
    private void TriggerRetry(){
        listAdapter.RetryConnection();
    }

    private void CreateDummyData(){
        // Fills the list with ten promotions made locally by Promotion.CreateDummyData, with no
        // network call.
        for (int i=0; i<10; i++){
            Promotion newPromo = new Promotion(true);
            newPromo.CreateDummyData(i);
            promotions.add(newPromo);
        }
        listAdapter = new PromoListAdapter(this, promotions, new String[promotions.size()]);
        listView.setAdapter(listAdapter);
    }

    /**
     * index is the tapped position and picks the same promotion from both parallel lists; the
     * detail screen gets its raw JSON, its ID and the place name.
     */
    private void OpenPromoDetailPage(View view, int index) {
        Intent newIntent = new Intent(this, PromoDetailActivity.class);
        newIntent.putExtra("promoString", rawPromoList.get(index));
        newIntent.putExtra("promoID", promotions.get(index).ID);
        newIntent.putExtra("locationName", placeName);

        startActivity(newIntent);
    }

    private void FilterButtonClicked(View button) {
        // Flips the flag matching the tapped button and colours the button colorPrimary when on
        // and inactive_primary when off; any other ID changes nothing.
        int buttonID = button.getId();

        switch (buttonID){
            case R.id.filterButton_nearby:
                active_nearby = active_nearby ? false : true;
                if (active_nearby) { button.setBackgroundColor(getResources().getColor(R.color.colorPrimary)); }
                else { button.setBackgroundColor(getResources().getColor(R.color.inactive_primary)); }
                break;
            case R.id.filterButton_expiring:
                active_expiring = active_expiring ? false : true;
                if (active_expiring) { button.setBackgroundColor(getResources().getColor(R.color.colorPrimary)); }
                else { button.setBackgroundColor(getResources().getColor(R.color.inactive_primary)); }
                break;
            case R.id.filterButton_ongoing:
                active_onGoing = active_onGoing ? false : true;
                if (active_onGoing) { button.setBackgroundColor(getResources().getColor(R.color.colorPrimary)); }
                else { button.setBackgroundColor(getResources().getColor(R.color.inactive_primary)); }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // disable "please wait" popup alert
        alert.Dismiss();
    }

    @Override
    public void onRefresh() {
        // Swipe-down reloads page 1 by rebuilding and resending the request; ProcessData turns the
        // spinner off.
        CreateGetPromoRequest();
    }


    /**
     * Posts requestObject to accessURL off the UI thread and returns the body of a 200 reply, or
     * an empty string for any other status or an I/O failure.
     */
    private class SendGetPromoRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            // A request that gets no response must not keep the status of an earlier one.
            responseCode = 0;
            try {
                URL url = new URL(accessURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // POST with a JSON body and no caching; both timeouts are 100000 ms, that is 100
                // seconds.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // The bearer token is sent only when one is stored; the PhoneSpec header goes on
                // every request.
                if (accessToken!=null && !accessToken.isEmpty()) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                // Writes the request JSON with the platform default charset; closing the writer
                // ends the body before the status is read.
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                String stringInput = requestObject.toString();
                out.write(stringInput);
                out.close();

                int HttpResult = 0;
                HttpResult = httpURLConnection.getResponseCode();
                // Stored before the body is read so ProcessData can tell a 503 apart from other
                // statuses.
                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    // Each line is re-joined with a newline, so the text ends with one; the JSON
                    // parser ignores that whitespace.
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

            // onPostExecute runs on the UI thread, where ProcessData can update views.
            ProcessData(s);
        }
    }
}

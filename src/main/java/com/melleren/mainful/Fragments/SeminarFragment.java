/*
 * Shows a list of seminar events and lets the user toggle three filters, open an event's details,
 * pull to refresh, and see a once-per-day in-app message. The list adapter is supplied from
 * outside through SetAdapter or ResetFragment and can arrive before or after the view exists, so
 * both paths wire the list when they can. Filter changes, refreshes and location checks are
 * forwarded to the hosting MainActivity, which also owns the filter flags that onCreateView copies
 * back. The in-app message runs as a chain: CheckGetAppMessage schedules
 * CreateGetInAppMessageRequest, which fills shared fields, starts SendGetInAppMessageRequest, and
 * its result is passed to ProcessInAppMessage and then ShowInAppMessage.
 */
package com.melleren.mainful.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomAdapter.EventListAdapter;
import com.melleren.mainful.EventDetailActivity;
import com.melleren.mainful.MainActivity;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.InAppMessage;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh requests from the SwipeRefreshLayout come back through onRefresh; the spinner is stopped
 * again in ResetFragment.
 */
public class SeminarFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Null until an adapter is supplied, and set back to null by ClearData; onCreateView only
     * wires the list while this is non-null.
     */
    public EventListAdapter eventAdapter;
    public View thisView;
    /**
     * Wraps eventAdapter to animate rows in and is rebuilt whenever a new adapter is supplied.
     */
    public SwingBottomInAnimationAdapter viewAdapter;
    public ListView listView;
    private static final int REQUESTCODE_DETAIL = 595;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Button filter_nearby, filter_ongoing, filter_expiring;
    /**
     * A true flag gives its button the inactive_primary color; false gives color_fragmentButtons.
     */
    private boolean active_nearby= false, active_expiring=false, active_onGoing=false;
    private ProgressBar loadingMark;
    private Button retryButton;

    //region GetInAppMessage Handler
    private static final String KEY_MESSAGE_ACCESS = "AppMessage_Seminar_LastAccess";
    /**
     * Written by CheckGetAppMessage and read later by ShowInAppMessage, so the saved last-access
     * day is the day the check ran.
     */
    private String formattedCurrentDate;
    /**
     * This field and the three after it are filled by CreateGetInAppMessageRequest just before the
     * background task starts and are read by that task.
     */
    private String usedUrl;
    private String url_getInApp = "api/AppMessage/Get";
    private String accessToken;
    private JSONObject requestObject;
    private String phoneSpec_URL;
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisView=inflater.inflate(R.layout.fragment_seminar, container, false);
        listView = (ListView) thisView.findViewById(R.id.seminarFragment_list);
        loadingMark = (ProgressBar) thisView.findViewById(R.id.seminarFragment_loading);
        // The progress bar starts hidden; the adapter it is handed to controls it later.
        if(loadingMark!=null) loadingMark.setVisibility(View.GONE);

        retryButton = (Button) thisView.findViewById(R.id.fragment_retryButton);
        retryButton.setVisibility(View.GONE);

        // An adapter supplied before the view existed, or kept across a view rebuild, is attached
        // here; the animation wrapper is reused when present.
        if (eventAdapter != null) {
            if(viewAdapter==null)viewAdapter = new SwingBottomInAnimationAdapter(eventAdapter);
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            eventAdapter.AssignProgressBar(loadingMark);
            eventAdapter.AssignRetryButton(retryButton);
            AddListenerToList();
        }

        // Filter state is taken from MainActivity, so a rebuilt view shows the same toggles as
        // before.
        MainActivity parent = (MainActivity) getActivity();
        if(parent!=null){
            active_expiring = parent.seminarFilter_expiring;
            active_onGoing = parent.seminarFilter_ongoing;
            active_nearby = parent.seminarFilter_nearby;
        }

        filter_nearby = (Button) thisView.findViewById(R.id.filterButton_nearby);
        filter_ongoing = (Button) thisView.findViewById(R.id.filterButton_ongoing);
        filter_expiring = (Button) thisView.findViewById(R.id.filterButton_expiring);

        // Active filters use the inactive_primary color and inactive ones color_fragmentButtons;
        // PreserveToggleLook applies the same mapping.
        if(active_nearby){
            filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        } else filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

        if(active_onGoing){
            filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        } else filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

        if(active_expiring){
            filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        } else filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

        filter_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterButtonClicked(v);
            }
        });
        filter_ongoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterButtonClicked(v);
            }
        });
        filter_expiring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterButtonClicked(v);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TriggerRetry();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) thisView.findViewById(R.id.seminarFragment_SwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Runs on every view creation, but only sends a request on a new calendar day.
        CheckGetAppMessage();
        return thisView;
    }

    /**
     * Unlike ResetFragment, this does not hand the progress bar or retry button to the adapter; if
     * the list view does not exist yet, onCreateView wires it later.
     */
    public void SetAdapter(EventListAdapter adapter){
        eventAdapter = adapter;
        viewAdapter = new SwingBottomInAnimationAdapter(eventAdapter);
        if (listView != null) {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            AddListenerToList();
        }
    }

    //region GetInAppMessage
    public void CheckGetAppMessage(){
        MainActivity parent = (MainActivity) getActivity();
        // Nothing runs unless the fragment is attached and the parent's activeTab_index is 3.
        if(parent!=null && parent.activeTab_index==3){
            //Get Last Access
            String lastAccessedDate = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                    .getString(KEY_MESSAGE_ACCESS, "nothing");

            //Handle Call Server
            //region Get Date.Now
            Date currentDate = new Date();
            // The date is formatted only to day precision, so at most one successful display a day
            // counts; the stored default "nothing" never matches, so a first run always asks the
            // server.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            formattedCurrentDate = formatter.format(currentDate);
            //endregion

            if(!formattedCurrentDate.equals(lastAccessedDate)){
                //NOT THE SAME DATE AS LAST ACCESS --> Call Server for Get InAppMessage
                int randomResult = (new Random().nextInt(6) * 1000) + 6000; //6-11 seconds
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CreateGetInAppMessageRequest();
                    }
                }, randomResult);
            }
        }
    }

    private void CreateGetInAppMessageRequest(){
        MainActivity parent = (MainActivity) getActivity();
        // The tab and attachment check is repeated because the user may have left the tab or the
        // fragment during the delay.
        if(parent!=null && parent.activeTab_index==3) {
            // The body sent is {"Filter":[{"Property":"Context","Value":"seminar"}]}.
            requestObject = new JSONObject();

            JSONArray filterArray = new JSONArray();
            JSONObject filterObject = new JSONObject();
            try {
                filterObject.put("Property", "Context");
                filterObject.put("Value", "seminar");
                filterArray.put(filterObject);
                requestObject.put("Filter", filterArray);

                accessToken = parent.tokenString;
                phoneSpec_URL = parent.phoneSpec_URL;
                usedUrl = parent.baseURL + url_getInApp;
                (new SendGetInAppMessageRequest()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } catch (JSONException e) {
                // On a JSON failure the request is not sent.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the thread pool and returns the raw body; a failure or a status other than 200
     * leaves the result as an empty string.
     */
    private class SendGetInAppMessageRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();
            try {
                URL url = new URL(usedUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                // Connect and read timeouts are each 100,000 ms.
                httpURLConnection.setConnectTimeout(100_000);
                httpURLConnection.setReadTimeout(100_000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // The Authorization header is added only when the token is non-empty.
                if(!accessToken.isEmpty()) httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                if (httpURLConnection.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Readback keeps every line and adds a newline after each one, so the body
                        // keeps its line structure.
                        sb.append(line + "\n");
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
            // Runs on the main thread, so ProcessInAppMessage can touch views.
            ProcessInAppMessage(s);
        }
    }

    /**
     * Only the Content of the first Data entry is shown, and only when Status is true; an empty
     * body, a literal "null", or a parse error shows nothing.
     */
    private void ProcessInAppMessage(String response){
        MainActivity parent = (MainActivity) getActivity();
        if(parent!=null && parent.activeTab_index==3 ) {
            if(response!=null && !response.isEmpty() && !response.equals("null")){
                try {
                    JSONObject responseObject = new JSONObject(response);
                    boolean status = responseObject.getBoolean("Status");
                    if(status){
                        JSONArray dataArray = responseObject.getJSONArray("Data");
                        if(dataArray.length()>0 && dataArray.get(0)!=null){
                            JSONObject messageObject = dataArray.getJSONObject(0);
                            String dataContent = messageObject.getString("Content");

                            ShowInAppMessage(dataContent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The last-access date is saved only after a message is actually shown, so a day with no
     * message keeps retrying on later view creations.
     */
    private void ShowInAppMessage(String content){
        InAppMessage popup = new InAppMessage(getActivity(), content);
        popup.setCancelable(false);
        popup.show();

        //Save Last Access here
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor accessDateEditor = mSharedPreference.edit();
        accessDateEditor.putString(KEY_MESSAGE_ACCESS, formattedCurrentDate);
        accessDateEditor.apply();
    }
    //endregion

    private void AddListenerToList(){
        // Re-registered whenever a new adapter is attached, since it reads eventAdapter at click
        // time.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenEventDetail(position);
            }
        });
    }
    private void OpenEventDetail(int index){
        Intent newIntent = new Intent(getContext(), EventDetailActivity.class);
        newIntent.putExtra("eventString", eventAdapter.GetEventStringAt(index));
        newIntent.putExtra("Index", index);
        newIntent.putExtra("PageTitle", "Seminar");

        // Coordinates are passed only when both are nonzero; a latitude of 0.0 with any longitude
        // sends no location extras.
        if (eventAdapter.pos_latitude != 0.0 && eventAdapter.pos_longitude != 0.0) {
            newIntent.putExtra("extra_lat", eventAdapter.pos_latitude);
            newIntent.putExtra("extra_long", eventAdapter.pos_longitude);
        }

        // The adapter's long item id is cast to int for the extra.
        newIntent.putExtra("eventID", (int) eventAdapter.getItemId(index));

        startActivityForResult(newIntent, REQUESTCODE_DETAIL);
    }
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the detail screen with RESULT_OK update the list.
        if(requestCode == REQUESTCODE_DETAIL && resultCode==Activity.RESULT_OK )
        {
            // The -1 default marks a result that carried no event id, and that case leaves the
            // list unchanged.
            int selectedID = data.getIntExtra("selectedID",-1);
            boolean selectedStatus = data.getBooleanExtra("selectedLike",false);
            int selectedLikeCount = data.getIntExtra("selectedLikeCount", 0);

            if(selectedID!=-1) {
                eventAdapter.UpdateLikeStatus(selectedID, selectedStatus, selectedLikeCount);
            }
        }
    }

    /**
     * Any filter click hides the retry button first.
     */
    private void FilterButtonClicked(View button){
        retryButton.setVisibility(View.GONE);//if visible
        int buttonID = button.getId();
        switch(buttonID){
            case R.id.filterButton_nearby:
                // Turning nearby on asks MainActivity to check location permission; turning it off
                // restores the default sort, and it never calls SetFilterOptions.
                active_nearby = !active_nearby;
                if(active_nearby){
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                    CheckLocationPermision();
                }else {
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                    ResetFilter();
                }
                break;

            case R.id.filterButton_ongoing:
                // The ongoing and expiring toggles both send the current pair of flags to
                // MainActivity.
                active_onGoing = !active_onGoing;
                if(active_onGoing){
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }else button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                SetFilterOptions();
                break;

            case R.id.filterButton_expiring:
                active_expiring = !active_expiring;
                if(active_expiring){
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }else button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                SetFilterOptions();
                break;
        }
    }

    /**
     * The attachment check comes first because getResources needs an attached fragment.
     */
    public void PreserveToggleLook(){
        if(getActivity()!=null) {
            if(active_nearby){
                filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            } else filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

            if(active_onGoing){
                filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            } else filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

            if(active_expiring){
                filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            } else filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        }
    }

    /**
     * Lets outside code clear the nearby filter and repaint the buttons.
     */
    public void TurnOff_ActiveNearby(){
        active_nearby = false;
        PreserveToggleLook();
    }

    private void CheckLocationPermision(){
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.CheckLocationPermision("Seminar");
        }
    }

    private void ResetFilter(){
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.SetDefaultSort_Seminar();
        }
    }

    private void SetFilterOptions(){
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.SetSeminarFilter(active_onGoing, active_expiring);
        }
    }

    private void TriggerRetry(){
        eventAdapter.RetryConnection();
    }

    /**
     * Gives the new adapter the loading indicator and retry button, then stops the pull-to-refresh
     * spinner when the list exists.
     */
    public void ResetFragment(EventListAdapter newAdapter){
        eventAdapter = newAdapter;
        eventAdapter.AssignProgressBar(loadingMark);
        eventAdapter.AssignRetryButton(retryButton);
        viewAdapter = new SwingBottomInAnimationAdapter(eventAdapter);
        if(listView!=null) {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            swipeRefreshLayout.setRefreshing(false);

            AddListenerToList();
        }
    }
    public void RemoveAdapter(){
        listView.setAdapter(null);
    }

    /**
     * Once this runs, a later onCreateView leaves the list unwired until a new adapter is
     * supplied.
     */
    public void ClearData(){
        if (eventAdapter != null) {
            eventAdapter.ClearData();
        }
        eventAdapter = null;
    }

    @Override
    public void onRefresh() {
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.RefreshData();
        }
    }
}

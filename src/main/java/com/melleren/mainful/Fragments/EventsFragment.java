/*
 * Shows the event list in a swipe-to-refresh view with three filter toggles and a retry button,
 * and once per day it fetches and shows an in-app message. MainActivity owns the data: it hands in
 * an EventListAdapter through SetAdapter or ResetFragment, which may arrive before or after the
 * view exists, so both onCreateView and those methods wire the adapter to the list. The filter
 * flags are copied from MainActivity when the view is created, then toggled here and pushed back.
 * The message check waits 6–11 s on the main thread, posts a JSON request on a background
 * AsyncTask, and shows the first message returned.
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

public class EventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    public ListView listView;
    /**
     * Set from outside by MainActivity, possibly before onCreateView has run; it becomes null
     * again after ClearData.
     */
    public EventListAdapter eventAdapter;
    public SwingBottomInAnimationAdapter viewAdapter;
    public View thisView;
    public ProgressBar initialLoadingMark;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar loadingMark;

    /**
     * Filter flags; an active filter is drawn with R.color.inactive_primary and an inactive one
     * with R.color.color_fragmentButtons.
     */
    private boolean active_nearby = false;
    private boolean active_expiring = false;
    private boolean active_onGoing = false;

    private Button filter_nearby;
    private Button filter_ongoing;
    private Button filter_expiring;
    private Button retryButton;

    /**
     * Request code that onActivityResult uses to recognise results from EventDetailActivity.
     */
    private final static int REQUESTCODE_DETAIL = 595;

    //In App Message
    private static final String KEY_MESSAGE_ACCESS = "AppMessage_Event_LastAccess";

    /**
     * Set in CheckGetAppMessage and written to preferences in ShowInAppMessage, so the check has
     * to run before a message is shown.
     */
    private String formattedCurrentDate;

    /**
     * Relative path that is appended to MainActivity's baseURL.
     */
    private String url_getInApp = "api/AppMessage/Get";
    /**
     * These request values are copied from MainActivity on the main thread before the background
     * task reads them.
     */
    private String accessToken;
    private String phoneSpec_URL;
    private String usedUrl;
    private JSONObject requestObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        thisView = inflater.inflate(R.layout.fragment_events, container, false);
        listView = (ListView) thisView.findViewById(R.id.eventFragment_list);

        loadingMark = (ProgressBar) thisView.findViewById(R.id.eventFragment_loading);
        loadingMark.setVisibility(View.GONE);

        initialLoadingMark = (ProgressBar) thisView.findViewById(R.id.eventFragment_initialloading);

        // An adapter that already exists means the data is loaded, as when the view is recreated,
        // so the first-load spinner is hidden.
        if (eventAdapter != null)
        {
            initialLoadingMark.setVisibility(View.GONE);
        }

        retryButton = (Button) thisView.findViewById(R.id.fragment_retryButton);
        retryButton.setVisibility(View.GONE);

        if (eventAdapter != null)
        {
            // The existing animation wrapper is reused and only attached to the new ListView.
            if (viewAdapter == null)
            {
                viewAdapter = new SwingBottomInAnimationAdapter(eventAdapter);
            }

            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            eventAdapter.AssignProgressBar(loadingMark);
            eventAdapter.AssignRetryButton(retryButton);

            loadingMark.setVisibility(View.GONE);
            AddListenerToList();
        }

        //Init filter buttons
        MainActivity parent = (MainActivity)getActivity();
        // Copying the flags from the activity keeps the toggles' state when this view is rebuilt.
        if (parent != null)
        {
            active_expiring = parent.eventFilter_expiring;
            active_onGoing = parent.eventFilter_ongoing;
            active_nearby = parent.eventFilter_nearby;
        }

        filter_nearby = (Button) thisView.findViewById(R.id.filterButton_nearby);
        filter_ongoing= (Button) thisView.findViewById(R.id.filterButton_ongoing);
        filter_expiring = (Button) thisView.findViewById(R.id.filterButton_expiring);

        if (active_nearby)
        {
            filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        }
        else
        {
            filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        }

        if (active_onGoing)
        {
            filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        }
        else
        {
            filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        }

        if (active_expiring)
        {
            filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        }
        else
        {
            filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        }

        // All three buttons share FilterButtonClicked, which tells them apart by view id.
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

        swipeRefreshLayout = (SwipeRefreshLayout) thisView.findViewById(R.id.eventFragment_SwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        // Runs on every view creation; the method itself decides whether a request is due.
        CheckGetAppMessage();

        return thisView;
    }

    public void CheckGetAppMessage()
    {
        //Check if the message should be queried or not
        MainActivity parent = (MainActivity)getActivity();
        if (parent != null)
        {
            // The message is only considered while the activity's activeTab_index is 2.
            if (parent.activeTab_index == 2)
            {
                boolean getInAppMessage = false;

                //Check last access date
                SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
                // The "nothing" default never equals a formatted date, so a first run always
                // fetches.
                String lastAccessedDate = mSharedPreference.getString(KEY_MESSAGE_ACCESS, "nothing");

                //Get current date
                Date currentDate = new Date();

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                formattedCurrentDate = dateFormat.format(currentDate);

                // Compared as yyyy-MM-dd strings, so at most one message is shown per calendar
                // day; the date is stored only when a message is shown, so days without one query
                // again on each check.
                if (!formattedCurrentDate.equals(lastAccessedDate))
                {
                    getInAppMessage = true;
                }

                if(getInAppMessage)
                {
                    int randomResult = new Random().nextInt(6);
                    // nextInt(6) yields 0–5, so the delay is 6000–11000 ms; for example, 3 gives
                    // 9000 ms.
                    randomResult = randomResult*1000 + 6000; //6s to 11s
                    // The Handler is created on the main thread, so the delayed request is started
                    // from there.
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

    }

    private void CreateGetInAppMessageRequest()
    {
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null)
        {
            // Checked again because the user may have left the activity or tab during the delay.
            if (parent.activeTab_index == 2)
            {
                // Builds the body {"Filter":[{"Property":"Context","Value":"event"}]}.
                requestObject = new JSONObject();

                JSONArray filterArray = new JSONArray();
                JSONObject filterObject = new JSONObject();

                try
                {
                    filterObject.put("Property", "Context");
                    filterObject.put("Value", "event");

                    filterArray.put(filterObject);
                    requestObject.put("Filter", filterArray);

                    accessToken = parent.tokenString;
                    phoneSpec_URL = parent.phoneSpec_URL;
                    usedUrl = parent.baseURL + url_getInApp;

                    // The thread-pool executor keeps this request from queuing behind other
                    // AsyncTasks; the string parameter is not read.
                    new SendGetInAppMessageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void SetAdapter(EventListAdapter adapter)
    {
        eventAdapter = adapter;
        viewAdapter = new SwingBottomInAnimationAdapter(eventAdapter);
        // Without a view only the adapter is stored; onCreateView does the wiring later.
        if (listView != null)
        {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            loadingMark.setVisibility(View.GONE);
            eventAdapter.AssignProgressBar(loadingMark);
            retryButton.setVisibility(View.GONE);
            eventAdapter.AssignRetryButton(retryButton);

            AddListenerToList();
        }
    }

    private void AddListenerToList()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenEventDetail(position);
            }
        });
    }

    private void OpenEventDetail(int eventIndex)
    {
        Intent newIntent = new Intent(getContext(), EventDetailActivity.class);
        newIntent.putExtra("eventString", eventAdapter.GetEventStringAt(eventIndex));
        // getItemId returns a long that is narrowed to int for the detail screen.
        newIntent.putExtra("eventID", (int)eventAdapter.getItemId(eventIndex));
        newIntent.putExtra("Index", eventIndex);
        newIntent.putExtra("PageTitle", "Event");

        // Coordinates are passed only when both are nonzero, so a position with an exact 0 counts
        // as unknown.
        if (eventAdapter.pos_latitude != 0 && eventAdapter.pos_longitude != 0)
        {
            newIntent.putExtra("extra_lat", eventAdapter.pos_latitude);
            newIntent.putExtra("extra_long", eventAdapter.pos_longitude);
        }

        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(newIntent, REQUESTCODE_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUESTCODE_DETAIL)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The detail screen reports the event's like state and count; -1 means no event
                // was identified, and the adapter may be null after ClearData.
                int selectedID = data.getIntExtra("selectedID", -1);
                boolean selectedStatus = data.getBooleanExtra("selectedLike", false);
                int selectedLikeCount = data.getIntExtra("selectedLikeCount", 0);

                if (selectedID != -1 && eventAdapter != null)
                {
                    eventAdapter.UpdateLikeStatus(selectedID, selectedStatus, selectedLikeCount);
                }
            }
        }
    }

    private void FilterButtonClicked(View button)
    {
        // Any filter change hides a retry button left from an earlier failure.
        retryButton.setVisibility(View.GONE);

        int buttonID = button.getId();
        switch (buttonID)
        {
            case R.id.filterButton_ongoing:
                active_onGoing = !active_onGoing;
                if (active_onGoing)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }
                else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                }
                // Both the ongoing and expiring flags are sent together, so MainActivity always
                // gets the full pair.
                SetFilterOptions();
                break;
            case R.id.filterButton_expiring:
                active_expiring = !active_expiring;
                if (active_expiring)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                }
                else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                }
                SetFilterOptions();
                break;
            case R.id.filterButton_nearby:
                active_nearby = !active_nearby;
                if (active_nearby)
                {
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
                    // Turning nearby on goes through MainActivity's location permission check
                    // tagged "Event", and turning it off restores the default sort; this branch
                    // does not call SetFilterOptions.
                    CheckLocationPermision();
                }
                else
                {
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
                    ResetFilter();
                }
                break;
        }

    }

    /**
     * Repaints the three buttons from the flags; it needs onCreateView to have found the buttons,
     * and it does nothing while the fragment has no activity.
     */
    public void PreserveToggleLook()
    {
        if (getActivity() != null)
        {
            if (active_nearby)
            {
                filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            }
            else
            {
                filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
            }

            if (active_onGoing)
            {
                filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            }
            else
            {
                filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
            }

            if (active_expiring)
            {
                filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            }
            else
            {
                filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
            }
        }
    }

    /**
     * Clears the nearby flag from outside, then repaints so the button matches it.
     */
    public void TurnOff_ActiveNearby()
    {
        active_nearby = false;
        PreserveToggleLook();
    }

    private void CheckLocationPermision()
    {
        Activity caller = getActivity();
        if (caller instanceof MainActivity)
        {
            ((MainActivity) caller).CheckLocationPermision("Event");
        }
    }

    private void ResetFilter()
    {
        Activity caller = getActivity();
        if (caller instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.SetDefaultSort_Event();
        }
    }

    private void SetFilterOptions()
    {
        Activity caller = getActivity();
        if (caller instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.SetEventFilter(active_onGoing, active_expiring);
        }
    }

    /**
     * The adapter decides how to reconnect; this assumes an adapter has been set.
     */
    private void TriggerRetry()
    {
        eventAdapter.RetryConnection();
    }

    /**
     * Replaces the data adapter after a reload. If the view was never created, MainActivity
     * restarts itself instead of wiring the list.
     */
    public void ResetFragment(EventListAdapter newAdapter, MainActivity mainActivity)
    {
        eventAdapter = newAdapter;
        eventAdapter.AssignProgressBar(loadingMark);
        eventAdapter.AssignRetryButton(retryButton);
        if (listView == null)
        {
            mainActivity.RestartActivity();
        }
        else
        {
            viewAdapter = new SwingBottomInAnimationAdapter((eventAdapter));
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);

            // Stops the spinner that onRefresh's reload left running.
            swipeRefreshLayout.setRefreshing(false);
            AddListenerToList();
        }

    }

    public void ClearData ()
    {
        if (eventAdapter != null)
        {
            eventAdapter.ClearData();
        }

        // Dropping the adapter makes the next onCreateView show the first-load spinner again.
        eventAdapter = null;
    }

    @Override
    public void onRefresh()
    {
        // The reload runs in MainActivity, which hands the new data back through ResetFragment.
        Activity caller = getActivity();
        if (caller instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.RefreshData();
        }
    }

    //In App Message
    private void ProcessInAppMessage(String responseString)
    {
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null)
        {
            if (parent.activeTab_index == 2)
            {
                // The task returns "" on a non-200 response or an IOException, and a literal
                // "null" body is skipped too.
                if (responseString != null && !responseString.isEmpty() && !responseString.equals("null"))
                {
                    try
                    {
                        JSONObject responseObject = new JSONObject(responseString);
                        boolean status;
                        // A missing Status or Data field throws a JSONException, which is caught
                        // below so no message is shown.
                        status = responseObject.getBoolean("Status");

                        if (status)
                        {
                            JSONArray dataArray = responseObject.getJSONArray("Data");
                            if (dataArray.length() > 0)
                            {
                                if(dataArray.get(0) != null)
                                {
                                    // Only the first entry's Content is shown, even if the server
                                    // returns several.
                                    JSONObject dataObject = dataArray.getJSONObject(0);
                                    String dataContent = dataObject.getString("Content");

                                    ShowInAppMessage(dataContent);
                                }
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void ShowInAppMessage(String messageContent)
    {
        InAppMessage popup = new InAppMessage(getActivity(), messageContent);
        // The popup cannot be dismissed with Back.
        popup.setCancelable(false);
        popup.show();

        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor accessDateEditor = mSharedPreference.edit();
        // Storing today's date stops further requests until the date changes.
        accessDateEditor.putString(KEY_MESSAGE_ACCESS, formattedCurrentDate);
        accessDateEditor.apply();

    }

    /**
     * doInBackground runs the POST off the main thread, and onPostExecute hands the body back on
     * the main thread.
     */
    private class SendGetInAppMessageRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;

        /**
         * Stays empty unless the server answers 200, which ProcessInAppMessage treats as no
         * message.
         */
        String serverResponse ="";

        @Override
        protected String doInBackground(String... params) {

            StringBuilder sb = new StringBuilder();
            try
            {
                URL url = new URL(usedUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                // Connect and read timeouts of 100,000 ms (100 s) each.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                // The bearer header is sent only when MainActivity has a non-empty token.
                if (!accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                //send request data
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                // Only a 200 body is read; any other status leaves the response empty.
                if (HttpResult == 200)
                {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with "\n", which adds a trailing newline that the JSON
                        // parser tolerates.
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String responseString)
        {
            super.onPostExecute(responseString);

            // ProcessInAppMessage checks the activity and tab again before showing anything.
            ProcessInAppMessage(responseString);

        }

    }
}

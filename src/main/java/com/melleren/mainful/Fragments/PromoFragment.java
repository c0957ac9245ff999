/*
 * Shows the promo tab: a fragment that binds a PromoListAdapter handed in from outside to its
 * ListView through a swing-in animation adapter, lends it the spinner and retry button, and opens
 * PromoDetailActivity for a tapped row, feeding like changes back from the result. Three toggle
 * buttons hold filter flags copied from MainActivity when the view is built; toggling them calls
 * back into MainActivity to filter, restore the default sort or check location permission.
 * Swipe-to-refresh also delegates to MainActivity, and ResetFragment later stops the spinner.
 * While tab index 1 is current and no message was shown today, it waits 6 to 11 seconds, posts a
 * JSON filter to the in-app message endpoint on a background task and shows the first returned
 * message in a popup, storing today's date in shared preferences.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melleren.mainful.CustomAdapter.PromoListAdapter;
import com.melleren.mainful.MainActivity;
import com.melleren.mainful.PromoDetailActivity;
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

public class PromoFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public ListView listView;
    public PromoListAdapter listAdapter;
    private Button retryButton;

    /**
     * Filter flags; true means the button is painted inactive_primary. They are seeded from
     * MainActivity in onCreateView and flipped in FilterButtonClicked.
     */
    private boolean active_nearby = false;
    private boolean active_expiring = false;
    private boolean active_onGoing = false;
    Button filter_ongoing;
    Button filter_nearby;
    Button filter_expiring;

    /**
     * Request code that onActivityResult matches so that only results from PromoDetailActivity
     * update like state.
     */
    private static final int REQUEST_DETAIL = 337;

    //view adapter
    public SwingBottomInAnimationAdapter viewAdapter;

    //loadingMark
    private ProgressBar loadingMark;
    private SwipeRefreshLayout swipeRefreshLayout;

    //ini tolong nanti disini cuma nyimpen referensi saja
    public View thisView;

    private LinearLayout noDataText;

    //ini untuk request in-app message
    private JSONObject requestObject;
    /**
     * Copied from MainActivity just before the request starts, then read by
     * SendGetInAppMessageRequest on its worker thread.
     */
    private String accessToken, phoneSpec_URL, usedUrl;

    //in App Message yg di get, kalau null berarti not need to show
    private static final String KEY_MESSAGE_ACCESS = "AppMessage_Promo_LastAccess";
    /**
     * Set as yyyy-MM-dd by CheckGetAppMessage and written to preferences by ShowInAppMessage, so
     * the stored day is the day the check began.
     */
    private String formattedCurrentDate;
    /**
     * Relative path appended to MainActivity.baseURL to form usedUrl.
     */
    private String url_getInApp = "api/AppMessage/Get";

    public PromoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.fragment_promo, container, false);
        listView = (ListView) thisView.findViewById(R.id.promoFragment_list);
        loadingMark = (ProgressBar) thisView.findViewById(R.id.promoFragment_loading);
        loadingMark.setVisibility(View.GONE);
        noDataText = (LinearLayout) thisView.findViewById(R.id.promoFragment_noDatHolder);
        retryButton = (Button) thisView.findViewById(R.id.fragment_retryButton);
        retryButton.setVisibility(View.GONE);

        // The adapter outlives the view, so when onCreateView runs again it is rebound to the new
        // ListView; with no adapter yet the list stays empty until SetAdapter is called.
        if (listAdapter != null) {
            //set listview adapter
            if (viewAdapter == null)
                viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);

            // The existing animation adapter is kept, but it must be pointed at the freshly
            // inflated ListView.
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            loadingMark.setVisibility(View.GONE);
            // The spinner and retry button belong to this inflation, so the adapter is given the
            // new instances rather than keeping those of an earlier view.
            listAdapter.AssignProgressBar(loadingMark);
            listAdapter.AssignRetryButton(retryButton);

            //add listener
            AddListenerToList();
        }

        //get SAVED FILTER
        MainActivity parent = (MainActivity) getActivity();
        // getActivity returns null while the fragment is detached; the flags then keep their field
        // values.
        if (parent != null) {
            active_expiring = parent.promoFilter_expiring;
            active_onGoing = parent.promoFilter_ongoing;
            active_nearby = parent.promoFilter_nearby;
        }

        filter_nearby = (Button) thisView.findViewById(R.id.filterButton_nearby);
        filter_ongoing = (Button) thisView.findViewById(R.id.filterButton_ongoing);
        filter_expiring = (Button) thisView.findViewById(R.id.filterButton_expiring);

        //preserve color based on active filter
        if (active_nearby)
            filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        else
            filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        if (active_onGoing)
            filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        else
            filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        if (active_expiring)
            filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
        else
            filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

        //add listener
        filter_nearby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterButtonClicked(view);
            }
        });
        filter_ongoing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterButtonClicked(view);
            }
        });
        filter_expiring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterButtonClicked(view);
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TriggerRetry();
            }
        });

        //setup swipe layout
        swipeRefreshLayout = (SwipeRefreshLayout) thisView.findViewById(R.id.promoFragment_SwipeRefreshLayout);
        // Pulling down calls onRefresh, which hands the reload to MainActivity.
        swipeRefreshLayout.setOnRefreshListener(this);

        //check get in-app
        CheckGetAppMessage();

        return thisView;
    }

    /**
     * Schedules the message request only when tab index 1 is current and the stored day differs
     * from today. The default "nothing" never matches a formatted date, so a first run always goes
     * on to schedule.
     */
    public void CheckGetAppMessage() {
        MainActivity parent = ((MainActivity) getActivity());
        if (parent == null || parent.activeTab_index != 1) { return; }

        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        String lastAccessDate = mSharedPreference.getString(KEY_MESSAGE_ACCESS, "nothing");

        //get current date
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format(date);
        formattedCurrentDate = currentDate;

        if (lastAccessDate != null && currentDate.equals(lastAccessDate)) { return; }

        //setup request get in-app message
        Random random = new Random();

        //delay the in-app message request
        Handler handler = new Handler();
        // nextInt(6) returns 0 to 5, so the delay is 6000 to 11000 ms; a draw of 3 gives 3 * 1000
        // + 6000 = 9000 ms.
        int randomResult = random.nextInt(6) * 1000 + 6000;
        // The Handler is bound to the calling thread's looper; after the wait
        // CreateGetInAppMessageRequest checks the tab again, since the user may have switched
        // away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CreateGetInAppMessageRequest();
            }
        }, randomResult);
    }

    /**
     * Builds the body {"Filter":[{"Property":"Context","Value":"promo"}]} and starts the POST.
     */
    private void CreateGetInAppMessageRequest() {
        MainActivity parent = ((MainActivity) getActivity());
        if (parent == null || parent.activeTab_index != 1) { return; }

        requestObject = new JSONObject();

        //set the filter
        JSONArray filterArray = new JSONArray();
        JSONObject filterObject = new JSONObject();
        try {

            filterObject.put("Property", "Context");
            filterObject.put("Value", "promo");
            filterArray.put(filterObject);
            requestObject.put("Filter", filterArray);

            // Token, PhoneSpec value and full URL are stored in fields because the AsyncTask reads
            // them off the UI thread.
            accessToken = parent.tokenString;
            phoneSpec_URL = parent.phoneSpec_URL;
            usedUrl = parent.baseURL + url_getInApp;

            //send request
            new PromoFragment.SendGetInAppMessageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call wraps the adapter in a new animation adapter; if the view does not exist yet only
     * the adapter is stored and onCreateView binds it later.
     */
    public void SetAdapter(PromoListAdapter adapter) {
        listAdapter = adapter;
        viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
        if (listView != null) {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            loadingMark.setVisibility(View.GONE);
            listAdapter.AssignProgressBar(loadingMark);
            retryButton.setVisibility(View.GONE);
            listAdapter.AssignRetryButton(retryButton);

            //add listener
            AddListenerToList();
        }
    }

    /**
     * Re-set after every adapter swap so taps go through OpenPromoDetail with the current
     * listAdapter.
     */
    private void AddListenerToList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenPromoDetail(position);
            }
        });
    }

    /**
     * Passes the promo JSON string, its item id narrowed to int and its list index; the activity
     * is started for a result keyed by REQUEST_DETAIL.
     */
    private void OpenPromoDetail(int index) {
        //start new activity
        Intent newIntent = new Intent(getContext(), PromoDetailActivity.class);
        newIntent.putExtra("promoString", listAdapter.GetPromoStringAt(index));
        newIntent.putExtra("promoID", (int) listAdapter.getItemId(index));
        newIntent.putExtra("Index", index);

        //get user's latitude & longitude if exist
        if (listAdapter.pos_latitude != 0 && listAdapter.pos_longitude != 0) {
            newIntent.putExtra("extra_lat", listAdapter.pos_latitude);
            newIntent.putExtra("extra_long", listAdapter.pos_longitude);
        }

        startActivityForResult(newIntent, REQUEST_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // -1 is the default when no selectedID extra came back, and in that case the
                // adapter is not updated.
                int selectedID = data.getIntExtra("selectedID", -1);
                boolean selectedStatus = data.getBooleanExtra("selectedLike", false);
                int selectedLikeCount = data.getIntExtra("selectedLikeCount", 0);
                if (selectedID != -1)
                    listAdapter.UpdateLikeStatus(selectedID, selectedStatus, selectedLikeCount);
            }
        }
    }

    /**
     * The retry button is hidden first whichever filter is pressed. Nearby goes to permission
     * checking or the default sort, while ongoing and expiring both push the full pair of flags to
     * MainActivity.
     */
    private void FilterButtonClicked(View button) {
        retryButton.setVisibility(View.GONE);
        int buttonID = button.getId();
        switch (buttonID) {
            case R.id.filterButton_nearby:
                if (active_nearby) {
                    active_nearby = false;
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

                    // Turning nearby off restores MainActivity's default promo sort instead of
                    // sending the ongoing and expiring flags.
                    ResetFilter();
                }
                else {
                    active_nearby = true;
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));

                    //check for location permision
                    CheckLocationPermision();
                }
                break;
            case R.id.filterButton_ongoing:
                if (active_onGoing) {
                    active_onGoing = false;
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

                    // Both branches send the same call, but the flag must be flipped first because
                    // SetFilterOptions reads the fields.
                    SetFilterOptions();
                }
                else {
                    active_onGoing = true;
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));

                    SetFilterOptions();
                }
                break;
            case R.id.filterButton_expiring:
                if (active_expiring) {
                    active_expiring = false;
                    button.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));

                    SetFilterOptions();
                }
                else {
                    active_expiring = true;
                    button.setBackgroundColor(getResources().getColor(R.color.inactive_primary));

                    SetFilterOptions();
                }
                break;
        }
    }

    /**
     * Repaints the three buttons from the flags; the attached check matters because getResources
     * needs a host activity.
     */
    public void PreserveToggleLook() {
        if (getActivity() != null) {
            if (active_nearby)
                filter_nearby.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            else
                filter_nearby.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
            if (active_onGoing)
                filter_ongoing.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            else
                filter_ongoing.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
            if (active_expiring)
                filter_expiring.setBackgroundColor(getResources().getColor(R.color.inactive_primary));
            else
                filter_expiring.setBackgroundColor(getResources().getColor(R.color.color_fragmentButtons));
        }
    }

    /**
     * Clears the nearby flag and repaints without notifying MainActivity, unlike a button press.
     */
    public void TurnOff_ActiveNearby() {
        active_nearby = false;
        PreserveToggleLook();
    }

    private void TriggerRetry() {
        // The retry itself is handled by the adapter, which was given the retry button in
        // SetAdapter, ResetFragment or onCreateView.
        listAdapter.RetryConnection();
    }

    private void CheckLocationPermision() {
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.CheckLocationPermision("Promo");
        }
    }

    private void ResetFilter() {
        //get main activity
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;

            //set Default Filter
            mainActivity.SetDefaultSort_Promo();
        }
    }

    private void SetFilterOptions() {
        //get main activity
        Activity caller = getActivity();
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;

            //set filtering option
            mainActivity.SetPromoFilter(active_onGoing, active_expiring);
        }
    }

    /**
     * Unlike SetAdapter, it hands over the spinner and retry button before checking the view, and
     * it stops the swipe spinner started through onRefresh.
     */
    public void ResetFragment(PromoListAdapter newAdapter) {
        listAdapter = newAdapter;

        listAdapter.AssignProgressBar(loadingMark);
        listAdapter.AssignRetryButton(retryButton);
        viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
        if (listView != null) {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            swipeRefreshLayout.setRefreshing(false);

            //add listener
            AddListenerToList();
        }
    }

    public void ShowNoDataNotif() {
        // The list is not hidden here; HideNoDataNotif reverses this and also makes the list
        // visible.
        noDataText.setVisibility(View.VISIBLE);
    }

    public void HideNoDataNotif() {
        noDataText.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * After this, a recreated view is not rebound, since onCreateView only binds a non-null
     * listAdapter.
     */
    public void ClearData() {
        if (listAdapter != null)
            listAdapter.ClearData();
        listAdapter = null;
    }

    @Override
    public void onRefresh() {
        //refresh data
        Activity caller = getActivity();
        // The refresh spinner stays on until ResetFragment gets the reloaded adapter.
        if (caller instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) caller;
            mainActivity.RefreshData();
        }
    }

    //DI BUAT CUSTOM ASYNC TASK BIAR BISA PAKE INTERNET
    //NGESET appMessage
    private class SendGetInAppMessageRequest extends AsyncTask<String, Void, String> {
        /**
         * Stays empty after a non-200 status or an IOException, and ProcessInAppMessage treats an
         * empty string as nothing to show.
         */
        String serverResponse = "";
        HttpURLConnection httpURLConnection;

        protected String doInBackground(String... args) {
            StringBuilder sb = null;
            try {
                URL url = new URL(usedUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                // Both timeouts are 100000 ms, or 100 seconds each.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                //add login token
                if (!accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                //write data
                OutputStreamWriter streamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
                // The JSON body is written after connect and the writer is closed before the
                // status is read.
                streamWriter.write(requestObject.toString());
                streamWriter.close();

                // Only a 200 response is read; each line gets a trailing newline, which the JSON
                // parser ignores.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //success
                    BufferedReader br = new BufferedReader(new InputStreamReader((httpURLConnection.getInputStream()), "utf-8"));

                    sb = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the popup can be built from here.
            ProcessInAppMessage(result);
        }
    }

    private void ProcessInAppMessage(String response) {
        MainActivity parent = ((MainActivity) getActivity());
        // The response may arrive after the fragment detached or the tab changed, so the same
        // guard as the scheduling step is repeated.
        if (parent == null || parent.activeTab_index != 1) { return; }

        // Covers the task's empty default as well as a literal "null" body.
        if (response == null || response.isEmpty() || response.equals("null")) { return; }

        JSONObject responseObject;
        try {
            responseObject = new JSONObject(response);
            // getBoolean and getJSONArray throw JSONException when the key is missing, which the
            // catch below absorbs.
            boolean status = responseObject.getBoolean("Status");
            if (status) {

                //GET DATA
                JSONArray dataArray = responseObject.getJSONArray("Data");
                // Only the first entry's Content is shown; further messages in Data are ignored.
                if (dataArray.length() > 0 && dataArray.get(0) != null) {
                    String dataContent = dataArray.getJSONObject(0).getString("Content");
                    ShowInAppMessage(dataContent);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ShowInAppMessage(String content) {
        InAppMessage popup = new InAppMessage(getActivity(), content);
        popup.setCancelable(false);
        popup.show();

        //also kasih notif kalau user sudah baca
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor accessDateEditor = mSharedPreference.edit();
        accessDateEditor.putString(KEY_MESSAGE_ACCESS, formattedCurrentDate);
        accessDateEditor.apply();
    }

}

/*
 * Shows a list of venues through an adapter handed in from outside, and adds a filter menu, a
 * nearby-news banner and a once-a-day in-app message on top of it. The adapter can arrive before
 * or after the view exists: SetAdapter and onCreateView each finish the wiring when the other half
 * is already present. Filter choices set filterObject, subCategoryFilterObject or
 * parkingFilterActive, update the button state machine held in currentState, and then call the
 * host MainActivity's CheckLocationPermision("Places"). Each network call is an AsyncTask on the
 * thread pool that reads fields set just before it starts. It then passes the response body, or ""
 * on any failure, to a parse method on the UI thread.
 */
package com.melleren.mainful.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.PlaceCategoryAdapter;
import com.melleren.mainful.CustomAdapter.VenueListAdapter;
import com.melleren.mainful.EmergencyCategorySelector;
import com.melleren.mainful.MainActivity;
import com.melleren.mainful.ObjectData.NewsAround;
import com.melleren.mainful.ObjectData.PlacesCategory;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;
import com.melleren.mainful.SupportView.InAppMessage;
import com.melleren.mainful.VenuePageActivity;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public ListView listView;
    public View thisView;
    public VenueListAdapter listAdapter;
    public SwingBottomInAnimationAdapter viewAdapter;
    /**
     * Starts idle. The three state constants below are only compared with each other, so only
     * their being distinct matters. HandleCategoryTrigger cycles through the states,
     * UpdateFilterButton forces the filter state, and TurnOffFilter and PreserveToggleLook reset
     * to idle.
     */
    public int currentState = STATE_IDLE;
    public static final int STATE_IDLE = 969;
    public static final int STATE_FILTER_ACTIVE = 405;
    public static final int STATE_ACTION_BUTTON_SHOWN = 454;
    /**
     * Both request codes let onActivityResult tell apart the two activities this fragment starts
     * for a result.
     */
    private static final int REQUESTCODE_DETAIL = 471;
    private static final int REQUESTCODE_GETCATEGORY = 333;
    private View background_filter;

    private ProgressBar loadingMark;

    private LinearLayout layout_newsHolder;
    private TextView newsEntry1;
    private TextView news_closeButton;
    private Button retryButton;
    private GenericAlert alert;
    private String phoneSpec_URL;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button emergencyButton_category;
    public Button emergencyButton_trigger;
    private TextView actionButton_emergencyPlaces;
    private TextView actionButton_turnOffFilter;
    private TextView actionButton_filterBook;
    private TextView indicator_filterActive;
    private LinearLayout layout_categorySelector;
    /**
     * Non-null while a category filter is chosen, as a Property/Operator/Value object.
     * HandleCategoryTrigger tests it for null to decide which state follows when the menu closes.
     */
    public JSONObject filterObject;
    /**
     * Null when the selector returned "[]" for subcategories, otherwise an "in" condition on
     * SubCategoryID.
     */
    public JSONObject subCategoryFilterObject;
    public boolean flag_getNews = true;
    public boolean parkingFilterActive = false;
    private String getNewsUrl;
    /**
     * Preference key holding the yyyy-MM-dd date of the last in-app message actually displayed. It
     * is written only in ShowInAppMessage, so a day on which no message came back still allows
     * another request on the next CheckGetAppMessage.
     */
    private static final String KEY_MESSAGE_ACCESS = "AppMessage_Places_LastAccess";
    private String formattedCurrentDate;
    private FloatingActionButton button_emergencyTrigger;
    private FloatingActionButton button_filterCloseTrigger;

    private double currentLat;
    private double currentLong;
    /**
     * Kept in the activity's private preferences (getPreferences), not the default ones used for
     * the message date. It holds the last headline shown in the banner.
     */
    private static final String storageKey_News="LATEST_NEWS_HEADLINE";

    private String accessToken;
    /**
     * JSON body for the in-app message request, built in CreateGetInAppMessageRequest before the
     * task starts.
     */
    private JSONObject subrequestObject;

    /**
     * Relative path; each request prefixes it with the host's baseURL into usedUrl and leaves this
     * field unchanged.
     */
    private String url_getInApp="api/AppMessage/Get";
    private boolean categoryFilter_active=false;
    private RadioButton radioCategory_hospital;
    private RadioButton radioCategory_fireStation;
    private RadioButton radioCategory_policeStation;

    private ArrayList<NewsAround> newsArounds=new ArrayList<>();
    /**
     * Relative path until CompleteUrl prefixes it in place.
     */
    private String url_getCategory="api/PlaceCategory/GET";
    private ArrayList<PlacesCategory> placesCategories;
    AlertDialog categoryListPopup;
    private JSONArray requestArray;
    private JSONObject requestObject;
    /**
     * Empty until a filter is chosen; shown after the filter label in the indicator and on the
     * category button.
     */
    private String selectedCategoryName="";
    private String usedUrl;

    /**
     * onCreateView replaces alert with a new GenericAlert whenever an activity is attached, so a
     * value set here before the view is created is overwritten then.
     */
    public void SetAlert(GenericAlert alertDialog){
        alert=alertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(getActivity()!=null){
            alert = new GenericAlert(getActivity());
        }
        thisView = inflater.inflate(R.layout.fragment_venue, container, false);
        listView = (ListView) thisView.findViewById(R.id.venueFragment_list);
        loadingMark = (ProgressBar) thisView.findViewById(R.id.placesFragment_loading);
        // Tints the indeterminate spinner with the inactive-tab colour; SRC_IN keeps the
        // drawable's shape and replaces only its colour.
        loadingMark.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.color_tabInactive), PorterDuff.Mode.SRC_IN);
        // Spinner and retry button start hidden; both are handed to the adapter below through
        // AssignProgressBar and AssignRetryButton.
        loadingMark.setVisibility(View.GONE);
        retryButton=(Button) thisView.findViewById(R.id.fragment_retryButton);
        retryButton.setVisibility(View.GONE);
        // Wires the floating buttons, whose fields HandleCategoryTrigger reads. This and
        // SetupActionButton must both run before any click can reach that method.
        SetupCategoryViews(thisView);
        newsEntry1=(TextView)thisView.findViewById(R.id.newsItem_first);
        newsEntry1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner has a single entry, so it always opens the first item of newsArounds.
                OpenNewsUrl(0);
            }
        });
        layout_newsHolder=(LinearLayout) thisView.findViewById(R.id.venueFragment_newsHolder);
        layout_newsHolder.setVisibility(View.GONE);
        news_closeButton=(TextView) thisView.findViewById(R.id.news_closeButton);
        news_closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_newsHolder.setVisibility(View.GONE);
                flag_getNews = false;
            }
        });
        // Covers SetAdapter having run before the view existed. At that time listView was null, so
        // only the fields were stored; here the held adapter is attached, and an existing
        // viewAdapter is reused.
        if (listAdapter != null) {
            if (viewAdapter == null) {
                viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
            }
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            listAdapter.AssignProgressBar(loadingMark);
            listAdapter.AssignRetryButton(retryButton);
            AddListenerToList();
        }
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TriggerRetry();
            }
        });
        // Pull-to-refresh goes to onRefresh; the spinner is stopped later in ResetFragment.
        swipeRefreshLayout=(SwipeRefreshLayout) thisView.findViewById(R.id.venueFragment_SwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        SetupActionButton(thisView);
        background_filter=thisView.findViewById(R.id.placeFragment_blackBg);
        // Runs on every view creation. It schedules a request only when the host's activeTab_index
        // is 0 and no message was shown on today's date.
        CheckGetAppMessage();
        return thisView;
    }

    private void SetupActionButton(View thisView) {
        actionButton_turnOffFilter=(TextView) thisView.findViewById(R.id.placeFragment_button_turnOff);
        actionButton_emergencyPlaces=(TextView) thisView.findViewById(R.id.placeFragment_button_emergencyPlaces);
        actionButton_filterBook=(TextView) thisView.findViewById(R.id.placeFragment_button_bookParking);
        indicator_filterActive=(TextView) thisView.findViewById(R.id.placeFragment_TriggerIndicator);
        // The filter indicator reopens the same menu as the floating buttons, so a filtered view
        // can reach the turn-off action.
        indicator_filterActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCategoryTrigger();
            }
        });

        actionButton_turnOffFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TurnOffFilter();
            }
        });
        actionButton_emergencyPlaces.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowEmergencyPlaces();
            }
        });
        actionButton_filterBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterPlacesByBook();
            }
        });
    }

    /**
     * Compares the stored date string with today's formatted in the default locale. The fallback
     * "nothing" can never equal a formatted date, so a first run always schedules a request. When
     * the strings are equal, nothing is scheduled.
     */
    public void CheckGetAppMessage(){
        MainActivity parent = ((MainActivity)getActivity());
        if(parent!=null && parent.activeTab_index==0){
            String lastAccessedDate = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getString(KEY_MESSAGE_ACCESS, "nothing");
            Date currentDate=new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Kept in a field because ShowInAppMessage later stores this same string as the
            // last-access date.
            formattedCurrentDate = dateFormat.format(currentDate);
            if(!formattedCurrentDate.equals(lastAccessedDate)){
                // Delay the request by 6 to 11 seconds
                int randomResult = (new Random().nextInt(6))*1000+6000;
                // The Handler binds to the calling thread's Looper; called from onCreateView, that
                // is the UI thread, so the runnable runs there after the delay.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CreateGetInAppMessageRequest();
                    }
                },randomResult);
            }
        }
    }

    private void CreateGetInAppMessageRequest() {
        MainActivity parent = ((MainActivity)getActivity());
        // Checked again because the fragment may have been detached, or the tab changed, during
        // the delay.
        if(parent!=null && parent.activeTab_index==0){
            subrequestObject=new JSONObject();
            JSONArray filterArray=new JSONArray();
            // A local that shadows the filterObject field, so building this body leaves the venue
            // filter untouched.
            JSONObject filterObject=new JSONObject();
            try {
                filterObject.put("Property","Context");
                filterObject.put("Value","place");
                filterArray.put(filterObject);
                // The body becomes {"Filter":[{"Property":"Context","Value":"place"}]}.
                subrequestObject.put("Filter",filterArray);
                // Token, phone spec and full URL are copied into fields that the background task
                // reads. They must be set before executeOnExecutor.
                accessToken=parent.tokenString;
                phoneSpec_URL=parent.phoneSpec_URL;
                usedUrl=parent.baseURL+url_getInApp;
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queueing behind them on the default serial executor. The "" argument is ignored
                // by doInBackground.
                new SendGetInAppMessageRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Always builds a fresh animation wrapper. If the view is not created yet, it only stores the
     * adapters, and onCreateView attaches them.
     */
    public void SetAdapter(VenueListAdapter adapter) {
        listAdapter = adapter;
        viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);

        if (listView != null) {
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            listAdapter.AssignProgressBar(loadingMark);
            listAdapter.AssignRetryButton(retryButton);
            AddListenerToList();
        }
    }

    /**
     * Replaces any earlier listener, so repeated calls after adapter swaps leave exactly one.
     */
    private void AddListenerToList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenVenueDetail(position);
            }
        });
    }

    /**
     * Taps are ignored while the filter menu is open. Otherwise it passes the venue's id (narrowed
     * from long to int), extra text, counters and list position to the detail screen.
     */
    private void OpenVenueDetail(int index) {
        if(currentState!=STATE_ACTION_BUTTON_SHOWN){
            Intent newIntent=new Intent(getContext(), VenuePageActivity.class);
            newIntent.putExtra("selectedVenueID", (int)listAdapter.getItemId(index));
            newIntent.putExtra("extraInfo",listAdapter.GetStringAt(index));
            newIntent.putExtra("eventCount",listAdapter.GetVenueAt(index).eventCounter);
            newIntent.putExtra("promoCount",listAdapter.GetVenueAt(index).promoCounter);
            newIntent.putExtra("Index",index);
            startActivityForResult(newIntent,REQUESTCODE_DETAIL);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A detail result updates that venue's like state in the adapter. The -1 default means the
        // ID extra was absent, and then nothing changes.
        if(requestCode==REQUESTCODE_DETAIL && resultCode==Activity.RESULT_OK){
            int selectedID=data.getIntExtra("selectedID",-1);
            boolean selectedStatus=data.getBooleanExtra("selectedLike",false);
            int selectedLikeCount=data.getIntExtra("selectedLikeCount",0);
            if(selectedID!=-1){
                listAdapter.UpdateLikeStatus(selectedID,selectedStatus,selectedLikeCount);
            }
        }else if(requestCode==REQUESTCODE_GETCATEGORY && resultCode==Activity.RESULT_OK){
            String response_CategoryName=data.getStringExtra("Category_Name");
            int response_CategoryID=data.getIntExtra("Category_ID",-1);
            String subCategoryFilter = data.getStringExtra("SubCategory_Filter");

            if(response_CategoryID!=-1){
                ApplyCategoryChange(response_CategoryName,response_CategoryID,subCategoryFilter);
            }
        }
    }

    /**
     * Retrying is left entirely to the adapter, which holds the retry button given to it.
     */
    private void TriggerRetry() {
        listAdapter.RetryConnection();
    }

    /**
     * Unlike SetAdapter, it hands the spinner and retry button to the adapter even before the view
     * exists, when they are still null. swipeRefreshLayout is non-null whenever listView is, since
     * onCreateView assigns both, which makes stopping the refresh spinner here valid.
     */
    public void ResetFragment(VenueListAdapter newAdapter){
        listAdapter = newAdapter;
        listAdapter.AssignProgressBar(loadingMark);
        listAdapter.AssignRetryButton(retryButton);
        if(listView!=null){
            viewAdapter = new SwingBottomInAnimationAdapter(listAdapter);
            viewAdapter.setAbsListView(listView);
            listView.setAdapter(viewAdapter);
            swipeRefreshLayout.setRefreshing(false);
            AddListenerToList();
        }
    }

    /**
     * Collapses the menu and the overlay, forces the filter state and shows the indicator. For
     * example, after choosing parking it shows the filter label, a space, then "Parking". It does
     * not read filterObject, so callers may build that before or after.
     */
    private void UpdateFilterButton(){
        currentState=STATE_FILTER_ACTIVE;
        actionButton_filterBook.setVisibility(View.GONE);
        actionButton_emergencyPlaces.setVisibility(View.GONE);
        actionButton_turnOffFilter.setVisibility(View.GONE);
        background_filter.setVisibility(View.GONE);
        button_emergencyTrigger.setVisibility(View.GONE);
        button_filterCloseTrigger.setVisibility(View.GONE);
        String filterString=getString(R.string.VenueFragment_Filter)+" "+selectedCategoryName;
        indicator_filterActive.setText(filterString);
        indicator_filterActive.setVisibility(View.VISIBLE);
    }

    /**
     * The two floating buttons and the emergency trigger all call HandleCategoryTrigger, so any of
     * them toggles the same menu. The category button instead opens the category selector.
     */
    private void SetupCategoryViews(View thisView) {
        button_emergencyTrigger=(FloatingActionButton) thisView.findViewById(R.id.placeFragment_EmergencyTrigger);
        button_emergencyTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCategoryTrigger();
            }
        });
        button_filterCloseTrigger=(FloatingActionButton) thisView.findViewById(R.id.placeFragment_FilterCloseTrigger);
        button_filterCloseTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCategoryTrigger();
            }
        });
        emergencyButton_trigger = (Button) thisView.findViewById(R.id.places_emergencyTrigger);
        emergencyButton_trigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleCategoryTrigger();
            }
        });
        emergencyButton_category = (Button) thisView.findViewById(R.id.places_emergencyCategory);
        emergencyButton_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleSelectCategory();
            }
        });
    }

    /**
     * From idle, the menu opens without the turn-off action, since no filter exists. From the
     * filter state, turn-off is included. From the open state, the menu closes.
     */
    private void HandleCategoryTrigger() {
        if(currentState==STATE_IDLE){
            actionButton_filterBook.setVisibility(View.VISIBLE);
            actionButton_emergencyPlaces.setVisibility(View.VISIBLE);
            actionButton_turnOffFilter.setVisibility(View.GONE);
            background_filter.setVisibility(View.VISIBLE);
            button_filterCloseTrigger.setVisibility(View.VISIBLE);
            button_emergencyTrigger.setVisibility(View.GONE);
            indicator_filterActive.setVisibility(View.GONE);
            currentState=STATE_ACTION_BUTTON_SHOWN;
        }else if(currentState==STATE_FILTER_ACTIVE){
            actionButton_filterBook.setVisibility(View.VISIBLE);
            actionButton_emergencyPlaces.setVisibility(View.VISIBLE);
            actionButton_turnOffFilter.setVisibility(View.VISIBLE);
            background_filter.setVisibility(View.VISIBLE);
            button_filterCloseTrigger.setVisibility(View.VISIBLE);
            button_emergencyTrigger.setVisibility(View.GONE);
            indicator_filterActive.setVisibility(View.GONE);
            currentState=STATE_ACTION_BUTTON_SHOWN;
        }else if(currentState==STATE_ACTION_BUTTON_SHOWN){
            actionButton_filterBook.setVisibility(View.GONE);
            actionButton_emergencyPlaces.setVisibility(View.GONE);
            actionButton_turnOffFilter.setVisibility(View.GONE);
            background_filter.setVisibility(View.GONE);
            button_filterCloseTrigger.setVisibility(View.GONE);
            // The next state depends on which filter exists. For example, after
            // FilterPlacesByBook, filterObject is null but parkingFilterActive is true, so closing
            // the menu lands in the filter state with the indicator shown.
            if(filterObject==null && !parkingFilterActive){
                currentState=STATE_IDLE;
                button_emergencyTrigger.setVisibility(View.VISIBLE);
                indicator_filterActive.setVisibility(View.GONE);
            }else{
                currentState=STATE_FILTER_ACTIVE;
                button_emergencyTrigger.setVisibility(View.GONE);
                indicator_filterActive.setVisibility(View.VISIBLE);
            }
        }
    }

    private void HandleSelectCategory() {
        CreateGetPlacesCategoryRequest();
    }

    /**
     * Rebuilds the whole button layout from categoryFilter_active and parkingFilterActive rather
     * than from currentState, so a menu left open is closed. It does nothing while the fragment
     * has no activity.
     */
    public void PreserveToggleLook(){
        if(getActivity()!=null) {
            if (!categoryFilter_active && !parkingFilterActive) {
                actionButton_filterBook.setVisibility(View.GONE);
                actionButton_emergencyPlaces.setVisibility(View.GONE);
                actionButton_turnOffFilter.setVisibility(View.GONE);
                indicator_filterActive.setVisibility(View.GONE);
                button_emergencyTrigger.setVisibility(View.VISIBLE);
                button_filterCloseTrigger.setVisibility(View.GONE);
                background_filter.setVisibility(View.GONE);
                currentState=STATE_IDLE;
            }else{
                // In the filtered case, it also restores the pressed colour and the category label
                // that HandleCategoryClick and ApplyCategoryChange set.
                UpdateFilterButton();
                emergencyButton_trigger.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_emergencyButton_pressed));
                emergencyButton_category.setVisibility(View.VISIBLE);
                emergencyButton_category.setText(selectedCategoryName);
            }
        }
    }

    /**
     * Clears filterObject and both filter flags, returns every control to the idle layout, then
     * calls the host's CheckLocationPermision("Places"). That same call is the last step of every
     * filter change in this class.
     */
    private void TurnOffFilter() {
        filterObject = null;
        actionButton_filterBook.setVisibility(View.GONE);
        actionButton_emergencyPlaces.setVisibility(View.GONE);
        actionButton_turnOffFilter.setVisibility(View.GONE);
        indicator_filterActive.setVisibility(View.GONE);
        button_emergencyTrigger.setVisibility(View.VISIBLE);
        button_filterCloseTrigger.setVisibility(View.GONE);
        background_filter.setVisibility(View.GONE);
        currentState = STATE_IDLE;
        categoryFilter_active=false;
        parkingFilterActive=false;
        Activity caller = getActivity();
        if( caller instanceof MainActivity){
            MainActivity mainActivity=(MainActivity)caller;
            mainActivity.CheckLocationPermision("Places");
        }
    }

    /**
     * Opens the same selector activity as the category button.
     */
    private void ShowEmergencyPlaces() {
        CreateGetPlacesCategoryRequest();
    }

    /**
     * Parking is held as a flag, not a filter object. filterObject is cleared so the parking
     * choice stands alone, and "Parking" becomes the label.
     */
    private void FilterPlacesByBook() {
        parkingFilterActive=true;
        categoryFilter_active=false;
        selectedCategoryName="Parking";
        filterObject =null;
        UpdateFilterButton();
        Activity caller = getActivity();
        if( caller instanceof MainActivity){
            MainActivity mainActivity=(MainActivity)caller;
            mainActivity.CheckLocationPermision("Places");
        }
    }

    /**
     * Lat and lng are appended straight onto the given URL, so it must already end in "?" or "&".
     * For example, a base ending in "?" with 1.5 and 2.5 gives "...?lat=1.5&lng=2.5". The alert,
     * token and phone spec passed here overwrite the fields the other requests also read.
     */
    public void GetNewsAround(String getNewsUrl, double currentLat, double currentLong, GenericAlert alert, String accessToken, String phoneSpec_Url) {
        this.getNewsUrl=getNewsUrl+"lat="+currentLat+"&lng="+currentLong;
        this.currentLat=currentLat;
        this.currentLong=currentLong;
        this.alert=alert;
        this.accessToken=accessToken;
        this.phoneSpec_URL=phoneSpec_Url;
        new SendGetNewsRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
    }

    /**
     * A GET with 15-second timeouts. The body is kept only on HTTP 200; any other code, or an
     * IOException, leaves serverResponse as "".
     */
    private class SendGetNewsRequest extends AsyncTask<String,Void,String>{
        HttpURLConnection httpURLConnection;
        String serverResponse="";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb=new StringBuilder();
            try {
                URL url=new URL(getNewsUrl);
                httpURLConnection=(HttpURLConnection)url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setInstanceFollowRedirects(true);
                // The bearer header is added only for a non-empty token, so a guest request goes
                // out without Authorization. The token must be non-null here.
                if(!accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization","Bearer "+ accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                if (httpURLConnection.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader( httpURLConnection.getInputStream(),"utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so "\n" is appended back to each line.
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse=""+sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ExtractNewsAround(s);
        }
    }

    /**
     * Each array element is taken as JSON text with getString and parsed by
     * NewsAround.ExtractData. The list is replaced as a whole, so OpenNewsUrl always indexes the
     * latest batch.
     */
    private void ExtractNewsAround(String response) {
        try {
            JSONObject result=new JSONObject(response);
            JSONArray dataArray=result.getJSONArray("Data");
            newsArounds=new ArrayList<>();
            for(int i=0;i< dataArray.length();i++){
                NewsAround currentNews=new NewsAround();
                currentNews.ExtractData(dataArray.getString(i));
                newsArounds.add(currentNews);
            }
            PopulateNewsView();
        } catch (JSONException e) {
            e.printStackTrace();
            layout_newsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only when the fragment is visible and at least one item arrived. The first headline is
     * compared with the stored one. For example, with "A" stored, a new "A" keeps the banner
     * hidden, while "B" shows it and stores "B", so the next "B" stays hidden.
     */
    private void PopulateNewsView() {
        if(isVisible() && !newsArounds.isEmpty()){
            String oldNewsHeadline=getActivity().getPreferences(Activity.MODE_PRIVATE).getString(storageKey_News,"nggak ada isinya");

            if(oldNewsHeadline.equals(newsArounds.get(0).Title)){
                layout_newsHolder.setVisibility(View.GONE);
            }else{
                layout_newsHolder.setVisibility(View.VISIBLE);
                newsEntry1.setText(newsArounds.get(0).Title);
                if(getActivity()!=null){
                    SharedPreferences.Editor newsHeadlineEditor = getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
                    newsHeadlineEditor.putString(storageKey_News, newsArounds.get(0).Title);
                    newsHeadlineEditor.apply();
                }
            }
        }
    }

    /**
     * queryIntentActivities checks that some activity can handle the ACTION_VIEW intent.
     * startActivity would throw ActivityNotFoundException if none could, so in that case an alert
     * is shown instead.
     */
    private void OpenNewsUrl(int newsIndex) {
        boolean isIntentSafe=false;
        Uri webpage=Uri.parse(newsArounds.get(newsIndex).Url);
        Intent webIntent=new Intent(Intent.ACTION_VIEW,webpage);
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);
        isIntentSafe = activities.size() > 0;

        if(isIntentSafe){
            startActivity(webIntent);
        }else{
            alert.DisplayAlert("The browser cannot be accessed, please try again later","Sorry");
        }
    }

    /**
     * Each call prepends baseUrl again, so it must run once per fragment instance.
     */
    public void CompleteUrl(String baseUrl) {
        url_getCategory=baseUrl+url_getCategory;
    }

    /**
     * POSTs requestObject as JSON with 15-second timeouts. Like the news task, it yields "" on a
     * non-200 response or an IOException, which ProcessGetCategoryResponse reports as a connection
     * problem.
     */
    private class SendGetCategoryRequest extends AsyncTask<String,Void,String>{
        HttpURLConnection httpURLConnection;
        String serverResponse="";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb=new StringBuilder();
            // setFollowRedirects is static and changes the default for every HttpURLConnection
            // created afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            try {
                URL url=new URL(url_getCategory);
                httpURLConnection=(HttpURLConnection)url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches (false);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(!accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization","Bearer "+ accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                // The body is written after connect, and the stream is closed before
                // getResponseCode, which completes the request.
                OutputStreamWriter osw = new OutputStreamWriter(httpURLConnection.getOutputStream());
                osw.write(requestObject.toString());
                osw.close();

                if (httpURLConnection.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader( httpURLConnection.getInputStream(),"utf-8"));

                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse=""+sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ProcessGetCategoryResponse(s);
        }
    }

    /**
     * Starts the selector activity; no network call happens here. Its choice comes back through
     * onActivityResult with REQUESTCODE_GETCATEGORY and reaches ApplyCategoryChange.
     */
    private void CreateGetPlacesCategoryRequest(){
        Intent newIntent = new Intent(getActivity(),EmergencyCategorySelector.class);
        startActivityForResult(newIntent,REQUESTCODE_GETCATEGORY);
    }

    /**
     * An empty body gives the connection alert, and a false Status or malformed JSON gives the
     * generic alert. Otherwise each Data element is parsed into a PlacesCategory, and the picker
     * is shown.
     */
    private void ProcessGetCategoryResponse(String response) {
        if(response!=null && !response.isEmpty() && !response.equals("")){
            try {
                JSONObject mainObject=new JSONObject(response);
                boolean status=mainObject.getBoolean("Status");
                if(!status){
                    alert.DisplayAlert("Something went wrong, please try again later","Sorry");
                }else{
                    placesCategories=new ArrayList<>();
                    JSONArray dataArray=mainObject.getJSONArray("Data");
                    for(int i=0;i< dataArray.length();i++){
                        PlacesCategory currentCategory=new PlacesCategory();
                        currentCategory.ExtractData(dataArray.getString(i));
                        placesCategories.add(currentCategory);
                    }
                    ShowPlacesCategory();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later","Sorry");
            }
        }else{
            alert.DisplayAlert("Please check your internet connection","Sorry");
        }
    }

    private void ShowPlacesCategory() {
        String[] placeCategoryNames=new String[placesCategories.size()];
        for(int i=0;i< placesCategories.size();i++){
            placeCategoryNames[i]=placesCategories.get(i).CategoryName;

            // Premium categories are marked with " *" when there is no token.
            if(placesCategories.get(i).IsPremium && (accessToken==null || accessToken.isEmpty() || accessToken.equals(""))){
                placeCategoryNames[i]=placeCategoryNames[i]+" *";
            }
        }

        alert.Dismiss();
        AlertDialog.Builder popUpBuilder=new AlertDialog.Builder(getActivity());
        popUpBuilder.setTitle("Select Category");
        boolean userAuthorized = true;
        if(accessToken==null || accessToken.isEmpty() || accessToken.equals("")){
            userAuthorized = false;
        }
        // A local that shadows the venue listAdapter field. This adapter is given the login state
        // so it can present premium entries for guests.
        PlaceCategoryAdapter listAdapter=new PlaceCategoryAdapter(placesCategories,getActivity(),userAuthorized);

        popUpBuilder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HandleCategoryClick(which);
            }
        });
        categoryListPopup = popUpBuilder.create();
        categoryListPopup.show();
    }

    /**
     * A premium category chosen without a token only shows a login alert and leaves the filter
     * unchanged. Otherwise it sets the category filter and label, builds filterObject, and calls
     * the host. It does not clear parkingFilterActive or call UpdateFilterButton the way
     * ApplyCategoryChange does.
     */
    private void HandleCategoryClick(int index){
        alert.Dismiss();
        if(placesCategories.get(index).IsPremium && (accessToken==null || accessToken.isEmpty() || accessToken.equals(""))){
            alert.DisplayAlert("You must be logged in to activate the \""+placesCategories.get(index).CategoryName+"\" filter","Sorry");
        }else{
            categoryFilter_active=true;
            emergencyButton_trigger.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_emergencyButton_pressed));
            emergencyButton_category.setVisibility(View.VISIBLE);
            selectedCategoryName=placesCategories.get(index).CategoryName;
            emergencyButton_category.setText(placesCategories.get(index).CategoryName);
            filterObject=new JSONObject();
            try {
                filterObject.put("Property","PlaceCategoryID");
                filterObject.put("Operator","eq");
                filterObject.put("Value",placesCategories.get(index).ID);
                Activity caller = getActivity();
                if( caller instanceof MainActivity){
                    MainActivity mainActivity=(MainActivity)caller;
                    mainActivity.CheckLocationPermision("Places");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the adapter's data and drops the reference. The list keeps its current viewAdapter
     * until SetAdapter or ResetFragment supplies a new one.
     */
    public void ClearData() {
        if(listAdapter!=null){
            listAdapter.ClearData();
        }
        listAdapter=null;
    }

    /**
     * For example, name "Hospital", ID 7 and sub "[]" give filterObject
     * {"Property":"PlaceCategoryID","Operator":"eq","Value":7} and a null subcategory object. A
     * sub of "[3,4]" instead gives {"Property":"SubCategoryID","Operator":"in","Value":"[3,4]"},
     * with the list kept as a string, not a JSONArray.
     */
    public void ApplyCategoryChange(String response_CategoryName, int response_CategoryID, String subCategoryFilter) {
        categoryFilter_active=true;
        parkingFilterActive=false;
        emergencyButton_trigger.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.color_emergencyButton_pressed));
        emergencyButton_category.setVisibility(View.VISIBLE);
        selectedCategoryName=response_CategoryName;
        emergencyButton_category.setText(selectedCategoryName);
        UpdateFilterButton();
        filterObject=new JSONObject();
        try {
            filterObject.put("Property","PlaceCategoryID");
            filterObject.put("Operator","eq");
            filterObject.put("Value",response_CategoryID);
            // Only the exact text "[]" means no subcategories; any other text, including one with
            // spaces inside the brackets, is wrapped as a condition.
            if(subCategoryFilter.equals("[]")){
                subCategoryFilterObject=null;
            }else{
                subCategoryFilterObject=new JSONObject();
                subCategoryFilterObject.put("Property","SubCategoryID");
                subCategoryFilterObject.put("Operator","in");
                subCategoryFilterObject.put("Value",subCategoryFilter);
            }

            // The host is called last, once both filter objects hold the new choice.
            Activity caller = getActivity();
            if( caller instanceof MainActivity){
                MainActivity mainActivity=(MainActivity)caller;
                mainActivity.CheckLocationPermision("Places");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        Activity caller = getActivity();
        if( caller instanceof MainActivity){
            MainActivity mainActivity=(MainActivity)caller;
            mainActivity.RefreshData();
        }
    }

    /**
     * POSTs subrequestObject with 100-second timeouts and the same token and phone-spec headers.
     * It yields "" on a non-200 response or an IOException.
     */
    private class SendGetInAppMessageRequest extends AsyncTask<String,Void,String>{
        HttpURLConnection httpURLConnection;
        String serverResponse="";
        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb=new StringBuilder();
            try {
                URL url=new URL(usedUrl);
                httpURLConnection=(HttpURLConnection)url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type","application/json");
                if(!accessToken.isEmpty()){
                    httpURLConnection.setRequestProperty("Authorization","Bearer "+ accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec",phoneSpec_URL);
                httpURLConnection.connect();

                OutputStreamWriter osw = new OutputStreamWriter(httpURLConnection.getOutputStream());
                osw.write(subrequestObject.toString());
                osw.close();

                if (httpURLConnection.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader( httpURLConnection.getInputStream(),"utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse=""+sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ProcessInAppMessage(s);
        }
    }

    private void ProcessInAppMessage(String response) {
        // Checked again because the tab may have changed while the request was running.
        MainActivity parent = ((MainActivity)getActivity());
        if(parent!=null && parent.activeTab_index==0){
            // Skips an empty body and the literal text "null". Only when Status is true and Data
            // has a first element is its Content shown.
            if(response!=null && !response.isEmpty() && !response.equals("null")){
                try {
                    JSONObject responseObject=new JSONObject(response);
                    boolean status=responseObject.getBoolean("Status");
                    if(status){
                        JSONArray dataArray=responseObject.getJSONArray("Data");
                        if(dataArray.length()>0 && dataArray.get(0)!=null){
                            String dataContent=dataArray.getJSONObject(0).getString("Content");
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
     * The popup cannot be dismissed by back or an outside tap. Today's date is stored only after
     * it is shown, so CheckGetAppMessage skips requests for the rest of that date.
     */
    private void ShowInAppMessage(String content) {
        InAppMessage popup = new InAppMessage(getActivity(), content);
        popup.setCancelable(false);
        popup.show();
        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        SharedPreferences.Editor accessDateEditor =mSharedPreference.edit();
        accessDateEditor.putString(KEY_MESSAGE_ACCESS,formattedCurrentDate);
        accessDateEditor.apply();
    }

}

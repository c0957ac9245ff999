/*
 * Loads and shows the user's favorites, with an optional title search and pull-to-refresh.
 * onCreate gathers device details into a JSON header string, reads the base URL and token from the
 * DataStorage application, and starts the first load. Each load builds a page-1 request, adding
 * the search filter when one is set. SendGetFavoriteRequest posts it off the UI thread, and
 * ProcessFavoritesString parses events, seminars and promotions into two parallel lists.
 * SetupFavAdapter then hands those lists, with paging and request details, to a new
 * HappeningsAdapter. Tapping a row opens the matching detail screen, whose result can update likes
 * or trigger a reload.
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
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.HappeningsAdapter;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.Happenings;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.SupportView.GenericAlert;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener, so a swipe-down reruns the page-1 load through onRefresh.
 */
public class FavoriteActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * SetupFavAdapter rebuilds this after every completed load. OpenDetail, onActivityResult and
     * HandleRetry_Fav all read it, so it is null until the first response has been processed.
     */
    public HappeningsAdapter thisAdapter;

    /**
     * Request code that ties a detail screen's result back to onActivityResult.
     */
    private static final int REQUESTCODE_DETAIL = 595;

    //URL
    private String url_getFavorites = "api/UserFavorite/Get";
    /**
     * JSON text of device ID, brand, model and channel, built in onCreate. It goes into each
     * favorites request and is passed to the adapter for the requests it makes itself.
     */
    private String phoneSpec_URL;

    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;

    /**
     * CreateGetFavoriteRequest builds this on the UI thread just before starting the task, and the
     * task reads it in the background.
     */
    private JSONObject requestObject;
    /**
     * A null token makes CreateGetFavoriteRequest close the screen instead of loading.
     */
    private String accessToken;
    private String lastLoginDate;

    private GenericAlert alert;
    private int code_serverResponse;

    /**
     * Parallel lists: item i of happeningses was parsed from the raw JSON at index i of
     * happeningStrings. ProcessFavoritesString clears and refills both in place, and every new
     * adapter is given them.
     */
    private ArrayList<Happenings> happeningses = new ArrayList<>();
    private ArrayList<String> happeningStrings = new ArrayList<>();

    //Views
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar view_loading;
    private Button button_retry;
    private TextView pageTitle;
    private ImageView searchButton;
    private ImageView clearButton;
    private EditText searchField;
    InputMethodManager inputManager;

    //search bar
    private JSONObject searchFilter_fav = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // The device lookups are wrapped so that any failure falls back to empty strings for all
        // three values rather than stopping the screen.
        try {
            DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        } catch (Exception anyException) {
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }
        // Produces an object with keys DeviceID, Brand, Model and Channel, with Channel fixed to
        // "android". If a put throws, phoneSpec_URL stays null.
        JSONObject phoneSpecObject = new JSONObject();
        try {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand", Device_Brand);
            phoneSpecObject.put("Model", Device_Model);
            phoneSpecObject.put("Channel", "android");
            phoneSpec_URL = phoneSpecObject.toString();
        } catch (JSONException anyException) {
            anyException.printStackTrace();
        }
        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_favList);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Set home enabled
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //setup list
        listView = (ListView) findViewById(R.id.favoriteFragment_list);
        //setup alert
        alert = new GenericAlert(this);
        //setup search bar
        pageTitle = (TextView) findViewById(R.id.favorite_Title);
        searchField = (EditText) findViewById(R.id.favorite_searchField);
        searchButton = (ImageView) findViewById(R.id.toolbar_searchButton);
        clearButton = (ImageView) findViewById(R.id.favorite_searchClear);

        inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Only the key-down of Enter starts a search. The matching key-up and every other key
        // return false, so the field handles them normally.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    ExecuteSearch();
                    handled = true;
                }
                return handled;
            }
        });

        // The application object must be a DataStorage or these casts throw. The relative
        // favorites path is prefixed here, once per instance of the screen.
        String baseURL = ((DataStorage) getApplication()).usedURL;
        url_getFavorites = baseURL + url_getFavorites;
        accessToken = ((DataStorage) getApplication()).GetToken();
        lastLoginDate = ((DataStorage) getApplication()).LastLoginDate;
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.favoriteList_SwipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }
        view_loading = (ProgressBar) findViewById(R.id.favActivity_loading);
        button_retry = (Button) findViewById(R.id.favActivity_retryButton);
        // The first load starts as soon as the views and request details are ready.
        CreateGetFavoriteRequest();
    }

    /**
     * Every load starts at page 1: the first one, a refresh, a search and a reload after a detail
     * screen. Later pages are fetched by the adapter with the settings SetupFavAdapter gives it.
     * ProcessFavoritesString later dismisses or replaces the wait alert shown here.
     */
    private void CreateGetFavoriteRequest() {
        alert.ShowAlertOnly("Please Wait");
        requestObject = new JSONObject();
        try {
            requestObject.put("Page", 1);
            if (searchFilter_fav != null) {
                JSONArray filterArray = new JSONArray();
                filterArray.put(searchFilter_fav);
                // Example: searching "jazz" gives
                // {"Page":1,"Filter":[{"Property":"Title","Operator":"ilike","Value":"jazz"}]}.
                requestObject.put("Filter", filterArray);
            }
            // Without a token no request is sent and the screen finishes.
            if (accessToken == null) {
                this.finish();
            } else {
                // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on
                // the default serial executor.
                new SendGetFavoriteRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void ExecuteSearch() {
        String searchQuery = searchField.getText().toString();
        CreateSearchRequestObject(searchQuery);
    }

    /**
     * Hides the keyboard, turns the query into the shared search filter, then reloads. An empty
     * query or the literal text "null" clears the filter, which gives the unfiltered list.
     */
    private void CreateSearchRequestObject(String query) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        if (query == null || query.isEmpty() || query.equals("null")) {
            //invalid search query
            searchFilter_fav = null;
            CreateGetFavoriteRequest();
        } else {
            searchFilter_fav = new JSONObject();
            try {
                searchFilter_fav.put("Property", "Title");
                searchFilter_fav.put("Operator", "ilike");
                searchFilter_fav.put("Value", query);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            CreateGetFavoriteRequest();
        }
        // Hides the keyboard again, this time from whichever view holds focus after the reload has
        // started.
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Runs on the UI thread with the raw response. Each failure case builds an adapter with zero
     * pages and shows a message: maintenance, a null, empty or "null" body, a false Status, a null
     * Data, three empty arrays, or a JSON error. Only a full parse dismisses the wait alert.
     */
    private void ProcessFavoritesString(String response) {
        // Stops the pull-to-refresh spinner whatever the outcome.
        swipeRefreshLayout.setRefreshing(false);
        if ("Maintenance".equals(response)) {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            SetupFavAdapter(0);
        } else if (code_serverResponse == 503) {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            SetupFavAdapter(0);
        } else {
            if (response == null) {
                alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                SetupFavAdapter(0);
            } else {
                if (response.isEmpty() || response.equals("null")) {
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    SetupFavAdapter(0);
                } else {
                    String currentEventString;
                    Event newEvent;
                    String currentPromoString;
                    Promotion newPromo;
                    int i;
                    try {
                        // The lists are cleared only after the earlier checks pass, so the early
                        // error paths rebuild the adapter over the previous load's contents.
                        happeningses.clear();
                        happeningStrings.clear();
                        JSONObject mainObject = new JSONObject(response);
                        boolean status = mainObject.getBoolean("Status");
                        if (!status) {
                            //something is wrong
                            SetupFavAdapter(0);
                            alert.DisplayAlert("No data was found", "Sorry");
                        } else {
                            //extract data
                            //no data found
                            if (mainObject.isNull("Data")) {
                                SetupFavAdapter(0);
                                alert.DisplayAlert("No data was found", "Sorry");
                            } else {
                                JSONObject dataObject = mainObject.getJSONObject("Data");
                                // When Data is non-null, MetaInfo and all three arrays must be
                                // present; a missing one throws and lands in the catch.
                                JSONObject metainfoObject = mainObject.getJSONObject("MetaInfo");
                                int totalPages = metainfoObject.getInt("TotalPages");
                                JSONArray eventArray = dataObject.getJSONArray("Events");
                                JSONArray seminarArray = dataObject.getJSONArray("Seminars");
                                JSONArray promoArray = dataObject.getJSONArray("Promo");
                                if (eventArray.length() <= 0 && seminarArray.length() <= 0 && promoArray.length() <= 0) {
                                    //no favorites in any category
                                    SetupFavAdapter(0);
                                    alert.DisplayAlert("No data was found", "Sorry");
                                } else {
                                    // The lists hold events first, then seminars, then promotions.
                                    // With 2 events, 1 seminar and 1 promo, indices 0–1 are
                                    // events, 2 is the seminar and 3 is the promo. Seminars are
                                    // parsed as Event objects as well.
                                    for (i = 0; i < eventArray.length(); i++) {
                                        currentEventString = eventArray.getString(i);
                                        newEvent = new Event(true);
                                        newEvent.ParseDataFromJSON(currentEventString, null, null);
                                        happeningses.add(newEvent);
                                        happeningStrings.add(currentEventString);
                                    }
                                    for (i = 0; i < seminarArray.length(); i++) {
                                        currentEventString = seminarArray.getString(i);
                                        newEvent = new Event(true);
                                        newEvent.ParseDataFromJSON(currentEventString, null, null);
                                        happeningses.add(newEvent);
                                        happeningStrings.add(currentEventString);
                                    }
                                    for (i = 0; i < promoArray.length(); i++) {
                                        currentPromoString = promoArray.getString(i);
                                        newPromo = new Promotion(true);
                                        newPromo.ExtractData(currentPromoString);
                                        happeningses.add(newPromo);
                                        happeningStrings.add(currentPromoString);
                                    }
                                    // Passing the server's TotalPages lets the adapter decide
                                    // whether more pages can be loaded.
                                    SetupFavAdapter(totalPages);
                                    alert.Dismiss();
                                }
                            }
                        }
                    } catch (JSONException anyException) {
                        anyException.printStackTrace();
                        SetupFavAdapter(0);
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }
            }
        }
    }

    /**
     * Creates a fresh adapter on each call and gives it what it needs to request further pages
     * itself. That covers the page count, token and device header, URL, current filter, alert, and
     * the loading and retry views. The row click listener is attached again each time.
     */
    private void SetupFavAdapter(int totalPages) {
        thisAdapter = new HappeningsAdapter(this, happeningses);
        thisAdapter.happeningStrings = happeningStrings;
        listView.setAdapter(thisAdapter);

        thisAdapter.SetTotalPages(totalPages);
        thisAdapter.SetTransactionHeader(accessToken, phoneSpec_URL);
        thisAdapter.SetGetFavUrl(url_getFavorites);
        thisAdapter.SetAllowLoadData();
        thisAdapter.SetSearchFilter(searchFilter_fav);
        thisAdapter.SetAlert(alert);
        thisAdapter.SetViews(view_loading, button_retry);
        AddListenerToList();
    }

    /**
     * The tapped position indexes both adapter lists. isEvent picks the detail screen and the
     * cast. The raw JSON, the item's ID and the position are sent along.
     */
    private void OpenDetail(int index) {
        Intent newIntent;
        if (thisAdapter.happeningses.get(index).isEvent) {
            newIntent = new Intent(this, EventDetailActivity.class);
            newIntent.putExtra("eventString", thisAdapter.happeningStrings.get(index));
            newIntent.putExtra("eventID", ((Event) thisAdapter.happeningses.get(index)).ID);
        } else {
            newIntent = new Intent(this, PromoDetailActivity.class);
            newIntent.putExtra("promoString", thisAdapter.happeningStrings.get(index));
            newIntent.putExtra("promoID", ((Promotion) thisAdapter.happeningses.get(index)).ID);
        }
        newIntent.putExtra("Index", index);
        startActivityForResult(newIntent, REQUESTCODE_DETAIL);
    }

    /**
     * A detail result can carry an updated like state for one item, which the adapter applies in
     * place. It can also carry a RefreshFav flag, which reloads the list from page 1. A selectedID
     * of -1 means no like change was returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_DETAIL:
                if (resultCode == RESULT_OK) {
                    int selectedID = data.getIntExtra("selectedID", -1);
                    boolean selectedStatus = data.getBooleanExtra("selectedLike", false);
                    int selectedLikeCount = data.getIntExtra("selectedLikeCount", 0);
                    if (selectedID != -1) {
                        thisAdapter.UpdateLikeStatus(selectedID, selectedStatus, selectedLikeCount);
                    }
                    boolean refreshFav = data.getBooleanExtra("RefreshFav", false);
                    if (refreshFav == true) {
                        CreateGetFavoriteRequest();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the title and search icon for the search field and clear button.
     */
    public void ShowSearchField(View view) {
        searchButton.setVisibility(View.GONE);
        pageTitle.setVisibility(View.GONE);
        searchField.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        searchField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(FavoriteActivity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Clearing takes two steps. With text present, a tap only empties the field. A tap on an empty
     * field hides the search bar, restores the title and reloads without a filter.
     */
    public void HandleClearButton(View view) {
        String searchQuery = searchField.getText().toString();
        if (searchQuery.isEmpty()) {
            searchField.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            pageTitle.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            CreateSearchRequestObject("");
        } else {
            searchField.setText("");
        }
    }

    private void AddListenerToList() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenDetail(position);
            }
        });
    }

    @Override
    public void onRefresh() {
        CreateGetFavoriteRequest();
    }

    /**
     * The retry button was handed to the adapter in SetupFavAdapter. A retry therefore repeats the
     * adapter's own page load, not the page-1 request.
     */
    public void HandleRetry_Fav(View view) {
        thisAdapter.LoadMoreData();
    }

    /**
     * Posts requestObject to url_getFavorites in the background and hands the response string,
     * possibly null, to ProcessFavoritesString on the UI thread.
     */
    private class SendGetFavoriteRequest extends AsyncTask<String, Void, String> {
        String serverResponse = "";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            String response = networkConnection.SendPostRequest(requestObject, url_getFavorites, "");
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            ProcessFavoritesString(s);
        }
    }
}

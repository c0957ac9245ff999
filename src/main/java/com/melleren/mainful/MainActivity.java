/*
 * Ties the tabs, filters and list loading of the main screen together. onCreate restores the
 * session into fields, builds the five tabs, starts the three category fetches through
 * FilterHolder and loads the places list at once; events, seminars and promos wait until all three
 * fetches have answered. Every list load goes through SendListRequest, which numbers requests per
 * list so that only the newest answer reaches ProcessListResponse, where a new adapter is built
 * and handed to the fragment. Filter and sort changes coming from the fragments update the public
 * flags and reload only the list they concern.
 */
package com.melleren.mainful;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.EventListAdapter;
import com.melleren.mainful.CustomAdapter.FilterCategoryAdapter;
import com.melleren.mainful.CustomAdapter.MainTabAdapter;
import com.melleren.mainful.CustomAdapter.PromoListAdapter;
import com.melleren.mainful.CustomAdapter.VenueListAdapter;
import com.melleren.mainful.CustomUtilities.FilterHolder;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.EventsFragment;
import com.melleren.mainful.Fragments.MenuFragment;
import com.melleren.mainful.Fragments.PromoFragment;
import com.melleren.mainful.Fragments.SeminarFragment;
import com.melleren.mainful.Fragments.VenueFragment;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.EventCategory;
import com.melleren.mainful.ObjectData.PromoCategory;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.ObjectData.Venue;
import com.melleren.mainful.SupportView.GenericAlert;
import com.melleren.mainful.SupportView.ParkingRateSystem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen: the Places, Promo, Events and Seminar tabs and the menu. It loads page 1 of
 * each list and hands a fresh adapter to its fragment; the adapters load the later pages
 * themselves. It also holds the filter flags the fragments read back when their views are rebuilt.
 */
public class MainActivity extends AppCompatActivity
{
    //<editor-fold desc="State read by the fragments">
    public boolean eventFilter_expiring = false, eventFilter_ongoing = false, eventFilter_nearby = false;
    /**
     * Same shape as the event flags: ongoing and expiring are set by the Set*Filter methods,
     * nearby is turned on only in ApplyLocation once a non-zero position is known and turned off
     * by SetDefaultSort_*.
     */
    public boolean seminarFilter_expiring = false, seminarFilter_ongoing = false, seminarFilter_nearby = false;
    public boolean promoFilter_expiring = false, promoFilter_ongoing = false, promoFilter_nearby = false;

    /**
     * 0 Places, 1 Promo, 2 Events, 3 Seminar, 4 Menu: follows the selected tab.
     */
    public int activeTab_index = 0;

    /**
     * "" when logged out, never null.
     */
    public String tokenString = "";
    /**
     * Holds the JSON text SetupSession builds; every request sends it as the PhoneSpec header.
     */
    public String phoneSpec_URL;
    /**
     * Server base taken from DataStorage.usedURL; each relative path below is appended to it when
     * a request starts.
     */
    public String baseURL;
    //</editor-fold>

    private static final int REQUEST_CITY = 707;
    /**
     * Tags the permission request so onRequestPermissionsResult can ignore other answers, as
     * REQUEST_CITY does for the city chooser result.
     */
    private static final int REQUEST_LOCATION = 708;

    /**
     * These values index requestNumbers, so they must stay within 0 to 3 for its four slots.
     */
    private static final int LIST_PLACES = 0, LIST_PROMO = 1, LIST_EVENT = 2, LIST_SEMINAR = 3;

    private String url_getEvent = "api/Event/Get";
    private String url_getEventNearby = "api/Event/GetNearby";
    private String url_getPromo = "api/Promo/Get";
    private String url_getPromoNearby = "api/Promo/GetNearby";
    private String url_getPlaces = "api/PlaceLocation/Get";
    private String url_getNews = "api/News/GetAround?";
    private String url_eventCategory = "api/EventCategory/Get";
    /**
     * Seminar categories come from the event category endpoint narrowed by a query parameter.
     */
    private String url_seminarCategory = "api/EventCategory/Get?EventType=Seminar";
    private String url_promoCategory = "api/PromoCategory/Get";

    private DataStorage dataStorage;
    private GenericAlert alert;
    private FilterHolder filterHolder;
    private TextView view_city;

    private VenueFragment venueFragment;
    private PromoFragment promoFragment;
    private EventsFragment eventsFragment;
    private SeminarFragment seminarFragment;

    private VenueListAdapter venueAdapter;
    private PromoListAdapter promoAdapter;
    private EventListAdapter eventAdapter;
    private EventListAdapter seminarAdapter;

    /**
     * Counts the page-1 requests per list, so that an answer overtaken by a newer request of the
     * same list is dropped.
     */
    private int[] requestNumbers = new int[4];

    /**
     * The three category fetches started in onCreate each end in CallGetEventRequest; the lists
     * are loaded once all three have answered.
     */
    private int pendingFilterFetches = 3;

    /**
     * Set once the news request has started, so later binds of the places list do not ask again.
     */
    private boolean newsRequested = false;
    /**
     * 0,0 is the state before any fix is read; ApplyLocation treats exactly 0,0 as no position.
     */
    private double currentLat = 0, currentLong = 0;
    /**
     * Names the caller waiting on the permission dialog; cleared when the answer comes, so an
     * answer with nothing pending is ignored.
     */
    private String pendingLocationCaller;

    /**
     * Kept from the last category popup so ApplyInterestFilter can map the checked positions back
     * to category objects in the same order.
     */
    private ArrayList<EventCategory> eventCategories, seminarCategories;
    private ArrayList<PromoCategory> promoCategories;

    //<editor-fold desc="Lifecycle">
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dataStorage = (DataStorage) getApplication();
        // Must run before anything reading tokenString, phoneSpec_URL or baseURL, which the filter
        // fetches and list loads below all do.
        SetupSession();

        alert = new GenericAlert(this);
        // view_city must be found before ShowSelectedCity writes to it.
        view_city = (TextView) findViewById(R.id.mainActivity_cityButton);
        ShowSelectedCity();
        // SetupTabs creates the fragments whose fields the load methods read, so it must come
        // before LoadPlaces.
        SetupTabs();

        filterHolder = new FilterHolder(this);
        // Gives FilterHolder this activity, through which its fetch callbacks reach
        // CallGetEventRequest.
        filterHolder.instance_mainActivity = this;
        filterHolder.FetchEventFilter(baseURL + url_eventCategory, tokenString, phoneSpec_URL);
        filterHolder.FetchSeminarFilter(baseURL + url_seminarCategory, tokenString, phoneSpec_URL);
        filterHolder.FetchPromoFilter(baseURL + url_promoCategory, tokenString, phoneSpec_URL);

        // Reads a stored fix when permission was granted earlier, so the first places request can
        // carry coordinates; otherwise they stay 0.
        ReadLastLocation();
        // Places load straight away; the other three lists wait for the category fetches.
        LoadPlaces();

        if (IsTokenExist())
        {
            // The unrated parking check runs only for a logged-in user, since it sends the token.
            new ParkingRateSystem(this, tokenString, phoneSpec_URL).GetUnratedPlace(dataStorage.parkingURL);
        }
    }

    /**
     * Builds the PhoneSpec JSON the other screens build, and restores the token saved at login.
     */
    private void SetupSession()
    {
        String deviceID, deviceBrand, deviceModel;
        // Any exception while reading device data leaves all three values empty instead of
        // stopping the screen.
        try
        {
            deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceBrand = Build.BRAND;
            deviceModel = Build.MODEL;
        }
        catch (Exception e)
        {
            deviceID = "";
            deviceBrand = "";
            deviceModel = "";
        }

        JSONObject phoneSpecObject = new JSONObject();
        try
        {
            phoneSpecObject.put("DeviceID", deviceID);
            phoneSpecObject.put("Brand", deviceBrand);
            phoneSpecObject.put("Model", deviceModel);
            phoneSpecObject.put("Channel", "android");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        phoneSpec_URL = phoneSpecObject.toString();
        // Stored in DataStorage too, so other screens send the same PhoneSpec text.
        dataStorage.phoneSpecString = phoneSpec_URL;

        // Defaults to "" when no token was saved, keeping tokenString non-null.
        tokenString = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.tokenStorage_name), "");
        dataStorage.SetToken(tokenString);

        baseURL = dataStorage.usedURL;
    }

    private void SetupTabs()
    {
        venueFragment = new VenueFragment();
        promoFragment = new PromoFragment();
        eventsFragment = new EventsFragment();
        seminarFragment = new SeminarFragment();

        MainTabAdapter tabAdapter = new MainTabAdapter(getSupportFragmentManager());
        // The order of AddFragment calls fixes the tab indices 0 to 4 that activeTab_index and
        // HandleTabSelected rely on.
        tabAdapter.AddFragment(venueFragment, "Places");
        tabAdapter.AddFragment(promoFragment, "Promo");
        tabAdapter.AddFragment(eventsFragment, "Events");
        tabAdapter.AddFragment(seminarFragment, "Seminar");
        tabAdapter.AddFragment(new MenuFragment(), "Menu");

        ViewPager viewPager = (ViewPager) findViewById(R.id.mainActivity_viewPager);
        // Every tab keeps its view, so the lists survive switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(tabAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                activeTab_index = position;
                HandleTabSelected(position);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.mainActivity_tabs);
        // setupWithViewPager labels the tabs from getPageTitle, that is, from the titles passed to
        // AddFragment.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The daily in-app message of a tab is only asked for while that tab is shown.
     */
    private void HandleTabSelected(int position)
    {
        // The Menu tab, position 4, matches no case and so asks for no message.
        switch (position)
        {
            case 0:
                venueFragment.CheckGetAppMessage();
                break;
            case 1:
                promoFragment.CheckGetAppMessage();
                break;
            case 2:
                eventsFragment.CheckGetAppMessage();
                break;
            case 3:
                seminarFragment.CheckGetAppMessage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A chooser closed with Back returns RESULT_CANCELED and is ignored like a null result.
        if (requestCode == REQUEST_CITY && resultCode == RESULT_OK && data != null)
        {
            // DataStorage holds the chosen city; each later list request reads it for its City
            // header.
            dataStorage.selectedUserCity = data.getStringExtra("SelectedCity");
            ShowSelectedCity();
            // All four lists reload under the new city.
            RefreshData();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Session and menu">
    public boolean IsTokenExist()
    {
        return !tokenString.isEmpty();
    }

    public void RestartActivity()
    {
        // The fresh MainActivity runs onCreate again and re-reads the session, which is how logout
        // takes effect everywhere on this screen.
        Intent newIntent = new Intent(this, MainActivity.class);
        startActivity(newIntent);
        finish();
    }

    public void ShowLogoutWindow()
    {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton(R.string.value_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Removes the saved token so the next launch starts logged out, and clears
                        // both in-memory copies before the restart.
                        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
                                .remove(getString(R.string.tokenStorage_name)).apply();
                        dataStorage.SetToken("");
                        tokenString = "";
                        RestartActivity();
                    }
                })
                .setNegativeButton(R.string.value_no, null)
                .show();
    }

    public void ShowAboutWindow()
    {
        alert.DisplayAlert(getString(R.string.about_text), "About Us");
    }

    public void OpenStorePage()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void OpenFavoriteActivity()
    {
        if (CheckSignedIn("You must be logged in to see your favorites"))
        {
            startActivity(new Intent(this, FavoriteActivity.class));
        }
    }

    public void OpenStatusActivity()
    {
        if (CheckSignedIn("You must be logged in to see your parking status"))
        {
            startActivity(new Intent(this, Parking_ActiveOrder.class));
        }
    }

    public void OpenOrderDetailPage()
    {
        if (CheckSignedIn("You must be logged in to see your orders"))
        {
            Intent newIntent = new Intent(this, OrderDetailActivity.class);
            // The "FromMainPage" extra tells the opened screen where it was started from; what it
            // changes is decided there.
            newIntent.putExtra("FromMainPage", true);
            startActivity(newIntent);
        }
    }

    public void OpenTopupPage()
    {
        if (CheckSignedIn("You must be logged in to top up your balance"))
        {
            Intent newIntent = new Intent(this, Parking_Topup.class);
            newIntent.putExtra("FromMainPage", true);
            startActivity(newIntent);
        }
    }

    public void OpenCityChooser(View view)
    {
        // The choice comes back in onActivityResult under REQUEST_CITY.
        startActivityForResult(new Intent(this, LocationChooserActivity.class), REQUEST_CITY);
    }

    private void ShowSelectedCity()
    {
        String city = dataStorage.selectedUserCity;
        // A null or empty city is shown as "Global".
        view_city.setText("City: " + (city == null || city.isEmpty() ? "Global" : city));
    }

    /**
     * Logged out, the user is offered the login screen instead.
     */
    private boolean CheckSignedIn(String message)
    {
        if (!IsTokenExist())
        {
            alert.DisplaySignInPrompt(message);
            return false;
        }
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="Interest filters">
    public void CreateEventFilterPopup()
    {
        if (CheckSignedIn("You must be logged in to choose your event interests"))
        {
            // The popup opens only once the category list arrives; SendGetCategoryRequest shows a
            // wait alert meanwhile.
            new SendGetCategoryRequest(LIST_EVENT).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseURL + url_eventCategory);
        }
    }

    public void CreateSeminarFilterPopup()
    {
        if (CheckSignedIn("You must be logged in to choose your seminar interests"))
        {
            new SendGetCategoryRequest(LIST_SEMINAR).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseURL + url_seminarCategory);
        }
    }

    public void CreatePromoFilterPopup()
    {
        if (CheckSignedIn("You must be logged in to choose your promo interests"))
        {
            new SendGetCategoryRequest(LIST_PROMO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseURL + url_promoCategory);
        }
    }

    /**
     * Reads the category list and shows it with the categories checked that the held filter
     * selects (all of them when there is no filter yet).
     */
    private void ProcessCategoryResponse(int list, String response)
    {
        // Only "Maintenance" is checked by name; an empty answer fails the JSON parsing below and
        // gets the connection alert.
        if (response.equals("Maintenance"))
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            return;
        }

        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        JSONObject heldFilter;
        try
        {
            // "Data" must be an array; each element's JSON text is handed to ExtractData.
            JSONArray dataArray = new JSONObject(response).getJSONArray("Data");
            if (list == LIST_PROMO)
            {
                promoCategories = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++)
                {
                    PromoCategory category = new PromoCategory();
                    category.ExtractData(dataArray.getString(i));
                    promoCategories.add(category);
                    names.add(category.CategoryName);
                    ids.add(category.ID);
                }
                // The held filter's "Value" array lists the IDs selected last time.
                heldFilter = filterHolder.filter_promo;
            }
            else
            {
                ArrayList<EventCategory> categories = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++)
                {
                    EventCategory category = new EventCategory();
                    category.ExtractData(dataArray.getString(i));
                    categories.add(category);
                    names.add(category.CategoryName);
                    ids.add(category.ID);
                }
                if (list == LIST_EVENT)
                {
                    // Kept so that after OK, ApplyInterestFilter maps the checked positions
                    // through the same list the popup showed.
                    eventCategories = categories;
                    heldFilter = filterHolder.filter_events;
                }
                else
                {
                    seminarCategories = categories;
                    heldFilter = filterHolder.filter_seminar;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            alert.DisplayAlert("Please check your internet connection", "Sorry");
            return;
        }

        // Closes the wait alert that SendGetCategoryRequest opened.
        alert.Dismiss();
        // Index i of names, ids and the checked array refers to the same category.
        ShowFilterPopup(list, names, CheckedCategories(heldFilter, ids));
    }

    private boolean[] CheckedCategories(JSONObject filter, ArrayList<Integer> ids)
    {
        boolean[] checked = new boolean[ids.size()];
        // optJSONArray gives null when "Value" is missing or not an array, which is treated as no
        // filter, so every row is checked.
        JSONArray selected = filter == null ? null : filter.optJSONArray("Value");
        for (int i = 0; i < checked.length; i++)
        {
            // Every row starts checked without a filter; with one, a row is checked only when its
            // ID appears: ids [3,5,8] and Value [5] give [false,true,false].
            checked[i] = selected == null;
            for (int j = 0; selected != null && j < selected.length(); j++)
            {
                if (selected.optInt(j) == ids.get(i))
                {
                    checked[i] = true;
                }
            }
        }
        return checked;
    }

    private void ShowFilterPopup(final int list, ArrayList<String> names, boolean[] checked)
    {
        final ListView listView = new ListView(this);
        // CHOICE_MODE_MULTIPLE keeps the checked state in the ListView, where the OK handler reads
        // it back.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new FilterCategoryAdapter(this, names));
        for (int i = 0; i < checked.length; i++)
        {
            listView.setItemChecked(i, checked[i]);
        }

        // Any list other than events or seminars gets the promo title.
        String title = list == LIST_EVENT ? "Event Interest" : list == LIST_SEMINAR ? "Seminar Interest" : "Promo Interest";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(listView)
                .setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getCheckedItemPositions may leave positions out; get(i) returns false
                        // for an absent key, so those rows count as unchecked.
                        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                        boolean[] result = new boolean[listView.getCount()];
                        for (int i = 0; i < result.length; i++)
                        {
                            result[i] = checkedItems.get(i);
                        }
                        // Cancel does nothing, so the held filter and the lists stay as they were.
                        ApplyInterestFilter(list, result);
                    }
                })
                .setNegativeButton(R.string.value_cancel, null)
                .show();
    }

    private void ApplyInterestFilter(int list, boolean[] checked)
    {
        if (list == LIST_EVENT)
        {
            // The checked positions are handed over first and the filter is then built from the
            // popup's category list, so both must be in the same order.
            filterHolder.GiveCheckedEvents(checked);
            filterHolder.CreateEventFilter(eventCategories);
        }
        else if (list == LIST_SEMINAR)
        {
            filterHolder.GiveCheckedSeminars(checked);
            filterHolder.CreateSeminarFilter(seminarCategories);
        }
        else
        {
            filterHolder.GiveCheckedPromo(checked);
            filterHolder.CreatePromoFilter(promoCategories);
        }
        // If this runs before all three startup fetches have answered, CallGetEventRequest counts
        // it as one of them.
        CallGetEventRequest();
    }

    /**
     * Loads the event, seminar and promo lists with the interest filters FilterHolder holds.
     */
    public void CallGetEventRequest()
    {
        // Counts down the startup fetches: from 3, the first two calls return early and the third
        // loads; once the count is 0, every call loads at once.
        if (pendingFilterFetches > 0)
        {
            pendingFilterFetches--;
            if (pendingFilterFetches > 0)
            {
                return;
            }
        }

        // Places are not reloaded here, as the interest filters do not apply to them.
        LoadEvents();
        LoadSeminars();
        LoadPromos();
    }
    //</editor-fold>

    //<editor-fold desc="List filters">
    public void SetEventFilter(boolean ongoing, boolean expiring)
    {
        // Each setter changes only its own list's flags and reloads only that list.
        eventFilter_ongoing = ongoing;
        eventFilter_expiring = expiring;
        LoadEvents();
    }

    public void SetSeminarFilter(boolean ongoing, boolean expiring)
    {
        seminarFilter_ongoing = ongoing;
        seminarFilter_expiring = expiring;
        LoadSeminars();
    }

    public void SetPromoFilter(boolean ongoing, boolean expiring)
    {
        promoFilter_ongoing = ongoing;
        promoFilter_expiring = expiring;
        LoadPromos();
    }

    public void SetDefaultSort_Event()
    {
        // Turning nearby off needs no location; turning it on goes through CheckLocationPermision
        // instead.
        eventFilter_nearby = false;
        LoadEvents();
    }

    public void SetDefaultSort_Seminar()
    {
        seminarFilter_nearby = false;
        LoadSeminars();
    }

    public void SetDefaultSort_Promo()
    {
        promoFilter_nearby = false;
        LoadPromos();
    }

    public void RefreshData()
    {
        // Each load raises its own list's request counter, so answers still in flight for the old
        // state are dropped.
        LoadPlaces();
        LoadPromos();
        LoadEvents();
        LoadSeminars();
    }

    /**
     * caller is "Event", "Seminar", "Promo" (nearby turned on) or "Places" (the place filter
     * changed). Without the permission it is asked for first, and the caller is served once the
     * answer comes.
     */
    public void CheckLocationPermision(String caller)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Only one caller is remembered; a second request before the answer replaces the
            // first.
            pendingLocationCaller = caller;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        else
        {
            ApplyLocation(caller);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // With no pending caller this activity did not ask, or the answer has already been
        // handled.
        if (requestCode == REQUEST_LOCATION && pendingLocationCaller != null)
        {
            String caller = pendingLocationCaller;
            pendingLocationCaller = null;

            // grantResults can be empty when the request is interrupted, which is handled as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ApplyLocation(caller);
            }
            else if (caller.equals("Places"))
            {
                // Places still load after a denial, just without a position.
                LoadPlaces();
            }
            else
            {
                LocationUnavailable(caller);
            }
        }
    }

    private void ApplyLocation(String caller)
    {
        // Read again, since permission may have been granted just now.
        ReadLastLocation();

        // The place list only sorts by distance, so it loads without a position too.
        if (caller.equals("Places"))
        {
            LoadPlaces();
            return;
        }

        // Exactly 0,0 is the initial value, so it means no fix has ever been read.
        if (currentLat == 0 && currentLong == 0)
        {
            LocationUnavailable(caller);
            return;
        }

        // Any other caller string matches no case and loads nothing.
        switch (caller)
        {
            case "Event":
                eventFilter_nearby = true;
                LoadEvents();
                break;
            case "Seminar":
                seminarFilter_nearby = true;
                LoadSeminars();
                break;
            case "Promo":
                promoFilter_nearby = true;
                LoadPromos();
                break;
        }
    }

    private void LocationUnavailable(String caller)
    {
        alert.DisplayAlert("Unable to get your location, please try again later", "Sorry");
        // The fragment's nearby toggle is switched back off, matching the flag, which was never
        // set; "Places" has no toggle and matches no case.
        switch (caller)
        {
            case "Event":
                eventsFragment.TurnOff_ActiveNearby();
                break;
            case "Seminar":
                seminarFragment.TurnOff_ActiveNearby();
                break;
            case "Promo":
                promoFragment.TurnOff_ActiveNearby();
                break;
        }
    }

    private void ReadLastLocation()
    {
        // Without permission the previous coordinates stay as they are.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS fix first, then the network fix; with neither, the old coordinates are kept.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
        {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null)
        {
            currentLat = location.getLatitude();
            currentLong = location.getLongitude();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Page 1 of each list">
    private void LoadEvents()
    {
        // Events and seminars use the same endpoints and differ only in the EventType operator
        // passed here.
        JSONObject body = CreateListBody(eventFilter_nearby, eventFilter_ongoing, eventFilter_expiring, "xeq", filterHolder.filter_events);
        SendListRequest(LIST_EVENT, eventFilter_nearby ? url_getEventNearby : url_getEvent, body);
        // The loading mark shows only before the first event adapter exists and once the
        // fragment's view has created the mark; BindEvents hides it again.
        if (eventAdapter == null && eventsFragment.initialLoadingMark != null)
        {
            eventsFragment.initialLoadingMark.setVisibility(View.VISIBLE);
        }
    }

    private void LoadSeminars()
    {
        JSONObject body = CreateListBody(seminarFilter_nearby, seminarFilter_ongoing, seminarFilter_expiring, "eq", filterHolder.filter_seminar);
        SendListRequest(LIST_SEMINAR, seminarFilter_nearby ? url_getEventNearby : url_getEvent, body);
    }

    private void LoadPromos()
    {
        JSONObject body = CreateListBody(promoFilter_nearby, promoFilter_ongoing, promoFilter_expiring, null, filterHolder.filter_promo);
        SendListRequest(LIST_PROMO, promoFilter_nearby ? url_getPromoNearby : url_getPromo, body);
    }

    /**
     * The place filter is the category the places tab picked, or the parking filter, which
     * excludes it; both travel as the adapter's category filter, so later pages keep them.
     */
    private void LoadPlaces()
    {
        JSONObject body = new JSONObject();
        try
        {
            // Places always send coordinates, 0,0 before any fix.
            body.put("Page", 1);
            body.put("Latitude", currentLat);
            body.put("Longitude", currentLong);

            JSONArray filterArray = new JSONArray();
            JSONObject categoryFilter = PlaceCategoryFilter();
            if (categoryFilter != null)
            {
                filterArray.put(categoryFilter);
                // A subcategory is added only after a category filter, and never together with the
                // parking filter.
                if (venueFragment.subCategoryFilterObject != null && !venueFragment.parkingFilterActive)
                {
                    filterArray.put(venueFragment.subCategoryFilterObject);
                }
            }
            // With no category set, an empty Filter array is sent.
            body.put("Filter", filterArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        SendListRequest(LIST_PLACES, url_getPlaces, body);
    }

    private JSONObject PlaceCategoryFilter()
    {
        if (venueFragment.parkingFilterActive)
        {
            JSONObject parkingFilter = new JSONObject();
            try
            {
                parkingFilter.put("Property", "HasParking");
                parkingFilter.put("Operator", "eq");
                parkingFilter.put("Value", true);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return parkingFilter;
        }
        return venueFragment.filterObject;
    }

    /**
     * The same body the list adapters send for their later pages. eventTypeOperator is "xeq" for
     * events, "eq" for seminars and null for promos, which have no EventType.
     */
    private JSONObject CreateListBody(boolean nearby, boolean ongoing, boolean expiring, String eventTypeOperator, JSONObject interestFilter)
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("Page", 1);
            // Coordinates go only with nearby, which also selects the Nearby endpoint in the Load
            // methods.
            if (nearby)
            {
                body.put("Latitude", currentLat);
                body.put("Longitude", currentLong);
            }

            JSONArray filterArray = new JSONArray();
            if (eventTypeOperator != null)
            {
                JSONObject typeFilter = new JSONObject();
                typeFilter.put("Property", "EventType");
                typeFilter.put("Operator", eventTypeOperator);
                // The single quotes around Seminar are part of the value string.
                typeFilter.put("Value", "'Seminar'");
                filterArray.put(typeFilter);
            }
            if (interestFilter != null)
            {
                filterArray.put(interestFilter);
            }
            if (ongoing || expiring)
            {
                JSONObject dateFilter = new JSONObject();
                dateFilter.put("Property", "EndDate");
                // Both flags give "[ongoing,expiry]", only ongoing "[ongoing]", only expiring
                // "[expiry]"; neither adds no date filter.
                dateFilter.put("Value", ongoing && expiring ? "[ongoing,expiry]" : ongoing ? "[ongoing]" : "[expiry]");
                filterArray.put(dateFilter);
            }
            body.put("Filter", filterArray);
            // When LastLoginDate is null, JSONObject.put leaves the key out of the body.
            body.put("LastAccess", dataStorage.LastLoginDate);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return body;
    }

    private void SendListRequest(int list, String path, JSONObject body)
    {
        // Each call raises the list's counter and gives the task that number: two quick event
        // loads take 4 and 5, and the answer of 4 is dropped because the counter then reads 5.
        requestNumbers[list]++;
        new SendGetListRequest(list, requestNumbers[list], body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseURL + path);
    }

    /**
     * Builds a new adapter from the answer and hands it to the list's fragment. A failed request
     * keeps the list that was shown; either way the refresh spinner stops.
     */
    private void ProcessListResponse(int list, String response)
    {
        // A null dataArray marks failure for the Bind methods, which then keep the shown adapter
        // when there is one.
        JSONArray dataArray = null;
        int totalPages = 0;

        if (response.equals("Maintenance"))
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if (response.isEmpty())
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else
        {
            try
            {
                JSONObject mainObject = new JSONObject(response);
                // A null "Data" is an empty list, not a failure; a missing "MetaInfo" or
                // "TotalPages" fails the whole answer.
                dataArray = mainObject.isNull("Data") ? new JSONArray() : mainObject.getJSONArray("Data");
                totalPages = mainObject.getJSONObject("MetaInfo").getInt("TotalPages");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // Reset because "Data" may have been read before the TotalPages read failed.
                dataArray = null;
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }

        switch (list)
        {
            case LIST_PLACES:
                BindPlaces(dataArray, totalPages);
                break;
            case LIST_PROMO:
                BindPromos(dataArray, totalPages);
                break;
            // Covers both events and seminars; BindEvents tells them apart.
            default:
                BindEvents(list, dataArray, totalPages);
                break;
        }
    }

    private void BindEvents(int list, JSONArray dataArray, int totalPages)
    {
        boolean seminar = list == LIST_SEMINAR;
        EventListAdapter oldAdapter = seminar ? seminarAdapter : eventAdapter;
        EventListAdapter adapter = oldAdapter;

        // A new adapter is built on success, or on failure when none exists yet, in which case it
        // starts empty with 0 pages.
        if (dataArray != null || oldAdapter == null)
        {
            ArrayList<Event> events = new ArrayList<>();
            ArrayList<String> eventStrings = new ArrayList<>();
            for (int i = 0; dataArray != null && i < dataArray.length(); i++)
            {
                String eventString = dataArray.optString(i);
                Event event = new Event(true);
                event.ParseDataFromJSON(eventString, null, null);
                events.add(event);
                eventStrings.add(eventString);
            }

            adapter = new EventListAdapter(this, new String[0], events);
            adapter.SetEventStrings(eventStrings);
            adapter.SetAlert(alert);
            // totalPage tells the adapter how many pages it may go on to load by itself.
            adapter.totalPage = totalPages;
            adapter.SetAllowLoadData();
            if (seminar)
            {
                adapter.SetAsSeminarAdapter();
                adapter.SetFilter(seminarFilter_ongoing, seminarFilter_expiring);
                adapter.AssignInterestFilter(filterHolder.filter_seminar);
            }
            else
            {
                adapter.SetFilter(eventFilter_ongoing, eventFilter_expiring);
                adapter.AssignInterestFilter(filterHolder.filter_events);
            }
            // A nearby adapter gets the position used for page 1, so its later pages match.
            if (seminar ? seminarFilter_nearby : eventFilter_nearby)
            {
                adapter.ActivateNearbyFilter();
                adapter.SetLocationData(currentLat, currentLong);
            }
        }

        if (seminar)
        {
            seminarAdapter = adapter;
            // The first adapter goes through SetAdapter, every later one through ResetFragment,
            // even when failure kept the old adapter.
            if (oldAdapter == null)
            {
                seminarFragment.SetAdapter(adapter);
            }
            else
            {
                // The list it replaces lets go of its images first.
                if (adapter != oldAdapter)
                {
                    seminarFragment.ClearData();
                }
                seminarFragment.ResetFragment(adapter);
            }
        }
        else
        {
            eventAdapter = adapter;
            if (oldAdapter == null)
            {
                eventsFragment.SetAdapter(adapter);
            }
            else
            {
                // The list it replaces lets go of its images first.
                if (adapter != oldAdapter)
                {
                    eventsFragment.ClearData();
                }
                eventsFragment.ResetFragment(adapter, this);
            }
            // Hidden after any answer, success or failure.
            if (eventsFragment.initialLoadingMark != null)
            {
                eventsFragment.initialLoadingMark.setVisibility(View.GONE);
            }
        }
    }

    private void BindPromos(JSONArray dataArray, int totalPages)
    {
        PromoListAdapter oldAdapter = promoAdapter;

        if (dataArray != null || oldAdapter == null)
        {
            ArrayList<Promotion> promos = new ArrayList<>();
            ArrayList<String> promoStrings = new ArrayList<>();
            for (int i = 0; dataArray != null && i < dataArray.length(); i++)
            {
                String promoString = dataArray.optString(i);
                Promotion promo = new Promotion(true);
                promo.ExtractData(promoString);
                promos.add(promo);
                promoStrings.add(promoString);
            }

            promoAdapter = new PromoListAdapter(this, promos, new String[0]);
            promoAdapter.AssignPromoString(promoStrings);
            promoAdapter.SetAlert(alert);
            promoAdapter.totalPage = totalPages;
            promoAdapter.SetAllowLoadData();
            promoAdapter.SetFilter(promoFilter_ongoing, promoFilter_expiring);
            promoAdapter.AssignInterestFilter(filterHolder.filter_promo);
            if (promoFilter_nearby)
            {
                promoAdapter.SetScrollFilter("Promo");
                promoAdapter.SetLocationData(currentLat, currentLong);
            }
        }

        // Same pattern as events: SetAdapter the first time, ResetFragment after that.
        if (oldAdapter == null)
        {
            promoFragment.SetAdapter(promoAdapter);
        }
        else
        {
            promoFragment.ResetFragment(promoAdapter);
        }

        // Before the fragment has built its view, no notice can be set; the count checked is of
        // whichever adapter is now bound, including an old one kept after a failure.
        if (promoFragment.thisView != null)
        {
            if (promoAdapter.getCount() == 0)
            {
                promoFragment.ShowNoDataNotif();
            }
            else
            {
                promoFragment.HideNoDataNotif();
            }
        }
    }

    private void BindPlaces(JSONArray dataArray, int totalPages)
    {
        VenueListAdapter oldAdapter = venueAdapter;

        if (dataArray != null || oldAdapter == null)
        {
            ArrayList<Venue> venues = new ArrayList<>();
            ArrayList<String> venueStrings = new ArrayList<>();
            for (int i = 0; dataArray != null && i < dataArray.length(); i++)
            {
                String venueString = dataArray.optString(i);
                Venue venue = new Venue();
                venue.ExtractData(venueString);
                venues.add(venue);
                venueStrings.add(venueString);
            }

            venueAdapter = new VenueListAdapter(this, venues, venueFragment);
            venueAdapter.SetStrings(venueStrings);
            venueAdapter.SetAlert(alert);
            // The places adapter always gets the position, unlike the event and promo adapters,
            // which get it only for nearby.
            venueAdapter.SetLocationData(currentLat, currentLong);
            venueAdapter.totalPage = totalPages;
            venueAdapter.SetAllowLoadData();
            // Built by the same method as LoadPlaces uses, so later pages carry the same category
            // filter.
            venueAdapter.AssignCategoryFilter(PlaceCategoryFilter());
            if (!venueFragment.parkingFilterActive)
            {
                venueAdapter.AssignSubCategoryFilter(venueFragment.subCategoryFilterObject);
            }
        }

        if (oldAdapter == null)
        {
            venueFragment.SetAdapter(venueAdapter);
        }
        else
        {
            venueFragment.ResetFragment(venueAdapter);
        }

        // The news banner is asked for once, when the places tab has its view to show it in.
        if (!newsRequested && venueFragment.thisView != null && venueFragment.flag_getNews)
        {
            newsRequested = true;
            venueFragment.GetNewsAround(baseURL + url_getNews, currentLat, currentLong, alert, tokenString, phoneSpec_URL);
        }
    }

    private class SendGetListRequest extends AsyncTask<String, Void, String>
    {
        private int list, requestNumber;
        private JSONObject body;
        private String city;

        SendGetListRequest(int list, int requestNumber, JSONObject body)
        {
            this.list = list;
            this.requestNumber = requestNumber;
            this.body = body;
            // Read on the main thread: the City header follows the chosen city.
            this.city = dataStorage.selectedUserCity;
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // An empty tokenString leaves out the Authorization header; the city was fixed when
            // the task was created.
            return new NetworkConnection(tokenString, phoneSpec_URL).SendPostRequest(body, urls[0], city);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // Answers overtaken by a newer request of the same list, and answers arriving while
            // the activity finishes, are dropped so an old reply cannot replace a newer list.
            if (requestNumber == requestNumbers[list] && !isFinishing())
            {
                ProcessListResponse(list, s);
            }
        }
    }

    private class SendGetCategoryRequest extends AsyncTask<String, Void, String>
    {
        private int list;

        SendGetCategoryRequest(int list)
        {
            this.list = list;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // On success ProcessCategoryResponse dismisses this alert; its failure paths show
            // another alert instead.
            alert.ShowAlertOnly("Please wait");
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // Category requests send no City header.
            return new NetworkConnection(tokenString, phoneSpec_URL).SendGetRequest(urls[0], "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            ProcessCategoryResponse(list, s);
        }
    }
    //</editor-fold>
}

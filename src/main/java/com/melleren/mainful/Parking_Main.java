package com.melleren.mainful;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melleren.mainful.CustomAdapter.ParkingSpotRecycleAdapter;
import com.melleren.mainful.CustomUtilities.ItemClickSupport;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.Fragments.DatePicker_WithLimit;
import com.melleren.mainful.ObjectData.CarProfile;
import com.melleren.mainful.ObjectData.ParkingSpot;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parking_Main extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnInfoWindowClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code sent with the location permission request; onRequestPermissionsResult acts only
     * on results that carry it.
     */
    private static final int REQUESTCODE_MAP = 927;
    /**
     * Preference keys for the last resolved user position, stored as floats in this activity's
     * private preferences; onMapReady reads them when the fused location is missing or (0,0) and
     * writes them after each resolve.
     */
    private static final String KEY_LATITUDE = "KEY_LATITUDE";
    private static final String KEY_LONGITUDE = "KEY_LONGITUDE";
    /**
     * Pricing filter choices. activeFilter holds one of them, and it picks both the PricingType
     * value sent to the server and the "Pricing" extra passed on when a spot is chosen.
     */
    private static final int FILTER_REGULER = 952;
    private static final int FILTER_ALLDAY = 826;
    /**
     * Filter panel states: in STATE_FILTER the pricing choices are shown over a dimmed background
     * and taps on the list are ignored.
     */
    private static final int STATE_IDLE = 114;
    private static final int STATE_FILTER = 130;
    /**
     * Values sent in the PricingType filter and in the "Pricing" extra, paired with FILTER_REGULER
     * and FILTER_ALLDAY respectively.
     */
    private static final String PRICING_REGULER = "regular";
    private static final String PRICING_ALLDAY = "all-day";
    /**
     * Both come from the application object and are handed to every NetworkConnection the tasks
     * create.
     */
    private String accessToken;
    private String phoneSpec;
    private String showedUserBalance;
    /**
     * Last balance the server returned; copied into DataStorage when it arrives and again when a
     * spot is picked.
     */
    private int currentUserBalance;

    /**
     * A new adapter is built on every successful spot load.
     */
    private ParkingSpotRecycleAdapter listAdapter;
    private int currentState; // 114 = idle, 130 = filter
    /**
     * Starts as FILTER_ALLDAY in onCreate and changes only when a pricing choice is picked in the
     * open filter panel.
     */
    private int activeFilter;

    private RecyclerView listView;
    /**
     * Replaced by a fresh list on each successful load, so adapter positions and HandleSelectSpot
     * indexes refer to the same list. While it is empty the place position is not yet known, which
     * onRequestPermissionsResult checks.
     */
    private ArrayList<ParkingSpot> parkingSpots = new ArrayList<ParkingSpot>();
    private TextView view_Balance;
    /**
     * Request body shared by two tasks: CreateGetCarRequest and CreateGetParkingSpotRequest each
     * replace it, and the tasks read it only when doInBackground runs.
     */
    private JSONObject requestObject;
    /**
     * Place whose spots are listed; -1 from DataStorage stops all loading and shows an error
     * instead.
     */
    private int placeID;
    private String placeName;
    private String code_enteredVoucher;
    /**
     * HTML for the facilities popup, taken from the first spot when that spot has facilities.
     */
    private String data_Facilities = "";
    /**
     * Position of the place, from the first spot of the latest load; used for the place marker,
     * the camera midpoint, the route destination and the geo URI.
     */
    private double place_Lat, place_Long;
    private GoogleApiClient googleApiClient;
    private GoogleMap activeMap;
    /**
     * These four are relative paths; onCreate prepends the base URL from DataStorage exactly once.
     */
    private String url_getSpot = "api/ParkingSpace/Get";
    private String url_getBalance = "api/Transaction/balance";
    private String termsUrl = "http://terms.example/disclaimer.php";
    private String url_getCarProfile = "api/UserCarProfile/Get";
    private String url_redeemVoucher = "api/vouchercode/redeem/";
    /**
     * Full redeem URL with the code appended, set just before SendRedeemCodeRequest starts and
     * read by that task.
     */
    private String usedUrl;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView view_placeName;
    private TextView view_placeAddress;
    private ImageView view_placeImage;
    private TextView button_regulerParking;
    private TextView button_allDayParking;
    private TextView activeButton_regulerParking;
    private TextView activeButton_allDayParking;
    private TextView view_operationalHour;
    private FloatingActionButton button_closeFilter;
    private FloatingActionButton button_Facilities;

    private View background_black;

    /**
     * Used only to format the balance; its setup is in GetViews.
     */
    private DecimalFormat numberFormat;
    private TextView view_selectedDate;
    /**
     * sentDate is the yyyy-MM-dd form sent in the SelectedDate filter and passed on as
     * "SelectedDate"; formattedDate is the dd MMM yyyy form shown on screen and passed as
     * "FormattedDate". Both start as today's date.
     */
    private String sentDate;
    private String formattedDate;
    /**
     * Locale.US fixes the month abbreviations and digits whatever the device locale is.
     */
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    DateFormat format_forDisplay = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * Created in GetViews, so nothing may show an alert before GetViews has run.
     */
    private GenericAlert alert;

    /**
     * Created on the first decoded route; later routes only replace its points.
     */
    private Polyline polyline;
    private MapFragment mapFragment;

    /**
     * User position as set by onMapReady; both stay 0 until then, which OpenThirdPartyMap checks.
     */
    private double userPos_Lat, userPos_Long;
    /**
     * Taken from DataStorage; HandleMapClick opens it in the image viewer.
     */
    private String url_GetDirection;
    /**
     * Directions query built by RequestDirection and read by SendGetDirectionRequest.
     */
    String requestURL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        currentState = STATE_IDLE;
        activeFilter = FILTER_ALLDAY;
        // GetViews must run first, because alert, the formats and sentDate are set there and the
        // requests below rely on them.
        GetViews();
        phoneSpec = ((DataStorage)getApplication()).phoneSpecString;
        accessToken = ((DataStorage)getApplication()).GetToken();
        String baseUrl = ((DataStorage)getApplication()).parkingURL;
        // Prefixing here turns each relative path into a full URL; the fields keep the full form
        // from then on.
        url_getSpot = baseUrl + url_getSpot;
        url_getBalance = baseUrl + url_getBalance;
        url_getCarProfile = baseUrl + url_getCarProfile;
        url_redeemVoucher = baseUrl + url_redeemVoucher;

        placeID = ((DataStorage)getApplication()).Parking_LocationID;
        url_GetDirection = ((DataStorage)getApplication()).PlaceDirectionURL;
        // The Google client, and so the map, is only built when fine location is granted, once
        // the first spots have given the place's position. Otherwise permission is requested
        // under REQUESTCODE_MAP, and onRequestPermissionsResult builds it once granted.
        int permissionStats = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionStats == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUESTCODE_MAP);
        }

        if (placeID == -1)
        {
            alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
        }
        else
        {
            // Before the spot request: both tasks read requestObject, which must end up holding the
            // spot filter.
            CreateGetCarRequest();
            CreateGetParkingSpotRequest();
            // The balance request uses no request body, so it can run alongside the other two.
            new SendGetBalanceRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * The null check means only the first call builds and connects the client. That matters
     * because both the permission result and every spot load may call this; the flow then
     * continues in onConnected.
     */
    private void SetGoogleClient()
    {
        if (googleApiClient == null)
        {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        }
    }

    /**
     * Location granted after the spots have given the place's position builds the client here.
     * Granted before that, HandleGetParkingSpotResult builds it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTCODE_MAP && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && !parkingSpots.isEmpty())
        {
            SetGoogleClient();
        }
    }

    /**
     * The map arrives later in onMapReady, on the main thread.
     */
    private void SetupMap()
    {
        mapFragment.getMapAsync(this);
    }

    private void GetViews()
    {
        // With the decimal separator forced on, an int balance such as 15000 formats as "15,000."
        // under a US-style default locale.
        numberFormat = (DecimalFormat) NumberFormat.getInstance();
        numberFormat.setDecimalSeparatorAlwaysShown(true);
        listView = (RecyclerView) findViewById(R.id.mainParking_listView);
        view_Balance = (TextView) findViewById(R.id.parking_main_userBalance);
        view_placeName = (TextView) findViewById(R.id.parking_main_placeName);
        view_placeAddress = (TextView) findViewById(R.id.venuePage_address);
        view_placeImage = (ImageView) findViewById(R.id.venuePage_thumbnail);
        button_regulerParking = (TextView) findViewById(R.id.parking_user_button_regularParking);
        button_allDayParking = (TextView) findViewById(R.id.parking_user_button_allDayParking);
        button_closeFilter = (FloatingActionButton) findViewById(R.id.parking_user_FilterCloseTrigger);
        activeButton_regulerParking = (TextView) findViewById(R.id.parking_user_activebutton_regularParking);
        activeButton_allDayParking = (TextView) findViewById(R.id.parking_user_activebutton_allDayParking);
        background_black = (View) findViewById(R.id.parking_user_blackBg);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mainParking_listRefresh);
        // Refresh is wired only when the layout has the swipe container.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(this);

        datePicker = new DatePicker_WithLimit();
        datePicker.SetActivity(this);
        datePicker.SetLimit(14);

        // Row taps pass the adapter position straight to HandleSelectSpot, which indexes
        // parkingSpots with it.
        ItemClickSupport.addTo(listView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                HandleSelectSpot(position);
            }
        });

        alert = new GenericAlert(this);
        view_selectedDate = (TextView) findViewById(R.id.mainParking_dateText);
        // One Date feeds both the displayed and the sent string, so the two start in agreement.
        Date currentDate = new Date();
        formattedDate = format_forDisplay.format(currentDate);
        view_selectedDate.setText(formattedDate);
        sentDate = format.format(currentDate);

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mainParking_Direction);
        // Clicks on the map view are turned off; getView can be null if the fragment has no view
        // yet.
        if (mapFragment.getView() != null)
        {
            mapFragment.getView().setClickable(false);
        }

        view_operationalHour = (TextView) findViewById(R.id.parking_main_operationalHour);
        button_Facilities = (FloatingActionButton) findViewById(R.id.parking_main_FacilitiesTrigger);
    }

    /**
     * Builds {"Filter":[...]} with three equality conditions: PlaceID equal to placeID,
     * PricingType equal to "regular" or "all-day", and SelectedDate equal to sentDate. For place
     * 12 on the all-day filter, the second entry is
     * {"Property":"PricingType","Operator":"eq","Value":"all-day"}. The previous requestObject is
     * discarded. If a put throws, no request is sent and no wait alert appears.
     */
    private void CreateGetParkingSpotRequest()
    {
        requestObject = new JSONObject();
        try
        {
            JSONObject filterObject = new JSONObject();
            filterObject.put("Property", "PlaceID");
            filterObject.put("Operator", "eq");
            filterObject.put("Value", placeID);

            JSONObject filterObject_Pricing = new JSONObject();
            filterObject_Pricing.put("Property", "PricingType");
            filterObject_Pricing.put("Operator", "eq");
            // Any activeFilter other than FILTER_REGULER sends the all-day value.
            if (activeFilter == FILTER_REGULER)
            {
                filterObject_Pricing.put("Value", PRICING_REGULER);
            }
            else
            {
                filterObject_Pricing.put("Value", PRICING_ALLDAY);
            }

            JSONObject filter_date = new JSONObject();
            filter_date.put("Property", "SelectedDate");
            filter_date.put("Operator", "eq");
            filter_date.put("Value", sentDate);

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);
            filterArray.put(filterObject_Pricing);
            filterArray.put(filter_date);

            requestObject.put("Filter", filterArray);
            // The wait alert is dismissed by HandleGetParkingSpotResult when the response arrives.
            alert.ShowAlertOnly("Please wait");
            new SendGetParkingSpotRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

    /**
     * Asks for the first page of the user's car profiles only; the body is {"Page":1}. It replaces
     * requestObject, which the spot request made right after it replaces again.
     */
    private void CreateGetCarRequest()
    {
        alert.ShowAlertOnly("Please wait");
        requestObject = new JSONObject();
        try
        {
            requestObject.put("Page", 1);
            new SendGetCarProfileRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // The map is requested only once the client is connected, so without a connected client
        // the map never loads.
        SetupMap();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // The map stays hidden afterwards; nothing in this class shows it again.
        if (mapFragment.getView() != null)
        {
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        if (mapFragment.getView() != null)
        {
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {

    }

    /**
     * Resolves the user's position in this order. First the fused last location, unless it is
     * exactly (0,0), which counts as no fix. Then the cached preference values. If the fused
     * location was null and the cache is empty, the map is hidden and nothing else happens. If the
     * fused location was (0,0) and the cache is empty too, the network provider's last known
     * location is used, and without one the map is hidden.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if (mapFragment.getView() != null)
            {
                mapFragment.getView().setVisibility(View.GONE);
            }
        }
        else
        {
            // May return null when no fix is known yet.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            activeMap = googleMap;
            // Gestures and zoom controls are turned off so the map acts as a fixed preview.
            activeMap.getUiSettings().setAllGesturesEnabled(false);
            activeMap.getUiSettings().setZoomControlsEnabled(false);

            double latitude;
            double longitude;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (lastLocation != null)
            {
                if (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)
                {
                    latitude = sharedPreferences.getFloat(KEY_LATITUDE, 0);
                    longitude = sharedPreferences.getFloat(KEY_LONGITUDE, 0);
                }
                else
                {
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                }
            }
            else
            {
                latitude = sharedPreferences.getFloat(KEY_LATITUDE, 0);
                longitude = sharedPreferences.getFloat(KEY_LONGITUDE, 0);
                if (latitude == 0 && longitude == 0)
                {
                    // No known location at all, hide the map
                    if (mapFragment.getView() != null)
                    {
                        mapFragment.getView().setVisibility(View.GONE);
                    }
                    return;
                }
            }

            if (latitude == 0 && longitude == 0)
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation == null)
                {
                    // No known location at all, hide the map
                    if (mapFragment.getView() != null)
                    {
                        mapFragment.getView().setVisibility(View.GONE);
                    }
                    return;
                }
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();

                // A position fetched from the network provider is cached at once; the same values
                // are written again below.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putFloat(KEY_LATITUDE, (float)latitude);
                editor.putFloat(KEY_LONGITUDE, (float)longitude);
                editor.apply();
            }

            // Hiding the placeholder image shows the map. The image also leaves the map's frame, so a
            // thumbnail download that ends later, or one a reload of the spots starts, cannot show
            // it over the map again.
            view_placeImage.setVisibility(View.GONE);
            ((ViewGroup) mapFragment.getView().getParent()).removeView(view_placeImage);
            userPos_Lat = latitude;
            userPos_Long = longitude;

            // clear removes the markers from any earlier call before both markers are added again.
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Posisi anda"));
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            // The place position is always set by now, because the client, and so this callback,
            // is only created after the first spot supplied it.
            activeMap.addMarker(new MarkerOptions().position(new LatLng(place_Lat, place_Long)).title(placeName));
            googleMap.setOnInfoWindowClickListener(this);

            // Caching as float keeps about seven significant digits, so 106.823456 is stored as
            // roughly 106.8235.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat(KEY_LATITUDE, (float)latitude);
            editor.putFloat(KEY_LONGITUDE, (float)longitude);
            editor.apply();

            // lastLocation decides whether the camera moves. It is still null when the position
            // came from the cache after a null fused location.
            MoveCameraToCoordinate(latitude, longitude, lastLocation, place_Lat, place_Long);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        return false;
    }

    /**
     * A null loc hides the map, even though the markers were already added. Otherwise the camera
     * targets the midpoint of the two points: user -6.2 and place -6.4 give a latitude of -6.3.
     * Zoom is a fixed 10, and the bearing is taken from loc. The route request is started only on
     * this branch.
     */
    private void MoveCameraToCoordinate(double lat, double lng, Location loc, double placeLat, double placeLng)
    {
        if (loc == null)
        {
            if (mapFragment.getView() != null)
            {
                mapFragment.getView().setVisibility(View.GONE);
            }
        }
        else
        {
            loc.getSpeed();
            double center_lat = (lat + placeLat)/2;
            double center_long = (lng + placeLng)/2;
            LatLng coordinate = new LatLng(center_lat, center_long);
            CameraPosition cameraPos = new CameraPosition.Builder().target(coordinate).zoom(10).bearing(loc.getBearing()).build();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPos);
            activeMap.animateCamera(cameraUpdate);
            RequestDirection();
        }
    }

    private void RequestDirection()
    {
        // Doubles concatenate in Java's default form, for example "-6.2,106.8".
        String origin = userPos_Lat + "," + userPos_Long;
        String destination = place_Lat + "," + place_Long;

        // The query carries only origin and destination; the response is handled by
        // DecodeWaypoints.
        requestURL = "https://maps.googleapis.com/maps/api/directions/json?" +
                "origin="+ origin +"&" +
                "destination="+ destination;

        new SendGetDirectionRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Both the wait alert and the refresh spinner are stopped first, whatever the outcome. Every
     * failure path ends in ShowAlertWithTrigger, whose OK button closes this screen: a false
     * Status, an empty Data array, malformed JSON and no response at all.
     */
    private void HandleGetParkingSpotResult(String data)
    {
        alert.Dismiss();
        swipeRefreshLayout.setRefreshing(false);
        // The literal text "null" counts as no response, the same as null or an empty string.
        if (data != null && !data.isEmpty() && !data.equals("null"))
        {
            try
            {
                JSONObject responseObject = new JSONObject(data);
                boolean status = responseObject.getBoolean("Status");
                if (status == false)
                    ShowAlertWithTrigger("Something went wrong, please try again later");
                else
                {
                    JSONArray dataArray = responseObject.getJSONArray("Data");
                    if (dataArray.length() == 0)
                        ShowAlertWithTrigger("There are no parking spot available");
                    else
                    {
                        parkingSpots = new ArrayList<ParkingSpot>();
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            ParkingSpot newParkingSpot = new ParkingSpot();
                            // Each element is passed to ParkingSpot as its JSON text.
                            newParkingSpot.ExtractData(dataArray.getString(i));

                            // Only the first spot supplies place-level data (name, address, image,
                            // position, hours and facilities); the other spots only fill the list.
                            if (i == 0)
                            {
                                placeName = newParkingSpot.PlaceName;
                                view_placeAddress.setText(newParkingSpot.Address1);
                                view_placeName.setText(newParkingSpot.PlaceName);
                                newParkingSpot.PlaceImageData(view_placeImage);
                                place_Lat = newParkingSpot.Latitude;
                                place_Long = newParkingSpot.Longitude;
                                // Builds the client only when fine location is granted; on later
                                // loads SetGoogleClient does nothing.
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED)
                                    SetGoogleClient();
                                String operationalHour = getString(R.string.parking_OperationalHour) + newParkingSpot.OperationalHour;
                                view_operationalHour.setText(operationalHour);
                                // Facilities count as missing when null, empty or the text "null",
                                // and then the button is hidden.
                                if (newParkingSpot.Facilities == null || newParkingSpot.Facilities.isEmpty() || newParkingSpot.Facilities.equals("null"))
                                {
                                    button_Facilities.setVisibility(View.GONE);
                                }
                                else
                                    data_Facilities = newParkingSpot.Facilities;
                            }
                            parkingSpots.add(newParkingSpot);
                        }

                        // A new adapter and layout manager are set on each load rather than
                        // updating the old ones.
                        listAdapter = new ParkingSpotRecycleAdapter(this, parkingSpots);
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
                        listView.setLayoutManager(layoutManager);
                        listView.setItemAnimator(new DefaultItemAnimator());
                        listView.setAdapter(listAdapter);
                        alert.Dismiss();
                    }
                }
            }
            catch (JSONException jex)
            {
                // Reached when Status or Data is missing or the text is not JSON.
                jex.printStackTrace();
                ShowAlertWithTrigger("Something went wrong, please try again later");
            }
        }
        else
            ShowAlertWithTrigger("Please check your internet connection");
    }

    /**
     * Failures here are silent: the balance view keeps its previous text and DataStorage keeps its
     * old value.
     */
    private void ProcessGetBalanceRequest(String data)
    {
        if (data != null && !data.isEmpty() && !data.equals("null"))
        {
            try
            {
                JSONObject responseObject = new JSONObject(data);
                boolean status = responseObject.getBoolean("Status");
                if (status == true)
                {
                    // Data must be a number for getInt; anything else throws and is caught below.
                    currentUserBalance = responseObject.getInt("Data");
                    showedUserBalance = "Your Balance : Rp " + numberFormat.format(currentUserBalance);
                    ((DataStorage) getApplication()).Parking_Balance = currentUserBalance;
                    view_Balance.setText(showedUserBalance);
                }
            }
            catch (JSONException jex)
            {
                jex.printStackTrace();
            }
        }
    }

    private void HandleGetCarProfileResult(String data)
    {
        if (data != null && !data.isEmpty() && !data.equals("null"))
        {
            try
            {
                JSONObject responseObject = new JSONObject(data);
                boolean status = responseObject.getBoolean("Status");
                if (status == true)
                {
                    JSONArray dataArray = responseObject.getJSONArray("Data");
                    // A non-empty list replaces the application-wide carProfiles; an empty list
                    // leaves it as it was and asks the user to add a car. A false Status does
                    // nothing.
                    if (dataArray.length() != 0)
                    {
                        ((DataStorage) getApplication()).carProfiles = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++)
                        {
                            CarProfile newCar = new CarProfile();
                            newCar.ExtractData(dataArray.getJSONObject(i));
                            ((DataStorage) getApplication()).carProfiles.add(newCar);
                        }
                    }
                    else
                        ShowCompleteProfileAlert();
                }
            }
            catch (JSONException jex)
            {
                jex.printStackTrace();
            }
        }
    }

    private void HandleRedeemVoucherResult(String data)
    {
        if (data != null && !data.isEmpty() && !data.equals("null"))
        {
            try
            {
                JSONObject responseObject = new JSONObject(data);
                boolean status = responseObject.getBoolean("Status");
                // Message is required; a response without it falls into the generic error below.
                String message = responseObject.getString("Message");
                if (status == true)
                {
                    alert.DisplayAlert(message, "Success");
                }
                else
                {
                    alert.DisplayAlert(message, "Sorry");
                }
                // The balance is refreshed whether or not the redeem succeeded.
                new SendGetBalanceRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
            catch (JSONException jex)
            {
                jex.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    private void DecodeWaypoints(String response)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray routes = jsonObject.getJSONArray("routes");
            // Only the first route is drawn. An empty routes array makes getJSONObject(0) throw,
            // which is caught, so nothing is drawn.
            JSONObject route = routes.getJSONObject(0);

            JSONObject overview_polyline = route.getJSONObject("overview_polyline");
            String encodedRouteString = overview_polyline.getString("points");
            List<LatLng> gPts = decodePolyPoints(encodedRouteString);
            PolylineOptions options = new PolylineOptions();
            for (int i = 0; i < gPts.size(); i++)
            {
                options.add(gPts.get(i));
            }
            options.color(Color.BLUE);

            // Later routes reuse the existing line and only swap its points, so repeated calls
            // never stack lines.
            if (polyline != null)
                polyline.setPoints(gPts);
            else
                polyline = activeMap.addPolyline(options);
        }
        catch (JSONException jex)
        {
            jex.printStackTrace();
        }
    }

    /**
     * Decodes the encoded polyline format used by the Directions response. Each coordinate is a
     * delta written as 5-bit chunks, lowest chunk first. Each chunk is a character minus 63, and
     * 0x20 marks that more chunks follow. Latitude and longitude deltas alternate, and the running
     * sums are scaled by 1e5. The path must be complete; a string that ends inside a value makes
     * charAt throw. An empty string gives an empty list.
     */
    public static ArrayList<LatLng> decodePolyPoints(String encodedPath)
    {
        int len = encodedPath.length();
        final ArrayList<LatLng> poly = new ArrayList<LatLng>();
        int index = 0;
        int lat = 0;
        int lng = 0;

        while (index < len)
        {
            int result = 0;
            int shift = 0;
            int b;

            do
            {
                // After subtracting 63, the low 5 bits carry data and each later chunk is shifted
                // 5 bits higher; the loop stops at the first chunk below 0x20.
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            // The low bit holds the sign: result 4 gives +2, and result 3 gives ~1, which is -2.
            int dlat = (result & 1) != 0 ?
                    ~(result >> 1) : (result >> 1);

            // Deltas accumulate, so the first point is relative to 0,0 and each later point is
            // relative to the one before it.
            lat += dlat;

            shift = 0;
            result = 0;

            do
            {
                b = encodedPath.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            }
            while (b >= 0x20);

            int delta_long = (result & 1) != 0 ?
                    ~(result >> 1) : (result >> 1);

            lng += delta_long;
            // Dividing by 1e5 restores degrees, so a running total of 3850000 becomes 38.5.
            double latitude = ((double)lat) / 1e5;
            double longitude = ((double)lng) / 1e5;
            LatLng p = new LatLng(latitude, longitude);
            poly.add(p);
        }
        return poly;
    }

    @Override
    public void onBackPressed()
    {
        // Back simply closes this screen.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // The Up arrow closes this screen; super still receives the item afterwards.
            case android.R.id.home : finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public void HandleTopUpClick(View view)
    {
        // The top-up screen is told not to return to the main page, and this screen closes behind
        // it.
        Intent newIntent = new Intent(this, Parking_Topup.class);
        ((DataStorage)getApplication()).topup_BackToMainPage = false;
        startActivity(newIntent);
        finish();
    }

    /**
     * Acts only when the filter panel is closed. A spot must be available and not locked. Its ID,
     * floor, spot, fee, the balance and the place name go into DataStorage; the pricing and both
     * date forms go as extras. This screen then closes.
     */
    private void HandleSelectSpot(int index)
    {
        if (currentState == STATE_IDLE)
        {
            ParkingSpot selectedParkingSpot = parkingSpots.get(index);
            if (selectedParkingSpot.IsAvailable && !selectedParkingSpot.IsLock)
            {
                Intent newIntent = new Intent(this, Parking_Order_Review.class);
                ((DataStorage)getApplication()).Parking_SelectedID = selectedParkingSpot.ID;
                ((DataStorage)getApplication()).Parking_SelectedFloor = selectedParkingSpot.Floor;
                ((DataStorage)getApplication()).Parking_SelectedSpot = selectedParkingSpot.Spot;
                ((DataStorage)getApplication()).Parking_SpotPrice = selectedParkingSpot.ServiceFee;
                ((DataStorage)getApplication()).Parking_Balance = currentUserBalance;
                ((DataStorage)getApplication()).Parking_LocationName = placeName;
                // The Pricing extra always matches the filter the list was loaded with.
                if (activeFilter == FILTER_REGULER)
                {
                    newIntent.putExtra("Pricing", PRICING_REGULER);
                }
                else
                {
                    newIntent.putExtra("Pricing", PRICING_ALLDAY);
                }

                newIntent.putExtra("SelectedDate", sentDate);
                newIntent.putExtra("FormattedDate", formattedDate);
                startActivity(newIntent);
                finish();
            }
            else
                alert.DisplayAlert("This parking spot is already booked", "Sorry");

        }
    }

    /**
     * The popup is anchored to the tapped view, and every choice is routed to
     * HandleSelectedParkingMenu.
     */
    public void OpenParkingOptions(View view)
    {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_parking_main, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return HandleSelectedParkingMenu(item);
            }
        });
        popupMenu.show();
    }

    /**
     * Returns true only for the six known items. Top-up and order details close this screen;
     * transactions, terms and invite keep it on the back stack; redeem stays here with a popup.
     */
    private boolean HandleSelectedParkingMenu(MenuItem item)
    {
        Intent newIntent;
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.options_parking_myTransaction :
                newIntent = new Intent(this, Parking_Transaction_History.class);
                newIntent.putExtra("IsAdmin", false);
                startActivity(newIntent);
                handled = true;
                break;
            case R.id.options_parking_Terms :
                newIntent = new Intent(this, TermsActivity.class);
                newIntent.putExtra("TermsUrl",termsUrl);
                newIntent.putExtra("ShowAbout", false);
                newIntent.putExtra("Title", "Disclaimer");
                startActivity(newIntent);
                handled = true;
                break;
            case R.id.options_parking_Topup :
                newIntent = new Intent(this, Parking_Topup.class);
                ((DataStorage)getApplication()).topup_BackToMainPage = false;
                startActivity(newIntent);
                finish();
                handled = true;
                break;

            case R.id.options_parking_Redeem:
                CreateRedeemPopup();
                handled = true;
                break;

            case R.id.options_parking_orderDetails :
                newIntent = new Intent(this, OrderDetailActivity.class);
                newIntent.putExtra("FromMainPage", false);
                startActivity(newIntent);
                finish();
                handled = true;
                break;
            case R.id.options_parking_free_vouchers :
                newIntent = new Intent(this, InviteActivity.class);
                startActivity(newIntent);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Lights the first rate stars and dims the rest: rate 3 of 5 lights indexes 0 to 2 and dims 3
     * and 4.
     */
    private void HandleRateInput(int rate, ArrayList<ImageView> views)
    {
        for (int v = 0; v < views.size(); v++)
        {
            if (v < rate)
                views.get(v).setImageResource(R.drawable.img_fav_active);
            else
                views.get(v).setImageResource(R.drawable.img_fav_inactive);
        }
    }

    /**
     * The first tap, while idle, only opens the filter panel with both choices, the close button
     * and the dimmed background. A tap while the panel is open picks regular pricing, shows its
     * active label and reloads the spots.
     */
    public void HandleRegularParkingClick(View view)
    {
        if (currentState == STATE_IDLE)
        {
            button_regulerParking.setVisibility(View.VISIBLE);
            button_allDayParking.setVisibility(View.VISIBLE);
            button_closeFilter.setVisibility(View.VISIBLE);
            activeButton_regulerParking.setVisibility(View.GONE);
            activeButton_allDayParking.setVisibility(View.GONE);
            background_black.setVisibility(View.VISIBLE);

            // From now on HandleSelectSpot ignores list taps until a choice is made or the panel
            // is closed.
            currentState = STATE_FILTER;
        }
        else
        {
            button_regulerParking.setVisibility(View.GONE);
            button_allDayParking.setVisibility(View.GONE);
            button_closeFilter.setVisibility(View.GONE);
            activeButton_regulerParking.setVisibility(View.VISIBLE);
            activeButton_allDayParking.setVisibility(View.GONE);
            background_black.setVisibility(View.GONE);

            currentState = STATE_IDLE;
            activeFilter = FILTER_REGULER;
            alert.ShowAlertOnly("Please wait");
            CreateGetParkingSpotRequest();
        }
    }

    /**
     * Same toggle as the regular handler, but the second tap picks all-day pricing.
     */
    public void HandleAllDayParkingClick(View view)
    {
        if (currentState == STATE_IDLE)
        {
            button_regulerParking.setVisibility(View.VISIBLE);
            button_allDayParking.setVisibility(View.VISIBLE);
            button_closeFilter.setVisibility(View.VISIBLE);
            activeButton_regulerParking.setVisibility(View.GONE);
            activeButton_allDayParking.setVisibility(View.GONE);
            background_black.setVisibility(View.VISIBLE);

            currentState = STATE_FILTER;
        }
        else
        {
            button_regulerParking.setVisibility(View.GONE);
            button_allDayParking.setVisibility(View.GONE);
            button_closeFilter.setVisibility(View.GONE);
            activeButton_regulerParking.setVisibility(View.GONE);
            activeButton_allDayParking.setVisibility(View.VISIBLE);
            background_black.setVisibility(View.GONE);

            currentState = STATE_IDLE;
            activeFilter = FILTER_ALLDAY;
            alert.ShowAlertOnly("Please wait");
            CreateGetParkingSpotRequest();
        }
    }

    /**
     * Closes the panel without reloading and shows the active label that matches the current
     * filter.
     */
    public void HandleCloseFilterButton(View view)
    {
        button_regulerParking.setVisibility(View.GONE);
        button_allDayParking.setVisibility(View.GONE);
        button_closeFilter.setVisibility(View.GONE);
        background_black.setVisibility(View.GONE);

        currentState = STATE_IDLE;
        if (activeFilter == FILTER_REGULER)
        {
            activeButton_regulerParking.setVisibility(View.VISIBLE);
            activeButton_allDayParking.setVisibility(View.GONE);
        }
        else
        {
            activeButton_regulerParking.setVisibility(View.GONE);
            activeButton_allDayParking.setVisibility(View.VISIBLE);
        }
    }

    private void HandleRedeemInput(String redeemCode, AlertDialog popUp)
    {
        popUp.dismiss();
        // The code is uppercased and appended to the path, so "abc12" becomes the redeem URL
        // ending in "ABC12".
        usedUrl = url_redeemVoucher + redeemCode.toUpperCase();
        alert.ShowAlertOnly("Please wait");
        // The wait alert is replaced by the result alert in HandleRedeemVoucherResult.
        new SendRedeemCodeRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    private DatePicker_WithLimit datePicker;

    /**
     * Reloads spots and balance together; the spinner stops in HandleGetParkingSpotResult.
     */
    @Override
    public void onRefresh()
    {
        CreateGetParkingSpotRequest();
        new SendGetBalanceRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    public void HandleMapClick(View view)
    {
        // A direction URL that is null, empty or the text "null" counts as absent.
        if (url_GetDirection == null || url_GetDirection.isEmpty() || url_GetDirection.equals("null"))
            alert.DisplayAlert("No direction info was found", "Sorry");
        else
        {
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", url_GetDirection);
            newIntent.putExtra("eventName", placeName);
            startActivity(newIntent);
        }
    }

    public void MainParking_PickDate(View view)
    {
        // Shows the picker made in GetViews, which was given this activity and a limit.
        datePicker.show(getFragmentManager(), "datePicker");
    }

    /**
     * Acts only after onMapReady has set the user position, that is, once a user position
     * was found. It builds a geo URI such as "geo:-6.2,106.8?q=-6.2,106.8(Mall+A)", where
     * URLEncoder turns spaces into "+". If encoding fails, the label part stays empty.
     */
    public void OpenThirdPartyMap(View view)
    {
        if (userPos_Lat != 0 || userPos_Long != 0)
        {
            boolean isIntentSafe = false;
            String query = "";
            try
            {
                query = URLEncoder.encode(placeName, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            String locationString = "geo:" + place_Lat + "," + place_Long + "?q=" + place_Lat + "," + place_Long + "(" + query + ")";
            Uri location = Uri.parse(locationString);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

            PackageManager packageManager = getPackageManager();
            // Starts the geo intent only when at least one installed activity can resolve it.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
            isIntentSafe = activities.size() > 0;

            if (isIntentSafe == true)
                startActivity(mapIntent);
            else
                alert.DisplayAlert("No map application is detected in your phone", "Sorry");
        }
    }

    /**
     * Shows data_Facilities as HTML in a WebView inside a dialog that can only be closed with its
     * button. Before any facilities are loaded the page is empty.
     */
    public void HandleFacilityInput_MainParking(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popupView = getLayoutInflater().inflate(R.layout.popup_facilities, null);
        builder.setView(popupView);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.value_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Do Nothing
            }
        });
        WebView webView_facilities = (WebView) popupView.findViewById(R.id.popup_facilities_content);
        webView_facilities.getSettings().setJavaScriptEnabled(true);
        webView_facilities.loadData(data_Facilities, "text/html; charset=utf-8", "UTF-8");
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, and its OK button closes this activity, so each fatal load
     * error leaves the screen.
     */
    private void ShowAlertWithTrigger(String data)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry");
        builder.setMessage(data);
        builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * OK opens the car profile screen while this one stays open below it; Later just closes the
     * dialog.
     */
    private void ShowCompleteProfileAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sorry");
        builder.setMessage(R.string.parking_CarProfileAlert);
        builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                Intent newIntent = new Intent(getApplication(), CarProfileActivity.class);
                startActivity(newIntent);
            }
        });
        builder.setNegativeButton(R.string.value_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // do nothing
            }
        });
        builder.setCancelable(false);
        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Five stars; tapping the star at index i passes i + 1 to HandleRateInput, lighting it and
     * every star before it. The rate button only dismisses the dialog; the comment field is looked
     * up but not read.
     */
    private void ShowRatePopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popUpView = getLayoutInflater().inflate(R.layout.popup_rate_service, null);

        ArrayList<ImageView> stars = new ArrayList<>();
        stars.add((ImageView) popUpView.findViewById(R.id.popup_rate_star1));
        stars.add((ImageView) popUpView.findViewById(R.id.popup_rate_star2));
        stars.add((ImageView) popUpView.findViewById(R.id.popup_rate_star3));
        stars.add((ImageView) popUpView.findViewById(R.id.popup_rate_star4));
        stars.add((ImageView) popUpView.findViewById(R.id.popup_rate_star5));
        TextView view = (TextView)popUpView.findViewById(R.id.popup_rate_comment);
        for (int i = 0; i < stars.size(); i++)
        {
            final int currentIndex = i;
            stars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    HandleRateInput(currentIndex + 1, stars);
                }
            });
        }

        builder.setView(popUpView);
        builder.setCancelable(false);
        final AlertDialog popup = builder.create();

        TextView button_rate = (TextView) popUpView.findViewById(R.id.popup_rate_rateButton);
        button_rate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                popup.dismiss();
            }
        });
        popup.show();
    }

    private void CreateRedeemPopup()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popup_redeem = getLayoutInflater().inflate(R.layout.popup_redeem_code, null);
        builder.setView(popup_redeem);

        final EditText input_code = (EditText) popup_redeem.findViewById(R.id.popup_redeem_enterCode);
        TextView button_Redeem = (TextView) popup_redeem.findViewById(R.id.popup_redeem_button);

        // The dialog is created before the listener is set so that the listener can hand it to
        // HandleRedeemInput, which dismisses it.
        final AlertDialog popup = builder.create();

        button_Redeem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                HandleRedeemInput(input_code.getText().toString(), popup);
            }
        });

        popup.show();
    }

    /**
     * Expects yyyy-MM-dd. On success it updates both date forms and reloads the spots; a string
     * that fails to parse leaves the old date and starts no request.
     */
    public void SetPickedDateValue(String date)
    {
        try
        {
            Date pickedDate = format.parse(date);
            formattedDate = format_forDisplay.format(pickedDate);
            view_selectedDate.setText(formattedDate);
            sentDate = date;
            CreateGetParkingSpotRequest();
        }
        catch (ParseException pex)
        {
            pex.printStackTrace();
        }
    }

    /**
     * Posts requestObject as it stands when doInBackground runs; the result comes back on the UI
     * thread.
     */
    private class SendGetParkingSpotRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(requestObject, url_getSpot, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // The exact text "Maintenance" from NetworkConnection is a sentinel that gets its own
            // alert instead of normal handling.
            if (s.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else
                HandleGetParkingSpotResult(s);
        }
    }

    /**
     * A GET with no body, so it does not depend on requestObject.
     */
    private class SendGetBalanceRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendGetRequest(url_getBalance, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            if (s.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else
                ProcessGetBalanceRequest(s);
        }
    }

    /**
     * Posts whatever requestObject holds when it runs, which onCreate sets to the page request
     * just before.
     */
    private class SendGetCarProfileRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(requestObject, url_getCarProfile, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            if (s.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else
                HandleGetCarProfileResult(s);
        }
    }

    /**
     * Posts an empty JSON body to usedUrl, since the code travels in the path.
     */
    private class SendRedeemCodeRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(new JSONObject(), usedUrl, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            if (s.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else
                HandleRedeemVoucherResult(s);
        }
    }

    /**
     * There is no maintenance check here; the raw response goes straight to DecodeWaypoints.
     */
    private class SendGetDirectionRequest extends AsyncTask<String, Void, String>
    {
        String serverResponse = "";
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendPostRequest(new JSONObject(), requestURL, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            DecodeWaypoints(s);
        }
    }

    /**
     * Fills parkingSpots with six spots, each extracted from an empty string; the adapter is not
     * touched.
     */
    private void CreateDummyData()
    {
        parkingSpots = new ArrayList<ParkingSpot>();
        ParkingSpot newSpot1 = new ParkingSpot();
        ParkingSpot newSpot2 = new ParkingSpot();
        ParkingSpot newSpot3 = new ParkingSpot();
        ParkingSpot newSpot4 = new ParkingSpot();
        ParkingSpot newSpot5 = new ParkingSpot();
        ParkingSpot newSpot6 = new ParkingSpot();

        newSpot1.ExtractData("");
        newSpot2.ExtractData("");
        newSpot3.ExtractData("");
        newSpot4.ExtractData("");
        newSpot5.ExtractData("");
        newSpot6.ExtractData("");

        parkingSpots.add(newSpot1);
        parkingSpots.add(newSpot2);
        parkingSpots.add(newSpot3);
        parkingSpots.add(newSpot4);
        parkingSpots.add(newSpot5);
        parkingSpots.add(newSpot6);
    }
}

/*
 * Backs a scrolling list of venues. Each row shows a venue's name, event and promo counts,
 * distance, city, category image and like count; rows for venues with parking also get a booking
 * button and a free-spot count. When the last row is drawn and loading is allowed, the next page
 * is posted with the current coordinates and filters, and the JSON reply is parsed into Venue
 * objects appended to the shared list. Likes change on screen at once, are sent in the background,
 * and are then confirmed or undone from the reply. Booking sends a GET for the venue's ID and
 * opens the parking screen only when the reply's Status is true.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.DataStorage;
import com.melleren.mainful.Fragments.VenueFragment;
import com.melleren.mainful.ObjectData.Venue;
import com.melleren.mainful.Parking_Main;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueListAdapter extends BaseAdapter
{
    /**
     * Index of the row whose like was tapped most recently. HandleLike sets it and UpdateTotalLike
     * reads it, so a like reply always updates that row, even if another like was tapped while the
     * request was pending.
     */
    int focused_placeIndex;
    /**
     * The like icon of that same row, so the reply can switch its image without looking the row up
     * again.
     */
    ImageView focused_placeLikeIndicator;

    private GenericAlert alert;

    private VenueFragment venueFragment;
    private Activity context;
    private ArrayList<Venue> venues;
    /**
     * Raw JSON text of each venue, kept in step with venues: ProcessVenueString appends to both
     * lists in the same loop, so index i in one matches index i in the other.
     */
    private ArrayList<String> venueStrings;
    /**
     * Number of pages the server can supply, set from outside; LoadMoreData asks for a new page
     * only while pageIndex is below it.
     */
    public int totalPage;

    private DecimalFormat formatter = new DecimalFormat("##.##");
    /**
     * Paging stays off until SetAllowLoadData is called, so rows drawn during setup cannot start a
     * page request.
     */
    private boolean allowLoadData = false;
    /**
     * One-based number of the last page requested; it starts at 1, so the first call to
     * LoadMoreData asks for page 2.
     */
    private int pageIndex;
    /**
     * Guards against a second page request while one is in flight, since getView can draw the last
     * row several times before the reply arrives.
     */
    private boolean isLoadingData = false;
    /**
     * Read once in the constructor. An empty or null token blocks likes and booking, and is left
     * out of the Authorization header.
     */
    private String accessToken;
    private String scrollFilter = "Default";
    private String accessURL = "api/PlaceLocation/Get";
    private String lastLoginDate;
    private String url_like = "api/Rating/Upsert";
    private String url_CheckAdmin = "api/parking/isadmin/";
    /**
     * Full check URL for the venue being booked, built in OpenMainBookPage and read by
     * SendGetIsAdminRequest on its worker thread.
     */
    private String usedUrl_CheckAdmin;

    private Bitmap likeImage_active;
    private Bitmap likeImage_inactive;

    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;
    /**
     * JSON holding the device ID, brand, model and channel, sent as the PhoneSpec header on every
     * request made here.
     */
    private String phoneSpec_URL;

    private double pos_latitude;
    private double pos_longitude;

    /**
     * Body of the current page request, rebuilt by CreateGetVenueRequest just before each
     * SendGetVenueRequest starts.
     */
    private JSONObject requestObject;
    /**
     * Body of the current like request, rebuilt by CreateLikeRequest just before each
     * SendLikeRequest starts.
     */
    private JSONObject subRequestObject;
    private JSONObject searchFilter;
    private JSONObject categoryFilter;
    private JSONObject subCategoryFilter;
    /**
     * Category names in the same order as the bitmaps that LoadDefaultImages adds, so a match at
     * index i selects image i.
     */
    private String[] emergencyPlaceCategories;

    /**
     * When true, getView hides the counter, distance and city views and leaves the name and like
     * controls.
     */
    public boolean onlyShowTitle = false;
    private boolean connectionOff = false;
    private Button retryButton;
    private String selectedCityName = "";

    private ProgressBar progressBar;
    private ArrayList<Bitmap> defaultImagesList = new ArrayList<Bitmap>();

    /**
     * HTTP status of the last reply, shared by the admin-check and like tasks. Each writes it in
     * doInBackground and reads it in onPostExecute to catch 503. It keeps -1 until a response code
     * has been read.
     */
    private int serverResponseCode = -1;

    /**
     * Builds the device description and full endpoint URLs, then decodes the like icons and
     * category images once, so getView never decodes bitmaps.
     */
    public VenueListAdapter(Activity context, ArrayList<Venue> venues, VenueFragment venueFragment)
    {
        this.venueFragment = venueFragment;

        // If reading the device fields throws, all three fall back to empty strings, so the
        // PhoneSpec JSON below is still built.
        try
        {
            DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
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
        try
        {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand", Device_Brand);
            phoneSpecObject.put("Model", Device_Model);
            phoneSpecObject.put("Channel", "android");

            phoneSpec_URL = phoneSpecObject.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        this.context = context;
        this.venues = venues;

        scrollFilter = "Default";
        // The token and base URLs come from the application object, which must be a DataStorage;
        // the cast throws otherwise.
        accessToken = ((DataStorage) context.getApplication()).GetToken();
        lastLoginDate = ((DataStorage) context.getApplication()).LastLoginDate;

        String baseURL = ((DataStorage) context.getApplication()).usedURL;
        // Each relative path is prefixed once with the base URL, so from here on these fields hold
        // full URLs used as they are.
        accessURL = baseURL + accessURL;
        url_like = baseURL + url_like;
        url_CheckAdmin = baseURL + url_CheckAdmin;

        likeImage_active = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_inactive);

        // Page 1 is taken to be already shown, so paging starts from page 2.
        pageIndex = 1;

        emergencyPlaceCategories = new String[]
                {
                        "Shopping Mall",
                        "Gas Station",
                        "Police Office",
                        "Fire Fighter",
                        "Towing Service",
                        "Hotel",
                        "Restaurant & Cafe",
                        "Religious",
                        "Money Changer",
                        "ATM",
                        "Public Transportation",
                        "Embassy",
                        "Hospital & Clinic"
                };

        // Must run after context is assigned above, because the decoding reads its resources.
        LoadDefaultImages();
    }

    /**
     * The add order must match emergencyPlaceCategories, because SetDefaultImage uses the index
     * found there to pick an image from this list.
     */
    private void LoadDefaultImages()
    {
        Bitmap mallImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_place_default);
        defaultImagesList.add(mallImage);

        Bitmap gasImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_gasstation);
        defaultImagesList.add(gasImage);

        Bitmap policeImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_police_b);
        defaultImagesList.add(policeImage);

        Bitmap fireImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_firestation_a);
        defaultImagesList.add(fireImage);

        Bitmap towingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_towing_a);
        defaultImagesList.add(towingImage);

        Bitmap hotelImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_hotel);
        defaultImagesList.add(hotelImage);

        Bitmap restaurantImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_restaurant);
        defaultImagesList.add(restaurantImage);

        Bitmap religiousImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_religious);
        defaultImagesList.add(religiousImage);

        Bitmap moneyImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_moneychanger);
        defaultImagesList.add(moneyImage);

        Bitmap atmImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_atm);
        defaultImagesList.add(atmImage);

        Bitmap transportImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_transport);
        defaultImagesList.add(transportImage);

        Bitmap embassyImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_embassy);
        defaultImagesList.add(embassyImage);

        Bitmap hospitalImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.place_default_hospital);
        defaultImagesList.add(hospitalImage);
    }

    public void SetAlert(GenericAlert alert)
    {
        this.alert = alert;
    }

    public void SetLocationData(double latitude, double longitude)
    {
        pos_latitude = latitude;
        pos_longitude = longitude;
    }

    public void SetAllowLoadData()
    {
        allowLoadData = true;
    }

    public void SetStrings(ArrayList<String> venueStrings)
    {
        this.venueStrings = venueStrings;
    }

    /**
     * Returns the raw JSON for a row; throws if SetStrings was never called or the index is out of
     * range.
     */
    public String GetStringAt(int index)
    {
        return venueStrings.get(index);
    }

    public Venue GetVenueAt(int index)
    {
        return venues.get(index);
    }

    public void AssignProgressBar(ProgressBar progressBar)
    {
        this.progressBar = progressBar;
    }


    /**
     * Filters stored here are read only when the next page request is built, so changing them does
     * not reload the rows already shown.
     */
    public void AssignSearchFilter(JSONObject searchFilter)
    {
        this.searchFilter = searchFilter;
    }

    public void AssignCategoryFilter(JSONObject categoryFilter)
    {
        this.categoryFilter = categoryFilter;
    }

    /**
     * Sent only while a category filter is also set; see CreateGetVenueRequest.
     */
    public void AssignSubCategoryFilter(JSONObject subCategoryFilter)
    {
        this.subCategoryFilter = subCategoryFilter;
    }

    public void AssignRetryButton(Button retryButton)
    {
        this.retryButton = retryButton;
    }


    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return venues != null ? venues.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        // Positions past the end give null instead of throwing.
        return venues != null && position < venues.size() ? venues.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The venue's numeric ID serves as the row ID, with 0 for any position that has no venue.
        return venues != null && venues.size() > 0 && position < venues.size() ? venues.get(position).ID : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();

        // Drawing the last row starts the next page request. For example, with 20 venues, drawing
        // position 19 calls LoadMoreData when paging is allowed and no load is running.
        if (allowLoadData && EndReached(position) && !isLoadingData)
            LoadMoreData();

        View view;

        // Any position past the end of the list gets an empty View.
        if (position < venues.size())
        {
            final Venue currentVenue = venues.get(position);

            // A fresh row is inflated on every call, and the layout depends on HasParking, because
            // only the parking layout holds the booking button and the spot views that are looked
            // up further down.
            if (!currentVenue.HasParking)
                view = inflater.inflate(R.layout.adapter_venue, null, true);
            else
                view = inflater.inflate(R.layout.adapter_venue_hasparking, null, true);

            final TextView venueName = (TextView) view.findViewById(R.id.venueAdapter_venueName);
            final TextView eventCount = (TextView) view.findViewById(R.id.venueAdapter_eventCount);
            final TextView distanceView = (TextView) view.findViewById(R.id.venueAdapter_distance);
            final TextView address1View = (TextView) view.findViewById(R.id.venueAdapter_address1);
            final ImageView logoView = (ImageView) view.findViewById(R.id.venueAdapter_icon);
            final ImageView adsView = (ImageView) view.findViewById(R.id.adsView);

            final ImageView like_image = (ImageView) view.findViewById(R.id.placeAdapter_likeButton);
            final TextView like_count = (TextView) view.findViewById(R.id.placeAdapter_likeAmount);

            venueName.setText(currentVenue.VenueName);

            String eventCounterString = "";
            String promoCounterString = "";
            String additionalString = "";

            // Builds colored HTML for the counters, with a comma only when both are present. For
            // example, 2 events and 1 promo give "2 Event(s), 1 Promo(s)", while 0 events and 1
            // promo give only the promo part.
            if (currentVenue.eventCounter > 0)
                eventCounterString = "<font color='#ff9100'>" + currentVenue.eventCounter + " Event(s)</font>";
            if (currentVenue.promoCounter > 0)
                promoCounterString = "<font color='#676CFB'>" + currentVenue.promoCounter + " Promo(s)</font>";

            if (currentVenue.promoCounter > 0 && currentVenue.eventCounter > 0)
                additionalString = ", ";

            String combinedCounter = eventCounterString + additionalString + promoCounterString;

            eventCount.setText(Html.fromHtml(combinedCounter));

            // Rows tagged as emergency places show their address in the counter line instead.
            if(currentVenue.Tag != null && currentVenue.Tag.equals("emergency places") )
                eventCount.setText(currentVenue.Address1);

            // The icon and the count both call HandleLike with this row's position, so tapping
            // either one toggles the same like.
            like_image.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    HandleLike(position, like_image);
                }
            });

            like_count.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    HandleLike(position, like_image);
                }
            });

            if (currentVenue.IsLiked)
                like_image.setImageBitmap(likeImage_active);
            else
                like_image.setImageBitmap(likeImage_inactive);

            String distanceString = currentVenue.DistanceText;
            distanceView.setText(distanceString);

            // The city is shown only when it is non-empty and not the literal text "null";
            // otherwise the view keeps its layout text.
            if (currentVenue.City != null && !currentVenue.City.isEmpty() && !currentVenue.City.equals("null"))
            {
                address1View.setText(currentVenue.City);
            }

            // Sets the category placeholder image first, then hands the view to the venue, which
            // can later replace the placeholder with its own logo.
            if (currentVenue.CategoryName != null)
                SetDefaultImage(currentVenue.CategoryName, logoView);

            currentVenue.SetLogoView(logoView);

            if (currentVenue.IsAd)
            {
                view.setBackgroundResource(R.drawable.element_mainlist_ads);
            }

            if (onlyShowTitle)
            {
                eventCount.setVisibility(View.INVISIBLE);
                distanceView.setVisibility(View.GONE);
                distanceView.setVisibility(View.GONE);
                address1View.setVisibility(View.GONE);
            }

            like_count.setText(String.valueOf(currentVenue.TotalLike));

            if (currentVenue.HasParking)
            {
                TextView bookButton = (TextView) view.findViewById(R.id.placeAdapter_bookButton);

                bookButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        OpenMainBookPage(position);

                    }
                });

                final ImageView spotIndicator_Icon = (ImageView) view.findViewById(R.id.venueAdapter_availableSpotIcon);
                final TextView spotIndicator_Value = (TextView) view.findViewById(R.id.venueAdapter_availableSpot);

                // An AvailableParking value of -1 makes the venue request the count, passing in
                // the spot views so the request can fill them. Any other value is shown straight
                // away.
                if (currentVenue.AvailableParking == -1)
                {
                    String baseUrl = ((DataStorage) context.getApplication()).parkingURL;
                    currentVenue.CreateGetAvailableSpotRequest(baseUrl, currentVenue.ID, accessToken, phoneSpec_URL, spotIndicator_Value, spotIndicator_Icon);
                }
                else
                {
                    spotIndicator_Value.setVisibility(View.VISIBLE);
                    spotIndicator_Icon.setVisibility(View.VISIBLE);
                    spotIndicator_Value.setText(Integer.toString(currentVenue.AvailableParking));
                }
            }
        }
        else
        {
            view = new View(context);
        }

        return view;
    }

    /**
     * Linear search for the category name; any name not in the list keeps index 0, the first
     * default image. For example, "Hotel" matches at index 5 and gets the hotel bitmap.
     */
    private void SetDefaultImage(String categoryName, ImageView logoView)
    {
        int defaultImageIndex = 0;
        for (int i = 0; i < emergencyPlaceCategories.length; i++)
        {
            if (categoryName.equals(emergencyPlaceCategories[i]))
            {
                defaultImageIndex = i;
                break;
            }
        }

        logoView.setImageBitmap(defaultImagesList.get(defaultImageIndex));
    }

    private void RemoveNewsData(View newsView, int position)
    {

    }

    /**
     * Optimistic toggle: the flag and icon change at once, then the new state is sent.
     * UpdateTotalLike either confirms it with the server's count or flips it back. Without a token
     * an alert is shown and nothing changes.
     */
    private void HandleLike(int index, ImageView likeButton)
    {
        focused_placeIndex = index;
        focused_placeLikeIndicator = likeButton;

        if (accessToken == null || accessToken.isEmpty() || accessToken.equals(""))
        {
            alert.DisplayAlert("You must be logged in to like this place", "Sorry");
            return;
        }

        if (venues.get(index).IsLiked)
        {
            venues.get(index).IsLiked = false;
            likeButton.setImageBitmap(likeImage_inactive);
            CreateLikeRequest(venues.get(index).IsLiked, venues.get(index).ID);
        }
        else
        {
            venues.get(index).IsLiked = true;
            likeButton.setImageBitmap(likeImage_active);
            CreateLikeRequest(venues.get(index).IsLiked, venues.get(index).ID);
        }
    }

    /**
     * Returns early when the fragment is in its action-button state and alerts when the venue is
     * not published. Otherwise it shows a waiting alert and records the location ID and direction
     * URL in the application object for the parking screen to read. It then starts the check
     * request, whose handler dismisses the waiting alert.
     */
    private void OpenMainBookPage(int index)
    {
        if (venueFragment.currentState == VenueFragment.STATE_ACTION_BUTTON_SHOWN)
            return;

        if (!venues.get(index).Publish)
        {
            alert.DisplayAlert("Please look forward to it", "Coming Soon");
            return;
        }

        alert.ShowAlertOnly("Please Wait");

        if (accessToken == null || accessToken.isEmpty() || accessToken.equals(""))
        {
            alert.DisplayAlert("You must be logged in to access this feature", "Sorry");
        }
        else
        {
            usedUrl_CheckAdmin = url_CheckAdmin + venues.get(index).ID;

            ((DataStorage) context.getApplication()).Parking_LocationID = venues.get(index).ID;
            ((DataStorage) context.getApplication()).PlaceDirectionURL = venues.get(index).DirectionInfoUrl;

            SendGetIsAdminRequest sendGetIsAdminRequest = new SendGetIsAdminRequest();
            // Runs on the thread pool so this check does not queue behind other AsyncTasks that
            // are running one at a time.
            sendGetIsAdminRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private boolean EndReached(int position)
    {
        // True only for the last index; with an empty list the target is -1, which no position
        // matches.
        return position == venues.size() - 1;
    }

    /**
     * Nothing happens once the last page is reached. For example, with totalPage 3 and pageIndex 3
     * no request is made. Otherwise pageIndex is raised before the request, so the request asks
     * for the next page.
     */
    private void LoadMoreData()
    {
        if (pageIndex < totalPage)
        {
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            isLoadingData = true;
            pageIndex++;
            CreateGetVenueRequest();
        }
    }

    /**
     * Puts the page number, coordinates and filter array into the body. The search filter comes
     * first, then the category filter, and the subcategory filter only when a category filter is
     * set.
     */
    private void CreateGetVenueRequest()
    {
        requestObject = new JSONObject();
        try
        {
            requestObject.put("Page", pageIndex);
            requestObject.put("Latitude", pos_latitude);
            requestObject.put("Longitude", pos_longitude);

            JSONArray filterArray = new JSONArray();
            if (searchFilter != null)
                filterArray.put(searchFilter);

            if (categoryFilter != null)
            {
                filterArray.put(categoryFilter);

                if (subCategoryFilter != null)
                    filterArray.put(subCategoryFilter);
            }

            requestObject.put("Filter", filterArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The selected city is copied here on the UI thread so the worker thread reads a fixed
        // value.
        selectedCityName = ((DataStorage) context.getApplication()).selectedUserCity;

        SendGetVenueRequest sendGetVenueRequest = new SendGetVenueRequest();
        sendGetVenueRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Puts the content type, the place ID and the new like state into the body, then sends it. If
     * building the JSON fails, no request is sent and the toggled state stays as it is.
     */
    private void CreateLikeRequest(boolean isLiked, int placeID)
    {
        subRequestObject = new JSONObject();

        try
        {
            subRequestObject.put("ContentType", "place");
            subRequestObject.put("ContentID", placeID);
            subRequestObject.put("Like", isLiked);

            SendLikeRequest sendLikeRequest = new SendLikeRequest();
            sendLikeRequest.execute("");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An empty reply counts as a failed connection. pageIndex goes back by one so a retry asks for
     * the same page again: for example, a failed request for page 3 leaves pageIndex at 2, and
     * RetryConnection raises it back to 3. The retry button is shown and the loading guard is
     * cleared.
     */
    private void ProcessVenueString(String response)
    {
        if(response.isEmpty())
        {
            pageIndex -= 1;
            HandleConnectionOffMessage();

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);

            if(retryButton != null)
                retryButton.setVisibility(View.VISIBLE);

            isLoadingData = false;
            connectionOff = true;
            return;
        }

        isLoadingData = true;
        connectionOff = false;

        if(retryButton != null)
            retryButton.setVisibility(View.GONE);

        try
        {
            JSONObject mainObject = new JSONObject(response);

            // Each element of Data is kept as raw text and also parsed into a new Venue, and both
            // are appended to the end of the lists. A reply with no Data just ends the load.
            if (!mainObject.isNull("Data"))
            {
                JSONArray venueArray = mainObject.getJSONArray("Data");
                for (int i = 0; i < venueArray.length(); i++)
                {
                    String currentVenueString = venueArray.getString(i);
                    venueStrings.add(currentVenueString);

                    Venue newVenue = new Venue();
                    newVenue.ExtractData(currentVenueString);
                    venues.add(newVenue);
                }
                // The guard is cleared only after the new rows are added, so drawing the new last
                // row can ask for the next page.
                notifyDataSetChanged();
                isLoadingData = false;

                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
            else
            {
                isLoadingData = false;
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            isLoadingData = false;
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses the waiting alert from OpenMainBookPage first. An empty, null or "null" reply
     * reads as no connection. The parking screen opens only when Status is true, and a false
     * Status or bad JSON gives a generic error.
     */
    private void HandleIsAdminResponse(String response)
    {
        alert.Dismiss();

        if (response == null || response.isEmpty() || response.equals("null"))
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
            return;
        }

        try
        {
            if (new JSONObject(response).getBoolean("Status"))
                OpenParkingPage();
            else
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
        }
        catch (JSONException e)
        {
            alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            e.printStackTrace();
        }
    }


    AlertDialog popup;

    /**
     * A new dialog is built only when none exists or the previous one has closed, so repeated
     * failures do not stack several dialogs.
     */
    private void HandleConnectionOffMessage()
    {
        if (popup == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection").setTitle("Sorry");
            builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            popup = builder.create();
            popup.show();
        }
        else if (!popup.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection").setTitle("Sorry");
            builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {

                }
            });

            popup = builder.create();
            popup.show();
        }
    }

    /**
     * Called from outside after a failure; it reuses LoadMoreData, which asks again for the page
     * that failed because pageIndex was rolled back. It needs a retry button to have been
     * assigned.
     */
    public void RetryConnection()
    {
        retryButton.setVisibility(View.GONE);
        LoadMoreData();
    }

    /**
     * On a true Status the server's TotalLike and Like replace the local values for the last
     * tapped row. On a false Status or a parse error the optimistic toggle is undone by flipping
     * the flag back and an alert is shown. An empty reply from a failed request fails to parse, so
     * it takes the same undo path.
     */
    private void UpdateTotalLike(String response)
    {
        try
        {
            JSONObject mainObject = new JSONObject(response);

            boolean status = mainObject.getBoolean("Status");

            if (status)
            {
                JSONObject dataObject = mainObject.getJSONObject("Data");

                venues.get(focused_placeIndex).TotalLike = dataObject.getInt("TotalLike");
                venues.get(focused_placeIndex).IsLiked = dataObject.getBoolean("Like");

                if (venues.get(focused_placeIndex).IsLiked)
                    focused_placeLikeIndicator.setImageBitmap(likeImage_active);
                else
                    focused_placeLikeIndicator.setImageBitmap(likeImage_inactive);

                notifyDataSetChanged();
            }
            else
            {
                venues.get(focused_placeIndex).IsLiked = !venues.get(focused_placeIndex).IsLiked;

                if (venues.get(focused_placeIndex).IsLiked)
                    focused_placeLikeIndicator.setImageBitmap(likeImage_active);
                else
                    focused_placeLikeIndicator.setImageBitmap(likeImage_inactive);

                alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            venues.get(focused_placeIndex).IsLiked = !venues.get(focused_placeIndex).IsLiked;

            if (venues.get(focused_placeIndex).IsLiked)
                focused_placeLikeIndicator.setImageBitmap(likeImage_active);
            else
                focused_placeLikeIndicator.setImageBitmap(likeImage_inactive);

            alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
        }
    }

    /**
     * Updates only the first venue with a matching ID, then redraws, so a like changed on another
     * screen shows up in this list.
     */
    public void UpdateLikeStatus(int selectedID, boolean selectedStatus, int selectedLikeCount)
    {
        for (int i = 0; i < venues.size(); i++)
        {
            if (selectedID == venues.get(i).ID)
            {
                venues.get(i).IsLiked = selectedStatus;
                venues.get(i).TotalLike = selectedLikeCount;
                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Clears each venue's images before emptying the list itself.
     */
    public void ClearData()
    {
        for (int i = 0; i < venues.size(); i++)
            venues.get(i).images.clear();
        venues.clear();
    }

    private void OpenParkingPage()
    {
        Intent newIntent = new Intent(context, Parking_Main.class);
        context.startActivity(newIntent);
    }

    // SEND ASYNC REQUEST

    private class SendGetIsAdminRequest extends AsyncTask<String, Void, String>
    {
        /**
         * Filled only on HTTP 200, so any other status or an I/O error returns an empty string,
         * which HandleIsAdminResponse reports as a connection problem.
         */
        String serverResponse = "";

        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                URL url = new URL(usedUrl_CheckAdmin);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");

                httpURLConnection.setUseCaches(false);
                // Connect and read each give up after 15 seconds.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if (accessToken != null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    // Reads the body as UTF-8 line by line, adding a newline after each line; the
                    // JSON parser ignores the added newlines.
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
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
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // A 503 shows the maintenance alert instead of the usual handling. The waiting alert
            // is not dismissed on this path.
            if (serverResponseCode == 503)
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
                return;
            }
            HandleIsAdminResponse(s);
        }
    }

    private class SendGetVenueRequest extends AsyncTask<String, Void, String>
    {
        String serverResponse = "";

        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... params)
        {
            // The posting and reading are left to NetworkConnection, which receives the token, the
            // device spec and the selected city.
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendPostRequest(requestObject, accessURL, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // A reply of "Maintenance" only shows an alert. Paging state is not reset here, so
            // isLoadingData stays true and no further page is requested until something clears it.
            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
                return;
            }

            ProcessVenueString(s);
        }
    }

    private class SendLikeRequest extends AsyncTask<String, Void, String>
    {
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();

            try
            {
                URL url = new URL(url_like);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                // Uses much longer limits than the check request: 100 seconds each to connect and
                // to read.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if (accessToken != null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                // The body is written after connect and before the response code is read, because
                // reading the code completes the POST.
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(subRequestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null)
                    {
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
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // On 503 only the maintenance alert is shown, so the optimistic like toggle from
            // HandleLike stays on screen.
            if (serverResponseCode == 503)
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
                return;
            }
            UpdateTotalLike(s);
        }
    }
}

/*
 * Shows the detail page for one place: it fetches the place by numeric ID or by a slug taken from
 * an opened link, fills the header, contacts, description, like state and up to three events and
 * three promotions, and offers map, web, call, mail, share, like and parking actions. onCreate
 * builds the absolute URLs, a PhoneSpec JSON and the token, then starts one background request;
 * its onPostExecute hands the body to ProcessResponse, which parses it into currentVenue and the
 * parallel event and promo lists before PopulateViewData updates the views. Every later click
 * handler reads currentVenue, so those actions assume the detail request has finished. Liking
 * updates the view first and UpdateTotalLike then confirms or reverts it from the server reply.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.ObjectData.Venue;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenuePageActivity extends AppCompatActivity
{
    /**
     * View references are looked up once in GetViewData, which onCreate calls before any request
     * starts, so PopulateViewData can use them.
     */
    private TextView venueName, venueEventNum, venuePromoNum, venueAddress,
                venue_phone, venue_mail, venue_web, description_placeName, description_entry, likeText;
    /**
     * The three slots are bound to indices 0, 1 and 2 of eventsInVenue by GetViewData, in that
     * order.
     */
    private View additionalEvent1, additionalEvent2, additionalEvent3; //for events the venue is hosting
    private View additionalPromo1, additionalPromo2, additionalPromo3;
    private LinearLayout holder_event, holder_promo, holder_call, holder_mail, holder_web, region_Description, region_ParkingButton;
    private Button showMore_event, showMore_promo;
    private View separator_event1, separator_event2, separator_event3;
    /**
     * Separators are hidden by PopulateViewData from the venue's promo counter, not from the size
     * of promosInVenue.
     */
    private View separator_promo1, separator_promo3, separator_promo2;
    private ImageView view_thumbnail, action_button_web, action_button_call, likeButton;

    private GenericAlert alert;

    private String lastLoginTime;

    /**
     * currentVenueID comes from the selectedVenueID extra; -1 means no ID was passed, and the slug
     * in the intent URI is used instead.
     */
    private int currentVenueID, venueIndex;
    /**
     * These endpoints start as relative paths; onCreate prefixes each with the application's base
     * URL before any request uses them.
     */
    private String accessURL="api/PlaceLocation/Get?id=", accessToken, requestResponse, accessURL_Slug="api/PlaceLocation/GetBySlug/", url_like="api/Rating/Upsert";
    /**
     * usedUrl_CheckAdmin is rebuilt on every parking click as url_CheckAdmin plus the venue ID, so
     * the base value is never changed.
     */
    private String url_CheckAdmin = "api/parking/isadmin/", usedUrl_CheckAdmin;

    private int counter_event, counter_promo;
    private Venue currentVenue;
    /**
     * eventsInVenue and eventStrings are filled together in ProcessResponse, so index i in one
     * always matches index i in the other; OpenSimilarEvent relies on that.
     */
    private ArrayList<Event> eventsInVenue = new ArrayList<Event>(); //list of all events happening in this venue
    private ArrayList<String> eventStrings = new ArrayList<String>();
    /**
     * promosInVenue and promoStrings follow the same paired indexing as the event lists, and
     * OpenSimilarPromo reads both at one index.
     */
    private ArrayList<Promotion> promosInVenue = new ArrayList<Promotion>(); //list of all promos happening in this place
    private ArrayList<String> promoStrings = new ArrayList<String>();
    /**
     * Built by LikePlace on the UI thread and read by SendLikeRequest in the background as the
     * POST body.
     */
    private JSONObject subrequestObject;

    /**
     * Both come from the detail response; SharedLink becomes the text of the share intent.
     */
    private String SharedNote, SharedLink;

    private String extraInfo;
    private int responseCode;

    public String selectedCityName="";

    /**
     * phoneSpec_URL holds the JSON text of device ID, brand, model and channel, sent as the
     * PhoneSpec request header.
     */
    private String DeviceID, Device_Brand, Device_Model, phoneSpec_URL;
    /**
     * Written by SendGetIsAdminRequest on its background thread and read in its onPostExecute to
     * detect a 503 reply.
     */
    private int serverResponseCode;
    private Bitmap likeImage_active, likeImage_inactive;

    /**
     * Entry i is the default image for emergencyPlaceCategories[i], so LoadDefaultImages must add
     * images in the same order as the category array.
     */
    private ArrayList<Bitmap> defaultImagesList = new ArrayList<Bitmap>();

    /**
     * The tracking ID extra is appended to this URL in onCreate before SendTrackingID runs.
     */
    private String sendTrackURL="api/notify/engage/", tracking_ID;

    private String[] emergencyPlaceCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_page);

        try
        {
            // If reading the secure ID or build fields throws, all three fall back to empty
            // strings so the PhoneSpec JSON can still be built.
            DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        }
        catch(Exception genericException)
        {
            DeviceID = ""; Device_Brand=""; Device_Model = "";
        }
        // The JSON is serialised once here and reused as a header value by every request the
        // activity makes.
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

        // Prefixing must happen before any AsyncTask starts, because each task reads these fields
        // directly.
        String baseURL = ((DataStorage)getApplication()).usedURL;
        accessURL = baseURL + accessURL; sendTrackURL = baseURL + sendTrackURL;
        url_like = baseURL + url_like; accessURL_Slug = baseURL + accessURL_Slug;
        url_CheckAdmin = baseURL + url_CheckAdmin;

        selectedCityName = ((DataStorage)getApplication()).selectedUserCity;

        // Order matters: SetDefaultImage uses the matching index from this array to pick a bitmap
        // from defaultImagesList, for example Hotel at index 5 selects the sixth decoded image.
        emergencyPlaceCategories = new String[13];
        emergencyPlaceCategories[0] = "Shopping Mall"; emergencyPlaceCategories[1] = "Gas Station";
        emergencyPlaceCategories[2] = "Police Office"; emergencyPlaceCategories[3] = "Fire Fighter";
        emergencyPlaceCategories[4] = "Towing Service"; emergencyPlaceCategories[5] = "Hotel";
        emergencyPlaceCategories[6] = "Restaurant & Cafe"; emergencyPlaceCategories[7] = "Religious";
        emergencyPlaceCategories[8] = "Money Changer"; emergencyPlaceCategories[9] = "ATM";
        emergencyPlaceCategories[10] = "Public Transportation"; emergencyPlaceCategories[11] = "Embassy";
        emergencyPlaceCategories[12] = "Hospital & Clinic";

        LoadDefaultImages();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_venuePage);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both bitmaps are decoded once so the like button can switch between them without
        // decoding again.
        likeImage_active = BitmapFactory.decodeResource(getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(getResources(), R.drawable.img_like_inactive);

        alert = new GenericAlert(this);
        GetViewData();

        // The token comes from the application object first and falls back to the value saved in
        // default SharedPreferences, which is empty if nothing was stored.
        accessToken = ((DataStorage)getApplication()).GetToken();
        lastLoginTime = ((DataStorage)getApplication()).LastLoginDate;

        if(accessToken==null || accessToken.isEmpty())
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            accessToken = sharedPreferences.getString(getString(R.string.tokenStorage_name), "");
        }

        /*check if this activity is triggered thru app link or not*/
        Intent passedIntent = getIntent();
        // A non-null data URI means the activity was opened from a link rather than from inside
        // the app.
        Uri intentData = passedIntent.getData();

        Bundle res = getIntent().getExtras();
        /*a deep link may carry no extras; its uri is read below as with any other link*/
        if (res==null && intentData!=null) res = new Bundle();
        // When there are no extras and no URI, nothing is requested and the page stays empty.
        if (res!=null)
        {
            // Missing keys read as 0 from getInt, so a link-opened activity gets zero counters and
            // index.
            counter_promo = res.getInt("promoCount");
            counter_event = res.getInt("eventCount");
            venueIndex = res.getInt("Index");

            // Passing -1 as the default is what routes a missing ID into the slug branch below.
            currentVenueID = res.getInt("selectedVenueID", -1);

            if(currentVenueID==-1)
            {
                /*activity called by app link, extract venue slug*/
                if(intentData != null)
                {
                    // The stored token is also pushed back into the application object so the rest
                    // of the app sees the same value.
                    if(accessToken==null || accessToken.isEmpty())
                    {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                        ((DataStorage) getApplication()).SetToken(accessToken);
                    }

                    // The second path segment is taken as the slug; for a path /x/abc the segments
                    // are [x, abc], so the slug is abc, URL-encoded before it is appended.
                    List<String> params = intentData.getPathSegments();
                    try
                    {
                        accessURL_Slug = accessURL_Slug + URLEncoder.encode(params.get(1), "UTF-8");
                        alert.ShowAlertOnly("Please wait");
                        // The slug and detail requests run on the thread pool executor so they are
                        // not queued behind SendTrackingID, which uses the default serial
                        // executor.
                        new SendGetDetailFromSlugRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }
                else
                {
                    // An empty extras bundle with no URI and no venue ID has nothing to load, so
                    // only the error alert is shown.
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                }
            }
            else
            {
                /*retrieve tracking ID*/
                tracking_ID = res.getString("TrackingID", "Nothing");
                // With no TrackingID extra the URL ends in Nothing, but the check below stops that
                // URL from ever being requested.
                sendTrackURL = sendTrackURL + tracking_ID;

                // Nothing is the sentinel default meaning the activity was not opened with a
                // tracking ID.
                if(!tracking_ID.equals("Nothing"))
                {
                    if(accessToken==null || accessToken.isEmpty())
                    {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                    }

                    ((DataStorage)getApplication()).SetToken(accessToken);
                    // The tracking reply is ignored; this request only notifies the server and
                    // does not block loading the venue.
                    new SendTrackingID().execute("");
                }

                // The wait alert stays on screen until PopulateViewData dismisses it or an error
                // alert replaces it.
                alert.ShowAlertOnly("Please Wait");
                new SendGetVenueDetail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        }
    }

    /**
     * Decodes one default bitmap per place category, appending them in the same order as
     * emergencyPlaceCategories.
     */
    private void LoadDefaultImages()
    {
        Bitmap mallImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_place_default);
        defaultImagesList.add(mallImage);

        Bitmap gasImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_gasstation);
        defaultImagesList.add(gasImage);

        Bitmap policeImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_police_b);
        defaultImagesList.add(policeImage);

        Bitmap fireImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_firestation_a);
        defaultImagesList.add(fireImage);

        Bitmap towingImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_towing_a);
        defaultImagesList.add(towingImage);

        Bitmap hotelImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_hotel);
        defaultImagesList.add(hotelImage);

        Bitmap restaurantImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_restaurant);
        defaultImagesList.add(restaurantImage);

        Bitmap religiousImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_religious);
        defaultImagesList.add(religiousImage);

        Bitmap moneyImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_moneychanger);
        defaultImagesList.add(moneyImage);

        Bitmap atmImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_atm);
        defaultImagesList.add(atmImage);

        Bitmap transportImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_transport);
        defaultImagesList.add(transportImage);

        Bitmap embassyImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_embassy);
        defaultImagesList.add(embassyImage);

        Bitmap hospitalImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_hospital);
        defaultImagesList.add(hospitalImage);
    }

    /**
     * Looks up every view once and binds the fixed click listeners; the event and promo slots get
     * indices 0 to 2 matching the list positions filled later.
     */
    private void GetViewData()
    {
        venueName = (TextView)findViewById(R.id.venuePage_venueName);
        venueEventNum = (TextView)findViewById(R.id.venuePage_eventNumber);
        venuePromoNum = (TextView)findViewById(R.id.venuePage_promoNumber);
        venueAddress = (TextView)findViewById(R.id.venuePage_address);
        venue_phone = (TextView)findViewById(R.id.venuePage_telephone);
        venue_mail = (TextView)findViewById(R.id.venuePage_email);
        venue_web = (TextView)findViewById(R.id.venuePage_web);

        additionalEvent1 = findViewById(R.id.homeFragment_event1);
        additionalEvent2 = findViewById(R.id.homeFragment_event2);
        additionalEvent3 = findViewById(R.id.homeFragment_event3);

        AddListenerToEvent(additionalEvent1, 0);
        AddListenerToEvent(additionalEvent2, 1);
        AddListenerToEvent(additionalEvent3, 2);

        additionalPromo1 = findViewById(R.id.homeFragment_promo1);
        additionalPromo2 = findViewById(R.id.homeFragment_promo2);
        additionalPromo3 = findViewById(R.id.homeFragment_promo3);

        AddListenerToPromo(additionalPromo1, 0);
        AddListenerToPromo(additionalPromo2, 1);
        AddListenerToPromo(additionalPromo3, 2);

        holder_event = (LinearLayout)findViewById(R.id.venueDetails_eventList);
        holder_promo = (LinearLayout)findViewById(R.id.venueDetails_promoList);

        view_thumbnail = (ImageView)findViewById(R.id.venuePage_thumbnail);

        holder_call = (LinearLayout)findViewById(R.id.holder_contact_call);
        holder_mail = (LinearLayout)findViewById(R.id.holder_contact_mail);
        holder_web = (LinearLayout)findViewById(R.id.holder_contact_web);

        action_button_call = (ImageView)findViewById(R.id.contactButton_call);
        action_button_web = (ImageView)findViewById(R.id.contactButton_web);

        likeButton = (ImageView)findViewById(R.id.placeDetail_likeButton);
        likeText = (TextView)findViewById(R.id.placeDetail_likeAmount);

        description_placeName = (TextView)findViewById(R.id.venueDetail_PlaceName);
        description_entry = (TextView)findViewById(R.id.venueDetail_description);

        showMore_event = (Button)findViewById(R.id.venuePage_button_showAllEvent);
        showMore_promo = (Button)findViewById(R.id.venuePage_button_showAllPromo);

        separator_event1 = findViewById(R.id.venuePage_event_separator1);
        separator_event2 = findViewById(R.id.venuePage_event_separator2);
        separator_event3 = findViewById(R.id.venuePage_event_separator3);

        separator_promo1 = findViewById(R.id.venuePage_promo_separator1);
        separator_promo2 = findViewById(R.id.venuePage_promo_separator2);
        separator_promo3 = findViewById(R.id.venuePage_promo_separator3);

        region_Description = (LinearLayout)findViewById(R.id.placeDetail_DescriptionRegion);
        region_ParkingButton = (LinearLayout)findViewById(R.id.venueDetail_ParkingButton);
    }

    /**
     * Copies currentVenue and the filtered lists into the views; it must run after ProcessResponse
     * has set currentVenue, and it closes the wait alert at the end.
     */
    private void PopulateViewData()
    {
        setTitle(currentVenue.VenueName);
        venueName.setText(currentVenue.VenueName);

        String eventCounterString = currentVenue.eventCounter + " Event(s)";
        venueEventNum.setText(eventCounterString);
        // Counter logic: with eventCounter 2, the Show More button and separators 3 and 2 are
        // hidden and separator 1 stays; with 4 or more, nothing is hidden.
        if(currentVenue.eventCounter < 4)
        {
            showMore_event.setVisibility(View.GONE); separator_event3.setVisibility(View.GONE);
            if(currentVenue.eventCounter<3)
            {
                separator_event2.setVisibility(View.GONE);
            }

            if(currentVenue.eventCounter<2)
            {
                separator_event1.setVisibility(View.GONE);
            }
        }

        String promoCounterString = currentVenue.promoCounter + " Promo(s)";
        venuePromoNum.setText(promoCounterString);
        if(currentVenue.promoCounter < 4)
        {
            showMore_promo.setVisibility(View.GONE); separator_promo3.setVisibility(View.GONE);
            if(currentVenue.promoCounter<3)
            {
                separator_promo2.setVisibility(View.GONE);
            }

            if(currentVenue.promoCounter<2)
            {
                separator_promo1.setVisibility(View.GONE);
            }
        }

        venueAddress.setText(currentVenue.Address1);
        // A null phone only tints the call button, while an empty, literal null or dash value also
        // hides the call row.
        if(currentVenue.Phone==null)
        {
            action_button_call.setColorFilter(R.color.color_buttonTint);
        }
        else if(currentVenue.Phone.isEmpty() || currentVenue.Phone.equals("null") || currentVenue.Phone.equals("-"))
        {
            action_button_call.setColorFilter(R.color.color_buttonTint);
            holder_call.setVisibility(View.GONE);
        }

        // Email uses the same placeholder rules, empty, null text or dash, but hides the row in
        // every such case.
        if(currentVenue.Email==null)
        {
            holder_mail.setVisibility(View.GONE);
        }
        else
        {
            if(currentVenue.Email.isEmpty() || currentVenue.Email.equals("null") || currentVenue.Email.equals("-"))
            {
                holder_mail.setVisibility(View.GONE);
            }
            else
            {
                venue_mail.setText(currentVenue.Email);
            }
        }

        if(currentVenue.Weblink==null)
        {
            action_button_web.setColorFilter(R.color.color_buttonTint);
        }
        else
        {
            if(currentVenue.Weblink.isEmpty() || currentVenue.Weblink.equals("null") || currentVenue.Weblink.equals("-"))
            {
                action_button_web.setColorFilter(R.color.color_buttonTint);
            }
            else
            {
                venue_web.setText(currentVenue.Weblink);
            }
        }

        // An empty list hides the whole event section; otherwise each of the three slots is filled
        // or hidden by comparing its index with the list size.
        if(eventsInVenue.size()<=0)
        {
            holder_event.setVisibility(View.GONE);
        }
        else
        {
            if(eventsInVenue.size()>0)
            {
                // FillViewData returns a view that replaces the slot reference, so later code
                // works with the filled view.
                additionalEvent1 = eventsInVenue.get(0).FillViewData(additionalEvent1);
            }
            else
            {
                additionalEvent1.setVisibility(View.GONE);
            }

            if(eventsInVenue.size()>1)
            {
                additionalEvent2 = eventsInVenue.get(1).FillViewData(additionalEvent2);
            }
            else
            {
                additionalEvent2.setVisibility(View.GONE);
            }

            if(eventsInVenue.size()>2)
            {
                additionalEvent3 = eventsInVenue.get(2).FillViewData(additionalEvent3);
            }
            else
            {
                additionalEvent3.setVisibility(View.GONE);
            }
        }

        // Promotions use the same three-slot rule as events, based on promosInVenue.size().
        if(promosInVenue.size()<=0)
        {
            holder_promo.setVisibility(View.GONE);
        }
        else
        {
            if(promosInVenue.size()>0)
            {
                additionalPromo1 = promosInVenue.get(0).FillViewData(additionalPromo1);
            }
            else
            {
                additionalPromo1.setVisibility(View.GONE);
            }

            if(promosInVenue.size()>1)
            {
                additionalPromo2 = promosInVenue.get(1).FillViewData(additionalPromo2);
            }
            else
            {
                additionalPromo2.setVisibility(View.GONE);
            }

            if(promosInVenue.size()>2)
            {
                additionalPromo3 = promosInVenue.get(2).FillViewData(additionalPromo3);
            }
            else
            {
                additionalPromo3.setVisibility(View.GONE);
            }
        }

        likeText.setText(String.valueOf(currentVenue.TotalLike));
        // The initial like icon reflects the server's IsLiked flag from the detail response.
        if(currentVenue.IsLiked)
        {
            likeButton.setImageBitmap(likeImage_active);
        }
        else
        {
            likeButton.setImageBitmap(likeImage_inactive);
        }

        // Description is shown only when it is non-null, non-empty and not the literal text null;
        // it is rendered as HTML.
        if(currentVenue.Description!=null && !currentVenue.Description.isEmpty() && !currentVenue.Description.equals("null"))
        {
            description_placeName.setText(currentVenue.VenueName);
            description_entry.setText(Html.fromHtml(currentVenue.Description));
        }
        else
        {
            region_Description.setVisibility(View.GONE);
        }

        /*check if location has parking*/
        if(currentVenue.HasParking)
        {
            // The parking region is only ever made visible here; a venue without parking leaves it
            // in its layout state.
            region_ParkingButton.setVisibility(View.VISIBLE);
        }

        alert.Dismiss();
    }

    /**
     * Routes a detail response: a 503 code shows the maintenance alert, null shows a generic
     * error, an empty string opens the no-connection dialog that closes the activity, and anything
     * else is parsed.
     */
    private void ProcessResponse(String response)
    {
        if(responseCode==503)
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if(response==null)
        {
            alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
        }
        else if(response.isEmpty())
        {
            HandleNoConnectionError();
        }
        else
        {
            try
            {
                // The Data object is read twice: Venue.ExtractData parses its JSON text, while the
                // Events, Promo and share fields are read from dataObject here.
                JSONObject mainObject = new JSONObject(response);
                JSONObject dataObject = mainObject.getJSONObject("Data");

                currentVenue = new Venue();
                currentVenue.ExtractData(mainObject.getString("Data"));

                // The category default image is set first, then SetLogoView is given the same
                // ImageView.
                SetDefaultImage(currentVenue.CategoryName, view_thumbnail);
                currentVenue.SetLogoView(view_thumbnail);

                /*extract event data*/
                JSONArray eventArray = dataObject.getJSONArray("Events");

                /*extract promo data*/
                JSONArray promoArray = dataObject.getJSONArray("Promo");

                // An item is kept only if one of its locations has a PlaceName equal to the venue
                // name; the break stops the inner loop, so one item is never added twice.
                if(eventArray!=null)
                {
                    for (int i = 0; i < eventArray.length(); i++)
                    {
                        String current_eventString = eventArray.getString(i);
                        Event newEvent = new Event(true);
                        newEvent.ParseDataFromJSON(current_eventString, null, null);
                        // Each parsed event is given this venue's name as its place before the
                        // location check.
                        newEvent.place = currentVenue.VenueName;

                        for(int j=0; j<newEvent.Locations.size(); j++)
                        {
                            if(currentVenue.VenueName.equals(newEvent.Locations.get(j).PlaceName))
                            {
                                eventsInVenue.add(newEvent);
                                eventStrings.add(current_eventString);
                                break;
                            }
                        }
                    }
                }

                if(promoArray!=null)
                {
                    for (int i = 0; i < promoArray.length(); i++)
                    {
                        String current_promoString = promoArray.getString(i);
                        Promotion newPromo = new Promotion(true);
                        newPromo.ExtractData(current_promoString);
                        newPromo.place = currentVenue.VenueName;

                        for(int j=0; j<newPromo.locations.size(); j++)
                        {
                            if(currentVenue.VenueName.equals(newPromo.locations.get(j).PlaceName))
                            {
                                promosInVenue.add(newPromo);
                                promoStrings.add(current_promoString);
                                break;
                            }
                        }
                    }
                }

                // getString throws if either key is missing, which lands in the catch below and
                // shows the generic error instead of filling the page.
                SharedNote = dataObject.getString("SharedNote");
                SharedLink = dataObject.getString("SharedLink");

                PopulateViewData();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity, because the page
     * has no data to show without a connection.
     */
    private void HandleNoConnectionError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        builder.setMessage("Please check your internet connection").setTitle("Sorry");

        builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });

        AlertDialog popup = builder.create();
        popup.show();
    }

    /*default image picked from the place category*/
    private void SetDefaultImage(String categoryName, ImageView logoView)
    {
        /*by default, use the mall image*/
        int defaultImageIndex = 0;
        for(int i=0; i<emergencyPlaceCategories.length; i++)
        {
            if(categoryName.equals(emergencyPlaceCategories[i]))
            {
                defaultImageIndex = i;
                break;
            }
        }

        logoView.setImageBitmap(defaultImagesList.get(defaultImageIndex));
    }

    /**
     * Closes the wait alert first; an empty reply, the literal null text, or no reply shows the
     * connection alert, and a parsed Status of true opens the parking screen.
     */
    private void HandleIsAdminResponse(String response)
    {
        alert.Dismiss();

        if(response==null || response.isEmpty() || response.equals("null"))
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
        else
        {
            try
            {
                JSONObject mainJSON = new JSONObject(response);
                if(mainJSON.getBoolean("Status"))
                {
                    OpenParkingPage();
                }
                else
                {
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
            }
            catch(JSONException e)
            {
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the parking screen; the location ID and direction URL were already stored on the
     * application object by HandleParkingClick_PlaceDetail.
     */
    private void OpenParkingPage()
    {
        Intent newIntent = new Intent(this, Parking_Main.class);
        startActivity(newIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // Up navigation returns the same result extras as onBackPressed so the calling screen
            // can update this venue's like state and count.
            case android.R.id.home:
                Intent dataIntent = new Intent();
                // When the venue never loaded, no result is set and the caller gets its default
                // result.
                if(currentVenue!=null)
                {
                    dataIntent.putExtra("selectedID", currentVenue.ID);
                    dataIntent.putExtra("selectedLike", currentVenue.IsLiked);
                    dataIntent.putExtra("selectedLikeCount", currentVenue.TotalLike);
                    setResult(RESULT_OK, dataIntent);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        // The ID, like flag and like count reflect any like toggled on this page, including a
        // rollback after a failed request.
        Intent dataIntent = new Intent();
        if(currentVenue!=null)
        {
            dataIntent.putExtra("selectedID", currentVenue.ID);
            dataIntent.putExtra("selectedLike", currentVenue.IsLiked);
            dataIntent.putExtra("selectedLikeCount", currentVenue.TotalLike);
            setResult(RESULT_OK, dataIntent);
        }
        finish();
    }

	/**
	 * index is final so the anonymous listener can capture it; it selects the list position that
	 * OpenSimilarEvent opens.
	 */
	private void AddListenerToEvent(View view, final int index)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenSimilarEvent(v, index);
            }
        });
    }

    /**
     * Passes both the raw JSON of the event and its ID; index i must be below
     * eventsInVenue.size(), which holds because PopulateViewData hides slots past the list size.
     */
    public void OpenSimilarEvent(View view, int i)
    {
        Intent newIntent = new Intent(this, EventDetailActivity.class);
        newIntent.putExtra("eventString", eventStrings.get(i));
        newIntent.putExtra("eventID", eventsInVenue.get(i).ID);
        startActivity(newIntent);
    }

    private void AddListenerToPromo(View view, final int index)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenSimilarPromo(v, index);
            }
        });
    }

    /**
     * Also passes the venue name as locationName along with the promo JSON and ID at index i.
     */
    public void OpenSimilarPromo(View view, int i)
    {
        Intent newIntent = new Intent(this, PromoDetailActivity.class);
        newIntent.putExtra("promoString", promoStrings.get(i));
        newIntent.putExtra("promoID", promosInVenue.get(i).ID);
        newIntent.putExtra("locationName", currentVenue.VenueName);
        startActivity(newIntent);
    }

    /**
     * Sends the whole unfiltered detail response as rawData, letting the list screen do its own
     * extraction.
     */
    public void ShowMoreEvents(View view)
    {
        Intent newIntent = new Intent(this, EventListActivity.class);
        newIntent.putExtra("rawData", requestResponse);
        newIntent.putExtra("placeName", currentVenue.VenueName); newIntent.putExtra("placeID", currentVenue.ID);
        startActivity(newIntent);
    }

    public void ShowMorePromo(View view)
    {
        Intent newIntent = new Intent(this, PromoListActivity.class);
        newIntent.putExtra("rawData", requestResponse);
        newIntent.putExtra("placeName", currentVenue.VenueName); newIntent.putExtra("placeID", currentVenue.ID);
        startActivity(newIntent);
    }

    /**
     * The wait alert is shown first and then replaced by the login alert when there is no token.
     */
    public void HandleParkingClick_PlaceDetail(View view)
    {
        alert.ShowAlertOnly("Please Wait");

        if(accessToken==null || accessToken.isEmpty() || accessToken.equals(""))
        {
            alert.DisplayAlert("You must be logged in to access this feature", "Sorry");
        }
        else
        {
            // The check URL is the admin endpoint followed by the venue ID, for example base +
            // api/parking/isadmin/ + 42 for ID 42.
            usedUrl_CheckAdmin = url_CheckAdmin + currentVenue.ID;
            ((DataStorage) getApplication()).Parking_LocationID = currentVenue.ID;
            ((DataStorage) getApplication()).PlaceDirectionURL = currentVenue.DirectionInfoUrl;
            new SendGetIsAdminRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    /**
     * Builds a geo URI that centres on the coordinates and labels the pin with the URL-encoded
     * name; if encoding throws, the label is left empty.
     */
    public void OpenMapApplication(View view)
    {
        boolean isIntentSafe = false;
        String encodedPlaceName = "";
        try
        {
            encodedPlaceName = URLEncoder.encode(currentVenue.VenueName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        // For latitude -6.2, longitude 106.8 and name Grand Mall this yields
        // geo:-6.2,106.8?q=-6.2,106.8(Grand+Mall), since URLEncoder turns spaces into plus signs.
        String locationString = "geo:" + currentVenue.Latitude + "," + currentVenue.Longitude + "?q=" + currentVenue.Latitude + "," + currentVenue.Longitude + "(" + encodedPlaceName +")";
        Uri location = Uri.parse(locationString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

        PackageManager packageManager = getPackageManager();
        // Checking for at least one matching activity first means startActivity is only called
        // when some app can handle the intent.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
        if (activities.size() > 0)
        {
            isIntentSafe = true;
        }
        if (isIntentSafe)
            // Start an activity if it's safe
            startActivity(mapIntent);
        else
        {
            alert.DisplayAlert("No map application is detected in your phone", "Sorry");
        }
    }

    /**
     * Unlike PopulateViewData, this only rejects null or empty links, so the text null or a dash
     * is passed to Uri.parse as is.
     */
    public void Contact_OpenEventWebsite(View view)
    {
        boolean isIntentSafe = false;
        if(currentVenue.Weblink==null || currentVenue.Weblink.isEmpty())
        {
            alert.DisplayAlert("This venue does not have a website", "Sorry");
        }
        else
        {
            Uri webpage = Uri.parse(currentVenue.Weblink);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);
            if (activities.size() > 0)
            {
                isIntentSafe = true;
            }
            if (isIntentSafe)
                // Start an activity if it's safe
                startActivity(webIntent);
            else
            {
                alert.DisplayAlert("The browser cannot be accessed, please try again later", "Sorry");
            }
        }
    }

    public void Contact_CallOrganizer(View view)
    {
        boolean isIntentSafe = false;
        if(currentVenue.Phone==null || currentVenue.Phone.isEmpty())
        {
            alert.DisplayAlert("The venue did not register their phone number", "Sorry");
        }
        else
        {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call
            // itself.
            Uri number = Uri.parse("tel:" + currentVenue.Phone);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
            if (activities.size() > 0)
            {
                isIntentSafe = true;
            }
            if (isIntentSafe)
                // Start an activity if it's safe
                startActivity(callIntent);
            else
            {
                alert.DisplayAlert("The call function cannot be accessed, please try again later", "Sorry");
            }
        }
    }

    public void Contact_SendMail(View view)
    {
        boolean isIntentSafe = false;
        if(currentVenue.Email.isEmpty())
        {
            alert.DisplayAlert("The venue did not register their Email Address", "Sorry");
        }
        else
        {
            // ACTION_SENDTO with a mailto URI limits the choices to mail apps, and the chooser
            // lets the user pick one each time.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", currentVenue.Email, null));

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);
            if (activities.size() > 0)
            {
                isIntentSafe = true;
            }
            if (isIntentSafe)
                // Start an activity if it's safe
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            else
            {
                alert.DisplayAlert("No email application detected", "Sorry");
            }
        }
    }
	
	/**
	 * Shares SharedLink from the detail response as plain text with the venue name plus the suffix
	 * Mainful as subject.
	 */
	public void SharePlace(View view)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

		String sharedTitle = currentVenue.VenueName + " | Mainful";
        share.putExtra(Intent.EXTRA_SUBJECT, sharedTitle);
        share.putExtra(Intent.EXTRA_TEXT, SharedLink);

        startActivity(Intent.createChooser(share, "Share link!"));
    }

    /**
     * Toggles IsLiked locally right away and sends the new state; TotalLike is left as is until
     * UpdateTotalLike applies the server's count.
     */
    public void LikePlace(View view)
    {
        if(accessToken==null || accessToken.isEmpty() || accessToken.equals(""))
        {
            alert.DisplayAlert("You must be logged in to like this place", "Sorry");
        }
        else
        {
            // A fresh body object is built per click, so SendLikeRequest always posts the state
            // from the latest tap.
            subrequestObject = new JSONObject();
            try
            {
                if (currentVenue != null)
                {
                    currentVenue.IsLiked = currentVenue.IsLiked ? false : true;

                    subrequestObject.put("ContentType", "place");
                    subrequestObject.put("ContentID", currentVenue.ID);
                    subrequestObject.put("Like", currentVenue.IsLiked);

                    if(currentVenue.IsLiked)
                    {
                        likeButton.setImageBitmap(likeImage_active);
                    }
                    else
                    {
                        likeButton.setImageBitmap(likeImage_inactive);
                    }

                    likeText.setText(String.valueOf(currentVenue.TotalLike));

                    new SendLikeRequest().execute("");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * On Status true, the server's TotalLike and Like values replace the local ones; on Status
     * false or a parse error, IsLiked is flipped back to undo the change made by LikePlace.
     */
    private void UpdateTotalLike(String response)
    {
        try
        {
            JSONObject mainObject = new JSONObject(response);
            boolean status = mainObject.getBoolean("Status");

            if(status)
            {
                JSONObject dataObject = mainObject.getJSONObject("Data");
                currentVenue.TotalLike = dataObject.getInt("TotalLike");
                currentVenue.IsLiked = dataObject.getBoolean("Like");

                if(currentVenue.IsLiked)
                {
                    likeButton.setImageBitmap(likeImage_active);
                }
                else
                {
                    likeButton.setImageBitmap(likeImage_inactive);
                }

                likeText.setText(String.valueOf(currentVenue.TotalLike));
            }
            else
            {
                // Flipping once more restores the state from before the tap, because LikePlace
                // flipped it exactly once before sending.
                currentVenue.IsLiked = currentVenue.IsLiked ? false : true;
                if(currentVenue.IsLiked)
                {
                    likeButton.setImageBitmap(likeImage_active);
                }
                else
                {
                    likeButton.setImageBitmap(likeImage_inactive);
                }

                alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            currentVenue.IsLiked = currentVenue.IsLiked ? false : true;
            if(currentVenue.IsLiked)
            {
                likeButton.setImageBitmap(likeImage_active);
            }
            else
            {
                likeButton.setImageBitmap(likeImage_inactive);
            }

            alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
        }
    }

    /**
     * Posts subrequestObject to the rating endpoint through NetworkConnection with the token and
     * PhoneSpec, then routes the reply on the UI thread.
     */
    private class SendLikeRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendPostRequest(subrequestObject, url_like, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // A reply equal to Maintenance shows the maintenance alert and leaves the changed like
            // state in place; any other reply goes to UpdateTotalLike.
            if(s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                UpdateTotalLike(s);
            }
        }
    }

    /**
     * Sends a GET to the tracking URL and discards the result; onPostExecute does nothing beyond
     * the superclass call.
     */
    private class SendTrackingID extends AsyncTask<String, Void, String>
    {
        String serverResponse;
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... strings)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(sendTrackURL, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
        }
    }

    /**
     * Calls the admin check with HttpURLConnection directly rather than NetworkConnection, sending
     * a bearer token only when one exists.
     */
    private class SendGetIsAdminRequest extends AsyncTask<String, Void, String>
    {
        String serverResponse="";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                URL url = new URL(usedUrl_CheckAdmin);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setUseCaches(false);
                // Connect and read each time out after 15000 ms, which surfaces as an IOException
                // and leaves serverResponse empty.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken!=null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;

                // Only a 200 reply is read; every other code leaves serverResponse as the empty
                // string, which HandleIsAdminResponse treats as a connection problem.
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        // Each line gets a trailing newline, which JSON parsing ignores.
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse = "" + sb.toString();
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

            // serverResponseCode was set in doInBackground, so a 503 is shown as maintenance
            // before the body is looked at.
            if(serverResponseCode==503)
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                HandleIsAdminResponse(s);
            }
        }
    }

    /**
     * Loads venue details by slug, passing selectedCityName as the second argument to the GET
     * helper.
     */
    private class SendGetDetailFromSlugRequest extends AsyncTask<String, Void, String>
    {
        String serverResponse = "";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... strings)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(accessURL_Slug, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            // The raw body is kept for ShowMoreEvents and ShowMorePromo, which forward it
            // unparsed.
            requestResponse = s;

            if(s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                ProcessResponse(s);
            }
        }
    }

    /**
     * Loads venue details by numeric ID, appending currentVenueID to the Get endpoint, for example
     * ...Get?id=42.
     */
    private class SendGetVenueDetail extends AsyncTask<String, Void, String>
    {
        String serverResponse="";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... strings)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(accessURL + currentVenueID, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            requestResponse = s;

            // s.equals requires a non-null reply; Maintenance is handled here, and everything
            // else, including empty text, is classified by ProcessResponse.
            if(s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                ProcessResponse(s);
            }
        }
    }
}

/*
 * Shows the full detail screen for one event or seminar and lets the user favorite, like, share,
 * contact, map or browse its posters. onCreate builds a device-spec JSON header value, prefixes
 * every endpoint path with the application's base URL, then fetches the detail by numeric ID
 * through NetworkConnection or, for a deep link, by the slug in the URI path. Both fetches end in
 * ProcessGetDetailResponse, which parses currentEvent, fills the views, lays out up to three
 * similar events and, for a logged-in user, asks for the favorite state. Every network call is an
 * AsyncTask whose background half writes the shared responseCode field and whose onPostExecute
 * half updates the UI. Leaving through back or up returns the event ID, like state, like count and
 * a favorite refresh flag to the caller.
 */
package com.melleren.mainful;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends AppCompatActivity {
    private TextView eventEoName, eventTitle, eventTime, eventDate, eventDesc, event_price, similarText;
    private ImageView image_logo, image_poster, contactButton_phone, contactButton_web, likeButton, contactButton_mail;
    private ProgressBar view_posterLoadBar, view_similarLoadBar;
    private LinearLayout view_similarHolder, view_similarLabel;

    /**
     * Rows for the first three similar events. Row k is bound to index k of similarEvents and
     * similarEventStrings, and Event.FillViewData decides whether each row ends up visible.
     */
    private View additionalEvent1, additionalEvent2, additionalEvent3;

    /**
     * Only one of these two is visible at a time; GetViews hides the removal button, and the
     * favorite responses swap the pair.
     */
    private ImageView actionButton_addToFav, actionButton_removeFromFav;

    /**
     * Dividers between the similar-event rows, hidden in ProcessGetDetailResponse according to how
     * many similar events were parsed.
     */
    private View line1, line2, line3;

    private TextView likeText;

    private ImageView nav_leftArrow, nav_rightArrow;

    /**
     * Decoded once in onCreate and swapped into likeButton whenever IsLiked changes, so toggling
     * does not decode the drawable again.
     */
    private Bitmap likeImage_active, likeImage_inactive;

    /**
     * Order matters: the main poster is entry 0 and the four additional posters follow, so entry i
     * opens ImagesData entry i in AddListenerToPoster.
     */
    private ArrayList<ImageView> posterViews = new ArrayList<>();
    /**
     * Parallel to similarEventStrings: the same index in both lists describes one similar event,
     * and OpenSimilarEvent reads both with that index.
     */
    private ArrayList<Event> similarEvents = new ArrayList<>();

    /**
     * Defaults to "unidentified" when no extra is passed; that value makes the header fall back to
     * the event's own place and makes OpenMapApplication use the first location.
     */
    private String locationName;
    /**
     * Stay at 9999 when the extras lack them, and SendGetDetailRequest then leaves the lat/lng
     * query parameters off.
     */
    private double pos_latitude, pos_longitude;
    /**
     * Used only as the argument to CreateDummyData when PopulateViews runs without a parsed event.
     */
    private int accessedIndex;
    /**
     * Shared by the slug, favorite and like tasks, each of which overwrites it with its own HTTP
     * status before its onPostExecute reads it; SendGetDetailRequest and SendTrackingID do not
     * write it.
     */
    private int responseCode;
    /**
     * Seeded from the detail response's IsFavorite, flipped by the add and remove tasks, read by
     * DetermineFavAction to pick the action, and negated into the RefreshFav result extra.
     */
    private boolean favStatus;

    /**
     * SharedLink becomes the text of the share intent; both strings are read from the detail
     * response's Data object.
     */
    private String eventString, SharedNote, SharedLink;
    /**
     * -1 means no ID extra was passed, which sends onCreate down the deep-link slug path.
     */
    private int currentEventID;
    /**
     * Either "Event" or "Seminar"; it picks the like ContentType and the add/remove favorite
     * endpoints, and its lowercase form fills user messages.
     */
    private String pageTitle;

    /**
     * Relative paths until onCreate prefixes the base URL; accessURL gets the numeric ID appended
     * per request, and accessURL_Slug gets the encoded slug appended once.
     */
    private String accessURL = "api/Event/Get?id=", accessToken;
    private String accessURL_Slug = "api/Event/GetBySlug/";

    /**
     * Each pair holds the event and seminar variant of one endpoint; the event ID is appended per
     * request for add and remove, and once in ProcessGetDetailResponse for the IsFave pair.
     */
    private String addFavoriteURL = "api/UserFavorite/Add/event/", addFavoriteURL_Seminar = "api/UserFavorite/Add/seminar/";
    private String removeFavoriteURL = "api/UserFavorite/Remove/event/", removeFavoriteURL_Seminar = "api/UserFavorite/Remove/seminar/";
    private String isFavURL = "api/UserFavorite/IsFave/event/", isFavURL_Seminar = "api/UserFavorite/IsFave/seminar/";

    private String url_like = "api/Rating/Upsert";
    /**
     * Built in LikeEvent and written as the POST body by SendLikeRequest, so it must be set before
     * that task starts.
     */
    private JSONObject subrequestObject;

    /**
     * Sent as the City header; the slug task omits the header when this is empty.
     */
    public String selectedCityName="";
    private Event currentEvent;

    private String lastLoginDate;

    /**
     * Request code passed with the share chooser; onActivityResult matches it to re-enable
     * sharing.
     */
    private static final int SHARE_CODE = 527;

    private GenericAlert alert;
    /**
     * Blocks repeated taps on share: it is cleared when the chooser opens and set again only when
     * the chooser returns a result.
     */
    private boolean acceptInput_share = true;

    private int serverResponseCode;

    private String DeviceID, Device_Model, Device_Brand;
    /**
     * JSON text with the keys DeviceID, Brand, Model and Channel, sent as the PhoneSpec header on
     * every request; it stays null if building the JSON fails.
     */
    private String phoneSpec_URL;

    /**
     * "Nothing" is the default when the extra is absent, and in that case no tracking request is
     * sent.
     */
    private String tracking_ID;
    private String sendTrackURL = "/api/notify/engage/";

    /**
     * Raw JSON of each similar event, passed unchanged as the eventString extra when that event is
     * opened.
     */
    private ArrayList<String> similarEventStrings = new ArrayList<>();

    /**
     * Reads device data, resolves endpoints and session state, then starts exactly one detail
     * fetch or shows an error, depending on whether the intent carries an event ID, a deep-link
     * URI or neither.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // If reading the device data fails, all three values become empty strings so the PhoneSpec
        // JSON can still be built.
        try{
            DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        }
        catch (Exception e){
            DeviceID ="";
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


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eventDetailPage);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Each relative path is prefixed exactly once here; this must happen before any task
        // starts, because every task reads these fields directly. For example, accessURL becomes
        // the base URL followed by api/Event/Get?id=.
        String baseURL = ((DataStorage) this.getApplication()).usedURL;
        accessURL = baseURL+accessURL;
        addFavoriteURL = baseURL+addFavoriteURL;
        addFavoriteURL_Seminar = baseURL+addFavoriteURL_Seminar;
        removeFavoriteURL = baseURL+removeFavoriteURL;
        removeFavoriteURL_Seminar = baseURL+removeFavoriteURL_Seminar;
        isFavURL = baseURL+isFavURL;
        isFavURL_Seminar = baseURL+isFavURL_Seminar;
        sendTrackURL = baseURL+sendTrackURL;
        url_like = baseURL+url_like;
        accessURL_Slug = baseURL+accessURL_Slug;

        selectedCityName = ((DataStorage) this.getApplication()).selectedUserCity;

        // Both like images are decoded up front so the like handlers can swap bitmaps without
        // touching resources again.
        likeImage_active = BitmapFactory.decodeResource(getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(getResources(), R.drawable.img_like_inactive);

        // One GenericAlert instance serves the whole screen, so a later DisplayAlert or Dismiss
        // replaces the "Please wait" or "Sharing..." message shown earlier.
        alert = new GenericAlert(this);

        similarText = (TextView) findViewById(R.id.eventDetail_similarEvents);

        GetViews();

        // May be null or empty for a logged-out user; later checks treat both cases as not signed
        // in.
        accessToken = ((DataStorage) this.getApplication()).GetToken();
        lastLoginDate = ((DataStorage) this.getApplication()).LastLoginDate;

        pageTitle = "Event";

        Uri data = this.getIntent().getData();

        Bundle res = getIntent().getExtras();
        // A deep link may carry no extras; its URI is read below as with any other link.
        if (res == null && data != null) res = new Bundle();

        // With neither extras nor a link, nothing is fetched and no alert is shown.
        if (res != null) {
            // Extras missing from the bundle fall back to these defaults; a deep link gets an
            // empty bundle, so every value here is a default.
            locationName = res.getString("locationName", "unidentified");
            accessedIndex = res.getInt("Index", 0);
            eventString = res.getString("eventString");
            currentEventID = res.getInt("eventID", -1);

            // Without an ID, only a link URI can identify the content; with no URI the user is
            // shown an error instead.
            if (currentEventID == -1) {
                if (data != null){
                    // A link may open the app cold, so the token is read from default shared
                    // preferences and pushed back into the application object for other screens.
                    if (accessToken == null || accessToken.isEmpty()){
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                        ((DataStorage) this.getApplication()).SetToken(accessToken);
                    }

                    // The first path segment selects the title, where anything other than "event"
                    // means Seminar, and the second is the slug. For example, the path
                    // /seminar/jazz-night yields ["seminar","jazz-night"], the title Seminar and a
                    // URL ending in GetBySlug/jazz-night.
                    List<String> params = data.getPathSegments();
                    if (!(params.get(0).equals("event")))
                        pageTitle = "Seminar";
                    try {
                        accessURL_Slug = accessURL_Slug + URLEncoder.encode(params.get(1), "UTF-8");
                        // The waiting alert stays up until ProcessGetDetailResponse or the
                        // favorite status task replaces or dismisses it.
                        alert.ShowAlertOnly("Please wait");
                        (new SendGetDetailFromSlugRequest()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }

                else
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
            }

            else {
                // Coordinates, tracking ID and title come only from the extras of an ID-based
                // launch.
                pos_latitude = res.getDouble("extra_lat", 9999);
                pos_longitude = res.getDouble("extra_long", 9999);
                tracking_ID = res.getString("TrackingID", "Nothing");
                pageTitle = res.getString("PageTitle", "Event");

                // The tracking ID is appended to the URL even when it is "Nothing", but the
                // request below only runs for a real ID.
                sendTrackURL = sendTrackURL + tracking_ID;
                // A tracked launch also stores the token back into the application object, even
                // when it is empty, before the tracking call starts.
                if (!(tracking_ID.equals("Nothing"))) {
                    if (accessToken == null || accessToken.isEmpty()) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                    }

                    ((DataStorage) this.getApplication()).SetToken(accessToken);
                    (new SendTrackingID()).execute("");
                }

                // The detail fetch uses the thread-pool executor so it does not queue behind the
                // tracking task, which runs on the default serial executor.
                if (currentEventID > -1) {
                    alert.ShowAlertOnly("Please wait");
                    (new SendGetDetailRequest()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }

                else
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
            }
        }
    }

    /**
     * Caches every view the screen updates and sets the initial visibility: the similar list and
     * the removal button start hidden until the server data arrives.
     */
    private void GetViews(){
        eventEoName = (TextView) findViewById(R.id.eventDetail_eoName);
        eventTitle = (TextView) findViewById(R.id.eventDetail_title);
        eventTime = (TextView) findViewById(R.id.eventDetail_time);
        eventDate = (TextView) findViewById(R.id.eventDetail_date);
        eventDesc = (TextView) findViewById(R.id.eventDetail_description);
        event_price = (TextView) findViewById(R.id.eventDetail_free);

        additionalEvent1 = findViewById(R.id.eventDetail_event1);
        additionalEvent2 = findViewById(R.id.eventDetail_event2);
        additionalEvent3 = findViewById(R.id.eventDetail_event3);

        contactButton_web = (ImageView) findViewById(R.id.contactButton_web);
        contactButton_phone = (ImageView) findViewById(R.id.contactButton_call);

        image_logo = (ImageView) findViewById(R.id.eventDetail_logo);
        image_poster = (ImageView) findViewById(R.id.eventDetail_poster);

        view_similarHolder = (LinearLayout) findViewById(R.id.eventDetail_similarEventList);
        if (view_similarHolder != null)
            view_similarHolder.setVisibility(View.GONE);
        view_similarLoadBar = (ProgressBar) findViewById(R.id.eventDetail_similarEventLoadBar);
        view_posterLoadBar = (ProgressBar) findViewById(R.id.eventDetail_posterLoadBar);
        view_similarLabel = (LinearLayout) findViewById(R.id.eventDetail_similarLabel);

        actionButton_addToFav = (ImageView) findViewById(R.id.action_fav_add);
        actionButton_removeFromFav = (ImageView) findViewById(R.id.action_fav_remove);
        if (actionButton_removeFromFav != null)
            actionButton_removeFromFav.setVisibility(View.GONE);

        // eventDetail_poster is looked up a second time so the main poster also sits at index 0 of
        // posterViews next to the four additional posters.
        ImageView posterView1 = (ImageView) findViewById(R.id.eventDetail_poster);
        ImageView posterView2 = (ImageView) findViewById(R.id.eventDetail_additionalPoster1);
        ImageView posterView3 = (ImageView) findViewById(R.id.eventDetail_additionalPoster2);
        ImageView posterView4 = (ImageView) findViewById(R.id.eventDetail_additionalPoster3);
        ImageView posterView5 = (ImageView) findViewById(R.id.eventDetail_additionalPoster4);

        posterViews.add(posterView1);
        posterViews.add(posterView2);
        posterViews.add(posterView3);
        posterViews.add(posterView4);
        posterViews.add(posterView5);

        line1 = findViewById(R.id.similar_line1);
        line2 = findViewById(R.id.similar_line2);
        line3 = findViewById(R.id.similar_line3);

        likeButton = (ImageView) findViewById(R.id.eventDetail_likeButton);
        likeText = (TextView) findViewById(R.id.eventDetail_likeAmount);

        nav_leftArrow = (ImageView) findViewById(R.id.eventDetail_leftArrow);
        nav_rightArrow = (ImageView) findViewById(R.id.eventDetail_rightArrow);
    }

    /**
     * Writes currentEvent into the header, title, time, date, description, contact and like views;
     * ProcessGetDetailResponse calls it only after currentEvent has been parsed.
     */
    private void PopulateViews(){
        // Without a parsed event, a placeholder is built with CreateDummyData(accessedIndex) so
        // the rest of the method has data to show.
        if (currentEvent == null) {
            currentEvent = new Event(true);
            currentEvent.CreateDummyData(accessedIndex);
        }

        String eoDetail_String;

        // The header is HTML: a place name in italics followed by the organizer name in orange. An
        // explicit location name wins; otherwise the event's place is used unless it is null,
        // empty or the literal "null", in which case only the organizer part is shown.
        if (locationName.equals("unidentified")) {
            if  (currentEvent.place == null || currentEvent.place.isEmpty() || currentEvent.place.equals("null"))
                eoDetail_String = " by  <font color='#ff9100'>" + currentEvent.name_EO + "</font>";
            else
                eoDetail_String = "<i>" + currentEvent.place + "</i> by  <font color='#ff9100'>" + currentEvent.name_EO + "</font>";
        }

        else
            eoDetail_String = "<i>" + locationName + "</i> by  <font color='#ff9100'>" + currentEvent.name_EO + "</font>";

        // Html.fromHtml turns the italic and font-color tags into styled text.
        eventEoName.setText(Html.fromHtml(eoDetail_String));

        eventTitle.setText(currentEvent.title);

        // With both times set, the range is shown only when they differ, so "10:00" and "12:00"
        // give "10:00 - 12:00", while equal times leave the view's text untouched.
        if (currentEvent.startTime != null && currentEvent.endTime != null) {
            if (!currentEvent.startTime.equals(currentEvent.endTime))
                eventTime.setText(currentEvent.startTime + " - " + currentEvent.endTime);

        }

        else {
            // With one time missing, whichever one is present is shown.
            if (currentEvent.startTime != null)
                eventTime.setText(currentEvent.startTime);
            if (currentEvent.endTime != null)
                eventTime.setText(currentEvent.endTime);
        }

        // Equal dates collapse to one; otherwise the dates are joined, so "5 May" and "7 May" give
        // "5 May / 7 May". With one date missing, the present one is shown.
        if (currentEvent.startDate != null && currentEvent.endDate != null) {
            if (currentEvent.startDate.equals(currentEvent.endDate))
                eventDate.setText(currentEvent.startDate);
            else
                eventDate.setText(currentEvent.startDate + " / " + currentEvent.endDate);
        }

        else {
            if (currentEvent.startDate != null)
                eventDate.setText(currentEvent.startDate);
            if (currentEvent.endDate != null)
                eventDate.setText(currentEvent.endDate);
        }

        // A description that is null or the literal string "null" hides the view; any other value
        // is rendered as HTML.
        if (currentEvent.description == null)
            eventDesc.setVisibility(View.GONE);
        else if (currentEvent.description.equals("null"))
            eventDesc.setVisibility(View.GONE);
        else
            eventDesc.setText(Html.fromHtml(currentEvent.description));

        // An empty phone or website only tints the button; the button stays tappable, and the
        // contact handlers repeat the emptiness check and show an alert.
        if (currentEvent.contact_phone.isEmpty())
            contactButton_phone.setColorFilter(ContextCompat.getColor(this, R.color.color_buttonTint));
        else
            contactButton_phone.setEnabled(true);

        if (currentEvent.contact_web.isEmpty())
            contactButton_web.setColorFilter(ContextCompat.getColor(this, R.color.color_buttonTint));
        else
            contactButton_web.setEnabled(true);

        if (currentEvent.IsLiked) {
        }

        // The count and the icon both come from the parsed event; later changes arrive only
        // through UpdateTotalLike.
        likeText.setText(String.valueOf(currentEvent.TotalLike));

        if (currentEvent.IsLiked)
            likeButton.setImageBitmap(likeImage_active);
        else
            likeButton.setImageBitmap(likeImage_inactive);


    }

    /**
     * Shared end point of both detail tasks. It reports maintenance or a missing body, then parses
     * the event, posters, similar events, share data and favorite flag from the Data object, and
     * finally starts the favorite status check or dismisses the waiting alert.
     */
    private void ProcessGetDetailResponse(String response){
        // The 503 check comes first because a failed request returns an empty body, which would
        // otherwise be reported as a connection problem.
        if (responseCode == 503) {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if (response == null || response.equals("") || response.isEmpty()) {
            HandleNoConnectionError();
        } else {
            try {
                JSONObject responseObject = new JSONObject(response);
                boolean stat = responseObject.getBoolean("Status");
                if (!stat)
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                else {
                    // Data is read once as a string for Event parsing and again below as an object
                    // for Similars, SharedNote, SharedLink and IsFavorite.
                    String dataString = responseObject.getString("Data");
                    currentEvent = new Event(false);
                    currentEvent.ParseDataFromJSON(dataString, image_logo, image_poster, view_posterLoadBar);
                    if (currentEvent.isFree)
                        event_price.setText("Free");
                    else
                        event_price.setText("Ticket");

                    // Click listeners are attached only after the posters are set, and
                    // AddListenerToPoster skips positions beyond the number of images.
                    currentEvent.SetAllPosterView(posterViews, view_posterLoadBar);

                    for (int i = 0; i < posterViews.size(); i++)
                        AddListenerToPoster(posterViews.get(i), i);

                    // currentEvent is set by this point, so PopulateViews shows the parsed data
                    // rather than a placeholder.
                    PopulateViews();

                    // Listeners are attached to the row views held now, before FillViewData runs;
                    // the index passed in picks the entry in similarEvents and
                    // similarEventStrings.
                    AddListenerToEvent(additionalEvent1, 0);
                    AddListenerToEvent(additionalEvent2, 1);
                    AddListenerToEvent(additionalEvent3, 2);

                    // All three rows start hidden; each row FillViewData makes visible is counted
                    // in validEvents below.
                    additionalEvent1.setVisibility(View.GONE);
                    additionalEvent2.setVisibility(View.GONE);
                    additionalEvent3.setVisibility(View.GONE);

                    JSONObject dataObject = responseObject.getJSONObject("Data");
                    JSONArray similarEventsArray = dataObject.getJSONArray("Similars");
                    // At most three similar events are used: 5 entries give 3 and 2 entries give
                    // 2.
                    int maxEventShown = 0;
                    if (similarEventsArray.length() >= 3)
                        maxEventShown = 3;
                    else
                        maxEventShown = similarEventsArray.length();

                    int validEvents = 0;

                    for (int i = 0; i < maxEventShown; i++) {
                        String currentEventString = similarEventsArray.getString(i);

                        Event newEvent = new Event(true);
                        // Similar events are parsed without any image views, since only their rows
                        // are filled.
                        newEvent.ParseDataFromJSON(currentEventString, null, null);
                        similarEvents.add(newEvent);
                        similarEventStrings.add(currentEventString);

                        if (i == 0) {
                            additionalEvent1 = newEvent.FillViewData(additionalEvent1);
                            if (additionalEvent1.getVisibility() == View.VISIBLE)
                                validEvents++;
                        }
                        else if (i == 1) {
                            additionalEvent2 = newEvent.FillViewData(additionalEvent2);
                            if (additionalEvent2.getVisibility() == View.VISIBLE)
                                validEvents++;
                        }
                        else if (i == 2) {
                            additionalEvent3 = newEvent.FillViewData(additionalEvent3);
                            if (additionalEvent3.getVisibility() == View.VISIBLE)
                                validEvents++;
                        }
                    }

                    // The dividers follow the parsed count: with 2 similar events line2 is hidden
                    // and line1 stays; with 1, both are hidden.
                    if (similarEvents.size() < 3)
                        line2.setVisibility(View.GONE);

                    if (similarEvents.size() <2)
                        line1.setVisibility(View.GONE);

                    view_similarLoadBar.setVisibility(View.GONE);
                    view_similarHolder.setVisibility(View.VISIBLE);

                    // These keys are required; a missing one throws JSONException and ends up in
                    // the catch below.
                    SharedNote = dataObject.getString("SharedNote");
                    SharedLink = dataObject.getString("SharedLink");
                    favStatus = dataObject.getBoolean("IsFavorite");

                    // Only the true case changes the buttons here, because GetViews already shows
                    // the add button by default.
                    if (favStatus) {
                        actionButton_removeFromFav.setVisibility(View.VISIBLE);
                        actionButton_addToFav.setVisibility(View.GONE);
                    }

                    // If no row ended up visible, the whole similar section and all three dividers
                    // are hidden.
                    if (validEvents<=0 || similarEvents == null || similarEvents.size()<=0) {
                        view_similarLabel.setVisibility(View.GONE);
                        view_similarHolder.setVisibility(View.GONE);

                        line1.setVisibility(View.GONE);
                        line2.setVisibility(View.GONE);
                        line3.setVisibility(View.GONE);
                    }

                    // The ID is appended to the stored URLs themselves, so this step runs only
                    // once per screen; a second pass would append the ID twice.
                    isFavURL = isFavURL+currentEvent.ID;
                    isFavURL_Seminar = isFavURL_Seminar + currentEvent.ID;
                    // A non-empty event type marks the content as a seminar
                    if (currentEvent.EventType ==null || currentEvent.EventType.isEmpty()) {
                        pageTitle = "Event";
                        setTitle("Event");
                    }
                    else {
                        pageTitle = "Seminar";
                        setTitle("Seminar");
                        similarText.setText(getString(R.string.value_similarSeminars));
                    }

                    // For a logged-in user the favorite status task dismisses the waiting alert
                    // when it succeeds; otherwise the alert is dismissed here.
                    if (accessToken != null && !accessToken.isEmpty())
                        (new SendGetFavStatusRequest()).execute("");
                    else
                        alert.Dismiss();
                }
            } catch (JSONException e) {
                // A parse failure stops the similar-event loader and hides its label.
                e.printStackTrace();
                view_similarLoadBar.setVisibility(View.GONE);
                view_similarLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the waiting alert with a dialog that cannot be dismissed by tapping outside it; its
     * only button closes the screen, since nothing could be loaded.
     */
    private void HandleNoConnectionError(){
        alert.Dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Please check your internet connection")
                .setTitle("Sorry");
        builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Up navigation returns the same result as onBackPressed and then closes the screen; no result
     * is set when nothing was parsed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                Intent dataIntent = new Intent();

                if (currentEvent != null) {
                    dataIntent.putExtra("selectedID", currentEvent.ID);
                    dataIntent.putExtra("selectedLike", currentEvent.IsLiked);
                    dataIntent.putExtra("selectedLikeCount", currentEvent.TotalLike);

                    // RefreshFav is the opposite of favStatus: an item that is no longer a
                    // favorite asks the caller to refresh its favorite list.
                    if (!favStatus)
                        dataIntent.putExtra("RefreshFav", true);
                    else
                        dataIntent.putExtra("RefreshFav", false);

                    setResult(RESULT_OK, dataIntent);
                }

                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The screen closes directly with finish after setting the result, instead of going through
     * the default back handling.
     */
    @Override
    public void onBackPressed() {
        Intent dataIntent = new Intent();

        if (currentEvent != null) {
            dataIntent.putExtra("selectedID", currentEvent.ID);
            dataIntent.putExtra("selectedLike", currentEvent.IsLiked);
            dataIntent.putExtra("selectedLikeCount", currentEvent.TotalLike);

            if (!favStatus)
                dataIntent.putExtra("RefreshFav", true);
            else
                dataIntent.putExtra("RefreshFav", false);

            setResult(RESULT_OK, dataIntent);
        }

        finish();
    }

    /**
     * The index is copied into a final local so the anonymous listener can capture it.
     */
    private void AddListenerToEvent(View view, int index){
        final int indexAccessed = index;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSimilarEvent(v, indexAccessed);
            }
        });
    }

    /**
     * Opens the chosen similar event in a new instance of this screen and closes the current one,
     * so back does not return here. Only the string and ID extras are passed, so location,
     * coordinates and tracking all take their defaults.
     */
    public void OpenSimilarEvent (View view, int index){
        Intent newIntent = new Intent(this, EventDetailActivity.class);

        newIntent.putExtra("eventString", similarEventStrings.get(index));
        newIntent.putExtra("eventID", similarEvents.get(index).ID);

        startActivity(newIntent);

        finish();
    }

    /**
     * Picks the location whose name matches locationName, falling back to the first, and opens it
     * in a map app through a geo URI. It alerts when the event has no locations or when no app can
     * handle the URI.
     */
    public void OpenMapApplication(View view){
        boolean isIntentSafe = false;

        if (currentEvent.Locations != null && currentEvent.Locations.size()>0) {
            int locIndex = 0;

            // When locationName is "unidentified" or matches nothing, locIndex stays 0.
            if (!(locationName.equals("unidentified"))) {
                for (int x = 0; x<currentEvent.Locations.size(); x++) {
                    if (currentEvent.Locations.get(x).PlaceName.equals(locationName)) {
                        locIndex = x;
                        break;
                    }
                }
            }

            // If encoding fails, the label in the URI stays empty.
            String encodedPlaceName = "";

            try {
                encodedPlaceName = URLEncoder.encode(currentEvent.Locations.get(locIndex).PlaceName, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // For latitude 1.5, longitude 2.5 and place "Main Hall", this builds
            // geo:1.5,2.5?q=1.5,2.5(Main+Hall); URLEncoder turns spaces into plus signs.
            String locationString = "geo:" + currentEvent.Locations.get(locIndex).Latitude + "," + currentEvent.Locations.get(locIndex).Longitude
                    + "?q=" + currentEvent.Locations.get(locIndex).Latitude + "," + currentEvent.Locations.get(locIndex).Longitude + "("+encodedPlaceName+")";
            Uri location = Uri.parse(locationString);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

            // Checking for a handler first avoids the exception startActivity throws when no
            // activity matches the intent.
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);

            if (activities.size() > 0) {
                isIntentSafe = true;
            }

            if (isIntentSafe)
                startActivity(mapIntent);
            else
                alert.DisplayAlert("No map application is detected in your phone", "Sorry");
        }

        else
            alert.DisplayAlert("This "+pageTitle.toLowerCase()+" does not register its location", "Sorry");
    }

    /**
     * Without a token the user is prompted to sign in; otherwise the add request runs.
     */
    public void AddEventToFavorite(View view){
        if (accessToken.isEmpty())
            alert.DisplaySignInPrompt("You must be logged in to add this "+pageTitle.toLowerCase()+" to your favorites");
        else
            (new SendAddToFavRequest()).execute("");
    }

    /**
     * Acts only while the removal button is shown, which mirrors the favorite state set by the
     * server responses.
     */
    public void RemoveEventFromFavorite( View view){
        if (actionButton_removeFromFav.getVisibility() == View.VISIBLE) {
            (new SendRemoveFromFavRequest()).execute("");
        }
    }

    /**
     * favStatus, not button visibility, decides between removing and adding.
     */
    public void DetermineFavAction(View view){
        if (favStatus)
            RemoveEventFromFavorite(view);

        else
            AddEventToFavorite(view);
    }

    /**
     * Shows the sign-in prompt every time and sends no request.
     */
    public void AddEventToBlocked(View view){
        alert.DisplaySignInPrompt("You must be logged in to block this event");
    }

    /**
     * Opens contact_web as a URI in any app that can view it, after checking that such an app
     * exists.
     */
    public void Contact_OpenEventWebsite (View view){
        boolean isIntentSafe = false;

        if (currentEvent.contact_web.isEmpty())
            alert.DisplayAlert("This "+pageTitle.toLowerCase()+" does not have a website", "Sorry");
        else {
            Uri webpage = Uri.parse(currentEvent.contact_web);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);

            if (activities.size() > 0) {
                isIntentSafe = true;
            }

            if (isIntentSafe)
                startActivity(webIntent);
            else
                alert.DisplayAlert("The browser cannot be accessed, please try again later", "Sorry");
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself.
     */
    public void Contact_CallOrganizer (View view) {
        boolean isIntentSafe = false;

        if (currentEvent.contact_phone.isEmpty())
            alert.DisplayAlert("The Event Organizer did not register their phone number", "Sorry");
        else {
            Uri number = Uri.parse("tel:" + currentEvent.contact_phone);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);

            if (activities.size() > 0) {
                isIntentSafe = true;
            }

            if (isIntentSafe)
                startActivity(callIntent);
            else
                alert.DisplayAlert("The call function cannot be accessed, please try again later", "Sorry");
        }
    }

    /**
     * The message/rfc822 type limits the handlers to mail apps; isIntentSafe starts true and is
     * cleared when none is found.
     */
    public void Contact_SendMail (View view) {
        boolean isIntentSafe = true;

        if (currentEvent.contact_mail.isEmpty())
            alert.DisplayAlert("The Event Organizer did not register their Email Address", "Sorry");
        else {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{currentEvent.contact_mail});

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);

            if (activities.size() <= 0) {
                isIntentSafe = false;
            }

            if (isIntentSafe)
                startActivity(emailIntent);
            else
                alert.DisplayAlert("No email application detected", "Sorry");
        }
    }

    /**
     * Always opens the first image, even if another poster view was tapped.
     */
    public void OpenPoster(View view){
        if (view.getVisibility() == View.VISIBLE) {
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", currentEvent.ImagesData.get(0).ImageUrl_full);
            newIntent.putExtra("eventName", currentEvent.title);
            startActivity(newIntent);
        }
    }

    /**
     * Only positions with a matching entry in ImagesData get a listener, so an event with 2 images
     * makes posters 0 and 1 clickable and leaves the other three without one.
     */
    private void AddListenerToPoster(ImageView currentPosterView, int index){
        final int index_ = index;
        final ImageView currentPosterView_ = currentPosterView;

        if (index<currentEvent.ImagesData.size())
        currentPosterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenCertainPoster(currentPosterView_, index_);
            }
        });
    }

    /**
     * Opens the full-size image at the same index as the tapped poster, and only while that poster
     * is visible.
     */
    public void OpenCertainPoster(ImageView view, int index){
        if (view.getVisibility() == View.VISIBLE) {
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", currentEvent.ImagesData.get(index).ImageUrl_full);
            newIntent.putExtra("eventName", currentEvent.title);
            startActivity(newIntent);
        }
    }

    /**
     * Opens a text share chooser with a subject line and SharedLink as the body; the waiting alert
     * and the input lock last until onActivityResult.
     */
    public void ShareEvent (View view){
        if (acceptInput_share) {
            acceptInput_share = false;
            alert.ShowAlertOnly("Sharing...");

            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            // The organizer name is added only when it is not null, empty or the literal "null";
            // the fixed suffix is added in every case, so "Jazz Night" with organizer "Org"
            // becomes "Jazz Night by Org" plus the suffix.
            String sharedTitle = currentEvent.title;

            if (currentEvent.name_EO == null)
                sharedTitle+= " | Mainful";
            else if (currentEvent.name_EO.isEmpty() || currentEvent.name_EO.equals("null"))
                sharedTitle+= " | Mainful";
            else
                sharedTitle+= " by " + currentEvent.name_EO + " | Mainful";

            share.putExtra(android.content.Intent.EXTRA_SUBJECT, sharedTitle);

            share.putExtra(android.content.Intent.EXTRA_TEXT, SharedLink);

            // startActivityForResult is used so that onActivityResult fires when the chooser
            // returns, whatever the user picked.
            startActivityForResult(Intent.createChooser(share, "Share link!"), SHARE_CODE);
        }
    }

    /**
     * Any result for SHARE_CODE, including a cancel, unlocks sharing and dismisses the
     * "Sharing..." alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SHARE_CODE:
                acceptInput_share = true;
                alert.Dismiss();
                break;
        }
    }

    /**
     * Toggles the like at once in the UI, then sends the new state; UpdateTotalLike confirms the
     * change or reverts it. The two token checks are complementary, so exactly one branch runs.
     */
    public void LikeEvent(View view){
        if (accessToken!=null && !accessToken.isEmpty() && !accessToken.equals("")) {
            subrequestObject = new JSONObject();

            try {


                if (currentEvent != null) {
                    // The flag is flipped before the request, so the body below carries the new
                    // state, for example false becoming true with Like=true.
                    currentEvent.IsLiked = !currentEvent.IsLiked;

                    // The content type follows pageTitle, so a seminar page sends "seminar".
                    if (pageTitle.equals("Event"))
                        subrequestObject.put("ContentType", "event");
                    else
                        subrequestObject.put("ContentType", "seminar");
                    subrequestObject.put("ContentID", currentEvent.ID);
                    subrequestObject.put("Like", currentEvent.IsLiked);

                    if (currentEvent.IsLiked)
                        likeButton.setImageBitmap(likeImage_active);
                    else
                        likeButton.setImageBitmap(likeImage_inactive);

                    (new SendLikeRequest()).execute("");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (accessToken == null || accessToken.isEmpty()){
            alert.DisplayAlert("You must be logged in to like this "+pageTitle.toLowerCase(), "Sorry");
        }
    }

    /**
     * Reconciles the like state with the server. On Status true the server's TotalLike and Like
     * replace local values; on Status false or unparseable JSON, including the empty body of a
     * failed request, the local toggle is flipped back and an alert is shown.
     */
    private void UpdateTotalLike(String response){
        try {
            JSONObject mainObject = new JSONObject(response);
            boolean status = mainObject.getBoolean("Status");
            if (status) {
                JSONObject dataObject = mainObject.getJSONObject("Data");
                currentEvent.TotalLike = dataObject.getInt("TotalLike");
                currentEvent.IsLiked = dataObject.getBoolean("Like");

                if (currentEvent.IsLiked)
                    likeButton.setImageBitmap(likeImage_active);
                else
                    likeButton.setImageBitmap(likeImage_inactive);

                likeText.setText(String.valueOf(currentEvent.TotalLike));
            } else {
                // Reverting restores the state from before the tap; for example, a tap that set
                // IsLiked to true goes back to false. TotalLike is left unchanged, since only the
                // server supplies it.
                currentEvent.IsLiked = !currentEvent.IsLiked;

                if (currentEvent.IsLiked)
                    likeButton.setImageBitmap(likeImage_active);
                else
                    likeButton.setImageBitmap(likeImage_inactive);

                alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            currentEvent.IsLiked = !currentEvent.IsLiked;

            if (currentEvent.IsLiked)
                likeButton.setImageBitmap(likeImage_active);
            else
                likeButton.setImageBitmap(likeImage_inactive);
            alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
        }
    }

    /**
     * Fetches the detail by numeric ID through NetworkConnection and hands the body to
     * ProcessGetDetailResponse.
     */
    private class SendGetDetailRequest extends AsyncTask<String,Void,String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            // With ID 42 and coordinates 1.5 and 2.5, the URL ends in Get?id=42&lat=1.5&lng=2.5.
            String usedUrl = accessURL+currentEventID;
            // 9999 marks a coordinate that was not passed in
            if (pos_latitude !=9999 && pos_longitude != 9999) {
                String additionalInfo = "&lat="+pos_latitude+"&lng="+pos_longitude;
                usedUrl+=additionalInfo;
            }
            return networkConnection.SendGetRequest(usedUrl, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The string "Maintenance" returned by NetworkConnection shows the maintenance notice;
            // every other value goes to the shared response handler.
            if(s.equals("Maintenance"))
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");

            else
                ProcessGetDetailResponse(s);
        }
    }

    /**
     * Fetches the detail by the slug already appended to accessURL_Slug, sending the token, city
     * and device headers itself, then hands the body to ProcessGetDetailResponse.
     */
    private class SendGetDetailFromSlugRequest extends AsyncTask<String,Void,String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(accessURL_Slug);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // Both timeouts are 100000 ms, which is 100 seconds.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                if (accessToken!=null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);

                if (!selectedCityName.isEmpty())
                    httpURLConnection.setRequestProperty("City", selectedCityName);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();


                // The status is stored in responseCode so ProcessGetDetailResponse can detect 503
                // on the main thread.
                int HttpResult = httpURLConnection.getResponseCode();

                responseCode = HttpResult;

                // Only a 200 response is read; any other status or an IOException returns the
                // initial empty string.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line endings, so each line gets "\n" back.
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

            ProcessGetDetailResponse(s);
        }
    }

    /**
     * Asks the IsFave endpoint whether the parsed event is a favorite, picking the seminar URL
     * when EventType is non-empty, and shows the removal button on true.
     */
    private class SendGetFavStatusRequest extends AsyncTask<String,Void,String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url;

                if (currentEvent.EventType == null || currentEvent.EventType.isEmpty())
                    url = new URL(isFavURL);
                else
                    url = new URL(isFavURL_Seminar);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                if (accessToken!=null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();

                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // 503 is checked before the body because a non-200 reply leaves the body empty.
            if (responseCode==503)
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else {
                if (s== null)
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else if (s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");
                        if (!status)
                            alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                        else {
                            // Only the buttons change here; favStatus keeps the value read from
                            // the detail response.
                            boolean flag = mainObject.getBoolean("Data");
                            if (flag) {
                                actionButton_removeFromFav.setVisibility(View.VISIBLE);
                                actionButton_addToFav.setVisibility(View.GONE);
                            }
                            alert.Dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }
            }
        }
    }

    /**
     * Adds the current content to favorites through a GET to the event or seminar endpoint chosen
     * by pageTitle; on Status true it swaps the buttons, sets favStatus and confirms.
     */
    private class SendAddToFavRequest extends AsyncTask<String,Void,String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url;

                if (pageTitle.equals("Seminar"))
                    url = new URL(addFavoriteURL_Seminar + currentEvent.ID);
                else
                    url = new URL(addFavoriteURL + currentEvent.ID);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);

                if (accessToken!=null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();

                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (responseCode==503)
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else {
                if (s== null)
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else if (s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");
                        if (!status)
                            alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                        else {
                            actionButton_addToFav.setVisibility(View.GONE);
                            actionButton_removeFromFav.setVisibility(View.VISIBLE);
                            favStatus = true;
                            alert.DisplayAlert("This "+pageTitle.toLowerCase()+" has been added to your favorite list", "Success!");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }
            }
        }
    }

    /**
     * Mirror of SendAddToFavRequest for the remove endpoints; on Status true it shows the add
     * button again, clears favStatus and confirms.
     */
    private class SendRemoveFromFavRequest extends AsyncTask<String,Void,String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url;

                if (pageTitle.equals("Seminar"))
                    url = new URL(removeFavoriteURL_Seminar +currentEvent.ID);
                else
                    url = new URL(removeFavoriteURL +currentEvent.ID);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);

                if (accessToken!=null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();

                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (responseCode==503)
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else {
                if (s== null)
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else if (s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");

                        if (!status)
                            alert.DisplayAlert("Failed to remove " + pageTitle.toLowerCase() + " from favorites", "Sorry");
                        else {
                            actionButton_addToFav.setVisibility(View.VISIBLE);
                            actionButton_removeFromFav.setVisibility(View.GONE);

                            favStatus = false;

                            alert.DisplayAlert("This " + pageTitle.toLowerCase() + " has been removed from your favorite list", "Success!");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        alert.DisplayAlert("Failed to remove "+pageTitle.toLowerCase()+" from favorites", "Sorry");
                    }
                }
            }
        }
    }

    /**
     * POSTs subrequestObject as JSON to the rating endpoint and passes the reply to
     * UpdateTotalLike.
     */
    private class SendLikeRequest extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String serverResponse = "";
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(url_like);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput must be set before connecting so that a request body can be written.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                if (!accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                // The body is written and closed before getResponseCode, which completes the
                // request and reads the reply status.
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(subrequestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();

                responseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On 503 only the maintenance alert is shown; every other reply, including an empty
            // one, goes to UpdateTotalLike.
            if (responseCode==503)
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            else {
                UpdateTotalLike(s);
            }
        }
    }

    /**
     * Sends a GET to the tracking URL built in onCreate and ignores the reply; it does not touch
     * responseCode.
     */
    private class SendTrackingID extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse;

        @Override
        protected String doInBackground(String... params) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(sendTrackURL);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if (accessToken!=null && !accessToken.isEmpty())
                    httpURLConnection.setRequestProperty("Authorization", "Bearer "+accessToken);
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse = "" + sb.toString();
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            // serverResponse stays null unless the status is 200.
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Posts a notification that opens PromoDetailActivity with a fixed promoID extra, with that
     * activity's parent stack built behind it so back navigation leads to its parents.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, PromoDetailActivity.class);
        intent.putExtra("promoID", 292);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addParentStack(PromoDetailActivity.class);

        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take the new
        // extras.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("GCM Message")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ID 0 is fixed, so each call replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

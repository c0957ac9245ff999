/*
 * Shows one promotion's details. onCreate reads the launching intent for either a numeric promoID
 * in the extras or a link URI. It prefixes every endpoint path with the application's base URL and
 * starts a background GET, by id or by slug. Both requests end in ProcessGetDetailResponse, which
 * builds currentPromo, fills the views through PopulateViews, lists up to three similar promos and
 * sets the favourite buttons. Later taps on like, favourite, share, contact, map and poster views
 * read the currentPromo and URL fields set along that path. Back and Up hand the loaded promo's
 * id, like state and a favourite flag to the caller.
 */
package com.melleren.mainful;

import android.app.NotificationManager;
import android.app.PendingIntent;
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
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields shared by the UI thread and the AsyncTask subclasses below; doInBackground
 * reads accessToken, phoneSpec_URL, the URL fields and currentPromo, so those must be set before a
 * task is started.
 */
public class PromoDetailActivity extends AppCompatActivity
{
    private TextView promoBrandName;
    private TextView promoTitle;
    private TextView promoDesc;
    private TextView promoTime;
    private TextView promoDate;
    private TextView promoBank;
    /**
     * Text badge with the card issuers; DetermineBankBadge hides it when an image badge matches
     * the issuer name.
     */
    private TextView badge_cc;
    /**
     * Divider views between similar-promo rows, hidden in ProcessGetDetailResponse according to
     * how many similar promos were parsed.
     */
    private View line1, line2, line3;
    /**
     * Rows for up to three similar promos; row position 0 to 2 is the index into similarPromo and
     * similarPromoStrings used when a row is tapped.
     */
    private View additionalPromo1, additionalPromo2, additionalPromo3;
    /**
     * Rows for other venues of the promo; OpenOtherVenue maps a tapped row back to a
     * currentPromo.locations index by the venue name the row shows.
     */
    private View otherLocation1, otherLocation2, otherLocation3;
    private ImageView contactButton_web, contactButton_phone, contactButton_mail;
    private LinearLayout label_similarPromo;
    private LinearLayout container_similarPromo, holder_otherLoc;
    private ImageView logoView;
    /**
     * Image badge filled by DetermineBankBadge when the issuer matches a known name.
     */
    private ImageView imageBadge_cc;

    private ImageView posterView;
    /**
     * Holds the main poster first and then the four extra poster views; position i in this list is
     * the image index OpenCertainPoster opens for that view.
     */
    private ArrayList<ImageView> posterViews = new ArrayList<>();
    private ProgressBar view_posterLoadBar, view_similarLoadBar;
    /**
     * Exactly one of these is meant to be visible at a time; AddPromoToFavorite and
     * RemovePromoFromFavorite act only while their own button is visible.
     */
    private ImageView actionButton_addToFav, actionButton_removeFromFav;

    private ImageView likeButton;
    private TextView likeText;
    /**
     * Both like icons are decoded once in onCreate and swapped on the like button whenever IsLiked
     * changes.
     */
    private Bitmap likeImage_active, likeImage_inactive;

    /**
     * Parallel lists filled in response order: entry i of each describes the same similar promo,
     * one as a parsed object and one as its raw JSON.
     */
    private ArrayList<Promotion> similarPromo = new ArrayList<>();
    private ArrayList<String> similarPromoStrings = new ArrayList<>();
    /**
     * Starts as the promoString extra and is replaced by the Data JSON of the detail response;
     * HandleShowMore passes it on as rawData.
     */
    private String currentPromoString;
    /**
     * Stays -1 when the intent has no promoID extra, which sends onCreate down the link path
     * instead of the id path.
     */
    private int currentPromoID;
    /**
     * Null until a detail response is parsed, apart from the dummy fallback in PopulateViews.
     */
    private Promotion currentPromo;
    private GenericAlert alert;

    /**
     * Relative endpoint paths; onCreate prefixes each with the base URL, and the promo id, slug or
     * ID is appended when a request is built.
     */
    private String accessURL = "api/Promo/Get?id=";
    private String accessSlugURL = "api/Promo/GetBySlug/";
    private String addFavoriteURL = "api/UserFavorite/Add/promo/";
    private String removeFavoriteURL = "api/UserFavorite/Remove/promo/";
    private String isFavURL = "api/UserFavorite/IsFave/promo/";
    private String url_like = "api/Rating/Upsert";

    private int responseCode;
    /**
     * An empty token counts as logged out for liking and for adding favourites.
     */
    private String accessToken;
    private String lastLoginDate;

    /**
     * Only used as the argument to CreateDummyData when PopulateViews runs with no loaded promo.
     */
    private int accessedIndex;
    /**
     * Venue name from the extras, applied to the new Promotion before ExtractData unless it is
     * null, empty or the literal text null.
     */
    private String locationName;
    /**
     * Both default to 9999 when the extras lack them; SendGetDetailRequest sends them as lat and
     * lng only when neither equals 9999.
     */
    private double pos_latitude, pos_longitude;
    /**
     * Passed as the second argument of SendGetRequest by the two detail requests.
     */
    public String selectedCityName = "";

    // Sharing variables
    private String SharedNote;
    /**
     * Text of the share intent built by ShareEvent; set from the detail response.
     */
    private String SharedLink;
    /**
     * Blocks repeated share taps from the moment ShareEvent opens the chooser until
     * onActivityResult sees SHARE_CODE come back.
     */
    private boolean acceptInput_share = true;
    /**
     * Request code that ties the share chooser's return to the re-enable step in onActivityResult.
     */
    private static final int SHARE_CODE = 830;

    /**
     * Favourite state as set by IsFavorite in the detail response and by successful add or remove
     * calls; it chooses the action in DetermineFavAction and the RefreshFav extra.
     */
    private boolean favStatus;

    /**
     * Request body built on the UI thread by LikePromo and read on a worker thread by
     * SendLikeRequest.
     */
    private JSONObject subrequestObject;

    /**
     * Copied from currentPromo after FillOtherLocation; OpenMainLocation opens the map for this
     * index.
     */
    private int locationIndex;

    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;

    /**
     * JSON text holding the device id, brand, model and channel, handed to every
     * NetworkConnection; it stays null if building the JSON throws.
     */
    private String phoneSpec_URL;

    private String tracking_ID;

    /**
     * Starts with a slash and is prefixed with the base URL in onCreate; the tracking ID from the
     * extras is appended to it.
     */
    private String sendTrackURL = "/api/notify/engage/";

    /**
     * Sets up the device description, absolute URLs, views and token, then picks a loading path. A
     * promoID extra starts SendGetDetailRequest, with an optional tracking call first. Without
     * one, the second segment of the intent URI is used as a slug for
     * SendGetDetailFromSlugRequest. Both paths show a Please wait alert that later response
     * handling dismisses or replaces with a message.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_detail);

        // Any failure while reading the device values sets all three to empty strings, so the JSON
        // below still receives strings rather than nulls.
        try {
            DeviceID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            Device_Brand = android.os.Build.BRAND;
            Device_Model = android.os.Build.MODEL;
        } catch (Exception e) {
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }

        // The device JSON is built once and kept as text; every background request gets the same
        // string.
        JSONObject phoneSpecObject = new JSONObject();
        try {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand",    Device_Brand);
            phoneSpecObject.put("Model",    Device_Model);
            phoneSpecObject.put("Channel",  "android");

            phoneSpec_URL = phoneSpecObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_PromoDetailPage);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Concatenation reassigns each field, so from here on they hold absolute URLs; for a base
        // of B/ the detail path becomes B/api/Promo/Get?id= with the id appended per request.
        String baseURL = ((DataStorage) this.getApplication()).usedURL;
        accessURL = baseURL + accessURL;
        addFavoriteURL = baseURL + addFavoriteURL;
        removeFavoriteURL = baseURL + removeFavoriteURL;
        isFavURL = baseURL + isFavURL;

        sendTrackURL = baseURL + sendTrackURL;
        url_like = ((DataStorage) this.getApplication()).usedURL + url_like;
        accessSlugURL = baseURL + accessSlugURL;

        selectedCityName = ((DataStorage) getApplication()).selectedUserCity;
        // Decoded once here so the like handlers only swap bitmaps instead of decoding on each
        // tap.
        likeImage_active   = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_like_inactive);

        // Prepare alert
        alert = new GenericAlert(this);

        // Views must be bound before any alert path or response handler touches them.
        GetViews();

        accessToken = ((DataStorage)this.getApplication()).GetToken();
        lastLoginDate = ((DataStorage) this.getApplication()).LastLoginDate;

        // The token is read from the app-wide default preferences, where it is stored.
        if (accessToken == null || accessToken.isEmpty())
        {
            // The fallback token is read with an empty default, so accessToken is never null after
            // this block.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            accessToken = sharedPreferences.getString(getString(R.string.tokenStorage_name), "");
        }

        // The URI is non-null only for intents launched with data, which is the link case handled
        // below.
        Uri data = getIntent().getData();
        Bundle res = getIntent().getExtras();
        // A deep link may carry no extras; its URI is read below as with any other link.
        if (res == null && data != null) res = new Bundle();

        // Without extras or a link nothing is requested and the page keeps its layout defaults.
        if (res != null)
        {
            // Every extras key is optional: missing strings come back null, Index defaults to 0
            // and promoID to -1.
            locationName = res.getString("locationName");
            accessedIndex = res.getInt("Index", 0);
            currentPromoString = res.getString("promoString");
            currentPromoID = res.getInt("promoID", -1);

            // -1 means no id was passed, so the page can only be loaded from the link's slug.
            if (currentPromoID == -1)
            {
                // Check for uri
                if (data != null)
                {
                    // Analyze uri and retrieve promo details
                    if (accessToken == null || accessToken.isEmpty()) {
                        // The token from preferences is also written back to the application so
                        // later screens see it.
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                        ((DataStorage) this.getApplication()).SetToken(accessToken);
                    }

                    // The slug is the second path segment; for a link whose path is
                    // /promo/summer-sale the segments are promo and summer-sale, and summer-sale
                    // is appended.
                    List<String> params = data.getPathSegments();
                    try {
                        // UTF-8 encoding keeps reserved characters of the slug from breaking the
                        // URL; a space, for example, becomes a plus sign.
                        accessSlugURL += URLEncoder.encode(params.get(1), "UTF-8");
                        alert.ShowAlertOnly("Please wait");
                        // The thread-pool executor lets this request run alongside other
                        // AsyncTasks instead of waiting behind them on the default serial
                        // executor.
                        new SendGetDetailFromSlugRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                    }
                }
                else
                {
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                }
            }
            else
            {
                // 9999 marks a missing position
                pos_latitude = res.getDouble("extra_lat", 9999);
                pos_longitude = res.getDouble("extra_long", 9999);
                // Nothing is the default when no TrackingID extra is present, and it suppresses
                // the tracking call below.
                tracking_ID = res.getString("TrackingID", "Nothing");

                sendTrackURL += tracking_ID;

                // The engage request uses plain execute, so it runs on the serial executor; its
                // reply is not used.
                if (!tracking_ID.equals("Nothing"))
                {
                    // The token is refreshed from preferences before the tracking request, which
                    // reads accessToken on a worker thread.
                    if (accessToken == null || accessToken.isEmpty()) {
                        SharedPreferences mSharedPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        accessToken = mSharedPreference.getString(getString(R.string.tokenStorage_name), "");
                        ((DataStorage) this.getApplication()).SetToken(accessToken);
                    }

                    new SendTrackingID().execute("");
                }

                // Only non-negative ids are requested; any other negative value except -1 falls
                // through to the error alert.
                if (currentPromoID > -1) {
                    alert.ShowAlertOnly("Please wait");
                    new SendGetDetailRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                }
            }
        }

        setTitle("Promo");
    }

    /**
     * Looks up every view once; the similar container and the remove button are hidden at start
     * only when found in the layout.
     */
    private void GetViews()
    {
        promoBrandName  = (TextView) findViewById(R.id.promoDetail_brandName);
        promoTitle      = (TextView) findViewById(R.id.promoDetail_title);
        promoBank       = (TextView) findViewById(R.id.promoDetail_bankPromotion);
        promoTime       = (TextView) findViewById(R.id.promoDetail_time);
        promoDate       = (TextView) findViewById(R.id.promoDetail_date);
        promoDesc       = (TextView) findViewById(R.id.promoDetail_description);
        badge_cc        = (TextView) findViewById(R.id.promoDetail_badge_cc);

        additionalPromo1 = findViewById(R.id.promoDetail_promo1);
        additionalPromo2 = findViewById(R.id.promoDetail_promo2);
        additionalPromo3 = findViewById(R.id.promoDetail_promo3);

        otherLocation1 = findViewById(R.id.promoDetail_otherLoc1);
        otherLocation2 = findViewById(R.id.promoDetail_otherLoc2);
        otherLocation3 = findViewById(R.id.promoDetail_otherLoc3);

        contactButton_web   = (ImageView) findViewById(R.id.contactButton_web);
        contactButton_phone = (ImageView) findViewById(R.id.contactButton_call);

        logoView = (ImageView) findViewById(R.id.promoDetail_logo);
        posterView = (ImageView) findViewById(R.id.promoDetail_poster);
        view_posterLoadBar = (ProgressBar) findViewById(R.id.promoDetail_posterLoadBar);
        view_similarLoadBar = (ProgressBar) findViewById(R.id.eventDetail_similarPromoLoadBar);

        container_similarPromo = (LinearLayout) findViewById(R.id.promoDetail_similarPromoList);
        // The similar list stays hidden until ProcessGetDetailResponse has filled its rows.
        if (container_similarPromo != null)
        {
            container_similarPromo.setVisibility(View.GONE);
        }

        holder_otherLoc = (LinearLayout) findViewById(R.id.promoDetail_listOther);

        label_similarPromo = (LinearLayout) findViewById(R.id.promoDetail_similarLabel);

        actionButton_addToFav = (ImageView) findViewById(R.id.action_fav_add);
        actionButton_removeFromFav = (ImageView) findViewById(R.id.action_fav_remove);
        // The page starts in the not-favourite state; the detail response or the favourite check
        // can swap the buttons.
        if (actionButton_removeFromFav != null)
        {
            actionButton_removeFromFav.setVisibility(View.GONE);
        }

        // The same poster id is looked up again so that it heads the list; list order then sets
        // each view's image index.
        ImageView posterView1 = (ImageView)findViewById(R.id.promoDetail_poster);
        ImageView posterView2 = (ImageView)findViewById(R.id.promoDetail_additionalPoster1);
        ImageView posterView3 = (ImageView)findViewById(R.id.promoDetail_additionalPoster2);
        ImageView posterView4 = (ImageView)findViewById(R.id.promoDetail_additionalPoster3);
        ImageView posterView5 = (ImageView)findViewById(R.id.promoDetail_additionalPoster4);

        posterViews.add(posterView1);
        posterViews.add(posterView2);
        posterViews.add(posterView3);
        posterViews.add(posterView4);
        posterViews.add(posterView5);

        // Divider lines between similar rows; their visibility is set after the similar list is
        // parsed.
        line1 = findViewById(R.id.similar_line1);
        line2 = findViewById(R.id.similar_line2);
        line3 = findViewById(R.id.similar_line3);

        likeButton = (ImageView)findViewById(R.id.promoDetail_likeButton);
        likeText = (TextView)findViewById(R.id.promoDetail_likeAmount);

        imageBadge_cc = (ImageView)findViewById(R.id.promodetail_badgeImage_cc);
    }

    /**
     * Copies currentPromo into the text, badge, contact and like views and attaches the tap
     * listeners for similar-promo and other-venue rows. ProcessGetDetailResponse calls it after
     * ExtractData, so the fields it reads are the parsed ones.
     */
    private void PopulateViews()
    {
        // Fall back to dummy data when no promo has been loaded
        if (currentPromo == null)
        {
            // The dummy object keeps the view code below from working on a null promo.
            currentPromo = new Promotion(false);
            currentPromo.CreateDummyData(accessedIndex);
        }

        // Builds a small HTML line: the place in italics, then by and the brand in purple; place
        // Mall with brand Acme gives <i>Mall</i> by <font color='purple'>Acme</font>.
        String placeString = "";
        if (currentPromo.place != null) {
            placeString += "<i>" + currentPromo.place + "</i> ";
        }
        if (currentPromo.brandName != null) {
            placeString += "by <font color='purple'>" + currentPromo.brandName + "</font>";
        }

        promoBrandName.setText(Html.fromHtml(placeString));

        promoTitle.setText(currentPromo.title);
        promoBank.setText(currentPromo.bankPromotion);

        // The time line hides when either time is null or empty; it shows start - end only when
        // the two differ, so equal times leave the layout's own text visible.
        if (currentPromo.startTime != null && currentPromo.endTime != null)
        {
            if (currentPromo.startTime.isEmpty() || currentPromo.endTime.isEmpty())
            {
                promoTime.setVisibility(View.GONE);
            }
            else if (!currentPromo.startTime.equals(currentPromo.endTime))
            {
                promoTime.setText(currentPromo.startTime + " - " + currentPromo.endTime);
            }
        }
        else
        {
            promoTime.setVisibility(View.GONE);
        }

        // Equal dates show once; different dates show as A / B; with only one present that one
        // shows; with neither the view keeps its layout text.
        if (currentPromo.startDate != null && currentPromo.endDate != null)
        {
            if (currentPromo.startDate.equals(currentPromo.endDate))
            {
                promoDate.setText(currentPromo.startDate);
            }
            else
            {
                promoDate.setText(currentPromo.startDate + " / " + currentPromo.endDate);
            }
        }
        else if (currentPromo.startDate != null)
        {
            promoDate.setText(currentPromo.startDate);
        }
        else if (currentPromo.endDate != null)
        {
            promoDate.setText(currentPromo.endDate);
        }

        // The description is rendered as HTML, so tags in the promo text become formatting.
        promoDesc.setText(Html.fromHtml(currentPromo.description));

        // Issuer is a comma-separated list; null, empty or the text null hides the text badge.
        if (currentPromo.Issuer == null) {
            badge_cc.setVisibility(View.GONE);
        } else if (currentPromo.Issuer.isEmpty() || currentPromo.Issuer.equals("null")) {
            badge_cc.setVisibility(View.GONE);
        } else {
            // With more than three issuers only the first three show, so A,B,C,D becomes A, B, C;
            // with three or fewer the raw text shows and an image badge is tried.
            String allIssuer[] = currentPromo.Issuer.split(",");
            if (allIssuer.length > 3) {
                String shownIssuer = allIssuer[0] + ", " + allIssuer[1] + ", " + allIssuer[2];
                badge_cc.setText(shownIssuer);
            } else {
                badge_cc.setText(currentPromo.Issuer);
                DetermineBankBadge(currentPromo.Issuer);
            }
        }

        // A missing phone number only tints the button; Contact_CallOrganizer checks the same
        // condition on tap and shows its own alert.
        if (currentPromo.contact_phone == null || currentPromo.contact_phone.isEmpty())
        {
            contactButton_phone.setColorFilter(R.color.color_buttonTint);
        }
        else
        {
            contactButton_phone.setEnabled(true);
        }

        // A missing website only tints the button; Contact_OpenEventWebsite repeats the check on
        // tap.
        if (currentPromo.contact_web == null || currentPromo.contact_web.isEmpty())
        {
            contactButton_web.setColorFilter(R.color.color_buttonTint);
        }
        else
        {
            contactButton_web.setEnabled(true);
        }

        // Indices 0 to 2 are read from similarPromo only at tap time, so the listeners can be
        // attached before those lists are filled.
        AddListenerToPromo(additionalPromo1, 0);
        AddListenerToPromo(additionalPromo2, 1);
        AddListenerToPromo(additionalPromo3, 2);

        // Row index 0 to 2 tells OpenOtherVenue which of the three location views was tapped.
        AddListenerToOtherLoc(otherLocation1, 0);
        AddListenerToOtherLoc(otherLocation2, 1);
        AddListenerToOtherLoc(otherLocation3, 2);

        // The count comes from the parsed promo; later the like response overwrites it.
        likeText.setText(String.valueOf(currentPromo.TotalLike));

        if (currentPromo.IsLiked)
        {
            likeButton.setImageBitmap(likeImage_active);
        }
        else
        {
            likeButton.setImageBitmap(likeImage_inactive);
        }
    }

    /**
     * Shared handler for the id and slug requests. An empty response counts as no connection and a
     * false Status as failure; both open a dialog that finishes the activity. On success Data is
     * read twice: as text that Promotion.ExtractData parses, and as an object for Similars,
     * SharedNote, SharedLink and IsFavorite.
     */
    private void ProcessGetDetailResponse(String response)
    {
        if (responseCode == 503)
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if (response.isEmpty())
        {
            // An empty reply is shown as a connection problem, and pressing OK closes the page.
            HandleNoConnectionError();
        } else {
            /*
              Expected Data
              - Single promo data (JSON Object) with Similars, SharedNote,
                SharedLink and IsFavorite
             */
            try {
                JSONObject responseObject = new JSONObject(response);
                boolean status = responseObject.getBoolean("Status");
                if (!status) {
                    HandleNoConnectionError("Something went wrong, please try again later", "Sorry");
                    return;
                }

                // getString returns the Data object as JSON text here, which is what ExtractData
                // and HandleShowMore take.
                currentPromoString = responseObject.getString("Data");
                currentPromo = new Promotion(false);

                // The venue name is set before ExtractData runs, so it is in place while the data
                // is parsed.
                if (locationName != null && !locationName.isEmpty() && !locationName.equals("null"))
                {
                    currentPromo.SetLocationName(locationName);
                }

                currentPromo.ExtractData(currentPromoString);

                // The logo and poster views and the poster load bar are handed to the promo
                // object, which fills them.
                currentPromo.SetLogoView(logoView);
                currentPromo.SetAllPosterView(posterViews, view_posterLoadBar);

                // Poster listeners are bound by list position; OpenCertainPoster ignores positions
                // past the last image.
                for (int i = 0; i < posterViews.size(); i++)
                    AddListenerToPoster(posterViews.get(i), i);

                currentPromo.FillOtherLocation(otherLocation1, otherLocation2, otherLocation3, holder_otherLoc);
                // Read after FillOtherLocation has run; OpenMainLocation later uses this index.
                locationIndex = currentPromo.locationIndex;

                // Views are filled only after ExtractData, so PopulateViews skips its dummy
                // fallback on this path.
                PopulateViews();

                JSONObject dataObject = responseObject.getJSONObject("Data");

                JSONArray similarPromoArray = dataObject.getJSONArray("Similars");

                // Counts only the rows that FillViewData left visible, which decides below whether
                // the similar section shows at all.
                int validPromo = 0;
                int maxpromoShown;
                // At most three similars are shown: five in the array give 3, two give 2, none
                // give 0.
                if (similarPromoArray.length() >= 3) {
                    maxpromoShown = 3;
                } else {
                    maxpromoShown = similarPromoArray.length();
                }

                // All three rows are hidden first, so rows without a matching similar promo stay
                // hidden.
                additionalPromo1.setVisibility(View.GONE);
                additionalPromo2.setVisibility(View.GONE);
                additionalPromo3.setVisibility(View.GONE);

                for (int i = 0; i < maxpromoShown; i++) {
                    // Each entry is read as JSON text, parsed into a Promotion and appended to
                    // both parallel lists at the same index.
                    String currentPromoString = similarPromoArray.getString(i);

                    Promotion newPromo = new Promotion(true);
                    newPromo.ExtractData(currentPromoString);
                    similarPromo.add(newPromo);
                    similarPromoStrings.add(currentPromoString);

                    if (i == 0) {
                        // FillViewData returns the row view, which replaces the field and is then
                        // checked for visibility.
                        additionalPromo1 = newPromo.FillViewData(additionalPromo1);

                        if (additionalPromo1.getVisibility() == View.VISIBLE) {
                            validPromo++;
                        }
                    } else if (i == 1) {
                        additionalPromo2 = newPromo.FillViewData(additionalPromo2);

                        if (additionalPromo2.getVisibility() == View.VISIBLE) {
                            validPromo++;
                        }
                    } else if (i == 2) {
                        additionalPromo3 = newPromo.FillViewData(additionalPromo3);

                        if (additionalPromo3.getVisibility() == View.VISIBLE) {
                            validPromo++;
                        }
                    }
                }

                // With two parsed similars only line2 hides; with one or none, line1 and line2
                // hide; line3 is hidden only by the check further down.
                if (similarPromo.size() < 3)
                {
                    line2.setVisibility(View.GONE);
                }

                if (similarPromo.size() < 2)
                {
                    line1.setVisibility(View.GONE);
                }

                // The spinner is swapped for the list now that rows are filled; the block below
                // may hide the list again.
                view_similarLoadBar.setVisibility(View.GONE);
                container_similarPromo.setVisibility(View.VISIBLE);

                // SharedLink becomes the shared text in ShareEvent.
                SharedNote = dataObject.getString("SharedNote");
                SharedLink = dataObject.getString("SharedLink");

                // Check for favorite flag
                favStatus = dataObject.getBoolean("IsFavorite");
                // A favourite promo swaps to the remove button; otherwise the add button set up in
                // GetViews stays visible.
                if (favStatus) {
                    actionButton_removeFromFav.setVisibility(View.VISIBLE);
                    actionButton_addToFav.setVisibility(View.GONE);
                }

                // When no row ended up visible, the label, container and all lines hide; for
                // example three similars that FillViewData all hid give validPromo 0.
                if (!(validPromo > 0 && similarPromo != null && similarPromo.size() > 0)) {
                    label_similarPromo.setVisibility(View.GONE);
                    container_similarPromo.setVisibility(View.GONE);

                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                    line3.setVisibility(View.GONE);
                }

                // The promo ID is appended to the field itself, so the favourite check uses the ID
                // the response returned.
                isFavURL += currentPromo.ID;
                // The favourite check runs only with a token; without one the Please wait alert is
                // dismissed here instead.
                if (accessToken != null && !accessToken.isEmpty()) {
                    new SendGetFavStatusRequest().execute("");
                } else {
                    alert.Dismiss();
                }
            } catch (JSONException e) {
                // A parse error at any step keeps whatever was already filled and only hides the
                // similar-promo spinner and label.
                e.printStackTrace();
                view_similarLoadBar.setVisibility(View.GONE);
                label_similarPromo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a non-cancelable dialog whose only button finishes the activity, so the user leaves a
     * page that could not load.
     */
    private void HandleNoConnectionError()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("Please check your internet connection")
                .setTitle("Sorry");
        builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Same finishing dialog, with the caller's message and title.
     */
    private void HandleNoConnectionError(String message, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message)
                .setTitle(title);
        builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * The index is captured when the listener is attached, so poster view i always opens image i.
     */
    private void AddListenerToPoster(final ImageView currentPosterView, final int index)
    {
        currentPosterView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenCertainPoster(currentPosterView, index);
            }
        });
    }

    /**
     * Opens the venue list for this promo, passing the Data JSON kept from the detail response.
     */
    public void HandleShowMore(View view)
    {
        Intent newIntent = new Intent(this, OtherVenuesActivity.class);
        newIntent.putExtra("rawData", currentPromoString);
        startActivity(newIntent);
    }

    /**
     * The parameter hides the accessedIndex field; the captured value is the row's position, not
     * the field.
     */
    private void AddListenerToPromo(View view, final int accessedIndex)
    {
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenSimilarPromo(v, accessedIndex);
            }
        });
    }

    /**
     * Starts a fresh detail page with the similar promo's JSON and ID, then finishes this one, so
     * no result is set from here and back skips this page.
     */
    public void OpenSimilarPromo(View view, int index)
    {
        Intent newIntent = new Intent(this, PromoDetailActivity.class);
        newIntent.putExtra("promoString", similarPromoStrings.get(index));
        newIntent.putExtra("promoID", similarPromo.get(index).ID);
        startActivity(newIntent);
        finish();
    }

    /**
     * The index is copied into a final local so the listener can capture it.
     */
    private void AddListenerToOtherLoc(View currentOtherLoc, final int i)
    {
        final int index = i;
        currentOtherLoc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OpenOtherVenue(v, index);
            }
        });
    }

    /**
     * Finds the tapped row, reads the venue name it shows and returns the first location with that
     * PlaceName; for locations A, B, C and a row showing B the index is 1, and an unmatched name
     * falls back to 0.
     */
    private void OpenOtherVenue(View view, int index)
    {
        // Determine which view is accessing this function
        View itemView;
        if (index == 0)
        {
            itemView = otherLocation1;
        }
        else if (index == 1)
        {
            itemView = otherLocation2;
        }
        else
        {
            itemView = otherLocation3;
        }

        // Get the location name
        TextView placeNameText = (TextView)itemView.findViewById(R.id.adapterVenueName_name);
        String referredLocationName = placeNameText.getText().toString();

        // Find the associated location stored in currentPromo
        int placeIndex = 0;
        for (int i = 0; i < currentPromo.locations.size(); i++)
        {
            if (currentPromo.locations.get(i).PlaceName.equals(referredLocationName))
            {
                // Obtain the index accordingly
                placeIndex = i;
                break;
            }
        }

        OpenMapApplication(view, placeIndex);
    }

    /**
     * Up returns the same result as onBackPressed; RefreshFav is the inverse of favStatus, and
     * nothing is set when no promo loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent dataIntent = new Intent();
                if (currentPromo != null)
                {
                    dataIntent.putExtra("selectedID", currentPromo.ID);
                    dataIntent.putExtra("selectedLike", currentPromo.IsLiked);
                    dataIntent.putExtra("selectedLikeCount", currentPromo.TotalLike);

                    if (favStatus) {
                        dataIntent.putExtra("RefreshFav", false);
                    } else {
                        dataIntent.putExtra("RefreshFav", true);
                    }

                    setResult(RESULT_OK, dataIntent);
                }

                finish();
                break;

            default:
                break;
        }

        // super is still called after finish, and home is reported as handled or not by the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called; the result is set only when a promo loaded, and the activity finishes
     * either way.
     */
    @Override
    public void onBackPressed()
    {
        Intent dataIntent = new Intent();
        if (currentPromo != null)
        {
            dataIntent.putExtra("selectedID", currentPromo.ID);
            dataIntent.putExtra("selectedLike", currentPromo.IsLiked);
            dataIntent.putExtra("selectedLikeCount", currentPromo.TotalLike);

            if (favStatus)
            {
                dataIntent.putExtra("RefreshFav", false);
            }
            else
            {
                dataIntent.putExtra("RefreshFav", true);
            }

            setResult(RESULT_OK, dataIntent);
        }

        finish();
    }

    /**
     * Opens the map at the main location index taken from the detail response.
     */
    public void OpenMainLocation(View view)
    {
        OpenMapApplication(view, locationIndex);
    }

    /**
     * Builds a geo URI for the chosen location and starts it only if some app resolves it.
     * Latitude 1.5, longitude 2.5 and name Main Hall give geo:1.5,2.5?q=1.5,2.5(Main+Hall); a null
     * or empty location list shows an alert instead.
     */
    public void OpenMapApplication(View view, int index)
    {
        boolean isIntentSafe = false;

        if (currentPromo.locations == null)
        {
            alert.DisplayAlert("This promotion does not register its location", "Sorry");
        }
        else
        {
            if (currentPromo.locations.size() > 0)
            {
                // If encoding fails the label stays empty and the map still opens at the
                // coordinates.
                String encodedPlaceName = "";
                try
                {
                    encodedPlaceName = URLEncoder.encode(currentPromo.locations.get(index).PlaceName, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // Query the map at the location's own coordinates, labelled with its name
                String locationString = "geo:" + currentPromo.locations.get(index).Latitude + "," +
                        currentPromo.locations.get(index).Longitude +
                        "?q=" + currentPromo.locations.get(index).Latitude + "," +
                        currentPromo.locations.get(index).Longitude +
                        "(" + encodedPlaceName + ")";
                Uri location = Uri.parse(locationString);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);
                PackageManager packageManager = getPackageManager();
                // Checking for a resolving activity first avoids the ActivityNotFoundException
                // startActivity throws when no app handles the intent.
                List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
                isIntentSafe = activities.size() > 0;

                if (isIntentSafe)
                {
                    startActivity(mapIntent);
                }
                else
                {
                    alert.DisplayAlert("No map application is detected in your phone", "Sorry");
                }
            }
            else
            {
                alert.DisplayAlert("This promotion does not register its location", "Sorry");
            }
        }

    }

    /**
     * Acts only while the add button is visible; with an empty token it shows the sign-in prompt
     * instead of sending a request.
     */
    public void AddPromoToFavorite(View view)
    {
        if (actionButton_addToFav.getVisibility() == View.VISIBLE)
        {
            if (accessToken.isEmpty())
            {
                alert.DisplaySignInPrompt("You must be logged in to add this promotion to your favorites");
            }
            else
            {
                new SendAddToFavRequest().execute("");
            }
        }
    }

    /**
     * Acts only while the remove button is visible, which happens only after a favourite state
     * came from the server.
     */
    public void RemovePromoFromFavorite(View view)
    {
        if (actionButton_removeFromFav.getVisibility() == View.VISIBLE)
        {
            new SendRemoveFromFavRequest().execute("");
        }
    }

    /**
     * Routes one favourite control to add or remove according to favStatus.
     */
    public void DetermineFavAction(View view)
    {
        if (favStatus)
        {
            RemovePromoFromFavorite(view);
        }
        else
        {
            AddPromoToFavorite(view);
        }
    }

    /**
     * Only shows the sign-in prompt; no request is sent.
     */
    public void AddEventToBlocked(View view)
    {
        alert.DisplaySignInPrompt("You must be logged in to block this event");
    }

    /**
     * Opens contact_web as given; an empty or missing address shows an alert, and a browser is
     * started only if some app resolves the URI.
     */
    public void Contact_OpenEventWebsite(View view)
    {
        boolean isIntentSafe = false;

        if (currentPromo.contact_web == null || currentPromo.contact_web.isEmpty())
        {
            alert.DisplayAlert("This promotion does not have a website", "Sorry");
        }
        else
        {
            Uri webpage = Uri.parse(currentPromo.contact_web);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(webIntent, 0);
            isIntentSafe = activities.size() > 0;

            if (isIntentSafe)
            {
                startActivity(webIntent);
            }
            else
            {
                alert.DisplayAlert("The browser cannot be accessed, please try again later", "Sorry");
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is needed.
     */
    public void Contact_CallOrganizer(View view)
    {
        boolean isIntentSafe = false;

        if (currentPromo.contact_phone == null || currentPromo.contact_phone.isEmpty())
        {
            alert.DisplayAlert("This brand did not register their phone number", "Sorry");
        }
        else
        {
            Uri number = Uri.parse("tel:" + currentPromo.contact_phone);
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(callIntent, 0);
            isIntentSafe = activities.size() > 0;

            if (isIntentSafe)
            {
                startActivity(callIntent);
            }
            else
            {
                alert.DisplayAlert("The call function cannot be accessed, please try again later", "Sorry");
            }
        }
    }

    /**
     * Sends an ACTION_SEND intent with only the recipient set and starts it only if some app
     * resolves it.
     */
    public void Contact_SendMail(View view)
    {
        boolean isIntentSafe = false;

        if (currentPromo.contact_mail == null || currentPromo.contact_mail.isEmpty())
        {
            alert.DisplayAlert("This brand did not register their Email Address", "Sorry");
        }
        else
        {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String[] recipient = { currentPromo.contact_mail };
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(emailIntent, 0);
            isIntentSafe = activities.size() > 0;

            if (isIntentSafe)
            {
                startActivity(emailIntent);
            }
            else
            {
                alert.DisplayAlert("No email application detected", "Sorry");
            }
        }
    }

    /**
     * Opens the first image of the promo in the viewer, and only when the tapped view is visible.
     */
    public void OpenPoster(View view)
    {
        if (view.getVisibility() == View.VISIBLE) {
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", currentPromo.images.get(0).ImageUrl);
            newIntent.putExtra("eventName", currentPromo.title);
            startActivity(newIntent);
        }
    }

    /**
     * Opens image i only when the view is visible and i is within the image list; with two images,
     * poster views 2 to 4 do nothing.
     */
    public void OpenCertainPoster(ImageView currentPoster, int i)
    {
        if (currentPoster.getVisibility() == View.VISIBLE && i < currentPromo.images.size()) {
            Intent newIntent = new Intent(this, ImageViewerActivity.class);
            newIntent.putExtra("imageUrl", currentPromo.images.get(i).ImageUrl);
            newIntent.putExtra("eventName", currentPromo.title);
            startActivity(newIntent);
        }
    }

    /**
     * Builds a plain-text share of SharedLink with a subject of the title, plus by and the brand
     * when one is set, then the fixed app suffix. Title Sale and brand Acme give Sale by Acme and
     * the suffix; a null, empty or null-text brand drops the by part. Input stays locked until the
     * chooser returns.
     */
    public void ShareEvent(View view)
    {
        if(acceptInput_share)
        {
            acceptInput_share = false;
            alert.ShowAlertOnly("Sharing...");

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            String shareFormat = currentPromo.title;

            if (currentPromo.brandName == null) {
                shareFormat += " | Mainful";
            } else if (currentPromo.brandName.isEmpty() || currentPromo.brandName.equals("null")) {
                shareFormat += " | Mainful";
            } else {
                shareFormat += " by " + currentPromo.brandName + " | Mainful";
            }

            share.putExtra(Intent.EXTRA_SUBJECT, shareFormat);
            share.putExtra(Intent.EXTRA_TEXT, SharedLink);

            // startActivityForResult makes the chooser's return reach onActivityResult, which
            // unlocks sharing and dismisses the Sharing alert.
            startActivityForResult(Intent.createChooser(share, "Share link!"), SHARE_CODE);
        }
    }

    /**
     * Any return of the share chooser, whatever its result code, re-enables sharing and clears the
     * alert.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case (SHARE_CODE):
                acceptInput_share = true;
                alert.Dismiss();
                break;

            default:
                break;
        }
    }

    private void sendNotification(String msg)
    {
        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra("eventID", 2847);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PromoDetailActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("GCM Message")
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Maps an exact issuer name to a badge drawable. A match shows the image and hides the text
     * badge; any other string, a comma list included, leaves the text badge as it is.
     */
    private void DetermineBankBadge(String bankName)
    {
        Bitmap currentImage = null;

        switch (bankName) {
            case "BCA":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bca);
                break;
            case "Mandiri":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_mandiri);
                break;
            case "BNI":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bni);
                break;
            case "BRI":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bri);
                break;
            case "Danamon":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_danamon);
                break;
            case "ANZ":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_anz);
                break;
            case "UOB":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbagde_uob);
                break;
            case "CIMB":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_cimb);
                break;
            case "HSBC":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_hsbc);
                break;
            case "BII-Maybank":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bii);
                break;
            case "Standard Chartered":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_standard);
                break;
            case "Bukopin":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bukopin);
                break;
            case "Panin":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_panin);
                break;
            case "Permata":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_permata);
                break;
            case "Mega":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_mega);
                break;
            case "OCBC NISP":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_ocbcnisp);
                break;
            case "Citibank":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_citibank);
                break;
            case "Bank Sinarmas":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_sinarmas);
                break;
            case "AEON":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_aeon);
                break;
            case "Bank BNP":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_bnp);
                break;
            case "MNC Bank":
                currentImage = BitmapFactory.decodeResource(getResources(), R.drawable.bankbadge_mnc);
                break;
        }

        if (currentImage != null) {
            imageBadge_cc.setImageBitmap(currentImage);
            badge_cc.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the like state optimistically: IsLiked flips and the icon changes before the server
     * answers, then ContentType, ContentID and the new Like value are posted. UpdateTotalLike
     * later applies the server's state or flips it back.
     */
    public void LikePromo(View view)
    {
        if (accessToken != null && !accessToken.isEmpty() && !accessToken.equals(""))
        {
            subrequestObject = new JSONObject();
            try {
                if (currentPromo != null)
                {
                    // The flipped value is the one sent, so a liked promo sends Like false.
                    currentPromo.IsLiked = currentPromo.IsLiked ? false : true;
                    subrequestObject.put("ContentType", "promo");
                    subrequestObject.put("ContentID",   currentPromo.ID);
                    subrequestObject.put("Like",        currentPromo.IsLiked);

                    if (currentPromo.IsLiked)
                    {
                        likeButton.setImageBitmap(likeImage_active);
                    }
                    else
                    {
                        likeButton.setImageBitmap(likeImage_inactive);
                    }

                    // The count text keeps its old value until the server's TotalLike arrives.
                    likeText.setText(String.valueOf(currentPromo.TotalLike));

                    new SendLikeRequest().execute("");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            alert.DisplayAlert("You must be logged in to like this promotion", "Sorry");
        }

    }

    /**
     * Updates promo total like according to like response
     * @param response The JSON response
     *                 Expected response (JSON):
     *                  - Status (boolean)
     *                  - Data.TotalLike (int)
     *                  - Data.Like      (boolean)
     */
    private void UpdateTotalLike(String response)
    {
        try
        {
            JSONObject mainObject = new JSONObject(response);
            boolean status = mainObject.getBoolean("Status");

            // On success the server's TotalLike and Like replace the local values, so the screen
            // shows the server's state rather than the guess made in LikePromo.
            if (status)
            {
                JSONObject dataObject = mainObject.getJSONObject("Data");
                currentPromo.TotalLike = dataObject.getInt("TotalLike");
                currentPromo.IsLiked = dataObject.getBoolean("Like");
                if (currentPromo.IsLiked)
                {
                    likeButton.setImageBitmap(likeImage_active);
                }
                else
                {
                    likeButton.setImageBitmap(likeImage_inactive);
                }

                likeText.setText(String.valueOf(currentPromo.TotalLike));
            }
            else
            {
                // Flipping again restores the state from before LikePromo's optimistic change.
                currentPromo.IsLiked = !currentPromo.IsLiked;
                // Failed to reflect on server, change back to previous value
                if (currentPromo.IsLiked)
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
        catch (JSONException e)
        {
            // An unparseable reply, empty text included, also undoes the optimistic flip and shows
            // the failure alert.
            e.printStackTrace();
            // Set the flag
            currentPromo.IsLiked = currentPromo.IsLiked ? false : true;

            // Update view
            if (currentPromo.IsLiked)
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
     * Posts the like body on a worker thread; the literal reply Maintenance shows the maintenance
     * alert, and any other reply goes to UpdateTotalLike on the UI thread.
     */
    private class SendLikeRequest extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);

            // Subrequest object is defined to be written to JSON
            return networkConnection.SendPostRequest(subrequestObject, url_like, "");
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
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
     * Sends the engage GET with the tracking ID already appended in onCreate; the reply is not
     * used.
     */
    private class SendTrackingID extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse;

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(sendTrackURL, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Re-checks the favourite flag after the detail response; a true Data shows the remove button,
     * while favStatus keeps the IsFavorite value from the detail response.
     */
    private class SendGetFavStatusRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(isFavURL, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                // An empty or null-text reply shows an error and leaves the buttons unchanged.
                if (s == null || s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    boolean fav_status = false;
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");

                        if (!status) {
                            alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                        } else {
                            // Data is read as a plain boolean here, not as an object.
                            fav_status = mainObject.getBoolean("Data");

                            if (fav_status) {
                                actionButton_removeFromFav.setVisibility(View.VISIBLE);
                                actionButton_addToFav.setVisibility(View.GONE);
                            }

                            // Clear the alert if no alert to be shown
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
     * Removes the favourite; on a true Status it swaps the buttons back, clears favStatus and
     * confirms, otherwise it alerts and changes nothing.
     */
    private class SendRemoveFromFavRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            // The ID is appended per request without changing the field, so repeated taps reuse
            // the same base URL.
            return networkConnection.SendGetRequest(removeFavoriteURL + currentPromo.ID, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                if (s == null || s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");

                        if (!status) {
                            alert.DisplayAlert("Failed to remove this promotion from favorites", "Sorry");
                        } else {
                            actionButton_addToFav.setVisibility(View.VISIBLE);
                            actionButton_removeFromFav.setVisibility(View.GONE);
                            favStatus = false;
                            alert.DisplayAlert("This promotion has been removed from your favorite list", "Success!");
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
     * Adds the favourite; on a true Status it swaps the buttons, sets favStatus and confirms,
     * otherwise it alerts and changes nothing.
     */
    private class SendAddToFavRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(addFavoriteURL + currentPromo.ID, "");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
            {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                if (s == null || s.equals("null") || s.isEmpty())
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                else {
                    try {
                        JSONObject mainObject = new JSONObject(s);
                        boolean status = mainObject.getBoolean("Status");

                        if (!status) {
                            alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                        } else {
                            actionButton_addToFav.setVisibility(View.GONE);
                            actionButton_removeFromFav.setVisibility(View.VISIBLE);
                            favStatus = true;
                            alert.DisplayAlert("This promotion has been added to your favorite list", "Success!");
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
     * Fetches the promo by slug; a Maintenance reply ends in the finishing dialog, since the page
     * has nothing to show, and any other reply goes to ProcessGetDetailResponse.
     */
    private class SendGetDetailFromSlugRequest extends AsyncTask<String, Void, String> {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params) {
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(accessSlugURL, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
            {
                HandleNoConnectionError("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                ProcessGetDetailResponse(s);
            }
        }
    }

    /**
     * Fetches the promo by id on the thread pool and hands the reply to the shared handler; a
     * Maintenance reply ends in the finishing dialog.
     */
    private class SendGetDetailRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params)
        {
            // The id and, when known, the position are added to the query; id 42 at 1.5, 2.5 gives
            // Get?id=42&lat=1.5&lng=2.5.
            String usedUrl = accessURL + currentPromoID;

            if (pos_latitude != 9999 && pos_longitude != 9999)
            {
                String additionalInfo = "&lat=" + pos_latitude + "&lng=" + pos_longitude;
                usedUrl += additionalInfo;
            }

            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec_URL);
            return networkConnection.SendGetRequest(usedUrl, selectedCityName);
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            if (s.equals("Maintenance"))
            {
                HandleNoConnectionError("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }
            else
            {
                ProcessGetDetailResponse(s);
            }
        }
    }
}

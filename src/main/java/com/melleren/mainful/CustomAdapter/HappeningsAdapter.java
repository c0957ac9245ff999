/*
 * Shows a mixed list of Event and Promotion items as rows, lets the user like or unlike a row, and
 * appends more pages of items from the server as the list is scrolled to its end. getView draws
 * each row. When the last row is drawn and paging is allowed, getView calls LoadMoreData, which
 * posts a page request on a background AsyncTask, and ProcessFavoritesString parses the result and
 * appends it. A like tap flips the item's state at once and posts the change through
 * SendLikeRequest; UpdateTotalLike then applies the server's count or flips the state back. Both
 * tasks read the token, the PhoneSpec header, the URLs and serverResponseCode from the adapter's
 * fields. SetAlert, SetViews and SetGetFavUrl supply the alert, retry button and URL that these
 * paths use without null checks.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.DateComparator;
import com.melleren.mainful.DataStorage;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.Happenings;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the rows shown and the state for paging and like requests. Everything except what the two
 * AsyncTasks read or write in doInBackground is used on the UI thread.
 */
public class HappeningsAdapter extends BaseAdapter{

    /**
     * The list the rows are drawn from. The constructor replaces it with the caller's list, so
     * items appended while paging also appear in that list.
     */
    public ArrayList<Happenings> happeningses = new ArrayList<>();
    /**
     * Raw JSON text of each item added by ProcessFavoritesString, in the order appended. Items
     * passed to the constructor have no entry here, so indexes match happeningses only when the
     * constructor list was empty.
     */
    public ArrayList<String>happeningStrings = new ArrayList<>();
    private Activity context;
    private DateComparator dateComparator = new DateComparator();
    private JSONObject subRequestObject;
    /**
     * Relative path. The constructor prefixes the base URL from DataStorage, so after construction
     * it holds the full like endpoint.
     */
    private String url_like = "api/Rating/Upsert";
    private Bitmap likeImage_active;
    private Bitmap likeImage_inactive;

    /**
     * Position and button of the latest like tap. HandleLike sets them; each SendLikeRequest
     * copies them when it is created and writes its copies back before UpdateTotalLike reads them.
     */
    private int focusedItemIndex;
    private ImageView focusedLikeButton;

    private GenericAlert alert;
    /**
     * Stays false until SetAllowLoadData is called, and while false getView never starts a page
     * load. Nothing in this class sets it back to false.
     */
    private boolean allowLoadData = false;
    /**
     * True from LoadMoreData until a page response is handled. While it is true, getView does not
     * start a second request.
     */
    private boolean isLoadingData = false;

    /**
     * totalPages is set only by SetTotalPages and is not updated from responses.
     */
    private int totalPages;
    /**
     * Number of pages already held. It starts at 1.
     */
    private int pageIndex;
    private String url_getFav;
    private JSONObject requestObject;
    /**
     * Optional filter sent with each page request. When it is null, the body has no Filter key.
     */
    private JSONObject searchFilter_fav = null;
    /**
     * HTTP status of the latest request of either task, or -1 before any response. An IOException
     * thrown before the status is read leaves the earlier value in place.
     */
    private int serverResponseCode = -1;

    /**
     * Sent as a Bearer Authorization header when it is not empty. SetTransactionHeader can replace
     * the value read from DataStorage.
     */
    private String accessToken;
    /**
     * JSON text of the device fields, sent unchanged as the PhoneSpec header.
     */
    private String phoneSpec_URL;

    private String DeviceID;
    private String Device_Brand ;
    private String Device_Model ;

    /**
     * Loading indicator and retry button shown around page requests, both supplied by SetViews.
     */
    private ProgressBar view_loading;
    private Button button_retry;

    /**
     * Builds the PhoneSpec JSON from the device and reads the token and base URL from the
     * application object, which must be a DataStorage or the casts throw. Both like icons are
     * decoded once here, so every row shares the same two bitmaps.
     */
    public HappeningsAdapter(Activity c, ArrayList<Happenings> objects){

        // read device info for the PhoneSpec request header
        try {
            DeviceID = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        }catch(Exception e){
            // If any lookup throws, all three values fall back to empty strings, so the header
            // still carries every key.
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }

        JSONObject phoneSpecObject = new JSONObject();

        try {
            phoneSpecObject.put("DeviceID",DeviceID);
            phoneSpecObject.put("Brand",Device_Brand);
            phoneSpecObject.put("Model",Device_Model);
            // Channel is fixed; only the three device values vary between phones.
            phoneSpecObject.put("Channel","android");

            phoneSpec_URL = phoneSpecObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        accessToken = ((DataStorage)c.getApplication()).GetToken();
        String baseURL = ((DataStorage) c.getApplication()).usedURL;
        // The two strings are joined with no separator, so the base URL must end with a slash to
        // form a valid path.
        url_like = baseURL + url_like;

        this.context = c;
        // The caller's list is kept by reference, not copied, so later appends and ClearData act
        // on the caller's list.
        happeningses = objects;
        likeImage_active = BitmapFactory.decodeResource(c.getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(c.getResources(), R.drawable.img_like_inactive);
        // The list given here counts as page 1, so the first load asks for page 2.
        pageIndex = 1;
    }
    public void SetAlert(GenericAlert alert){
        this.alert = alert;
    }


    /**
     * Until this is called, totalPages stays 0 and LoadMoreData never sends a request.
     */
    public void SetTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * Overrides the token and header read in the constructor. The next request of either task uses
     * the new values.
     */
    public void SetTransactionHeader(String accessToken, String phoneSpec_URL){
        this.accessToken = accessToken;
        this.phoneSpec_URL = phoneSpec_URL;
    }
    /**
     * Full URL for page requests. It is used as given, with no base URL added.
     */
    public void SetGetFavUrl(String contentUrl){
        this.url_getFav = contentUrl;
    }
    public void SetAllowLoadData(){
        allowLoadData = true;
    }
    /**
     * The object is kept by reference, so later changes to it show up in the next page request.
     */
    public void SetSearchFilter(JSONObject searchFilter){
        searchFilter_fav = searchFilter;
    }
    public void SetViews(ProgressBar loading,Button retry){
        this.view_loading = loading;
        this.button_retry = retry;
    }
    @Override
    public int getCount() {
        return happeningses.size();
    }

    @Override
    public Object getItem(int i) {
        return happeningses.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Each call inflates a fresh row and does not use convertView. A row's listeners and images
     * therefore always belong to the position it was built for.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View happeningView;

        // The end check runs before the row is built, so drawing the last row starts the next page
        // request. Example: with 20 items, drawing position 19 calls LoadMoreData if paging is
        // allowed and no load is running.
        if( allowLoadData && EndReached(position) && !isLoadingData ) {
            LoadMoreData();
        }

        // Positions at or past the list size get an empty placeholder View instead of throwing.
        if(position < happeningses.size()) {
            // Any item that is not an Event is cast to Promotion in the else branch.
            if (happeningses.get(position) instanceof Event) {
                Event currentEvent = (Event) happeningses.get(position);
                happeningView = inflater.inflate(R.layout.adapter_event, null, true);
                TextView title = (TextView) happeningView.findViewById(R.id.adapterEvents_title);
                TextView venue = (TextView) happeningView.findViewById(R.id.adapterEvents_venue);
                ImageView imageView = (ImageView) happeningView.findViewById(R.id.adapterEvent_image);
                TextView view = (TextView) happeningView.findViewById(R.id.adapterEvents_distance);
                TextView date = (TextView) happeningView.findViewById(R.id.adapterEvent_date);
                TextView paid = (TextView) happeningView.findViewById(R.id.adapterEvents_paid);
                TextView freeBadge = (TextView) happeningView.findViewById(R.id.adapterEvents_free);
                TextView newBadge = (TextView) happeningView.findViewById(R.id.adapterEvents_new);

                ImageView adsBackground = (ImageView) happeningView.findViewById(R.id.adsView);

                ImageView likeButton = (ImageView) happeningView.findViewById(R.id.eventAdapter_likeButton);
                TextView likeText = (TextView) happeningView.findViewById(R.id.eventAdapter_likeAmount);

                // fill up the view
                title.setText(currentEvent.title);

                String textInVenue = "";
                // Example: place "Hall A" and organizer "Club" give "Hall A by Club", with the
                // place in italics. A null place, or one equal to the organizer name, gives only "
                // by Club", so the name is not shown twice.
                if(currentEvent.place!=null && !currentEvent.place.equals(currentEvent.name_EO)) {
                    textInVenue = "<i>" + currentEvent.place + "</i> by <font color='#ff9100'>" + currentEvent.name_EO + "</font>";
                }else{
                    textInVenue = " by <font color='#ff9100'>" + currentEvent.name_EO + "</font>";
                }

                venue.setText(Html.fromHtml(textInVenue));
                if(currentEvent.isFree){
                    paid.setVisibility(View.GONE);
                    freeBadge.setVisibility(View.VISIBLE);
                }else{
                    paid.setVisibility(View.VISIBLE);
                    freeBadge.setVisibility(View.GONE);
                }

                // A downloaded main image is used when present. Otherwise the Event fills the view
                // itself through SetLogoView.
                if(currentEvent.mainImage!=null){
                    if(currentEvent.mainImage.eventImage!=null){
                        imageView.setImageBitmap(currentEvent.mainImage.eventImage);
                    }
                    else {
                        currentEvent.SetLogoView(imageView);
                    }
                }else{
                    currentEvent.SetLogoView(imageView);
                }
                // There is no else branch, so a non-ad row keeps the layout's default background.
                // This holds because every row is newly inflated.
                if(currentEvent.IsAds){
                    happeningView.setBackgroundResource(R.drawable.element_mainlist_ads);
                }

                // When start equals end, only the start text is shown; otherwise both are shown,
                // separated by " / ".
                String dateData = currentEvent.startDate + " / " + currentEvent.endDate;
                if(currentEvent.startDate.equals(currentEvent.endDate)){
                    dateData= currentEvent.startDate;
                }
                date.setText(dateData);


                if(currentEvent.IsNew){
                    newBadge.setVisibility(View.VISIBLE);
                }else{
                    newBadge.setVisibility(View.GONE);
                }

                // Both the icon and the count call HandleLike with this row's position and icon,
                // so a tap on either toggles the same item.
                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HandleLike(position,likeButton);
                    }
                });

                likeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HandleLike(position,likeButton);
                    }
                });

                if(currentEvent.IsLiked){
                    likeButton.setImageBitmap(likeImage_active);
                }else{
                    likeButton.setImageBitmap(likeImage_inactive);
                }

                likeText.setText(String.valueOf(currentEvent.TotalLike));
            } else {

                Promotion currentPromo = (Promotion) happeningses.get(position);
                happeningView = inflater.inflate(R.layout.adapter_promo, null, true);
                TextView title = (TextView) happeningView.findViewById(R.id.adapterPromo_title);
                TextView venueAndBrand = (TextView) happeningView.findViewById(R.id.adapterPromo_venueAndBrand);
                TextView additionalInfo = (TextView) happeningView.findViewById(R.id.adapterPromo_AdditionalInfo);
                ImageView logoView = (ImageView) happeningView.findViewById(R.id.adapterPromo_brandLogo);
                TextView view = (TextView) happeningView.findViewById(R.id.adapterPromo_distance);
                TextView badge_cc = (TextView) happeningView.findViewById(R.id.adapterPromo_badge_cc);
                TextView newBadge = (TextView) happeningView.findViewById(R.id.adapterPromo_badge_new);

                ImageView adsBackground = (ImageView) happeningView.findViewById(R.id.adsView);

                ImageView likeButton = (ImageView) happeningView.findViewById(R.id.promoAdapter_likeButton);
                TextView likeText = (TextView) happeningView.findViewById(R.id.promoAdapter_likeAmount);

                title.setText(currentPromo.title);

                // Example: place "Mall" and brand "Shop" give "Mall by Shop", with the place in
                // italics. If place and brand are equal, the string is reset to just "by Shop". A
                // null brand leaves only the italic place, and if both are null the text is empty.
                String placeString = "";

                if (currentPromo.place != null) {
                    placeString += "<i>" + currentPromo.place + "</i>" + " ";
                }

                if (currentPromo.brandName != null) {
                    if (currentPromo.place != null) {
                        if (currentPromo.place.equals(currentPromo.brandName)) {
                            placeString = "by <font color='purple'>" + currentPromo.brandName + "</font>";
                        } else {
                            placeString += "by <font color='purple'>" + currentPromo.brandName + "</font>";
                        }
                    } else {
                        placeString += "by <font color='purple'>" + currentPromo.brandName + "</font>";
                    }
                }

                venueAndBrand.setText(Html.fromHtml(placeString));


                // The badge is hidden when the issuer is null, empty or the literal text "null".
                // Otherwise it shows the issuer and keeps the visibility set in the layout.
                if(currentPromo.Issuer == null){
                    badge_cc.setVisibility(View.GONE);
                }else if(currentPromo.Issuer.isEmpty() || currentPromo.Issuer.equals("null")){
                    badge_cc.setVisibility(View.GONE);
                }else {
                    badge_cc.setText(currentPromo.Issuer);
                }

                additionalInfo.setText(currentPromo.bankPromotion);

                // brand is dereferenced without a check, so every Promotion shown here must carry
                // a brand object.
                if(currentPromo.brand.brandLogo!=null){
                    logoView.setImageBitmap(currentPromo.brand.brandLogo);
                }else {
                    currentPromo.SetLogoView(logoView);
                }

                if (currentPromo.IsAds) {
                    happeningView.setBackgroundResource(R.drawable.element_mainlist_ads);
                }

                // Promotions join the two dates with " - ", where events use " / ".
                String dateData = currentPromo.startDate + " - " + currentPromo.endDate;
                if(currentPromo.startDate.equals(currentPromo.endDate)){
                    dateData= currentPromo.startDate;
                }
                additionalInfo.setText(dateData);


                if(currentPromo.IsNew){
                    newBadge.setVisibility(View.VISIBLE);
                }else{
                    newBadge.setVisibility(View.GONE);
                }

                likeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HandleLike(position,likeButton);
                    }
                });

                likeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HandleLike(position,likeButton);
                    }
                });

                if(currentPromo.IsLiked){
                    likeButton.setImageBitmap(likeImage_active);
                }else{
                    likeButton.setImageBitmap(likeImage_inactive);
                }

                likeText.setText(String.valueOf(currentPromo.TotalLike));
            }
        }else{
            happeningView = new View(context);
        }

        return happeningView;
    }

    /**
     * The like state is toggled in the model and on the button right away, before the server
     * answers. The tapped position and button are kept in fields so UpdateTotalLike can apply or
     * undo the result. Each request keeps those of its own tap and puts them back before its
     * response is applied, so a response lands on the item it was sent for.
     */
    private void HandleLike(final int position,ImageView likeButton){


        focusedItemIndex = position;
        focusedLikeButton = likeButton;

        Happenings selectedHappening = happeningses.get(position);

        if(selectedHappening instanceof Promotion){
            Promotion selectedPromo = (Promotion)selectedHappening;

            if(selectedPromo.IsLiked) {
                selectedPromo.IsLiked = false;
                likeButton.setImageBitmap(likeImage_inactive);
            }else {
                selectedPromo.IsLiked = true;
                likeButton.setImageBitmap(likeImage_active);
            }
            CreateLikeRequest(selectedPromo.IsLiked,selectedPromo.ID,"promo");
        }else if(selectedHappening instanceof Event){
            Event selectedEvent = (Event)selectedHappening;


            if(selectedEvent.IsLiked) {
                selectedEvent.IsLiked = false;
                likeButton.setImageBitmap(likeImage_inactive);
            }else {
                selectedEvent.IsLiked = true;
                likeButton.setImageBitmap(likeImage_active);
            }
            String eventType = "event";
            // Seminars are sent as "seminar" and any other EventType is sent as "event". EventType
            // must be non-null here or equals throws.
            if(selectedEvent.EventType.equals("Seminar")){
                eventType = "seminar";
            }
            CreateLikeRequest(selectedEvent.IsLiked,selectedEvent.ID,eventType);
        }

        // The model already holds the new state, so the rebuilt rows draw the toggled icon.
        this.notifyDataSetChanged();
    }

    /**
     * The body is built in subRequestObject and handed to SendLikeRequest as text when it starts,
     * so a later tap cannot change it. Like holds the state after the toggle, so an unlike sends
     * false.
     */
    private void CreateLikeRequest(boolean isLiked, int eventID,String contentType) {
        subRequestObject = new JSONObject();

        try {

            subRequestObject.put("ContentType", contentType);
            subRequestObject.put("ContentID", eventID);
            subRequestObject.put("Like", isLiked);

            // The task is created only after HandleLike has set focusedItemIndex and
            // focusedLikeButton, so its field initializers capture this tap's values.
            new SendLikeRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,subRequestObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Applies a like response to the item at focusedItemIndex. When Status is true, the server's
     * Like and TotalLike replace the model values. When Status is false, or the text does not
     * parse, IsLiked is flipped back to undo HandleLike's toggle and an alert is shown. Example: a
     * non-200 reply gives an empty response text, new JSONObject throws on it, and the catch
     * branch reverts the like.
     */
    private void UpdateTotalLike(String serverResponseString){
        boolean status;

        try {
            JSONObject mainObject = new JSONObject(serverResponseString);
            status = mainObject.getBoolean("Status");

            if(happeningses.get(focusedItemIndex) instanceof Event){
                Event currentEvent = (Event) happeningses.get(focusedItemIndex);

                if(status){
                    // Data must hold TotalLike and Like. A missing key throws, and the catch then
                    // reverts the toggle even though Status was true.
                    JSONObject dataObject = mainObject.getJSONObject("Data");
                    currentEvent.TotalLike = dataObject.getInt("TotalLike");
                    currentEvent.IsLiked = dataObject.getBoolean("Like");

                    if(currentEvent.IsLiked){
                        focusedLikeButton.setImageBitmap(likeImage_active);
                    }else{
                        focusedLikeButton.setImageBitmap(likeImage_inactive);
                    }

                    this.notifyDataSetChanged();
                }else{
                    // Flipping, rather than setting a fixed value, undoes HandleLike's toggle.
                    // TotalLike is left as it was.
                    currentEvent.IsLiked = !currentEvent.IsLiked;

                    if(currentEvent.IsLiked){
                        focusedLikeButton.setImageBitmap(likeImage_active);
                    }else{
                        focusedLikeButton.setImageBitmap(likeImage_inactive);
                    }
                    this.notifyDataSetChanged();
                    alert.DisplayAlert("Unable to fulfill your request, please try again later","Sorry");
                }
            }else if(happeningses.get(focusedItemIndex) instanceof Promotion){
                Promotion currentPromo = (Promotion) happeningses.get(focusedItemIndex);

                if(status){
                    JSONObject dataObject = mainObject.getJSONObject("Data");
                    currentPromo.TotalLike = dataObject.getInt("TotalLike");
                    currentPromo.IsLiked = dataObject.getBoolean("Like");

                    if(currentPromo.IsLiked){
                        focusedLikeButton.setImageBitmap(likeImage_active);
                    }else{
                        focusedLikeButton.setImageBitmap(likeImage_inactive);
                    }

                    this.notifyDataSetChanged();
                }else{
                    currentPromo.IsLiked = !currentPromo.IsLiked;

                    if(currentPromo.IsLiked){
                        focusedLikeButton.setImageBitmap(likeImage_active);
                    }else{
                        focusedLikeButton.setImageBitmap(likeImage_inactive);
                    }
                    this.notifyDataSetChanged();

                    alert.DisplayAlert("Unable to fulfill your request, please try again later","Sorry");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // The parse can fail before either type branch runs, so the catch repeats the revert
            // for both item types.
            if(happeningses.get(focusedItemIndex) instanceof Event){
                Event currentEvent = (Event) happeningses.get(focusedItemIndex);
                currentEvent.IsLiked = !currentEvent.IsLiked;

                if(currentEvent.IsLiked){
                    focusedLikeButton.setImageBitmap(likeImage_active);
                }else{
                    focusedLikeButton.setImageBitmap(likeImage_inactive);
                }

            }else if(happeningses.get(focusedItemIndex) instanceof Promotion){
                Promotion currentPromo = (Promotion) happeningses.get(focusedItemIndex);
                currentPromo.IsLiked = !currentPromo.IsLiked;

                if(currentPromo.IsLiked){
                    focusedLikeButton.setImageBitmap(likeImage_active);
                }else{
                    focusedLikeButton.setImageBitmap(likeImage_inactive);
                }

            }
            this.notifyDataSetChanged();
            alert.DisplayAlert("Unable to fulfill your request, please try again later","Sorry");
        }

    }

    /**
     * Sets the like state and count on the first item whose ID matches, whether Event or
     * Promotion, and stops there. If nothing matches, the list is unchanged but is still redrawn.
     */
    public void UpdateLikeStatus(int selectedID, boolean selectedStatus,int selectedLikeCount){
        for(int i =0;i<happeningses.size();i++){
            if(happeningses.get(i) instanceof Event){
                Event current_event = (Event) happeningses.get(i);
                if(selectedID == current_event.ID){
                    current_event.IsLiked = selectedStatus;
                    current_event.TotalLike = selectedLikeCount;
                    break;
                }
            }else if( happeningses.get(i) instanceof Promotion ){
                Promotion current_promo = (Promotion) happeningses.get(i);
                if(selectedID == current_promo.ID){
                    current_promo.IsLiked = selectedStatus;
                    current_promo.TotalLike = selectedLikeCount;
                    break;
                }
            }
        }

        this.notifyDataSetChanged();
    }


    /**
     * Only the item list is emptied. happeningStrings, pageIndex and totalPages keep their values,
     * and no redraw is requested here.
     */
    public void ClearData(){
        happeningses.clear();
    }


    /**
     * True only for the last index. With an empty list, size-1 is -1, so no position matches and
     * no load starts.
     */
    private boolean EndReached(int position){
        return position == happeningses.size()-1;
    }

    /**
     * Nothing is fetched unless pageIndex < totalPages. totalPages is 0 until SetTotalPages is
     * called, so no page is ever loaded before then. The page after pageIndex is requested, and
     * pageIndex is incremented only once that page's items are added: with totalPages 3 and
     * pageIndex starting at 1, pages 2 and 3 are requested, one per loaded page, and a retry asks
     * for a page that failed again.
     */
    public void LoadMoreData(){
        if(pageIndex < totalPages) {
            if(view_loading!=null)
                view_loading.setVisibility(View.VISIBLE);

            button_retry.setVisibility(View.GONE);
            // Set before the request is sent, so a redraw during the request does not start
            // another one.
            isLoadingData = true;

            CreateGetFavRequest();
        }
    }

    /**
     * The body has the form {"Page": pageIndex + 1}, plus "Filter" as a one-element array wrapping
     * searchFilter_fav when a filter is set.
     */
    private void CreateGetFavRequest(){
        // The body is stored in a field that SendGetFavoriteRequest reads on its background
        // thread. isLoadingData stops getView from building a new body while that request is
        // running.
        requestObject = new JSONObject();

        try {
            requestObject.put("Page",pageIndex + 1);

            if(searchFilter_fav != null) {
                JSONArray filterArray = new JSONArray();
                filterArray.put(searchFilter_fav);
                requestObject.put("Filter", filterArray);
            }

            // No request is sent when accessToken is null. SendGetFavoriteRequest depends on this
            // check, because it calls accessToken.isEmpty() without testing for null.
            if(accessToken!=null){
                new SendGetFavoriteRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Every path first hides the loader and clears isLoadingData, so a later end-of-list draw or a
     * retry can request again. Each failure shows an alert and the retry button.
     */
    private void ProcessFavoritesString(String serverRes){
        if(view_loading!=null)
            view_loading.setVisibility(View.GONE);
        isLoadingData = false;

        if (serverRes == null){
            alert.DisplayAlert("Something is wrong, please try again later","Sorry");
            button_retry.setVisibility(View.VISIBLE);
            return;
        }

        // The literal text "null" is treated the same as an empty body.
        if(serverRes.isEmpty() || serverRes.equals("null")){
            alert.DisplayAlert("Something is wrong, please try again later","Sorry");
            button_retry.setVisibility(View.VISIBLE);
        }else{
            JSONObject mainObject;
            boolean status;

            try {
                mainObject = new JSONObject(serverRes);
                status = mainObject.getBoolean("Status");

                // A false Status and a null Data are both reported as no data.
                if(!status){
                    alert.DisplayAlert("No data was found","Sorry");
                    button_retry.setVisibility(View.VISIBLE);
                }else {
                    if (mainObject.isNull("Data")) {
                        alert.DisplayAlert("No data was found", "Sorry");
                        button_retry.setVisibility(View.VISIBLE);
                    } else {
                        JSONObject dataObject = mainObject.getJSONObject("Data");
                        // MetaInfo is required. If it is missing, getJSONObject throws and the
                        // response is reported as an error even when Data is present.
                        JSONObject metaInfo = mainObject.getJSONObject("MetaInfo");

                        // read only to validate the response; the value is not used
                        metaInfo.getInt("TotalPages");

                        JSONArray event = dataObject.getJSONArray("Events");
                        JSONArray seminars = dataObject.getJSONArray("Seminars");
                        JSONArray promotions = dataObject.getJSONArray("Promo");

                        // A page whose three arrays are all empty is reported as no data, and
                        // pageIndex does not advance.
                        if(event.length() <=0 && seminars.length() <=0 && promotions.length() <= 0 ){
                            alert.DisplayAlert("No data was found","Sorry");
                            button_retry.setVisibility(View.VISIBLE);
                        }else{
                            String currentEventString;
                            Event newEvent;

                            // Items are appended in a fixed order: events, then seminars, then
                            // promotions, each array in its own order. Seminars are parsed into
                            // Event objects as well.
                            for(int i=0;i<event.length();i++){
                                currentEventString = event.getString(i);
                                newEvent = new Event(true);
                                newEvent.ParseDataFromJSON(currentEventString,null,null);

                                happeningses.add(newEvent);
                                happeningStrings.add(currentEventString);
                            }

                            for(int i=0;i<seminars.length();i++){
                                currentEventString = seminars.getString(i);
                                newEvent = new Event(true);
                                newEvent.ParseDataFromJSON(currentEventString,null,null);

                                happeningses.add(newEvent);
                                happeningStrings.add(currentEventString);
                            }

                            String currentPromoString;
                            Promotion promotion;

                            for(int i =0;i<promotions.length();i++){
                                currentPromoString = promotions.getString(i);
                                promotion = new Promotion(true);
                                promotion.ExtractData(currentPromoString);

                                happeningses.add(promotion);
                                happeningStrings.add(currentPromoString);
                            }

                            // This runs only after all three arrays have been parsed. If a parse
                            // error happens partway, pageIndex does not advance, but the items
                            // appended before the error stay in the list.
                            pageIndex++;
                            this.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                alert.DisplayAlert("Something is wrong, please try again later","Sorry");
                button_retry.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts requestObject to url_getFav with 15 s connect and read timeouts and returns the body
     * of a 200 reply, with a newline after each line. Any other status, or an IOException, returns
     * an empty string, which ProcessFavoritesString treats as a failure. The string argument
     * passed to execute is not read.
     */
    private class SendGetFavoriteRequest extends AsyncTask<String, Void, String> {
        String serverResponse = "";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(url_getFav);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // accessToken is non-null here because CreateGetFavRequest starts this task only
                // when it is set.
                if(!accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out =
                        new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;

                // Only a 200 reply is read. Every other status leaves serverResponse empty, and
                // onPostExecute checks only for 503 separately.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A 503 shows the maintenance alert in place of ProcessFavoritesString's messages; the
            // loading view, isLoadingData and the retry button are reset as there. serverResponseCode
            // is a field of the adapter, and both task types write it from background threads.
            if (serverResponseCode == 503) {
                if(view_loading!=null)
                    view_loading.setVisibility(View.GONE);
                isLoadingData = false;
                button_retry.setVisibility(View.VISIBLE);
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }else{
                ProcessFavoritesString(s);
            }
        }
    }

    /**
     * Posts the body passed as its first argument to url_like, with 100 s connect and read
     * timeouts. The reply is handled the same way as in the page task: the body of a 200 reply, or
     * an empty string otherwise.
     */
    private class SendLikeRequest extends AsyncTask<String,Void,String>{
        String serverResponse = "";
        // The item and button of the tap that started this request.
        int itemIndex = focusedItemIndex;
        ImageView itemLikeButton = focusedLikeButton;

        @Override
        protected String doInBackground(String... strings) {

            StringBuilder sb = new StringBuilder();

            try {
                URL url = new URL(url_like);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken != null && !accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out =
                        new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(strings[0]);
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;

                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += sb.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            focusedItemIndex = itemIndex;
            focusedLikeButton = itemLikeButton;

            // A 503 shows only the maintenance alert. UpdateTotalLike is not called, so the toggle
            // made by HandleLike stays as it is.
            if (serverResponseCode == 503) {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            }else{
                UpdateTotalLike(s);
            }
        }
    }
}

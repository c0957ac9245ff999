/*
 * Shows a scrolling list of events or seminars, loads further pages from the server as the user
 * reaches the bottom, and sends like and unlike requests. getView fills a freshly inflated row for
 * each event. When the last row is shown, LoadMoreData advances pageIndex and
 * CreateGetEventsRequest builds a JSON body, which SendGetEventRequest posts on a background
 * thread. ProcessEventString then appends the parsed events, or steps the page back on failure.
 * HandleLike toggles a like at once, SendLikeRequest posts it, and UpdateTotalLike confirms or
 * reverts it. SetAllowLoadData must be called for paging to start, and SetEventStrings before the
 * first page arrives.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.content.DialogInterface;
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

import com.melleren.mainful.CustomUtilities.DateComparator;
import com.melleren.mainful.DataStorage;
import com.melleren.mainful.ObjectData.Event;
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

public class EventListAdapter extends BaseAdapter {

    /**
     * The list given to the constructor, held by reference, so appended rows and ClearData act on
     * the caller's list too.
     */
    private ArrayList<Event> events;
    /**
     * ProcessEventString appends each event's raw JSON here in the same loop that appends its
     * parsed Event, so appended pages keep the indexes of both lists aligned for GetEventStringAt.
     */
    private ArrayList<String> eventStrings;
    private Activity context;
    /**
     * The last connection-failure dialog, kept so HandleConnectionOffMessage does not open a
     * second one while it is showing.
     */
    AlertDialog popup;
    private JSONObject requestObject;
    private JSONObject subRequestObject;
    private JSONObject searchFilter;
    private JSONObject categoryFilter;
    private JSONObject interestFilter;
    private JSONArray customFilter;
    private Bitmap likeImage_active;
    private Bitmap likeImage_inactive;
    private ProgressBar progressBar;
    private Button retryButton;
    private GenericAlert alert;

    /**
     * allowLoadData keeps getView from paging until SetAllowLoadData is called; isLoadingData
     * blocks a new page request while one is in flight.
     */
    private boolean allowLoadData = false;
    private boolean isLoadingData = false;
    private String scrollFilter = "Default";
    private boolean locationOn = false;

    /**
     * totalPage is set by the caller, and LoadMoreData requests a page only while pageIndex is
     * below it. pageIndex starts at 1, so totalPage 3 allows pages 2 and 3 here, and an unset
     * totalPage of 0 allows none.
     */
    public int totalPage;
    private int pageIndex;
    public double pos_latitude;
    public double pos_longitude;
    private boolean eventFilter_ongoing;
    private boolean eventFilter_expiring;

    private String accessToken;
    private String lastLoginDate;
    /**
     * Row index and like icon of the most recent like tap. HandleLike writes them, each
     * SendLikeRequest captures them, and its onPostExecute writes them back before UpdateTotalLike
     * reads them.
     */
    int focused_eventIndex;
    ImageView focused_eventLikeIndicator;
    DecimalFormat df = new DecimalFormat("#.00");

    /**
     * Relative paths; the constructor prefixes the application's base URL to each.
     */
    private String accessURL = "api/Event/Get";
    private String url_nearby = "api/Event/GetNearby";
    private String url_like = "api/Rating/Upsert";


    /**
     * Device ID, brand, model and channel as JSON text, sent in the PhoneSpec header of every
     * request.
     */
    private String phoneSpec_URL;
    /**
     * When non-empty, replaces the place of every event parsed from later pages.
     */
    public String customPlaceName = "";
    private DateComparator dateComparator = new DateComparator();

    private boolean isSeminarAdapter = false;
    private boolean connectionOff = false;
    private String selectedCityName = "";
    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;
    private boolean nearbyActive;

    /**
     * Both task types write this from their background threads, and onPostExecute reads it to
     * detect 503. It holds the code written last, and keeps its old value when a connection fails
     * before any code arrives.
     */
    private int serverResponseCode = -1;

    /**
     * Reads the token, last login date and base URL from the application cast to DataStorage, so
     * the activity's application must be one. If reading the device fields throws, all three fall
     * back to empty strings.
     */
    public EventListAdapter(Activity context, String[] eventList, ArrayList<Event> events) {
        try {
            DeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = Build.BRAND;
            Device_Model = Build.MODEL;
        } catch (Exception e) {
            DeviceID = "";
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

        this.events = events;
        this.context = context;
        this.pageIndex = 1;

        this.accessToken = ((DataStorage) context.getApplication()).GetToken();
        this.lastLoginDate = ((DataStorage) context.getApplication()).LastLoginDate;
        String baseURL = ((DataStorage) context.getApplication()).usedURL;

        accessURL = baseURL + accessURL;
        url_nearby = baseURL + url_nearby;
        url_like = baseURL + url_like;

        scrollFilter = "Default";

        isSeminarAdapter = false;
        nearbyActive = false;

        // Both icons are decoded once here and shared by every row.
        likeImage_active = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_inactive);
    }

    public void SetAlert(GenericAlert alert) {
        this.alert = alert;
    }

    public void SetAllowLoadData() {
        allowLoadData = true;
    }

    public void SetEventStrings(ArrayList<String> eventStrings) {
        this.eventStrings = eventStrings;
    }

    public void SetLocationData(double Latitude, double Longitude) {
        locationOn = true;
        pos_latitude = Latitude;
        pos_longitude = Longitude;
    }
    public void SetScrollFilter(String scrollFilter){
        this.scrollFilter = scrollFilter;
    }
    public String GetEventStringAt(int index){
        return eventStrings.get(index);
    }
    public void SetFilter(boolean eventFilter_ongoing, boolean eventFilter_expiring){
        this.eventFilter_ongoing = eventFilter_ongoing;
        this.eventFilter_expiring = eventFilter_expiring;
    }
    public void AssignProgressBar(ProgressBar progressBar){
        this.progressBar = progressBar;
    }
    public void AssignRetryButton(Button button){
        this.retryButton = button;
    }
    public void AssignSearchFilter(JSONObject filter){
        searchFilter = filter;
    }
    public void AssignCategoryFilter(JSONObject filter){
        categoryFilter = filter;
    }
    public void AssignInterestFilter(JSONObject filter){
        interestFilter = filter;
    }
    public void SetAsSeminarAdapter(){
        isSeminarAdapter = true;
    }
    public void ActivateNearbyFilter(){
        nearbyActive = true;
    }
    @Override
    public int getCount() {
        return events != null ? events.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        if(events != null && i < events.size()){
            return events.get(i);
        }
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        // The event's own ID serves as the row ID, and 0 when the list is empty or the position is
        // out of range.
        return (events != null && events.size() > 0 && i < events.size()) ? events.get(i).ID : 0;
    }

    /**
     * Inflates a new row on each call without reusing convertView. A call for the last position
     * starts the next page load first, so reaching the bottom triggers paging. Positions at or
     * past events.size() get an empty View.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final LayoutInflater inflater = context.getLayoutInflater();
        if(allowLoadData && EndReached(position) && !isLoadingData){
            LoadMoreData();
        }

        if(position < events.size()) {
            rowView = inflater.inflate(R.layout.adapter_event, null, true);
            final TextView title = (TextView)rowView.findViewById(R.id.adapterEvents_title);
            final TextView venue = (TextView)rowView.findViewById(R.id.adapterEvents_venue);
            final ImageView imageView = (ImageView)rowView.findViewById(R.id.adapterEvent_image);
            final TextView distance = (TextView)rowView.findViewById(R.id.adapterEvents_distance);
            final TextView date = (TextView)rowView.findViewById(R.id.adapterEvent_date);
            final TextView paid = (TextView)rowView.findViewById(R.id.adapterEvents_paid);
            final TextView freeBadge = (TextView)rowView.findViewById(R.id.adapterEvents_free);
            final TextView newBadge = (TextView)rowView.findViewById(R.id.adapterEvents_new);
            final ImageView adsView = (ImageView)rowView.findViewById(R.id.adsView);
            final ImageView likeButton = (ImageView)rowView.findViewById(R.id.eventAdapter_likeButton);
            final TextView likeText = (TextView)rowView.findViewById(R.id.eventAdapter_likeAmount);

            final Event currentEvent = events.get(position);
            title.setText(currentEvent.title);

            String textInVenue;
            // The venue shows only the organizer when the place repeats the organizer name, is
            // empty or holds the literal text null. Otherwise the place comes first in italics,
            // e.g. place Hall A and organizer X give Hall A, then by X in orange.
            if(currentEvent.place.equals(currentEvent.name_EO)){
                textInVenue = " by "+"<font color='#ff9100'>"+currentEvent.name_EO+"</font>";
            }
            else if(currentEvent.place.isEmpty() || currentEvent.place.equals("null")){
                textInVenue = " by "+"<font color='#ff9100'>"+currentEvent.name_EO+"</font>";
            }
            else{
                textInVenue = "<i>"+currentEvent.place+"</i> by "+"<font color='#ff9100'>"+currentEvent.name_EO+"</font>";
            }
            venue.setText(Html.fromHtml(textInVenue));

            // Exactly one of the paid label and the free badge is visible.
            if(currentEvent.isFree){
                paid.setVisibility(View.GONE);
                freeBadge.setVisibility(View.VISIBLE);
            }
            else{
                paid.setVisibility(View.VISIBLE);
                freeBadge.setVisibility(View.GONE);
            }

            currentEvent.SetLogoView(imageView);
            // Ad events get their own row background.
            if(currentEvent.IsAds){
                rowView.setBackgroundResource(R.drawable.element_mainlist_ads);
            }
            // When start and end are the same string, only the start is shown instead of start /
            // end.
            String dateData = currentEvent.startDate+" / "+currentEvent.endDate;
            if(currentEvent.startDate.equals(currentEvent.endDate)){
                dateData = currentEvent.startDate;
            }
            date.setText(dateData);

            // Distance appears only after SetLocationData and only when the event has at least one
            // location; the text comes from the first location.
            if(locationOn){
                if (currentEvent.Locations.size() > 0){
                    String distanceString = currentEvent.Locations.get(0).DistanceText;
                    distance.setText(distanceString);
                }
                else{
                    distance.setVisibility(View.GONE);
                }
            }
            else{
                distance.setVisibility(View.GONE);
            }

            int elapsedDays = Math.abs(dateComparator.CountDaysElapsed(currentEvent.CreatedDate, lastLoginDate));

            // The new badge follows the event's IsNew flag as parsed.
            if(currentEvent.IsNew){
                newBadge.setVisibility(View.VISIBLE);
            }
            else{
                newBadge.setVisibility(View.GONE);
            }

            // The icon and the count both call HandleLike with this row's position and icon, so
            // either tap toggles the same row.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleLike(position, likeButton);
                }
            });
            likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleLike(position, likeButton);
                }
            });
            if(currentEvent.IsLiked){
                likeButton.setImageBitmap(likeImage_active);
            }
            else{
                likeButton.setImageBitmap(likeImage_inactive);
            }
            // The count shown is the TotalLike last set by the server reply or UpdateLikeStatus;
            // HandleLike changes only the icon.
            likeText.setText(String.valueOf(currentEvent.TotalLike));
        }
        else{
            rowView = new View(context);
        }

        return rowView;
    }

    /**
     * Optimistic toggle: state and icon flip before the server answers, and UpdateTotalLike later
     * confirms or reverts them. Each request keeps its tap's index and icon and puts them back in
     * the focused fields before its reply is applied, so the reply lands on that row.
     */
    private void HandleLike(int eventIndex, ImageView likeIndicator){
        focused_eventIndex = eventIndex;
        focused_eventLikeIndicator = likeIndicator;
        // Without a token nothing is toggled and no request is sent; only an alert is shown,
        // worded for a seminar or an event.
        if(accessToken == null || accessToken.isEmpty() || accessToken.equals("")){
            if(isSeminarAdapter){
                alert.DisplayAlert("You must be logged in to like this seminar", "Sorry");
            }
            else{
                alert.DisplayAlert("You must be logged in to like this event", "Sorry");
            }
        }
        else{
            if(events.get(eventIndex).IsLiked){
                events.get(eventIndex).IsLiked = false;
                likeIndicator.setImageBitmap(likeImage_inactive);
                CreateLikeRequest(events.get(eventIndex).IsLiked, events.get(eventIndex).ID);
            }
            else{
                events.get(eventIndex).IsLiked = true;
                likeIndicator.setImageBitmap(likeImage_active);
                CreateLikeRequest(events.get(eventIndex).IsLiked, events.get(eventIndex).ID);
            }
        }
    }

    private void CreateLikeRequest(boolean like, int eventID){
        // The body is handed to the task as text when it starts, so a later tap cannot change it.
        subRequestObject = new JSONObject();
        try {
            if(!isSeminarAdapter){
                subRequestObject.put("ContentType", "event");
            }
            else{
                subRequestObject.put("ContentType", "seminar");
            }
            subRequestObject.put("ContentID", eventID);
            subRequestObject.put("Like", like);

            // Runs on the thread pool, so the like request does not queue behind other AsyncTasks.
            new SendLikeRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subRequestObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for the last index. With an empty list size()-1 is -1, so no position matches and
     * getView never triggers paging.
     */
    private boolean EndReached(int index){
        return index == events.size()-1;
    }

    /**
     * isLoadingData is set before the request so that getView calls for the last row meanwhile do
     * not fetch the same page again. pageIndex moves forward now and is stepped back if the load
     * fails.
     */
    private void LoadMoreData(){
        if(pageIndex < totalPage){
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            isLoadingData = true;
            pageIndex++;
            CreateGetEventsRequest();
        }
    }

    /**
     * Builds requestObject and starts SendGetEventRequest, which reads that field on its
     * background thread; the task's string argument is not used.
     */
    private void CreateGetEventsRequest(){
        requestObject = new JSONObject();

        try {
            JSONArray filterArray = new JSONArray();

            // Without a custom filter, the list is split by type: normal adapters exclude seminars
            // with xeq, and seminar adapters keep only seminars with eq. A custom filter
            // suppresses this clause.
            if(customFilter == null){
                if(!isSeminarAdapter){
                    JSONObject antiseminarFilter = new JSONObject();
                    antiseminarFilter.put("Property", "EventType");
                    antiseminarFilter.put("Operator", "xeq");
                    antiseminarFilter.put("Value", "'Seminar'");
                    filterArray.put(antiseminarFilter);
                }
                else{
                    JSONObject seminarFilterObject = new JSONObject();
                    seminarFilterObject.put("Property", "EventType");
                    seminarFilterObject.put("Operator", "eq");
                    seminarFilterObject.put("Value", "'Seminar'");
                    filterArray.put(seminarFilterObject);
                }
            }

            // Page is the already advanced pageIndex, e.g. 2 for the first load started by
            // scrolling.
            requestObject.put("Page", pageIndex);

            // Coordinates are sent only in nearby mode, which also switches the task to
            // url_nearby.
            if(nearbyActive){
                requestObject.put("Latitude", pos_latitude);
                requestObject.put("Longitude", pos_longitude);
            }

            // A copy of the custom filter replaces the array. Search, category, interest and date
            // clauses are then appended to the copy, so they are not added again on every page.
            if(customFilter != null ){
                filterArray = new JSONArray(customFilter.toString());
            }
            if(searchFilter != null){
                filterArray.put(searchFilter);
            }
            if(categoryFilter != null){
                filterArray.put(categoryFilter);
            }
            if(interestFilter != null){
                filterArray.put(interestFilter);
            }
            // One EndDate clause carries both flags, e.g. ongoing and expiring together give
            // [ongoing,expiry]. Unlike the EventType clauses, it has no Operator key.
            if(eventFilter_ongoing || eventFilter_expiring) {
                JSONObject filterObject = new JSONObject();
                filterObject.put("Property", "EndDate");
                String filterOptions = "";
                if (eventFilter_ongoing && !eventFilter_expiring) {
                    filterOptions = "[ongoing]";
                } else if (eventFilter_expiring && !eventFilter_ongoing) {
                    filterOptions = "[expiry]";
                } else if (eventFilter_ongoing && eventFilter_expiring) {
                    filterOptions = "[ongoing,expiry]";
                }
                filterObject.put("Value", filterOptions);
                filterArray.put(filterObject);
            }

            requestObject.put("Filter", filterArray);
            requestObject.put("LastAccess", lastLoginDate);
        } catch (JSONException e) {
            // A failure here is only logged; the request below is still sent with the fields put
            // so far.
            e.printStackTrace();
        }

        // The city is read on the UI thread when the request is built, and sent as the City header
        // when it is non-empty.
        selectedCityName = ((DataStorage)context.getApplication()).selectedUserCity;

        new SendGetEventRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Uses newURL as given, without the base URL the constructor adds, and sets the filter for the
     * next page request. url_nearby is unaffected, so nearby mode ignores newURL.
     */
    public void AssignCustomFilter(JSONArray customFilter, String newURL){
        this.customFilter = customFilter;
        this.accessURL = newURL;
    }

    /**
     * Both request tasks report failure (an IOException or a non-200 code) as an empty string, so
     * that case is handled as a lost connection. The page number is stepped back so
     * RetryConnection fetches the same page again.
     */
    private void ProcessEventString(String serverResponse){
        if(!serverResponse.isEmpty()){
            isLoadingData = true;
            connectionOff = false;

            if(retryButton != null){
                retryButton.setVisibility(View.GONE);
            }
            try {
                JSONObject mainObject = new JSONObject(serverResponse);

                // When Data is null, the progress bar is hidden but isLoadingData stays true, so
                // getView starts no further loads.
                if(!mainObject.isNull("Data")) {
                    JSONArray eventArray = mainObject.getJSONArray("Data");
                    for (int i = 0; i < eventArray.length(); i++) {
                        // SetEventStrings must have been called first, since each raw element is
                        // appended to that list next to its parsed Event.
                        String currentEventString = eventArray.getString(i);
                        eventStrings.add(currentEventString);

                        Event newEvent = new Event(true);
                        newEvent.ParseDataFromJSON(currentEventString, null, null);
                        if(!customPlaceName.isEmpty()){
                            newEvent.place = customPlaceName;
                        }

                        events.add(newEvent);
                    }
                    notifyDataSetChanged();

                    isLoadingData = false;
                    if(progressBar != null){
                        progressBar.setVisibility(View.GONE);
                    }
                }
                else{
                    if(progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            pageIndex--;
            HandleConnectionOffMessage();
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if(retryButton != null){
                retryButton.setVisibility(View.VISIBLE);
            }
            isLoadingData = false;
            connectionOff = true;
        }
    }

    /**
     * Builds a new non-cancelable dialog only when none exists or the previous one is no longer
     * showing, so repeated failures do not stack dialogs. The OK button only dismisses it.
     */
    private void HandleConnectionOffMessage(){
        if(popup == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection")
                    .setTitle("Sorry");

            builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            popup = builder.create();
            popup.show();
        }
        else if(!popup.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection")
                    .setTitle("Sorry");

            builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            popup = builder.create();
            popup.show();
        }
    }

    /**
     * Runs a single ping to a fixed address and returns true only on exit code 0. It blocks the
     * calling thread until ping exits, and an IO or interrupt failure gives false.
     */
    public boolean isOnline() {
        boolean valid = false;
        Runtime runtime = Runtime.getRuntime();

        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            if (exitValue == 0) {
                valid = true;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return valid;
    }

    /**
     * Relies on a failed load having already stepped pageIndex back: if page 2 fails, pageIndex is
     * 1, and LoadMoreData raises it to 2 again. AssignRetryButton must have been called first.
     */
    public void RetryConnection(){
        retryButton.setVisibility(View.GONE);
        LoadMoreData();
    }

    /**
     * Applies a like reply to the focused row. If Status is true, the server's count and like
     * state are final. If Status is false, or the text is not JSON (such as the empty string a
     * failed request returns), IsLiked flips back, undoing HandleLike's toggle: a tap that set it
     * to true ends false.
     */
    private void UpdateTotalLike(String serverResponse){
        try {
            JSONObject mainObject = new JSONObject(serverResponse);
            boolean status = mainObject.getBoolean("Status");
            if(status){
                JSONObject dataObject = mainObject.getJSONObject("Data");
                events.get(focused_eventIndex).TotalLike = dataObject.getInt("TotalLike");
                events.get(focused_eventIndex).IsLiked = dataObject.getBoolean("Like");
                if(events.get(focused_eventIndex).IsLiked){
                    focused_eventLikeIndicator.setImageBitmap(likeImage_active);
                }
                else{
                    focused_eventLikeIndicator.setImageBitmap(likeImage_inactive);
                }
                notifyDataSetChanged();
            }
            else{
                events.get(focused_eventIndex).IsLiked = !events.get(focused_eventIndex).IsLiked;
                if(events.get(focused_eventIndex).IsLiked){
                    focused_eventLikeIndicator.setImageBitmap(likeImage_active);
                }
                else{
                    focused_eventLikeIndicator.setImageBitmap(likeImage_inactive);
                }
                alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            events.get(focused_eventIndex).IsLiked = !events.get(focused_eventIndex).IsLiked;
            if(events.get(focused_eventIndex).IsLiked){
                focused_eventLikeIndicator.setImageBitmap(likeImage_active);
            }
            else{
                focused_eventLikeIndicator.setImageBitmap(likeImage_inactive);
            }
            alert.DisplayAlert("Unable to fulfill your request, please try again later", "Sorry");
        }
    }

    private class SendLikeRequest extends AsyncTask<String, Void, String> {
        // The row and icon of the tap that started this request.
        int eventIndex = focused_eventIndex;
        ImageView eventLikeIndicator = focused_eventLikeIndicator;

        /**
         * Posts the body built by CreateLikeRequest with the bearer token and PhoneSpec headers.
         * The reply is read only on 200; otherwise the empty string is returned, which
         * UpdateTotalLike handles as a failure. Both timeouts are 100 seconds.
         */
        @Override
        protected String doInBackground(String... strings) {
            URL url;
            HttpURLConnection httpURLConnection;
            StringBuilder sb = new StringBuilder();
            String serverResponse = "";

            try {
                url = new URL(url_like);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken != null && !accessToken.isEmpty()) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(strings[0]);
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;
                if(HttpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(),"utf-8"));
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            focused_eventIndex = eventIndex;
            focused_eventLikeIndicator = eventLikeIndicator;
            // A 503 only shows the maintenance alert; UpdateTotalLike is not called for it.
            if (serverResponseCode == 503) {
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else {
                UpdateTotalLike(result);
            }
        }
    }

    /**
     * Posts requestObject to the nearby URL or the configured events URL, then hands the body, or
     * the empty string on failure, to ProcessEventString.
     */
    private class SendGetEventRequest extends AsyncTask<String, Void, String>{

        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings) {
            StringBuilder sb = new StringBuilder();
            URL url;
            try {
                if (nearbyActive) {
                    url = new URL(url_nearby);
                }
                else {
                    url = new URL(accessURL);
                }
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(accessToken != null && !accessToken.isEmpty()) {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                // The City header is added only once a city has been selected.
                if(!selectedCityName.isEmpty()){
                    httpURLConnection.setRequestProperty("City", selectedCityName);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);
                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;
                if(HttpResult == HttpURLConnection.HTTP_OK){
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(),"utf-8"));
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

            // A 503 response skips ProcessEventString and its connection message, but is undone as
            // an empty response is: the page number is stepped back, the loading flag cleared and
            // the retry button shown.
            if (serverResponseCode == 503) {
                pageIndex--;
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if(retryButton != null){
                    retryButton.setVisibility(View.VISIBLE);
                }
                isLoadingData = false;
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
            } else {
                ProcessEventString(s);
            }
        }
    }

    /**
     * Copies a like made elsewhere into this list. Every event with the ID is updated, so
     * duplicate rows stay consistent, and the list is redrawn once.
     */
    public void UpdateLikeStatus(int eventID, boolean isLiked, int totalLike){
        for(int i = 0; i < events.size(); i++){
            if(eventID == events.get(i).ID){
                events.get(i).IsLiked = isLiked;
                events.get(i).TotalLike = totalLike;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Clears each main image's eventImage reference before emptying the list. Since events is the
     * caller's list, that list is emptied too, and no redraw is requested.
     */
    public void ClearData() {
        for(int i = 0; i < events.size(); i++){
            if(events.get(i).mainImage != null)
                events.get(i).mainImage.eventImage = null;
        }
        events.clear();
    }
}

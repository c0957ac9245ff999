/*
 * Backs a promotions list view: it turns each Promotion in a caller-owned list into a row, fetches
 * further pages from the server when the last row is drawn, and sends like or unlike requests for
 * single promotions. Paging goes from getView through LoadMoreData and CreateGetPromoRequest to
 * SendGetPromoRequest, which hands the raw reply to ProcessPromoString on the UI thread; likes go
 * from HandleLike through CreateLikeRequest and SendLikeRequest to UpdateTotalLike. The shared
 * promos list, the pageIndex and isLoadingData fields and the like bookkeeping fields connect
 * these paths. Callers set totalPage, AssignPromoString and SetAlert before paging or liking, and
 * call SetAllowLoadData to turn paging on.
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
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.R;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoListAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, to reach the application object cast to DataStorage and to build
     * dialogs.
     */
    private Activity context;
    /**
     * The caller's own list; pages are appended to it and ClearData empties it in place, so the
     * caller's reference sees every change.
     */
    private ArrayList<Promotion> promos;
    /**
     * Paging stays off until SetAllowLoadData is called, and no method turns it off again.
     */
    private boolean allowLoadData = false;
    /**
     * Set while a page request is pending so that drawing the last row again does not start a
     * second request for the same page.
     */
    private boolean isLoadingData = false;
    /**
     * Number of the last page requested; it starts at 1 and is raised before each request, so the
     * first extra request asks for page 2.
     */
    private int pageIndex;
    /**
     * Set by the caller; with the default of 0, LoadMoreData never sends a request.
     */
    public int totalPage;
    /**
     * The value "Promo" selects the nearby endpoint and adds the stored coordinates to the request
     * body.
     */
    private String scrollFilter="Default";
    /**
     * Distances are shown only after SetLocationData has set this; nothing sets it back to false.
     */
    private boolean locationOn =false;
    public double pos_latitude;
    public double pos_longitude;
    DecimalFormat df = new DecimalFormat("#.00");

    private ProgressBar progressBar;
    private String accessToken;
    private String lastLoginDate;
    /**
     * Relative until the constructor prefixes the base URL; AssignCustomFilter replaces it with a
     * URL that is used exactly as given.
     */
    private String accessURL ="api/Promo/Get";
    private String url_nearby="api/Promo/GetNearby";
    private String url_like="api/Rating/Upsert";
    /**
     * Built on the UI thread by CreateGetPromoRequest and read later on the background thread by
     * SendGetPromoRequest.
     */
    private JSONObject requestObject;
    /**
     * Built by CreateLikeRequest; SendLikeRequest copies its text when the task object is created.
     */
    private JSONObject subRequestObject;
    private JSONArray customFilter;
    private JSONObject searchFilter;
    private JSONObject interestFilter;
    /**
     * When not empty, it replaces the place of every promotion loaded by ProcessPromoString.
     */
    public String customPlaceName ="";
    private DateComparator dateComparator = new DateComparator();
    private boolean connectionOff=false;
    /**
     * JSON text with device ID, brand, model and channel, sent as the PhoneSpec header on both
     * kinds of request.
     */
    private String phoneSpec_URL;
    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;
    private String selectedCityName ="";
    /**
     * Both request tasks reset it to -1 and then store the HTTP status; -1 remains when no status
     * was received.
     */
    private int serverResponseCode =-1;
    private GenericAlert alert;
    private boolean promoFilter_ongoing;
    private boolean promoFilter_expiring;
    /**
     * Raw JSON of each promotion, appended in the same loop as promos, so the indexes of loaded
     * items match when both lists started with the same length.
     */
    private ArrayList<String> promoString;
    /**
     * Kept so that a connection dialog that is already showing is reused instead of stacked.
     */
    AlertDialog popup;
    private Button retryButton;

    /**
     * Both like icons are decoded once in the constructor and shared by all rows.
     */
    private Bitmap likeImage_active;
    private Bitmap likeImage_inactive;

    /**
     * Reads device data and application-wide settings; context.getApplication() must be a
     * DataStorage, or the casts throw ClassCastException.
     */
    public PromoListAdapter(Activity context,ArrayList<Promotion> promos, String[] promoText){

        try{
            // If reading any device value throws, all three values fall back to empty strings.
            DeviceID =  Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Device_Brand= Build.BRAND;
            Device_Model= Build.MODEL;
        }catch (Exception ex){
            DeviceID="";
            Device_Brand="";
            Device_Model="";
        }

        // Builds the PhoneSpec header text once; if a put fails, phoneSpec_URL stays null.
        JSONObject phoneSpecObject = new JSONObject();
        try {
            phoneSpecObject.put("DeviceID",DeviceID);
            phoneSpecObject.put("Brand",Device_Brand);
            phoneSpecObject.put("Model",Device_Model);
            phoneSpecObject.put("Channel","android");

            phoneSpec_URL=phoneSpecObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.promos=promos;
        this.context=context;
        scrollFilter="Default";

        // The token and last login date are read once, so a later login is not seen by this
        // adapter.
        accessToken=((DataStorage)context.getApplication()).GetToken();
        lastLoginDate = ((DataStorage)context.getApplication()).LastLoginDate;
        String baseURL = ((DataStorage)context.getApplication()).usedURL;
        // Each endpoint becomes the base URL plus its relative path.
        accessURL =baseURL+accessURL;
        url_nearby = baseURL+ url_nearby;
        url_like = baseURL+ url_like;

        likeImage_active = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_active);
        likeImage_inactive = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_like_inactive);

        pageIndex=1;
    }

    public void SetAlert(GenericAlert alert){
        this.alert=alert;
    }

    /**
     * Called once the first page is in place; before that, drawing the last row fetches nothing.
     */
    public void SetAllowLoadData(){
        allowLoadData=true;
    }

    public void AssignPromoString(ArrayList<String> promoString){
        this.promoString=promoString;
    }

    /**
     * Stores the coordinates that the "Promo" scroll mode sends and turns on distance labels.
     */
    public void SetLocationData(double latitude, double longitude){
        locationOn =true;
        pos_latitude=latitude;
        pos_longitude=longitude;
    }

    public void SetScrollFilter(String scroll){
        scrollFilter=scroll;
    }

    /**
     * Throws if AssignPromoString was never called or the index is out of range for that list.
     */
    public String GetPromoStringAt(int index){
        return promoString.get(index);
    }

    /**
     * CreateGetPromoRequest turns these two flags into one EndDate filter.
     */
    public void SetFilter(boolean ongoing, boolean expiring){
        promoFilter_ongoing=ongoing;
        promoFilter_expiring=expiring;
    }

    public void AssignProgressBar(ProgressBar progressBar){
        this.progressBar=progressBar;
    }

    /**
     * The object is appended as is to the Filter array of every later page request.
     */
    public void AssignSearchFilter(JSONObject search){
        searchFilter=search;
    }

    public void AssignInterestFilter(JSONObject interest){
        interestFilter=interest;
    }

    public void AssignRetryButton(Button retryButton){
        this.retryButton=retryButton;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getCount() {
        return promos != null ? promos.size() : 0 ;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions at or past the end of the list.
        return promos != null && position < promos.size() ? promos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the promotion's ID as the row ID and 0 when the position has no promotion.
        return promos != null && promos.size() > 0 && position < promos.size() ? promos.get(position).ID : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        LayoutInflater inflater = context.getLayoutInflater();

        // Drawing the last row is the paging trigger: with 20 promotions, position 19 calls
        // LoadMoreData unless paging is off or a page is already loading.
        if(allowLoadData==true &&EndReached(position)==true&&isLoadingData==false){
            LoadMoreData();;
        }

        // Positions past the end of the list get an empty View.
        if(position<promos.size()){

            view = inflater.inflate(R.layout.adapter_promo, null, true);

            TextView promoTitle = (TextView) view.findViewById(R.id.adapterPromo_title);
            TextView venueAndBrand = (TextView) view.findViewById(R.id.adapterPromo_venueAndBrand);
            TextView additionalInfo = (TextView) view.findViewById(R.id.adapterPromo_AdditionalInfo);
            ImageView logoView = (ImageView) view.findViewById(R.id.adapterPromo_brandLogo);
            TextView distance = (TextView)view.findViewById(R.id.adapterPromo_distance);
            TextView badge_cc = (TextView)view.findViewById(R.id.adapterPromo_badge_cc);
            TextView newBadge = (TextView)view.findViewById(R.id.adapterPromo_badge_new);
            ImageView adsView = (ImageView)view.findViewById(R.id.adsView);

            ArrayList<TextView> additionalCCBadge = new ArrayList<>();
            additionalCCBadge.add((TextView)view.findViewById(R.id.adapterPromo_badge_cc_additional1));
            additionalCCBadge.add((TextView)view.findViewById(R.id.adapterPromo_badge_cc_additional2));
            additionalCCBadge.add((TextView)view.findViewById(R.id.adapterPromo_badge_cc_additional3));

            final ImageView likeButton = (ImageView)view.findViewById(R.id.promoAdapter_likeButton);
            final TextView likeText = (TextView)view.findViewById(R.id.promoAdapter_likeAmount);

            Promotion currentPromo = promos.get(position);

            promoTitle.setText(currentPromo.title);

            // Builds HTML for the venue line: place "Plaza" with brand "Shop" gives "<i>Plaza</i>
            // by <font color='purple'>Shop</font>"; when place equals brand only the "by" part is
            // kept.
            String placeString="";

            // A place that is null, empty or the text "null" is not shown in italics.
            if(currentPromo.place !=null && currentPromo.place.isEmpty()==false && currentPromo.place.equals("")==false && currentPromo.place.equals("null")==false){
                placeString+="<i>"+currentPromo.place+"</i> ";
            }

            if(currentPromo.brandName !=null){

                if(currentPromo.place != null){
                    if(currentPromo.place.equals(currentPromo.brandName)){
                        placeString="by <font color='purple'>"+currentPromo.brandName+"</font>";
                    }else{
                        placeString+="by <font color='purple'>"+currentPromo.brandName+"</font>";
                    }
                }else{
                    placeString+="by <font color='purple'>"+currentPromo.brandName+"</font>";
                }

            }

            venueAndBrand.setText(Html.fromHtml(placeString));

            // The issuer text is split on commas: the first name goes to the main badge and the
            // next three to the extra badges, so "A,B,C,D,E" shows A, B, C and D and drops E.
            if(currentPromo.Issuer ==null){
                badge_cc.setVisibility(View.GONE);
            }else{
                if(currentPromo.Issuer.isEmpty()==false && currentPromo.Issuer.equals("null")==false){
                    String[] allIssuer = currentPromo.Issuer.split(",");

                    if(allIssuer.length==1){

                        badge_cc.setText(currentPromo.Issuer);

                        DetermineBankBadge(currentPromo.Issuer);

                    }else{
                        badge_cc.setText(allIssuer[0]);

                        for(int i =1;i<allIssuer.length;i++){
                            if(i-1<additionalCCBadge.size()) {
                                additionalCCBadge.get(i-1).setText(allIssuer[i]);
                                additionalCCBadge.get(i-1).setVisibility(View.VISIBLE);
                            }
                        }

                    }

                }else{
                    badge_cc.setVisibility(View.GONE);
                }
            }
            additionalInfo.setText(currentPromo.bankPromotion);

            // Uses a logo bitmap the brand already holds; otherwise the view is handed to the
            // promotion to fill.
            if(currentPromo.brand.brandLogo !=null){
                logoView.setImageBitmap(currentPromo.brand.brandLogo);
            }else{
                currentPromo.SetLogoView(logoView);
            }


            // Ad items get a separate background.
            if(currentPromo.IsAds ==true) {
                view.setBackgroundResource(R.drawable.element_mainlist_ads);

            }

            if(locationOn ==true){

                // Shows the distance text of the promotion's first location and hides the label
                // when it has none.
                if(currentPromo.locations.size()>0){
                    String distanceString = currentPromo.locations.get(0).DistanceText;
                    distance.setText(distanceString);
                }else{
                    distance.setVisibility(View.GONE);
                }


            }else{
                distance.setVisibility(View.GONE);
            }

            // Shows "start / end", or only the start when both strings are equal; this replaces
            // the bankPromotion text set above.
            String dateData = currentPromo.startDate+" / "+currentPromo.endDate;

            if(currentPromo.startDate.equals(currentPromo.endDate)){
                dateData=currentPromo.startDate;
            }

            additionalInfo.setText(dateData);

            //0=baru, 1=kemarin, >1=lama

            int dayInterval=Math.abs(dateComparator.CountDaysElapsed(currentPromo.CreatedDate,lastLoginDate));

            // The new badge follows the promotion's IsNew flag.
            if(currentPromo.IsNew==true){
                newBadge.setVisibility(View.VISIBLE);
            }else{
                newBadge.setVisibility(View.GONE);
            }

            // The icon and the count both toggle the like for this row's position.
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleLike(position,likeButton);
                }
            });

            likeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleLike(position,likeButton);
                }
            });

            // The icon reflects the current IsLiked value, which includes an unconfirmed toggle.
            if(currentPromo.IsLiked==true){
                //like favorite
                likeButton.setImageBitmap(likeImage_active);
            }else{
                likeButton.setImageBitmap(likeImage_inactive);
            }

            likeText.setText(String.valueOf(currentPromo.TotalLike));



        }else{
            view = new View(context);
        }

        return view;
    }

    int focused_promoIndex;
    ImageView focused_promoLikeIndicator;

    /**
     * Toggles the like state and icon immediately, before the server answers. The index and icon
     * are kept in fields so UpdateTotalLike can confirm or undo the change; each like request
     * takes them when it is created and puts them back before its answer is handled.
     */
    private void HandleLike(int index,ImageView likeButton){

        // The latest tapped row is kept in these fields; SendLikeRequest copies them when it is
        // created.
        focused_promoIndex=index;
        focused_promoLikeIndicator=likeButton;

        // Without a token, only an alert is shown: no toggle and no request; SetAlert must have
        // been called.
        if(accessToken==null || accessToken.isEmpty()==true || accessToken.equals("")==true){
            alert.DisplayAlert("You must be logged in to like this promotion","Sorry");
        }else{

            // The new state is stored first, and that flipped state is what the request sends.
            if(promos.get(index).IsLiked==true){
                promos.get(index).IsLiked=false;
                likeButton.setImageBitmap(likeImage_inactive);
                CreateLikeRequest(promos.get(index).IsLiked,promos.get(index).ID);

            }else{
                promos.get(index).IsLiked=true;
                likeButton.setImageBitmap(likeImage_active);
                CreateLikeRequest(promos.get(index).IsLiked,promos.get(index).ID);
            }

        }

    }

    /**
     * Sends a body like {"ContentType":"promo","ContentID":id,"Like":state}; subRequestObject must
     * be set before the task is created because its field initializer reads it.
     */
    private void CreateLikeRequest(boolean isLiked,int eventID){
        subRequestObject = new JSONObject();
        try {
            subRequestObject.put("ContentType","promo");
            subRequestObject.put("ContentID",eventID);
            subRequestObject.put("Like",isLiked);

            // execute uses AsyncTask's default serial executor, so like requests run one after
            // another.
            new SendLikeRequest().execute("");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void DetermineBankBadge(String bankName){
        switch(bankName){
            case "AEON":
                break;
            case "ANZ":
                break;
            case "Bank BNP":
                break;
            case "BCA":
                break;
            case "BII-Maybank":
                break;
            case "BNI":
                break;
            case "BRI":
                break;
            case "Bukopin":
                break;
            case "Citibank":
                break;
            case "CIMB":
                break;
            case "Danamon":
                break;
            case "HSBC":
                break;
            case "Mandiri":
                break;
            case "Mega":
                break;
            case "MNC Bank":
                break;
            case "OCBC NISP":
                break;
            case "Panin":
                break;
            case "Permata":
                break;
            case "Standard Chartered":
                break;
            case "UOB":
                break;
            case "Bank Sinarmas":
                break;
        }
    }

    /**
     * True only for the last index; an empty list gives size()-1 = -1, so it never matches.
     */
    private boolean EndReached(int index){
        if(index==promos.size()-1){
            return true;
        }

        return false;
    }

    /**
     * With pageIndex 1 and totalPage 3, calls request pages 2 and then 3, and after that nothing;
     * a failed page is undone in ProcessPromoString.
     */
    private void LoadMoreData(){
        if(pageIndex<totalPage){
            if(progressBar!=null){
                progressBar.setVisibility(View.VISIBLE);
            }
            isLoadingData=true;
            pageIndex++;
            CreateGetPromoRequest();
        }
    }

    /**
     * The Filter array is built in this order: a copy of the custom filter, the search filter, the
     * EndDate filter and the interest filter, each only when present.
     */
    private void CreateGetPromoRequest(){
        requestObject = new JSONObject();
        JSONArray filterArray;
        try {
            filterArray = new JSONArray();
            requestObject.put("Page",pageIndex);
            // Coordinates are sent only in "Promo" mode, the mode in which the nearby endpoint is
            // used.
            if(scrollFilter.equals("Promo")){
                requestObject.put("Latitude", pos_latitude);
                requestObject.put("Longitude", pos_longitude);
            }

            // A copy is taken, so the puts below leave the assigned custom filter array as it is
            // for the next page.
            if(customFilter !=null){
                filterArray=new JSONArray(customFilter.toString());
            }

            if(searchFilter !=null) {
                filterArray.put(searchFilter);
            }

            // ongoing alone gives "[ongoing]", expiring alone "[expiry]", both "[ongoing,expiry]";
            // with neither, no EndDate filter is added.
            if(promoFilter_ongoing||promoFilter_expiring){
                JSONObject filterObject = new JSONObject();
                filterObject.put("Property","EndDate");
                String filterOptions="";

                if(promoFilter_ongoing==true && promoFilter_expiring==false){
                    filterOptions="[ongoing]";
                }else if(promoFilter_expiring==true && promoFilter_ongoing==false){
                    filterOptions="[expiry]";
                }else if(promoFilter_ongoing==true && promoFilter_expiring==true){
                    filterOptions="[ongoing,expiry]";
                }

                filterObject.put("Value",filterOptions);
                filterArray.put(filterObject);
            }

            if(interestFilter !=null){
                filterArray.put(interestFilter);
            }

            requestObject.put("Filter",filterArray);
            // LastAccess sends the last login date the constructor read.
            requestObject.put("LastAccess",lastLoginDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The city is read again for each page, so a city change applies to the next request.
        selectedCityName =((DataStorage)context.getApplication()).selectedUserCity;

        // Runs on the thread pool executor, so page requests do not wait behind queued like
        // requests.
        new SendGetPromoRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");

    }

    /**
     * The URL is stored without the base prefix, and in "Promo" mode it is not used at all.
     */
    public void AssignCustomFilter(JSONArray filter, String url){
        customFilter=filter;
        accessURL =url;
    }

    /**
     * An empty string means the fetch failed (error status, exception or no body); otherwise the
     * text is parsed as {"Data":[...]}.
     */
    private void ProcessPromoString(String promoData){

        if(promoData.isEmpty()==true){
            // Lowering pageIndex lets RetryConnection, through LoadMoreData, request the same page
            // again.
            pageIndex--;
            HandleConnectionOffMessage();
            if(progressBar!=null)progressBar.setVisibility(View.GONE);
            if(retryButton!=null)retryButton.setVisibility(View.VISIBLE);
            isLoadingData=false;
            connectionOff=true;
        }else{
            isLoadingData=true;
            connectionOff=false;
            if(retryButton!=null)retryButton.setVisibility(View.GONE);
            try {
                JSONObject mainObject = new JSONObject(promoData);

                // A null Data ends processing with the list unchanged and only the progress bar
                // hidden.
                if(mainObject.isNull("Data")==true){
                    if(progressBar!=null)progressBar.setVisibility(View.GONE);
                    return;
                }

                JSONArray eventArray = mainObject.getJSONArray("Data");

                // Each item is stored as raw JSON in promoString and parsed into a new Promotion
                // for promos.
                for(int i =0;i<eventArray.length();i++){
                    String currentEventString = eventArray.getString(i);
                    promoString.add(currentEventString);
                    Promotion newPromo = new Promotion(true);
                    newPromo.ExtractData(currentEventString);

                    if(customPlaceName.isEmpty()==false){
                        newPromo.place= customPlaceName;
                    }
                    promos.add(newPromo);
                }

                // The list is redrawn before isLoadingData is cleared.
                this.notifyDataSetChanged();
                isLoadingData=false;
                if(progressBar!=null)progressBar.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a new dialog only when none exists or the last one is no longer showing, so repeated
     * failures show one dialog; its OK button only closes it.
     */
    private void HandleConnectionOffMessage(){

        if(popup==null){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setMessage("Please check your internet connection").setTitle("Sorry");
            builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int idx) {
                }
            });
            popup = builder.create();
            popup.show();
        }else{
            if(popup.isShowing()==false){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage("Please check your internet connection").setTitle("Sorry");
                builder.setNegativeButton(R.string.value_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                    }
                });
                popup = builder.create();
                popup.show();
            }
        }
    }

    /**
     * Requires AssignRetryButton to have been called; LoadMoreData raises the lowered pageIndex
     * again, so the failed page is requested once more.
     */
    public void RetryConnection(){
        retryButton.setVisibility(View.GONE);
        LoadMoreData();
    }

    /**
     * Sends the page request built in requestObject and returns the body, or an empty string when
     * no 200 response was read.
     */
    private class SendGetPromoRequest extends AsyncTask<String, Void, String> {

        String serverResponse="";
        HttpURLConnection httpURLConnection;

        @Override
        protected String doInBackground(String... params) {

            StringBuilder sb = new StringBuilder();
            serverResponseCode =-1;

            URL url;
            try {

                // The endpoint is chosen when the task runs, from the current scroll mode.
                if(scrollFilter.equals("Promo")){
                    url = new URL(url_nearby);
                }else{
                    url = new URL(accessURL);
                }

                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                // Both timeouts are in milliseconds, so 100 seconds each.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                // The bearer header is sent only when a token exists, so guests can still load
                // pages.
                if(accessToken != null && accessToken.isEmpty()==false){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }

                // The City header is sent only for a non-empty selected city.
                if(selectedCityName.isEmpty()==false){
                    httpURLConnection.setRequestProperty("City", selectedCityName);
                }

                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();

                serverResponseCode =HttpResult;

                // Only a 200 reply is read; any other status leaves the result empty, which
                // ProcessPromoString treats as a lost connection.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with newlines, which does not affect the JSON parsing
                        // that follows.
                        sb.append(line + "\n");
                    }

                    br.close();

                    serverResponse=""+sb.toString();

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A 503 shows a maintenance alert, and the reply is not passed to ProcessPromoString.
            if(serverResponseCode ==503){
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience","Sorry");
            }else{
                ProcessPromoString(result);
            }

        }
    }

    /**
     * Posts one like or unlike and passes the reply to UpdateTotalLike for the row that was
     * tapped.
     */
    private class SendLikeRequest extends AsyncTask<String, Void, String> {

        String serverResponse="";
        // Taken when the tap creates the task, so a later tap cannot change what this one sends
        // or which row its answer updates.
        String likeRequest=subRequestObject.toString();
        int likedIndex=focused_promoIndex;
        ImageView likedIndicator=focused_promoLikeIndicator;

        @Override
        protected String doInBackground(String... params) {

            StringBuilder sb = new StringBuilder();
            // Shares serverResponseCode with the page task; -1 stays if the connection fails
            // before a status arrives.
            serverResponseCode =-1;

            URL url;
            try {
                url = new URL(url_like);


                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setDoOutput(true);

                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                if(accessToken != null && accessToken.isEmpty()==false){
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }


                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(likeRequest);
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();

                serverResponseCode =HttpResult;

                // Non-200 replies leave the result empty, so UpdateTotalLike fails to parse it and
                // undoes the toggle.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On 503 only the alert is shown, and the toggled icon and IsLiked value remain.
            if(serverResponseCode ==503){
                alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience","Sorry");
            }else{
                focused_promoIndex=likedIndex;
                focused_promoLikeIndicator=likedIndicator;
                UpdateTotalLike(result);
            }

        }
    }

    /**
     * A reply like {"Status":true,"Data":{"TotalLike":n,"Like":b}} replaces the local count and
     * state; Status false or text that cannot be parsed flips IsLiked back, undoing HandleLike.
     */
    private void UpdateTotalLike(String response){
        try {
            JSONObject mainObject = new JSONObject(response);


            boolean status = mainObject.getBoolean("Status");
            if(status==true){
                JSONObject dataObject = mainObject.getJSONObject("Data");
                // The server's values take over, so a toggle made while offline is corrected here.
                promos.get(focused_promoIndex).TotalLike = dataObject.getInt("TotalLike");
                promos.get(focused_promoIndex).IsLiked=dataObject.getBoolean("Like");
                if(promos.get(focused_promoIndex).IsLiked==true){
                    focused_promoLikeIndicator.setImageBitmap(likeImage_active);
                }else{
                    focused_promoLikeIndicator.setImageBitmap(likeImage_inactive);
                }

                // Redrawing shows the new count, which this method does not set on the text view
                // itself.
                this.notifyDataSetChanged();
            }else{

                // revert ui the like status
                promos.get(focused_promoIndex).IsLiked=!promos.get(focused_promoIndex).IsLiked;
                if(promos.get(focused_promoIndex).IsLiked==true){
                    focused_promoLikeIndicator.setImageBitmap(likeImage_active);
                }else{
                    focused_promoLikeIndicator.setImageBitmap(likeImage_inactive);
                }

                alert.DisplayAlert("Unable to fulfill your request, please try again later","Sorry");
            }

        } catch (JSONException e) {
            // revert ui the like status
            e.printStackTrace();
            // An empty or malformed reply reaches this branch and reverts the toggle in the same
            // way.
            promos.get(focused_promoIndex).IsLiked=!promos.get(focused_promoIndex).IsLiked;
            if(promos.get(focused_promoIndex).IsLiked==true){
                focused_promoLikeIndicator.setImageBitmap(likeImage_active);
            }else{
                focused_promoLikeIndicator.setImageBitmap(likeImage_inactive);
            }

            alert.DisplayAlert("Unable to fulfill your request, please try again later","Sorry");
        }
    }

    /**
     * Sets state and count on every promotion with the given ID, including duplicates, without a
     * network call, and then redraws.
     */
    public void UpdateLikeStatus(int selectedID, boolean selectedStatus, int selectedLikeCount){
        for(int i = 0; i< promos.size(); i++){
            if(selectedID == promos.get(i).ID){
                promos.get(i).IsLiked=selectedStatus;
                promos.get(i).TotalLike=selectedLikeCount;
            }
        }

        this.notifyDataSetChanged();
    }

    /**
     * Clears each promotion's image list before the shared list itself is emptied.
     */
    public void ClearData(){
        for(int i =0;i<promos.size();i++){
            promos.get(i).images.clear();
        }
        promos.clear();
    }
}

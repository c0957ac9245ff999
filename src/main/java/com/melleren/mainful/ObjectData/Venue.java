/*
 * Models a venue parsed from a JSON string, with its images, events and promotions, and fetches
 * its available parking count once. The logo view can be given before or after ExtractData:
 * SetLogoView walks the images already parsed, and ExtractData passes the stored view to each main
 * image as it parses. CreateGetAvailableSpotRequest starts a background request whose result is
 * written to AvailableParking and the given views on the main thread. The dummy methods fill
 * fields and child lists for placeholder screens.
 */
package com.melleren.mainful.ObjectData;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleren.mainful.CustomUtilities.NetworkConnection;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Venue {
    /**
     * AvailableParking stays -1 until a count arrives, and the request guard uses -1 to mean no
     * count is known.
     */
    public int ID,
            AvailableParking = -1,
            eventCounter,
            promoCounter;

    public double Latitude,
            Longitude,
            distance;

    public String VenueName,
            City,
            State,
            Country,
            Address1,
            Address2,
            DistanceText,
            DirectionInfoUrl,
            Phone,
            Weblink,
            Email,
            CategoryName,
            Tag,
            openTime,
            closingTime,
            Description;

    public boolean IsAd,
            IsAds,
            IsLiked,
            Publish,
            HasParking;
    public int TotalLike;

    public ArrayList<Event> events = new ArrayList<>();
    public ArrayList<Promotion> promos = new ArrayList<>();
    public ArrayList<PlacesImageData> images = new ArrayList<>();

    public boolean ImageIsSet = false;

    private ImageView logoView;

    private TextView view_AvailableSpot;
    private ImageView spotIndicator_Icon;

    private String accessToken,
            phoneSpec;

    private String url_GetAvailableSpot = "api/parkingspace/GetAvailableSpace/",
            usedURL;

    /**
     * True while a request runs and left true after a success, so together with AvailableParking
     * it limits a venue to one successful request.
     */
    private boolean requestInProcess = false;

    /**
     * Every image marked IsMain is handed the view; before ExtractData the list is empty and only
     * the stored field matters.
     */
    public void SetLogoView(ImageView logoView){
        this.logoView = logoView;

        if (images != null){
            for (int i = 0; i < images.size(); i++){
                if (images.get(i).IsMain){
                    images.get(i).SetLogoView(logoView);
                }
            }
        }
    }

    public void ExtractData(String dataString){
        // A null or empty string leaves the venue unchanged without parsing.
        if (dataString != null && !dataString.isEmpty()) {

            try{
                JSONObject dataObject = new JSONObject(dataString);

                ID = dataObject.getInt("ID");
                VenueName = dataObject.getString("PlaceName");
                eventCounter = dataObject.getInt("TotalEventRows");
                promoCounter = dataObject.getInt("TotalPromoRows");
                City = dataObject.getString("City");
                State = dataObject.getString("State");
                Country = dataObject.getString("Country");
                Latitude = dataObject.getDouble("Latitude");
                Longitude = dataObject.getDouble("Longitude");
                IsAd = dataObject.getBoolean("IsAd");
                Address1 = dataObject.getString("Address1");
                Address2 = dataObject.getString("Address2");
                distance = dataObject.getDouble("Distance");
                DistanceText = dataObject.getString("DistanceText");
                TotalLike = dataObject.getInt("TotalLike");
                IsLiked= dataObject.getBoolean("IsLike");
                HasParking = dataObject.getBoolean("HasParking");
                DirectionInfoUrl = dataObject.getString("DirectionInfoUrl");
                Publish = dataObject.getBoolean("Publish");

                // Category is a nested object read in place, unlike the children parsed from JSON
                // strings.
                JSONObject categoryObject = dataObject.getJSONObject("Category");
                CategoryName = categoryObject.getString("CategoryName");
                Tag = categoryObject.getString("Tag");

                // Images is optional: isNull is true for a missing key or a JSON null, and both
                // skip the loop.
                if (!dataObject.isNull("Images")) {
                    JSONArray imagesArray = dataObject.getJSONArray("Images");
                    for (int i = 0; i < imagesArray.length(); i++) {
                        String currentImageString = imagesArray.getString(i);
                        PlacesImageData image = new PlacesImageData();
                        image.ExtractData(currentImageString);

                        if (image.IsMain) {
                            image.SetLogoView(logoView);
                        }

                        images.add(image);
                    }
                }

                // These keys come after the images, so a parse error earlier leaves the contact
                // fields and Description unset.
                Phone = dataObject.getString("Phone");
                Weblink = dataObject.getString("Weblink");
                Email = dataObject.getString("Email");
                Description = dataObject.getString("Description");
            }
            catch (JSONException jsonEx){
                jsonEx.printStackTrace();
            }
        }
    }

    public void GenerateDummyData(int generateTime){
        Random randomizer = new Random();

        VenueName = "This venue is called " + generateTime;

        // Random counts from 0 to 665; GenerateDummyEvents and GenerateDummyPromo overwrite them
        // with their list sizes.
        eventCounter = randomizer.nextInt(666);
        promoCounter = randomizer.nextInt(666);

        openTime = "10.00";
        closingTime = "22.00";

        // Gives a 7-digit number from 1000000 to 1999998.
        Phone = Integer.toString(randomizer.nextInt(999999) + 1000000);
        Weblink = "http://www.google.com";
        Email = randomizer.nextInt(999) + "@" + randomizer.nextInt(999) + ".com";

        // A distance in the range [0, 10).
        distance = randomizer.nextFloat() * 10;
    }

    /**
     * Each dummy event is built with the flag true and takes this venue's name as its place, so
     * GenerateDummyData should run first for a non-null name.
     */
    public void GenerateDummyEvents(int amount){
        for (int i = 0; i < amount; i++){
            Event newEvent = new Event(true);
            newEvent.CreateDummyData(i);
            newEvent.place = VenueName;

            events.add(newEvent);
        }

        eventCounter = amount;
    }

    /**
     * Promotions are built with onList true and take this venue's name, so GenerateDummyData
     * should run first for a non-null place.
     */
    public void GenerateDummyPromo(int amount){
        for (int i = 0; i < amount; i++){
            Promotion newPromo = new Promotion(true);
            newPromo.CreateDummyData(i);
            newPromo.place = VenueName;

            promos.add(newPromo);
        }

        promoCounter = amount;
    }

    public void CreateGetAvailableSpotRequest(String serverUrl, int gps, String accessToken, String phoneSpec, TextView view_AvailableSpot, ImageView spotIndicator_Icon){
        // Does nothing while a request is running or once a count is known, so repeated binds of
        // the same venue send one request. The URL is serverUrl followed by the path and gps, e.g.
        // gps 5 ends it in GetAvailableSpace/5, so serverUrl needs its trailing slash.
        if (!requestInProcess && AvailableParking == -1){
            usedURL = serverUrl + url_GetAvailableSpot + gps;
            this.accessToken = accessToken;
            this.phoneSpec = phoneSpec;
            // Set before the task starts, so a second call made before it finishes is ignored.
            this.requestInProcess = true;
            this.view_AvailableSpot = view_AvailableSpot;
            this.spotIndicator_Icon = spotIndicator_Icon;
            new SendGetAvailableSpotRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
    }

    private class SendGetAvailableSpotRequest extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread; the token and phone string come from fields set before
            // execute.
            NetworkConnection networkConnection = new NetworkConnection(accessToken, phoneSpec);
            return networkConnection.SendGetRequest(usedURL, "");
        }

        @Override
        protected void onPostExecute(String postResult) {
            super.onPostExecute(postResult);
            // An empty, null or "null" reply, or one without a count, resets requestInProcess so a
            // later call can retry.
            if (postResult != null && !postResult.isEmpty() && !postResult.equals("null")){
                try{
                    JSONObject resultObject = new JSONObject(postResult);
                    // Reads the count from the Data key; the views are touched only after a count
                    // is parsed, so on failure they stay as they were.
                    AvailableParking = resultObject.getInt("Data");

                    view_AvailableSpot.setText(Integer.toString(AvailableParking));
                    view_AvailableSpot.setVisibility(View.VISIBLE);
                    spotIndicator_Icon.setVisibility(View.VISIBLE);
                }
                catch (JSONException jsonEx){
                    jsonEx.printStackTrace();
                    requestInProcess = false;
                }
            }
            else{
                requestInProcess = false;
            }
        }
    }
}

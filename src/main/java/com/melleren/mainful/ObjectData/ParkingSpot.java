/*
 * Parses a parking spot record from a JSON string and, on request, passes its place image JSON to
 * a PlacesImageData, which downloads a thumbnail into a given ImageView. The place image JSON is
 * kept as raw text during ExtractData, so PlaceImageData must be called after it. Before that the
 * text is null, and PlacesImageData.ExtractData returns at once on null. CreateDummyData fills
 * only some of the fields, with random values.
 */
package com.melleren.mainful.ObjectData;

import android.widget.ImageView;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingSpot {
    public int ID;
    public String Floor, Spot, CreatedDate, ModifiedDate, PlaceName, AvailabilityStatus, Address1
            ,OperationalHour, Facilities, Category;
    private String placeImageString;
    public boolean IsVIP, IsAvailable, IsActive, IsLock, IsCheckedIn;
    /**
     * ServiceFee is read from the JSON key "Price"; Floor_int is not set anywhere in this class.
     */
    public int ContributorID,ServiceFee, Floor_int;

    public double Latitude, Longitude;

    private PlacesImageData placesImageData;

    /**
     * Each call creates a new PlacesImageData and starts another download, replacing the previous
     * instance.
     */
    public void PlaceImageData(ImageView view_ImageSpace){
        placesImageData = new PlacesImageData();
        placesImageData.ExtractData(placeImageString);
        // The view is registered after parsing: if the thumbnail has already finished downloading
        // it is painted at once, and otherwise onPostExecute paints it.
        placesImageData.SetLogoView(view_ImageSpace);

    }

    public void ExtractData(String response){
        JSONObject localObject;

        try {
            localObject = new JSONObject(response);
            ID = localObject.getInt("ID");
            Floor = localObject.getString("Floor");
            Spot = localObject.getString("Spot");
            IsActive = localObject.getBoolean("IsActive");
            IsVIP = localObject.getBoolean("IsVIP");
            ServiceFee = localObject.getInt("Price");
            CreatedDate = localObject.getString("CreatedDate");
            ModifiedDate = localObject.getString("ModifiedDate");
            ContributorID = localObject.getInt("ContributorID");
            IsAvailable = localObject.getBoolean("IsAvailable");
            PlaceName = localObject.getString("PlaceName");
            Address1 = localObject.getString("Address1");
            AvailabilityStatus = localObject.getString("AvailabilityStatus");
            Latitude = localObject.getDouble("Latitude");
            Longitude = localObject.getDouble("Longitude");
            IsLock = localObject.getBoolean("IsLock");
            IsCheckedIn = localObject.getBoolean("IsCheckedIn");
            Category = localObject.getString("Category");
            OperationalHour = localObject.getString("OperationalHour");
            Facilities = localObject.getString("Facilities");
            // PlacesImage is read as a string; when it holds a nested object, getString returns
            // that object's JSON text, which PlacesImageData parses again.
            placeImageString = localObject.getString("PlacesImage");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void CreateDummyData(){
        Random r = new Random();
        // nextInt(n) returns 0 to n-1, so Floor ranges from "0F" to "8F", Spot from "A0" to "A8",
        // and ServiceFee from 10000 to 19999.
        ID = r.nextInt(999);
        Floor = r.nextInt(9) + "F";
        Spot = "A" + r.nextInt(9);
        IsVIP = r.nextBoolean();
        ServiceFee = 10000 + r.nextInt(10000);
        CreatedDate = "";
        ModifiedDate = "";
        ContributorID = r.nextInt(100);
        IsAvailable = r.nextBoolean();
        PlaceName = "SomeVenue#" + r.nextInt(10);
        Address1 = "What kind of random number will we get? " + r.nextInt(100);

    }

}

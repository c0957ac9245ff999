/*
 * Holds one place record parsed from a JSON string, then measures the straight-line distance from
 * it to a given user location. ExtractDataFromJSON must run before CalculateDistance, because the
 * distance uses the parsed Latitude and Longitude, which are otherwise 0.0. Distance and
 * DistanceText come from the JSON, while distanceInMeter and distanceInKM are computed on the
 * device, so the two sets of values can differ.
 */
package com.melleren.mainful.ObjectData;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {
    public int ID, ParentID, Priority;
    public String PlaceName, PlaceNote, Address1,Address2, City, State, Country, ZipPostal, Description;
    public double Latitude, Longitude, Distance;
    public boolean IsVenue;

    public String DistanceText;

    public float distanceInMeter, distanceInKM;

    Location location;

    /**
     * Fields are assigned in the order shown, and a missing key or wrong type throws at that key.
     * Fields assigned before it keep their new values, fields after it keep their old ones, and
     * the exception is only printed.
     */
    public void ExtractDataFromJSON(String objectString){
        JSONObject localObject;
        try {
            localObject = new JSONObject(objectString);

            ID = localObject.getInt("ID");
            PlaceName = localObject.getString("PlaceName");
            Description = localObject.getString("Description");
            PlaceNote = localObject.getString("PlaceNote");
            ParentID = localObject.getInt("ParentID");
            IsVenue = localObject.getBoolean("IsVenue");
            Address1 = localObject.getString("Address1");
            Address2 = localObject.getString("Address2");
            City = localObject.getString("City");
            State = localObject.getString("State");
            Country = localObject.getString("Country");
            ZipPostal = localObject.getString("ZipPostal");
            Latitude = localObject.getDouble("Latitude");
            Longitude = localObject.getDouble("Longitude");
            Priority = localObject.getInt("Priority");
            Distance = localObject.getDouble("Distance");
            DistanceText = localObject.getString("DistanceText");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void CalculateDistance(Location userLoc){
        // PlaceName serves only as the Location provider label; the distance uses the coordinates
        // alone.
        location = new Location(PlaceName);
        location.setLatitude(Latitude);
        location.setLongitude(Longitude);
        // distanceTo returns meters as a float; for example, 2500 meters gives a distanceInKM of
        // 2.5.
        distanceInMeter = location.distanceTo(userLoc);
        distanceInKM = distanceInMeter/1000;
    }

}

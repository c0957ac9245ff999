/*
 * Reads a spot's id, user id and place name from a parsed JSON object; a missing key stops at that
 * key and is only printed.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class UnratedSpot {
    public int ID,
            UserID;
    public String PlaceName;

    public void ExtractData(JSONObject dataObject){
        try{
            ID = dataObject.getInt("ID");
            UserID = dataObject.getInt("UserID");
            PlaceName = dataObject.getString("PlaceName");
        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
}

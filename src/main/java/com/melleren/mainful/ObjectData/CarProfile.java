/*
 * Holds a user's car record parsed from JSON, or placeholder text from CreateDummyData.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class CarProfile {

    public int ID;
    public String PlateNumber;
    public String CarModel;
    public String Description;
    public int UserProfileID;

    /**
     * Takes an already parsed JSONObject; a missing key is only logged and stops parsing there, so
     * the Description field comes from the AdditionalInfo key only when every earlier key is
     * present.
     */
    public void ExtractData(JSONObject data) {
        try {
            ID = data.getInt("ID");
            PlateNumber = data.getString("PlateNumber");
            CarModel = data.getString("CarModel");
            Description = data.getString("AdditionalInfo");
            UserProfileID = data.getInt("UserProfileID");
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void CreateDummyData() {
        PlateNumber = "W 0000 OY";
        CarModel = "Expensive Car";
        Description = "Kredit belum lunas";
    }
}

/*
 * Holds an event category parsed from a JSON string, including logo URLs at three sizes and a
 * Checked flag read from the data.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCategory {

    public int ID;
    public String CategoryName;
    public String Description;
    public String LogoUrl;
    public String Logo100x100;
    public String Logo125x125;
    public String Logo250x250;
    public boolean Checked;

    /**
     * Keys are read in order and a JSONException is only logged, so a missing Checked key leaves
     * Checked at its prior value while the other fields are set.
     */
    public void ExtractData(String dataString) {

        try {
            JSONObject dataObject = new JSONObject(dataString);

            ID = dataObject.getInt("ID");
            CategoryName = dataObject.getString("CategoryName");
            Description = dataObject.getString("Description");
            LogoUrl = dataObject.getString("LogoUrl");
            Logo100x100 = dataObject.getString("Logo100x100");
            Logo125x125 = dataObject.getString("Logo125x125");
            Logo250x250 = dataObject.getString("Logo250x250");
            Checked = dataObject.getBoolean("Checked");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}

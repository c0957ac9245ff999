/*
 * Holds a category's ID, name, description and logo URL parsed from a JSON string; a missing or
 * wrongly typed key is only logged and leaves the fields after it unchanged.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryData {

    public int ID;
    public String CategoryName;
    public String Description;
    public String LogoUrl;

    public void ExtractData(String dataString) {

        try {
            JSONObject dataObject = new JSONObject(dataString);

            ID = dataObject.getInt("ID");
            CategoryName = dataObject.getString("CategoryName");
            Description = dataObject.getString("Description");
            LogoUrl = dataObject.getString("LogoUrl");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}

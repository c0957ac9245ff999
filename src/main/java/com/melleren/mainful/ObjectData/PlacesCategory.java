/*
 * Parses a places category from a JSON string into public fields.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesCategory {
    public int ID;
    public String ModifiedDate, CategoryName, Description, Logo, Tag;
    public boolean IsPremium;

    /**
     * Parsing stops at the first missing or mistyped key, and the exception is only printed; Logo
     * is kept as text and nothing here loads it.
     */
    public void ExtractData(String jsonStringInput){
        try {
            JSONObject localObject = new JSONObject(jsonStringInput);
            ID = localObject.getInt("ID");
            CategoryName = localObject.getString("CategoryName");
            Description = localObject.getString("Description");
            Logo = localObject.getString("Logo");
            ModifiedDate = localObject.getString("ModifiedDate");
            Tag = localObject.getString("Tag");
            IsPremium = localObject.getBoolean("IsPremium");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

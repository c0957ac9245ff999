/*
 * Parses a promo category, with logo URLs at three sizes and a Checked flag, from a JSON string
 * into public fields.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoCategory {
    public int ID;
    public String CategoryName,Description,LogoUrl,Logo100x100,Logo125x125
            ,Logo250x250;
    public boolean Checked;

    public void ExtractData(String jsonString){
        try {
            JSONObject localObject = new JSONObject(jsonString);

            ID = localObject.getInt("ID");
            CategoryName = localObject.getString("CategoryName");
            Description = localObject.getString("Description");
            LogoUrl = localObject.getString("LogoUrl");
            Logo100x100 = localObject.getString("Logo100x100");
            Logo125x125 = localObject.getString("Logo125x125");
            Logo250x250 = localObject.getString("Logo250x250");
            // Checked is read last, so a missing earlier key leaves it at its old value, which is
            // false on a new object; the exception is only printed.
            Checked = localObject.getBoolean("Checked");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

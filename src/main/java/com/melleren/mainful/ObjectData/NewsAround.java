/*
 * Parses a news item's title, description and URL from a JSON string into public fields.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsAround {
    public String Title, Description, Url;

    /**
     * A missing key stops parsing at that key: earlier fields stay set, later ones keep their old
     * values, and the exception is only printed.
     */
    public void ExtractData(String dataString) {
        JSONObject dataObject;
        try {
            dataObject = new JSONObject(dataString);
            Title = dataObject.getString("Title");
            Description = dataObject.getString("Description");
            Url = dataObject.getString("Url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

/*
 * Holds one user account record and fills its public fields from a JSON object string in
 * ExtractData; nothing else reads or writes them here.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    public int ID;
    public String Name;
    public String Gender;
    public String Birthdate;
    public String Age;
    public String Email;
    public String Phone;
    public String ShareCode;
    public boolean ShareCodeActive;

    /**
     * Reads keys in field order; a missing or wrongly typed key throws JSONException, which is
     * only logged, so fields before it hold new values and the rest keep their old ones.
     */
    public void ExtractData(String dataString) {
        try {
            JSONObject dataObject = new JSONObject(dataString);

            ID = dataObject.getInt("ID");
            Name = dataObject.getString("Name");
            Gender = dataObject.getString("Gender");
            Birthdate = dataObject.getString("Birthdate");
            Age = dataObject.getString("Age");
            Email = dataObject.getString("Email");
            Phone = dataObject.getString("Phone");
            ShareCode = dataObject.getString("ShareCode");
            ShareCodeActive = dataObject.getBoolean("ShareCodeActive");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}

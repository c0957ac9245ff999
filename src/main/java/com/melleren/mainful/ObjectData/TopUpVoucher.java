/*
 * Parses one top-up voucher from a JSON string into public fields.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class TopUpVoucher {
    public int ID;
    public String Title;
    public int Value;
    public boolean IsActive;
    public String CreatedDate;
    public String ModifiedDate;

    /**
     * Invalid JSON or a missing key is only printed, leaving the fields from that key on at their
     * defaults or previous values.
     */
    public void ExtractData(String dataString){
        try{
            JSONObject dataObject = new JSONObject(dataString);

            ID = dataObject.getInt("ID");
            Title = dataObject.getString("Title");
            Value = dataObject.getInt("Value");
            IsActive = dataObject.getBoolean("IsActive");
            CreatedDate = dataObject.getString("CreatedDate");
            ModifiedDate = dataObject.getString("ModifiedDate");
        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
}

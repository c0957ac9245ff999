/*
 * Holds one parking rental record read from an already parsed JSON object, with ids and price as
 * ints and times, dates, notes and car details kept as the server's strings.
 */
package com.melleren.mainful.ObjectData;

import org.json.JSONException;
import org.json.JSONObject;

public class RentInfo {
    /**
     * All default to 0 until ExtractData reaches them, so a zero ID can mean the record was never
     * parsed.
     */
    public int ID,
               ParkingSpaceID,
               HourlyRate,
               UserID,
               Price,
               CarID;

    /**
     * These default to null; getString turns a JSON null into the text "null" rather than a Java
     * null.
     */
    public String Floor,
                  Spot,
                  RentDate,
                  StartTime,
                  CarNumber,
                  CarPhoto,
                  CreatedDate,
                  ElapsedTime,
                  ReservedTime,
                  ExcessTime,
                  BookingDateTime,
                  ModifiedDate,
                  BookingNote,
                  CheckInTime,
                  EndTime,
                  CheckOutTime,
                  VoidNote,
                  PricingType,
                  CheckInDate,
                  CheckOutDate,
                  BookingCode;

    public boolean IsVoid;

    /**
     * Keys are read in the order below, so a missing or mistyped key stops at that key and every
     * field after it keeps its previous value; the exception is only printed and no error reaches
     * the caller. Every key, including the note and photo fields, is required by these get calls.
     */
    public void ExtractData(JSONObject responseObject){
        try{
            ID = responseObject.getInt("ID");
            ParkingSpaceID = responseObject.getInt("ParkingSpaceID");
            Floor = responseObject.getString("Floor");
            Spot = responseObject.getString("Spot");
            UserID = responseObject.getInt("UserID");
            RentDate = responseObject.getString("RentDate");
            StartTime = responseObject.getString("StartTime");
            CheckInTime = responseObject.getString("CheckInTime");
            EndTime = responseObject.getString("EndTime");
            CheckOutTime = responseObject.getString("CheckOutTime");
            Price = responseObject.getInt("Price");
            IsVoid = responseObject.getBoolean("IsVoid");
            VoidNote = responseObject.getString("VoidNote");
            CarNumber = responseObject.getString("CarNumber");
            CarPhoto = responseObject.getString("CarPhoto");
            CreatedDate = responseObject.getString("CreatedDate");
            ElapsedTime = responseObject.getString("ElapsedTime");
            ReservedTime = responseObject.getString("ReservedTime");
            ExcessTime = responseObject.getString("ExcessTime");
            BookingDateTime = responseObject.getString("BookingDateTime");
            ModifiedDate = responseObject.getString("ModifiedDate");
            BookingNote = responseObject.getString("BookingNote");
            CarID = responseObject.getInt("CarID");
            PricingType = responseObject.getString("PricingType");
            HourlyRate = responseObject.getInt("HourlyRate");
            CheckOutDate = responseObject.getString("CheckOutDate");
            CheckInDate =  responseObject.getString("CheckInDate");
        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }
}

/*
 * Parses one parking order JSON object into fields and builds display strings for the booking time
 * and check-in time. It takes the floor and spot from a nested SpotDetailInfo object when one is
 * present, and from the top level otherwise. A CarProfile and a list of CarImageData are built
 * from the same object. Parsing stops at the first missing key or wrong type, and fields after
 * that point keep their old values.
 */
package com.melleren.mainful.ObjectData;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkingOrder {

    /**
     * Floor_Displayed, Spot, displayedTime and displayedCheckInTime are filled by ExtractData from
     * derived or fallback values, not read directly under their own keys.
     */
    public String
            PlaceName,
            Floor_Displayed,
            Spot,
            displayedTime,
            displayedCheckInTime;

    public int
            ID,
            ParkingSpaceID,
            UserID,
            TransactionID,
            Floor,
            Price;

    public String
            RentDate,
            StartTime,
            CheckInTime,
            EndTime,
            CheckOutTime,
            CarNumber,
            CarPhoto,
            CreatedDate,
            BookingDateTime,
            ModifiedDate,
            BookingCode,
            BookingNote,
            PricingType,
                    CheckedInTime,
            CheckedOutTime,
            CheckedInDate,
            CheckedOutDate,
            VoidNote,
            CheckInDate,
            ElapsedTime;

    public String PlaceDetailName;

    public boolean
            IsVoid,
            IsCheckedIn,
            IsCheckedOut;

    /**
     * Photos are appended and the list is never cleared, so calling ExtractData twice on one
     * instance lists each photo twice.
     */
    public ArrayList<CarImageData> carPhotos = new ArrayList<>();
    public CarProfile carProfile;

    public ParkingOrder(){}

    public void ExtractData(JSONObject localObject){
        try {
            ID = localObject.getInt("ID");
            ParkingSpaceID = localObject.getInt("ParkingSpaceID");
            UserID = localObject.getInt("UserID");
            RentDate = localObject.getString("RentDate");
            StartTime = localObject.getString("StartTime");
            CheckInTime = localObject.getString("CheckInTime");
            EndTime = localObject.getString("EndTime");
            CheckOutTime = localObject.getString("CheckOutTime");
            Price = localObject.getInt("Price");
            IsVoid = localObject.getBoolean("IsVoid");
            VoidNote = localObject.getString("VoidNote");
            CarNumber = localObject.getString("CarNumber");
            CarPhoto = localObject.getString("CarPhoto");
            CreatedDate = localObject.getString("CreatedDate");
            BookingDateTime = localObject.getString("BookingDateTime");
            ModifiedDate = localObject.getString("ModifiedDate");
            BookingCode = localObject.getString("BookingCode");
            BookingNote = localObject.getString("BookingNote");
            PricingType = localObject.getString("PricingType");
            TransactionID = localObject.getInt("TransactionID");
            CheckedInDate = localObject.getString("CheckedInDate");
            CheckedOutDate = localObject.getString("CheckedOutDate");
            CheckedInTime = localObject.getString("CheckedInTime");
            CheckedOutTime = localObject.getString("CheckedOutTime");
            IsCheckedIn = localObject.getBoolean("IsCheckedIn");
            IsCheckedOut = localObject.getBoolean("IsCheckedOut");
            CheckInDate = localObject.getString("CheckInDate");
            // CheckInTime is read a second time under the same key, so its value does not change.
            // The split below expects BookingDateTime to hold a date, a space and then a time:
            // "2016-07-05 14:30:00" splits into the date, 14, 30 and 00, which gives a
            // displayedTime of "14.30". Input with no space or colon makes index 1 out of bounds,
            // and that ArrayIndexOutOfBoundsException is not a JSONException, so it leaves this
            // method.
            CheckInTime = localObject.getString("CheckInTime");

            //Split BookingDateTime on spaces and colons
            String[] splittedDateTime = BookingDateTime.split(" |:");

            //Using the splitted string above, write the booking time in 00.00 format to displayedTime
            displayedTime = splittedDateTime[1] + "." + splittedDateTime[2];

            //Likewise, for CheckInTime in case where it may be null.
            if(!(CheckInTime == null || CheckInTime.isEmpty() || CheckInTime.equals("null"))){
                // For example, "08:15:00" gives a displayedCheckInTime of "08.15"; a null, empty
                // or literal "null" value gives "".
                String[] splittedCheckInTime = CheckInTime.split(":");
                displayedCheckInTime = splittedCheckInTime[0] + "." + splittedCheckInTime[1];
            }else{
                displayedCheckInTime = "";
            }

            ElapsedTime = localObject.getString("ElapsedTime");
            PlaceName = localObject.getString("PlaceName");

            // isNull is true both when the key is missing and when it holds JSON null; in either
            // case the top-level Floor and Spot are read instead.
            if(!localObject.isNull("SpotDetailInfo")){
                JSONObject spotObject = localObject.getJSONObject("SpotDetailInfo");
                Floor_Displayed = spotObject.getString("Floor");
                Spot = spotObject.getString("Spot");
            }else{
                Floor_Displayed = localObject.getString("Floor");
                Spot = localObject.getString("Spot");
            }

            // A missing or null CarProfile leaves carProfile null, so callers must check for null
            // before using it.
            if(localObject.isNull("CarProfile")){
                carProfile = null;
            }else{
                carProfile = new CarProfile();
                carProfile.ExtractData(localObject.getJSONObject("CarProfile"));
            }

            // When PlaceDetailInfo is absent, PlaceDetailName keeps its old value, which is null
            // on a new object.
            if(!localObject.isNull("PlaceDetailInfo")){
                PlaceDetailName = localObject.getJSONObject("PlaceDetailInfo").getString("PlaceName");
            }


            // getJSONArray throws if CarPhotos is missing; any photos parsed before a failure stay
            // in the list.
            JSONArray carPhotoArray = localObject.getJSONArray("CarPhotos");

            for(int i = 0 ;i<carPhotoArray.length();i++){
                CarImageData carImageData = new CarImageData();
                carImageData.ExtractData(carPhotoArray.getJSONObject(i));
                carPhotos.add(carImageData);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void CreateDummyData(){
        new Random();
    }
}

/*
 * Parses one transaction JSON object and formats its creation date and time into display text. The
 * amount is taken from Credit or from Debt depending on the category, and car photos and a
 * RentInfo are built from nested objects. Every exception, not only JSON errors, is caught and
 * printed, so a failure partway through leaves the later fields at their old values.
 */
package com.melleren.mainful.ObjectData;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingTransaction {
    /**
     * topupValue first holds Credit; for any category other than topup, voucher_physical or
     * cancel_booking, it is replaced by Debt.
     */
    public int ID, Deficit, topupValue;
    public boolean IsTopUp, IsPending;
    public String CarNumber, CarPhotoUrl, CarPhoto, orderCode, pendingNote, CarPhotoThumbnailUrl,
            transactionTime, transactionDate, placeName, orderFloor, orderSpot, combinedTime, Note, Category, DetailInfo;

    public ArrayList<CarImageData> CarPhotos = new ArrayList<>();
    public RentInfo RentInfo;

    public void ExtractData(JSONObject localObject){
        try {
            transactionTime = localObject.getString("CreatedTime");
            transactionDate = localObject.getString("CreatedDate");
            topupValue = localObject.getInt("Credit");
            ID = localObject.getInt("ID");
            CarNumber = localObject.getString("CarNumber");
            Category = localObject.getString("Category");
            Note = localObject.getString("Note");

            //Format the date and time unless this is a refund or a cancel charge.
            if(!Note.contains("Refund") && !Category.equals("cancel_charge")){

                //Trim the time down to hours and minutes ( 'xx:xx' )
                String[] splittedTime = transactionTime.split(":");
                // For example, "14:30:05" becomes "14:30". Refunds and cancel charges keep the raw
                // time and date strings, and combinedTime stays unset for them.
                transactionTime = splittedTime[0] + ":" + splittedTime[1];

                // Splitting on '-' or 'T' turns "2016-07-05T00:00:00" into 2016, 07, 05 and
                // 00:00:00.
                String[] splittedDate = transactionDate.split("-|T");

                String monthName = "";
                // A month outside "01" to "12" leaves monthName empty, giving text such as "05
                // 2016".
                switch(splittedDate[1]){
                    case "01":
                        monthName = "January";
                        break;
                    case "02":
                        monthName = "February";
                        break;
                    case "03":
                        monthName = "March";
                        break;
                    case "04":
                        monthName = "April";
                        break;
                    case "05":
                        monthName = "May";
                        break;
                    case "06":
                        monthName = "June";
                        break;
                    case "07":
                        monthName = "July";
                        break;
                    case "08":
                        monthName = "August";
                        break;
                    case "09":
                        monthName = "September";
                        break;
                    case "10":
                        monthName = "October";
                        break;
                    case "11":
                        monthName = "November";
                        break;
                    case "12":
                        monthName = "December";
                        break;
                }

                // Continuing the example, transactionDate becomes "05 July 2016" and combinedTime
                // becomes "05 July 2016, 14:30".
                transactionDate = splittedDate[2] + " " + monthName + " " + splittedDate[0];
                combinedTime = transactionDate + ", " + transactionTime;
            }



            placeName = localObject.getString("PlaceName");
            orderFloor = localObject.getString("Floor");
            orderSpot = localObject.getString("Spot");
            orderCode = localObject.getString("OrderNumber");
            IsPending = localObject.getBoolean("IsPending");
            pendingNote = localObject.getString("PendingNote");
            CarPhoto = localObject.getString("CarPhoto");
            CarPhotoUrl = localObject.getString("CarPhotoUrl");
            CarPhotoThumbnailUrl = localObject.getString("CarPhoto250x250");

            // Category is read again under the same key, so this matches the Category field.
            String category = localObject.getString("Category");
            // Top-ups and physical vouchers relabel placeName as "Top Up Balance" and keep Credit;
            // cancel_booking also keeps Credit, and every other category switches to Debt.
            IsTopUp = category.equals("topup") || category.equals("voucher_physical");
            if(IsTopUp){
                placeName = "Top Up Balance";
            }else if(!category.equals("cancel_booking")){
                topupValue = localObject.getInt("Debt");
            }
            DetailInfo = localObject.getString("DetailInfo");

            // Photos are appended without clearing the list, so repeated calls on one instance
            // accumulate entries.
            JSONArray carPhotoArray = localObject.getJSONArray("CarPhotos");

            for(int i = 0; i< carPhotoArray.length(); i++){
                CarImageData carImageData = new CarImageData();
                carImageData.ExtractData(carPhotoArray.getJSONObject(i));
                CarPhotos.add(carImageData);
            }

            Deficit = localObject.getInt("Deficit");

            // RentInfo is replaced on each call; if the nested object is missing, getJSONObject
            // throws after the assignment, and the new RentInfo stays as constructed.
            RentInfo = new RentInfo();
            RentInfo.ExtractData(localObject.getJSONObject("RentInfo"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void CreateDummyData(boolean isTopUp){
        Random r = new Random();
        IsTopUp = isTopUp;
        placeName = "Some Place #" + r.nextInt(99);
        // The ranges are hour 0 to 24 and minute 0 to 59 with no zero padding, day 0 to 31,
        // orderCode 10000 to 99998, and topupValue 10000 to 99999.
        transactionTime = r.nextInt(25) + "." + r.nextInt(60);
        transactionDate = r.nextInt(32) + " July 2016";
        combinedTime = transactionDate + ", " + transactionTime;
        orderFloor = r.nextInt(10) + "F";
        orderSpot = "A" + r.nextInt(10);
        orderCode = Integer.toString(10000 + r.nextInt(89999));
        topupValue = 10000 +  r.nextInt(90000);

    }
}

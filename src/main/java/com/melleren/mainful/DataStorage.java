package com.melleren.mainful;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.melleren.mainful.ObjectData.CarImageData;
import com.melleren.mainful.ObjectData.CarProfile;
import com.melleren.mainful.ObjectData.ParkingOrder;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Application-wide state shared by activities. They reach it by casting getApplication(), which
 * works only when this class is the app's Application.
 */
public class DataStorage extends MultiDexApplication {

    // Crashlytics initialization
    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before any activity runs.
        Fabric.with(this, new Crashlytics());
    }

    // multi dex initialization
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded from the start.
        MultiDex.install(this);
        // Set here rather than in onCreate, so the static instance exists as early as possible.
        instance = this;
    }

    // Variable declaration
    private String accessToken;

    public static DataStorage instance = null;
    /**
     * -1 means no user is known yet.
     */
    public int userID = -1;

    // url variable
    public String usedURL = "https://mapi.example/";
    /**
     * Ends with "/" so relative paths like "api/UserCarProfile/Get" can be appended directly.
     */
    public String parkingURL = "https://bapi.example/v1/";

    // event and promo variable
    public boolean[] eventInterest_flag = {true, true, true, true, true, true, true, true, true, true, true}; // size 11
    public int[] eventInterest_category = {3, 4, 5, 7, 9, 10, 2, 6, 11, 1, 8}; // size 11
    public boolean[] promoInterest_flag = {true, true, true, true, true, true,true, true, true}; // size 9
    public int[] promoInterest_category = {1, 2, 3, 4, 5, 7, 8, 6, 9};
    /**
     * "null" and "nothing" are string defaults, not Java null; phoneSpecString is sent as the
     * PhoneSpec header as is.
     */
    public String LastLoginDate = "null", LastLoginDate_Older = "null", phoneSpecString = "nothing";

    // used for select user city
    public String selectedUserCity = "", selectedCarModel;

    // parking variable
    public int Parking_LocationID = -1, Parking_SelectedID = -1, Parking_SpotPrice = -1, Parking_Balance = -1;
    public String Parking_LocationName = "", Parking_SelectedSpot = "", Parking_SelectedFloor = "";

    // variable to store printer address
    public String printerAddress = "";

    // variable for flag for refresh data.
    public boolean refreshData;

    // variable for top up
    public boolean topup_BackToMainPage = false;

    // variable for common bluetooth printer
    public BluetoothDevice device_Printer = null;

    // variable to store the available car profile
    public ArrayList<CarProfile> carProfiles;

    public String PlaceDirectionURL;

    // variable to store the history data
    public ParkingOrder ParkingOrder_Focused;

    // image passed between pages
    public Bitmap passedImage;

    // for car photo
    public ArrayList<CarImageData> CarPhotoArray;
    // to set access token
    public void SetToken(String token){
        accessToken = token;
    }

    // to get access token
    public String GetToken(){
        return accessToken;
    }

    // to set last login user
    public void SetLastLogin(String val){
        LastLoginDate = val;
    }
}

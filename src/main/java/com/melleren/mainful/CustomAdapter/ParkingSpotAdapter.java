/*
 * Lists parking spots as rows showing the service fee, floor and spot, plus a booked marker. Each
 * call inflates a fresh row, so the marker keeps the layout's default visibility unless the spot
 * is available, in which case it is hidden.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.ParkingSpot;
import com.melleren.mainful.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ParkingSpotAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<ParkingSpot> parkingSpots;

    private DecimalFormat numberFormat;

    public ParkingSpotAdapter(Activity context, ArrayList<ParkingSpot> parkingSpots) {
        this.context = context;
        this.parkingSpots = parkingSpots;

        // NumberFormat.getInstance uses the default locale, and the cast expects it to return a
        // DecimalFormat. Because the decimal separator is always shown, a whole fee still ends in
        // the separator: 5000 formats as "5,000." under an English locale.
        numberFormat = (DecimalFormat) NumberFormat.getInstance();;
        numberFormat.setDecimalSeparatorAlwaysShown(true);
    }

    @Override
    public int getCount() {
        return parkingSpots.size();
    }

    @Override
    public Object getItem(int i) {
        return parkingSpots.get(i);
    }

    @Override
    public long getItemId(int i) {
        // All rows share ID 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View thisView = null;

        if(i<parkingSpots.size()) {
            ParkingSpot currentParkingSpot = parkingSpots.get(i);

            LayoutInflater inflater = context.getLayoutInflater();

            thisView = inflater.inflate(R.layout.adapter_parking_spot_inactive, null, true);

            RelativeLayout bookedMark = thisView.findViewById(R.id.parkingSpotAdapter_BookedMark);

            if(currentParkingSpot.IsAvailable){
                bookedMark.setVisibility(View.GONE);
            }

            TextView spotPrice, spotFloor, spotSpot;
            spotPrice = thisView.findViewById(R.id.parkingSpot_price);
            spotFloor = thisView.findViewById(R.id.parkingSpot_floor);
            spotSpot = thisView.findViewById(R.id.parkingSpot_Spot);


            // Formatted with the shared formatter, so grouping and separators follow the device
            // locale.
            spotPrice.setText(numberFormat.format(currentParkingSpot.ServiceFee));
            spotFloor.setText(currentParkingSpot.Floor);
            spotSpot.setText(currentParkingSpot.Spot);
        } else{
            thisView = new View(context);
        }


        return thisView;
    }
}

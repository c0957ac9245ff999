/*
 * Binds parking spots to a RecyclerView; each item shows the service fee, floor, spot and pricing
 * category, plus a booked marker. The ViewHolder looks up its views once, and onBindViewHolder
 * then sets every field for the bound spot. Holders are reused across positions, so each
 * visibility is set both ways rather than only hidden. That way no row keeps the marker or
 * category state of the spot it showed before.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.ParkingSpot;
import com.melleren.mainful.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ParkingSpotRecycleAdapter extends RecyclerView.Adapter<ParkingSpotRecycleAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView spotPrice, spotFloor, spotSpot, spotPricingType;
        public RelativeLayout bookMarker;
        public ViewHolder(View itemView) {
            super(itemView);
            spotPrice = itemView.findViewById(R.id.parkingSpot_price);
            spotFloor = itemView.findViewById(R.id.parkingSpot_floor);
            spotSpot = itemView.findViewById(R.id.parkingSpot_Spot);
            spotPricingType = itemView.findViewById(R.id.parkingSpot_Pricing);
            bookMarker = itemView.findViewById(R.id.parkingSpotAdapter_BookedMark);
        }
    }

    private Activity context;
    private ArrayList<ParkingSpot> parkingSpots;
    private DecimalFormat numberFormat;

    public ParkingSpotRecycleAdapter(Activity context, ArrayList<ParkingSpot> parkingSpots) {
        this.context = context;
        this.parkingSpots = parkingSpots;

        // Default-locale format with the decimal separator always shown, so 5000 appears as
        // "5,000." under an English locale.
        numberFormat = (DecimalFormat) NumberFormat.getInstance();;
        numberFormat.setDecimalSeparatorAlwaysShown(true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; the RecyclerView
        // attaches it.
        View thisView = context.getLayoutInflater().inflate(R.layout.adapter_parking_spot_inactive, parent, false);
        ViewHolder holder = new ViewHolder(thisView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if(position<parkingSpots.size()) {
            ParkingSpot currentParkingSpot = parkingSpots.get(position);

            holder.spotPrice.setText(numberFormat.format(currentParkingSpot.ServiceFee));
            holder.spotFloor.setText(currentParkingSpot.Floor);
            holder.spotSpot.setText(currentParkingSpot.Spot);

            // A spot counts as free only when it is available and not locked; being unavailable or
            // being locked shows the marker.
            if(currentParkingSpot.IsAvailable && !currentParkingSpot.IsLock){
                holder.bookMarker.setVisibility(View.GONE);
            }else {
                holder.bookMarker.setVisibility(View.VISIBLE);
            }

            // The category is hidden when it is null, empty or the literal text "null". For
            // example, "null" hides the label while "Hourly" shows it.
            if(currentParkingSpot.Category==null || currentParkingSpot.Category.isEmpty() || currentParkingSpot.Category.equals("null")) {
                holder.spotPricingType.setVisibility(View.GONE);
            }else{
                holder.spotPricingType.setText(currentParkingSpot.Category);
                holder.spotPricingType.setVisibility(View.VISIBLE);

            }
        }
    }

    @Override
    public int getItemCount() {
        return parkingSpots.size();
    }
}

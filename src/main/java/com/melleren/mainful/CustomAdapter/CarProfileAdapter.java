/*
 * Builds one row per CarProfile for CarProfileActivity's list. getCount and getItem read the
 * caller's ArrayList directly, since the adapter keeps that list rather than a copy. getView
 * inflates adapter_car_profile, fills in the plate, model and description, and makes the edit icon
 * call the activity's ShowEditWindow with the row's position.
 */
package com.melleren.mainful.CustomAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleren.mainful.CarProfileActivity;
import com.melleren.mainful.ObjectData.CarProfile;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class CarProfileAdapter extends BaseAdapter {
    private CarProfileActivity context;
    private ArrayList<CarProfile> carProfiles;

    public CarProfileAdapter(CarProfileActivity context, ArrayList<CarProfile> carProfiles)
    {
        this.context = context;
        this.carProfiles = carProfiles;
    }

    @Override
    public int getCount()
    {
        return carProfiles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return carProfiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Returns the profile's own ID field rather than the position, so item ids follow the
        // stored record.
        return carProfiles.get(position).ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View view;
        // A position past the end of the list gets an empty placeholder View instead of throwing.
        if(position < carProfiles.size()) {
            // convertView is ignored, so a new row is inflated on every call.
            view = inflater.inflate(R.layout.adapter_car_profile, null, true);

            //Initialize the view
            TextView view_plateNumber = view.findViewById(R.id.carProfileAdapter_plateNumber);
            TextView view_carModel = view.findViewById(R.id.carProfileAdapter_carModel);
            TextView view_description = view.findViewById(R.id.carProfileAdapter_carDescription);
            ImageView button_edit = view.findViewById(R.id.carProfileAdapter_editButton);

            //Define the value
            final CarProfile currentProfile = carProfiles.get(position);
            view_plateNumber.setText(currentProfile.PlateNumber);
            view_carModel.setText(currentProfile.CarModel);
            view_description.setText(currentProfile.Description);
            // The position is copied into a final local so the anonymous listener can capture it,
            // and the activity receives the index, not the profile.
            final int accessedIndex = position;
            button_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.ShowEditWindow(accessedIndex);
                }
            });
        }
        else view = new View(context);
        return view;
    }
}

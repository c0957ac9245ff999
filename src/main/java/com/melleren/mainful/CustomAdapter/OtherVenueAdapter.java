/*
 * Lists venues as rows showing each venue's name and first address line, inflating a new row for
 * every position. getItemId returns the venue's own ID, so row IDs follow venues rather than their
 * positions.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.Venue;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class OtherVenueAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<Venue> venues;
    private ArrayList<String> venueStrings;
    public OtherVenueAdapter(Activity context, ArrayList<Venue> venues){
        this.context = context;
        this.venues = venues;
    }

    @Override
    public int getCount() {
        return venues.size();
    }

    @Override
    public Object getItem(int i) {
        return venues.get(i);
    }

    @Override
    public long getItemId(int i) {
        return venues.get(i).ID;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View thisView = null;

        LayoutInflater inflater = context.getLayoutInflater();

        // A position beyond the list yields a bare placeholder View, so both branches return a
        // non-null view.
        if(i<venues.size()) {
            thisView = inflater.inflate(R.layout.adapter_othervenue, null, true);

            TextView venueName, address1View;

            venueName = thisView.findViewById(R.id.venueAdapter_venueName);
            address1View = thisView.findViewById(R.id.venueAdapter_address1);

            Venue currentVenue = venues.get(i);

            venueName.setText(currentVenue.VenueName);
            address1View.setText(currentVenue.Address1);
        }else {
            thisView = new View(context);
        }
        return thisView;
    }
}

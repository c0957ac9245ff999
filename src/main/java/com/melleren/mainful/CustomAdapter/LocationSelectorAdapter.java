/*
 * Lists city names as selectable rows and filters them in place. The cities list is the one the
 * adapter draws from. SearchData and ShowOriginalData both clear it, refill it from a list the
 * caller keeps, and then notify the view to redraw.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melleren.mainful.R;

import java.util.ArrayList;

public class LocationSelectorAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<String> cities;

    public LocationSelectorAdapter(Activity context, ArrayList<String> cities) {
        this.context = context;
        this.cities = cities;
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int i) {
        return cities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports ID 0, so row IDs can't tell cities apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View thisView = null;

        LayoutInflater inflater = context.getLayoutInflater();

        if(i<cities.size()) {
            thisView = inflater.inflate(R.layout.adapter_select_location, null,true);

            TextView textView_CityName = thisView.findViewById(R.id.adapter_selectLocation_cityName);
            textView_CityName.setText(cities.get(i));
        }else{
            thisView = new View(context);
        }
        return thisView;
    }

    public void SearchData(ArrayList<String> realData,String query){
        cities.clear();

        for(int i=0; i<realData.size();i++){
            String currentItem = realData.get(i);
            // The match is a case-insensitive substring test: the query "par" keeps "Paris" and
            // "Montparnasse". An empty query keeps every item, since any string contains the empty
            // string.
            if(currentItem.toLowerCase().contains(query.toLowerCase())){
                cities.add(realData.get(i));
            }
        }
        notifyDataSetChanged();
    }

    public void ShowOriginalData(ArrayList<String> originalData){
        cities.clear();
        for(int i=0; i<originalData.size(); i++){
            cities.add(originalData.get(i));
        }
        notifyDataSetChanged();
    }
}

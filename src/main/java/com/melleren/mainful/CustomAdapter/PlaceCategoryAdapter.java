/*
 * Shows place categories as rows with a name, an icon and, for users who are not authorized, a
 * lock on premium categories. The icon comes from SetIcon's bitmap list at the index where the
 * category name appears in a fixed list of thirteen names. A name that is not in the list falls
 * back to index 0.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.PlacesCategory;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class PlaceCategoryAdapter extends BaseAdapter
{
    private ArrayList<PlacesCategory> placesCategories;
    /**
     * Starts empty, so SetIcon must be called before any row is drawn, or get(0) in
     * SetDefaultImage throws IndexOutOfBoundsException.
     */
    private ArrayList<Bitmap> defaultImagesList = new ArrayList<Bitmap>();
    private Activity context;
    private boolean isAuthorized;

    /**
     * The order sets the icon index, so the bitmap list needs thirteen entries in this order;
     * "Hospital & Clinic", for example, uses index 12.
     */
    private String[] emergencyPlaceCategories;

    public PlaceCategoryAdapter(ArrayList<PlacesCategory> placesCategories, Activity context, boolean authorized)
    {
        this.placesCategories = placesCategories;
        this.context = context;
        this.isAuthorized = authorized;

        this.emergencyPlaceCategories = new String[]{"Shopping Mall",
                "Gas Station",
                "Police Office",
                "Fire Fighter",
                "Towing Service",
                "Hotel",
                "Restaurant & Cafe",
                "Religious",
                "Money Changer",
                "ATM",
                "Public Transportation",
                "Embassy",
                "Hospital & Clinic"};
    }

    /**
     * Keeps the caller's list itself, and rows drawn afterwards read it directly.
     */
    public void SetIcon(ArrayList<Bitmap> defaultImagesList)
    {
        this.defaultImagesList = defaultImagesList;
    }

    @Override
    public int getCount()
    {
        return placesCategories.size();
    }

    @Override
    public Object getItem(int position)
    {
        return placesCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the category's own ID, unlike the other adapters, which return 0.
        return placesCategories.get(position).ID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        View view;
        // A position past the end of the list gets an empty placeholder View.
        if(position < getCount())
        {
            view = inflater.inflate(R.layout.adapter_placecategory,null, true);

            TextView categoryText = (TextView) view.findViewById(R.id.categoryAdapter_Title);
            categoryText.setText(placesCategories.get(position).CategoryName);

            // The lock is shown only when the user is not authorized and the category is premium.
            // Otherwise it stays at its layout visibility.
            if(!this.isAuthorized)
            {
                if(placesCategories.get(position).IsPremium)
                {
                    ImageView lockIcon = (ImageView) view.findViewById(R.id.categoryAdapter_lock);
                    lockIcon.setVisibility(View.VISIBLE);
                }
            }

            ImageView iconHolder = (ImageView) view.findViewById(R.id.categoryAdapter_Icon);
            SetDefaultImage(placesCategories.get(position).CategoryName, iconHolder);
        }else{
            view = new View(context);
        }
        return view;
    }

    /**
     * Matches by exact, case-sensitive equals. "Hotel" picks index 5, while "hotel" matches
     * nothing and gets index 0, the Shopping Mall icon.
     */
    private void SetDefaultImage(String categoryName, ImageView logoView)
    {
        int defaultImageIndex = 0;

        for(int i=0;i < this.emergencyPlaceCategories.length;i++)
        {
            if(categoryName.equals(this.emergencyPlaceCategories[i]))
            {
                defaultImageIndex = i;
                break;
            }
        }

        logoView.setImageBitmap(this.defaultImagesList.get(defaultImageIndex));
    }
}

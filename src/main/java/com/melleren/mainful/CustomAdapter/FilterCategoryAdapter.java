/*
 * Supplies the rows of a category list: each string in the constructor's list becomes one row,
 * inflated from the filter-category layout, with its text set to that string. The same list backs
 * the base ArrayAdapter, so its count and the rows shown stay in step.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melleren.mainful.R;

import java.util.ArrayList;

public class FilterCategoryAdapter extends ArrayAdapter<String> {
    private Activity context;
    private ArrayList<String> categories = new ArrayList<String>();
    public FilterCategoryAdapter(@NonNull Activity context, ArrayList<String> categories) {
        super(context, R.layout.adapter_filter_category, categories);
        this.context = context;
        this.categories = categories;
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View thisView = null;
        // A new row is inflated on every call and convertView is not reused. Positions past the
        // list fall back to the base adapter.
        if(position<categories.size()) {
            thisView = context.getLayoutInflater().inflate(R.layout.adapter_filter_category, null);
            TextView categoryView = (TextView) thisView.findViewById(R.id.filterPopup_CategoryText);
            categoryView.setText(categories.get(position));
        }else {
            thisView = super.getView(position, convertView, parent);
        }
        return thisView;
    }
}

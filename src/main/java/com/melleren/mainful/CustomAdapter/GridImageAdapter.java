/*
 * Feeds a grid of thumbnails and keeps four lists in parallel: bitmaps, image URLs, IDs and
 * CarImageData records, all addressed by the same index. Callers add one entry to each list per
 * photo, read any of them back by position, and remove a photo from all four lists at once. Each
 * row shows the bitmap and, when present, the first part of the record's split date and time.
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

import com.melleren.mainful.ObjectData.CarImageData;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class GridImageAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<Bitmap> data_images;
    private ArrayList<String> fullImageUrl = new ArrayList<String>();
    private ArrayList<Integer> data_IDs = new ArrayList<Integer>();

    /**
     * getView reads this list at each bitmap's index, so a record must be added for every bitmap
     * before the grid draws it.
     */
    private ArrayList<CarImageData> fullData = new ArrayList<CarImageData>();

    public GridImageAdapter(Activity context, ArrayList<Bitmap> data_images) {
        this.context = context;

        this.data_images = data_images;
    }

    @Override
    public int getCount() {
        return data_images.size();
    }

    @Override
    public Object getItem(int i) {
        return data_images.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View thisView = null;

        LayoutInflater inflater = context.getLayoutInflater();

        if(i<data_images.size()) {
            thisView = inflater.inflate(R.layout.adapter_thumbnailimage, null,true);
            ImageView imageView = thisView.findViewById(R.id.thumbnailImageAdapter_Content);

            imageView.setImageBitmap(data_images.get(i));

            TextView view_date, view_time;

            view_date = thisView.findViewById(R.id.imageList_imageDate);
            view_time = thisView.findViewById(R.id.imageList_imageTime);

            // The time is shown only when the date is, because its check sits inside the date
            // check. Element 0 of each split array is the part displayed.
            if(fullData.get(i) != null) {
                if(fullData.get(i).SplittedDate!= null) {
                    view_date.setText(fullData.get(i).SplittedDate[0]);

                    if(fullData.get(i).SplittedTime!= null) {
                        view_time.setText(fullData.get(i).SplittedTime[0]);
                    }
                }
            }
        }else{
            thisView = new View(context);
        }
        return thisView;
    }

    /**
     * Only the bitmap list grows here; the URL, ID and record for the same photo go in through
     * their own add methods.
     */
    public void AddNewPhoto(Bitmap bitmap){
        data_images.add(bitmap);
        notifyDataSetChanged();
    }

    public void AddImageUrl(String url){
        fullImageUrl.add(url);
    }

    public void AddImageID(int ID){ data_IDs.add(ID); }

    public void AddFullData(CarImageData carImageData){
        fullData.add(carImageData);
    }

    public int GetIDat(int index){
        return data_IDs.get(index);
    }

    public void RemovePhotoAt(int position){
        // All four lists drop the same index so they stay aligned. data_IDs.remove is given an
        // int, so it removes by position, not by value.
        data_images.remove(position);
        fullImageUrl.remove(position);
        data_IDs.remove(position);
        fullData.remove(position);
        notifyDataSetChanged();
    }

    public String GetUrlAt(int index){
        return fullImageUrl.get(index);
    }

    public CarImageData GetFullDataAt(int index){
        return fullData.get(index);
    }
}

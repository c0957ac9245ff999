/*
 * Binds a list of bitmaps to a RecyclerView, one full-screen image item per bitmap. The ViewHolder
 * looks up its ImageView once when the item is created, so onBindViewHolder only swaps in the
 * bitmap for the bound position.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melleren.mainful.R;

import java.util.ArrayList;

public class FullImageRecycler extends RecyclerView.Adapter<FullImageRecycler.ViewHolder> {
    private Activity context;
    private ArrayList<Bitmap> contents;
    public class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView view_Content;
        public ViewHolder(View itemView) {
            super(itemView);
            view_Content = itemView.findViewById(R.id.fullScreenImageAdapter_Content);
        }
    }

    public FullImageRecycler(Activity context, ArrayList<Bitmap> contents) {
        this.context = context;
        this.contents = contents;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since the
        // RecyclerView adds the item itself.
        View thisView = context.getLayoutInflater().inflate(R.layout.adapter_fullscreen_image, parent, false);
        ViewHolder holder = new ViewHolder(thisView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // An out-of-range position leaves the holder's current image untouched.
        if(position<contents.size()){
            holder.view_Content.setImageBitmap(contents.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

}

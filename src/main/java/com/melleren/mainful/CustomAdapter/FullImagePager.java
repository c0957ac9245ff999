/*
 * Pages through a list of bitmaps full-screen, one fragment per bitmap. The constructor builds
 * every fragment up front and hands each one its bitmap, so the fragments list holds one entry per
 * bitmap at the same index, and getItem only looks them up. A fragment can receive its bitmap
 * before or after its view exists. Both onCreateView and SetContent push the stored bitmap into
 * the ImageView once the other side is ready.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melleren.mainful.R;

import java.util.ArrayList;

public class FullImagePager extends FragmentStatePagerAdapter {
    private Activity context;
    private ArrayList<Bitmap> contents;
    /**
     * Public and index-aligned with contents, so a page's fragment can be reached directly by its
     * position.
     */
    public ArrayList<FullImageFragment> fragments = new ArrayList<FullImageFragment>();
    public FullImagePager(FragmentManager fm, Activity context, ArrayList<Bitmap> contents) {
        super(fm);
        this.context = context;
        this.contents = contents;

        for(int i=0; i<contents.size(); i++){
            FullImageFragment newFragment = new FullImageFragment();

            newFragment.SetContent(contents.get(i));
            fragments.add(newFragment);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Positions at or beyond the bitmap count yield null; getCount keeps the pager within that
        // range.
        if(position<contents.size()){
            return fragments.get(position);
        }else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return contents.size();
    }


    /**
     * The empty public constructor is required because the framework recreates fragments through
     * it. The bitmap is only ever set through SetContent; the instance is retained, so a rotation
     * keeps it.
     */
    public static class FullImageFragment extends Fragment{
        public ImageView contentViewer;
        public Bitmap itemContent;

        public FullImageFragment() {
            setRetainInstance(true);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View thisView = inflater.inflate(R.layout.adapter_fullscreen_image, container, false);

            contentViewer = thisView.findViewById(R.id.fullScreenImageAdapter_Content);

            if(itemContent!=null) {
                contentViewer.setImageBitmap(itemContent);
            }

            return thisView;
        }

        /**
         * Stores the bitmap even when no view exists yet, and onCreateView applies it later; if
         * the view already exists, the bitmap is shown at once.
         */
        public void SetContent(Bitmap content){
            itemContent = content;
            if(contentViewer!=null) {
                contentViewer.setImageBitmap(itemContent);
            }
        }
    }
}

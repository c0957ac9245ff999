/*
 * Puts one shared click listener on every row view the RecyclerView attaches, and turns each click
 * into a callback with that row's adapter position. Callers create it with addTo, then register a
 * callback with setOnItemClickListener, which returns the same object so the two calls chain.
 * Clicks that come before a callback is set are ignored.
 */
package com.melleren.mainful.CustomUtilities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Delivers item clicks of a RecyclerView with the adapter position of the clicked row.
 */
public class ItemClickSupport
{
    /**
     * position is the holder's adapter position, which is RecyclerView.NO_POSITION while the row
     * is being removed or the adapter changed since the last layout.
     */
    public interface OnItemClickListener
    {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    /**
     * All rows share this listener; it finds the row's holder from the clicked view, so v must be
     * a direct child of recyclerView.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (onItemClickListener != null)
            {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
        // Each row gets the click listener when it is attached, so rows bound later are covered.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener()
        {
            @Override
            public void onChildViewAttachedToWindow(View view)
            {
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view)
            {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView)
    {
        return new ItemClickSupport(recyclerView);
    }

    /**
     * Passing null stops further callbacks, since onClick checks for it on every click.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener)
    {
        onItemClickListener = listener;
        return this;
    }
}

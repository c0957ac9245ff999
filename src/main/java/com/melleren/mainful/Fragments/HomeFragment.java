/*
 * Builds the home screen: a filter spinner filled from a string-array resource, three fixed event
 * cards and three fixed promotion cards. AssignData must supply the events and promotions lists
 * before onCreateView runs, because the Fill methods read items 0 to 2 of each list while the view
 * is built. Each card gets a click listener that starts the matching detail activity.
 */
package com.melleren.mainful.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.melleren.mainful.EventDetailActivity;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.PromoDetailActivity;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class HomeFragment extends Fragment
{

  private Spinner filterSpinner;

  /**
   * Set only by AssignData and read during onCreateView, so each list needs at least three items
   * by then.
   */
  private ArrayList<Event> events;
  private ArrayList<Promotion> promotions;

  private View thisView;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    thisView = inflater.inflate(R.layout.fragment_home, container, false);
    filterSpinner = (Spinner) thisView.findViewById(R.id.homeFragment_spinnerFilter);

    // The layout must be inflated and the spinner found before these run, since each Populate
    // method looks up views in thisView.
    PopulateFilterSpinner();
    PopulateEventView();
    PopulatePromoView();

    return thisView;
  }

  private void PopulateFilterSpinner()
  {
    // Items come from R.array.home_filter. The spinner shows them with the platform's simple item
    // layout and the support library's dropdown row layout.
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
      getContext(),
      R.array.home_filter, android.R.layout.simple_spinner_item);

    adapter.setDropDownViewResource(android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);

    filterSpinner.setAdapter(adapter);
  }

  public void AssignData(ArrayList<Event> events, ArrayList<Promotion> promotions)
  {
    this.events = events;
    this.promotions = promotions;
  }

  private void PopulateEventView()
  {
    View event1 = thisView.findViewById(R.id.homeFragment_event1);
    View event2 = thisView.findViewById(R.id.homeFragment_event2);
    View event3 = thisView.findViewById(R.id.homeFragment_event3);

    // All three cards share one handler, which tells them apart by view ID.
    event1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandleEventInput(v);
      }
    });
    event2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandleEventInput(v);
      }
    });
    event3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandleEventInput(v);
      }
    });

    // Card n shows list item n-1, so event1 shows events.get(0) and event3 shows events.get(2).
    FillEventData(event1, 0);
    FillEventData(event2, 1);
    FillEventData(event3, 2);
  }

  private void FillEventData(View eventView, int index)
  {
    TextView title = (TextView) eventView.findViewById(R.id.adapterEvents_title);
    TextView venueAndOrganizer = (TextView) eventView.findViewById(R.id.adapterEvents_venue);
    // Lookups are made on eventView, not thisView, so each card finds its own title, venue and
    // price views even though every card uses these same IDs.
    TextView paid = (TextView) eventView.findViewById(R.id.adapterEvents_paid);

    title.setText(events.get(index).title);
    // Place and organizer are joined with " by ", so a place "Hall A" and organizer "Org" read
    // "Hall A by Org".
    venueAndOrganizer.setText(events.get(index).place + " by " + events.get(index).name_EO);

    // A true isFree shows the label "Free"; false shows "Paid".
    if (events.get(index).isFree)
    {
      paid.setText("Free");
    } else
    {
      paid.setText("Paid");
    }
  }

  private void PopulatePromoView()
  {
    View promo1 = thisView.findViewById(R.id.homeFragment_promo1);
    View promo2 = thisView.findViewById(R.id.homeFragment_promo2);
    View promo3 = thisView.findViewById(R.id.homeFragment_promo3);

    promo1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandlePromoInput(v);
      }
    });
    promo2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandlePromoInput(v);
      }
    });
    promo3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HandlePromoInput(v);
      }
    });

    FillPromoData(promo1, 0);
    FillPromoData(promo2, 1);
    FillPromoData(promo3, 2);
  }

  private void FillPromoData(View promoView, int index)
  {
    TextView title = (TextView) promoView.findViewById(R.id.adapterPromo_title);
    TextView venueAndBrand = (TextView) promoView.findViewById(R.id.adapterPromo_venueAndBrand);
    TextView additionalInfo = (TextView) promoView.findViewById(R.id.adapterPromo_AdditionalInfo);

    // Promotion cards show the title, the place joined to the brand with " by ", and the
    // bankPromotion text as given.
    title.setText(promotions.get(index).title);
    venueAndBrand.setText(promotions.get(index).place + " by " + promotions.get(index).brandName);
    additionalInfo.setText(promotions.get(index).bankPromotion);
  }

  private void HandleEventInput(View view)
  {
    // Each of the three card IDs starts EventDetailActivity; any other ID matches no case and
    // nothing happens.
    int viewID = view.getId();

    switch (viewID)
    {
      case R.id.homeFragment_event1:
        Intent newIntent = new Intent(getContext(), EventDetailActivity.class);
        startActivity(newIntent);
        break;
      case R.id.homeFragment_event2:
        newIntent = new Intent(getContext(), EventDetailActivity.class);
        startActivity(newIntent);
        break;
      case R.id.homeFragment_event3:
        newIntent = new Intent(getContext(), EventDetailActivity.class);
        startActivity(newIntent);
        break;
    }
  }

  private void HandlePromoInput(View view)
  {
    // Each of the three promo card IDs starts PromoDetailActivity; any other ID matches no case.
    int viewID = view.getId();

    switch (viewID)
    {
      case R.id.homeFragment_promo1:
        Intent newIntent = new Intent(getContext(), PromoDetailActivity.class);
        startActivity(newIntent);
        break;
      case R.id.homeFragment_promo2:
        newIntent = new Intent(getContext(), PromoDetailActivity.class);
        startActivity(newIntent);
        break;
      case R.id.homeFragment_promo3:
        newIntent = new Intent(getContext(), PromoDetailActivity.class);
        startActivity(newIntent);
        break;
    }
  }
}

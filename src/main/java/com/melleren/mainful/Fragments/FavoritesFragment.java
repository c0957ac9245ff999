/*
 * Shows a list of liked events and promotions and opens a detail screen for the tapped row. The
 * HappeningsAdapter can arrive through SetAdapter or ResetFragment before or after the view
 * exists. If the ListView is already present, the adapter is wrapped in a
 * SwingBottomInAnimationAdapter and attached at once; otherwise onCreateView attaches it later.
 * Taps start a detail activity for a result, and a like change sent back is pushed into the
 * adapter by ID. A toolbar swaps between a title with a search icon and a search field with a
 * clear icon.
 */
package com.melleren.mainful.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melleren.mainful.CustomAdapter.HappeningsAdapter;
import com.melleren.mainful.EventDetailActivity;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.PromoDetailActivity;
import com.melleren.mainful.R;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

public class FavoritesFragment extends Fragment
{
  /**
   * Request code that links results in onActivityResult to the detail screens started by
   * OpenDetail.
   */
  private static final int REQUESTCODE_DETAIL = 595;
  public View thisView;
  private ListView listView;
  public HappeningsAdapter thisAdapter;
  /**
   * Animating wrapper around thisAdapter; the ListView holds this wrapper, while thisAdapter keeps
   * the data lists.
   */
  public SwingBottomInAnimationAdapter viewAdapter;
  private LinearLayout noDataText;

  //<editor-fold desc="On Create View">
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    thisView = inflater.inflate(R.layout.fragment_favorites, container, false);
    noDataText = (LinearLayout) thisView.findViewById(R.id.favoriteFragment_noDatHolder);
    listView = (ListView) thisView.findViewById(R.id.favoriteFragment_list);

    // An adapter given before the view existed is attached here, and an existing wrapper is reused
    // so a view recreated after SetAdapter keeps the same wrapper.
    if (thisAdapter != null)
    {
      if (viewAdapter == null)
        viewAdapter = new SwingBottomInAnimationAdapter(thisAdapter);

      // The wrapper is given the ListView it animates before it is set as that list's adapter.
      viewAdapter.setAbsListView(listView);
      listView.setAdapter(viewAdapter);
      AddListenerToList();
    }

    // These search views must be found before AddListenerToSearchComponent, which calls methods on
    // all of them.
    pageTitle = (TextView) thisView.findViewById(R.id.favorite_Title);
    searchField = (EditText) thisView.findViewById(R.id.favorite_searchField);
    searchButton = (ImageView) thisView.findViewById(R.id.toolbar_searchButton);
    clearButton = (ImageView) thisView.findViewById(R.id.favorite_searchClear);
    AddListenerToSearchComponent();

    return thisView;
  }
  //</editor-fold>

  //<editor-fold desc="On View Creates">
  public void SetAdapter(HappeningsAdapter listAdapter)
  {
    // Always builds a fresh wrapper; if the view does not exist yet, onCreateView attaches it
    // later.
    thisAdapter = listAdapter;
    viewAdapter = new SwingBottomInAnimationAdapter(thisAdapter);

    if (listView != null)
    {
      viewAdapter.setAbsListView(listView);
      listView.setAdapter(viewAdapter);
      AddListenerToList();
    }
  }
  //</editor-fold>

  //<editor-fold desc="View Interactions">
  private void AddListenerToList()
  {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        OpenDetail(position);
      }
    });
  }

  private void OpenDetail(int index)
  {
    Intent newIntent;
    // The click position indexes both happeningses and happeningStrings, so the two lists must
    // stay parallel. isEvent decides whether the item is cast to Event or Promotion, which detail
    // activity opens and which extra keys are used.
    if (thisAdapter.happeningses.get(index).isEvent)
    {
      newIntent = new Intent(getContext(), EventDetailActivity.class);
      newIntent.putExtra("eventString", thisAdapter.happeningStrings.get(index));
      newIntent.putExtra("eventID", ((Event) thisAdapter.happeningses.get(index)).ID);
    }
    else
    {
      newIntent = new Intent(getContext(), PromoDetailActivity.class);
      newIntent.putExtra("promoString", thisAdapter.happeningStrings.get(index));
      newIntent.putExtra("promoID", ((Promotion) thisAdapter.happeningses.get(index)).ID);
    }
    newIntent.putExtra("Index", index);
    startActivityForResult(newIntent, REQUESTCODE_DETAIL);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == REQUESTCODE_DETAIL && resultCode == Activity.RESULT_OK)
    {
      // -1 marks a result without an ID, and then nothing is updated; a missing like flag defaults
      // to false and a missing count to 0.
      int selectedID = data.getIntExtra("selectedID", -1);
      boolean selectedStatus = data.getBooleanExtra("selectedLike", false);
      int selectedLikeCount = data.getIntExtra("selectedLikeCount", 0);

      if (selectedID != -1)
        thisAdapter.UpdateLikeStatus(selectedID, selectedStatus, selectedLikeCount);
    }

  }

  public void ResetFragment(HappeningsAdapter adapter)
  {
    // Unlike SetAdapter, a new wrapper is made only when the ListView exists; otherwise only
    // thisAdapter changes.
    thisAdapter = adapter;

    if (listView != null)
    {
      viewAdapter = new SwingBottomInAnimationAdapter(thisAdapter);
      viewAdapter.setAbsListView(listView);
      listView.setAdapter(viewAdapter);
      AddListenerToList();
    }

  }

  public void ShowNoDataNotif()
  {
    // Requires onCreateView to have run, since noDataText and listView are null before that.
    noDataText.setVisibility(View.VISIBLE);
    listView.setVisibility(View.GONE);
  }

  public void HideNoDataNotif()
  {
    noDataText.setVisibility(View.GONE);
    listView.setVisibility(View.VISIBLE);
  }

  //</editor-fold>

  //<editor-fold desc="Clean Up">
  public void ClearData()
  {
    if (thisAdapter != null) thisAdapter.ClearData();
    // After this, a later onCreateView attaches no adapter until SetAdapter or ResetFragment
    // supplies one.
    thisAdapter = null;
  }
  //</editor-fold>

  //<editor-fold desc="Search Field Components">
  private ImageView searchButton;
  private TextView pageTitle;
  private EditText searchField;
  private ImageView clearButton;

  private void AddListenerToSearchComponent()
  {
    searchButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ShowSearchField();
      }
    });
    clearButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        HideSearchField();
      }
    });
  }

  private void ShowSearchField()
  {
    searchButton.setVisibility(View.GONE);
    pageTitle.setVisibility(View.GONE);
    searchField.setVisibility(View.VISIBLE);
    clearButton.setVisibility(View.VISIBLE);
  }

  private void HideSearchField()
  {
    String searchQuery = searchField.getText().toString();

    // Clear works in two steps: with text such as "jazz", the first tap only empties the field,
    // and the next tap on the empty field brings back the title and search icon.
    if (searchQuery.isEmpty())
    {
      searchField.setVisibility(View.GONE);
      clearButton.setVisibility(View.GONE);
      pageTitle.setVisibility(View.VISIBLE);
      searchButton.setVisibility(View.VISIBLE);
    }
    else
    {
      searchField.setText("");
    }
  }
  //</editor-fold>
}

/*
 * Builds the menu screen, a grid of tappable cells that mostly hand off to the hosting
 * MainActivity. When the view is created it reads whether a login token exists, looks up every
 * cell and icon, adjusts them for the signed-in or guest state, then attaches click listeners.
 * These three steps must run in that order, because each one uses the fields the step before
 * filled. Signed-in users see a profile label, while guests get a hidden logout cell and gray
 * icons. The profile and contact cells start activities directly, and the rest call methods on
 * MainActivity.
 */
package com.melleren.mainful.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melleren.mainful.ContactUsActivity;
import com.melleren.mainful.LoginActivity;
import com.melleren.mainful.MainActivity;
import com.melleren.mainful.R;
import com.melleren.mainful.SettingsActivity_EditProfile;

public class MenuFragment extends Fragment
{

  private RelativeLayout element_User;
  private RelativeLayout element_Favorite;
  private RelativeLayout element_Status;
  private RelativeLayout element_Interest_Event;
  private RelativeLayout element_Interest_Seminar;
  private RelativeLayout element_Interest_Promo;
  private RelativeLayout element_Contact;
  private RelativeLayout element_About;
  private RelativeLayout element_Rate;
  private RelativeLayout element_Logout;
  private RelativeLayout element_OrderDetail;
  private RelativeLayout element_Topup;

  private TextView element_User_menuText;

  private ImageView gridIcon_fav;
  private ImageView gridIcon_stat;
  private ImageView gridIcon_eventInterest;
  private ImageView gridIcon_seminarInterest;
  private ImageView gridIcon_promoInterest;
  private ImageView gridIcon_orderDetail;
  private ImageView gridIcon_Topup;

  /**
   * Read once in onCreateView from MainActivity.IsTokenExist. It stays false when no activity is
   * attached and is not refreshed if the token changes while the view lives.
   */
  private boolean userIsAuthenticated = false;

  /**
   * Set only when the fragment has an activity at view creation. Every listener except the user
   * and contact cells calls through it.
   */
  private MainActivity parent;

  //<editor-fold desc="On Create Views">
  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    View thisView = inflater.inflate(R.layout.fragment_menu, container, false);

    GridLayout mainGrid = (GridLayout) thisView.findViewById(R.id.menuFragment_gridLayout);
    // No automatic margins, edges aligned on cell bounds rather than on margins, and rows free to
    // be reordered when the grid lays out.
    mainGrid.setUseDefaultMargins(false);
    mainGrid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
    mainGrid.setRowOrderPreserved(false);

    if (getActivity() != null)
    {
      // The cast assumes the host is MainActivity; any other host throws ClassCastException here.
      parent = (MainActivity)getActivity();
      userIsAuthenticated = parent.IsTokenExist();
    }

    GetFragmentElement(thisView);
    CustomizeElement();
    // Listeners are attached after CustomizeElement; the user cell reads userIsAuthenticated when
    // it is clicked.
    AttachListenerToFragment();

    return thisView;
  }
  //</editor-fold>

  //<editor-fold desc="View Manipulatons">
  private void GetFragmentElement(View thisView)
  {
    // Every cell and icon must exist in fragment_menu, since later steps call methods on these
    // fields without null checks.
    element_User = (RelativeLayout) thisView.findViewById(R.id.menuFragment_User);
    element_Favorite = (RelativeLayout) thisView.findViewById(R.id.menuFragment_Fav);
    element_Status = (RelativeLayout) thisView.findViewById(R.id.menuFragment_Stat);
    element_Interest_Event = (RelativeLayout) thisView.findViewById(R.id.menuFragment_EventInterest);
    element_Interest_Seminar = (RelativeLayout) thisView.findViewById(R.id.menuFragment_SeminarInterest);
    element_Interest_Promo = (RelativeLayout) thisView.findViewById(R.id.menuFragment_PromoInterest);
    element_Contact = (RelativeLayout) thisView.findViewById(R.id.menuFragment_ContactUs);
    element_About = (RelativeLayout) thisView.findViewById(R.id.menuFragment_AboutUs);
    element_Rate = (RelativeLayout) thisView.findViewById(R.id.menuFragment_RateUs);
    element_Logout = (RelativeLayout) thisView.findViewById(R.id.menuFragment_Logout);
    element_OrderDetail = (RelativeLayout) thisView.findViewById(R.id.menuFragment_OrderDetails);
    element_Topup = (RelativeLayout) thisView.findViewById(R.id.menuFragment_Topup);

    element_User_menuText = (TextView) thisView.findViewById(R.id.menuFragment_User_MenuText);

    gridIcon_fav = (ImageView) thisView.findViewById(R.id.gridIcon_fav);
    gridIcon_stat = (ImageView) thisView.findViewById(R.id.gridIcon_stat);
    gridIcon_eventInterest = (ImageView) thisView.findViewById(R.id.gridIcon_eventInterest);
    gridIcon_seminarInterest = (ImageView) thisView.findViewById(R.id.gridIcon_seminarInterest);
    gridIcon_promoInterest = (ImageView) thisView.findViewById(R.id.gridIcon_promoInterest);
    gridIcon_orderDetail = (ImageView) thisView.findViewById(R.id.gridIcon_OrderDetail);
    gridIcon_Topup = (ImageView) thisView.findViewById(R.id.gridIcon_Topup);
  }

  private void CustomizeElement()
  {
    if (userIsAuthenticated)
    {
      // A signed-in user's cell is relabelled with the profile string; otherwise it keeps the
      // label from the layout.
      element_User_menuText.setText(getString(R.string.Options_Parking_MyProfile));
    }
    else
    {
      // INVISIBLE rather than GONE keeps the logout cell's space in the grid, so the other cells
      // stay in place.
      element_Logout.setVisibility(View.INVISIBLE);

      // Guests see these seven feature icons tinted dark gray; their click listeners are still
      // attached below.
      gridIcon_fav.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_stat.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_eventInterest.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_seminarInterest.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_promoInterest.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_orderDetail.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
      gridIcon_Topup.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_darkGray));
    }
  }

  private void AttachListenerToFragment()
  {
    element_User.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (userIsAuthenticated)
        {
          // A signed-in user opens profile editing on top of the menu.
          Intent newIntent = new Intent(getActivity(), SettingsActivity_EditProfile.class);
          startActivity(newIntent);
        }
        else
        {
          // A guest is sent to the login screen and the host activity is finished, so Back does
          // not return to this menu.
          Intent newIntent = new Intent(getActivity(), LoginActivity.class);
          startActivity(newIntent);
          getActivity().finish();
        }
      }
    });
    // The interest cells open filter popups owned by MainActivity rather than new screens.
    element_Interest_Event.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.CreateEventFilterPopup();
      }
    });
    element_Interest_Promo.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.CreatePromoFilterPopup();
      }
    });
    element_Contact.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Intent newIntent = new Intent(getActivity(), ContactUsActivity.class);
        startActivity(newIntent);
      }
    });
    // About, rate and logout are also passed to MainActivity.
    element_About.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.ShowAboutWindow();
      }
    });
    element_Rate.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.OpenStorePage();
      }
    });
    element_Logout.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.ShowLogoutWindow();
      }
    });
    // The favorite, status, order detail and topup cells each ask MainActivity to open their
    // pages.
    element_Favorite.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.OpenFavoriteActivity();
      }
    });
    element_Status.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.OpenStatusActivity();
      }
    });
    element_Interest_Seminar.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.CreateSeminarFilterPopup();
      }
    });
    element_OrderDetail.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.OpenOrderDetailPage();
      }
    });
    element_Topup.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        parent.OpenTopupPage();
      }
    });
  }
  //</editor-fold>
}

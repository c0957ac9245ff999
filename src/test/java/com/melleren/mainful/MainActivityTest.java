/*
 * Drives the main screen and its tab fragments against the per-test backend from the rule. Each
 * test starts the activity through AppHarness and acts on views or calls fragment methods
 * directly. It then uses WaitFor to watch for a reload, usually seen as a new adapter replacing
 * the old one, while paging appends to the same adapter. Screens the main one starts for a result
 * are built by hand from the recorded intent, and their result is fed back. Maintenance cases
 * point usedURL at a second server that answers 503 to everything.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.DialogList;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.Events;
import static com.melleren.mainful.AppHarness.PressDialogButton;
import static com.melleren.mainful.AppHarness.Promos;
import static com.melleren.mainful.AppHarness.Seminars;
import static com.melleren.mainful.AppHarness.StartMain;
import static com.melleren.mainful.AppHarness.Venues;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melleren.mainful.CustomAdapter.EventListAdapter;
import com.melleren.mainful.CustomAdapter.PromoListAdapter;
import com.melleren.mainful.CustomAdapter.VenueListAdapter;
import com.melleren.mainful.Fragments.EventsFragment;
import com.melleren.mainful.Fragments.PromoFragment;
import com.melleren.mainful.Fragments.SeminarFragment;
import com.melleren.mainful.ObjectData.Event;
import com.melleren.mainful.ObjectData.LocationData;
import com.melleren.mainful.ObjectData.PlacesCategory;
import com.melleren.mainful.ObjectData.Promotion;
import com.melleren.mainful.SupportView.InAppMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * A fresh backend for each test; the spinner test also locks its store directly.
     */
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void StartLoadsPageOneOfAllFourTabs()
    {
        MainActivity activity = StartMain();

        // Each list shows one page of ten rows.
        assertEquals(10, Venues(activity).listAdapter.getCount());
        assertEquals(10, Promos(activity).listAdapter.getCount());
        EventListAdapter events = Events(activity).eventAdapter;
        assertEquals(10, events.getCount());
        // The events and seminars tabs split the same event kind by type: events rows have an
        // empty type, seminar rows are typed Seminar, seven of them, fewer than a page.
        for (int i = 0; i < events.getCount(); i++)
        {
            assertEquals("", ((Event) events.getItem(i)).EventType);
        }
        EventListAdapter seminars = Seminars(activity).eventAdapter;
        assertEquals(7, seminars.getCount());
        assertEquals("Seminar", ((Event) seminars.getItem(0)).EventType);
        // The rows are on screen, not only in the adapters.
        assertEquals(10, ((ListView) Events(activity).thisView.findViewById(R.id.eventFragment_list)).getAdapter().getCount());
    }

    @Test
    public void RowsShowTheSponsorBackgroundAndEveryIssuer()
    {
        MainActivity activity = StartMain();

        VenueListAdapter places = Venues(activity).listAdapter;
        for (int i = 0; i < places.getCount(); i++)
        {
            // Each row is inflated fresh with a null convertView, and its background is matched by
            // the resource it was created from.
            Drawable background = places.getView(i, null, Venues(activity).listView).getBackground();
            // A row with no background counts as not sponsored.
            boolean sponsored = background != null && shadowOf(background).getCreatedFromResId() == R.drawable.element_mainlist_ads;
            // The venue name is the failure message, so a mismatch names its row.
            assertEquals(places.GetVenueAt(i).VenueName, places.GetVenueAt(i).IsAd, sponsored);
        }

        PromoListAdapter promos = Promos(activity).listAdapter;
        for (int i = 0; i < promos.getCount(); i++)
        {
            Promotion promo = (Promotion) promos.getItem(i);
            // A comma-separated list of four issuers; the second name fills the first extra badge
            // and the fourth the third.
            if (promo.Issuer.equals("BCA,Mandiri,BRI,CIMB"))
            {
                View row = promos.getView(i, null, Promos(activity).listView);
                assertEquals("Mandiri", ((TextView) row.findViewById(R.id.adapterPromo_badge_cc_additional1)).getText().toString());
                assertEquals("CIMB", ((TextView) row.findViewById(R.id.adapterPromo_badge_cc_additional3)).getText().toString());
                // One such promo is enough; the fail below only runs when none has four issuers.
                return;
            }
        }
        fail("No promo with four issuers");
    }

    @Test
    public void TheDailyMessageOfATabShowsOncePerDay()
    {
        StartMain();
        // Advancing the main looper's clock by twelve seconds lets the delayed daily message come
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        WaitFor(() -> ShadowDialog.getLatestDialog() instanceof InAppMessage);
        Dialog message = ShadowDialog.getLatestDialog();
        WebView content = message.findViewById(R.id.inApp_webview);
        assertTrue(shadowOf(content).getLastLoadData().data.contains("Places near you"));
        message.dismiss();

        // A second start on the same day must not show the message again.
        StartMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Waits a full second of wall-clock time so a late dialog would have had time to appear;
        // the latest dialog still being the dismissed one shows none did.
        long later = System.currentTimeMillis() + 1000;
        WaitFor(() -> System.currentTimeMillis() > later);
        assertTrue(ShadowDialog.getLatestDialog() == message);
    }

    @Test
    public void SelectingATabMakesItTheActiveOne()
    {
        MainActivity activity = StartMain();
        TabLayout tabs = activity.findViewById(R.id.mainActivity_tabs);

        tabs.getTabAt(2).select();
        assertEquals(2, activity.activeTab_index);
        tabs.getTabAt(4).select();
        assertEquals(4, activity.activeTab_index);
    }

    @Test
    public void OngoingAndExpiringTogglesFilterTheEvents() throws Exception
    {
        MainActivity activity = StartMain();
        // Kept to detect the reload, since toggling a filter replaces the adapter.
        EventListAdapter before = Events(activity).eventAdapter;

        Events(activity).thisView.findViewById(R.id.filterButton_ongoing).performClick();
        WaitFor(() -> Events(activity).eventAdapter != before);
        assertTrue(activity.eventFilter_ongoing);
        EventListAdapter ongoing = Events(activity).eventAdapter;
        assertEquals(7, ongoing.getCount());
        for (int i = 0; i < ongoing.getCount(); i++)
        {
            Event event = (Event) ongoing.getItem(i);
            // Ongoing means the start day is not after today and the end day not before it,
            // compared at day precision; the title is the failure message.
            assertTrue(event.title, !Day(event.startDate).after(Today()) && !Day(event.endDate).before(Today()));
        }

        Events(activity).thisView.findViewById(R.id.filterButton_expiring).performClick();
        WaitFor(() -> Events(activity).eventAdapter != ongoing);
        // Both toggles are on now, and the list narrows from seven rows to four.
        EventListAdapter both = Events(activity).eventAdapter;
        assertEquals(4, both.getCount());
        // Today's midnight plus 7 × 24 × 3600 × 1000 = 604,800,000 ms is the same midnight a week
        // ahead; an end day equal to it still passes.
        long week = Today().getTime() + 7L * 24 * 3600 * 1000;
        for (int i = 0; i < both.getCount(); i++)
        {
            assertFalse(Day(((Event) both.getItem(i)).endDate).after(new Date(week)));
        }
    }

    @Test
    public void NearbyListsTheEventsAroundTheUserNearestFirst()
    {
        // A stored user position lets the nearby filter measure distances.
        AppHarness.PutUserAt(-6.2, 106.82);
        MainActivity activity = StartMain();
        EventListAdapter before = Events(activity).eventAdapter;

        Events(activity).thisView.findViewById(R.id.filterButton_nearby).performClick();
        WaitFor(() -> Events(activity).eventAdapter != before);

        assertTrue(activity.eventFilter_nearby);
        EventListAdapter nearby = Events(activity).eventAdapter;
        assertEquals(9, nearby.getCount());
        // Starting at 0 also requires the first distance to be non-negative; each next one must be
        // no smaller, so rows run nearest first, and none is beyond 25.
        double last = 0;
        for (int i = 0; i < nearby.getCount(); i++)
        {
            LocationData location = ((Event) nearby.getItem(i)).Locations.get(0);
            assertTrue(location.Distance >= last && location.Distance <= 25);
            last = location.Distance;
        }
    }

    @Test
    public void NearbyWithoutALocationIsTurnedOffWithAMessage()
    {
        MainActivity activity = StartMain();
        EventListAdapter before = Events(activity).eventAdapter;

        Events(activity).thisView.findViewById(R.id.filterButton_nearby).performClick();
        // The permission result is delivered by hand with request code 708 and grant result 0,
        // which is PERMISSION_GRANTED; with no stored position there is still no location.
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(708, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});

        assertEquals("Unable to get your location, please try again later", DialogMessage());
        assertFalse(activity.eventFilter_nearby);
        // The same adapter instance shows the failed nearby request never reloaded the list.
        assertTrue(Events(activity).eventAdapter == before);
    }

    @Test
    public void PullToRefreshReloadsAndStopsTheSpinner()
    {
        MainActivity activity = StartMain();
        EventListAdapter before = Events(activity).eventAdapter;
        SwipeRefreshLayout swipe = Events(activity).thisView.findViewById(R.id.eventFragment_SwipeRefreshLayout);

        // onRefresh is called directly rather than by a swipe, so the spinner is turned on by hand
        // to check it is turned off again.
        swipe.setRefreshing(true);
        Events(activity).onRefresh();
        WaitFor(() -> Events(activity).eventAdapter != before);

        assertFalse(swipe.isRefreshing());
        // A refresh starts over at page one.
        assertEquals(10, Events(activity).eventAdapter.getCount());
    }

    @Test
    public void ReachingTheLastRowLoadsTheSecondPage()
    {
        MainActivity activity = StartMain();
        EventListAdapter events = Events(activity).eventAdapter;
        String first = ((Event) events.getItem(0)).title;

        // Building the view of the tenth row, the last of page one, is what asks for the next
        // page.
        events.getView(9, null, Events(activity).listView);
        WaitFor(() -> events.getCount() == 20);
        // The second page is appended to the same adapter, so its first row is unchanged.
        assertEquals(first, ((Event) events.getItem(0)).title);
    }

    /** The server goes into maintenance before page 2 of the events is asked for. */
    @Test
    public void AnEventsPageInMaintenanceStopsTheSpinnerAndOffersARetry() throws Exception
    {
        MainActivity activity = StartMain();
        HttpServer maintenance = AppHarness.Answering(503, "");
        ((DataStorage) activity.getApplication()).usedURL = AppHarness.Address(maintenance);
        EventListAdapter before = Events(activity).eventAdapter;
        Events(activity).onRefresh();
        WaitFor(() -> Events(activity).eventAdapter != before);

        // Asking for the tenth row's view requests the next page from the maintenance server.
        Events(activity).eventAdapter.getView(9, null, Events(activity).listView);
        WaitFor(() -> "The server is undergoing maintenance, we are sorry for the inconvenience".equals(DialogMessage()));
        maintenance.stop(0);
        // After the maintenance message the loading mark is hidden and a retry button offered, so
        // no spinner is left running.
        assertEquals(View.GONE, Events(activity).thisView.findViewById(R.id.eventFragment_loading).getVisibility());
        assertEquals(View.VISIBLE, Events(activity).thisView.findViewById(R.id.fragment_retryButton).getVisibility());
    }

    @Test
    public void ChoosingACityReloadsTheListsForThatCity()
    {
        MainActivity activity = StartMain();
        VenueListAdapter before = Venues(activity).listAdapter;

        // The button's label shows the current city; the click starts the chooser for a result.
        AppHarness.Click(activity, "City: Global");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is built from the recorded intent, since the runner only records it.
        LocationChooserActivity cities = Robolectric.buildActivity(LocationChooserActivity.class, chooser.intent).setup().get();
        ListView cityList = cities.findViewById(R.id.searchLocation_CityList);
        WaitFor(() -> cityList.getAdapter() != null);
        assertEquals("Bandung", cityList.getAdapter().getItem(0));
        PickRow(cityList, 0);
        // Handing the chooser's result code and intent back triggers the reload.
        shadowOf(activity).receiveResult(chooser.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        // Waits for both a new places adapter and an events list below a full page, a sign the
        // city reached the events too.
        WaitFor(() -> Venues(activity).listAdapter != before && Events(activity).eventAdapter.getCount() < 10);

        assertEquals("Bandung", ((DataStorage) activity.getApplication()).selectedUserCity);
        assertTrue(AppHarness.FindText(activity.getWindow().getDecorView(), "City: Bandung") != null);
        VenueListAdapter venues = Venues(activity).listAdapter;
        assertTrue(venues.getCount() > 0);
        for (int i = 0; i < venues.getCount(); i++)
        {
            assertEquals("Bandung", venues.GetVenueAt(i).City);
        }
        EventListAdapter events = Events(activity).eventAdapter;
        for (int i = 0; i < events.getCount(); i++)
        {
            boolean inBandung = false;
            for (LocationData location : ((Event) events.getItem(i)).Locations)
            {
                // An event counts as in the city when any one of its locations is.
                inBandung |= location.City.equals("Bandung");
            }
            assertTrue(inBandung);
        }
    }

    @Test
    public void SearchingCitiesWhileTheServerIsInMaintenanceKeepsTheChooserOpen() throws IOException
    {
        // The application points at the 503 server before the chooser opens, so the chooser's
        // first load meets maintenance.
        HttpServer maintenance = AppHarness.Answering(503, "");
        ((DataStorage) RuntimeEnvironment.getApplication()).usedURL = AppHarness.Address(maintenance);
        LocationChooserActivity cities = Robolectric.buildActivity(LocationChooserActivity.class).setup().get();
        WaitFor(() -> "The server is undergoing maintenance, we are sorry for the inconvenience".equals(DialogMessage()));

        AppHarness.Type(cities, R.id.searchLocation_searchField, "Band");
        cities.findViewById(R.id.searchLocation_button_search).performClick();
        // A search during maintenance leaves the chooser open and its search button visible.
        assertFalse(cities.isFinishing());
        assertEquals(View.VISIBLE, cities.findViewById(R.id.searchLocation_button_search).getVisibility());
        maintenance.stop(0);
    }

    @Test
    public void PlaceCategoryAndParkingFiltersReloadThePlaces()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = StartMain();
        VenueListAdapter before = Venues(activity).listAdapter;

        // The category screen answers the places tab with the picked category and sub-category.
        Venues(activity).thisView.findViewById(R.id.places_emergencyCategory).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(activity).getNextStartedActivityForResult();
        EmergencyCategorySelector categories = Robolectric.buildActivity(EmergencyCategorySelector.class, selector.intent).setup().get();
        ListView categoryList = categories.findViewById(R.id.listView_categorySelectorList);
        WaitFor(() -> categoryList.getAdapter() != null);
        // Every row with this name is picked; the loop does not stop at the first match.
        for (int i = 0; i < categoryList.getCount(); i++)
        {
            if (((PlacesCategory) categoryList.getAdapter().getItem(i)).CategoryName.equals("Hospital & Clinic"))
            {
                PickRow(categoryList, i);
            }
        }
        // Picking a category opens a dialog of its sub-categories; the first is chosen and
        // confirmed.
        WaitFor(() -> DialogList() != null);
        PickRow(DialogList(), 0);
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(selector.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        WaitFor(() -> Venues(activity).listAdapter != before);

        VenueListAdapter hospitals = Venues(activity).listAdapter;
        assertEquals(1, hospitals.getCount());
        assertEquals("Kuningan Medical Center", hospitals.GetVenueAt(0).VenueName);

        // The emergency trigger opens options, and Book parking narrows the places to those with
        // parking.
        Venues(activity).thisView.findViewById(R.id.placeFragment_EmergencyTrigger).performClick();
        AppHarness.Click(activity, "Book parking");
        WaitFor(() -> Venues(activity).listAdapter != hospitals);
        VenueListAdapter parking = Venues(activity).listAdapter;
        assertEquals(8, parking.getCount());
        for (int i = 0; i < parking.getCount(); i++)
        {
            assertTrue(parking.GetVenueAt(i).HasParking);
        }
    }

    @Test
    public void InterestFilterLimitsTheEventsToTheCheckedCategories()
    {
        // Logged in first, since a logged-out interest tile only shows a message.
        AppHarness.LogIn();
        MainActivity activity = StartMain();
        EventListAdapter before = Events(activity).eventAdapter;

        activity.findViewById(R.id.menuFragment_EventInterest).performClick();
        WaitFor(() -> DialogList() != null);
        ListView categories = DialogList();
        // Row 0 stays checked and every other row is cleared, leaving one category, which the
        // listed events carry as ID 1.
        for (int i = 1; i < categories.getCount(); i++)
        {
            categories.setItemChecked(i, false);
        }
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);
        WaitFor(() -> Events(activity).eventAdapter != before);

        EventListAdapter events = Events(activity).eventAdapter;
        assertTrue(events.getCount() > 0);
        for (int i = 0; i < events.getCount(); i++)
        {
            assertEquals(1, ((Event) events.getItem(i)).Category.ID);
        }
        // The choice is saved in the event filter preference under the category key.
        assertTrue(SavedEventFilter().contains("EventCategoryID"));

        // Every category checked again: no filter, and none saved.
        activity.findViewById(R.id.menuFragment_EventInterest).performClick();
        WaitFor(() -> DialogList() != null);
        for (int i = 1; i < DialogList().getCount(); i++)
        {
            DialogList().setItemChecked(i, true);
        }
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);
        WaitFor(() -> Events(activity).eventAdapter != events);
        // The default nothing is returned when the preference is absent, so this holds whether the
        // filter was removed or saved without a category.
        assertFalse(SavedEventFilter().contains("EventCategoryID"));
    }

    @Test
    public void TheEventsSpinnerShowsWhileThePageLoadsAndNotOverTheList()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The loading mark is checked while the test holds the backend store's lock, before the
        // first events page can be served from it.
        synchronized (server.backend.store())
        {
            controller.setup();
            assertEquals(View.VISIBLE, Events(controller.get()).initialLoadingMark.getVisibility());
        }
        EventsFragment events = Events(controller.get());
        WaitFor(() -> events.eventAdapter != null);
        // Once the adapter exists the mark is hidden.
        assertEquals(View.GONE, events.initialLoadingMark.getVisibility());

        // The tab's view is built again, as the pager does for a page it let go.
        controller.get().getSupportFragmentManager().beginTransaction().detach(events).commitNow();
        controller.get().getSupportFragmentManager().beginTransaction().attach(events).commitNow();
        // A rebuilt view must not show the mark again over rows already loaded.
        assertEquals(View.GONE, events.initialLoadingMark.getVisibility());
    }

    @Test
    public void ListsReloadedBeforeTheirTabsAreDrawnShowTheRowsTheyOpen()
    {
        // Stops short of visible(), so both lists are reloaded before their tabs are drawn.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        // The fragments are private fields of the activity, read by reflection.
        PromoFragment promos = ReflectionHelpers.getField(controller.get(), "promoFragment");
        SeminarFragment seminars = ReflectionHelpers.getField(controller.get(), "seminarFragment");
        WaitFor(() -> promos.listAdapter != null && seminars.eventAdapter != null);
        PromoListAdapter firstPromos = promos.listAdapter;
        EventListAdapter firstSeminars = seminars.eventAdapter;

        // Both setters reload their lists; the wait confirms new adapters before the window is
        // shown.
        controller.get().SetPromoFilter(false, true);
        controller.get().SetSeminarFilter(false, true);
        WaitFor(() -> promos.listAdapter != firstPromos && seminars.eventAdapter != firstSeminars);
        controller.visible();
        shadowOf(Looper.getMainLooper()).idle();

        // Matching item ids position by position shows each list view holds the reloaded rows, not
        // the first ones.
        assertEquals(Ids(promos.listAdapter), Ids(promos.listView.getAdapter()));
        assertEquals(Ids(seminars.eventAdapter), Ids(seminars.listView.getAdapter()));
    }

    @Test
    public void LoggedOutTilesOfferTheLoginInstead()
    {
        MainActivity activity = StartMain();

        activity.findViewById(R.id.menuFragment_EventInterest).performClick();
        assertEquals("You must be logged in to choose your event interests", DialogMessage());
        activity.findViewById(R.id.menuFragment_Fav).performClick();
        // Logged out, the favourites tile starts no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void LogoutForgetsTheTokenAndRestarts()
    {
        AppHarness.LogIn();
        MainActivity activity = StartMain();
        assertTrue(activity.IsTokenExist());

        activity.findViewById(R.id.menuFragment_Logout).performClick();
        // Confirming clears both the stored token and the application's copy, then restarts the
        // main screen.
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("", AppHarness.Token());
        assertEquals("", ((DataStorage) activity.getApplication()).GetToken());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static void PickRow(ListView list, int position)
    {
        // Passes the built row view with its position and id, then drains the main looper so click
        // handlers posted there run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String SavedEventFilter()
    {
        // Returns nothing when no event filter has been saved.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("KEY_EVENT_FILTER", "nothing");
    }

    private static List<Long> Ids(ListAdapter adapter)
    {
        // Item ids in adapter order; two adapters with equal lists show the same rows.
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            ids.add(adapter.getItemId(i));
        }
        return ids;
    }

    private static Date Today() throws Exception
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatting to year-month-day and parsing back drops the time of day, giving today's
        // midnight in the default time zone.
        return format.parse(format.format(new Date()));
    }

    private static Date Day(String formatted) throws Exception
    {
        // Event dates are day, English short month name and year, parsed to their midnight so they
        // compare with Today().
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(formatted);
    }
}

/*
 * Robolectric tests that drive the event, seminar, promo and place screens the way a user reaches
 * them, against a local backend that the JUnit rule supplies. Most tests find a list row by the
 * text it shows (Row), press it and capture the intent this starts (PressRow), then build the
 * target screen with Load, which waits until the wait dialog is gone. Backend content lives in
 * server.backend.store(), which tests change under a lock on that store to withdraw places, events
 * or brands, or to seed favourites. Some tests replace the AsyncTask executor, through HoldTasks
 * or a single-thread executor, so that background requests run in a known order or only after a
 * tap sequence has finished. Logged-in tests call LogIn before StartMain, so the new MainActivity
 * sees the session.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Address;
import static com.melleren.mainful.AppHarness.Answering;
import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.Events;
import static com.melleren.mainful.AppHarness.FindText;
import static com.melleren.mainful.AppHarness.LogIn;
import static com.melleren.mainful.AppHarness.Promos;
import static com.melleren.mainful.AppHarness.StartMain;
import static com.melleren.mainful.AppHarness.Venues;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melleren.mainful.CustomAdapter.EventListAdapter;
import com.melleren.mainful.ObjectData.Event;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The event, seminar, promo and place pages as a user reaches them: from the rows of the tabs,
 * from other pages and from links.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest
{
    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own
     * BackendRule, which is applied around that test.
     */
    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void EventRowOpensItsPageWhoseSimilarEventsOpenInTurn()
    {
        MainActivity main = StartMain();
        // PressRow returns the intent that the row tap started, and Load builds the detail screen
        // from it and waits until the screen has finished loading.
        EventDetailActivity detail = Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night"));

        assertEquals("Jakarta Jazz Night", Text(detail, R.id.eventDetail_title));
        assertEquals("Event", detail.getTitle().toString());
        assertEquals("Ticket", Text(detail, R.id.eventDetail_free));
        View similar = detail.findViewById(R.id.eventDetail_event1);
        assertEquals("Surabaya Harbour Concert", Text(similar, R.id.adapterEvents_title));
        similar.performClick();
        // The similar-event slot starts a new detail screen from the detail screen itself, so its
        // intent is taken from the detail's shadow, not from main's.
        EventDetailActivity next = Load(EventDetailActivity.class, shadowOf(detail).getNextStartedActivity());
        assertEquals("Surabaya Harbour Concert", Text(next, R.id.eventDetail_title));
    }

    @Test
    public void LikeOnAnEventPageCountsAndUpdatesItsRowOnReturn()
    {
        LogIn();
        MainActivity main = StartMain();
        Intent opened = PressRow(main, Events(main).listView, "Jakarta Jazz Night");
        EventDetailActivity detail = Load(EventDetailActivity.class, opened);
        // The seeded event starts at 42 likes, and one tap is expected to bring it to 43.
        assertEquals("42", Text(detail, R.id.eventDetail_likeAmount));

        detail.findViewById(R.id.eventDetail_likeButton).performClick();
        // The like goes through a background request, so the count is polled instead of read right
        // after the click.
        WaitFor(() -> Text(detail, R.id.eventDetail_likeAmount).equals("43"));
        detail.onBackPressed();
        // Robolectric does not deliver a finished activity's result by itself, so the result code
        // and intent that the detail set on back are passed to main together with the intent that
        // opened it.
        shadowOf(main).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        // The row position is looked up again by title, and the adapter item must now carry the
        // like state that came back from the detail screen.
        Event row = (Event) Events(main).eventAdapter.getItem(Row(Events(main).listView, "Jakarta Jazz Night"));
        assertTrue(row.IsLiked);
        assertEquals(43, row.TotalLike);
    }

    @Test
    public void LikesFromListRowsAskForALoginThenCount()
    {
        MainActivity loggedOut = StartMain();
        ListView promos = Promos(loggedOut).listView;
        // getView with a null convertView binds a fresh row for that position, so its like button
        // runs the adapter's real listener without any layout pass.
        promos.getAdapter().getView(Row(promos, "Smartphone Cashback 500K"), null, promos).findViewById(R.id.promoAdapter_likeButton).performClick();
        // No WaitFor here: the login check has to show its dialog as soon as the button is tapped,
        // before any request.
        assertEquals("You must be logged in to like this promotion", DialogMessage());

        LogIn();
        // A new MainActivity is started after LogIn so that its tabs are built with the session.
        MainActivity main = StartMain();
        ListView places = Venues(main).listView;
        // The position is kept in a local so the WaitFor lambda can capture it; the adapter item
        // at that position must reach 8 likes.
        int row = Row(places, "Senayan Central Mall");
        places.getAdapter().getView(row, null, places).findViewById(R.id.placeAdapter_likeButton).performClick();
        WaitFor(() -> Venues(main).listAdapter.GetVenueAt(row).TotalLike == 8);
        assertTrue(Venues(main).listAdapter.GetVenueAt(row).IsLiked);
    }

    @Test
    public void FavouritesAddedOnPagesAreListedSearchedAndRemoved()
    {
        LogIn();
        MainActivity main = StartMain();
        Click(Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night")), "Favorite");
        // Adding a favourite is a background request, so the confirmation dialog is polled for.
        WaitFor(() -> "This event has been added to your favorite list".equals(DialogMessage()));
        Click(Load(PromoDetailActivity.class, PressRow(main, Promos(main).listView, "Smartphone Cashback 500K")), "Favorite");
        WaitFor(() -> "This promotion has been added to your favorite list".equals(DialogMessage()));

        main.findViewById(R.id.menuFragment_Fav).performClick();
        // The menu button starts the favourites screen; that screen is built from the captured
        // intent.
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = favourites.findViewById(R.id.favoriteFragment_list);
        // The adapter is set only after the first load, and two rows are expected: the event and
        // the promo added above.
        WaitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        favourites.findViewById(R.id.toolbar_searchButton).performClick();
        EditText search = favourites.findViewById(R.id.favorite_searchField);
        search.setText("jazz");
        // The search runs on an Enter key-down sent to the field, and only the event row matches
        // the search text, so the count goes from 2 to 1.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        WaitFor(() -> list.getAdapter().getCount() == 1);

        Intent opened = PressRow(favourites, list, "Jakarta Jazz Night");
        EventDetailActivity detail = Load(EventDetailActivity.class, opened);
        Click(detail, "Favorite");
        WaitFor(() -> "This event has been removed from your favorite list".equals(DialogMessage()));
        detail.onBackPressed();
        // The detail's result is handed back to the favourites screen, which then reports that no
        // data was found once the event has been removed.
        shadowOf(favourites).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        WaitFor(() -> "No data was found".equals(DialogMessage()));
    }

    @Test
    public void PromoPageListsItsOtherLocationsWithTheirAddressesAndMaps()
    {
        // Registers a handler for geo URIs, so the map intent started from the location list can
        // resolve on the device.
        InstallApp(Intent.ACTION_VIEW, "geo");
        MainActivity main = StartMain();
        PromoDetailActivity promo = Load(PromoDetailActivity.class, PressRow(main, Promos(main).listView, "Movie Tuesday 2-for-1"));
        assertEquals("Movie Tuesday 2-for-1", Text(promo, R.id.promoDetail_title));
        assertEquals(View.VISIBLE, promo.findViewById(R.id.promoDetail_otherLoc3).getVisibility());

        Click(promo, "Show all locations");
        OtherVenuesActivity others = Robolectric.buildActivity(OtherVenuesActivity.class, shadowOf(promo).getNextStartedActivity()).setup().get();
        ListView list = others.findViewById(R.id.listView_otherVenues);
        // The promo has four locations, while its page itself shows the first three slots.
        assertEquals(4, list.getAdapter().getCount());
        int row = Row(list, "Paskal Square Mall");
        assertEquals("Jl. Pasirkaliki No. 25", Text(list.getAdapter().getView(row, null, list), R.id.venueAdapter_address1));
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        // The map URI carries the coordinates twice and the place name as the label, with a space
        // encoded as %20; the event page's map button asserts a + for a space.
        assertEquals("geo:-6.915,107.594?q=-6.915,107.594(Paskal%20Square%20Mall)", shadowOf(others).getNextStartedActivity().getDataString());
    }

    @Test
    public void PlacePageShowsThreeOfEachAndShowAllListsEveryOne()
    {
        MainActivity main = StartMain();
        VenuePageActivity place = Load(VenuePageActivity.class, PressRow(main, Venues(main).listView, "Tunjungan Galleria"));
        // Both counts are 11, more than the three slots the page shows for events and for promos.
        assertEquals("11 Event(s)", Text(place, R.id.venuePage_eventNumber));
        assertEquals("11 Promo(s)", Text(place, R.id.venuePage_promoNumber));
        assertEquals(View.VISIBLE, place.findViewById(R.id.homeFragment_event3).getVisibility());
        assertEquals(View.VISIBLE, place.findViewById(R.id.homeFragment_promo3).getVisibility());

        Click(place, "Show all events");
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, shadowOf(place).getNextStartedActivity()).setup().get();
        ListView eventList = events.findViewById(R.id.listView_eventList);
        WaitFor(() -> eventList.getAdapter() != null);
        // Rows arrive in pages, as with favourites, so binding the last row asks for the next
        // page; the count reaches all 11 only after that load.
        ScrollToEnd(eventList);
        WaitFor(() -> eventList.getAdapter().getCount() == 11);
        Click(place, "Show all promos");
        PromoListActivity promos = Robolectric.buildActivity(PromoListActivity.class, shadowOf(place).getNextStartedActivity()).setup().get();
        ListView promoList = promos.findViewById(R.id.listView_promoList);
        WaitFor(() -> promoList.getAdapter() != null);
        ScrollToEnd(promoList);
        WaitFor(() -> promoList.getAdapter().getCount() == 11);

        place.findViewById(R.id.homeFragment_event1).performClick();
        EventDetailActivity first = Load(EventDetailActivity.class, shadowOf(place).getNextStartedActivity());
        // The first event slot on the place page must open the event whose title it shows.
        assertEquals(Text(place.findViewById(R.id.homeFragment_event1), R.id.adapterEvents_title), Text(first, R.id.eventDetail_title));
    }

    @Test
    public void SharingAnEventSendsItsTitleAndLink()
    {
        MainActivity main = StartMain();
        EventDetailActivity detail = Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night"));

        Click(detail, "Share");
        // Sharing goes through a chooser started for a result, and the actual share intent travels
        // inside it as the EXTRA_INTENT extra.
        Intent share = shadowOf(detail).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is built from the event title, its organiser and the app name, joined as
        // shown.
        assertEquals("Jakarta Jazz Night by Nada Live Productions | Mainful", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://mainful.example/event/jakarta-jazz-night", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ContactAndMapButtonsHandTheEventToOtherApps()
    {
        // One handler is installed for each intent the four buttons send, so every implicit intent
        // can resolve: web, dial, mail by MIME type and map.
        InstallApp(Intent.ACTION_VIEW, "https");
        InstallApp(Intent.ACTION_DIAL, "tel");
        InstallApp(Intent.ACTION_SEND, "message/rfc822");
        InstallApp(Intent.ACTION_VIEW, "geo");
        MainActivity main = StartMain();
        EventDetailActivity detail = Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night"));

        Click(detail, "Website");
        assertEquals("https://events.example/1", shadowOf(detail).getNextStartedActivity().getDataString());
        Click(detail, "Call");
        assertEquals("tel:021-555-2001", shadowOf(detail).getNextStartedActivity().getDataString());
        Click(detail, "Email");
        // The email button sends the address as a one-element array in EXTRA_EMAIL, not as URI
        // data.
        assertArrayEquals(new String[] {"tickets1@events.example"}, shadowOf(detail).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        Click(detail, "Show location on map");
        // The map URI repeats the coordinates and adds the place name as the label, with a space
        // encoded as +.
        assertEquals("geo:-6.225,106.799?q=-6.225,106.799(Senayan+Central+Mall)", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void APosterOpensItsImageFullSize()
    {
        MainActivity main = StartMain();
        EventDetailActivity detail = Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night"));

        detail.findViewById(R.id.eventDetail_additionalPoster1).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        // The poster tap passes the full-size image location to the viewer as the imageUrl extra,
        // under the backend's base address.
        assertEquals(server.backend.mapiUrl() + "img/seminar-250.png", opened.getStringExtra("imageUrl"));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, opened).setup().get();
        // The viewer downloads the image in the background, so the test waits until the ImageView
        // has a drawable.
        WaitFor(() -> ((ImageView) viewer.findViewById(R.id.imageViewer_image)).getDrawable() != null);
        assertEquals("Jakarta Jazz Night", viewer.getTitle().toString());
    }

    @Test
    public void ParkingButtonAsksForALoginThenOpensTheParkingPage()
    {
        MainActivity main = StartMain();
        Click(Load(VenuePageActivity.class, PressRow(main, Venues(main).listView, "Senayan Central Mall")), "Parking");
        // Logged out, the parking button only shows the login message and starts nothing.
        assertEquals("You must be logged in to access this feature", DialogMessage());

        LogIn();
        shadowOf(main).clearNextStartedActivities(); // the MainActivity the login starts
        VenuePageActivity place = Load(VenuePageActivity.class, PressRow(main, Venues(main).listView, "Senayan Central Mall"));
        Click(place, "Parking");
        // The parking page opens only after a check request, so the test waits for a started
        // activity to be queued.
        WaitFor(() -> shadowOf(place).peekNextStartedActivity() != null);
        assertEquals(Parking_Main.class.getName(), shadowOf(place).getNextStartedActivity().getComponent().getClassName());
        // The place's ID (1 for this place) is stored on the application object for the parking
        // screen to read.
        assertEquals(1, ((DataStorage) place.getApplication()).Parking_LocationID);
    }

    @Test
    public void PagesOpenedFromANotificationReportItsTrackingId()
    {
        // A tracking ID in the extras, as a notification supplies it, must make each screen report
        // one engagement to the backend.
        Load(EventDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class)
                .putExtra("eventID", 1).putExtra("TrackingID", "push-17"));
        Load(VenuePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), VenuePageActivity.class)
                .putExtra("selectedVenueID", 1).putExtra("TrackingID", "push-18"));

        // Exactly two engagement rows are expected, one per screen opened above.
        WaitFor(() -> server.backend.store().rows("engagements").size() == 2);
        for (JsonObject engagement : server.backend.store().rows("engagements"))
        {
            // The two reports may arrive in either order, so each row only has to carry one of the
            // two IDs.
            assertTrue(engagement.get("TrackingID").getAsString().matches("push-1[78]"));
        }
    }

    /** The place is withdrawn while the user looks at it: the parking check answers Status false. */
    @Test
    public void ParkingOfAWithdrawnPlaceShowsTheFailureAndOpensNothing()
    {
        LogIn();
        MainActivity main = StartMain();
        shadowOf(main).clearNextStartedActivities(); // the MainActivity the login starts
        ListView places = Venues(main).listView;
        // The row position is taken before the place page is opened, so the list row's book button
        // can be pressed later.
        int row = Row(places, "Senayan Central Mall");
        VenuePageActivity place = Load(VenuePageActivity.class, PressRow(main, places, "Senayan Central Mall"));
        // The backend serves requests on another thread, so the shared store is changed only while
        // holding its lock.
        synchronized (server.backend.store())
        {
            // Place 1 is removed after its page has loaded, so the page is still shown while the
            // backend no longer knows the place.
            server.backend.store().rows("places").removeIf(p -> p.get("ID").getAsInt() == 1);
        }

        Click(place, "Parking");
        WaitFor(() -> "Something went wrong, please try again later".equals(DialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // The book button on the list row runs the same parking check and must fail the same way
        // once the first dialog is dismissed.
        places.getAdapter().getView(row, null, places).findViewById(R.id.placeAdapter_bookButton).performClick();
        WaitFor(() -> "Something went wrong, please try again later".equals(DialogMessage()));
        assertNull(shadowOf(place).getNextStartedActivity());
        // Neither screen may have started an activity after either failure.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // ---- slips mended ------------------------------------------------------------------------

    /** C.1 #8: links carry no extras. */
    @Test
    public void LinksWithoutExtrasOpenThePagesBySlug()
    {
        // Each link is resolved through the manifest's intent filters and carries no extras, so
        // each screen has to load its content by the slug in the URI.
        EventDetailActivity seminar = OpenLink(EventDetailActivity.class, "seminar/startup-funding-101");
        assertEquals("Startup Funding 101", Text(seminar, R.id.eventDetail_title));
        // The screen title comes from the content's type; a seminar shows Seminar where an event
        // shows Event.
        assertEquals("Seminar", seminar.getTitle().toString());
        assertEquals("Movie Tuesday 2-for-1", Text(OpenLink(PromoDetailActivity.class, "promo/movie-tuesday-2-for-1"), R.id.promoDetail_title));
        assertEquals("Senayan Central Mall", Text(OpenLink(VenuePageActivity.class, "place/senayan-central-mall"), R.id.venuePage_venueName));
    }

    /** A promo link whose slug the server does not know: Status false, no Data. */
    @Test
    public void AnUnknownPromoLinkShowsTheMessageWithoutParsing()
    {
        // Load is not used because it waits for the dialog to go away, and here the error dialog
        // is the expected end state.
        Robolectric.buildActivity(PromoDetailActivity.class, Link(PromoDetailActivity.class, "promo/no-such-promo")).setup();
        WaitFor(() -> "Something went wrong, please try again later".equals(DialogMessage()));
    }

    /** C.1 #2: a promo opened by link has no promoID extra. */
    @Test
    public void APromoOpenedByLinkIsAddedToFavouritesByItsOwnId()
    {
        LogIn();
        // The favourite request has to use the ID that came with the loaded promo, since the link
        // supplied none.
        Click(OpenLink(PromoDetailActivity.class, "promo/movie-tuesday-2-for-1"), "Favorite");
        WaitFor(() -> "This promotion has been added to your favorite list".equals(DialogMessage()));
    }

    /** A promo whose brand is gone comes with a null brand, so no website, phone or mail. */
    @Test
    public void APromoWithoutABrandSaysItHasNoWebsitePhoneOrMail()
    {
        // Brand 6 is removed before any screen exists, so no request can be in flight and the
        // store is changed without its lock.
        server.backend.store().rows("brands").removeIf(brand -> brand.get("ID").getAsInt() == 6);
        PromoDetailActivity promo = Load(PromoDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PromoDetailActivity.class).putExtra("promoID", 6));

        Click(promo, "Website");
        // Each of the three buttons shows its own message straight away and sends no intent.
        assertEquals("This promotion does not have a website", DialogMessage());
        Click(promo, "Call");
        assertEquals("This brand did not register their phone number", DialogMessage());
        Click(promo, "Email");
        assertEquals("This brand did not register their Email Address", DialogMessage());
    }

    /** The server in maintenance while a promo page opens: OK leaves the page, which has nothing loaded. */
    @Test
    public void APromoPageOpenedInMaintenanceClosesOnOk() throws Exception
    {
        // A separate local server answers 503 with an empty body, and the application's base URL
        // is pointed at it before the screen is built.
        HttpServer maintenance = Answering(503, "");
        ((DataStorage) RuntimeEnvironment.getApplication()).usedURL = Address(maintenance);
        // Built directly, as Load would wait for a dialog to vanish that is meant to stay.
        PromoDetailActivity promo = Robolectric.buildActivity(PromoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PromoDetailActivity.class).putExtra("promoID", 6)).setup().get();
        WaitFor(() -> "The server is undergoing maintenance, we are sorry for the inconvenience".equals(DialogMessage()));

        // The OK button is found by its text inside the dialog's window, and pressing it must
        // finish the page.
        FindText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        WaitFor(promo::isFinishing);
        // Stops the maintenance server with no grace period.
        maintenance.stop(0);
    }

    /** C.1 #6: Android restores a page after the process ended, with an empty session. */
    @Test
    public void PagesRestoredWithoutTheSessionStillKnowTheUser()
    {
        LogIn();
        MainActivity main = StartMain();
        Intent promoPage = PressRow(main, Promos(main).listView, "Smartphone Cashback 500K");
        Intent placePage = PressRow(main, Venues(main).listView, "Senayan Central Mall");
        ((DataStorage) main.getApplication()).SetToken("");

        PromoDetailActivity promo = Load(PromoDetailActivity.class, promoPage);
        promo.findViewById(R.id.promoDetail_likeButton).performClick();
        // The like must still count, bringing the promo to 42 and the place to 8.
        WaitFor(() -> Text(promo, R.id.promoDetail_likeAmount).equals("42"));
        VenuePageActivity place = Load(VenuePageActivity.class, placePage);
        place.findViewById(R.id.placeDetail_likeButton).performClick();
        WaitFor(() -> Text(place, R.id.placeDetail_likeAmount).equals("8"));
    }

    /** C.1 #7: images beyond the fifth poster slot; downloads end in the order they start. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void TheMainPosterKeepsTheFirstImageOfMoreThanFive() throws Exception
    {
        // A single-thread executor runs background tasks one at a time in submission order, so the
        // image downloads finish in the order they started.
        ExecutorService inOrder = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(inOrder);
        MainActivity main = StartMain();
        EventDetailActivity detail = Load(EventDetailActivity.class, PressRow(main, Events(main).listView, "Jakarta Jazz Night"));
        // An empty task submitted last completes only after every earlier download, so waiting on
        // it waits for all of them.
        inOrder.submit(() -> { }).get();
        // Running the main looper delivers the download results that were posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();

        BitmapDrawable poster = (BitmapDrawable) ((ImageView) detail.findViewById(R.id.eventDetail_poster)).getDrawable();
        // The expected image is read from the stub backend's files, relative to the test's working
        // directory.
        byte[] first = Files.readAllBytes(Paths.get("stubs/backend/img/event-250.png"));
        // sameAs compares pixels, which needs the native graphics mode set on this test so that
        // decoding produces real bitmaps.
        assertTrue(poster.getBitmap().sameAs(BitmapFactory.decodeByteArray(first, 0, first.length)));
        inOrder.shutdown();
    }

    /** C.1 #9: "Tunjungan Night Market" has no images. */
    @Test
    public void RefreshingEventsKeepsWorkingWithAnEventWithoutImages()
    {
        MainActivity main = StartMain();
        // Row throws when no row shows the text, so this also checks that the event without images
        // is listed.
        Row(Events(main).listView, "Tunjungan Night Market");
        EventListAdapter before = Events(main).eventAdapter;

        Events(main).onRefresh();
        // A refresh replaces the adapter instance, so a new adapter means the refresh has
        // finished.
        WaitFor(() -> Events(main).eventAdapter != before);
        // All 10 events, the one without images included, must still be listed after the refresh.
        assertEquals(10, Events(main).eventAdapter.getCount());
    }

    /** Two like taps before the first request is sent; each row's count comes back to that row. */
    @Test
    public void QuickLikesOnTwoEventRowsCountEach()
    {
        LogIn();
        MainActivity main = StartMain();
        ListView list = Events(main).listView;
        int jazz = Row(list, "Jakarta Jazz Night"), rooftop = Row(list, "Indie Rooftop Sessions");
        // From here on, background requests queue behind a blocked task, so both taps happen
        // before either request is sent.
        CountDownLatch tapped = HoldTasks();
        list.getAdapter().getView(jazz, null, list).findViewById(R.id.eventAdapter_likeButton).performClick();
        list.getAdapter().getView(rooftop, null, list).findViewById(R.id.eventAdapter_likeButton).performClick();
        tapped.countDown();

        // Each row must get its own count back: 43 for the first event and 18 for the second.
        WaitFor(() -> ((Event) Events(main).eventAdapter.getItem(jazz)).TotalLike == 43
                && ((Event) Events(main).eventAdapter.getItem(rooftop)).TotalLike == 18);
    }

    /**
     * The same on the favourites; then a like the server refuses (its event was taken down) shows
     * on the row as before the tap.
     */
    @Test
    public void QuickLikesOnFavouritesCountEachAndARefusedOneShowsOnItsRow()
    {
        LogIn();
        Favourite(1, 2);
        FavoriteActivity favourites = OpenFavourites(2);
        ListView list = favourites.findViewById(R.id.favoriteFragment_list);
        // LikeShownRow uses the list's child views, which exist only once both rows are laid out.
        WaitFor(() -> list.getChildCount() == 2);
        CountDownLatch tapped = HoldTasks();
        LikeShownRow(list, 0);
        LikeShownRow(list, 1);
        tapped.countDown();
        WaitFor(() -> ((Event) list.getAdapter().getItem(0)).TotalLike == 43 && ((Event) list.getAdapter().getItem(1)).TotalLike == 18);

        synchronized (server.backend.store())
        {
            // Event 1 is removed under the store lock, so the backend refuses the next like on it.
            server.backend.store().rows("events").removeIf(e -> e.get("ID").getAsInt() == 1);
        }
        tapped = HoldTasks();
        View before = list.getChildAt(0);
        LikeShownRow(list, 0);
        // The tap redraws the shown row before its held request runs, which is seen as a different
        // child view at position 0.
        WaitFor(() -> list.getChildAt(0) != before);
        tapped.countDown();
        WaitFor(() -> "Unable to fulfill your request, please try again later".equals(DialogMessage()));
        // After the refusal the item must still be liked, as it was after the first round of likes
        // and before this tap.
        assertTrue(((Event) list.getAdapter().getItem(0)).IsLiked);
        // The shown row's icon must be the same bitmap object that a freshly bound row for this
        // item gets, so the row shows the item's restored state.
        assertSame(LikeIcon(list.getAdapter().getView(0, null, list)), LikeIcon(list.getChildAt(0)));
    }

    /** The server goes into maintenance before page 2 is asked for, and is back when Retry is pressed. */
    @Test
    public void AFavouritesPageLeftByMaintenanceLoadsOnRetry() throws Exception
    {
        LogIn();
        // Eleven favourites make a first page of ten and a second page of one.
        Favourite(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
        FavoriteActivity favourites = OpenFavourites(10);
        ListView list = favourites.findViewById(R.id.favoriteFragment_list);
        HttpServer maintenance = Answering(503, "");
        // Only the adapter's paging address is redirected, so the first page already shown stays
        // and only page 2 hits maintenance.
        favourites.thisAdapter.SetGetFavUrl(Address(maintenance) + "api/UserFavorite/Get");

        ScrollToEnd(list);
        WaitFor(() -> "The server is undergoing maintenance, we are sorry for the inconvenience".equals(DialogMessage()));
        maintenance.stop(0);
        // After the failure the loading indicator must be hidden and the retry button shown.
        assertEquals(View.GONE, favourites.findViewById(R.id.favActivity_loading).getVisibility());
        // The real address is restored before Retry, so the retried page 2 loads and the count
        // reaches 11.
        favourites.thisAdapter.SetGetFavUrl(server.backend.mapiUrl() + "api/UserFavorite/Get");
        Button retry = favourites.findViewById(R.id.favActivity_retryButton);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        WaitFor(() -> list.getAdapter().getCount() == 11);
    }

    /** A refresh answered without MetaInfo leaves an empty list, not the rows it had. */
    @Test
    public void AnUnreadableFavouritesReplyEmptiesTheShownList() throws Exception
    {
        LogIn();
        Favourite(1, 2);
        FavoriteActivity favourites = OpenFavourites(2);
        ListView list = favourites.findViewById(R.id.favoriteFragment_list);
        // A reply with Status true but an empty Data object has no MetaInfo to read.
        HttpServer unreadable = Answering(200, "{\"Status\":true,\"Data\":{}}");
        // The screen's private favourites address is replaced by reflection, so the refresh calls
        // the unreadable server.
        ReflectionHelpers.setField(favourites, "url_getFavorites", Address(unreadable) + "api/UserFavorite/Get");

        favourites.onRefresh();
        WaitFor(() -> "Something is wrong, please try again later".equals(DialogMessage()));
        unreadable.stop(0);
        // ListView.getCount reads the adapter now in use, which must hold no rows at all.
        assertEquals(0, list.getCount());
    }

    /** The event list of a place is the one screen that builds its own adapter. */
    @Test
    public void LikesOnAPlacesEventListAskForALogin()
    {
        MainActivity main = StartMain();
        VenuePageActivity place = Load(VenuePageActivity.class, PressRow(main, Venues(main).listView, "Tunjungan Galleria"));
        Click(place, "Show all events");
        EventListActivity events = Robolectric.buildActivity(EventListActivity.class, shadowOf(place).getNextStartedActivity()).setup().get();
        ListView list = events.findViewById(R.id.listView_eventList);
        WaitFor(() -> list.getAdapter() != null);

        // Logged out, a like on the first row must show the login message at once, through the
        // adapter this screen builds itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.eventAdapter_likeButton).performClick();
        assertEquals("You must be logged in to like this event", DialogMessage());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Builds the screen and waits until its wait message is gone. */
    private static <T extends Activity> T Load(Class<T> type, Intent intent)
    {
        // setup runs create, start, resume and the first layout, so the screen's first requests
        // have been started by the time it returns.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // No dialog means the wait message is gone; a screen that ends on an error dialog never
        // reaches this state, so such tests build their screens directly.
        WaitFor(() -> DialogMessage() == null);
        return screen;
    }

    /** The seeded account's favourites: these events, in this order. */
    private void Favourite(int... events)
    {
        // The backend may be serving on its own thread, so rows are added only while holding the
        // store's lock.
        synchronized (server.backend.store())
        {
            for (int id : events)
            {
                JsonObject favourite = new JsonObject();
                // Each favourite reuses the event ID as its own ID, so for example Favourite(1, 2)
                // adds favourites 1 and 2 for events 1 and 2.
                favourite.addProperty("ID", id);
                favourite.addProperty("AccountID", 1);
                favourite.addProperty("Type", "event");
                favourite.addProperty("ContentID", id);
                server.backend.store().rows("favorites").add(favourite);
            }
        }
    }

    /** The favourites screen once it lists this many rows. */
    private static FavoriteActivity OpenFavourites(int rows)
    {
        // Built without an intent, since the favourites screen takes no extras here.
        FavoriteActivity favourites = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ListView list = favourites.findViewById(R.id.favoriteFragment_list);
        // Polls until the adapter exists and holds exactly the given number of rows.
        WaitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return favourites;
    }

    /** Background tasks started from now on wait, in order, until the latch is counted down. */
    private static CountDownLatch HoldTasks()
    {
        CountDownLatch release = new CountDownLatch(1);
        // A daemon thread is used so a held thread whose latch is never released does not keep the
        // JVM running.
        ExecutorService held = Executors.newSingleThreadExecutor(task ->
        {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        });
        // This first task blocks the executor's only thread until release, so each task submitted
        // later waits behind it and then runs in submission order.
        held.submit(() ->
        {
            release.await();
            return null;
        });
        // Every AsyncTask started after this call runs on the held executor instead of the default
        // one.
        ShadowPausedAsyncTask.overrideExecutor(held);
        return release;
    }

    /** Presses the like icon of the row shown at this position. */
    private static void LikeShownRow(ListView list, int position)
    {
        // The child index counts rows as laid out on screen, which matches the adapter position
        // only while the list shows its first row at the top.
        list.getChildAt(position).findViewById(R.id.eventAdapter_likeButton).performClick();
    }

    /**
     * Returns the bitmap behind a row's like icon, so that two rows can be compared by object
     * identity.
     */
    private static Bitmap LikeIcon(View row)
    {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.eventAdapter_likeButton)).getDrawable()).getBitmap();
    }

    /** Opens https://mainful.example/<path> as the manifest routes it, with no extras. */
    private static <T extends Activity> T OpenLink(Class<T> type, String path)
    {
        // Fails inside Link if the manifest routes the path to a different screen.
        return Load(type, Link(type, path));
    }

    private static Intent Link(Class<?> type, String path)
    {
        // BROWSABLE is added because links opened from a browser carry it, and the manifest
        // filters are matched against it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mainful.example/" + path)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        // Confirms that the manifest routes this path to the expected screen before that screen is
        // built.
        assertEquals(type.getName(), handler.activityInfo.name);
        // Making the intent explicit lets Robolectric build the screen while keeping the link's
        // action and URI as the screen will read them.
        return link.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
    }

    /** Binds the last row, as scrolling to the end of the list does. */
    private static void ScrollToEnd(ListView list)
    {
        // Requires at least one row, since an empty adapter would ask for position -1.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The position of the first row showing this text. */
    private static int Row(ListView list, String text)
    {
        // Each row is bound fresh with no recycled view, so the text is read from what the adapter
        // would show at that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (FindText(list.getAdapter().getView(i, null, list), text) != null)
            {
                // The first match wins; for example, if rows 0 and 3 both show the text, 0 is
                // returned.
                return i;
            }
        }
        // Fails the test and names the missing text instead of returning a position that does not
        // exist.
        throw new AssertionError("No row shows " + text);
    }

    /** Presses the row showing this text; returns the intent the press started. */
    private static Intent PressRow(Activity screen, ListView list, String text)
    {
        int i = Row(list, text);
        // performItemClick calls the list's item-click listener with the bound row view, position
        // and ID, as a tap would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call returns
        // the next one.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static String Text(Activity screen, int id)
    {
        // Casts the view found by the ID to TextView and returns its text as a plain string.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String Text(View view, int id)
    {
        // The same as the screen version, but searches inside a single row or slot view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** An app on the device that handles this action (and scheme, or MIME type when it has a "/"). */
    private static void InstallApp(String action, String scheme)
    {
        // The handler's class name joins the action and the scheme, so each distinct pair
        // registers a separate handler.
        ComponentName app = new ComponentName("other.app", "other.app.Handler" + action + scheme);
        // A value containing a slash is treated as a MIME type, for example message/rfc822;
        // anything else, for example geo, becomes a data scheme.
        IntentFilter filter = scheme != null && scheme.contains("/") ? IntentFilter.create(action, scheme) : new IntentFilter(action);
        // Implicit intents passed to startActivity carry the default category, so a filter without
        // it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null && !scheme.contains("/"))
        {
            filter.addDataScheme(scheme);
        }
        // The activity has to be known to the package manager before a filter can be attached to
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }
}

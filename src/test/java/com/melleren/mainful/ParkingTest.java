/*
 * Robolectric tests that walk the app's parking flow against the backend the JUnit rule provides.
 * The flow covers opening the mall's parking screen from the Places tab, picking a spot, reviewing
 * and booking it, then the reminders, order list, order detail, photos and car profiles. Each step
 * builds a real activity with Robolectric from the intent the previous screen started, and
 * AppHarness.WaitFor polls until background requests post their results. The helpers at the bottom
 * chain these steps (OpenParking, Review, Book, BookThenOrders, OpenOrder), so a test starts from
 * a logged-in main screen and moves forward. Some tests hold the backend store's monitor while an
 * activity is set up, so the screen finishes its setup before any answer comes back.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.PressDialogButton;
import static com.melleren.mainful.AppHarness.StartMain;
import static com.melleren.mainful.AppHarness.Type;
import static com.melleren.mainful.AppHarness.Venues;
import static com.melleren.mainful.AppHarness.WaitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melleren.mainful.CustomAdapter.ParkingTransactionAdapter;
import com.melleren.mainful.CustomAdapter.VenueListAdapter;
import com.melleren.mainful.CustomUtilities.AlarmReceiver_CheckIn;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tall screen qualifier gives the RecyclerView room to lay out all the spot rows at once. Row
 * and Spots read rows through findViewByPosition, which returns null for a row that is not laid
 * out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ParkingTest
{
    /**
     * The venue the booking tests go through. PressBook compares it to VenueName with equals, so
     * it must match the backend's venue name exactly.
     */
    private static final String MALL = "Senayan Central Mall";

    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void BookNeedsALoginAndAPublishedPlace()
    {
        // Started without AppHarness.LogIn, so the app has no token when the mall's Book is
        // pressed.
        MainActivity main = StartMain();
        // The first venue answers with a notice dialog and not a screen.
        PressBook(main, "Kemayoran Grand Hotel & Expo");
        assertEquals("Please look forward to it", DialogMessage());
        PressBook(main, MALL);
        assertEquals("You must be logged in to access this feature", DialogMessage());
        // Neither press started a screen: getNextStartedActivity returns null when nothing was
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());

        Parking_Main parking = OpenParking(LoggedInMain());
        // Opening the mall's parking screen records the mall's location ID (1) in the shared
        // DataStorage application.
        assertEquals(1, ((DataStorage) parking.getApplication()).Parking_LocationID);
        assertEquals(MALL, Text(parking, R.id.parking_main_placeName));
    }

    @Test
    public void SpotsShowThePlaceTheBalanceAndTheBookedMark()
    {
        Parking_Main parking = OpenParking(LoggedInMain());

        // With the default pricing the mall lists four spots, in this order.
        assertEquals("[A1, A2, A3, B2]", Spots(parking).toString());
        assertEquals("Your Balance : Rp 150,000.", Text(parking, R.id.parking_main_userBalance));
        assertEquals("Operational Hour : 10:00 - 22:00", Text(parking, R.id.parking_main_operationalHour));
        // The third row (A3) is the spot the backend already holds as booked.
        View locked = Row(parking, 2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.parkingSpotAdapter_BookedMark).getVisibility());
        assertEquals(View.GONE, Row(parking, 0).findViewById(R.id.parkingSpotAdapter_BookedMark).getVisibility());
        // Pressing a booked row shows a dialog and does not open the review.
        locked.performClick();
        assertEquals("This parking spot is already booked", DialogMessage());

        parking.findViewById(R.id.parking_main_FacilitiesTrigger).performClick();
        WebView facilities = ShadowDialog.getLatestDialog().findViewById(R.id.popup_facilities_content);
        // The facilities popup shows HTML passed to the WebView as data, and the shadow keeps the
        // last loadData call.
        assertTrue(shadowOf(facilities).getLastLoadData().data.contains("Valet"));
    }

    @Test
    public void PricingFilterDateAndRefreshReloadTheSpots() throws Exception
    {
        Parking_Main parking = OpenParking(LoggedInMain());

        // The all-day button is pressed before a row is opened, and the screen must still be open
        // afterwards.
        parking.findViewById(R.id.parking_user_activebutton_allDayParking).performClick();
        Row(parking, 0).performClick();
        assertFalse(parking.isFinishing());
        // Switching to regular pricing reloads the list. With it the fourth spot is B1 rather than
        // B2, and the first row costs 15,000.
        Reload(parking, () -> parking.findViewById(R.id.parking_user_button_regularParking).performClick());
        assertEquals("[A1, A2, A3, B1]", Spots(parking).toString());
        assertEquals("15,000.", ((TextView) Row(parking, 0).findViewById(R.id.parkingSpot_price)).getText().toString());

        parking.findViewById(R.id.mainParking_dateText).performClick();
        // Runs the work posted to the main looper, so the date picker dialog exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, 14);
        last.set(Calendar.HOUR_OF_DAY, 23);
        last.set(Calendar.MINUTE, 59);
        // The last date allowed is 14 days from now at 23:59. Both sides are compared in whole
        // minutes, which drops the seconds and milliseconds the two Calendar instances differ by.
        assertEquals(last.getTimeInMillis() / 60000, picker.getDatePicker().getMaxDate() / 60000);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // Confirming the date reloads the spots, and the date label shows the picked day as dd MMM
        // yyyy in US English.
        Reload(parking, () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.US).format(tomorrow.getTime()), Text(parking, R.id.mainParking_dateText));

        SwipeRefreshLayout swipe = parking.findViewById(R.id.mainParking_listRefresh);
        // Refreshing is switched on first, so the assertion below shows that the reload from
        // onRefresh turns the spinner off.
        swipe.setRefreshing(true);
        Reload(parking, parking::onRefresh);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void MapShowsTheUserThePlaceAndTheRouteBetween()
    {
        Parking_Main parking = OpenParkingWithLocation();

        // The map object and the route are read through reflection on Parking_Main's fields. The
        // first marker is the user at -6.2, 106.82, and the second is the venue.
        List<?> markers = ReflectionHelpers.getField(ReflectionHelpers.getField(parking, "activeMap"), "markers");
        assertEquals("Posisi anda", ReflectionHelpers.getField(markers.get(0), "title"));
        assertEquals(MALL, ReflectionHelpers.getField(markers.get(1), "title"));
        LatLng place = ReflectionHelpers.getField(markers.get(1), "position");
        assertEquals(-6.225, place.latitude, 1e-9);
        assertEquals(106.799, place.longitude, 1e-9);
        CameraPosition camera = ReflectionHelpers.getField(ReflectionHelpers.getField(parking, "activeMap"), "cameraPosition");
        // The camera centres halfway between the user and the venue: (-6.2 + -6.225) / 2 =
        // -6.2125.
        assertEquals((-6.2 - 6.225) / 2, camera.target.latitude, 1e-9);
        // The route runs from the user's position to the venue's position, checked here with a
        // looser 1e-5 tolerance.
        List<LatLng> route = ReflectionHelpers.getField(ReflectionHelpers.getField(parking, "polyline"), "points");
        assertEquals(-6.2, route.get(0).latitude, 1e-5);
        assertEquals(106.799, route.get(route.size() - 1).longitude, 1e-5);

        // The Direction button opens a picture screen whose imageUrl extra points at the direction
        // image on the backend.
        Click(parking, "Direction");
        Intent picture = shadowOf(parking).getNextStartedActivity();
        assertTrue(picture.getStringExtra("imageUrl").endsWith("/img/direction-250.png"));
    }

    /**
     * On the first visit, location is granted in the system's dialog after the spots have arrived:
     * the map is set up on that visit.
     */
    @Test
    public void LocationGrantedInTheDialogSetsUpTheMap()
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        // On the first visit, opening the screen asked for location. The request code and
        // permissions are kept so that the same request can be answered below.
        ShadowActivity.PermissionsRequest asked = shadowOf(parking).getLastRequestedPermission();
        // The user's position is set only after the request was made, so the map must read it
        // after the grant.
        AppHarness.PutUserAt(-6.2, 106.82);
        parking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        WaitFor(() -> ReflectionHelpers.getField(parking, "polyline") != null);
        assertEquals(-6.2, (double) ReflectionHelpers.getField(parking, "userPos_Lat"), 1e-9);
    }

    /**
     * The place photo arrives after the map has the user, and again with a reload: the map stays
     * shown, and Open in Maps works.
     */
    @Test
    public void ThePlacePhotoNeverCoversTheReadyMap() throws Exception
    {
        AppHarness.PutUserAt(-6.2, 106.82);
        MainActivity main = LoggedInMain();
        PressBook(main, MALL);
        Intent open = NextStarted(main, Parking_Main.class);
        // A single-thread executor replaces the AsyncTask executor, so background tasks run one at
        // a time in the order they are submitted.
        ExecutorService inOrder = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(inOrder);
        Parking_Main parking;
        // While this monitor is held the backend answers nothing, so setup finishes before any
        // data arrives.
        synchronized (server.backend.store())
        {
            parking = Robolectric.buildActivity(Parking_Main.class, open).setup().get();
        }
        ImageView photo = parking.findViewById(R.id.venuePage_thumbnail);
        // The drawable shown before the place photo loads, kept to detect that it was replaced.
        Drawable placeholder = photo.getDrawable();
        // An empty task on the single worker completes only after every task queued during setup
        // has run.
        inOrder.submit(() -> { }).get();
        CountDownLatch mapReady = new CountDownLatch(1);
        // This task blocks the worker until mapReady is counted down. Tasks started while the main
        // looper is idled below, such as the photo load, wait behind it.
        inOrder.submit(() -> { mapReady.await(); return null; });
        // Running the posted results lets the map get the user's position while the photo is still
        // held back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-6.2, (double) ReflectionHelpers.getField(parking, "userPos_Lat"), 1e-9);
        mapReady.countDown();
        // Releases the blocked worker, runs the photo load, then runs what it posted back on the
        // main thread.
        Settle(inOrder);
        assertNotSame(placeholder, photo.getDrawable());
        // The photo was set but its view is not shown, because isShown is false when the view or
        // an ancestor is not visible, so the map stays in front.
        assertFalse(photo.isShown());

        Bitmap first = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        Reload(parking, parking::onRefresh);
        Settle(inOrder);
        // A reload fetches the photo again as a new bitmap, and the view stays hidden.
        assertNotSame(first, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        assertFalse(photo.isShown());

        // A geo URI with the venue's coordinates, plus its name with spaces written as +.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-6.225,106.799?q=-6.225,106.799(Senayan+Central+Mall)"));
        ResolveInfo mapApp = new ResolveInfo();
        mapApp.activityInfo = new ActivityInfo();
        mapApp.activityInfo.packageName = "maps.example";
        mapApp.activityInfo.name = "Map";
        // Registers an app for exactly this intent in the shadow package manager, so that the
        // intent resolves to an activity.
        shadowOf(parking.getPackageManager()).addResolveInfoForIntent(geo, mapApp);

        Click(parking, "Open in Maps");
        assertEquals(geo.getData(), shadowOf(parking).getNextStartedActivity().getData());
        // Stops the worker thread of this test's executor.
        inOrder.shutdown();
    }

    @Test
    public void TheReviewNamesThePricingTheSpotWasPickedUnder()
    {
        MainActivity main = LoggedInMain();
        Parking_Order_Review allDay = Review(OpenParking(main), 0);
        // The first review is opened under the default pricing and shows the all-day label only.
        assertEquals(View.VISIBLE, allDay.findViewById(R.id.parking_orderReview_pricingAllday).getVisibility());
        assertEquals(View.GONE, allDay.findViewById(R.id.parking_orderReview_pricingReguler).getVisibility());

        // A second parking screen from the same main screen, where the pricing is switched to
        // regular before a spot is picked.
        Parking_Main parking = OpenParking(main);
        parking.findViewById(R.id.parking_user_activebutton_allDayParking).performClick();
        Reload(parking, () -> parking.findViewById(R.id.parking_user_button_regularParking).performClick());
        Parking_Order_Review regular = Review(parking, 0);
        assertEquals(View.VISIBLE, regular.findViewById(R.id.parking_orderReview_pricingReguler).getVisibility());
        assertEquals(View.GONE, regular.findViewById(R.id.parking_orderReview_pricingAllday).getVisibility());
    }

    @Test
    public void BookingShowsTheCodeAsQrWithTheCarModel() throws Exception
    {
        Parking_Order_Review review = Review(OpenParking(LoggedInMain()), 0);
        assertEquals("B1", Text(review, R.id.parking_orderReview_floor));
        // The first spot under all-day pricing costs 50,000 against a balance of 150,000.
        assertEquals("50,000.", Text(review, R.id.parking_orderReview_price));
        assertEquals("150,000.", Text(review, R.id.parking_orderReview_Balance));

        // The plate is typed in lower case, and the booking runs from 09:00 to 12:00.
        Parking_Order_Success success = Book(review, "b 1234 xyz", 9, 12);
        String code = Text(success, R.id.parking_orderSuccess_BookingCode);
        assertTrue(code.matches("PK[A-Z0-9]{6}"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) success.findViewById(R.id.parking_orderSuccess_BookingCode_QR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the QR bitmap's ARGB pixels row by row into an array for ZXing.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing reads the code back from the pixels, and the result must be the booking code shown
        // as text.
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // The plate is shown in upper case.
        assertEquals("B 1234 XYZ", Text(success, R.id.parking_orderSuccess_plateNumber));
        // The car model comes from the user's car profile and was not typed into the form.
        assertEquals("Toyota Avanza", Text(success, R.id.carProfileAdapter_carModel));
        assertEquals("09:00:00", Text(success, R.id.parking_orderSuccess_CheckInTime));
        // Booking took the price from the balance: 150,000 - 50,000 = 100,000.
        assertEquals("100000", Get("api/Transaction/balance").get("Data").toString());
    }

    @Test
    public void RemindersAreSetAndTheirNotificationOpensTheOrder()
    {
        Parking_Order_Success success = Book(Review(OpenParking(LoggedInMain()), 0), "B 1234 XYZ", 9, 12);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Alarms();
        // Booking schedules two alarms with the application's AlarmManager.
        assertEquals(2, alarms.size());
        Intent checkIn = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
        {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            // Alarms are told apart by the receiver class named in the intent their PendingIntent
            // carries.
            if (fired.getComponent().getClassName().equals(AlarmReceiver_CheckIn.class.getName()))
            {
                checkIn = fired;
                // The check-in reminder fires at 09:30, 30 minutes after the 09:00 check-in,
                // compared in whole seconds.
                assertEquals(TodayAt(9, 30), alarm.getTriggerAtMs() / 1000);
            }
        }

        // The alarm going off: the system hands its intent to the receiver the manifest names.
        new AlarmReceiver_CheckIn().onReceive(success, checkIn);
        NotificationManager notifications = (NotificationManager) success.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Reminder", shadowOf(reminder).getContentTitle());
        // The notification's content intent opens the order info screen, which loads the order and
        // shows the same booking code.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        OrderInfoActivity order = Robolectric.buildActivity(OrderInfoActivity.class, open).setup().get();
        String code = Text(success, R.id.parking_orderSuccess_BookingCode);
        WaitFor(() -> code.equals(Text(order, R.id.orderInfo_BookingCode)));
    }

    @Test
    public void OrdersListDetailWithPhotosAndCancel() throws Exception
    {
        // Books 09:00 to 12:00, so the list holds the order seeded by the backend first and the
        // new booking second.
        OrderDetailActivity orders = BookThenOrders(9, 12);
        ListView list = orders.findViewById(R.id.orderDetail_list);
        // Rows built by getView with no recycled view. Their buttons keep the listeners the
        // adapter set, so clicking them acts on the list.
        View seeded = list.getAdapter().getView(0, null, list), booked = list.getAdapter().getView(1, null, list);
        assertEquals("Thamrin City Walk", ((TextView) seeded.findViewById(R.id.orderDetailsAdapter_placeName)).getText().toString());
        assertEquals("Checked-In", ((TextView) seeded.findViewById(R.id.orderDetailsAdapter_statusValue)).getText().toString());
        // A checked-in order has no cancel button.
        assertEquals(View.GONE, seeded.findViewById(R.id.orderDetailsAdapter_cancelButton).getVisibility());
        assertEquals("Waiting for arrival", ((TextView) booked.findViewById(R.id.orderDetailsAdapter_statusValue)).getText().toString());

        OrderInfoActivity detail = OpenOrder(orders, 0);
        // The seeded order's detail shows its booking code, its check-in state, and two photos.
        // Its time region is hidden.
        WaitFor(() -> "PK7Q2XA4".equals(Text(detail, R.id.orderInfo_BookingCode)));
        assertEquals("Checked-In", Text(detail, R.id.orderInfo_stat_checkIn));
        assertEquals(View.GONE, detail.findViewById(R.id.parking_orderInfo_timeRegion).getVisibility());
        GridView grid = detail.findViewById(R.id.orderInfo_imageGrids);
        WaitFor(() -> grid.getAdapter().getCount() == 2);

        booked.findViewById(R.id.orderDetailsAdapter_cancelButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_cancelOrder_acceptButton).performClick();
        // The cancel goes to the backend, and its success dialog appears once the answer comes
        // back.
        WaitFor(() -> "You have successfully cancelled your order".equals(DialogMessage()));
        // Cancelling clears the order's reminder alarms.
        assertTrue(Alarms().isEmpty());
        // The 50,000 taken for the booking is returned, bringing the balance back to 150,000.
        assertEquals("150000", Get("api/Transaction/balance").get("Data").toString());
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is closed, the list reloads without the cancelled order.
        WaitFor(() -> list.getAdapter().getCount() == 1);
    }

    /**
     * The order's detail comes back unreadable: the screen says so and hides the times it can't
     * change. A photo taken then is uploaded to the stand-in and shown.
     */
    @Test
    public void AfterAnUnreadableDetailATakenPhotoIsUploadedAndShown() throws Exception
    {
        MainActivity main = LoggedInMain();
        main.findViewById(R.id.menuFragment_OrderDetails).performClick();
        OrderDetailActivity orders = Robolectric.buildActivity(OrderDetailActivity.class, NextStarted(main, OrderDetailActivity.class)).setup().get();
        ListView list = orders.findViewById(R.id.orderDetail_list);
        // With no booking made, the list holds only the seeded order.
        WaitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A second server answering status 200 with an HTML body instead of JSON. Pointing
        // parkingURL at it makes the detail request fail to parse.
        HttpServer unreadable = AppHarness.Answering(200, "<html>Please try again</html>");
        ((DataStorage) main.getApplication()).parkingURL = AppHarness.Address(unreadable);
        OrderInfoActivity detail = OpenOrder(orders, 0);
        WaitFor(() -> "Something went wrong, please try again later".equals(DialogMessage()));
        // Stopped as soon as the error dialog has appeared.
        unreadable.stop(0);
        assertEquals(View.GONE, detail.findViewById(R.id.parking_orderInfo_timeRegion).getVisibility());

        // The stand-in is back when the photo is sent.
        ReflectionHelpers.setField(detail, "url_UploadImage", server.backend.bapiUrl() + "api/parking/uploadimage/1");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.example";
        camera.activityInfo.name = "Camera";
        // Registers a camera app for the image-capture intent so the take-photo button can start
        // it.
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Provides the media store the capture hand-over calls.
        Robolectric.setupContentProvider(MediaStoreKeepingTheFile.class, MediaStore.AUTHORITY);
        detail.findViewById(R.id.orderInfo_takePhoto).performClick();
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The file the camera was asked to write, taken from the EXTRA_OUTPUT Uri.
        Path taken = Paths.get(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (InputStream photo = new URL(server.backend.mapiUrl() + "img/car-250.png").openStream())
        {
            // Writes a real PNG from the backend into that file, as the camera would.
            Files.copy(photo, taken, StandardCopyOption.REPLACE_EXISTING);
        }
        // Returns RESULT_OK for the capture, which starts the upload of the file.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        WaitFor(() -> "Your photo have been successfully uploaded".equals(DialogMessage()));
        assertEquals(1, ((GridView) detail.findViewById(R.id.orderInfo_imageGrids)).getAdapter().getCount());
        // The third photo row: the seeded order already has two photos, so index 2 is the new
        // upload.
        JsonObject uploaded = server.backend.store().rows("parkingPhotos").get(2);
        assertEquals(1, uploaded.get("BookingID").getAsInt());
        try (InputStream served = new URL(server.backend.mapiUrl() + "img/" + uploaded.get("Image").getAsString()).openStream())
        {
            // The backend serves exactly the bytes that were taken.
            assertArrayEquals(Files.readAllBytes(taken), served.readAllBytes());
        }
    }

    @Test
    public void ChangingTheCheckOutBeforeTheCheckInMovesTheCheckIn() throws Exception
    {
        // Books 14:00 to 16:00 and opens the second row, the new booking.
        OrderInfoActivity detail = OpenOrder(BookThenOrders(14, 16), 1);
        WaitFor(() -> "16.00".equals(Text(detail, R.id.parking_orderReview_CheckOutValue)));

        // Moving check-out to 12:00, before the 14:00 check-in, moves check-in to 11:00, one hour
        // before the new check-out.
        PickTime(detail, R.id.parking_orderReview_CheckOutValue, 12, 0);
        assertEquals("11.00", Text(detail, R.id.parking_orderInfo_CheckInValue));
        Click(detail, "Update Time");
        WaitFor(() -> "Waktu check-in / check-out anda telah dirubah".equals(DialogMessage()));
        // Reads the order back from the backend to check that the update was stored.
        JSONObject order = Get("api/parking/order/" + detail.getIntent().getIntExtra("ID", 0) + "/detail").getJSONObject("Data");
        assertEquals("11:00:00", order.getString("CheckInTime"));
        assertEquals("12:00:00", order.getString("CheckOutTime"));
        // The check-in reminder moved with it, to 11:30.
        assertTrue(Alarms().stream().anyMatch(a -> a.getTriggerAtMs() / 1000 == TodayAt(11, 30)));
    }

    @Test
    public void ReviewChecksThePlateAndKeepsTheTimesWithinTheDay()
    {
        Parking_Order_Review review = Review(OpenParking(LoggedInMain()), 0);
        // With no plate entered, Book shows the plate dialog.
        Click(review, "Book");
        assertEquals("Anda perlu melengkapi data plat nomor mobil anda", DialogMessage());

        Type(review, R.id.parking_orderReview_plateNumberEntry, "B 1234 XYZ");
        PickTime(review, R.id.parking_orderReview_CheckInValue, 10, 0);
        // A check-out of 00:15 is before the 10:00 check-in. One hour earlier would fall on the
        // previous day, so check-in is set to 00:15 itself.
        PickTime(review, R.id.parking_orderReview_CheckOutValue, 0, 15);
        assertEquals("00:15", Text(review, R.id.parking_orderReview_CheckInValue));
        Click(review, "Book");
        // Equal check-in and check-out times are refused, because check-out must be later.
        assertEquals("Waktu check-out harus lebih besar dari waktu check-in", DialogMessage());
    }

    @Test
    public void TheServerRefusesASpotBookedForThatTime()
    {
        MainActivity main = LoggedInMain();
        Parking_Order_Review first = Review(OpenParking(main), 0);
        // Both reviews of the same first spot are opened before either booking is made, so the
        // second screen still offers the spot.
        Parking_Order_Review second = Review(OpenParking(main), 0);
        Book(first, "B 1234 XYZ", 9, 12);

        Type(second, R.id.parking_orderReview_plateNumberEntry, "B 5678 ZZ");
        // 11:00 to 13:00 overlaps the first booking's 09:00 to 12:00, so the backend refuses it.
        PickTime(second, R.id.parking_orderReview_CheckInValue, 11, 0);
        PickTime(second, R.id.parking_orderReview_CheckOutValue, 13, 0);
        Click(second, "Book");
        WaitFor(() -> "This parking spot is already booked for that time".equals(DialogMessage()));
    }

    @Test
    public void WithoutACarTheAlertLeadsToTheCarProfiles() throws Exception
    {
        // Registers a new account with no car through the app's request helper. Parsing the reply
        // as JSON fails the test if the reply is not JSON.
        new JSONObject(new com.melleren.mainful.CustomUtilities.NetworkConnection("", "")
                .SendPostRequest(new JSONObject().put("Email", "driver@mainful.example").put("Name", "Driver").put("Password", "password2"),
                        server.backend.mapiUrl() + "api/Account/Register", ""));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Type(login, R.id.login_email, "driver@mainful.example");
        Type(login, R.id.login_password, "password2");
        Click(login, "Login");
        // Waits until the login has stored a token.
        WaitFor(() -> !AppHarness.Token().isEmpty());
        Parking_Main parking = OpenParking(StartMain());
        // Opening the parking screen without a car shows the car profile alert.
        WaitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.parking_CarProfileAlert).equals(DialogMessage()));
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);

        CarProfileActivity cars = Robolectric.buildActivity(CarProfileActivity.class, NextStarted(parking, CarProfileActivity.class)).setup().get();
        WaitFor(() -> cars.findViewById(R.id.carProfile_noCarAlert).getVisibility() == View.VISIBLE);
        cars.findViewById(R.id.carProfile_PlusButton).performClick();
        // The popup's root view, reached from one of its fields so the other fields can be found.
        View popup = ShadowDialog.getLatestDialog().findViewById(R.id.carProfilePopup_plateForm).getRootView();
        ((TextView) popup.findViewById(R.id.carProfilePopup_plateForm)).setText("d 42 car");
        ((TextView) popup.findViewById(R.id.carProfilePopup_carModel)).setText("Honda Jazz");
        popup.findViewById(R.id.carProfilePopup_okButton).performClick();
        ListView list = cars.findViewById(R.id.carProfile_carList);
        WaitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The plate is stored and shown in upper case.
        assertEquals("D 42 CAR", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.carProfileAdapter_plateNumber)).getText().toString());

        list.getAdapter().getView(0, null, list).findViewById(R.id.carProfileAdapter_editButton).performClick();
        View edit = ShadowDialog.getLatestDialog().findViewById(R.id.carProfilePopup_carModel).getRootView();
        ((TextView) edit.findViewById(R.id.carProfilePopup_carModel)).setText("Honda City");
        edit.findViewById(R.id.carProfilePopup_okButton).performClick();
        // Waits for the list to reload with the edited model.
        WaitFor(() -> "Honda City".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.carProfileAdapter_carModel)).getText().toString()));

        list.getAdapter().getView(0, null, list).findViewById(R.id.carProfileAdapter_editButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.carProfilePopup_DeleteButton).performClick();
        // Deleting asks for confirmation. Once confirmed, the list is empty again and the no-car
        // alert returns.
        PressDialogButton(DialogInterface.BUTTON_POSITIVE);
        WaitFor(() -> cars.findViewById(R.id.carProfile_noCarAlert).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ATopUpRowShowsItsCodeAndACancelledBookingItsNote() throws Exception
    {
        ArrayList<ParkingTransaction> rows = new ArrayList<>();
        // The JSON uses single quotes, which org.json's parser accepts. One row is a top-up and
        // one is a cancelled booking.
        for (String json : new String[] {
                "{'CreatedTime':'10:00:00','CreatedDate':'2024-05-01T10:00:00','Credit':50000,'ID':1,'CarNumber':'','Category':'topup','Note':'Top up','PlaceName':'','Floor':'','Spot':'','OrderNumber':'TU123','IsPending':false,'PendingNote':'','CarPhoto':'','CarPhotoUrl':'','CarPhoto250x250':''}",
                "{'CreatedTime':'10:00:00','CreatedDate':'2024-05-01T10:00:00','Credit':50000,'ID':2,'CarNumber':'B 1','Category':'cancel_booking','Note':'Refund','PlaceName':'Mall','Floor':'B1','Spot':'A1','OrderNumber':'','IsPending':false,'PendingNote':'','CarPhoto':'','CarPhotoUrl':'','CarPhoto250x250':''}"})
        {
            ParkingTransaction row = new ParkingTransaction();
            row.ExtractData(new JSONObject(json));
            rows.add(row);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParkingTransactionAdapter adapter = new ParkingTransactionAdapter(activity, rows, 1, "", "topup");
        // Rows are built with a null parent and no recycled view.
        View topUp = adapter.getView(0, null, null), cancelled = adapter.getView(1, null, null);
        // A top-up row shows its OrderNumber where a booking code would go.
        assertEquals("TU123", ((TextView) topUp.findViewById(R.id.parkingTransactionHistoryAdapter_BookingCode)).getText().toString());
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.parkingTransactionHistoryAdapter_CancelledText).getVisibility());
    }

    /**
     * The media store, which the hand-over to the camera asks to scan the photo's file (for apps
     * that target Android 10 or older): it answers the file's own address.
     */
    public static final class MediaStoreKeepingTheFile extends ContentProvider
    {
        /**
         * Answers every call with the file's own Uri under EXTRA_STREAM, built from the path given
         * in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras)
        {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate()
        {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }

    // ---- the steps a user takes ---------------------------------------------------------------

    static MainActivity LoggedInMain()
    {
        // Logs in before the main screen is started, so it starts with a token.
        AppHarness.LogIn();
        return StartMain();
    }

    /**
     * Finds the venue's row by exact name, builds that row's view and presses its Book button. If
     * no venue has the name, an AssertionError naming the place fails the test.
     */
    private static void PressBook(MainActivity main, String place)
    {
        VenueListAdapter places = Venues(main).listAdapter;
        for (int i = 0; i < places.getCount(); i++)
        {
            if (places.GetVenueAt(i).VenueName.equals(place))
            {
                places.getView(i, null, Venues(main).listView).findViewById(R.id.placeAdapter_bookButton).performClick();
                return;
            }
        }
        throw new AssertionError("No row for " + place);
    }

    /**
     * The mall's "Book" on the Places tab, then the parking screen it starts, its spots and balance
     * loaded.
     */
    static Parking_Main OpenParking(MainActivity main)
    {
        PressBook(main, MALL);
        // Builds the screen from the intent the press started.
        Parking_Main parking = Robolectric.buildActivity(Parking_Main.class, NextStarted(main, Parking_Main.class)).setup().get();
        // Ready once the list has an adapter and laid-out rows, and the balance no longer shows
        // the placeholder text.
        WaitFor(() -> List(parking).getAdapter() != null && List(parking).getChildCount() > 0
                && !Text(parking, R.id.parking_main_userBalance).equals("Your Balance : Rp -"));
        return parking;
    }

    /**
     * With a location, the parking screen is opened while the stand-in holds back its answers, so
     * that the screen is idle (the map ready to draw) before the spots arrive.
     */
    private Parking_Main OpenParkingWithLocation()
    {
        AppHarness.PutUserAt(-6.2, 106.82);
        MainActivity main = LoggedInMain();
        PressBook(main, MALL);
        Intent open = NextStarted(main, Parking_Main.class);
        Parking_Main parking;
        // While the store's monitor is held the backend answers nothing.
        synchronized (server.backend.store())
        {
            parking = Robolectric.buildActivity(Parking_Main.class, open).setup().get();
            // Idling inside the lock runs all of setup's main-thread work, including the map
            // becoming ready, before any data arrives.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The route exists once the spots and the place have arrived after the lock is released.
        WaitFor(() -> ReflectionHelpers.getField(parking, "polyline") != null);
        return parking;
    }

    /**
     * The next screen of this class that was started (the login's, a permission request are passed over).
     */
    static Intent NextStarted(Activity activity, Class<?> screen)
    {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] started = new Intent[1];
        // Each poll consumes one started intent. Intents with no component or for another screen
        // are dropped until a match comes. For example, if the login screen and then the parking
        // screen were started, the first poll drops the login intent and the next returns the
        // parking one.
        WaitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null
                && started[0].getComponent().getClassName().equals(screen.getName()));
        return started[0];
    }

    private static RecyclerView List(Parking_Main parking)
    {
        return parking.findViewById(R.id.mainParking_listView);
    }

    private static View Row(Parking_Main parking, int position)
    {
        // Returns null for a position that is not laid out.
        return List(parking).getLayoutManager().findViewByPosition(position);
    }

    private static List<String> Spots(Parking_Main parking)
    {
        List<String> spots = new ArrayList<>();
        // Collects the label of each spot row in adapter order.
        for (int i = 0; i < List(parking).getAdapter().getItemCount(); i++)
        {
            spots.add(((TextView) Row(parking, i).findViewById(R.id.parkingSpot_Spot)).getText().toString());
        }
        return spots;
    }

    private static void Reload(Parking_Main parking, Runnable action)
    {
        // The adapter in place before the action. A reload is recognised by a different adapter
        // instance holding rows.
        RecyclerView.Adapter<?> before = List(parking).getAdapter();
        action.run();
        WaitFor(() -> List(parking).getAdapter() != before && List(parking).getChildCount() > 0);
    }

    /** Waits for the tasks handed to this executor so far, then runs what they posted back. */
    private static void Settle(ExecutorService tasks) throws Exception
    {
        // On a single-thread executor, this empty task completes only after all earlier tasks.
        // Idling then runs the results they posted to the main thread.
        tasks.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Parking_Order_Review Review(Parking_Main parking, int position)
    {
        // Pressing a free spot starts the review screen.
        Row(parking, position).performClick();
        return Robolectric.buildActivity(Parking_Order_Review.class, NextStarted(parking, Parking_Order_Review.class)).setup().get();
    }

    private static Parking_Order_Success Book(Parking_Order_Review review, String plate, int checkIn, int checkOut)
    {
        Type(review, R.id.parking_orderReview_plateNumberEntry, plate);
        PickTime(review, R.id.parking_orderReview_CheckInValue, checkIn, 0);
        PickTime(review, R.id.parking_orderReview_CheckOutValue, checkOut, 0);
        Click(review, "Book");
        // The success screen is built from the intent the review started after the backend
        // accepted the booking.
        return Robolectric.buildActivity(Parking_Order_Success.class, NextStarted(review, Parking_Order_Success.class)).setup().get();
    }

    private static void PickTime(Activity activity, int id, int hour, int minute)
    {
        // Opens the time picker. The idle call runs what the click posted so that the dialog
        // exists.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what confirming the time posted, so the screen's fields are updated before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Books the first spot of the mall from check-in to check-out (whole hours), then opens the
     * orders from the Menu tab: the seeded order and this one.
     */
    private static OrderDetailActivity BookThenOrders(int checkIn, int checkOut)
    {
        MainActivity main = LoggedInMain();
        // Books the mall's first spot with a fixed plate.
        Book(Review(OpenParking(main), 0), "B 1234 XYZ", checkIn, checkOut);
        main.findViewById(R.id.menuFragment_OrderDetails).performClick();
        OrderDetailActivity orders = Robolectric.buildActivity(OrderDetailActivity.class, NextStarted(main, OrderDetailActivity.class)).setup().get();
        ListView list = orders.findViewById(R.id.orderDetail_list);
        // The seeded order plus the new booking.
        WaitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return orders;
    }

    private static OrderInfoActivity OpenOrder(OrderDetailActivity orders, int row)
    {
        ListView list = orders.findViewById(R.id.orderDetail_list);
        // The detail is started for a result, so it is read with getNextStartedActivityForResult.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        return Robolectric.buildActivity(OrderInfoActivity.class, shadowOf(orders).getNextStartedActivityForResult().intent).setup().get();
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> Alarms()
    {
        // Alarms scheduled through the application's AlarmManager during this test.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Today at this time, in whole seconds.
     */
    private static long TodayAt(int hour, int minute)
    {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        // Seconds are zeroed, and the division below drops the milliseconds. For example,
        // TodayAt(9, 30) is 09:30:00 today, in local time, as epoch seconds.
        at.set(Calendar.SECOND, 0);
        return at.getTimeInMillis() / 1000;
    }

    static String Text(Activity activity, int id)
    {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * What the stand-in answers the logged-in user, through the app's own request helper.
     */
    private JSONObject Get(String path) throws Exception
    {
        DataStorage app = (DataStorage) RuntimeEnvironment.getApplication();
        // Sends a GET with the logged-in user's token to parkingURL plus the path, and parses the
        // reply. Callers read its Data field.
        return new JSONObject(new com.melleren.mainful.CustomUtilities.NetworkConnection(app.GetToken(), "").SendGetRequest(app.parkingURL + path, ""));
    }
}

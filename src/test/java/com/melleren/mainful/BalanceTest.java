/*
 * Robolectric tests of the parking wallet: buying a voucher through the payment page, redeeming
 * codes, the booking and top-up history with its paging and retry, and rating a finished stay.
 * Each test gets its own backend from BackendRule, logs in through ParkingTest.LoggedInMain and
 * moves between screens by taking the intent the last screen fired (NextStarted) and building that
 * activity from it. Ask talks to the backend directly through the app's own NetworkConnection to
 * add data or read state no screen shows. The seeded user starts with a balance of Rp 150,000,
 * from which the expected balances below are counted.
 */
package com.melleren.mainful;

import static com.melleren.mainful.AppHarness.Click;
import static com.melleren.mainful.AppHarness.DialogMessage;
import static com.melleren.mainful.AppHarness.WaitFor;
import static com.melleren.mainful.ParkingTest.LoggedInMain;
import static com.melleren.mainful.ParkingTest.NextStarted;
import static com.melleren.mainful.ParkingTest.OpenParking;
import static com.melleren.mainful.ParkingTest.Text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melleren.mainful.CustomAdapter.ParkingTransactionAdapter;
import com.melleren.mainful.CustomUtilities.NetworkConnection;
import com.melleren.mainful.ObjectData.ParkingTransaction;
import com.melleren.mainful.SupportView.GenericAlert;
import com.melleren.mainful.SupportView.ParkingRateSystem;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Top-up and its payment page, voucher codes, the transaction history and rating a parking place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class BalanceTest
{
    /**
     * The dialog text the app shows when a server answers 503, which the maintenance tests wait
     * for.
     */
    private static final String MAINTENANCE = "The server is undergoing maintenance, we are sorry for the inconvenience";

    @Rule
    public final AppHarness.BackendRule server = new AppHarness.BackendRule();

    @Test
    public void AVoucherOpensThePaymentPageWhichAnswersUnpaid() throws Exception
    {
        Parking_Topup topUp = OpenTopUp(LoggedInMain());
        ListView vouchers = topUp.findViewById(R.id.parking_topup_optionList);
        // Three vouchers are offered; the first, Rp 50,000, is the one tapped.
        assertEquals(3, vouchers.getAdapter().getCount());
        assertEquals("Top up Rp 50,000", RowText(vouchers, 0, R.id.topup_options_price));
        Tap(vouchers, 0);

        Parking_Topup_Payment payment = Robolectric.buildActivity(Parking_Topup_Payment.class, NextStarted(topUp, Parking_Topup_Payment.class)).setup().get();
        WebView web = payment.findViewById(R.id.topup_payment_webview);
        // The payment page isn't loaded at once, so this waits until the web view has recorded a
        // URL.
        WaitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String page;
        // The shadow WebView records URLs but renders nothing, so the page is fetched over HTTP to
        // read what a user would see.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream())
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("Unpaid"));
        // The page's first link, with &amp; turned back into &, is handed to the web view's client
        // as if followed, and the payment screen must then finish.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
        assertTrue(payment.isFinishing());

        // Back on the top-up screen the balance is still Rp 150,000, since the voucher was never
        // paid.
        Parking_Topup back = Robolectric.buildActivity(Parking_Topup.class, NextStarted(payment, Parking_Topup.class)).setup().get();
        WaitFor(() -> "Rp 150,000.".equals(Text(back, R.id.parking_topup_balance)));
    }

    @Test
    public void ARedeemedCodeAddsToTheBalance()
    {
        Parking_Topup topUp = OpenTopUp(LoggedInMain());
        Click(topUp, "Redeem Code");
        Redeem("welcome25", "Rp 25,000 has been added to your balance");
        // 150,000 plus the 25,000 of WELCOME25 gives 175,000.
        WaitFor(() -> "Rp 175,000.".equals(Text(topUp, R.id.parking_topup_balance)));
    }

    @Test
    public void AnUnknownOrUsedCodeIsRefusedWithItsMessage()
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        PickOption(parking, "Redeem Code");
        // The refusal echoes the code in capitals, NOPE1.
        Redeem("nope1", "The voucher code NOPE1 is not valid");
        PickOption(parking, "Redeem Code");
        Redeem("parkfree10", "Rp 10,000 has been added to your balance");
        PickOption(parking, "Redeem Code");
        // The same code typed in capitals counts as already used, so codes match whatever their
        // case; only parkfree10 added money, 150,000 + 10,000 = 160,000.
        Redeem("PARKFREE10", "This voucher code has already been used");
        WaitFor(() -> "Your Balance : Rp 160,000.".equals(Text(parking, R.id.parking_main_userBalance)));
    }

    @Test
    public void HistoryTabsShowTheBookingsAndTheTopUps()
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        PickOption(parking, "Redeem Code");
        Redeem("welcome25", "Rp 25,000 has been added to your balance");
        Parking_Transaction_History history = OpenHistory(parking);

        ListView bookings = history.findViewById(R.id.parking_transactionHistory_Book_List);
        // One seeded booking, charged 45,000.
        assertEquals(1, bookings.getAdapter().getCount());
        assertEquals("Thamrin City Walk", RowText(bookings, 0, R.id.parkingTransactionHistoryAdapter_PlaceName));
        assertEquals("PK7Q2XA4", RowText(bookings, 0, R.id.parkingTransactionHistoryAdapter_BookingCode));
        assertEquals("45,000.", RowText(bookings, 0, R.id.parkingTransactionHistoryAdapter_TopUpValue));

        ListView topUps = TopUpTab(history);
        // Two top-ups: the voucher just redeemed comes first, labelled by its code, ahead of the
        // seeded 100,000 top-up.
        assertEquals(2, topUps.getAdapter().getCount());
        assertEquals("WELCOME25", RowText(topUps, 0, R.id.parkingTransactionHistoryAdapter_BookingCode));
        assertEquals("Voucher Code", RowText(topUps, 0, R.id.parkingTransactionHistoryAdapter_BookingCodeText));
        assertEquals("Top Up Balance", RowText(topUps, 1, R.id.parkingTransactionHistoryAdapter_PlaceName));
        assertEquals("100,000.", RowText(topUps, 1, R.id.parkingTransactionHistoryAdapter_TopUpValue));
    }

    @Test
    public void ABookingAndATopUpOpenTheirDetails()
    {
        Parking_Transaction_History history = OpenHistory(OpenParking(LoggedInMain()));
        // The booking's detail loads its plate, floor, spot and two car photos through its own
        // request, hence the waits.
        Tap(history.findViewById(R.id.parking_transactionHistory_Book_List), 0);
        ParkingTransactionHistoryDetail booking = Robolectric.buildActivity(ParkingTransactionHistoryDetail.class,
                NextStarted(history, ParkingTransactionHistoryDetail.class)).setup().get();
        WaitFor(() -> "PK7Q2XA4".equals(Text(booking, R.id.parking_transactionHistory_detail_BookingCode)));
        assertEquals("B 1234 XYZ", Text(booking, R.id.parking_transactionHistory_detail_Plate));
        assertEquals("P1 C1", Text(booking, R.id.parking_transactionHistory_detail_floor) + " " + Text(booking, R.id.parking_transactionHistory_detail_spot));
        GridView photos = booking.findViewById(R.id.parking_transactionHistory_imageGrids);
        WaitFor(() -> photos.getAdapter().getCount() == 2);

        Tap(TopUpTab(history), 0);
        ParkingTopupHistoryDetail topUp = Robolectric.buildActivity(ParkingTopupHistoryDetail.class, NextStarted(history, ParkingTopupHistoryDetail.class)).setup().get();
        assertEquals("100,000", Text(topUp, R.id.parking_topUpHistory_detail_TopUpValue));
        assertEquals("Voucher Top up Rp 100,000 through the payment gateway", Text(topUp, R.id.parking_topupHistory_detail_Name));
        // The seeded top-up is dated five days before today at 09:30, so the expected text is
        // built from today's date in the dd MMMM yyyy pattern with English month names.
        assertEquals("Transaction completed at : " + LocalDate.now().minusDays(5).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.US)) + ", 09:30",
                Text(topUp, R.id.parking_topupHistory_TransactionDetail));
    }

    @Test
    public void TheTopUpTabPagesOnAndAPendingTopUpShowsItsNote() throws Exception
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        // Ten POSTs buying voucher 1 add ten top-ups to the seeded one: eleven rows, of which the
        // first page shows ten.
        for (int i = 0; i < 10; i++)
        {
            Ask("api/topup", new JSONObject().put("ID", 1));
        }
        ListView topUps = TopUpTab(OpenHistory(parking));
        assertEquals(10, topUps.getAdapter().getCount());
        // Building the row at position 9, the last of the page, makes the adapter ask for the next
        // page, which brings the eleventh row.
        topUps.getAdapter().getView(9, null, topUps);
        WaitFor(() -> topUps.getAdapter().getCount() == 11);

        // Row 0 is the newest, order TU000011; it is still unpaid, so a dialog shows its pending
        // note with voucher 1's price of Rp 50,000.
        Tap(topUps, 0);
        assertEquals("The payment of order TU000011 has not been received yet. Rp 50,000 will be added to your balance once it is paid.", DialogMessage());
    }

    /**
     * A further page of the history asked while the server is in maintenance: the spinner stops
     * and Retry asks for that page again.
     */
    @Test
    public void AHistoryPageInMaintenanceCanBeRetried() throws Exception
    {
        // Every request to this server gets 503 with an empty body.
        HttpServer maintenance = AppHarness.Answering(503, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ParkingTransaction row = new ParkingTransaction();
        // org.json accepts these single quotes; the row is a single top-up that isn't pending.
        row.ExtractData(new JSONObject("{'CreatedTime':'10:00:00','CreatedDate':'2024-05-01T10:00:00','Credit':50000,'ID':1,'CarNumber':'','Category':'topup','Note':'Top up','PlaceName':'','Floor':'','Spot':'','OrderNumber':'TU123','IsPending':false,'PendingNote':'','CarPhoto':'','CarPhotoUrl':'','CarPhoto250x250':''}"));
        ArrayList<ParkingTransaction> rows = new ArrayList<>();
        rows.add(row);
        ParkingTransactionAdapter adapter = new ParkingTransactionAdapter(activity, rows, 2, AppHarness.Address(maintenance) + "api/Transaction/Get", "topup");
        ProgressBar loading = new ProgressBar(activity);
        Button retry = new Button(activity);
        adapter.AssignViewData(loading, retry, new GenericAlert(activity));

        // Building the only row, which is also the last, starts the next-page request; the 503
        // answer hides the spinner, shows Retry and the maintenance dialog.
        adapter.getView(0, null, null);
        WaitFor(() -> MAINTENANCE.equals(DialogMessage()));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        // RetryConnection shows the spinner at once; the server still answers 503, so Retry comes
        // back.
        adapter.RetryConnection();
        assertEquals(View.VISIBLE, loading.getVisibility());
        WaitFor(() -> retry.getVisibility() == View.VISIBLE);
        // Stopped last so the retried request still reaches it.
        maintenance.stop(0);
    }

    /**
     * The next page of the top-ups can't be had (the server gone): the screen's Retry asks for
     * it again.
     */
    @Test
    public void TheScreensRetryAsksForTheFailedPageAgain() throws Exception
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        for (int i = 0; i < 10; i++)
        {
            Ask("api/topup", new JSONObject().put("ID", 1));
        }
        Parking_Transaction_History history = OpenHistory(parking);
        ListView topUps = TopUpTab(history);
        // Stopping the backend before the next page is asked leaves that request nothing to
        // connect to.
        server.backend.stop();
        topUps.getAdapter().getView(9, null, topUps);
        Button retry = history.findViewById(R.id.transactionHistory_Topup_retryButton);
        WaitFor(() -> retry.getVisibility() == View.VISIBLE);

        // HandleRetry swaps Retry for the spinner before its new request; with the backend still
        // gone that fails too and Retry returns.
        history.HandleRetry(retry);
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(View.VISIBLE, history.findViewById(R.id.transactionHistory_Topup_loading).getVisibility());
        WaitFor(() -> retry.getVisibility() == View.VISIBLE);
    }

    /**
     * A booking opened while the server is in maintenance: its photo opens nothing.
     */
    @Test
    public void AnUnloadedBookingsPhotoOpensNothing() throws Exception
    {
        Parking_Transaction_History history = OpenHistory(OpenParking(LoggedInMain()));
        // The history was loaded from the test backend first; only the detail screen's requests go
        // to the 503 server.
        HttpServer maintenance = AppHarness.Answering(503, "");
        ((DataStorage) history.getApplication()).parkingURL = AppHarness.Address(maintenance);
        Tap(history.findViewById(R.id.parking_transactionHistory_Book_List), 0);
        ParkingTransactionHistoryDetail booking = Robolectric.buildActivity(ParkingTransactionHistoryDetail.class,
                NextStarted(history, ParkingTransactionHistoryDetail.class)).setup().get();
        WaitFor(() -> MAINTENANCE.equals(DialogMessage()));

        // Earlier intents are cleared so only a start caused by the photo click would be seen.
        shadowOf(booking).clearNextStartedActivities();
        booking.findViewById(R.id.parking_transactionHistory_detail_CarPhoto).performClick();
        assertNull(shadowOf(booking).getNextStartedActivity());
        maintenance.stop(0);
    }

    @Test
    public void AHistoryAnswerStaysWithTheTabItWasAskedFor()
    {
        Parking_Main parking = OpenParking(LoggedInMain());
        PickOption(parking, "Transaction History");
        Intent open = NextStarted(parking, Parking_Transaction_History.class);
        Parking_Transaction_History history;
        // The first page of each tab is asked while the test holds the store's lock; the checks
        // below make sure each answer reached the tab that asked for it, bookings in one and
        // top-ups in the other.
        synchronized (server.backend.store())
        {
            history = Robolectric.buildActivity(Parking_Transaction_History.class, open).setup().get();
            ((TabLayout) history.findViewById(R.id.parking_transactionHistory_tabs)).getTabAt(1).select();
        }
        WaitFor(() -> history.fragment_book.parkingTransactionAdapter != null && history.fragment_topup.parkingTransactionAdapter != null);
        assertEquals("book", ((ParkingTransaction) history.fragment_book.parkingTransactionAdapter.getItem(0)).Category);
        assertEquals("topup", ((ParkingTransaction) history.fragment_topup.parkingTransactionAdapter.getItem(0)).Category);
    }

    @Test
    public void FinishedParkingIsAskedForARatingOnce() throws Exception
    {
        // The backend's clock is moved a day ahead; logging in then brings up the rating popup for
        // the seeded booking.
        server.backend.store().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1)));
        LoggedInMain();
        // The rating popup is told apart from other dialogs by its place-name view.
        WaitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.parking_rate_placeName) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Thamrin City Walk", ((TextView) popup.findViewById(R.id.parking_rate_placeName)).getText().toString());
        // Four stars and a comment go to the server as Rate 4 and Review.
        popup.findViewById(R.id.popup_rate_star4).performClick();
        ((EditText) popup.findViewById(R.id.popup_rate_comment)).setText("Easy to find");
        popup.findViewById(R.id.popup_rate_rateButton).performClick();

        List<JsonObject> ratings = server.backend.store().rows("parkingRatings");
        WaitFor(() -> !ratings.isEmpty());
        assertEquals(4, ratings.get(0).get("Rate").getAsInt());
        assertEquals("Easy to find", ratings.get(0).get("Review").getAsString());
        // Once rated, the booking is no longer listed as unrated.
        assertEquals(0, Ask("api/parking/unrated", null).getJSONArray("Data").length());
    }

    /**
     * The unrated parking fetched twice by one rating helper: a rating still reaches the server.
     */
    @Test
    public void ARatingIsSentAfterTheUnratedParkingWasFetchedTwice()
    {
        server.backend.store().setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(1)));
        MainActivity main = LoggedInMain();
        WaitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.parking_rate_placeName) != null);
        Dialog first = ShadowDialog.getLatestDialog();
        // A second rating helper with the same token; each GetUnratedPlace call fetches the
        // unrated parking anew.
        ParkingRateSystem rates = new ParkingRateSystem(main, AppHarness.Token(), "");
        rates.GetUnratedPlace(((DataStorage) main.getApplication()).parkingURL);
        rates.GetUnratedPlace(((DataStorage) main.getApplication()).parkingURL);
        // The wait is for a rating popup other than the one shown at login.
        WaitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().findViewById(R.id.parking_rate_placeName) != null);
        // Pressed without choosing stars, the popup sends Rate 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_rate_rateButton).performClick();

        List<JsonObject> ratings = server.backend.store().rows("parkingRatings");
        WaitFor(() -> !ratings.isEmpty());
        assertEquals(5, ratings.get(0).get("Rate").getAsInt());
    }

    // ---- the steps a user takes ---------------------------------------------------------------

    /**
     * The Menu tab's "Top Up", its vouchers and the balance loaded.
     */
    private static Parking_Topup OpenTopUp(MainActivity main)
    {
        main.findViewById(R.id.menuFragment_Topup).performClick();
        Parking_Topup topUp = Robolectric.buildActivity(Parking_Topup.class, NextStarted(main, Parking_Topup.class)).setup().get();
        ListView vouchers = topUp.findViewById(R.id.parking_topup_optionList);
        // Waiting on the balance text makes every caller start from the seeded Rp 150,000.
        WaitFor(() -> vouchers.getAdapter() != null && "Rp 150,000.".equals(Text(topUp, R.id.parking_topup_balance)));
        return topUp;
    }

    /**
     * Presses an item of the parking screen's options menu.
     */
    private static void PickOption(Parking_Main parking, String title)
    {
        Click(parking, "Options");
        // The Options menu opens as a popup window, not a dialog, so its list is found in the
        // application's latest popup.
        ListView menu = AppHarness.FindList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
        {
            // Items are matched by menu title; a missing title fails the test below instead of
            // clicking nothing.
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
            {
                Tap(menu, i);
                return;
            }
        }
        throw new AssertionError("No option " + title);
    }

    /**
     * Types the code into the redeem popup on screen, presses Redeem and waits for the answer.
     */
    private static void Redeem(String code, String answer)
    {
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_redeem_enterCode)).setText(code);
        popup.findViewById(R.id.popup_redeem_button).performClick();
        WaitFor(() -> answer.equals(DialogMessage()));
    }

    /**
     * The options menu's "Transaction History", its booking tab loaded.
     */
    private static Parking_Transaction_History OpenHistory(Parking_Main parking)
    {
        PickOption(parking, "Transaction History");
        Parking_Transaction_History history = Robolectric.buildActivity(Parking_Transaction_History.class,
                NextStarted(parking, Parking_Transaction_History.class)).setup().get();
        WaitFor(() -> history.fragment_book.parkingTransactionAdapter != null);
        return history;
    }

    private static ListView TopUpTab(Parking_Transaction_History history)
    {
        ((TabLayout) history.findViewById(R.id.parking_transactionHistory_tabs)).getTabAt(1).select();
        WaitFor(() -> history.fragment_topup.parkingTransactionAdapter != null);
        return history.findViewById(R.id.parking_transactionHistory_Topup_List);
    }

    private static void Tap(ListView list, int position)
    {
        // The row is built fresh from the adapter and passed as the clicked view, so the list
        // needn't be laid out for its item click listener to run.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static String RowText(ListView list, int position, int id)
    {
        // Reads a field of a freshly built row rather than an on-screen child, so rows beyond the
        // visible ones can be checked too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * What the stand-in answers the logged-in user (a GET without a body), through the app's own request helper.
     */
    private static JSONObject Ask(String path, JSONObject body) throws Exception
    {
        DataStorage app = (DataStorage) RuntimeEnvironment.getApplication();
        NetworkConnection connection = new NetworkConnection(app.GetToken(), "");
        // A null body means a GET; otherwise the body is POSTed; both carry the logged-in token,
        // and the reply is parsed as one JSON object.
        return new JSONObject(body == null ? connection.SendGetRequest(app.parkingURL + path, "") : connection.SendPostRequest(body, app.parkingURL + path, ""));
    }
}

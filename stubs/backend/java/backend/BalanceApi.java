// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: bapi balance (vouchers, top-ups, voucher codes, transaction history,
// ratings of finished parking) and the payment gateway's page. The gateway is a billing service: its
// stand-in takes no payment and always answers unpaid.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static backend.Http.Api.BAPI;
import static backend.Http.Api.MAPI;
import static backend.Http.bool;
import static backend.Http.num;
import static backend.Http.str;

/**
 * Balance state, one table each:
 * "vouchers" ({"ID", "Title", "Value", "IsActive"}; only active ones are offered),
 * "topups" ({"ID", "AccountID", "VoucherID", "Value", "OrderNumber", "Status": Pending or Paid, "CreatedDate"}),
 * "voucherCodes" ({"ID", "Code", "Value", then "AccountID" and "RedeemedDate" once redeemed: single use}) and
 * "parkingRatings" ({"ID", "AccountID", "BookingID", "Rate", "Review", "ModifiedDate"}). Seed rows of vouchers
 * and top-ups give "Day" (offset from today) and "Time" instead of "CreatedDate".
 * api/topup records a Pending top-up; as the gateway never takes the payment it stays Pending and adds nothing.
 * A redeemed code adds its value to the balance ("balances", see ParkingApi).
 * Transactions are not stored: they are computed from the bookings ("book"), the cancelled bookings
 * ("cancel_booking", the price returned), the top-ups ("topup") and the redeemed codes ("voucher_physical").
 * A transaction's ID is its row's ID * 10 + its kind (1 to 4, the order above).
 */
final class BalanceApi {
    static final String PENDING = "Pending";
    private static final String[] KINDS = {"", "book", "cancel_booking", "topup", "voucher_physical"};
    private static final int PAGE = 10;

    private final Store store;

    BalanceApi(Store store) {
        this.store = store;
        for (String table : new String[] {"vouchers", "topups"})
            for (JsonObject o : store.table(table))
                if (o.has("Day")) o.addProperty("CreatedDate", store.day(o, "Day").atTime(Store.time(o, "Time", LocalTime.NOON)).format(Store.STAMP));
    }

    void routes(Http.Router r) {
        r.post(BAPI, "api/Voucher/Get", this::vouchers)
         .post(BAPI, "api/topup", this::topUp)
         .get(MAPI, "payment/{order}", this::gateway)
         .post(BAPI, "api/vouchercode/redeem", q -> { q.requireAccount(); return Http.fail("Please enter a voucher code"); })
         .post(BAPI, "api/vouchercode/redeem/{code}", this::redeem)
         .post(BAPI, "api/Transaction/Get", this::transactions)
         .get(BAPI, "api/Transaction/Get", this::transaction)
         .get(BAPI, "api/parking/unrated", this::unrated)
         .post(BAPI, "api/Rating/UpsertRateReview", this::rate);
    }

    // ---- vouchers, top-ups and codes ----------------------------------------------------------

    /** ObjectData/TopUpVoucher.java, the active vouchers. */
    private JsonObject vouchers(Http.Req req) {
        req.requireAccount();
        JsonArray a = new JsonArray();
        for (JsonObject v : store.table("vouchers")) {
            if (!bool(v, "IsActive")) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", num(v, "ID"));
            o.addProperty("Title", str(v, "Title"));
            o.addProperty("Value", num(v, "Value"));
            o.addProperty("IsActive", true);
            o.addProperty("CreatedDate", str(v, "CreatedDate"));
            o.addProperty("ModifiedDate", str(v, "CreatedDate"));
            a.add(o);
        }
        return Http.ok(a);
    }

    /** A pending top-up for the voucher {"ID"}; Data.redirect_url is the gateway's page for it. */
    private JsonObject topUp(Http.Req req) {
        JsonObject account = req.requireAccount(), v = store.find("vouchers", num(req.body(), "ID", -1));
        if (v == null || !bool(v, "IsActive")) return Http.fail("This voucher is not available");
        JsonObject t = new JsonObject();
        int id = store.nextId("topups");
        t.addProperty("ID", id);
        t.addProperty("AccountID", num(account, "ID"));
        t.addProperty("VoucherID", num(v, "ID"));
        t.addProperty("Value", num(v, "Value"));
        t.addProperty("OrderNumber", String.format(Locale.US, "TU%06d", id));
        t.addProperty("Status", PENDING);
        t.addProperty("CreatedDate", store.now().format(Store.STAMP));
        store.table("topups").add(t);
        JsonObject data = new JsonObject();
        data.addProperty("redirect_url", req.base + "payment/" + str(t, "OrderNumber"));
        return Http.ok(data);
    }

    /**
     * The gateway's page for an order. The stand-in takes no payment: the page says the order is
     * unpaid and leads to the "unfinish" address that the app's payment screen handles (on this machine).
     */
    private JsonObject gateway(Http.Req req) {
        JsonObject t = null;
        for (JsonObject o : store.table("topups")) if (str(o, "OrderNumber").equalsIgnoreCase(req.param("order"))) t = o;
        if (t == null) throw new Http.Fail(404, "Not found");
        String order = str(t, "OrderNumber");
        throw new Http.Page("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Payment</title></head><body>"
                + "<h3>Order " + order + "</h3><p>Top up Rp " + money(num(t, "Value")) + "</p><p>Unpaid: the payment has not been received.</p>"
                + "<p><a href=\"" + req.base + "pay.shop.example/unfinish?order_id=" + order + "&amp;transaction_status=pending\">Back to the app</a></p>"
                + "</body></html>");
    }

    /** Adds a code's value to the balance, once. */
    private JsonObject redeem(Http.Req req) {
        JsonObject account = req.requireAccount(), c = null;
        for (JsonObject o : store.table("voucherCodes")) if (str(o, "Code").equalsIgnoreCase(req.param("code"))) c = o;
        if (c == null) return Http.fail("The voucher code " + req.param("code") + " is not valid");
        if (c.has("AccountID")) return Http.fail("This voucher code has already been used");
        JsonObject wallet = ParkingApi.wallet(store, account);
        wallet.addProperty("Balance", num(wallet, "Balance") + num(c, "Value"));
        c.addProperty("AccountID", num(account, "ID"));
        c.addProperty("RedeemedDate", store.now().format(Store.STAMP));
        return Http.ok("Rp " + money(num(c, "Value")) + " has been added to your balance", null);
    }

    private static String money(int value) { return String.format(Locale.US, "%,d", value); }

    // ---- transactions -------------------------------------------------------------------------

    /** A page of the caller's transactions (newest first) that pass the body's Filter items. */
    private JsonObject transactions(Http.Req req) {
        List<JsonObject> rows = transactionsOf(req), kept = new ArrayList<>();
        List<Query.Filter> filters = Query.filters(req.body());
        for (JsonObject t : rows) if (filters.stream().allMatch(f -> Query.matches(f, t::get))) kept.add(t);
        return Http.page(kept, Query.page(req.body()), PAGE, t -> t);
    }

    /** One transaction by "?id=". */
    private JsonObject transaction(Http.Req req) {
        for (JsonObject t : transactionsOf(req)) if (String.valueOf(num(t, "ID")).equals(req.query("id"))) return Http.ok(t);
        return Http.fail("Transaction not found");
    }

    private List<JsonObject> transactionsOf(Http.Req req) {
        int me = num(req.requireAccount(), "ID");
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject b : store.table("parkingBookings")) {
            if (num(b, "AccountID") != me) continue;
            r.add(booking(b, 1, req));
            if (str(b, "Status").equals(ParkingApi.CANCELLED)) r.add(booking(b, 2, req));
        }
        for (JsonObject t : store.table("topups")) {
            if (num(t, "AccountID") != me) continue;
            boolean pending = str(t, "Status").equals(PENDING);
            JsonObject o = row(t, 3, "CreatedDate");
            o.addProperty("Credit", num(t, "Value"));
            o.addProperty("Note", "Top up");
            o.addProperty("OrderNumber", str(t, "OrderNumber"));
            o.addProperty("IsPending", pending);
            o.addProperty("PendingNote", pending ? "The payment of order " + str(t, "OrderNumber") + " has not been received yet. Rp "
                    + money(num(t, "Value")) + " will be added to your balance once it is paid." : "");
            o.addProperty("DetailInfo", "Voucher " + str(store.find("vouchers", num(t, "VoucherID")), "Title") + " through the payment gateway");
            r.add(o);
        }
        for (JsonObject c : store.table("voucherCodes")) {
            if (num(c, "AccountID", -1) != me) continue;
            JsonObject o = row(c, 4, "RedeemedDate");
            o.addProperty("Credit", num(c, "Value"));
            o.addProperty("Note", "Voucher code");
            o.addProperty("OrderNumber", str(c, "Code"));
            o.addProperty("DetailInfo", "Voucher code " + str(c, "Code"));
            r.add(o);
        }
        r.sort(Comparator.comparing((JsonObject t) -> str(t, "CreatedDate")).thenComparing(t -> num(t, "ID")).reversed());
        return r;
    }

    /** ObjectData/ParkingTransaction.java: every key, for the row of this kind, made at the row's date under key. */
    private static JsonObject row(JsonObject source, int kind, String key) {
        LocalDateTime at = LocalDateTime.parse(str(source, key));
        JsonObject o = new JsonObject();
        o.addProperty("CreatedTime", at.format(ParkingApi.CLOCK));
        o.addProperty("CreatedDate", at.format(Store.STAMP));
        o.addProperty("Credit", 0);
        o.addProperty("ID", num(source, "ID") * 10 + kind);
        o.addProperty("CarNumber", "");
        o.addProperty("Category", KINDS[kind]);
        o.addProperty("Note", "");
        o.addProperty("PlaceName", "");
        o.addProperty("Floor", "");
        o.addProperty("Spot", "");
        o.addProperty("OrderNumber", "");
        o.addProperty("IsPending", false);
        o.addProperty("PendingNote", "");
        o.addProperty("CarPhoto", "");
        o.addProperty("CarPhotoUrl", "");
        o.addProperty("CarPhoto250x250", "");
        o.addProperty("Debt", 0);
        o.addProperty("DetailInfo", "");
        o.add("CarPhotos", new JsonArray());
        o.addProperty("Deficit", 0);
        o.add("RentInfo", JsonNull.INSTANCE);
        return o;
    }

    /** A booking's payment (kind 1, its price as Debt) or its cancellation (kind 2, the price back as Credit). */
    private JsonObject booking(JsonObject b, int kind, Http.Req req) {
        JsonObject order = ParkingApi.order(b, req), where = order.getAsJsonObject("SpotDetailInfo"), o = row(b, kind, kind == 1 ? "CreatedDate" : "CancelledDate");
        JsonArray photos = order.getAsJsonArray("CarPhotos");
        o.addProperty(kind == 1 ? "Debt" : "Credit", num(b, "Price"));
        o.addProperty("CarNumber", str(b, "CarNumber"));
        o.addProperty("Note", kind == 1 ? "Parking booking" : "Booking " + str(b, "BookingCode") + " cancelled, its price returned");
        o.addProperty("PlaceName", str(order, "PlaceName"));
        o.add("Floor", where.get("Floor"));
        o.add("Spot", where.get("Spot"));
        o.addProperty("OrderNumber", kind == 1 ? str(b, "BookingCode") : "");
        if (photos.size() > 0) {
            JsonObject first = photos.get(0).getAsJsonObject();
            o.add("CarPhoto", first.get("ImagePath"));
            o.add("CarPhotoUrl", first.get("ImageUrl"));
            o.add("CarPhoto250x250", first.get("Image250x250"));
        }
        o.addProperty("DetailInfo", str(b, "PricingType") + " parking");
        o.add("CarPhotos", photos);
        o.add("RentInfo", rent(b, order));
        return o;
    }

    /** ObjectData/RentInfo.java, from the booking's order. */
    private JsonObject rent(JsonObject b, JsonObject order) {
        LocalDateTime start = ParkingApi.start(b), end = ParkingApi.end(b), now = store.now();
        String in = str(b, "CheckedInTime");
        JsonObject spot = store.find("parkingSpots", num(b, "SpotID")), car = order.get("CarProfile").isJsonNull() ? null : order.getAsJsonObject("CarProfile");
        JsonObject o = new JsonObject();
        for (String k : new String[] {"ID", "ParkingSpaceID"}) o.add(k, order.get(k));
        for (String k : new String[] {"Floor", "Spot"}) o.add(k, order.getAsJsonObject("SpotDetailInfo").get(k));
        for (String k : new String[] {"UserID", "RentDate", "StartTime", "CheckInTime", "EndTime", "CheckOutTime", "Price", "IsVoid",
                "VoidNote", "CarNumber", "CarPhoto", "CreatedDate", "ElapsedTime"}) o.add(k, order.get(k));
        o.addProperty("ReservedTime", hours(start, end));
        o.addProperty("ExcessTime", in.isEmpty() || !now.isAfter(end) ? "0h 0m" : hours(end, now));
        for (String k : new String[] {"BookingDateTime", "ModifiedDate", "BookingNote"}) o.add(k, order.get(k));
        o.addProperty("CarID", car == null ? 0 : num(car, "ID"));
        o.add("PricingType", order.get("PricingType"));
        JsonElement rate = spot.getAsJsonObject("Prices").get("regular");
        o.addProperty("HourlyRate", rate == null ? 0 : rate.getAsInt());
        o.addProperty("CheckOutDate", end.toLocalDate().format(Store.ISO_DATE));
        o.add("CheckInDate", order.get("CheckInDate"));
        return o;
    }

    private static String hours(LocalDateTime from, LocalDateTime to) {
        long minutes = Duration.between(from, to).toMinutes();
        return (minutes / 60) + "h " + (minutes % 60) + "m";
    }

    // ---- ratings ------------------------------------------------------------------------------

    /** Finished parking: checked out, or checked in and past its end. */
    private boolean finished(JsonObject b) {
        return str(b, "Status").equals("Finished") || str(b, "Status").equals(ParkingApi.CHECKED_IN) && !ParkingApi.end(b).isAfter(store.now());
    }

    private JsonObject rating(JsonObject account, JsonObject b) {
        for (JsonObject r : store.table("parkingRatings"))
            if (num(r, "AccountID") == num(account, "ID") && num(r, "BookingID") == num(b, "ID")) return r;
        return null;
    }

    /** ObjectData/UnratedSpot.java: the caller's finished parking not rated yet, oldest first. */
    private JsonObject unrated(Http.Req req) {
        JsonObject account = req.requireAccount();
        JsonArray a = new JsonArray();
        for (JsonObject b : store.table("parkingBookings")) {
            if (num(b, "AccountID") != num(account, "ID") || !finished(b) || rating(account, b) != null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", num(b, "ID"));
            o.addProperty("UserID", num(account, "ID"));
            o.addProperty("PlaceName", str(store.find("places", num(b, "PlaceID")), "PlaceName"));
            a.add(o);
        }
        return Http.ok(a);
    }

    /** {"ContentType": "spot_parking", "ContentID": booking ID, "Rate": 1-5, "Review"}: the caller's rating of a finished parking, made or replaced. */
    private JsonObject rate(Http.Req req) {
        JsonObject account = req.requireAccount(), body = req.body(), b = store.find("parkingBookings", num(body, "ContentID", -1));
        if (!str(body, "ContentType").equals("spot_parking")) return Http.fail("Only parking can be rated");
        if (b == null || num(b, "AccountID") != num(account, "ID")) return Http.fail("Order not found");
        if (!finished(b)) return Http.fail("This parking has not finished yet");
        int rate = num(body, "Rate", 0);
        if (rate < 1 || rate > 5) return Http.fail("The rating must be from 1 to 5");
        JsonObject r = rating(account, b);
        if (r == null) {
            r = new JsonObject();
            r.addProperty("ID", store.nextId("parkingRatings"));
            r.addProperty("AccountID", num(account, "ID"));
            r.addProperty("BookingID", num(b, "ID"));
            store.table("parkingRatings").add(r);
        }
        r.addProperty("Rate", rate);
        r.addProperty("Review", str(body, "Review").trim());
        r.addProperty("ModifiedDate", store.now().format(Store.STAMP));
        return Http.ok("Thank you for your rating", null);
    }
}

// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: bapi parking (spots, balance, bookings, car profiles) and the
// route answer for the app's Google directions request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import static backend.Http.Api.BAPI;
import static backend.Http.Api.MAPI;
import static backend.Http.bool;
import static backend.Http.dbl;
import static backend.Http.num;
import static backend.Http.str;

/**
 * Parking state, one table each:
 * "parkingAreas" ({"ID", "PlaceID", "Name", "OperationalHour", "Facilities"}; a place with an area has HasParking),
 * "parkingSpots" ({"ID", "AreaID", "Floor", "Spot", "Category", "IsVIP", "IsLock", "Prices": {"regular": int,
 * "all-day": int}}; a spot is offered for the pricing types it has a price for),
 * "parkingBookings" ({"ID", "SpotID", "PlaceID", "AccountID", "CarNumber", "PricingType", "Price", "BookingCode",
 * "StartTime", "EndTime", "CreatedDate", "ModifiedDate", "CheckedInTime" as "yyyy-MM-ddTHH:mm:ss", "Status":
 * Booked, CheckedIn, Cancelled or Finished, "CancelledDate"}; seed rows give "Day" (offset from today), "CheckIn",
 * "CheckOut" and "CheckedIn" times instead), "parkingPhotos" ({"ID", "BookingID", "Image", and "CreatedDate" for an uploaded one}),
 * "balances" ({"ID", "AccountID", "Balance"}) and "carProfiles" ({"ID", "AccountID", "PlateNumber", "CarModel",
 * "AdditionalInfo"}). A booking holds its spot from StartTime to EndTime while it is Booked or CheckedIn; its
 * price leaves the balance when it is made and comes back when it is cancelled.
 */
final class ParkingApi {
    static final String BOOKED = "Booked", CHECKED_IN = "CheckedIn", CANCELLED = "Cancelled";
    static final DateTimeFormatter BOOKING_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.US);

    private final Store store;

    ParkingApi(Store store) {
        this.store = store;
        for (JsonObject b : store.table("parkingBookings")) {
            if (!b.has("Day")) continue;
            LocalDate day = store.day(b, "Day");
            LocalDateTime in = day.atTime(Store.time(b, "CheckIn", LocalTime.of(8, 0)));
            b.addProperty("StartTime", in.format(Store.STAMP));
            b.addProperty("EndTime", day.atTime(Store.time(b, "CheckOut", LocalTime.of(17, 0))).format(Store.STAMP));
            b.addProperty("CreatedDate", in.minusHours(1).format(Store.STAMP));
            b.addProperty("ModifiedDate", in.minusHours(1).format(Store.STAMP));
            if (b.has("CheckedIn")) b.addProperty("CheckedInTime", day.atTime(Store.time(b, "CheckedIn", in.toLocalTime())).format(Store.STAMP));
            b.addProperty("PlaceID", num(area(spot(num(b, "SpotID"))), "PlaceID"));
        }
    }

    void routes(Http.Router r) {
        r.get(BAPI, "api/parkingspace/GetAvailableSpace/{placeID}", this::availableSpace)
         .post(BAPI, "api/ParkingSpace/Get", this::spots)
         .get(BAPI, "api/Transaction/balance", q -> Http.ok(new JsonPrimitive(num(wallet(store, q.requireAccount()), "Balance"))))
         .post(BAPI, "api/parking/book", this::book)
         .get(BAPI, "api/parking/orders/{any}", this::orders)
         .get(BAPI, "api/parking/order/{id}/detail", q -> Http.ok(order(booking(q, q.param("id")), q)))
         .post(BAPI, "api/parking/order/update", this::update)
         .post(BAPI, "api/parking/CancelBook/{id}", this::cancel)
         .post(BAPI, "api/UserCarProfile/Get", this::cars)
         .post(BAPI, "api/UserCarProfile/Create", q -> saveCar(q, null))
         .post(BAPI, "api/UserCarProfile/Update", q -> saveCar(q, car(q, str(q.body(), "ID"))))
         .get(BAPI, "api/UserCarProfile/Delete", this::deleteCar)
         .post(BAPI, "api/parking/uploadimage/{id}", this::uploadPhoto)
         .post(MAPI, "maps/api/directions/json", this::directions);
    }

    // ---- places and spots ---------------------------------------------------------------------

    private JsonObject availableSpace(Http.Req req) {
        int placeId;
        try { placeId = Integer.parseInt(req.param("placeID")); } catch (NumberFormatException e) { return Http.fail("Place not found"); }
        if (store.find("places", placeId) == null) return Http.fail("Place not found");
        if (areasOf(placeId).isEmpty()) return Http.fail("This place has no parking");
        LocalDateTime now = store.now();
        int free = 0;
        for (JsonObject s : spotsOf(placeId))
            if (!bool(s, "IsLock") && holders(s).stream().noneMatch(b -> !start(b).isAfter(now) && now.isBefore(end(b)))) free++;
        return Http.ok(new JsonPrimitive(free));
    }

    /** Filter PlaceID (required), PricingType ("all-day" when missing) and SelectedDate (today when missing). */
    private JsonObject spots(Http.Req req) {
        req.requireAccount();
        int placeId = -1;
        String pricing = "all-day", date = store.today().format(Store.ISO_DATE);
        for (Query.Filter f : Query.filters(req.body())) {
            if (f.property().equalsIgnoreCase("PlaceID")) placeId = id(f.text());
            if (f.property().equalsIgnoreCase("PricingType")) pricing = f.text().toLowerCase(Locale.ROOT);
            if (f.property().equalsIgnoreCase("SelectedDate")) date = f.text();
        }
        JsonObject place = store.find("places", placeId);
        if (place == null) return Http.fail("Place not found");
        LocalDate day = day(date);
        if (day == null) return Http.fail("The date is not valid");
        JsonArray a = new JsonArray();
        for (JsonObject s : spotsOf(placeId)) if (price(s, pricing) != null) a.add(spot(s, pricing, day, req));
        return Http.ok(a);
    }

    private JsonObject spot(JsonObject s, String pricing, LocalDate day, Http.Req req) {
        JsonObject area = area(s), place = store.find("places", num(area, "PlaceID"));
        List<JsonObject> holders = holders(s);
        holders.removeIf(b -> !start(b).toLocalDate().equals(day));
        boolean locked = bool(s, "IsLock");
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(s, "ID"));
        o.addProperty("Floor", str(s, "Floor"));
        o.addProperty("Spot", str(s, "Spot"));
        o.addProperty("IsActive", true);
        o.addProperty("IsVIP", bool(s, "IsVIP"));
        o.addProperty("Price", price(s, pricing));
        o.addProperty("CreatedDate", str(s, "CreatedDate"));
        o.addProperty("ModifiedDate", str(s, "ModifiedDate"));
        o.addProperty("ContributorID", num(s, "ContributorID"));
        o.addProperty("IsAvailable", holders.isEmpty());
        o.addProperty("PlaceName", str(place, "PlaceName"));
        o.addProperty("Address1", str(place, "Address1"));
        o.addProperty("AvailabilityStatus", locked ? "locked" : holders.isEmpty() ? "available" : "booked");
        o.addProperty("Latitude", dbl(place, "Latitude"));
        o.addProperty("Longitude", dbl(place, "Longitude"));
        o.addProperty("IsLock", locked);
        o.addProperty("IsCheckedIn", holders.stream().anyMatch(b -> str(b, "Status").equals(CHECKED_IN)));
        o.add("Category", str(s, "Category").isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(str(s, "Category")));
        o.addProperty("OperationalHour", str(area, "OperationalHour"));
        o.add("Facilities", str(area, "Facilities").isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(str(area, "Facilities")));
        JsonObject image = null;
        for (JsonElement e : Http.arr(place, "Images")) if (image == null || bool(e.getAsJsonObject(), "IsMain")) image = e.getAsJsonObject();
        if (image == null) o.add("PlacesImage", JsonNull.INSTANCE);
        else {
            JsonObject i = new JsonObject();
            i.addProperty("ID", num(image, "ID"));
            i.addProperty("IsMain", true);
            i.addProperty("PlaceLocationID", num(place, "ID"));
            i.addProperty("ImageUrl", req.img(str(image, "ImageUrl")));
            i.addProperty("Image250x250", req.img(str(image, "Image250x250")));
            o.add("PlacesImage", i);
        }
        return o;
    }

    /** The rows of a table that pass the test, in table order. */
    private List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : store.table(table)) if (test.test(o)) r.add(o);
        return r;
    }

    private List<JsonObject> areasOf(int placeId) { return where("parkingAreas", a -> num(a, "PlaceID") == placeId); }
    private List<JsonObject> spotsOf(int placeId) { return where("parkingSpots", s -> num(area(s), "PlaceID", -1) == placeId); }

    private JsonObject spot(int id) { return store.find("parkingSpots", id); }
    private JsonObject area(JsonObject spot) { return store.find("parkingAreas", num(spot, "AreaID")); }

    private static Integer price(JsonObject spot, String pricing) {
        JsonElement p = spot.has("Prices") ? spot.getAsJsonObject("Prices").get(pricing) : null;
        return p == null || p.isJsonNull() ? null : p.getAsInt();
    }

    // ---- bookings -----------------------------------------------------------------------------

    /** The bookings that hold the spot (Booked or CheckedIn). */
    private List<JsonObject> holders(JsonObject spot) {
        return where("parkingBookings", b -> num(b, "SpotID") == num(spot, "ID") && active(b));
    }

    private static boolean active(JsonObject b) { return str(b, "Status").equals(BOOKED) || str(b, "Status").equals(CHECKED_IN); }
    static LocalDateTime start(JsonObject b) { return LocalDateTime.parse(str(b, "StartTime")); }
    static LocalDateTime end(JsonObject b) { return LocalDateTime.parse(str(b, "EndTime")); }

    /**
     * Checks a booking's date and times ("yyyy-MM-dd", "HH:mm:ss") against the spot: check-out after
     * check-in, the date not past, no other booking of the spot overlapping. Null when fine, else the message.
     */
    private String checkTimes(JsonObject spot, JsonObject body, JsonObject self, LocalDateTime[] out) {
        LocalDate day = day(str(body, "CheckInDate"));
        LocalTime in = clock(str(body, "CheckInTime")), to = clock(str(body, "CheckOutTime"));
        if (day == null || in == null || to == null) return "The check-in or check-out time is not valid";
        if (!to.isAfter(in)) return "The check-out time must be later than the check-in time";
        if (day.isBefore(store.today())) return "The booking date has passed";
        out[0] = day.atTime(in);
        out[1] = day.atTime(to);
        for (JsonObject b : holders(spot))
            if (b != self && out[0].isBefore(end(b)) && start(b).isBefore(out[1])) return "This parking spot is already booked for that time";
        return null;
    }

    private JsonObject book(Http.Req req) {
        JsonObject account = req.requireAccount(), body = req.body(), spot = spot(num(body, "ParkingSpaceID", -1));
        String pricing = str(body, "PricingType").toLowerCase(Locale.ROOT), plate = str(body, "CarNumber").trim();
        if (spot == null || area(spot) == null) return Http.fail("Parking spot not found");
        if (bool(spot, "IsLock")) return Http.fail("This parking spot is not available");
        Integer price = price(spot, pricing);
        if (price == null) return Http.fail("This parking spot is not offered for " + pricing + " parking");
        if (plate.isEmpty()) return Http.fail("Please enter the plate number of your car");
        LocalDateTime[] times = new LocalDateTime[2];
        String error = checkTimes(spot, body, null, times);
        if (error != null) return Http.fail(error);
        JsonObject wallet = wallet(store, account);
        if (num(wallet, "Balance") < price) return Http.fail("Your balance is not enough for this booking, please top up first");

        wallet.addProperty("Balance", num(wallet, "Balance") - price);
        JsonObject b = new JsonObject();
        b.addProperty("ID", store.nextId("parkingBookings"));
        b.addProperty("SpotID", num(spot, "ID"));
        b.addProperty("PlaceID", num(area(spot), "PlaceID"));
        b.addProperty("AccountID", num(account, "ID"));
        b.addProperty("CarNumber", plate);
        b.addProperty("PricingType", pricing);
        b.addProperty("Price", price);
        b.addProperty("BookingCode", bookingCode());
        b.addProperty("StartTime", times[0].format(Store.STAMP));
        b.addProperty("EndTime", times[1].format(Store.STAMP));
        b.addProperty("CreatedDate", store.now().format(Store.STAMP));
        b.addProperty("ModifiedDate", store.now().format(Store.STAMP));
        b.addProperty("Status", BOOKED);
        store.table("parkingBookings").add(b);

        JsonObject data = new JsonObject();
        data.addProperty("ID", num(b, "ID"));
        data.addProperty("BookingCode", str(b, "BookingCode"));
        data.addProperty("CarNumber", plate);
        data.addProperty("CheckInDate", times[0].toLocalDate().format(Store.ISO_DATE));
        return Http.ok("Your parking spot has been booked", data);
    }

    private String bookingCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder("PK");
            while (sb.length() < 8) sb.append(alphabet.charAt(ThreadLocalRandom.current().nextInt(alphabet.length())));
            if (store.table("parkingBookings").stream().noneMatch(b -> str(b, "BookingCode").equals(sb.toString()))) return sb.toString();
        }
    }

    /** The caller's orders still to come or under way: Booked from today on, and CheckedIn. */
    private JsonObject orders(Http.Req req) {
        JsonObject account = req.requireAccount();
        List<JsonObject> rows = where("parkingBookings", b -> num(b, "AccountID") == num(account, "ID") && (str(b, "Status").equals(CHECKED_IN)
                || str(b, "Status").equals(BOOKED) && !start(b).toLocalDate().isBefore(store.today())));
        rows.sort(Comparator.comparing(ParkingApi::start));
        JsonArray a = new JsonArray();
        rows.forEach(b -> a.add(order(b, req)));
        return Http.ok(a);
    }

    /** The caller's booking with this ID; another account's or an unknown one is an error. */
    private JsonObject booking(Http.Req req, String id) {
        JsonObject account = req.requireAccount(), b = store.find("parkingBookings", id(id));
        if (b == null || num(b, "AccountID") != num(account, "ID")) throw new Http.BadRequest("Order not found");
        return b;
    }

    /** ObjectData/ParkingOrder.java. */
    static JsonObject order(JsonObject b, Http.Req req) {
        Store store = req.store;
        JsonObject spot = store.find("parkingSpots", num(b, "SpotID")), place = store.find("places", num(b, "PlaceID"));
        LocalDateTime start = start(b), end = end(b), created = LocalDateTime.parse(str(b, "CreatedDate"));
        String checkedIn = str(b, "CheckedInTime");
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(b, "ID"));
        o.addProperty("ParkingSpaceID", num(b, "SpotID"));
        o.addProperty("UserID", num(b, "AccountID"));
        o.addProperty("RentDate", start.toLocalDate().atStartOfDay().format(Store.STAMP));
        o.addProperty("StartTime", start.format(Store.STAMP));
        o.addProperty("CheckInTime", start.format(CLOCK));
        o.addProperty("EndTime", end.format(Store.STAMP));
        o.addProperty("CheckOutTime", end.format(CLOCK));
        o.addProperty("Price", num(b, "Price"));
        o.addProperty("IsVoid", str(b, "Status").equals(CANCELLED));
        o.addProperty("VoidNote", str(b, "Status").equals(CANCELLED) ? "Cancelled by the user" : "");
        o.addProperty("CarNumber", str(b, "CarNumber"));
        o.addProperty("CarPhoto", "");
        o.addProperty("CreatedDate", created.format(Store.STAMP));
        o.addProperty("BookingDateTime", created.format(BOOKING_TIME));
        o.addProperty("ModifiedDate", str(b, "ModifiedDate"));
        o.addProperty("BookingCode", str(b, "BookingCode"));
        o.addProperty("BookingNote", "");
        o.addProperty("PricingType", str(b, "PricingType"));
        o.addProperty("TransactionID", num(b, "ID"));
        LocalDateTime in = checkedIn.isEmpty() ? null : LocalDateTime.parse(checkedIn);
        o.add("CheckedInDate", in == null ? JsonNull.INSTANCE : new JsonPrimitive(in.toLocalDate().format(Store.ISO_DATE)));
        o.add("CheckedOutDate", JsonNull.INSTANCE);
        o.add("CheckedInTime", in == null ? JsonNull.INSTANCE : new JsonPrimitive(in.format(CLOCK)));
        o.add("CheckedOutTime", JsonNull.INSTANCE);
        o.addProperty("IsCheckedIn", str(b, "Status").equals(CHECKED_IN));
        o.addProperty("IsCheckedOut", str(b, "Status").equals("Finished"));
        o.addProperty("CheckInDate", start.toLocalDate().format(Store.ISO_DATE));
        long minutes = in == null ? 0 : Math.max(0, Duration.between(in, store.now()).toMinutes());
        o.addProperty("ElapsedTime", (minutes / 60) + "h " + (minutes % 60) + "m");
        o.addProperty("PlaceName", str(place, "PlaceName"));
        JsonObject where = new JsonObject();
        where.addProperty("Floor", str(spot, "Floor"));
        where.addProperty("Spot", str(spot, "Spot"));
        o.add("SpotDetailInfo", where);
        JsonObject car = null;
        for (JsonObject c : store.table("carProfiles")) if (num(c, "AccountID") == num(b, "AccountID") && str(c, "PlateNumber").equalsIgnoreCase(str(b, "CarNumber"))) car = c;
        o.add("CarProfile", car == null ? JsonNull.INSTANCE : car(car));
        JsonObject at = new JsonObject();
        at.addProperty("PlaceName", str(place, "PlaceName"));
        o.add("PlaceDetailInfo", at);
        JsonArray photos = new JsonArray();
        String taken = in == null ? created.format(Store.STAMP) : in.format(Store.STAMP);
        for (JsonObject p : store.table("parkingPhotos")) {
            if (num(p, "BookingID") == num(b, "ID")) photos.add(photo(p, p.has("CreatedDate") ? str(p, "CreatedDate") : taken, req));
        }
        o.add("CarPhotos", photos);
        return o;
    }

    /** ObjectData/CarImageData.java. */
    private static JsonObject photo(JsonObject p, String taken, Http.Req req) {
        JsonObject i = new JsonObject();
        i.addProperty("ID", num(p, "ID"));
        i.addProperty("ParkingSpaceRentID", num(p, "BookingID"));
        i.addProperty("ImagePath", str(p, "Image"));
        i.addProperty("ImageUrl", req.img(str(p, "Image")));
        i.addProperty("Image100x100", req.img(str(p, "Image")));
        i.addProperty("Image125x125", req.img(str(p, "Image")));
        i.addProperty("Image250x250", req.img(str(p, "Image")));
        i.addProperty("CreatedDate", taken + ".000");
        return i;
    }

    /** A photo of the user's booking (multipart part "CarPhoto"), kept and served under /img/. */
    private JsonObject uploadPhoto(Http.Req req) {
        JsonObject b = booking(req, req.param("id"));
        byte[] bytes = req.part("CarPhoto");
        if (bytes == null || bytes.length == 0) return Http.fail("No photo was sent");
        JsonObject p = new JsonObject();
        p.addProperty("ID", store.nextId("parkingPhotos"));
        p.addProperty("BookingID", num(b, "ID"));
        p.addProperty("Image", "upload-" + num(p, "ID") + ".jpg");
        p.addProperty("CreatedDate", store.now().format(Store.STAMP));
        store.putUpload(str(p, "Image"), bytes);
        store.table("parkingPhotos").add(p);
        return Http.ok(photo(p, str(p, "CreatedDate"), req));
    }

    /** New check-in date and times for a booking not yet checked in; the price stays. */
    private JsonObject update(Http.Req req) {
        JsonObject body = req.body(), b = booking(req, str(body, "ID"));
        if (!str(b, "Status").equals(BOOKED)) return Http.fail("This order can no longer be changed");
        LocalDateTime[] times = new LocalDateTime[2];
        String error = checkTimes(spot(num(b, "SpotID")), body, b, times);
        if (error != null) return Http.fail(error);
        b.addProperty("StartTime", times[0].format(Store.STAMP));
        b.addProperty("EndTime", times[1].format(Store.STAMP));
        b.addProperty("ModifiedDate", store.now().format(Store.STAMP));
        return Http.ok("Your check-in and check-out times have been changed", null);
    }

    /** Frees the spot and gives the price back, for a booking not yet checked in. */
    private JsonObject cancel(Http.Req req) {
        JsonObject b = booking(req, req.param("id"));
        if (!str(b, "Status").equals(BOOKED)) return Http.fail("This order can no longer be cancelled");
        JsonObject wallet = wallet(store, req.requireAccount());
        wallet.addProperty("Balance", num(wallet, "Balance") + num(b, "Price"));
        b.addProperty("Status", CANCELLED);
        b.addProperty("CancelledDate", store.now().format(Store.STAMP));
        b.addProperty("ModifiedDate", store.now().format(Store.STAMP));
        return Http.ok("Your order has been cancelled", null);
    }

    /** The account's balance row, made with 0 on first use. */
    static JsonObject wallet(Store store, JsonObject account) {
        for (JsonObject w : store.table("balances")) if (num(w, "AccountID") == num(account, "ID")) return w;
        JsonObject w = new JsonObject();
        w.addProperty("ID", store.nextId("balances"));
        w.addProperty("AccountID", num(account, "ID"));
        w.addProperty("Balance", 0);
        store.table("balances").add(w);
        return w;
    }

    // ---- car profiles -------------------------------------------------------------------------

    private List<JsonObject> carsOf(int accountId) { return where("carProfiles", c -> num(c, "AccountID") == accountId); }

    /** ObjectData/CarProfile.java. */
    private static JsonObject car(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(c, "ID"));
        o.addProperty("PlateNumber", str(c, "PlateNumber"));
        o.addProperty("CarModel", str(c, "CarModel"));
        o.addProperty("AdditionalInfo", str(c, "AdditionalInfo"));
        o.addProperty("UserProfileID", num(c, "AccountID"));
        return o;
    }

    private JsonObject cars(Http.Req req) {
        return Http.page(carsOf(num(req.requireAccount(), "ID")), Query.page(req.body()), 20, ParkingApi::car);
    }

    /** The caller's car profile with this ID, or an error. */
    private JsonObject car(Http.Req req, String id) {
        JsonObject c = store.find("carProfiles", id(id));
        if (c == null || num(c, "AccountID") != num(req.requireAccount(), "ID")) throw new Http.BadRequest("Car profile not found");
        return c;
    }

    /** Create (c null) or update: the plate is required and upper-cased. */
    private JsonObject saveCar(Http.Req req, JsonObject c) {
        JsonObject account = req.requireAccount(), body = req.body();
        String plate = str(body, "PlateNumber").trim().toUpperCase(Locale.ROOT);
        if (plate.isEmpty()) return Http.fail("Please enter the plate number of your car");
        if (c == null) {
            c = new JsonObject();
            c.addProperty("ID", store.nextId("carProfiles"));
            c.addProperty("AccountID", num(account, "ID"));
            store.table("carProfiles").add(c);
        }
        c.addProperty("PlateNumber", plate);
        c.addProperty("CarModel", str(body, "CarModel").trim());
        c.addProperty("AdditionalInfo", str(body, "AdditionalInfo").trim());
        return Http.ok(car(c));
    }

    private JsonObject deleteCar(Http.Req req) {
        store.table("carProfiles").remove(car(req, req.query("id")));
        return Http.ok("Your car profile has been deleted", null);
    }

    // ---- route --------------------------------------------------------------------------------

    /**
     * The Google directions answer for "origin=lat,lng&destination=lat,lng": a route along the
     * origin's latitude, then the destination's longitude, as routes[0].overview_polyline.points in
     * the encoded polyline format (1e-5 degrees).
     */
    private JsonObject directions(Http.Req req) {
        // Unlike the Google Directions API, whose answer also holds legs, steps, bounds and other
        // route data, this answer carries only "status" and, when both points parse, one route
        // with nothing but overview_polyline.points.
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        // Only "lat,lng" text is read here, while Google also accepts an address or place ID for
        // origin and destination; such text gives null here and so INVALID_REQUEST.
        double[] from = point(req.query("origin")), to = point(req.query("destination"));
        o.addProperty("status", from == null || to == null ? "INVALID_REQUEST" : "OK");
        if (from != null && to != null) {
            StringBuilder points = new StringBuilder();
            long[] last = {0, 0};
            // The path is always the three points origin, (origin latitude, destination longitude)
            // and destination, not a route along roads as Google computes it.
            for (double[] p : new double[][] {from, {from[0], to[1]}, to})
                for (int i = 0; i < 2; i++) {
                    long v = Math.round(p[i] * 1e5), d = v - last[i];
                    last[i] = v;
                    for (long z = d < 0 ? ~(d << 1) : d << 1; ; z >>= 5) {
                        points.append((char) ((z >= 0x20 ? 0x20 | (z & 0x1f) : z) + 63));
                        if (z < 0x20) break;
                    }
                }
            JsonObject line = new JsonObject(), route = new JsonObject();
            line.addProperty("points", points.toString());
            route.add("overview_polyline", line);
            routes.add(route);
        }
        o.add("routes", routes);
        return o;
    }

    private static double[] point(String text) {
        try {
            String[] p = text.split(",");
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) { return null; }
    }

    // ---- parsing ------------------------------------------------------------------------------

    private static int id(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static LocalDate day(String s) {
        try { return LocalDate.parse(s.trim(), Store.ISO_DATE); } catch (RuntimeException e) { return null; }
    }

    private static LocalTime clock(String s) {
        try { return LocalTime.parse(s.trim(), CLOCK); } catch (RuntimeException e) { return null; }
    }
}

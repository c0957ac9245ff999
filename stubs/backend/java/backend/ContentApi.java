// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: mapi content (events, seminars, promos, places, categories, city,
// app messages, news, detail pages, likes, favourites, tracking) and the renderers that give every
// object each key the app's parsers read.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import static backend.Http.Api.MAPI;
import static backend.Http.arr;
import static backend.Http.bool;
import static backend.Http.dbl;
import static backend.Http.num;
import static backend.Http.str;

final class ContentApi {
    static final int PAGE_SIZE = 10;
    static final double NEARBY_KM = 25;
    static final int EXPIRY_DAYS = 7;
    static final int SIMILARS = 3;
    /** Shared links point at the pages the app's deep links open: <base><event|seminar|promo|place>/<slug>. */
    static final String LINK_BASE = "https://mainful.example/";

    /** Events (seminars included: EventType "Seminar") and promos share the list logic. */
    enum Kind { EVENT, PROMO }

    private final Store store;

    ContentApi(Store store) { this.store = store; }

    void routes(Http.Router r) {
        r.post(MAPI, "api/Event/Get", q -> items(q, Kind.EVENT, false))
         .post(MAPI, "api/Event/GetNearby", q -> items(q, Kind.EVENT, true))
         .post(MAPI, "api/Promo/Get", q -> items(q, Kind.PROMO, false))
         .post(MAPI, "api/Promo/GetNearby", q -> items(q, Kind.PROMO, true))
         .post(MAPI, "api/PlaceLocation/Get", this::places)
         .post(MAPI, "api/PlaceCategory/GET", this::placeCategories)
         .post(MAPI, "api/PlaceSubCategory/Get", this::placeSubCategories)
         .get(MAPI, "api/City", this::cities)
         .post(MAPI, "api/AppMessage/Get", this::appMessages)
         .get(MAPI, "api/News/GetAround", this::news)
         .get(MAPI, "api/EventCategory/Get", this::eventCategories)
         .get(MAPI, "api/PromoCategory/Get", this::promoCategories)
         .get(MAPI, "api/Event/Get", q -> detail(q, Kind.EVENT, byId(q, "events")))
         .get(MAPI, "api/Event/GetBySlug/{slug}", q -> detail(q, Kind.EVENT, bySlug(q, "events", "Title")))
         .get(MAPI, "api/Promo/Get", q -> detail(q, Kind.PROMO, byId(q, "promos")))
         .get(MAPI, "api/Promo/GetBySlug/{slug}", q -> detail(q, Kind.PROMO, bySlug(q, "promos", "Title")))
         .get(MAPI, "api/PlaceLocation/Get", q -> placePage(q, byId(q, "places")))
         .get(MAPI, "api/PlaceLocation/GetBySlug/{slug}", q -> placePage(q, bySlug(q, "places", "PlaceName")))
         .post(MAPI, "api/Event/GetByPlaces", q -> items(q, Kind.EVENT, false))
         .post(MAPI, "api/Promo/GetByPlaces", q -> items(q, Kind.PROMO, false))
         .post(MAPI, "api/Rating/Upsert", this::like)
         .get(MAPI, "api/UserFavorite/IsFave/{type}/{id}", q -> favorite(q, null))
         .get(MAPI, "api/UserFavorite/Add/{type}/{id}", q -> favorite(q, true))
         .get(MAPI, "api/UserFavorite/Remove/{type}/{id}", q -> favorite(q, false))
         .post(MAPI, "api/UserFavorite/Get", this::favorites)
         .get(MAPI, "api/notify/engage/{trackingID}", this::engage)
         .get(MAPI, "api/parking/isadmin/{placeID}", this::isAdmin);
    }

    /** What a rendering depends on besides the row: who asks, from where, and their last access. */
    record View(Http.Req req, JsonObject account, double[] at, LocalDate lastAccess) {
        static View of(Http.Req req, JsonObject body, double[] at) {
            return new View(req, req.account(), at, lastAccess(body));
        }
        /** "yyyy-MM-dd" (time part ignored); "null", "" or anything unreadable means never (no item is new). */
        private static LocalDate lastAccess(JsonObject body) {
            String s = str(body, "LastAccess").trim();
            if (s.contains("T")) s = s.substring(0, s.indexOf('T'));
            try { return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy-M-d")); } catch (RuntimeException e) { return null; }
        }
    }

    // ---- events, seminars, promos -------------------------------------------------------------

    private JsonObject items(Http.Req req, Kind kind, boolean nearby) {
        JsonObject body = req.body();
        double[] at = Query.point(body, !nearby);
        if (nearby && at == null) return Http.fail("Latitude and Longitude are required");
        View v = View.of(req, body, at);
        String city = req.city();
        List<Query.Filter> filters = Query.filters(body);

        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : store.table(table(kind))) {
            if (expired(o)) continue;
            if (city != null && placesOf(o).stream().noneMatch(p -> str(p, "City").equalsIgnoreCase(city))) continue;
            if (filters.stream().allMatch(f -> itemMatches(o, kind, f))) rows.add(o);
        }
        if (nearby) {
            Map<JsonObject, Double> nearest = new IdentityHashMap<>();
            for (JsonObject o : rows) {
                double best = Double.MAX_VALUE;
                for (JsonObject p : placesOf(o)) best = Math.min(best, distance(p, at));
                nearest.put(o, best);
            }
            rows.removeIf(o -> nearest.get(o) > NEARBY_KM);
            rows.sort(Comparator.comparingDouble((JsonObject o) -> nearest.get(o)).thenComparingInt(o -> num(o, "ID")));
        } else {
            rows.sort(listOrder());
        }
        return Http.page(rows, Query.page(body), PAGE_SIZE, o -> kind == Kind.EVENT ? event(o, v) : promo(o, v));
    }

    private static String table(Kind kind) { return kind == Kind.EVENT ? "events" : "promos"; }

    /** Highest priority first, then the earliest start. */
    private Comparator<JsonObject> listOrder() {
        return Comparator.comparingInt((JsonObject o) -> -num(o, "Priority")).thenComparing(o -> start(o)).thenComparingInt(o -> num(o, "ID"));
    }

    private boolean itemMatches(JsonObject o, Kind kind, Query.Filter f) {
        if (f.property().equalsIgnoreCase("EndDate") && f.operator().isEmpty()) {
            LocalDate today = store.today(), start = start(o).toLocalDate(), end = end(o).toLocalDate();
            for (String opt : Query.options(f)) {
                if (opt.equals("ongoing") && (start.isAfter(today) || end.isBefore(today))) return false;
                if (opt.equals("expiry") && (end.isBefore(today) || end.isAfter(today.plusDays(EXPIRY_DAYS)))) return false;
            }
            return true;
        }
        return Query.matches(f, prop -> itemField(o, kind, prop));
    }

    /** The value a filter property names on an event/promo row (null: no such field, filter ignored). */
    private JsonElement itemField(JsonObject o, Kind kind, String prop) {
        switch (prop.toLowerCase(Locale.ROOT)) {
            case "categoryid": return o.get("CategoryID");
            case "eventcategoryid": return kind == Kind.EVENT ? o.get("CategoryID") : null;
            case "promocategoryid": return kind == Kind.PROMO ? o.get("CategoryID") : null;
            case "placeid": return o.get("PlaceIDs");
            case "city": {
                JsonArray a = new JsonArray();
                placesOf(o).forEach(p -> a.add(str(p, "City")));
                return a;
            }
            case "isexpired": return new JsonPrimitive(expired(o));
            default: return raw(o, prop);
        }
    }

    /** A row's own field, the name matched case-insensitively. */
    static JsonElement raw(JsonObject o, String prop) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(prop)) return e.getValue();
        return null;
    }

    // ---- dates (offsets in the seed; see Store) -------------------------------------------------

    LocalDateTime start(JsonObject o) { return store.day(o, "StartDay").atTime(Store.time(o, "StartTime", LocalTime.MIDNIGHT)); }
    LocalDateTime end(JsonObject o) { return store.day(o, "EndDay").atTime(Store.time(o, "EndTime", LocalTime.of(23, 59))); }
    LocalDateTime created(JsonObject o) { return store.day(o, "CreatedDay").atTime(Store.time(o, "CreatedTime", LocalTime.MIDNIGHT)); }
    boolean expired(JsonObject o) { return store.day(o, "EndDay").isBefore(store.today()); }
    private boolean isNew(JsonObject o, View v) { return v.lastAccess() != null && created(o).toLocalDate().isAfter(v.lastAccess()); }

    /** StartDateFormatted "dd-MMM-yyyy" (the pattern DateComparator.IsExpired reads), times "HH:mm" or "" when none. */
    private void dates(JsonObject out, JsonObject o) {
        out.addProperty("StartDateFormatted", store.day(o, "StartDay").format(Store.SHOWN_DATE));
        out.addProperty("StartTimeFormatted", timeText(o, "StartTime"));
        out.addProperty("EndDateFormatted", store.day(o, "EndDay").format(Store.SHOWN_DATE));
        out.addProperty("EndTimeFormatted", timeText(o, "EndTime"));
    }

    private static String timeText(JsonObject o, String key) {
        LocalTime t = Store.time(o, key, null);
        return t == null ? "" : t.format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    // ---- renderers (keys in the order the app's parsers read them; extras after) ----------------

    /** ObjectData/Event.java; seminars too. */
    JsonObject event(JsonObject e, View v) {
        JsonObject o = new JsonObject();
        int id = num(e, "ID");
        o.addProperty("ID", id);
        o.addProperty("Title", str(e, "Title"));
        dates(o, e);
        o.addProperty("Description", str(e, "Description"));
        o.addProperty("IsFree", bool(e, "IsFree"));
        o.addProperty("Timezone", str(e, "Timezone"));
        o.addProperty("PriceRange", str(e, "PriceRange"));
        o.addProperty("Weblink", str(e, "Weblink"));
        o.addProperty("Email", str(e, "Email"));
        o.addProperty("Priority", num(e, "Priority"));
        o.addProperty("CreatedDate", created(e).format(Store.STAMP));
        o.addProperty("IsExpired", expired(e));
        o.addProperty("TotalLike", num(e, "TotalLike"));
        o.addProperty("EventType", str(e, "EventType"));
        o.addProperty("IsLike", store.liked(v.account(), "event", id));
        o.add("Category", category(store.find("eventCategories", num(e, "CategoryID"))));
        o.add("Locations", locations(e, v));
        o.add("Organizer", organizer(store.find("organizers", num(e, "OrganizerID")), v));
        o.add("Images", images(e, "EventID", v));
        o.addProperty("IsNew", isNew(e, v));
        o.addProperty("StartDate", start(e).format(Store.STAMP));
        o.addProperty("EndDate", end(e).format(Store.STAMP));
        return o;
    }

    /** ObjectData/Promotion.java. */
    JsonObject promo(JsonObject p, View v) {
        JsonObject o = new JsonObject();
        int id = num(p, "ID");
        o.addProperty("ID", id);
        o.addProperty("Title", str(p, "Title"));
        o.addProperty("Description", str(p, "Description"));
        dates(o, p);
        o.addProperty("Tag", str(p, "Tag"));
        o.addProperty("Issuer", str(p, "Issuer"));
        o.addProperty("CreatedDate", created(p).format(Store.STAMP));
        o.addProperty("IsExpired", expired(p));
        o.addProperty("TotalLike", num(p, "TotalLike"));
        o.addProperty("IsLike", store.liked(v.account(), "promo", id));
        o.add("Category", category(store.find("promoCategories", num(p, "CategoryID"))));
        o.add("Locations", locations(p, v));
        JsonObject brand = store.find("brands", num(p, "BrandID"));
        o.add("Brand", brand == null ? JsonNull.INSTANCE : brand(brand, v));
        o.add("Images", images(p, "PromoID", v));
        o.addProperty("IsNew", isNew(p, v));
        o.addProperty("Priority", num(p, "Priority"));
        o.addProperty("StartDate", start(p).format(Store.STAMP));
        o.addProperty("EndDate", end(p).format(Store.STAMP));
        return o;
    }

    /** ObjectData/Venue.java: a place in place lists and on the place page. */
    JsonObject place(JsonObject p, View v) {
        JsonObject o = new JsonObject();
        int id = num(p, "ID");
        o.addProperty("ID", id);
        o.addProperty("PlaceName", str(p, "PlaceName"));
        o.addProperty("TotalEventRows", countAt("events", id));
        o.addProperty("TotalPromoRows", countAt("promos", id));
        o.addProperty("City", str(p, "City"));
        o.addProperty("State", str(p, "State"));
        o.addProperty("Country", str(p, "Country"));
        o.addProperty("Latitude", dbl(p, "Latitude"));
        o.addProperty("Longitude", dbl(p, "Longitude"));
        o.addProperty("IsAd", bool(p, "IsAd"));
        o.addProperty("Address1", str(p, "Address1"));
        o.addProperty("Address2", str(p, "Address2"));
        double d = v.at() == null ? 0 : distance(p, v.at());
        o.addProperty("Distance", Query.round(d));
        o.addProperty("DistanceText", v.at() == null ? "" : Query.kmText(d));
        o.addProperty("TotalLike", num(p, "TotalLike"));
        o.addProperty("IsLike", store.liked(v.account(), "place", id));
        o.addProperty("HasParking", hasParking(p));
        o.addProperty("DirectionInfoUrl", v.req().img(str(p, "DirectionImage")));
        o.addProperty("Publish", bool(p, "Publish"));
        o.add("Category", placeCategory(store.find("placeCategories", num(p, "CategoryID"))));
        o.add("Images", images(p, "PlaceLocationID", v));
        o.addProperty("Phone", str(p, "Phone"));
        o.addProperty("Weblink", str(p, "Weblink"));
        o.addProperty("Email", str(p, "Email"));
        o.addProperty("Description", str(p, "Description"));
        o.addProperty("CategoryID", num(p, "CategoryID"));
        o.addProperty("SubCategoryID", num(p, "SubCategoryID"));
        return o;
    }

    /** ObjectData/LocationData.java: a place as one of the Locations of an event or promo. */
    private JsonObject location(JsonObject p, View v) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(p, "ID"));
        for (String k : new String[] {"PlaceName", "Description", "PlaceNote"}) o.addProperty(k, str(p, k));
        o.addProperty("ParentID", num(p, "ParentID"));
        o.addProperty("IsVenue", bool(p, "IsVenue"));
        for (String k : new String[] {"Address1", "Address2", "City", "State", "Country", "ZipPostal"}) o.addProperty(k, str(p, k));
        o.addProperty("Latitude", dbl(p, "Latitude"));
        o.addProperty("Longitude", dbl(p, "Longitude"));
        o.addProperty("Priority", num(p, "Priority"));
        double d = v.at() == null ? 0 : distance(p, v.at());
        o.addProperty("Distance", Query.round(d));
        o.addProperty("DistanceText", v.at() == null ? "" : Query.kmText(d));
        return o;
    }

    /** The item's places as locations, nearest first when the request has a position. */
    private JsonArray locations(JsonObject item, View v) {
        List<JsonObject> ps = placesOf(item);
        if (v.at() != null) ps.sort(Comparator.comparingDouble(p -> distance(p, v.at())));
        JsonArray a = new JsonArray();
        ps.forEach(p -> a.add(location(p, v)));
        return a;
    }

    /** Images with exactly one IsMain (the first marked one, else the first); URLs absolute. */
    private JsonArray images(JsonObject owner, String ownerKey, View v) {
        JsonArray src = arr(owner, "Images"), a = new JsonArray();
        int main = 0;
        for (int i = src.size() - 1; i >= 0; i--) if (bool(src.get(i).getAsJsonObject(), "IsMain")) main = i;
        for (int i = 0; i < src.size(); i++) {
            JsonObject s = src.get(i).getAsJsonObject(), o = new JsonObject();
            o.addProperty("ID", num(s, "ID"));
            o.addProperty("IsMain", i == main);
            o.addProperty(ownerKey, num(owner, "ID"));
            o.addProperty("Image100x100", v.req().img(str(s, "Image100x100")));
            o.addProperty("ImageUrl", v.req().img(str(s, "ImageUrl")));
            o.addProperty("Image250x250", v.req().img(str(s, "Image250x250")));
            a.add(o);
        }
        return a;
    }

    /** CategoryData (Category of events and promos); an unknown category is an empty one. */
    private static JsonObject category(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(c, "ID"));
        o.addProperty("CategoryName", str(c, "CategoryName"));
        o.addProperty("Description", str(c, "Description"));
        o.addProperty("LogoUrl", str(c, "Logo"));
        return o;
    }

    /** EventCategory / PromoCategory (the interest filter lists). */
    private static JsonObject interestCategory(JsonObject c, Http.Req req) {
        JsonObject o = new JsonObject();
        String logo = req.img(str(c, "Logo"));
        o.addProperty("ID", num(c, "ID"));
        o.addProperty("CategoryName", str(c, "CategoryName"));
        o.addProperty("Description", str(c, "Description"));
        o.addProperty("LogoUrl", logo);
        o.addProperty("Logo100x100", logo);
        o.addProperty("Logo125x125", logo);
        o.addProperty("Logo250x250", logo);
        o.addProperty("Checked", true);
        return o;
    }

    /** PlacesCategory (categories and sub-categories of places). */
    private JsonObject placeCategory(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(c, "ID"));
        o.addProperty("CategoryName", str(c, "CategoryName"));
        o.addProperty("Description", str(c, "Description"));
        o.addProperty("Logo", str(c, "Logo"));
        o.addProperty("ModifiedDate", c == null ? "" : store.day(c, "ModifiedDay").atStartOfDay().format(Store.STAMP));
        o.addProperty("Tag", str(c, "Tag"));
        o.addProperty("IsPremium", bool(c, "IsPremium"));
        if (c != null && c.has("ParentID")) o.addProperty("ParentID", num(c, "ParentID"));
        return o;
    }

    private static JsonObject organizer(JsonObject g, View v) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(g, "ID"));
        o.addProperty("Name", str(g, "Name"));
        o.addProperty("Description", str(g, "Description"));
        o.addProperty("Phone1", str(g, "Phone1"));
        o.addProperty("Phone2", str(g, "Phone2"));
        o.addProperty("Logo250x250", v.req().img(str(g, "Logo")));
        o.addProperty("ShortName", str(g, "ShortName"));
        o.addProperty("LongDescription", str(g, "LongDescription"));
        return o;
    }

    private static JsonObject brand(JsonObject b, View v) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(b, "ID"));
        for (String k : new String[] {"BrandName", "Description", "Weblink", "Facebook", "Twitter", "GooglePlus", "Email", "Phone", "Instagram"})
            o.addProperty(k, str(b, k));
        o.addProperty("Logo250x250", v.req().img(str(b, "Logo")));
        return o;
    }

    // ---- places -------------------------------------------------------------------------------

    List<JsonObject> placesOf(JsonObject item) {
        List<JsonObject> r = new ArrayList<>();
        for (int id : Store.ids(item, "PlaceIDs")) {
            JsonObject p = store.find("places", id);
            if (p != null) r.add(p);
        }
        return r;
    }

    boolean hasParking(JsonObject p) {
        return store.table("parkingAreas").stream().anyMatch(a -> num(a, "PlaceID") == num(p, "ID"));
    }

    /** Non-expired events (seminars included) or promos located at the place. */
    private int countAt(String table, int placeId) {
        int n = 0;
        for (JsonObject o : store.table(table)) if (!expired(o) && Store.ids(o, "PlaceIDs").contains(placeId)) n++;
        return n;
    }

    private static double distance(JsonObject p, double[] at) {
        return Query.km(at[0], at[1], dbl(p, "Latitude"), dbl(p, "Longitude"));
    }

    private JsonObject places(Http.Req req) {
        JsonObject body = req.body();
        double[] at = Query.point(body, true);
        View v = View.of(req, body, at);
        String city = req.city();
        List<Query.Filter> filters = Query.filters(body);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : store.table("places")) {
            if (city != null && !str(p, "City").equalsIgnoreCase(city)) continue;
            if (filters.stream().allMatch(f -> Query.matches(f, prop -> placeField(p, prop)))) rows.add(p);
        }
        if (at != null) rows.sort(Comparator.comparingDouble((JsonObject p) -> distance(p, at)).thenComparingInt(p -> num(p, "ID")));
        else rows.sort(Comparator.comparing((JsonObject p) -> !bool(p, "IsAd")).thenComparingInt(p -> -num(p, "Priority"))
                .thenComparing(p -> str(p, "PlaceName")));
        return Http.page(rows, Query.page(body), PAGE_SIZE, p -> place(p, v));
    }

    private JsonElement placeField(JsonObject p, String prop) {
        switch (prop.toLowerCase(Locale.ROOT)) {
            case "placecategoryid": case "categoryid": return p.get("CategoryID");
            case "title": case "name": case "placename": return p.get("PlaceName");
            case "placeid": return p.get("ID");
            case "hasparking": return new JsonPrimitive(hasParking(p));
            default: return raw(p, prop);
        }
    }

    private JsonObject placeCategories(Http.Req req) { return categoryList(req, "placeCategories"); }
    private JsonObject placeSubCategories(Http.Req req) { return categoryList(req, "placeSubCategories"); }

    /** All rows of a place (sub-)category table that pass the body's filters (Tag ilike, ParentID eq, ...). */
    private JsonObject categoryList(Http.Req req, String table) {
        List<Query.Filter> filters = Query.filters(req.body());
        JsonArray a = new JsonArray();
        for (JsonObject c : store.table(table))
            if (filters.stream().allMatch(f -> Query.matches(f, prop -> raw(c, prop)))) a.add(placeCategory(c));
        return Http.ok(a);
    }

    private JsonObject cities(Http.Req req) {
        TreeSet<String> names = new TreeSet<>();
        for (JsonObject p : store.table("places")) if (!str(p, "City").isEmpty()) names.add(str(p, "City"));
        JsonArray a = new JsonArray();
        names.forEach(a::add);
        return Http.ok(a);
    }

    // ---- categories of the interest filters ----------------------------------------------------

    /** Categories used by at least one event (?EventType=Seminar: by a seminar; otherwise: by a non-seminar). */
    private JsonObject eventCategories(Http.Req req) {
        boolean seminar = Query.unquote(req.query.getOrDefault("EventType", "")).equalsIgnoreCase("Seminar");
        return usedCategories(req, "eventCategories", "events",
                e -> str(e, "EventType").equalsIgnoreCase("Seminar") == seminar);
    }

    private JsonObject promoCategories(Http.Req req) {
        return usedCategories(req, "promoCategories", "promos", p -> true);
    }

    private JsonObject usedCategories(Http.Req req, String categoryTable, String itemTable, Function<JsonObject, Boolean> which) {
        TreeSet<Integer> used = new TreeSet<>();
        for (JsonObject o : store.table(itemTable)) if (which.apply(o)) used.add(num(o, "CategoryID"));
        JsonArray a = new JsonArray();
        for (JsonObject c : store.table(categoryTable)) if (used.contains(num(c, "ID"))) a.add(interestCategory(c, req));
        return Http.ok(a);
    }

    // ---- app messages and news ----------------------------------------------------------------

    private JsonObject appMessages(Http.Req req) {
        List<Query.Filter> filters = Query.filters(req.body());
        JsonArray a = new JsonArray();
        for (JsonObject m : store.table("appMessages")) {
            if (!filters.stream().allMatch(f -> Query.matches(f, prop -> raw(m, prop)))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", num(m, "ID"));
            o.addProperty("Context", str(m, "Context"));
            o.addProperty("Content", str(m, "Content"));
            a.add(o);
        }
        return Http.ok(a);
    }

    /** NewsAround items, nearest to ?lat=&lng= first (seed order without a readable position). */
    private JsonObject news(Http.Req req) {
        List<JsonObject> rows = new ArrayList<>(store.table("news"));
        final double[] here = queryPoint(req);
        if (here != null) rows.sort(Comparator.comparingDouble(n -> distance(n, here)));
        JsonArray a = new JsonArray();
        for (JsonObject n : rows) {
            JsonObject o = new JsonObject();
            o.addProperty("Title", str(n, "Title"));
            o.addProperty("Description", str(n, "Description"));
            o.addProperty("Url", str(n, "Url"));
            if (here != null) o.addProperty("Distance", Query.round(distance(n, here)));
            a.add(o);
        }
        return Http.ok(a);
    }

    /** ?lat=&lng= of the request, or null when either is missing or unreadable. */
    private static double[] queryPoint(Http.Req req) {
        try { return new double[] {Double.parseDouble(req.query("lat")), Double.parseDouble(req.query("lng"))}; }
        catch (RuntimeException e) { return null; }
    }

    // ---- detail pages -------------------------------------------------------------------------

    /** The row of ?id=, or null. */
    private JsonObject byId(Http.Req req, String table) {
        try { return store.find(table, Integer.parseInt(req.query("id"))); } catch (RuntimeException e) { return null; }
    }

    /** The row whose name (under key) gives the path's slug, or null. */
    private JsonObject bySlug(Http.Req req, String table, String key) {
        for (JsonObject o : store.table(table)) if (slug(str(o, key)).equalsIgnoreCase(req.param("slug"))) return o;
        return null;
    }

    /** "Jakarta Jazz Night" gives "jakarta-jazz-night". */
    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    private static boolean seminar(JsonObject e) { return str(e, "EventType").equalsIgnoreCase("Seminar"); }

    /** An event, seminar or promo with Similars (same kind and category, not expired), its links and IsFavorite. */
    private JsonObject detail(Http.Req req, Kind kind, JsonObject row) {
        if (row == null) return Http.fail(kind == Kind.EVENT ? "Event not found" : "Promo not found");
        View v = new View(req, req.account(), queryPoint(req), null);
        Function<JsonObject, JsonObject> render = o -> kind == Kind.EVENT ? event(o, v) : promo(o, v);
        JsonObject o = render.apply(row);
        List<JsonObject> similar = new ArrayList<>();
        for (JsonObject s : store.table(table(kind)))
            if (s != row && !expired(s) && num(s, "CategoryID") == num(row, "CategoryID") && seminar(s) == seminar(row)) similar.add(s);
        similar.sort(listOrder());
        JsonArray a = new JsonArray();
        similar.stream().limit(SIMILARS).forEach(s -> a.add(render.apply(s)));
        o.add("Similars", a);
        links(o, kind == Kind.PROMO ? "promo" : seminar(row) ? "seminar" : "event", str(row, "Title"));
        o.addProperty("IsFavorite", favoriteOf(v.account(), kind == Kind.EVENT ? "event" : "promo", num(row, "ID")) != null);
        return Http.ok(o);
    }

    /** A place with its current events (seminars too) and promos, and its links. */
    private JsonObject placePage(Http.Req req, JsonObject p) {
        if (p == null) return Http.fail("Place not found");
        View v = new View(req, req.account(), null, null);
        JsonObject o = place(p, v);
        JsonArray events = new JsonArray(), promos = new JsonArray();
        atPlace("events", p).forEach(e -> events.add(event(e, v)));
        atPlace("promos", p).forEach(x -> promos.add(promo(x, v)));
        o.add("Events", events);
        o.add("Promo", promos);
        links(o, "place", str(p, "PlaceName"));
        return Http.ok(o);
    }

    private List<JsonObject> atPlace(String table, JsonObject p) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : store.table(table)) if (!expired(o) && Store.ids(o, "PlaceIDs").contains(num(p, "ID"))) r.add(o);
        r.sort(listOrder());
        return r;
    }

    private static void links(JsonObject o, String type, String name) {
        o.addProperty("SharedNote", "Check out " + name + " on Mainful");
        o.addProperty("SharedLink", LINK_BASE + type + "/" + slug(name));
    }

    // ---- likes and favourites (per account) ----------------------------------------------------

    /** The like key and table of a ContentType: seminars are liked and kept as events. */
    private static String kindOf(String contentType) {
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        return t.equals("seminar") ? "event" : t;
    }

    private static String tableOf(String kind) {
        switch (kind) {
            case "event": return "events";
            case "promo": return "promos";
            case "place": return "places";
            default: return null;
        }
    }

    /** {"ContentType", "ContentID", "Like"}: sets the account's like; TotalLike changes only when the like does. */
    private JsonObject like(Http.Req req) {
        JsonObject account = req.requireAccount(), body = req.body();
        String kind = kindOf(str(body, "ContentType")), table = tableOf(kind);
        JsonObject row = table == null ? null : store.find(table, num(body, "ContentID", Integer.MIN_VALUE));
        if (row == null) return Http.fail("Content not found");
        boolean like = bool(body, "Like");
        String key = kind + ":" + num(row, "ID");
        if (like ? store.likesOf(account).add(key) : store.likesOf(account).remove(key))
            row.addProperty("TotalLike", Math.max(0, num(row, "TotalLike") + (like ? 1 : -1)));
        JsonObject d = new JsonObject();
        d.addProperty("TotalLike", num(row, "TotalLike"));
        d.addProperty("Like", like);
        return Http.ok(d);
    }

    /** Table "favorites": {"ID", "AccountID", "Type" (event or promo), "ContentID"}. */
    private JsonObject favoriteOf(JsonObject account, String kind, int id) {
        if (account == null) return null;
        for (JsonObject f : store.table("favorites"))
            if (num(f, "AccountID") == num(account, "ID") && str(f, "Type").equals(kind) && num(f, "ContentID") == id) return f;
        return null;
    }

    /** IsFave (add null), Add (true) or Remove (false) of /{event|seminar|promo}/{id}; Data is the favourite state. */
    private JsonObject favorite(Http.Req req, Boolean add) {
        JsonObject account = req.requireAccount();
        String kind = kindOf(req.param("type")), table = kind.equals("place") ? null : tableOf(kind);
        int id;
        try { id = Integer.parseInt(req.param("id")); } catch (NumberFormatException e) { return Http.fail("Content not found"); }
        if (table == null || store.find(table, id) == null) return Http.fail("Content not found");
        JsonObject mine = favoriteOf(account, kind, id);
        if (add == null) return Http.ok(new JsonPrimitive(mine != null));
        if (add && mine == null) {
            JsonObject f = new JsonObject();
            f.addProperty("ID", store.nextId("favorites"));
            f.addProperty("AccountID", num(account, "ID"));
            f.addProperty("Type", kind);
            f.addProperty("ContentID", id);
            store.table("favorites").add(f);
        }
        if (!add && mine != null) store.table("favorites").remove(mine);
        return Http.ok(new JsonPrimitive(add));
    }

    /**
     * The account's favourites passing the body's filters (Title ilike), paged as one list of
     * events, then seminars, then promos (each in the order they were added); a page's items are
     * split into Data.Events, Data.Seminars and Data.Promo.
     */
    private JsonObject favorites(Http.Req req) {
        JsonObject account = req.requireAccount(), body = req.body();
        View v = View.of(req, body, null);
        List<Query.Filter> filters = Query.filters(body);
        List<JsonObject> rows = new ArrayList<>();
        for (String group : new String[] {"Events", "Seminars", "Promo"}) {
            Kind kind = group.equals("Promo") ? Kind.PROMO : Kind.EVENT;
            for (JsonObject f : store.table("favorites")) {
                if (num(f, "AccountID") != num(account, "ID") || !str(f, "Type").equals(kind == Kind.EVENT ? "event" : "promo")) continue;
                JsonObject o = store.find(table(kind), num(f, "ContentID"));
                if (o == null || (kind == Kind.EVENT && seminar(o) != group.equals("Seminars"))) continue;
                if (filters.stream().allMatch(q -> Query.matches(q, prop -> itemField(o, kind, prop)))) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("Group", group);
                    entry.add("Item", kind == Kind.EVENT ? event(o, v) : promo(o, v));
                    rows.add(entry);
                }
            }
        }
        JsonObject answer = Http.page(rows, Query.page(body), PAGE_SIZE, e -> e);
        if (answer.get("Data").isJsonArray()) {
            JsonObject data = new JsonObject();
            for (String group : new String[] {"Events", "Seminars", "Promo"}) data.add(group, new JsonArray());
            for (JsonElement e : answer.getAsJsonArray("Data"))
                data.getAsJsonArray(str(e.getAsJsonObject(), "Group")).add(e.getAsJsonObject().get("Item"));
            answer.add("Data", data);
        }
        return answer;
    }

    // ---- tracking and the parking gate ---------------------------------------------------------

    /** A notification was opened: kept in table "engagements" ({"ID", "TrackingID", "AccountID", "Time"}). */
    private JsonObject engage(Http.Req req) {
        JsonObject account = req.account(), e = new JsonObject();
        e.addProperty("ID", store.nextId("engagements"));
        e.addProperty("TrackingID", req.param("trackingID"));
        e.addProperty("AccountID", account == null ? 0 : num(account, "ID"));
        e.addProperty("Time", store.now().format(Store.STAMP));
        store.table("engagements").add(e);
        return Http.ok(JsonNull.INSTANCE);
    }

    /** Data: whether the account administers the place's parking (its ID in an area's "AdminIDs"). */
    private JsonObject isAdmin(Http.Req req) {
        JsonObject account = req.requireAccount();
        int placeId;
        try { placeId = Integer.parseInt(req.param("placeID")); } catch (NumberFormatException e) { return Http.fail("Place not found"); }
        if (store.find("places", placeId) == null) return Http.fail("Place not found");
        boolean admin = store.table("parkingAreas").stream()
                .anyMatch(a -> num(a, "PlaceID") == placeId && Store.ids(a, "AdminIDs").contains(num(account, "ID")));
        return Http.ok(new JsonPrimitive(admin));
    }
}

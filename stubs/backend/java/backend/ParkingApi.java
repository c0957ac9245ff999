// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: bapi parking (free spots now; bookings are kept in the state).
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Set;

import static backend.Http.Api.BAPI;
import static backend.Http.num;
import static backend.Http.str;

/**
 * Parking state: table "parkingAreas" ({"ID", "PlaceID", "Name", "Spots"}; a place with an area has
 * HasParking) and table "parkingBookings" ({"ID", "PlaceID", "AreaID", "AccountID", "StartTime",
 * "EndTime" as "yyyy-MM-ddTHH:mm:ss", "Status"}). A booking holds a spot while StartTime <= now < EndTime
 * unless its Status is Cancelled or Finished.
 */
final class ParkingApi {
    static final Set<String> RELEASED = Set.of("cancelled", "finished");

    private final Store store;

    ParkingApi(Store store) { this.store = store; }

    void routes(Http.Router r) {
        r.get(BAPI, "api/parkingspace/GetAvailableSpace/{placeID}", this::availableSpace);
    }

    private JsonObject availableSpace(Http.Req req) {
        int placeId;
        try { placeId = Integer.parseInt(req.param("placeID")); } catch (NumberFormatException e) { return Http.fail("Place not found"); }
        if (store.find("places", placeId) == null) return Http.fail("Place not found");
        int spots = totalSpots(placeId);
        if (spots <= 0 && store.table("parkingAreas").stream().noneMatch(a -> num(a, "PlaceID") == placeId))
            return Http.fail("This place has no parking");
        return Http.ok(new JsonPrimitive(Math.max(0, spots - activeBookings(placeId, store.now()))));
    }

    int totalSpots(int placeId) {
        int n = 0;
        for (JsonObject a : store.table("parkingAreas")) if (num(a, "PlaceID") == placeId) n += num(a, "Spots");
        return n;
    }

    int activeBookings(int placeId, LocalDateTime now) {
        int n = 0;
        for (JsonObject b : store.table("parkingBookings")) {
            if (num(b, "PlaceID") != placeId || RELEASED.contains(str(b, "Status").toLowerCase(Locale.ROOT))) continue;
            try {
                LocalDateTime from = LocalDateTime.parse(str(b, "StartTime")), to = LocalDateTime.parse(str(b, "EndTime"));
                if (!from.isAfter(now) && now.isBefore(to)) n++;
            } catch (RuntimeException ignored) { }
        }
        return n;
    }
}

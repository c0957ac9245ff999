// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: list-request helpers (the app's Filter items, distances, paging input).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

final class Query {
    private Query() {}

    /** One item of a request's "Filter" array: {"Property", "Operator", "Value"}; a missing Operator is "". */
    record Filter(String property, String operator, JsonElement value) {
        String text() { return value == null || value.isJsonNull() ? "" : unquote(value.isJsonPrimitive() ? value.getAsString() : value.toString()); }
    }

    static List<Filter> filters(JsonObject body) {
        List<Filter> r = new ArrayList<>();
        for (JsonElement e : Http.arr(body, "Filter")) {
            if (!e.isJsonObject()) continue;
            JsonObject f = e.getAsJsonObject();
            r.add(new Filter(Http.str(f, "Property"), Http.str(f, "Operator").toLowerCase(Locale.ROOT), f.get("Value")));
        }
        return r;
    }

    /**
     * The generic operators on a field of the item: eq, xeq (not equal), in (value: a JSON array or a
     * string holding one), ilike (case-insensitive contains). A missing operator means eq. The field is
     * looked up with the given function; when the item has no such field (null) or the operator is
     * unknown, the filter is ignored. A field holding an array matches when any element does.
     */
    static boolean matches(Filter f, Function<String, JsonElement> field) {
        JsonElement v = field.apply(f.property());
        if (v == null) return true;
        List<JsonElement> values = new ArrayList<>();
        if (v.isJsonArray()) v.getAsJsonArray().forEach(values::add); else values.add(v);
        switch (f.operator()) {
            case "", "eq": return values.stream().anyMatch(x -> same(x, f.value()));
            case "xeq": return values.stream().noneMatch(x -> same(x, f.value()));
            case "in": {
                List<JsonElement> set = list(f.value());
                return set.isEmpty() || values.stream().anyMatch(x -> set.stream().anyMatch(s -> same(x, s)));
            }
            case "ilike": {
                String needle = f.text().replace("%", "").toLowerCase(Locale.ROOT);
                return values.stream().anyMatch(x -> !x.isJsonNull() && x.isJsonPrimitive()
                        && x.getAsString().toLowerCase(Locale.ROOT).contains(needle));
            }
            default: return true;
        }
    }

    /** Loose equality of two JSON values: numbers by value, booleans, text case-insensitively without quotes. */
    static boolean same(JsonElement a, JsonElement b) {
        if (a == null || b == null || a.isJsonNull() || b.isJsonNull()) return (a == null || a.isJsonNull()) && (b == null || b.isJsonNull());
        if (!a.isJsonPrimitive() || !b.isJsonPrimitive()) return a.equals(b);
        String x = unquote(a.getAsString()), y = unquote(b.getAsString());
        try { return Double.parseDouble(x) == Double.parseDouble(y); } catch (NumberFormatException ignored) { }
        return x.equalsIgnoreCase(y);
    }

    /** The values of an "in" filter: a JSON array, or text holding one ("[4,7]"), or comma-separated text. */
    static List<JsonElement> list(JsonElement value) {
        List<JsonElement> r = new ArrayList<>();
        if (value == null || value.isJsonNull()) return r;
        JsonArray a = null;
        if (value.isJsonArray()) a = value.getAsJsonArray();
        else {
            String s = value.getAsString().trim();
            try {
                JsonElement parsed = JsonParser.parseString(s);
                if (parsed.isJsonArray()) a = parsed.getAsJsonArray();
            } catch (RuntimeException ignored) { }
            if (a == null) {
                a = new JsonArray();
                for (String part : s.replace("[", "").replace("]", "").split(","))
                    if (!part.isBlank()) a.add(new JsonPrimitive(part.trim()));
            }
        }
        a.forEach(r::add);
        return r;
    }

    static String unquote(String s) {
        s = s.trim();
        return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    /** The options of an EndDate filter value such as "[ongoing,expiry]", lower case. */
    static List<String> options(Filter f) {
        List<String> r = new ArrayList<>();
        for (String p : f.text().replace("[", "").replace("]", "").split(","))
            if (!p.isBlank()) r.add(unquote(p).toLowerCase(Locale.ROOT));
        return r;
    }

    static int page(JsonObject body) { return Math.max(1, Http.num(body, "Page", 1)); }

    /** The body's coordinates, or null when they are missing (or both zero when zeroIsNone). */
    static double[] point(JsonObject body, boolean zeroIsNone) {
        if (!Http.hasNumber(body, "Latitude") || !Http.hasNumber(body, "Longitude")) return null;
        double lat = Http.dbl(body, "Latitude"), lng = Http.dbl(body, "Longitude");
        return zeroIsNone && lat == 0 && lng == 0 ? null : new double[] {lat, lng};
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double round(double km) { return Math.round(km * 100) / 100.0; }
    static String kmText(double km) { return String.format(Locale.US, "%.1f km", km); }
}

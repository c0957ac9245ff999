// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: the in-memory state, loaded from the seed file at start.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state of the stand-in. The seed file (default stubs/backend/seed.json, relative to the working
 * directory; system property "backend.seed" overrides it) is a JSON object of named tables, each an
 * array of objects with an int "ID". Every table of the seed is kept, so new tables need no code here.
 * Dates in the seed are day offsets from today ("StartDay": -3), so the data never goes stale.
 * Access is serialised by the server (one request at a time holds the store's lock).
 */
public final class Store {
    static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);

    private final Path seedFile;
    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();              // token -> account ID
    private final Map<Integer, Set<String>> likes = new HashMap<>();          // account ID -> "event:3"
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();    // file name -> photo sent by the app
    private Clock clock = Clock.systemDefaultZone();

    Store(Path seedFile) {
        this.seedFile = seedFile;
        JsonObject seed;
        try { seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject(); }
        catch (IOException e) { throw new IllegalStateException("Cannot read the seed file " + seedFile.toAbsolutePath(), e); }
        for (Map.Entry<String, JsonElement> t : seed.entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : t.getValue().getAsJsonArray()) rows.add(e.getAsJsonObject());
            tables.put(t.getKey(), rows);
        }
    }

    static Path defaultSeed() { return Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json")); }

    /** Images live in img/ next to the seed file. */
    Path imageDir() { return seedFile.toAbsolutePath().getParent().resolve("img"); }

    /** The photos the app uploaded, served under /img/ like the seeded images. */
    void putUpload(String name, byte[] bytes) { uploads.put(name, bytes); }
    byte[] upload(String name) { return uploads.get(name); }

    // ---- tables -------------------------------------------------------------------------------

    /** The live rows of a table (an empty, kept list when the seed has none). */
    List<JsonObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    JsonObject find(String table, int id) {
        for (JsonObject o : table(table)) if (Http.num(o, "ID", Integer.MIN_VALUE) == id) return o;
        return null;
    }

    int nextId(String table) {
        int max = 0;
        for (JsonObject o : table(table)) max = Math.max(max, Http.num(o, "ID"));
        return max + 1;
    }

    /** IDs listed under key (e.g. "PlaceIDs") of a row. */
    static List<Integer> ids(JsonObject o, String key) {
        List<Integer> r = new ArrayList<>();
        for (JsonElement e : Http.arr(o, key)) r.add(e.getAsInt());
        return r;
    }

    // ---- time ---------------------------------------------------------------------------------

    /** Tests may pin the clock. */
    public synchronized void setClock(Clock clock) { this.clock = clock; }
    LocalDate today() { return LocalDate.now(clock); }
    LocalDateTime now() { return LocalDateTime.now(clock); }

    /** today + the row's day offset under key (e.g. "EndDay"). */
    LocalDate day(JsonObject o, String key) { return today().plusDays(Http.num(o, key)); }

    static LocalTime time(JsonObject o, String key, LocalTime def) {
        String t = Http.str(o, key);
        try { return t.isEmpty() ? def : LocalTime.parse(t); } catch (RuntimeException e) { return def; }
    }

    // ---- accounts and logins ------------------------------------------------------------------

    JsonObject accountByEmail(String email) {
        for (JsonObject a : table("accounts")) if (Http.str(a, "Email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    JsonObject accountByShareCode(String code) {
        for (JsonObject a : table("accounts"))
            if (Http.bool(a, "ShareCodeActive") && Http.str(a, "ShareCode").equalsIgnoreCase(code.trim())) return a;
        return null;
    }

    JsonObject accountByToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : find("accounts", id);
    }

    String newToken(JsonObject account) {
        String t = hex(24);
        tokens.put(t, Http.num(account, "ID"));
        return t;
    }

    /** An unused referral code: up to 4 letters of the name plus 4 random characters, upper case. */
    String newShareCode(String name) {
        String prefix = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        prefix = prefix.substring(0, Math.min(4, prefix.length()));
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder(prefix);
            while (sb.length() < prefix.length() + 4) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            if (accountByShareCode(sb.toString()) == null) return sb.toString();
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- likes (per account; TotalLike lives on the row) ----------------------------------------

    boolean liked(JsonObject account, String type, int id) {
        return account != null && likes.getOrDefault(Http.num(account, "ID"), Set.of()).contains(type + ":" + id);
    }

    Set<String> likesOf(JsonObject account) {
        return likes.computeIfAbsent(Http.num(account, "ID"), k -> new HashSet<>());
    }

    /** The live rows of a table, for tests (e.g. what the app's tracking calls left). */
    public List<JsonObject> rows(String name) { return table(name); }
}

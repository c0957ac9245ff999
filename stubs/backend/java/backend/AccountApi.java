// Stand-in backend: a replacement for the app's real servers ("mapi" content, "bapi" parking/account),
// for runs and tests here. This file: accounts (register and login on mapi; detail and update on bapi)
// and the remote-config entries (bapi).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Pattern;

import static backend.Http.Api.BAPI;
import static backend.Http.Api.MAPI;
import static backend.Http.bool;
import static backend.Http.num;
import static backend.Http.str;

final class AccountApi {
    /** The pattern of Android's Patterns.EMAIL_ADDRESS, which RegisterActivity checks first. */
    static final Pattern EMAIL = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    static final int MIN_PASSWORD = 7;

    private final Store store;

    AccountApi(Store store) { this.store = store; }

    void routes(Http.Router r) {
        r.post(MAPI, "api/Account/Register", this::register)
         .post(MAPI, "api/Account/Login", this::login)
         .get(BAPI, "api/Account/Detail", this::detail)
         .post(BAPI, "api/Account/Update", this::update)
         .post(BAPI, "api/RemoteConfig/Get", this::remoteConfig);
    }

    /** ObjectData/Account.java (the password never leaves the store). */
    JsonObject account(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", num(a, "ID"));
        o.addProperty("Name", str(a, "Name"));
        o.addProperty("Gender", str(a, "Gender"));
        o.addProperty("Birthdate", str(a, "Birthdate"));
        o.addProperty("Age", age(str(a, "Birthdate")));
        o.addProperty("Email", str(a, "Email"));
        o.addProperty("Phone", str(a, "Phone"));
        o.addProperty("ShareCode", str(a, "ShareCode"));
        o.addProperty("ShareCodeActive", bool(a, "ShareCodeActive"));
        return o;
    }

    private String age(String birthdate) {
        LocalDate b = date(birthdate);
        return b == null ? "" : Integer.toString(Period.between(b, store.today()).getYears());
    }

    /** "yyyy-M-d" (the app may send "1990-5-12"), or null when empty or unreadable. */
    private static LocalDate date(String s) {
        try { return s.isBlank() ? null : LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern("yyyy-M-d")); }
        catch (RuntimeException e) { return null; }
    }

    private JsonObject register(Http.Req req) {
        JsonObject b = req.body();
        String email = str(b, "Email").trim(), name = str(b, "Name").trim(), password = str(b, "Password");
        String code = str(b, "PromoCode").trim();
        if (!EMAIL.matcher(email).matches()) return Http.fail("The email you entered is not valid");
        if (store.accountByEmail(email) != null) return Http.fail("This email is already registered");
        if (name.isEmpty()) return Http.fail("Please enter your full name");
        if (password.length() < MIN_PASSWORD) return Http.fail("Password is too short, please enter at least " + MIN_PASSWORD + " characters");
        String error = checkProfile(b);
        if (error != null) return Http.fail(error);
        JsonObject referrer = code.isEmpty() ? null : store.accountByShareCode(code);
        if (!code.isEmpty() && referrer == null) return Http.fail("The referral code is not valid");

        JsonObject a = new JsonObject();
        a.addProperty("ID", store.nextId("accounts"));
        a.addProperty("Email", email);
        a.addProperty("Password", password);
        a.addProperty("Name", name);
        a.addProperty("Gender", gender(str(b, "Gender")));
        a.addProperty("Birthdate", birthdate(str(b, "Birthdate")));
        a.addProperty("Phone", str(b, "Phone").trim());
        a.addProperty("ShareCode", store.newShareCode(name));
        a.addProperty("ShareCodeActive", true);
        a.addProperty("ReferredBy", referrer == null ? 0 : num(referrer, "ID"));
        a.addProperty("CreatedDate", store.now().format(Store.STAMP));
        store.table("accounts").add(a);
        return Http.ok("Registration completed", null);
    }

    private JsonObject login(Http.Req req) {
        JsonObject b = req.body();
        JsonObject a = store.accountByEmail(str(b, "Email"));
        if (a == null || !str(a, "Password").equals(str(b, "Password"))) return Http.fail("Wrong email or password");
        JsonObject data = new JsonObject();
        data.addProperty("Token", store.newToken(a));
        return Http.ok(data);
    }

    private JsonObject detail(Http.Req req) {
        return Http.ok(account(req.requireAccount()));
    }

    /** Updates the keys present among Name, Gender, Birthdate, Phone; all are checked before any is changed. */
    private JsonObject update(Http.Req req) {
        JsonObject a = req.requireAccount();
        JsonObject b = req.body();
        if (b.has("Name") && str(b, "Name").trim().isEmpty()) return Http.fail("Please enter your full name");
        String error = checkProfile(b);
        if (error != null) return Http.fail(error);
        if (b.has("Name")) a.addProperty("Name", str(b, "Name").trim());
        if (b.has("Gender")) a.addProperty("Gender", gender(str(b, "Gender")));
        if (b.has("Birthdate")) a.addProperty("Birthdate", birthdate(str(b, "Birthdate")));
        if (b.has("Phone")) a.addProperty("Phone", str(b, "Phone").trim());
        return Http.ok("Your profile has been updated", account(a));
    }

    /** The rows of "remoteConfig" ({"GroupName", "Name", "Value"}) that match every item of the request's Filter. */
    private JsonObject remoteConfig(Http.Req req) {
        JsonArray data = new JsonArray();
        for (JsonObject c : store.table("remoteConfig"))
            if (Query.filters(req.body()).stream().allMatch(f -> Query.matches(f, c::get))) data.add(c);
        return Http.ok(data);
    }

    /** Gender: "", "Male" or "Female"; Birthdate: "" or a past date "yyyy-M-d". Null when fine. */
    private String checkProfile(JsonObject b) {
        String g = str(b, "Gender").trim();
        if (!g.isEmpty() && !g.equalsIgnoreCase("Male") && !g.equalsIgnoreCase("Female")) return "Please select a gender";
        String d = str(b, "Birthdate");
        if (!d.isBlank() && (date(d) == null || date(d).isAfter(store.today()))) return "The birthdate is not valid";
        return null;
    }

    private static String gender(String g) {
        g = g.trim();
        return g.isEmpty() ? "" : g.substring(0, 1).toUpperCase(Locale.ROOT) + g.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String birthdate(String d) {
        LocalDate x = date(d);
        return x == null ? "" : x.format(Store.ISO_DATE);
    }
}

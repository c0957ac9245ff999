/*
 * Keeps the category filters for events, seminars and promotions as JSON objects of the form
 * Property, Operator "in", Value list, plus the category names and checked flags that feed them. A
 * filter is built in one of two ways: from flags handed in by a Give method and then a
 * Create*Filter call, or from category lists fetched over HTTP by a Fetch method. A fetch's
 * AsyncTask passes the response on the main thread to an Extract method and then to a
 * Create*ByList method. A filter that selects no categories or every category is set to null,
 * meaning no restriction. Each rebuild turns all three filters into strings and writes them to
 * default shared preferences, and a network rebuild also asks the main activity to request events.
 */
package com.melleren.mainful.CustomUtilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.melleren.mainful.MainActivity;
import com.melleren.mainful.ObjectData.EventCategory;
import com.melleren.mainful.ObjectData.PromoCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in instance fields, and the three request tasks write their results back into
 * this same instance from onPostExecute, so fetches of different kinds fill separate filter fields
 * but share the token and phone-spec fields.
 */
public class FilterHolder
{
    /**
     * String forms of the fields below, as written to or read from preferences. "nothing" marks a
     * value that was never stored, or a null filter.
     */
    public String
            stored_filter_events,
            stored_filter_promo,
            stored_filter_seminar,
            stored_categories_event,
            stored_categories_promo,
            stored_checked_events,
            stored_checked_seminars,
            stored_checked_promotions;

    // URL BODY
    public JSONObject
            filter_events = null,
            filter_seminar = null,
            filter_promo = null;

    /**
     * categories_event is set by IsEventCategoryEquals or ConvertCategories, and categories_promo
     * only by ConvertCategories; both stay null until one of these runs.
     */
    public ArrayList<String>
            categories_event = null,
            categories_promo = null;

    //Check-able
    public ArrayList<Boolean>
            checked_events = null,
            checked_seminars = null,
            checked_promotions = null;

    /**
     * Notified after a fetched filter is built, and also when a fetched response fails to parse;
     * it is called without a null check, so it must be assigned before any fetch finishes.
     */
    public MainActivity instance_mainActivity;

    // Keys for shared pref
    private String
            key_stored_filter_events = "KEY_EVENT_FILTER",
            key_stored_filter_seminar = "KEY_SEMINAR_FILTER",
            key_stored_filter_promo = "KEY_PROMO_FILTER",

    // Categories
    key_stored_categories_event = "KEY_EVENT_CATEGORIES",
            key_stored_categories_promo = "KEY_PROMO_CATEGORIES",

    // Chekers
    key_stored_checked_events = "KEY_CHECKED_EVENTS",
            key_stored_checked_seminars = "KEY_CHECKED_SEMINARS",
            key_stored_checked_promotions = "KEY_CHECKED_PROMOTIONS";

    /**
     * Used only by SaveAllData to reach the default shared preferences.
     */
    private Context context;

    // URL
    private String
            getEventCategoryUrl,
            getPromoCategoryUrl,
            getSeminarCategoryUrl,
            tokenString,
            phoneSpec_URL;

    public FilterHolder(Context context)
    {
        // Only the context is stored; the filter, category and checked fields stay null until a
        // Give, Create, fetch or Convert method fills them.
        this.context = context;
    }

    /**
     * Compares the given names with categories_event in order, element by element, so stored [A,
     * B] against [B, A] gives false. Whenever the result is false the given array is copied into
     * categories_event, so an immediate second call with the same array returns true. A null list
     * always gives false, and an empty array against an empty list gives true.
     */
    public boolean IsEventCategoryEquals(String[] categories)
    {
        boolean result = true;

        if (categories_event == null)
        {
            result = false;
        }
        else
        {
            // A length mismatch decides inequality without looking at any element.
            if (categories_event.size() == categories.length)
            {
                for (int i = 0; i < categories.length; i++)
                {
                    // equals is called on the incoming element, so categories must not contain
                    // null.
                    if (!categories[i].equals(categories_event.get(i)))
                    {
                        result = false;
                        break;
                    }
                }
            }
            else
            {
                result = false;
            }
        }

        // Store new categories
        if (!result)
        {
            // A fresh list replaces the old one rather than being cleared, so a reference to the
            // earlier list keeps the previous names.
            categories_event = new ArrayList<>();

            for (int i = 0; i < categories.length; i++)
            {
                categories_event.add(categories[i]);
            }
        }

        // A false result means categories_event now holds the new names.
        return result;
    }

    /**
     * Copies the flags into a new list, replacing any earlier one; the order must match the
     * category list later passed to CreateEventFilter, because flag i selects category i.
     */
    public void GiveCheckedEvents(boolean[] checkedArray)
    {
        checked_events = new ArrayList<>();

        for (int i = 0; i < checkedArray.length; i++)
        {
            checked_events.add(checkedArray[i]);
        }
    }

    /**
     * Replaces checked_seminars with a copy of the flags; flag i pairs with category i in
     * CreateSeminarFilter.
     */
    public void GiveCheckedSeminars(boolean[] checkedArray)
    {
        checked_seminars = new ArrayList<>();

        for (int i = 0; i < checkedArray.length; i++)
        {
            checked_seminars.add(checkedArray[i]);
        }
    }

    /**
     * Replaces checked_promotions with a copy of the flags; flag i pairs with category i in
     * CreatePromoFilter.
     */
    public void GiveCheckedPromo(boolean[] checkedArray)
    {
        checked_promotions = new ArrayList<>();

        for (int i = 0; i < checkedArray.length; i++)
        {
            checked_promotions.add(checkedArray[i]);
        }
    }

    /**
     * Builds Property EventCategoryID, Operator in, and Value as the IDs of categories whose flag
     * in checked_events is true. checked_events must be set and hold at least as many entries as
     * all_category, or get(i) fails. Example: flags [true, false, true] over three categories give
     * Value [ID0, ID2], while [true, true, true] or [false, false, false] leave filter_events
     * null.
     */
    public void CreateEventFilter(ArrayList<EventCategory> all_category)
    {
        filter_events = new JSONObject();

        try
        {
            // Create the filter Json Object

            filter_events.put("Property", "EventCategoryID");
            filter_events.put("Operator", "in");

            // Counts selections so the none and all cases can be told apart after the loop.
            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (checked_events.get(i))
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_events.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                // Null rather than an empty or complete list, so PrepareForSaving stores "nothing"
                // for this filter.
                filter_events = null;
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            // A failed put leaves filter_events as the partly built object and skips saving.
            e.printStackTrace();
        }
    }

    /**
     * Same construction as CreateEventFilter but keyed on PromoCategoryID and driven by
     * checked_promotions, with the same length precondition.
     */
    public void CreatePromoFilter(ArrayList<PromoCategory> all_category)
    {
        filter_promo = new JSONObject();

        // Create the filter Json Object
        try
        {
            filter_promo.put("Property", "PromoCategoryID");
            filter_promo.put("Operator", "in");

            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (checked_promotions.get(i))
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_promo.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                filter_promo = null;
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the EventCategoryID property like the event filter, with checked_seminars as the
     * selection, so the two filters differ only in which IDs they list.
     */
    public void CreateSeminarFilter(ArrayList<EventCategory> all_category)
    {
        filter_seminar = new JSONObject();

        try
        {
            // Create the filter Json Object

            filter_seminar.put("Property", "EventCategoryID");
            filter_seminar.put("Operator", "in");

            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (checked_seminars.get(i))
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_seminar.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                filter_seminar = null;
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // Conversion when loading
    private void ConvertFilterString()
    {
        // Each string is parsed back only when it is not "nothing"; otherwise the field keeps its
        // current value, so "nothing" does not reset a filter to null here. The stored strings
        // must be assigned before this runs, since equals is called on them.
        if (!stored_filter_events.equals("nothing"))
        {
            try
            {
                filter_events = new JSONObject(stored_filter_events);
            } catch (JSONException e)
            {
                // On a parse error the field keeps its previous value.
                e.printStackTrace();
            }
        }
        if (!stored_filter_seminar.equals("nothing"))
        {
            try
            {
                filter_seminar = new JSONObject(stored_filter_seminar);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        if (!stored_filter_promo.equals("nothing"))
        {
            try
            {
                filter_promo = new JSONObject(stored_filter_promo);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    // Categories
    private void ConvertCategories()
    {
        // Split based on <-> into saved

        if (!stored_categories_event.equals("nothing"))
        {
            // "A<->B" splits into [A, B]; String.split drops trailing empty pieces, so "A<->"
            // yields only [A].
            String[] splittedEventCategories = stored_categories_event.split("<->");
            categories_event = new ArrayList<>();

            for (int i = 0; i < splittedEventCategories.length; i++)
            {
                categories_event.add(splittedEventCategories[i]);
            }
        }

        if (!stored_categories_promo.equals("nothing"))
        {
            // Promo names are restored the same way, and this is the only place categories_promo
            // is filled.
            String[] splittedPromoCategories = stored_categories_promo.split("<->");
            categories_promo = new ArrayList<>();

            for (int i = 0; i < splittedPromoCategories.length; i++)
            {
                categories_promo.add(splittedPromoCategories[i]);
            }
        }
    }

    private void ConvertChecked()
    {
        // Split based on <-> into saved

        if (!stored_checked_events.equals("nothing"))
        {
            // Any piece other than exactly "true" becomes false, so "true<->false<->TRUE" gives
            // [true, false, false].
            String[] splittedChecked = stored_checked_events.split("<->");
            checked_events = new ArrayList<>();

            for (int i = 0; i < splittedChecked.length; i++)
            {
                if (splittedChecked[i].equals("true"))
                {
                    checked_events.add(true);
                }
                else
                {
                    checked_events.add(false);
                }
            }
        }

        if (!stored_checked_seminars.equals("nothing"))
        {
            // Seminar flags are decoded with the same exact "true" test.
            String[] splittedChecked = stored_checked_seminars.split("<->");
            checked_seminars = new ArrayList<>();

            for (int i = 0; i < splittedChecked.length; i++)
            {
                if (splittedChecked[i].equals("true"))
                {
                    checked_seminars.add(true);
                }
                else
                {
                    checked_seminars.add(false);
                }
            }
        }

        if (!stored_checked_promotions.equals("nothing"))
        {
            // Promotion flags are decoded with the same exact "true" test.
            String[] splittedChecked = stored_checked_promotions.split("<->");
            checked_promotions = new ArrayList<>();

            for (int i = 0; i < splittedChecked.length; i++)
            {
                if (splittedChecked[i].equals("true"))
                {
                    checked_promotions.add(true);
                }
                else
                {
                    checked_promotions.add(false);
                }
            }
        }
    }

    /* Filter methods */

    public void PrepareForSaving()
    {
        // A null filter (no restriction) is stored as "nothing", so a cleared selection replaces
        // the filter saved before it.
        if (filter_events != null)
        {
            // JSONObject.toString gives compact JSON text, which ConvertFilterString can parse
            // back with the JSONObject constructor.
            stored_filter_events = filter_events.toString();
        }
        else
        {
            stored_filter_events = "nothing";
        }
        if (filter_seminar != null)
        {
            stored_filter_seminar = filter_seminar.toString();
        }
        else
        {
            stored_filter_seminar = "nothing";
        }
        if (filter_promo != null)
        {
            stored_filter_promo = filter_promo.toString();
        }
        else
        {
            stored_filter_promo = "nothing";
        }

        // Saving runs on every rebuild, so each Create method persists all three filters, not only
        // the one it changed.
        SaveAllData();
    }

    /* Saving Methods */

    private void SaveAllData()
    {
        // Only the three filter strings are written here. Each putString uses its own editor and
        // apply(), which updates the in-memory preferences at once and writes to disk in the
        // background.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPreferences.edit().putString(key_stored_filter_events, stored_filter_events).apply();
        sharedPreferences.edit().putString(key_stored_filter_seminar, stored_filter_seminar).apply();
        sharedPreferences.edit().putString(key_stored_filter_promo, stored_filter_promo).apply();
    }

    /* Get by Network */

    private boolean
            callGetEvent = false,
            callGetSeminar = false,
            callGetPromo = false;

    /**
     * The request settings go into fields because the task reads them in doInBackground instead of
     * taking parameters; the "" passed to execute is ignored. tokenString and phoneSpec_URL are
     * shared, so a later Fetch call of any kind replaces them for tasks that have not yet read
     * them.
     */
    public void FetchEventFilter(String url, String token, String phoneSpec)
    {
        getEventCategoryUrl = url;
        tokenString = token;
        phoneSpec_URL = phoneSpec;
        // Set before the task starts so CreateEventFilterByList notifies the activity once; it
        // stays true if parsing fails, because that method is then never reached.
        callGetEvent = true;

        new SendGetEventCategoryRequest().execute("");
    }

    public void FetchSeminarFilter(String url, String token, String phoneSpec)
    {
        getSeminarCategoryUrl = url;
        tokenString = token;
        phoneSpec_URL = phoneSpec;
        // Lets CreateSeminarFilterByList notify the activity once the seminar filter is built.
        callGetSeminar = true;

        new SendGetSeminarCategoryRequest().execute("");
    }

    public void FetchPromoFilter(String url, String token, String phoneSpec)
    {
        getPromoCategoryUrl = url;
        tokenString = token;
        phoneSpec_URL = phoneSpec;
        // Lets CreatePromoFilterByList notify the activity once the promo filter is built.
        callGetPromo = true;

        new SendGetPromoCategoryRequest().execute("");
    }


    /**
     * Expects a JSON object whose "Data" array holds one entry per category, each parsed by
     * EventCategory.ExtractData. An empty response from a failed request throws here, so the catch
     * also handles network failure: the activity still gets its events request, with filter_events
     * unchanged.
     */
    private void ExtractFilterData(String serverResponse)
    {
        try
        {
            JSONObject obj = new JSONObject(serverResponse);
            JSONArray Datas = obj.getJSONArray("Data");

            ArrayList<EventCategory> list = new ArrayList<>();

            for (int i = 0; i < Datas.length(); i++)
            {
                // getString returns a nested object as its JSON text, which ExtractData then
                // receives.
                String data = Datas.getString(i);

                EventCategory item = new EventCategory();
                item.ExtractData(data);

                list.add(item);
            }

            CreateEventFilterByList(list);

        } catch (JSONException e)
        {
            e.printStackTrace();
            instance_mainActivity.CallGetEventRequest();
        }
    }

    /**
     * Same parsing as ExtractFilterData but feeds the seminar filter; its failure path also calls
     * CallGetEventRequest.
     */
    private void ExtractFilterData_Seminar(String serverResponse)
    {
        try
        {
            JSONObject obj = new JSONObject(serverResponse);
            JSONArray Datas = obj.getJSONArray("Data");

            ArrayList<EventCategory> list = new ArrayList<>();

            for (int i = 0; i < Datas.length(); i++)
            {
                String data = Datas.getString(i);

                EventCategory item = new EventCategory();
                item.ExtractData(data);

                list.add(item);
            }

            CreateSeminarFilterByList(list);

        } catch (JSONException e)
        {
            e.printStackTrace();
            instance_mainActivity.CallGetEventRequest();
        }
    }

    /**
     * Parses into PromoCategory items; on failure it likewise calls CallGetEventRequest.
     */
    private void ExtractFilterData_Promo(String serverResponse)
    {
        try
        {
            JSONObject obj = new JSONObject(serverResponse);
            JSONArray Datas = obj.getJSONArray("Data");

            ArrayList<PromoCategory> list = new ArrayList<>();

            for (int i = 0; i < Datas.length(); i++)
            {
                String data = Datas.getString(i);

                PromoCategory item = new PromoCategory();
                item.ExtractData(data);

                list.add(item);
            }

            CreatePromoFilterByList(list);

        } catch (JSONException e)
        {
            e.printStackTrace();
            instance_mainActivity.CallGetEventRequest();
        }
    }

    /**
     * Same JSON shape as CreateEventFilter, but the selection comes from each fetched item's
     * Checked flag, so checked_events is neither read nor updated. Example: five categories with
     * two Checked yield a two-ID filter, while zero or five yield null.
     */
    private void CreateEventFilterByList(ArrayList<EventCategory> all_category)
    {
        filter_events = new JSONObject();

        // Create the filter Json Object
        try
        {
            filter_events.put("Property", "EventCategoryID");
            filter_events.put("Operator", "in");

            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (all_category.get(i).Checked)
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_events.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                filter_events = null;
            }

            // Request the events once the filter is ready
            if (callGetEvent)
            {
                // The flag is cleared before calling out, so the activity is notified once per
                // fetch; filter_events is already assigned by then, and saving happens only after
                // the call returns.
                callGetEvent = false;

                instance_mainActivity.CallGetEventRequest();
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills filter_seminar from the fetched items' Checked flags and, after a seminar fetch, also
     * calls CallGetEventRequest.
     */
    private void CreateSeminarFilterByList(ArrayList<EventCategory> all_category)
    {
        filter_seminar = new JSONObject();

        // Create the filter Json Object
        try
        {
            filter_seminar.put("Property", "EventCategoryID");
            filter_seminar.put("Operator", "in");

            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (all_category.get(i).Checked)
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_seminar.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                filter_seminar = null;
            }

            // Request the events once the filter is ready
            if (callGetSeminar)
            {
                // Cleared first so a single seminar fetch leads to a single events request.
                callGetSeminar = false;

                instance_mainActivity.CallGetEventRequest();
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills filter_promo from the fetched items' Checked flags, keyed on PromoCategoryID.
     */
    private void CreatePromoFilterByList(ArrayList<PromoCategory> all_category)
    {
        filter_promo = new JSONObject();

        // Create the filter Json Object
        try
        {
            filter_promo.put("Property", "PromoCategoryID");
            filter_promo.put("Operator", "in");

            int selectedSize = 0;

            JSONArray tempArray = new JSONArray();

            // Check the appropriate ID then add into
            for (int i = 0; i < all_category.size(); i++)
            {
                if (all_category.get(i).Checked)
                {
                    tempArray.put(all_category.get(i).ID);

                    selectedSize++;
                }
            }

            filter_promo.put("Value", tempArray);

            // If none or all selected then null is the one
            if (selectedSize == 0 || selectedSize == all_category.size())
            {
                filter_promo = null;
            }

            // Request the events once the filter is ready
            if (callGetPromo)
            {
                // Cleared first so a single promo fetch leads to a single events request.
                callGetPromo = false;

                instance_mainActivity.CallGetEventRequest();
            }

            // Prep saving
            PrepareForSaving();

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs the GET off the main thread and hands the body to ExtractFilterData_Promo in
     * onPostExecute, which AsyncTask runs on the main thread. The body is returned only for HTTP
     * 200; any other status or an IOException returns "", which the parser then rejects.
     */
    private class SendGetPromoCategoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;

        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder sb = new StringBuilder();

            try
            {
                URL url = new URL(getPromoCategoryUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("GET");
                // Both timeouts are in milliseconds, so each allows 100 seconds.
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                // An empty token sends no Authorization header; tokenString must not be null.
                if (!tokenString.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + tokenString);
                }
                // PhoneSpec is sent on every request, whatever the token.
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        // Each line gets "\n" added back, leaving a trailing newline that the JSON
                        // parser skips as whitespace.
                        sb.append(line + "\n");
                    }

                    br.close();

                    // Appended only after the whole body is read, so a read error leaves the
                    // response empty rather than partial.
                    serverResponse += sb.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            ExtractFilterData_Promo(s);
        }
    }

    /**
     * Seminar counterpart of the promo task, reading getSeminarCategoryUrl and passing the body to
     * ExtractFilterData_Seminar.
     */
    private class SendGetSeminarCategoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;

        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder sb = new StringBuilder();

            try
            {
                URL url = new URL(getSeminarCategoryUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                if (!tokenString.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + tokenString);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();
                // Non-200 statuses skip reading, so the empty response goes on to the parser's
                // failure path.
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();

                    serverResponse += sb.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            ExtractFilterData_Seminar(s);
        }
    }

    /**
     * Event counterpart of the promo task, reading getEventCategoryUrl and passing the body to
     * ExtractFilterData.
     */
    private class SendGetEventCategoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;

        String serverResponse = "";

        @Override
        protected String doInBackground(String... strings)
        {
            StringBuilder sb = new StringBuilder();

            try
            {
                URL url = new URL(getEventCategoryUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();

                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setConnectTimeout(100000);
                httpURLConnection.setReadTimeout(100000);
                httpURLConnection.setInstanceFollowRedirects(true);
                if (!tokenString.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + tokenString);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                int HttpResult = httpURLConnection.getResponseCode();
                if (HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }

                    br.close();

                    serverResponse += sb.toString();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Runs on the main thread, so the filter rebuild and the activity call that follows
            // happen there.
            ExtractFilterData(s);
        }
    }
}

/*
 * Lets the user pick an emergency place category and, optionally, some of its subcategories, then
 * hands the choice back to the calling activity as a result. onCreate builds the device header and
 * the absolute URLs, then POSTs a tag filter for the category list. A tap on a category checks the
 * premium/login rule and POSTs a ParentID filter for its subcategories. An empty subcategory list
 * returns at once; otherwise a multi-choice dialog builds the filter. State shared across these
 * steps includes requestObject, which each request method rebuilds before its background task
 * reads it, serverResponseCode, which that task writes before the UI thread reads it, and
 * selectedCategoryIndex.
 */
package com.melleren.mainful;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melleren.mainful.CustomAdapter.PlaceCategoryAdapter;
import com.melleren.mainful.ObjectData.PlacesCategory;
import com.melleren.mainful.SupportView.GenericAlert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyCategorySelector extends AppCompatActivity
{
    /**
     * A null or empty token means the user is not logged in. That hides premium categories from
     * selection and leaves out the Authorization header.
     */
    private String accessToken;
    private String DeviceID;
    private String Device_Brand;
    private String Device_Model;
    /**
     * JSON text holding the device ID, brand, model and channel, sent unchanged as the PhoneSpec
     * header on both requests.
     */
    private String phoneSpec_URL;
    private String lastLoginDate;

    /**
     * These start as relative paths. onCreate prefixes them with the base URL once, so the request
     * tasks only see absolute URLs after onCreate has run.
     */
    private String url_getCategory = "api/PlaceCategory/GET";
    private String url_getSubcategory = "api/PlaceSubCategory/Get";
    /**
     * Body of the next request. Each Create method replaces it just before starting its task, and
     * the task serialises it on a background thread.
     */
    private JSONObject requestObject;
    /**
     * Written by whichever request task last read a status code, and -1 before any has. The
     * Process methods compare it with 503.
     */
    private int serverResponseCode = -1;
    private ArrayList<Bitmap> defaultImagesList = new ArrayList<>();

    private ArrayList<PlacesCategory> placesCategories;
    private ArrayList<PlacesCategory> placesSubCategories;
    /**
     * JSON array text of the chosen subcategory IDs, or "[]". It is returned to the caller as
     * SubCategory_Filter.
     */
    String subCategoryFilter;
    /**
     * Position in placesCategories of the clicked category. It is kept across the async
     * subcategory request and the dialog so the result can name that category.
     */
    private int selectedCategoryIndex;

    private GenericAlert alert;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_category_selector);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_emergencyCategorySelector);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.Title_EmergencyCategorySelector));

        // If reading the identifiers throws, all three become empty strings, so the PhoneSpec JSON
        // can still be built.
        try
        {
            DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Device_Brand = android.os.Build.BRAND;
            Device_Model = android.os.Build.MODEL;
        }
        catch(Exception e)
        {
            DeviceID = "";
            Device_Brand = "";
            Device_Model = "";
        }
        JSONObject phoneSpecObject = new JSONObject();
        try
        {
            phoneSpecObject.put("DeviceID", DeviceID);
            phoneSpecObject.put("Brand", Device_Brand);
            phoneSpecObject.put("Model", Device_Model);
            phoneSpecObject.put("Channel", "android");

            phoneSpec_URL = phoneSpecObject.toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // The token is read once here. A login that happens later is not seen until the activity
        // is recreated.
        accessToken = ((DataStorage)getApplication()).GetToken();
        lastLoginDate = ((DataStorage)getApplication()).LastLoginDate;

        // The alert and list view must exist before CreateGetCategoryRequest shows its wait alert.
        // The images must be loaded before ShowPlacesCategory hands them to the adapter.
        GetViewData();
        LoadDefaultImages();

        String baseURL = ((DataStorage)getApplication()).usedURL;
        // Base and path are joined by plain concatenation, with no separator added between them.
        url_getCategory = baseURL+url_getCategory;
        url_getSubcategory = baseURL+url_getSubcategory;

        CreateGetCategoryRequest();
    }

    private void GetViewData()
    {
        alert = new GenericAlert(this);
        listView = (ListView)findViewById(R.id.listView_categorySelectorList);
    }

    private void CreateGetCategoryRequest()
    {
        requestObject = new JSONObject();
        JSONObject filterObject = new JSONObject();
        try
        {
            // Asks for categories whose Tag matches "emergency places" case-insensitively.
            // UsePaging false asks for the whole list in one response.
            filterObject.put("Property", "Tag");
            filterObject.put("Operator", "ilike");
            filterObject.put("Value", "emergency places");

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);

            requestObject.put("Filter",filterArray);
            requestObject.put("UsePaging", false);

            //Send request
            alert.ShowAlertOnly("Please wait");
            // The "" argument is ignored by doInBackground, which reads the URL and requestObject
            // from the activity's fields instead.
            new SendGetCategoryRequest().execute("");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Filters subcategories by ParentID equal to the chosen category's ID. Unlike the category
     * request, it shows no wait alert and sends no UsePaging flag.
     */
    private void CreateGetSubcategoryRequest(int selected)
    {
        requestObject = new JSONObject();
        JSONObject filterObject = new JSONObject();
        try
        {
            filterObject.put("Property", "ParentID");
            filterObject.put("Operator", "eq");
            filterObject.put("Value", placesCategories.get(selected).ID);

            JSONArray filterArray = new JSONArray();
            filterArray.put(filterObject);

            requestObject.put("Filter", filterArray);

            //Send request
            new SendGetSubcategoryRequest().execute("");
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void ProcessGetCategoryResponse(String response)
    {
        // 503 is checked before the body because any non-200 reply leaves the body empty. Without
        // this check, maintenance would be reported as a connection problem.
        if(serverResponseCode == 503)
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if(response != null && !response.isEmpty() && !response.equals(""))
        {
            try
            {
                JSONObject mainObject = new JSONObject(response);
                // getBoolean throws if Status is missing or not boolean. That sends control to the
                // catch block and its generic error alert.
                boolean status = mainObject.getBoolean("Status");

                if(!status)
                {
                    alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
                }
                else
                {
                    // The list is rebuilt on each successful response. Each Data element is read
                    // as a string and parsed by PlacesCategory.ExtractData.
                    placesCategories = new ArrayList<>();

                    JSONArray dataArray = mainObject.getJSONArray("Data");
                    for(int i = 0; i < dataArray.length(); i++)
                    {
                        PlacesCategory currentCategory = new PlacesCategory();
                        currentCategory.ExtractData(dataArray.getString(i));
                        placesCategories.add(currentCategory);
                    }

                    ShowPlacesCategory();
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                alert.DisplayAlert("Something went wrong, please try again later", "Sorry");
            }
        }
        else
        {
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    private void ProcessGetSubcategoryResponse(String response)
    {
        if(serverResponseCode == 503)
        {
            alert.DisplayAlert("The server is undergoing maintenance, we are sorry for the inconvenience", "Sorry");
        }
        else if(response != null && !response.isEmpty() && !response.equals("null"))
        {
            try
            {
                JSONObject mainObject = new JSONObject(response);
                boolean status = mainObject.getBoolean("Status");

                if(!status)
                {
                    alert.DisplayAlert("Something is wrong, please try again later", "Sorry");
                }
                else
                {
                    JSONArray dataArray = mainObject.getJSONArray("Data");
                    // No subcategories means there is nothing to choose, so the activity returns
                    // at once with an empty "[]" filter and skips the dialog.
                    if(dataArray.length() == 0)
                    {
                        subCategoryFilter = "[]";
                        ApplyCategorySelection(selectedCategoryIndex);
                    }
                    else
                    {
                        placesSubCategories = new ArrayList<>();
                        for(int i = 0; i < dataArray.length(); i++)
                        {
                            PlacesCategory currentSubCategory = new PlacesCategory();
                            currentSubCategory.ExtractData(dataArray.getString(i));
                            placesSubCategories.add(currentSubCategory);
                        }

                        ShowSubcategoryList();
                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                //error
                alert.DisplayAlert("Please check your internet connection", "Sorry");
            }
        }
        else
        {
            //error
            alert.DisplayAlert("Please check your internet connection", "Sorry");
        }
    }

    private void ShowPlacesCategory()
    {
        // The adapter is told whether a token is present, using the same null-or-empty rule that
        // HandleCategoryClick applies to premium categories.
        boolean userAuthorized = true;
        if(accessToken == null || accessToken.isEmpty() || accessToken.equals(""))
        {
            userAuthorized = false;
        }

        PlaceCategoryAdapter listAdapter = new PlaceCategoryAdapter(placesCategories, this, userAuthorized);
        listAdapter.SetIcon(defaultImagesList);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HandleCategoryClick(position);
            }
        });

        // Closes the "Please wait" alert shown when the category request was sent.
        alert.Dismiss();
    }

    private void ShowSubcategoryList()
    {
        // Both arrays line up index-for-index with placesSubCategories, and every box starts
        // unchecked. The check array is final so the dialog listeners can update it and the OK
        // handler can read it.
        String[] subCategoryNames = new String[placesSubCategories.size()];
        final boolean[] subCategoryCheck = new boolean[placesSubCategories.size()];
        for(int i = 0; i < placesSubCategories.size(); i++)
        {
            subCategoryNames[i] = placesSubCategories.get(i).CategoryName;
            subCategoryCheck[i] = false;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Settings_SubCategory)
                .setMultiChoiceItems(subCategoryNames, subCategoryCheck, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // Each toggle is mirrored into subCategoryCheck, the array the OK button
                        // reads.
                        if(!isChecked)
                        {
                            subCategoryCheck[which] = false;
                        }
                        else
                        {
                            subCategoryCheck[which] = true;
                        }
                    }
                });
        builder.setPositiveButton(R.string.value_Ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                HandleOk_SubCategoryFilter(subCategoryCheck);
            }
        });

        // Cancel only closes the dialog. No result is set and the activity stays open, so another
        // category can be tapped.
        builder.setNegativeButton(R.string.value_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //do nothing
            }
        });
        AlertDialog popup = builder.create();
        popup.show();
    }

    /**
     * Builds the filter from the checked boxes. Example: checks {true, false, true} over IDs 4, 7,
     * 9 gives "[4,9]". Checking none gives "[]" directly, and checking every box is also collapsed
     * to "[]". So a single subcategory, once checked, yields "[]" as well (counter 1 equals length
     * 1).
     */
    private void HandleOk_SubCategoryFilter(boolean[] subCategoryCheck)
    {
        subCategoryFilter = "[";
        int counter = 0;
        for(int i = 0; i < subCategoryCheck.length; i++)
        {
            if(subCategoryCheck[i])
            {
                // A comma goes before every ID except the first one added, so there is never a
                // leading or trailing comma.
                if(counter > 0)
                {
                    subCategoryFilter += ",";
                }

                subCategoryFilter += placesSubCategories.get(i).ID;
                counter++;
            }
        }

        subCategoryFilter += "]";
        if(counter == subCategoryCheck.length)
        {
            subCategoryFilter = "[]";
        }

        ApplyCategorySelection(selectedCategoryIndex);
    }

    private void HandleCategoryClick(int index)
    {
        // Clears any alert still on screen before either showing the login message or starting the
        // subcategory request.
        alert.Dismiss();
        // Only premium categories need a token. Non-premium ones proceed whether or not the user
        // is logged in.
        if(placesCategories.get(index).IsPremium && (accessToken == null || accessToken.isEmpty() || accessToken.equals("")))
        {
            //if not logged in
            alert.DisplayAlert("You must be logged in to activate the \""+placesCategories.get(index).CategoryName+"\" filter", "Sorry");
        }
        else
        {
            selectedCategoryIndex = index;
            CreateGetSubcategoryRequest(index);
        }
    }

    /**
     * Returns the category name and ID together with the current subcategoryFilter to the caller,
     * then closes this screen.
     */
    private void ApplyCategorySelection(int index)
    {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("Category_Name", placesCategories.get(index).CategoryName);
        dataIntent.putExtra("Category_ID", placesCategories.get(index).ID);
        dataIntent.putExtra("SubCategory_Filter", subCategoryFilter);

        setResult(RESULT_OK, dataIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // The toolbar Up arrow closes this screen without setting a result.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Decodes 13 bitmaps once per onCreate. The list order is the order passed to the adapter
     * through SetIcon.
     */
    private void LoadDefaultImages()
    {
        Bitmap mallImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_place_default);
        defaultImagesList.add(mallImage);
        Bitmap gasImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_gasstation);
        defaultImagesList.add(gasImage);
        Bitmap policeImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_police_b);
        defaultImagesList.add(policeImage);
        Bitmap fireImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_firestation_a);
        defaultImagesList.add(fireImage);
        Bitmap towingImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_towing_a);
        defaultImagesList.add(towingImage);
        Bitmap hotelImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_hotel);
        defaultImagesList.add(hotelImage);
        Bitmap restaurantImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_restaurant);
        defaultImagesList.add(restaurantImage);
        Bitmap religiousImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_religious);
        defaultImagesList.add(religiousImage);
        Bitmap moneyImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_moneychanger);
        defaultImagesList.add(moneyImage);
        Bitmap atmImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_atm);
        defaultImagesList.add(atmImage);
        Bitmap transportImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_transport);
        defaultImagesList.add(transportImage);
        Bitmap embassyImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_embassy);
        defaultImagesList.add(embassyImage);
        Bitmap hospitalImage = BitmapFactory.decodeResource(getResources(), R.drawable.place_default_hospital);
        defaultImagesList.add(hospitalImage);
    }

    /**
     * doInBackground runs the POST off the UI thread. onPostExecute then runs on the UI thread and
     * passes the body to ProcessGetSubcategoryResponse.
     */
    private class SendGetSubcategoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();
            // setFollowRedirects is static, so it applies to every HttpURLConnection in the
            // process, not just this one.
            HttpURLConnection.setFollowRedirects(true);

            try
            {
                URL url = new URL(url_getSubcategory);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);
                // The request is a POST with a JSON body, no caching, and 15-second connect and
                // read timeouts.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // The Authorization header is added only when a token exists. accessToken is
                // dereferenced here without a null check.
                if(!accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                // The status code is saved in the shared field before the body is read, so the
                // Process method can tell a 503 apart from an empty reply.
                serverResponseCode = HttpResult;
                // Only 200 reads the body. Any other code, or an IOException, returns "", which
                // the Process method reports as a connection problem unless the code was 503.
                if(HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while((line = br.readLine()) != null)
                    {
                        // readLine removes line endings, so "\n" is added back after each line
                        // before the whole body is joined.
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += "" + sb.toString();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            ProcessGetSubcategoryResponse(s);
        }
    }

    /**
     * Same flow as SendGetSubcategoryRequest, except that it posts to url_getCategory and hands
     * the result to ProcessGetCategoryResponse.
     */
    private class SendGetCategoryRequest extends AsyncTask<String, Void, String>
    {
        HttpURLConnection httpURLConnection;
        String serverResponse = "";

        @Override
        protected String doInBackground(String... params)
        {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection.setFollowRedirects(true);

            try
            {
                URL url = new URL(url_getCategory);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(15000);

                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                if(!accessToken.isEmpty())
                {
                    httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                }
                httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec_URL);

                httpURLConnection.connect();

                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(requestObject.toString());
                out.close();

                int HttpResult = httpURLConnection.getResponseCode();
                serverResponseCode = HttpResult;
                if(HttpResult == HttpURLConnection.HTTP_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
                    String line;

                    while((line = br.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    br.close();
                    serverResponse += "" + sb.toString();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Runs on the UI thread, so the response handler can touch views and alerts directly.
            ProcessGetCategoryResponse(s);
        }
    }
}

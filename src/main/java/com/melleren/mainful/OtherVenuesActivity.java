/*
 * Lists venues passed in as a JSON string in the "rawData" extra and opens a tapped venue in a map
 * app. onCreate sets up the toolbar and, only when extras exist, parses the string into Venue
 * objects in venues, binds them to an OtherVenueAdapter and attaches the row click listener. A tap
 * builds a geo: URI from that venue's coordinates and name and starts it only when some installed
 * activity can resolve it; otherwise a notice is shown.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melleren.mainful.CustomAdapter.OtherVenueAdapter;
import com.melleren.mainful.ObjectData.LocationData;
import com.melleren.mainful.ObjectData.Venue;
import com.melleren.mainful.SupportView.GenericAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherVenuesActivity extends AppCompatActivity {

    private GenericAlert alert;
    private ListView listView;
    private OtherVenueAdapter listAdapter;

    /**
     * Adapter positions match indices in this list, which OpenMapApplication relies on when a row
     * is tapped.
     */
    private ArrayList<Venue> venues = new ArrayList<>();
    private String rawString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_other_venues);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_otherVenues);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        alert = new GenericAlert(this);

        setTitle(getString(R.string.value_otherLocation));

        listView = (ListView)findViewById(R.id.listView_otherVenues);

        Bundle res = getIntent().getExtras();
        // Without extras nothing is parsed, so no adapter is set and the list stays empty.
        if (res != null)
        {
            rawString = res.getString("rawData");
            ProcessRawString(rawString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                // The up arrow simply finishes, returning to whatever screen is below.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void AddListenerToList()
    {
        // Called only after the adapter is set, so any tapped position indexes into venues.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpenMapApplication(position);
            }
        });
    }

    private void ProcessRawString(String rawData)
    {
        try {
            JSONObject jsonObject = new JSONObject(rawData);
            // Expects {"Locations":[...]}. Each element is a location, parsed by
            // LocationData.ExtractDataFromJSON. On a JSONException no adapter is set and the list
            // shows nothing.
            JSONArray locationArray = jsonObject.getJSONArray("Locations");

            for (int i=0;i<locationArray.length(); i++)
            {
                String currentLocString = locationArray.getString(i);
                LocationData location = new LocationData();
                location.ExtractDataFromJSON(currentLocString);
                Venue newVenue = new Venue();
                // Only the ID, name, first address line and coordinates are copied from each
                // location into its Venue.
                newVenue.ID = location.ID; newVenue.VenueName = location.PlaceName; newVenue.Address1 = location.Address1;
                newVenue.Latitude = location.Latitude; newVenue.Longitude = location.Longitude;
                // Distance is -1 for every venue.
                newVenue.distance = -1;
                venues.add(newVenue);
            }

            listAdapter = new OtherVenueAdapter(this, venues);
            listView.setAdapter(listAdapter);

            AddListenerToList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void CreateDummyData()
    {
        for (int i=0;i<10;i++)
        {
            Venue newVenue = new Venue();
            newVenue.GenerateDummyData(i);
            venues.add(newVenue);
        }

        listAdapter = new OtherVenueAdapter(this, venues);
        listView.setAdapter(listAdapter);
    }

    private void OpenMapApplication(int index)
    {
        boolean isIntentSafe = false;

        // The coordinates serve both as center and as a labelled query, the name encoded. Lat -6.2,
        // lng 106.8 and name "X & Y" give "geo:-6.2,106.8?q=-6.2,106.8(X%20%26%20Y)".
        String locationString = "geo:" + venues.get(index).Latitude + "," + venues.get(index).Longitude + "?q=" + venues.get(index).Latitude + "," + venues.get(index).Longitude + "(" + Uri.encode(venues.get(index).VenueName) + ")";
        Uri location = Uri.parse(locationString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, location);

        // queryIntentActivities returns the activities able to handle the geo intent; an empty
        // list means no map app is installed, and the notice is shown instead of starting the
        // intent.
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(mapIntent, 0);
        if (activities.size()>0)
        {
            isIntentSafe = true;
        }

        if (isIntentSafe)
        {
            startActivity(mapIntent);
        } else
        {
            alert.DisplayAlert("No map application is detected in your phone", "Sorry");
        }
    }
}

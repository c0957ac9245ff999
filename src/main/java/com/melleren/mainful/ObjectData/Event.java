/*
 * Represents one event for the shared list of events and ads, parsed from JSON into plain fields
 * and nested CategoryData, LocationData, OrganizerData and EventImageData objects. Parsing also
 * hands ImageViews and a progress bar to the image objects, whose background downloads then draw
 * into them. The constructor flag picks the mode: in a list, each image's small version fills the
 * logo slot; elsewhere the logo view goes to the organizer and the first image fills the poster.
 * FillViewData binds the fields to one list row.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event extends Happenings {

    public int ID;
    public CategoryData Category;
    public String title;
    public String startTime;
    public String endTime;
    public String startDate;
    public String endDate;
    public ArrayList<EventImageData> ImagesData = new ArrayList<>();
    public EventImageData mainImage;
    public String description;
    public boolean isFree;

    public String Timezone;
    public String contact_web = "";
    public String contact_phone = "";
    public String contact_mail = "";

    public String price;
    public String place;
    public ArrayList<LocationData> Locations = new ArrayList<>();
    public OrganizerData Organizer;

    public String name_EO;

    public int Priority;
    public String CreatedDate;
    public boolean IsExpired;
    public int TotalLike;
    public String EventType;
    public boolean IsLiked;
    public boolean IsNew;

    private boolean onList;
    /**
     * Sets the Happenings flags so mixed lists can tell this item is an event and not an ad.
     */
    public Event(boolean onRecyclerView) {
        onList = onRecyclerView;
        isEvent = true;
        IsAds = false;
    }

    /**
     * Stores the progress bar first so the image loop below can pass it on and hide it when there
     * are no images.
     */
    public void ParseDataFromJSON(String dataString, ImageView logo, ImageView poster, ProgressBar loadView) {
        loadingView = loadView;
        ParseDataFromJSON(dataString, logo, poster);
    }

    private ProgressBar loadingView;
    /**
     * Locations and ImagesData are appended to and never cleared, so parsing twice into one object
     * doubles them. A JSONException is only logged and stops parsing where it was thrown; for
     * example a missing IsNew key leaves IsNew unchanged while every field before it is set.
     */
    public void ParseDataFromJSON(String dataString, ImageView logo, ImageView poster) {

        try {
            JSONObject newEvent = new JSONObject(dataString);

            ID = newEvent.getInt("ID");
            title = newEvent.getString("Title");
            startDate = newEvent.getString("StartDateFormatted");
            startTime = newEvent.getString("StartTimeFormatted");
            endDate = newEvent.getString("EndDateFormatted");
            endTime = newEvent.getString("EndTimeFormatted");
            description = newEvent.getString("Description");
            isFree = newEvent.getBoolean("IsFree");
            Timezone = newEvent.getString("Timezone");
            price = newEvent.getString("PriceRange");
            contact_web = newEvent.getString("Weblink");
            contact_mail = newEvent.getString("Email");
            Priority = newEvent.getInt("Priority");
            CreatedDate = newEvent.getString("CreatedDate");
            IsExpired = newEvent.getBoolean("IsExpired");

            TotalLike = newEvent.getInt("TotalLike");
            EventType = newEvent.getString("EventType");
            IsLiked = newEvent.getBoolean("IsLike");

            Category = new CategoryData();
            Category.ExtractData(newEvent.getString("Category"));

            JSONArray locations = newEvent.getJSONArray("Locations");
            for(int k=0;k<locations.length();k++) {
                LocationData newLocation = new LocationData();
                newLocation.ExtractDataFromJSON(locations.getString(k));
                Locations.add(newLocation);
            }

            Organizer = new OrganizerData();
            Organizer.ExtractData(newEvent.getString("Organizer"), logo);

            JSONArray images = newEvent.getJSONArray("Images");
            // No image means no download will hide the progress bar, so it is hidden here.
            if(images.length() <= 0 && loadingView != null)
                loadingView.setVisibility(View.GONE);
            for(int i=0;i<images.length();i++) {
                EventImageData newImage = new EventImageData();
                // Must run before ExtractData, which picks the small URL and the logo target from
                // this mode.
                if(onList) {
                    newImage.SetInList();
                    if(logo != null)
                        newImage.SetLogoView(logo);
                }
                if(loadingView != null && poster != null) {
                    newImage.SetPosterView(poster, loadingView);
                }
                // ExtractData sets posterView to this argument, replacing the view given by
                // SetPosterView. Only the first image is drawn into the main poster.
                newImage.ExtractData(images.getString(i), i == 0 ? poster : null);

                // If several images are marked main, the last one wins; with none, mainImage stays
                // null.
                if(newImage.IsMain)
                    mainImage = newImage;

                ImagesData.add(newImage);
            }

            contact_phone = Organizer.Phone1;
            // Each contact field is compared against the text null as well as a real null, and
            // either becomes an empty string.
            if(contact_mail == null || contact_mail.equals("null"))
                contact_mail = "";
            if(contact_phone == null || contact_phone.equals("null"))
                contact_phone = "";
            if(contact_web == null || contact_web.equals("null"))
                contact_web = "";

            // Without locations place stays null, which hides the venue line in FillViewData.
            if(Locations.size() > 0)
                place = Locations.get(0).PlaceName;

            if(Organizer != null)
                name_EO = Organizer.Name;

            IsNew = newEvent.getBoolean("IsNew");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ImageView logoView;
    /**
     * Hands the view and badge to Organizer, so Organizer must be non-null: call this only after a
     * parse that reached the Organizer key.
     */
    public void SetLogoView(ImageView view, Bitmap badge) {
        logoView = view;
        Organizer.SetLogoView(view, true, badge);
    }

    /**
     * In list mode only images marked main get the view, each drawing now or when its download
     * ends; otherwise the view is handed to Organizer.
     */
    public void SetLogoView(ImageView view) {
        logoView = view;

        if(onList) {
            for(int i=0;i<ImagesData.size();i++) {
                if(ImagesData.get(i).IsMain)
                    ImagesData.get(i).SetLogoView(view);
            }
        } else {
            Organizer.SetLogoView(view);
        }
    }

    /**
     * Only the first image is retargeted; nothing happens when there are no images.
     */
    public void SetPosterView(ImageView view, ProgressBar load) {
        if(ImagesData.size() > 0) {
            ImagesData.get(0).SetPosterView(view, load);
        }
    }

    /**
     * Pairs views and images by index up to the shorter list; for example three views and five
     * images retarget images 0 to 2, all sharing one progress bar.
     */
    public void SetAllPosterView(ArrayList<ImageView> views, ProgressBar load) {
        if(ImagesData != null && ImagesData.size()>0) {
            for(int i=0;i<views.size() && i<ImagesData.size();i++)
                ImagesData.get(i).SetPosterView(views.get(i), load);
        }
    }

    /**
     * Fills placeholder text for a row: even numbers are free with web and mail contacts, odd ones
     * paid with a phone contact; for example 3 gives Event Name 3, Event Place3 and isFree false.
     */
    @Override
    public void CreateDummyData(int number) {
        name_EO = "Event Organizer " + number;
        title = "Event Name " + number;
        startTime = "00:00";
        endTime = "12:00";

        startDate = "01-01-2016";
        endDate = "12-12-2016";

        description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin feugiat urna dapibus, " +
                "vulputate lorem eget, porttitor lorem. Suspendisse ut orci ornare, dapibus metus in, " +
                "ultrices tellus. Duis purus neque, porttitor eget convallis vitae, volutpat at elit. Nam " +
                "mattis id est nec rhoncus. In hac habitasse platea dictumst. Pellentesque convallis " +
                "ligula sit amet orci dignissim, et porta nibh accumsan. Aenean molestie, est nec " +
                "lobortis ultricies, diam sem sagittis massa, id commodo orci tortor in diam. Donec non varius odio.";

        place = "Event Place" + number;
        if(number % 2 == 0)
            isFree = true;
        else
            isFree = false;

        if(number % 2 == 0) {
            contact_web = "http://www.google.com";
            contact_mail = "sample@mail.example";
        } else {
            contact_phone = "080000000000";
        }
    }

    @Override
    public View FillViewData(View view) {

        // An expired event hides the row and skips binding; an active one sets it visible again
        // below, so a view this method hid earlier is shown.
        if(IsExpired) {
            //if the event have expired, hide it
            view.setVisibility(View.GONE);
        } else {

            TextView tv_title = (TextView) view.findViewById(R.id.adapterEvents_title);
            TextView tv_venue = (TextView) view.findViewById(R.id.adapterEvents_venue);
            ImageView iv_img = (ImageView) view.findViewById(R.id.adapterEvent_image);
            TextView adapterPaidText = (TextView) view.findViewById(R.id.adapterEvents_paid);
            TextView adapterFreeText = (TextView) view.findViewById(R.id.adapterEvents_free);
            TextView newBadge = (TextView) view.findViewById(R.id.adapterEvents_new);

            ImageView likeButton = (ImageView) view.findViewById(R.id.eventAdapter_likeButton);
            TextView likeText = (TextView) view.findViewById(R.id.eventAdapter_likeAmount);

            tv_title.setText(title);
            if (place == null || name_EO == null) {
                tv_venue.setVisibility(View.GONE);
            } else {
                // The place is italic and the organizer name is colored, both inserted as HTML.
                String textInVenue = "<i>" + place + "</i> by <font color='#ff9100'>" + name_EO + "</font>";
                tv_venue.setText(Html.fromHtml(textInVenue));
            }

            if (isFree) {
                adapterPaidText.setVisibility(View.GONE);
                adapterFreeText.setVisibility(View.VISIBLE);
            } else {
                adapterPaidText.setVisibility(View.VISIBLE);
                adapterFreeText.setVisibility(View.GONE);
            }

            if (IsNew)
                newBadge.setVisibility(View.VISIBLE);
            else
                newBadge.setVisibility(View.GONE);

            // Routes the row's image through SetLogoView, so a list-mode event shows its main
            // image and others hand the view to Organizer.
            SetLogoView(iv_img);

            view.setVisibility(View.VISIBLE);

            // The like button and count are always hidden in this row.
            likeButton.setVisibility(View.GONE);
            likeText.setVisibility(View.GONE);


        }

        return view;
    }

}

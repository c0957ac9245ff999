/*
 * Models a promotion parsed from a JSON string and binds it to list and detail views. The
 * constructor's onList flag decides whether ExtractData also parses the image list, and
 * SetLocationName must be called before ExtractData for the named venue to become the displayed
 * place. After parsing, SetPosterView and SetAllPosterView hand image views to PromoImageData
 * downloads, SetLogoView defers to the brand, and FillViewData and FillOtherLocation fill layout
 * views from the parsed fields. CreateDummyData fills display fields without any parsing, for
 * placeholder rows.
 */
package com.melleren.mainful.ObjectData;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melleren.mainful.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends Happenings {
    public String Tag,
            title,
            Issuer,
            CreatedDate,
            description,
            bankPromotion,
            place,
            startDate,
            startTime,
            endDate,
            endTime;
    public String brandName;
    public int ID,
            locationIndex,
            TotalLike;
    public BrandData brand;
    public CategoryData category;

    public boolean IsLiked,
            IsExpired,
            IsNew;

    public ArrayList<LocationData> locations;
    public ArrayList<PromoImageData> images;

    private String locationName;
    public String contact_web = "",
            contact_phone = "",
            contact_mail = "";

    /**
     * Set once by the constructor; true skips the Images array, so list rows parse no image data.
     */
    private boolean onList;

    /**
     * The lists start empty and locationIndex starts at 0, so the first location is the default
     * place when no name matches.
     */
    public Promotion(boolean onList){
        locations = new ArrayList<>();
        images = new ArrayList<>();
        locationIndex = 0;

        this.onList = onList;
        isEvent = false;
        IsAds = false;
    }

    public void SetLocationName(String locationName){
        this.locationName = locationName;
    }

    /**
     * Fields are filled in order, so a missing key stops parsing at that point and later fields,
     * such as brand or IsNew, keep their prior values; the exception is only printed. Calling it
     * twice appends to locations and images again.
     */
    public void ExtractData(String jsonString){
        try{

            JSONObject mainObject = new JSONObject(jsonString);

            ID = mainObject.getInt("ID");
            title = mainObject.getString("Title");
            description = mainObject.getString("Description");

            startDate = mainObject.getString("StartDateFormatted");
            startTime = mainObject.getString("StartTimeFormatted");
            endDate = mainObject.getString("EndDateFormatted");
            endTime = mainObject.getString("EndTimeFormatted");

            Tag = mainObject.getString("Tag");
            Issuer = mainObject.getString("Issuer");
            CreatedDate = mainObject.getString("CreatedDate");
            IsExpired = mainObject.getBoolean("IsExpired");
            TotalLike = mainObject.getInt("TotalLike");
            IsLiked = mainObject.getBoolean("IsLike");

            category = new CategoryData();
            category.ExtractData(mainObject.getString("Category"));

            JSONArray locationArray = mainObject.getJSONArray("Locations");
            for (int i = 0; i < locationArray.length(); i++) {
                LocationData loc = new LocationData();
                loc.ExtractDataFromJSON(locationArray.getString(i));
                locations.add(loc);

                // Matches by exact place name, and the literal text "null" counts as no name. When
                // several locations share the name the last one wins, e.g. names [A, B, A] with
                // locationName A give index 2.
                if (locationName != null && !locationName.isEmpty() && !locationName.equals("null") && locationName.equals(loc.PlaceName)){
                    locationIndex = i;
                }
            }

            brand = new BrandData();
            brand.ExtractData(mainObject.getString("Brand"));

            if (!onList){
                JSONArray imageArray = mainObject.getJSONArray("Images");
                for (int i = 0; i < imageArray.length(); i++) {
                    PromoImageData img = new PromoImageData();
                    // Called before ExtractData so each image downloads the medium size rather
                    // than the thumbnail.
                    img.NotOnList();
                    img.ExtractData(imageArray.getString(i));
                    images.add(img);
                }
            }

            brandName = brand.BrandName;

            // Guards an empty Locations array: with size 0 and index 0, place stays unset.
            if (locations.size() > locationIndex){
                place = locations.get(locationIndex).PlaceName;
            }

            contact_web = brand.Weblink;
            contact_phone = brand.Phone;
            contact_mail = brand.Email;
            IsNew = mainObject.getBoolean("IsNew");

        }
        catch (JSONException jsonEx){
            jsonEx.printStackTrace();
        }
    }

    /**
     * Needs brand to be set, so ExtractData must have parsed the Brand key first; the one-argument
     * overload skips the call when brand is null.
     */
    public void SetLogoView(ImageView logoView, Bitmap badge){
        brand.SetLogoView(logoView, badge);
    }

    public void SetLogoView(ImageView logoView){
        if (brand != null){
            brand.SetLogoView(logoView);
        }
    }

    /**
     * Only the first image is shown; with no images, as for list promotions, nothing loads and the
     * progress bar is left as it is.
     */
    public void SetPosterView(ImageView posterView, ProgressBar posterLoad){
        if (images != null && images.size() > 0){
            images.get(0).SetPosterView(posterView, posterLoad);
        }
    }

    /**
     * Pairs views and images by index up to the shorter list, e.g. 3 views and 2 images load 2.
     * All images share one progress bar, which the first finished download hides.
     */
    public void SetAllPosterView(ArrayList<ImageView> posterViews, ProgressBar posterLoad){
        if (images != null && images.size() > 0){
            for (int i = 0; i < posterViews.size() && i < images.size(); i++){
                images.get(i).SetPosterView(posterViews.get(i), posterLoad);
            }
        }
    }

    /**
     * Location 0 is the main place, so the three slots show locations 1 to 3 and a slot with no
     * matching location is hidden; with one location or none the whole holder is hidden. E.g. 3
     * locations fill slots 1 and 2 and hide slot 3.
     */
    public void FillOtherLocation(View otherLoc1, View otherLoc2, View otherLoc3, LinearLayout holder_OtherLoc){
        if (locations.size() <= 1){
            holder_OtherLoc.setVisibility(View.GONE);
        }
        else{
            if (locations.size() >= 2){
                TextView placeName = (TextView) otherLoc1.findViewById(R.id.adapterVenueName_name);
                placeName.setText(locations.get(1).PlaceName);
            }
            else{
                otherLoc1.setVisibility(View.GONE);
            }

            if (locations.size() >= 3){
                TextView placeName = (TextView) otherLoc2.findViewById(R.id.adapterVenueName_name);
                placeName.setText(locations.get(2).PlaceName);
            }
            else{
                otherLoc2.setVisibility(View.GONE);
            }

            if (locations.size() >= 4){
                TextView placeName = (TextView) otherLoc3.findViewById(R.id.adapterVenueName_name);
                placeName.setText(locations.get(3).PlaceName);
            }
            else{
                otherLoc3.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void CreateDummyData(int dummyData){
        brandName = "Brand " + dummyData;
        title = "Title " + dummyData;
        bankPromotion = "Bank " + dummyData;
        startTime = "00:00";
        endTime = "12:00";
        startDate = "01-01-2016";
        endDate = "12-12-2016";
        place = "Place " + dummyData;
        description = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Proin feugiat urna dapibus, vulputate lorem eget, porttitor lorem. Suspendisse ut orci ornare, dapibus metus in, ultrices tellus. Duis purus neque, porttitor eget convallis vitae, volutpat at elit. Nam mattis id est nec rhoncus. In hac habitasse platea dictumst. Pellentesque convallis ligula sit amet orci dignissim, et porta nibh accumsan. Aenean molestie, est nec lobortis ultricies, diam sem sagittis massa, id commodo orci tortor in diam. Donec non varius odio";

        if (dummyData % 2 == 0){
            contact_web = "http://www.google.com";
            contact_mail = "tester@mail.example";
        }
        else{
            contact_phone = "080000000000";
        }
    }

    @Override
    public View FillViewData(View promoView){

        if (IsExpired){
            promoView.setVisibility(View.GONE);
        }
        else{
            TextView titleView = (TextView) promoView.findViewById(R.id.adapterPromo_title);
            TextView venueAndBrand = (TextView) promoView.findViewById(R.id.adapterPromo_venueAndBrand);
            TextView additionalInfo = (TextView) promoView.findViewById(R.id.adapterPromo_AdditionalInfo);
            ImageView logoView = (ImageView) promoView.findViewById(R.id.adapterPromo_brandLogo);
            TextView badge_cc = (TextView) promoView.findViewById(R.id.adapterPromo_badge_cc);
            TextView newBadge = (TextView) promoView.findViewById(R.id.adapterPromo_badge_new);
            ImageView likeButton = (ImageView) promoView.findViewById(R.id.promoAdapter_likeButton);
            TextView likeText = (TextView) promoView.findViewById(R.id.promoAdapter_likeAmount);

            titleView.setText(title);

            // Builds HTML so the place is italic and the brand purple, e.g. place P and brand B
            // give "<i>P</i> by <font color='purple'>B</font>"; either part is left out when null.
            String placeString = "";

            if (place != null){
                placeString += "<i>" + place + "</i> ";
            }

            if (brandName != null){
                placeString += "by <font color='purple'>" + brandName + "</font>";
            }

            venueAndBrand.setText(Html.fromHtml(placeString));

            if (bankPromotion == null){
                additionalInfo.setVisibility(View.GONE);
            }
            else {
                additionalInfo.setText(bankPromotion);
            }

            // An empty string and the literal text "null" are treated like a missing issuer.
            if (Issuer == null){
                badge_cc.setVisibility(View.GONE);
            }
            else{
                if (!Issuer.isEmpty() && !Issuer.equals("null")) {
                    badge_cc.setText(Issuer);
                    badge_cc.setVisibility(View.VISIBLE);
                }
                else {
                    badge_cc.setVisibility(View.GONE);
                }
            }

            if (IsNew){
                newBadge.setVisibility(View.VISIBLE);
            }
            else{
                newBadge.setVisibility(View.GONE);
            }

            // Uses the null-checked overload, so a promotion without a parsed brand leaves the
            // logo view untouched.
            SetLogoView(logoView);

            promoView.setVisibility(View.VISIBLE);

            likeButton.setVisibility(View.GONE);
            likeText.setVisibility(View.GONE);

            ArrayList<TextView> additionalCCBadge = new ArrayList<>();
            additionalCCBadge.add((TextView) promoView.findViewById(R.id.adapterPromo_badge_cc_additional1));
            additionalCCBadge.add((TextView) promoView.findViewById(R.id.adapterPromo_badge_cc_additional2));
            additionalCCBadge.add((TextView) promoView.findViewById(R.id.adapterPromo_badge_cc_additional3));
            for (TextView extraBadge : additionalCCBadge){
                extraBadge.setVisibility(View.GONE);
            }

            // Repeats the issuer check with comma splitting and overrides the text set above.
            // "A,B" puts "A" on the main badge and "B" on the first extra badge. Issuers past the
            // fourth are dropped, and extra badges left from an earlier promotion are hidden first.
            if (Issuer == null){
                badge_cc.setVisibility(View.GONE);
            }
            else{
                if (!Issuer.isEmpty() && !Issuer.equals("null")) {
                    String[] allIssuer = Issuer.split(",");

                    if (allIssuer.length == 1){
                        badge_cc.setText(Issuer);
                    }
                    else{
                        badge_cc.setText(allIssuer[0]);

                        // the first issuer goes to the main badge, the rest fill the additional badges in order
                        for (int i = 1; i < allIssuer.length; i++){
                            if (i - 1 < additionalCCBadge.size()){
                                additionalCCBadge.get(i - 1).setText(allIssuer[i]);
                                additionalCCBadge.get(i - 1).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                else {
                    badge_cc.setVisibility(View.GONE);
                }
            }
        }

        // Returns the same view it was given, whether hidden or filled.
        return promoView;
    }
}

/*
 * Shows the confirmation screen after a parking booking. Booking code, plate number and check-in
 * and check-out values come from the launching Intent's extras, while car model, floor, spot and
 * place name come from the DataStorage application object. The booking code is also rendered as a
 * QR bitmap. Every view is filled only when the Intent carries extras. The OK button handler is
 * the way out: it opens Parking_Main and closes this screen, the back key does nothing, and the
 * toolbar home item goes to the default handler.
 */
package com.melleren.mainful;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.glxn.qrgen.android.QRCode;

public class Parking_Order_Success extends AppCompatActivity {
    private TextView view_BookingCode, view_Floor, view_Spot, view_CarModel, view_plateNumber
    ,view_placeName;
    private ImageView imageView_BookingCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_order_success);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_orderSuccess);
        setSupportActionBar(toolbar);
        setTitle("VIP Parking");

        view_BookingCode = (TextView)findViewById(R.id.parking_orderSuccess_BookingCode);
        view_Floor = (TextView)findViewById(R.id.parking_orderSuccess_floor);
        view_Spot = (TextView)findViewById(R.id.parking_orderSuccess_spot);
        // The car model view is found by the carProfileAdapter_carModel id, so this layout must
        // hold a view with that id or the setText call below gets null.
        view_CarModel = (TextView)findViewById(R.id.carProfileAdapter_carModel);
        view_plateNumber = (TextView)findViewById(R.id.parking_orderSuccess_plateNumber);
        view_placeName = (TextView)findViewById(R.id.parking_orderSuccess_placeName);
        imageView_BookingCode = (ImageView)findViewById(R.id.parking_orderSuccess_BookingCode_QR);

        // These three views are kept as locals and null-checked before use, so the layout may omit
        // any of them; the views held in fields are used unchecked.
        TextView view_CheckInDate = (TextView)findViewById(R.id.parking_orderSuccess_CheckInDate);
        TextView view_CheckInTime = (TextView)findViewById(R.id.parking_orderSuccess_CheckInTime);
        TextView view_CheckOutTime = (TextView)findViewById(R.id.parking_orderSuccess_CheckOutTime);

        // With no extras every view keeps its layout default and no QR image is made.
        Bundle res = getIntent().getExtras();
        if(res != null)
        {
            String bookingCode = res.getString("BookingCode");
            String plateNumber = res.getString("PlateNumber");
            // Car model is read from shared application state, not from the Intent extras.
            String carModel = ((DataStorage)getApplication()).selectedCarModel;

            view_BookingCode.setText(bookingCode);
            view_plateNumber.setText(plateNumber);
            view_CarModel.setText(carModel);

            String floor_value = ((DataStorage)getApplication()).Parking_SelectedFloor;
            String spot_value = ((DataStorage)getApplication()).Parking_SelectedSpot;
            String placeName = ((DataStorage)getApplication()).Parking_LocationName;

            view_Floor.setText(floor_value);
            view_Spot.setText(spot_value);
            view_placeName.setText(placeName);

            String checkInDate = res.getString("CheckInDate");
            if(view_CheckInDate != null)
                view_CheckInDate.setText(checkInDate);

            if(view_CheckInTime != null)
                view_CheckInTime.setText(res.getString("CheckInTime"));

            if(view_CheckOutTime != null)
                view_CheckOutTime.setText(res.getString("CheckOutTime"));

            // QRGen encodes the booking code text into a 500 by 500 pixel bitmap, which the image
            // view then shows.
            Bitmap bookingCodeImage = QRCode.from(bookingCode).withSize(500,500).bitmap();
            imageView_BookingCode.setImageBitmap(bookingCodeImage);
        }
    }

    /**
     * The public method taking a View is the form Android needs for a click handler named in
     * layout XML.
     */
    public void HandleOkButton(View view)
    {
        Intent newIntent = new Intent(this,Parking_Main.class);
        startActivity(newIntent);
        // Finishing removes this screen from the stack, so pressing back in Parking_Main cannot
        // return to it.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        //To turn off the back button
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // we don't want any interrupt
                break;
        }
        // The home item only breaks out of the switch and falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }
}

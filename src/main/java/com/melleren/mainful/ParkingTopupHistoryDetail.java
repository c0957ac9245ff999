/*
 * Shows one parking top-up history entry using only the extras of the launching Intent, with no
 * network call. onCreate inflates the layout, then GetViews binds the toolbar and text views, then
 * PopulateViews fills them. That order matters because PopulateViews writes into fields that
 * GetViews assigns. Both the toolbar up arrow and the OK button close the screen with finish().
 */
package com.melleren.mainful;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ParkingTopupHistoryDetail extends AppCompatActivity{

    private TextView view_TransactionDetail, view_TopupValue, view_PaymentMethod, view_CardHolderName, view_Issuer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_topup_history_detail);

        GetViews();
        PopulateViews();
    }

//--- UI -------------------------------------------------------------
    private void GetViews(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_parking_topupHistory_detail);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle("VIP Parking");

        view_TopupValue = (TextView)findViewById(R.id.parking_topUpHistory_detail_TopUpValue);
        view_PaymentMethod = (TextView)findViewById(R.id.parking_topupHistory_paymentMethod);
        view_CardHolderName = (TextView)findViewById(R.id.parking_topupHistory_detail_Name);
        view_Issuer = (TextView)findViewById(R.id.parking_topupHistory_detail_issuer);
        view_TransactionDetail = (TextView) findViewById(R.id.parking_topupHistory_TransactionDetail);
    }

    private void PopulateViews(){
        Bundle res = getIntent().getExtras();
        // Without extras no view is written, so every field keeps its layout text.
        if (res != null){
            view_TopupValue.setText(res.getString("topup value"));
            String category = res.getString("category");
            // A physical voucher shows its order number as a voucher code in the name field. Any
            // other category, including a missing one, shows the detailInfo extra. The null check
            // comes first because calling equals on null would throw.
            if (category != null && category.equals("voucher_physical")){
                view_CardHolderName.setText("Voucher Code : " + res.getString("orderNumber"));
            } else {
                view_CardHolderName.setText(res.getString("detailInfo"));
            }
            // res.get accepts an extra of any type, and string concatenation turns it into text. A
            // missing key prints the word null.
            String timeReport = "Transaction completed at : " + res.get("combinedTime");
            view_TransactionDetail.setText(timeReport);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Only the up arrow is handled here; every item still reaches the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Takes a View so it can serve as a click handler; it only closes the screen.
     */
    public void HandleOkButton(View view) {
        finish();
    }
}

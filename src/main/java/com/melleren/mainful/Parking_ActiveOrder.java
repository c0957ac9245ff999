/*
 * Shows the active parking order screen by inflating its layout, without binding views or loading
 * data.
 */
package com.melleren.mainful;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Parking_ActiveOrder extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_active_order);
    }
}

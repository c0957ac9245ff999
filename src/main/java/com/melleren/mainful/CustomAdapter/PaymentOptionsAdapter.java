/*
 * Shows each TopUpVoucher as one row whose price field holds the voucher's Title.
 */
package com.melleren.mainful.CustomAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.TopUpVoucher;
import com.melleren.mainful.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PaymentOptionsAdapter extends BaseAdapter
{
    private Activity context;
    private ArrayList<TopUpVoucher> paymentOptions;
    private DecimalFormat numberFormat;

    public PaymentOptionsAdapter(Activity context, ArrayList<TopUpVoucher> paymentOptions)
    {
        this.context = context;
        this.paymentOptions = paymentOptions;

        numberFormat = (DecimalFormat) NumberFormat.getInstance();
        numberFormat.setDecimalSeparatorAlwaysShown(true);
    }

    @Override
    public int getCount() {
        return paymentOptions.size();
    }

    @Override
    public Object getItem(int position) {
        return paymentOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A position past the end of the list gets an empty placeholder View.
        if(position < paymentOptions.size())
        {
            TopUpVoucher currentVoucher = paymentOptions.get(position);

            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            view = inflater.inflate(R.layout.adapter_topup_options,null, true);

            TextView view_price = (TextView) view.findViewById(R.id.topup_options_price);


            // The price field shows the voucher's Title text, not a formatted number.
            view_price.setText(currentVoucher.Title);


        }else{
            view = new View(context);
        }
        return view;
    }
}

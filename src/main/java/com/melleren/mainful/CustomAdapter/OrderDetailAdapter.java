/*
 * Shows a list of parking orders, one row per ParkingOrder. A Cancel tap is sent back to the
 * owning OrderDetailActivity through HandleCancelClick, together with the row's position. Each row
 * shows the place name, booking code, plate number, check-in date and time, elapsed time and a
 * status. The status text and whether the Cancel controls appear both depend on whether the order
 * is checked in.
 */
package com.melleren.mainful.CustomAdapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melleren.mainful.ObjectData.ParkingOrder;
import com.melleren.mainful.OrderDetailActivity;
import com.melleren.mainful.R;

import java.util.ArrayList;

public class OrderDetailAdapter extends BaseAdapter{
    private OrderDetailActivity context;
    /**
     * Read by position, and the row index passed to the activity refers to this list.
     */
    ArrayList<ParkingOrder> orderDetails;

    public OrderDetailAdapter(OrderDetailActivity context, ArrayList<ParkingOrder> orderDetails){
        this.context = context;
        this.orderDetails = orderDetails;
    }

    @Override
    public int getCount() {
        return orderDetails.size();
    }

    @Override
    public Object getItem(int i) {
        return orderDetails.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the order's own ID, so row IDs follow the orders rather than their positions.
        return orderDetails.get(i).ID;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        View thisView = null;
        final int currentPos = i;
        if(i<orderDetails.size()) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on each call and convertView is ignored, so every listener and
            // visibility below starts from the layout's defaults.
            thisView = inflater.inflate(R.layout.adapter_order_details, null, true);

            TextView view_placeName, view_transactionTime,view_bookingCode, view_timeValue, view_status, view_plateNumber, view_timeLabel;

            RelativeLayout holder_cancel;
            Button button_Cancel, button_CCTv;

            view_placeName = thisView.findViewById(R.id.orderDetailsAdapter_placeName);
            view_transactionTime = thisView.findViewById(R.id.orderDetailsAdapter_transactionTime);
            view_bookingCode = thisView.findViewById(R.id.orderDetailsAdapter_bookingCode);
            view_timeValue = thisView.findViewById(R.id.orderDetailsAdapter_timeValue);
            view_status = thisView.findViewById(R.id.orderDetailsAdapter_statusValue);
            view_plateNumber = thisView.findViewById(R.id.orderDetailsAdapter_plateNumber);

            view_timeLabel = thisView.findViewById(R.id.orderDetailsAdapter_timeLabel);

            holder_cancel = thisView.findViewById(R.id.orderDetailAdapter_cancelHolder);

            button_Cancel = thisView.findViewById(R.id.orderDetailsAdapter_cancelButton);
            button_CCTv = thisView.findViewById(R.id.orderDetailsAdapter_cctvButton);

            // The CCTV button is hidden in every row, whatever the order's state.
            button_CCTv.setVisibility(View.GONE);
            //Apply data
            ParkingOrder currentOrderDetail = orderDetails.get(i);

            view_placeName.setText(currentOrderDetail.PlaceDetailName);
            view_bookingCode.setText(currentOrderDetail.BookingCode);
            view_plateNumber.setText(currentOrderDetail.CarNumber);

            // ElapsedTime is compared as text. The strings "0h 0m" and "null" both count as no
            // elapsed time, so the label and value are hidden instead of displaying them.
            if(!currentOrderDetail.ElapsedTime.equals("0h 0m")
            && !currentOrderDetail.ElapsedTime.equals("null")) {

                view_timeValue.setText(currentOrderDetail.ElapsedTime);
            }else {
                //hide
                view_timeLabel.setVisibility(View.INVISIBLE);
                view_timeValue.setVisibility(View.INVISIBLE);
            }
            // Shown as the check-in date, a comma and a space, then the check-in time.
            String displayedDateTime = currentOrderDetail.CheckInDate+", "+currentOrderDetail.CheckInTime;
            view_transactionTime.setText(displayedDateTime);

            button_Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the row position, not the order ID, to the activity.
                    HandleCancelButtonInput(currentPos);
                }
            });

            String checkInStatus;
            // Checked-in orders lose both the Cancel button and its holder; orders still waiting
            // for arrival keep them.
            if(currentOrderDetail.IsCheckedIn){
                checkInStatus = "Checked-In";
                button_Cancel.setVisibility(View.GONE);
                holder_cancel.setVisibility(View.GONE);
            }else{
                checkInStatus = "Waiting for arrival";
                button_CCTv.setBackgroundColor(ContextCompat.getColor(context,R.color.color_darkGray));
            }
            view_status.setText(checkInStatus);


        }else{
            thisView = new View(context);
        }

        return thisView;
    }

    private void HandleCancelButtonInput(int id){
        context.HandleCancelClick(id);
    }

    private void HandleCCTvButtonInput(int id){
        context.HandleCCTvClick(id);
    }
}

package com.melleren.mainful.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.melleren.mainful.OrderInfoActivity;
import com.melleren.mainful.Parking_Order_Review;

import java.util.Calendar;

/**
 * Dialog for picking a check-in or check-out time. It opens on the current time, in 24-hour
 * form, and hands the picked hour (0 to 23) and minute to the caller that was set; the caller
 * itself keeps track of which end is being edited.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{
    private Parking_Order_Review orderReview;
    private OrderInfoActivity orderInfo;

    public TimePickerFragment()
    {

    }

    public void SetCaller(Parking_Order_Review caller)
    {
        orderReview = caller;
    }

    public void SetCaller(OrderInfoActivity caller)
    {
        orderInfo = caller;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute)
    {
        if (orderReview != null)
        {
            orderReview.ReceiveTime(hour, minute);
        }
        else if (orderInfo != null)
        {
            orderInfo.ReceiveTime(hour, minute);
        }
    }
}

/*
 * Shows a date picker limited to today through a set number of days ahead, and passes the picked
 * date, as yyyy-MM-dd, to the caller activity when that activity is a Parking_Main. Callers set
 * the limit and the activity before showing the dialog. onCreateDialog computes the bounds, and
 * onDateSet formats and delivers the result.
 */
package com.melleren.mainful.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.melleren.mainful.Parking_Main;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePicker_WithLimit extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * The number of days after today that can still be picked; 0 leaves only today.
     */
    private int limit;

    private android.app.Activity callerActivity;

    public DatePicker_WithLimit()
    {

    }

    public void SetLimit(int lim)
    {
        limit = lim;
    }

    public void SetActivity(Activity act)
    {
        callerActivity = act;
    }


    /**
     * A dialog rebuilt after a rotation gets its limit back, and its caller is the new activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("limit", limit);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (savedInstanceState != null)
        {
            // A missing key yields 0, which limits the picker to today.
            limit = savedInstanceState.getInt("limit");
            callerActivity = getActivity();
        }
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        //limit == 0 -> today only, no date changes
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        int temp_month = month + 1;
        String dateString_now = day + "/" + temp_month + "/" + year;
        long startDate_Long;
        long endDate_Long;
        DatePickerDialog dialog;
        try
        {
            // Parsing the formatted date back drops the time of day, giving midnight today as the
            // minimum.
            Date startDate = sdf.parse(dateString_now);

            startDate_Long = startDate.getTime();

            c.setTime(sdf.parse(dateString_now));
            c.add(Calendar.DAY_OF_MONTH, limit);

            Date endDate = c.getTime();

            // Adds 86,340,000 ms (one day less a minute) so the last allowed day stays selectable;
            // for example, limit 2 on the 10th gives a maximum of the 12th at 23:59.
            endDate_Long = endDate.getTime() + (24*60*60*1000 - 60*1000);

            dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            DatePicker datePicker = dialog.getDatePicker();
            datePicker.setMaxDate(endDate_Long);
            datePicker.setMinDate(startDate_Long);
        } catch (ParseException e) {
            e.printStackTrace();
            dialog = null;
        }

        return dialog;


    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Date newDate = new Date(year-1900, monthOfYear, dayOfMonth);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String formattedDate = format.format(newDate);

        // If the caller is null or any other activity, the picked date is dropped.
        if (callerActivity instanceof Parking_Main)
        {
            Parking_Main caller = (Parking_Main) callerActivity;
            caller.SetPickedDateValue(formattedDate);
        }
    }
}

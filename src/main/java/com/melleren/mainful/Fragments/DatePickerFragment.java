/*
 * Shows a date picker for a birth date and hands the chosen day, formatted as yyyy-MM-dd, to a
 * registering or profile-editing activity. Before the dialog is shown, callers set the target with
 * SetCaller and may preset a date with SetDate or keep the current year with DisableReduceDate.
 * onCreateDialog reads those fields to pick the starting date, and onDateSet formats the result
 * and delivers it. SetDatePickerWithLimit builds a separate dialog whose range runs from today to
 * a number of days ahead.
 */
package com.melleren.mainful.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import com.melleren.mainful.RegisterActivity;
import com.melleren.mainful.SettingsActivity_EditProfile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog for picking a birth date. The picked date goes only to the edit-profile or register
 * caller that was set, or else to such an activity showing it; receiver and caller_fragment are
 * stored but never read here.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private SettingsActivity_EditProfile callerActivity;
    private Fragment caller_fragment;
    private RegisterActivity registerActivity;

    public Activity genericCaller;
    private int receiver;
    /**
     * -1 means not set; the preset date is used only when all three values differ from -1.
     */
    private int data_day = -1, data_month = -1, data_year = -1;

    /**
     * When true, the picker opens 17 years before the current year unless a date was preset.
     */
    private boolean reduceDate = true;

    public DatePickerFragment()
    {

    }

    public void SetDate(int day, int month, int year)
    {
        this.data_day = day;
        // The month is expected 1-based and stored 0-based to match Calendar and DatePicker; for
        // example SetDate(5, 1, 2000) stores month 0 (January).
        this.data_month = month-1;
        this.data_year = year;
    }

    public void DisableReduceDate()
    {
        reduceDate = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Calendar c = Calendar.getInstance();
        int year;
        if (reduceDate)
        {
            // If the current year is Y, the picker opens at Y-17 on today's month and day.
            year = c.get(Calendar.YEAR)-17;
        }
        else
        {
            year = c.get(Calendar.YEAR);
        }

        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        if (data_day != -1 && data_month != -1 && data_year != -1)
        {
            day = data_day;
            month = data_month;
            year = data_year;
        }

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        // The Date(int, int, int) constructor takes years since 1900 and a 0-based month, which is
        // the month form DatePicker reports.
        Date newDate = new Date(year-1900, month, day);
        // Locale.US keeps the digits ASCII whatever the device locale is.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String formattedDate = format.format(newDate);

        // If both callers are set, the edit-profile one wins. If neither is set (a fragment the
        // system recreated, as on a rotation), the activity it is shown in gets the date.
        if (callerActivity != null)
        {
            callerActivity.SetBirthDate(formattedDate);
        }
        else if (registerActivity != null)
        {
            registerActivity.SetBirthDate(formattedDate, newDate);
        }
        else if (getActivity() instanceof SettingsActivity_EditProfile)
        {
            ((SettingsActivity_EditProfile) getActivity()).SetBirthDate(formattedDate);
        }
        else if (getActivity() instanceof RegisterActivity)
        {
            ((RegisterActivity) getActivity()).SetBirthDate(formattedDate, newDate);
        }
    }

    public Dialog SetDatePickerWithLimit(int limit)
    {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);



        //limit == 0 -> today only, no date changes
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // Calendar months are 0-based, but the string is parsed as dd/MM, so 1 is added.
        int temp_month = month + 1;
        String dateString_now = day + "/" + temp_month + "/" + year;
        long startDate_Long;
        long endDate_Long;
        DatePickerDialog dialog;
        try
        {
            // Formatting today and parsing it back drops the time of day, so the minimum is
            // midnight today in the default time zone.
            Date startDate = sdf.parse(dateString_now);

            startDate_Long = startDate.getTime();

            c.setTime(sdf.parse(dateString_now));
            c.add(Calendar.DAY_OF_MONTH, limit);

            // The maximum is midnight exactly limit days later; for example, limit 3 on the 10th
            // allows the 10th up to the 13th at 00:00.
            endDate_Long = c.getTimeInMillis();

            dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            DatePicker datePicker = dialog.getDatePicker();
            datePicker.setMaxDate(endDate_Long);
            datePicker.setMinDate(startDate_Long);
        } catch (ParseException e) {
            e.printStackTrace();
            dialog = null;
        }

        // The dialog is returned to the caller rather than built through onCreateDialog, and it is
        // null if parsing failed.
        return dialog;


    }

    public void SetReceiver(int receiver)
    {
        this.receiver = receiver;
    }

    public void SetCaller(SettingsActivity_EditProfile caller)
    {
        callerActivity = caller;
    }

    public void SetCaller(RegisterActivity regis)
    {
        registerActivity = regis;
    }

    public void SetFragmentCaller(Fragment fragment)
    {
        caller_fragment = fragment;
    }

}

/*
 * Counts whole days between dates parsed from strings, and tests order or expiry against a
 * reference instant. The reference "now" is captured once in the constructor, so a reused instance
 * keeps comparing against its creation time. The methods that take query strings keep only the
 * text before "T" and try "dd/MM/yyyy" first, then a dashed year-month-day pattern. If both
 * patterns fail, the date stays at the moment of parsing, so the input behaves as if it were now.
 */
package com.melleren.mainful.CustomUtilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateComparator {
    /**
     * Read by CountDaysElapsed(String) and IsExpired; the two-argument methods compare against the
     * last-login date instead.
     */
    private Date currentDate;

    public DateComparator() {
        currentDate = new Date();
    }

    public int CountDaysElapsed(String anotherDate) {
        // Splitting on "T" drops a time-of-day suffix, so only the date portion is parsed and the
        // result falls at local midnight.
        String [] splittedDate = anotherDate.split("T");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date givenDate = new Date();
        try
        {
            givenDate = dateFormat.parse(splittedDate[0]);
        }
        catch (ParseException e)
        {
            // Fall back to the dashed date format
            dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
            try
            {
                givenDate = dateFormat.parse(splittedDate[0]);
            }
            catch (ParseException e2)
            {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

        long msDiff = currentDate.getTime() - givenDate.getTime();
        // Integer division truncates toward zero, so 47 hours gives 1 day and a future date gives
        // zero or a negative count. The divisor 86,400,000 fits in an int.
        return (int)(msDiff/(1000*60*60*24));
    }

    /**
     * Measures days from the query date up to lastLoginDate, which is parsed as yyyy-MM-dd and
     * falls back to now if parsing fails.
     */
    public int CountDaysElapsed(String anotherDate, String lastLoginDate) {
        SimpleDateFormat loginDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date lastLogin = new Date();
        try
        {
            lastLogin = loginDateFormat.parse(lastLoginDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }


        String [] splittedDate = anotherDate.split("T");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date givenDate = new Date();
        try
        {
            givenDate = dateFormat.parse(splittedDate[0]);
        }
        catch (ParseException e)
        {
            // Fall back to the dashed date format
            dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
            try
            {
                givenDate = dateFormat.parse(splittedDate[0]);
            }
            catch (ParseException e2)
            {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

        long msDiff = (lastLogin.getTime() - givenDate.getTime());
        // Rounding instead of truncating absorbs a one-hour daylight-saving shift: 23 hours gives
        // 0.958, which rounds to 1, and 36 hours gives 1.5, which rounds to 2.
        return (int)Math.round(msDiff/(1000.0*60*60*24));
    }

    public boolean IsDateNewer(String queryDate, String lastLoginDate) {
        SimpleDateFormat loginDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date lastLogin = new Date();
        try
        {
            lastLogin = loginDateFormat.parse(lastLoginDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        String [] splittedDate = queryDate.split("T");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date givenDate = new Date();
        try
        {
            givenDate = dateFormat.parse(splittedDate[0]);
        }
        catch (ParseException e)
        {
            // Fall back to the dashed date format
            dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
            try
            {
                givenDate = dateFormat.parse(splittedDate[0]);
            }
            catch (ParseException e2)
            {
                e2.printStackTrace();
            }
            e.printStackTrace();
        }

        // Strictly after, so the same calendar day parses to an equal midnight and returns false.
        return givenDate.after(lastLogin);

    }

    /**
     * "MMM" month abbreviations follow the device's default locale. The result is true only when
     * the creation time is past midnight at the start of endDate, so the end day counts as expired
     * for most of that day. Unparseable input returns false.
     */
    public boolean IsExpired(String endDate){

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
            Date expiredDate = dateFormat.parse(endDate);
            if (this.currentDate.after(expiredDate)){
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }
}

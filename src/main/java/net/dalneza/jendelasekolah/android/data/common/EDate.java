/*
 * Holds a date-time as separate numeric fields and converts between it, java.util.Date and text.
 * parseDate reads a string with SimpleDateFormat and passes the Date to toEDate, which splits it
 * with a Calendar in the default time zone. The to*String methods rebuild text from the fields,
 * with toTextLong adding day and month names from DateUtil. The fields are public and unchecked,
 * so values set by hand are formatted exactly as given.
 */
package net.dalneza.jendelasekolah.android.data.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;

public class EDate
{
    /**
     * The default pattern has the same layout that toDateTimeString writes, so that output can be
     * parsed back.
     */
    public static EDate parseDate(String stringDate) throws ParseException
    {
        return parseDate(stringDate, "yyyy-MM-dd HH:mm:ss");
    }

    public static EDate parseDate(String stringDate, String stringFormat) throws ParseException
    {
        // Every "T" becomes a space, so an ISO-style "yyyy-MM-ddTHH:mm:ss" string fits the default
        // pattern; a custom pattern therefore cannot rely on a literal T.
        stringDate = stringDate.replace("T", " ");

        // Uses the default locale and time zone, the same zone Calendar.getInstance uses in
        // toEDate, so the fields come back as written; lenient parsing rolls out-of-range values
        // over instead of failing.
        SimpleDateFormat format = new SimpleDateFormat(stringFormat);

        return EDate.toEDate(format.parse(stringDate));
    }

    public static EDate toEDate(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        // Calendar months count from 0, so adding 1 gives 1 for January through 12 for December.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // Calendar numbering: 1 for Sunday through 7 for Saturday.
        int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

        return new EDate(year, month, day, hour, minute, second, dayofweek);
    }

    public int Year = 0;
    public int Month = 0;
    public int Day = 0;
    public int Hour = 0;
    public int Minute = 0;
    public int Second = 0;
    public int DayOfWeek = 0;

    /**
     * Stores the values without any range check.
     */
    public EDate(int year, int month, int day, int hour, int minute, int second, int dayofweek)
    {
        Year = year;
        Month = month;
        Day = day;
        Hour = hour;
        Minute = minute;
        Second = second;
        DayOfWeek = dayofweek;
    }

    public String toDateTimeString()
    {
        String mo = StringUtil.padLeft(Month, '0', 2);
        String da = StringUtil.padLeft(Day, '0', 2);
        String ho = StringUtil.padLeft(Hour, '0', 2);
        String mi = StringUtil.padLeft(Minute, '0', 2);
        String se = StringUtil.padLeft(Second, '0', 2);

        // Year goes through %d unpadded, so a year below 1000 prints with fewer than four digits.
        String text = String.format("%d-%s-%s %s:%s:%s", Year, mo, da, ho, mi, se);

        return text;
    }

    public String toTextLong()
    {
        // Layout: day name and a comma, then day, month name and year, then the time, separated by
        // spaces.
        String text = DateUtil.InaDayName(DayOfWeek) + ", ";
        text += StringUtil.padLeft(Day, '0', 2) + " ";
        text += DateUtil.InaMonthName(Month) + " ";
        text += Year + " ";
        text += StringUtil.padLeft(Hour, '0', 2) + ":";
        text += StringUtil.padLeft(Minute, '0', 2) + ":";
        text += StringUtil.padLeft(Second, '0', 2);

        return text;
    }

    public String toDateString()
    {
        String text = "";

        String mo = StringUtil.padLeft(Month, '0', 2);
        String da = StringUtil.padLeft(Day, '0', 2);

        text = String.format("%d-%s-%s", Year, mo, da);

        return text;
    }

    public String toTimeString()
    {
        String ho = StringUtil.padLeft(Hour, '0', 2);
        String mi = StringUtil.padLeft(Minute, '0', 2);
        String se = StringUtil.padLeft(Second, '0', 2);

        String text = String.format("%s:%s:%s", ho, mi, se);

        return text;
    }
}

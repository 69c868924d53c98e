/*
 * Date and time helpers for calendar arithmetic, Indonesian day and month names, and conversions
 * between several text formats. DateToMinute turns a date into a single minute count built from
 * GetMaxDay and DaysInYear, and CompareDateTime orders two Dates by that count. The formatting
 * helpers parse the "yyyy-MM-dd HH:mm:ss" pattern and return the input or an empty string when
 * parsing fails, rather than throwing.
 */
package net.dalneza.jendelasekolah.android.util.func;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.dalneza.jendelasekolah.android.data.common.EDate;

public class DateUtil {
    /**
     * Month is 1-based. Any month outside 1 to 12 falls to the default and yields 30, and February
     * is 29 whenever the year divides by 4.
     */
    public static int GetMaxDay(int year, int month) {
        int result;

        switch (month)
        {
            case 1:
                result = 31;
                break;
            case 2:
                if (year % 4 == 0)
                    result = 29;
                else
                    result = 28;
                break;
            case 3:
                result = 31;
                break;
            case 4:
                result = 30;
                break;
            case 5:
                result = 31;
                break;
            case 6:
                result = 30;
                break;
            case 7:
                result = 31;
                break;
            case 8:
                result = 31;
                break;
            case 9:
                result = 30;
                break;
            case 10:
                result = 31;
                break;
            case 11:
                result = 30;
                break;
            case 12:
                result = 31;
                break;
            default:
                result = 30;
                break;
        }

        return result;
    }

    public static int DaysInMonth(int year, int month) {
        return GetMaxDay(year, month);
    }

    public static int DaysInYear(int year) {
        int result;

        result = ((year / 4) * 366) + (((year - (year / 4)) * 365));

        return result;
    }

    /**
     * Adds minutes of the day, the day of the month, each full month before m, and a year term
     * from DaysInYear, all scaled to minutes.
     */
    public static long DateToMinute(int y, int m, int d, int h, int n) {
        long result;
        int i;

        result = n + h*60 + d*24*60;
        for (i = 1; i < m; i++)
            result += DaysInMonth(y, i)*24*60;

        result += DaysInYear(y)*24*60;

        return result;
    }

    public static long DateToMinute(Date dt) {
        Calendar c = Calendar.getInstance();
        c.setTime(dt);

        // Calendar.MONTH is zero-based, so it is incremented to match the 1-based month the other
        // overload expects.
        return DateToMinute(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public static long DateToMinute(EDate dd) {
        return DateToMinute(dd.Year, dd.Month, dd.Day, dd.Hour, dd.Minute);
    }

    /**
     * Compares at minute resolution, so two Dates in the same minute count as equal.
     */
    public static int CompareDateTime(Date dt1, Date dt2) {
        long l1 = DateToMinute(dt1);
        long l2 = DateToMinute(dt2);

        if (l1 == l2)
            return 0;
        else if (l1 < l2)
            return -1;
        else
            return +1;
    }

    /**
     * The numbering matches Calendar.DAY_OF_WEEK, where 1 is Sunday. Any value other than 1 to 6
     * gives "Sabtu".
     */
    public static String InaDayName(int day) {
        String result;
        switch (day) {
            case 1: result = "Minggu"; break;
            case 2: result = "Senin"; break;
            case 3: result = "Selasa"; break;
            case 4: result = "Rabu"; break;
            case 5: result = "Kamis"; break;
            case 6: result = "Jum'at"; break;
            default: result = "Sabtu";  break;
        }

        return result;
    }

    /**
     * Any month other than 1 to 11 gives "Desember".
     */
    public static String InaMonthName(int month) {
        String result;

        switch (month) {
            case 1: result = "Januari"; break;
            case 2: result = "Februari"; break;
            case 3: result = "Maret"; break;
            case 4: result = "April"; break;
            case 5: result = "Mei"; break;
            case 6: result = "Juni"; break;
            case 7: result = "Juli"; break;
            case 8: result = "Agustus";  break;
            case 9: result = "September";  break;
            case 10: result = "Oktober";  break;
            case 11: result = "Nopember";  break;
            default: result = "Desember";  break;
        }

        return result;
    }

    public static String InaShortMonthName(int month) {
        String result;

        switch (month) {
            case 1: result = "Jan"; break;
            case 2: result = "Feb"; break;
            case 3: result = "Mar"; break;
            case 4: result = "Apr"; break;
            case 5: result = "Mei"; break;
            case 6: result = "Jun"; break;
            case 7: result = "Jul"; break;
            case 8: result = "Agt";  break;
            case 9: result = "Sep";  break;
            case 10: result = "Okt";  break;
            case 11: result = "Nop";  break;
            default: result = "Des";  break;
        }

        return result;
    }

    /**
     * Integer.parseInt throws NumberFormatException for non-numeric text, and that exception is
     * not caught here.
     */
    public static String InaMonthName(String month) {
        return InaMonthName(Integer.parseInt(month));
    }

    public static String currentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static Date dateStringToDate(String dateString, String dateFormat) throws ParseException {
        SimpleDateFormat dateFmt = new SimpleDateFormat(dateFormat);

        return dateFmt.parse(dateString);
    }

    /**
     * Returns the input unchanged if parsing fails. The output month names follow the default
     * locale of SimpleDateFormat.
     */
    public static String dateStringToInaFormat(String value, String dateTimeFormat) throws ParseException {
        String result = value;

        try {
            Date date = dateStringToDate(value, dateTimeFormat);
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd MMMM yyyy HH:mm");
            result = dateFmt.format(date);
        }
        catch (Exception e) { }

        return result;
    }

    public static EDate Now() {
        EDate result;

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());

        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1; // Note: zero based!
        int d = c.get(Calendar.DAY_OF_MONTH);

        int h = c.get(Calendar.HOUR_OF_DAY);
        int n = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);
        int day = c.get(Calendar.DAY_OF_WEEK);

        result = new EDate(y, m, d, h, n, s, day);

        return result;
    }

    /**
     * Drops the seconds part by cutting at the second colon, so "08:30:15" becomes "08:30". Text
     * with fewer than two colons is returned as is.
     */
    public static String onlyHourMinute(String time) {
        String result = "";
        int p, p2;

        if (!time.contains(":"))
            return time;

        p = time.indexOf(":");
        p2 = time.indexOf(":", p + 1);
        if (p2 < 0)
            return time;

        result = time.substring(0, p2);

        return result;
    }

    /**
     * Takes the third and fourth characters of the year, so the year must have at least four
     * digits. For example, (2024, 11, 17) gives "17 Nop 24".
     */
    public static String onlyDateMonth(int year, int month, int day) {
        String dd, mm, yy;

        yy = String.valueOf(year).substring(2, 4);
        mm = InaShortMonthName(month);
        dd = StringUtil.padLeft(day, '0', 2);

        return dd + " " + mm + " " + yy;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns an empty string on parse failure. For example,
     * "2024-03-15 10:00:00" gives "15 Mar".
     */
    public static String onlyDateMonth(String datetime) {
        String result = "";

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            if (day.length() == 1)
                day = "0" + day;
            return day + " " + DateUtil.InaShortMonthName(c.get(Calendar.MONTH)+1);
        }
        catch (Exception e) {
            result = "";
        }

        return result;
    }

    public static String MySqlDateFormat(int year, int month, int day) {
        String dd, mm, yy;

        yy = String.valueOf(year);
        mm = StringUtil.padLeft(month, '0', 2);
        dd = StringUtil.padLeft(day, '0', 2);

        return yy + "-" + mm + "-" + dd;
    }

    /**
     * Describes how long ago the datetime was. Years are tested before months, so 400 days gives
     * "1 tahun", 45 days gives "1 bulan" and 10 days gives "1 minggu". Parse failure gives an
     * empty string.
     */
    public static String timeToText(String datetime) {
        String result = "";

        try {
            Date dtNow = new Date();
            Date dtRef = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);

            long diff = dtNow.getTime() - dtRef.getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            result = (seconds < 60) ? seconds + " detik " :
                     (minutes < 60) ? minutes + " menit " :
                     (hours < 24) ? hours + " jam " :
                     (days < 7) ? days + " hari " : (days > 360) ? String.valueOf(days/360) + " tahun " :
                     (days > 30) ? String.valueOf(days/30) + " bulan " : String.valueOf(days/7) + " minggu ";
        }
        catch (Exception e) {
            result = "";
        }

        // Trimming removes the trailing space that each branch appends.
        return result.trim();
    }

    /**
     * For example, 125 gives "2 jam 5 menit", and 45 gives "45 menit".
     */
    public static String toHourMinute(int minute) {
        String result;
        int h = minute / 60;
        int n = minute % 60;

        if (h > 0)
            result = String.valueOf(h) + " jam " + String.valueOf(n) + " menit";
        else
            result = String.valueOf(n) + " menit";

        return result;
    }
}

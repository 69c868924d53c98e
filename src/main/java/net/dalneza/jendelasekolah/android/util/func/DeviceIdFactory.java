/*
 * Builds an identifier string from the current date and time plus 15 random digits, and compacts
 * it by re-encoding 9-digit chunks in base 36. With 12 time digits and 15 random digits the raw
 * string has 27 characters, which split into three 9-digit chunks.
 */
package net.dalneza.jendelasekolah.android.util.func;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DeviceIdFactory {
    public static String generate() {
        String result = "";

        Object[] args1 = new Object[1];
        Object[] args2 = new Object[1];
        Object[] args3 = new Object[1];
        Object[] args4 = new Object[1];
        Object[] args5 = new Object[1];
        Object[] args6 = new Object[1];

        Calendar c = Calendar.getInstance();

        args1[0] = Integer.valueOf(String.valueOf(c.get(Calendar.YEAR)).substring(2, 4));
        String ss1 = String.format("%02d", args1);

        args2[0] = c.get(Calendar.MONTH) + 1;
        String ss2 = String.format("%02d", args2);

        args3[0] = c.get(Calendar.DAY_OF_MONTH);
        String ss3 = String.format("%02d", args3);

        // Calendar.HOUR is the 12-hour clock field, so morning and afternoon hours give the same
        // two digits.
        args4[0] = c.get(Calendar.HOUR);
        String ss4 = String.format("%02d", args4);

        args5[0] = c.get(Calendar.MINUTE);
        String ss5 = String.format("%02d", args5);

        args6[0] = c.get(Calendar.SECOND);
        String ss6 = String.format("%02d", args6);

        result = ss1 + ss2 + ss3 + ss4 + ss5 + ss6 + StringUtil.randomNumeric(15);

        List<String> ls = new ArrayList<>();

        if (result.length() < 9)
            ls.add(result);
        else {
            // Takes 9-digit chunks while more than 10 characters remain. Nine digits always fit in
            // an int, since 999,999,999 is below Integer.MAX_VALUE.
            do {
                ls.add(result.substring(0, 9));
                result = result.substring(9);
            }
            while (result.length() > 10);

            if (result.length() > 0)
                ls.add(result);
        }

        result = "";
        for (int i = 0; i < ls.size(); i++) {
            // parseInt drops leading zeros in a chunk, and the base-36 text has no fixed width, so
            // the chunk boundaries cannot be recovered from the result.
            int d = Integer.parseInt(ls.get(i));
            String ss = Integer.toString(d, 36);
            result += ss;
        }

        return result;
    }
}

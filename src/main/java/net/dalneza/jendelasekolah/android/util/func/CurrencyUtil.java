/*
 * Converts between plain digit strings and Rupiah display text. NumberToRupiah groups digits with
 * dots and shows negatives in parentheses, for example "-1234567" becomes "(Rp 1.234.567)".
 * RupiahToNumber reverses that by keeping only the digits and turning surrounding parentheses back
 * into a leading minus.
 */
package net.dalneza.jendelasekolah.android.util.func;

public class CurrencyUtil {
    /**
     * Strips leading zeros from strings longer than one character. For example, "007" becomes "7",
     * and "000" becomes "0" rather than empty.
     */
    private static String RemoveLeadingZero(String value) {
        String result;

        if (value.length() > 1) {
            while (value.length() > 0 && value.charAt(0) == '0')
                value = value.substring(1);

            if (value.length() == 0)
                value = "0";
        }

        result = value;

        return result;
    }

    /**
     * Returns true only when every character is an ASCII digit. An empty string counts as a number
     * because the loop never runs.
     */
    private static boolean IsNumber(String value) {
        boolean result;
        int i;
        char c;

        result = true;
        for (i = 0; (result) && (i < value.length()) ; i++) {
            c = value.charAt(i);
            if ((c < '0') || (c > '9'))
                result = false;
            else
                result = true;
        }

        return result;
    }

    public static String NumberToRupiah(String value) {
        String result;
        String original = value;
        boolean pos;
        int i, n, s;

        // The empty check runs before trim, so it only catches the exact empty string.
        if (value.equals(""))
            return "Rp 0";

        value = value.trim();
        if (value.charAt(0) == '-') {
            pos = false;
            value = value.substring(1).trim();
        }
        else
            pos = true;

        value = RemoveLeadingZero(value);
        // Input that is not purely digits after sign and zero stripping is returned unchanged,
        // including its original spacing and sign.
        if (!IsNumber(value))
            return original;

        result = "";
        if (value.length() < 4)
            result = "Rp " + value;
        else {
            n = 0;
            s = value.length()-1;
            // Builds the result from the right, inserting a dot after each third digit unless it
            // is the leftmost. For "1234567", dots go before "567" and before "234", giving
            // "1.234.567".
            for (i = s; i >= 0; i--) {
                result = value.charAt(i) + result;
                n++;
                if ((n == 3) && (i > 0)) {
                    result = "." + result;
                    n = 0;
                }
            }

            result = "Rp " + result;
        }

        if (!pos)
            result = "(" + result + ")";

        return result;
    }

    /**
     * Keeps digits and ignores the characters R, r, P, p, space, dot and parentheses. For example,
     * "(Rp 1.234)" becomes "-1234" and "" becomes "".
     */
    public static String RupiahToNumber(String text) {
        String result, number;
        char c;
        boolean ok, pos;
        int i;

        result = text.trim();
        number = "";

        if (result.length() > 0) {
            if (result.charAt(0) == '(') {
                result = result.substring(1).trim();
                pos = false;
            }
            else
                pos = true;

            ok = true;
            // Any other character stops the scan, and the method then returns the trimmed text
            // with its leading parenthesis removed instead of a number.
            for (i = 0; (ok) && (i < result.length()); i++) {
                c = result.charAt(i);
                if ((c >= '0') && (c <= '9'))
                    number = number + c;
                else if ((c == 'R') || (c == 'r') || (c == 'P') || (c == 'p') || (c == ' ') || (c == '.') || (c == '(') || (c== ')'))
                    ok = true;
                else
                    ok = false;
            }
        }
        else {
            pos = true;
            ok = true;
        }

        if (ok) {
            if (pos)
                result = number;
            else
                result = "-" + number;
        }

        return result;
    }
}

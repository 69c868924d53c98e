/*
 * Checks a string one character at a time and stops at the first character that is not allowed.
 * IsNumeric accepts only digits, comma, minus and dot; IsInteger accepts only digits and minus.
 * Position and count are not checked, so "1-2.3,4" passes IsNumeric. Empty or all-blank input
 * returns true from both once trimmed.
 */
package net.dalneza.jendelasekolah.android.util.func;

public class Validator
{
    public static boolean IsNumeric(String strNum)
    {
        String str = strNum.trim();
        char c;

        boolean isNum = true;
        int i = 0;
        while ((i < str.length()) && (isNum == true))
        {
            c = str.charAt(i);
            isNum = ((c >= '0') && (c <= '9')) || (c == ',') || (c == '-') || (c == '.');
            i++;
        }

        return isNum;
    }

    public static boolean IsInteger(String strNum)
    {
        String str = strNum.trim();
        char c;

        boolean isNum = true;
        int i = 0;
        while ((i < str.length()) && (isNum == true))
        {
            c = str.charAt(i);
            isNum = ((c >= '0') && (c <= '9')) || (c == '-');
            i++;
        }

        return isNum;
    }
}

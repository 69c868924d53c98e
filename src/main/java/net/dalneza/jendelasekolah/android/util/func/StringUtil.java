/*
 * Assorted string helpers: padding through format field widths, truncation at a word boundary,
 * reflective dumps of an object's fields, random character strings, capitalising each word, and
 * newline-to-HTML conversion. Both random-string methods draw from one shared Random instance.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.lang.reflect.Field;
import java.util.Random;

public class StringUtil
{
    private static Random _random = new Random();

    public static String padRight(String s, char pad, int n)
    {
        // "%1$-ns" left-justifies s in a field n wide, and then every space becomes pad, including
        // spaces that were already inside s. For example, padRight("ab", '.', 5) gives "ab...".
        // Strings longer than n come back whole.
        String format = String.format("%1$-" + n + "s", s);
        return format.replace(' ', pad);
    }

    public static String padLeft(String s, char pad, int n)
    {
        // Right-justifies the text, so padLeft(7, '0', 3) gives "007". Spaces already inside s are
        // replaced by pad here too.
        String format = String.format("%1$" + n + "s", s);
        return format.replace(' ', pad);
    }

    public static String padRight(int s, char pad, int n)
    {
        return padRight(String.valueOf(s), pad, n);
    }

    public static String padLeft(int s, char pad, int n)
    {
        return padLeft(String.valueOf(s), pad, n);
    }

    /**
     * Cuts at the first space at or after index len, so the kept text is at least len characters
     * long. For example, "hello big world" with len 7 finds the space at 9 and gives "hello big
     * ..". With no later space, the whole trimmed text is returned.
     */
    public static String trimToSpace(String text, int len)
    {
        String t = text.trim();
        if (t.length() <= len)
            return t;

        int ix = t.indexOf(" ", len);
        if (ix < 0)
            return t;

        t = t.substring(0, ix);

        return t + " ..";
    }

    /**
     * Reflection lists only fields declared by the object's own class, as "name: value" lines
     * after the class name. Inherited fields are not listed. If a value cannot be read, its line
     * keeps the name and ": " but shows no value.
     */
    public static String getProperties(Object obj)
    {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(obj.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = obj.getClass().getDeclaredFields();

        //print field names paired with their values
        for (Field field : fields)
        {
            result.append("  ");
            try
            {
                result.append(field.getName());
                result.append(": ");
                //requires access to private field:
                field.setAccessible(true);
                result.append(field.get(obj));
            }
            catch (IllegalAccessException ex)
            {
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }

    /**
     * Each character is drawn independently from 36 choices, the digits and lowercase letters. A
     * len of 0 or less gives an empty string.
     */
    public static String randomAlfaNumeric(int len)
    {
        String alfaNumDefault = "0123456789abcdefghijklmnopqrstuvwxyz";
        String alfaNum = "";
        for (int i = 0; i < len; i++)
        {
            int j = _random.nextInt(alfaNumDefault.length());
            alfaNum += alfaNumDefault.substring(j, j + 1);
        }

        return alfaNum;
    }

    /**
     * Same method as randomAlfaNumeric, but with digits only, so the result can start with zeros.
     */
    public static String randomNumeric(int len)
    {
        String numDefault = "0123456789";
        String num = "";
        for (int i = 0; i < len; i++)
        {
            int j = _random.nextInt(numDefault.length());
            num += numDefault.substring(j, j + 1);
        }

        return num;
    }

    /**
     * Lowercases and trims the text, splits it on runs of whitespace, capitalises each word's
     * first letter and rejoins the words with single spaces; for example, "  hELLO   world " gives
     * "Hello World". An empty or blank input splits into one empty word, and substring(0, 1)
     * throws on that word.
     */
    public static String toFirstLetterCase(String s)
    {
        String text = s.toLowerCase().trim();
        String[] words = text.split("\\s+");
        String cText = "";
        for (int i = 0; i < words.length; i++)
        {
            String firstL = words[i].substring(0, 1).toUpperCase();
            String others = words[i].substring(1);

            if (!cText.equals(""))
                cText += " ";

            cText = cText + firstL + others;
        }

        return cText;
    }

    public static String changeCrToBr(String s)
    {
        return s.replace("\n", "<br>");
    }

    /**
     * Legacy mode puts blank lines between block elements. HTML parsing collapses plain newlines,
     * which is why changeCrToBr turns them into <br> first.
     */
    public static Spanned prepareHtml(String text)
    {
        return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}

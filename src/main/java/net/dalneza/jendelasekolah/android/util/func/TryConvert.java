package net.dalneza.jendelasekolah.android.util.func;

public class TryConvert
{
    /**
     * Gives def for null and for any text that does not parse as an int (blank, "-", too large).
     */
    public static int toInt(String s, int def)
    {
        if (s == null)
            return def;

        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }
}

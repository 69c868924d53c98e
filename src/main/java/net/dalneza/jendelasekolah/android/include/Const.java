/*
 * Collects fixed UI colours, an HTTP header name, timing and image settings, and build-number
 * thresholds as static fields. The last five fields are not final and can be changed at runtime.
 */
package net.dalneza.jendelasekolah.android.include;

public class Const {

    /**
     * Colours are #RRGGBB hex strings. In each Light/Dark pair, the Light value is the paler shade
     * of the same hue.
     */
    public final static String White = "#FFFFFF";
    public final static String AltColorWhite = "#ffffff";
    public final static String AltColorBlueLight = "#eaf6ff";
    public final static String AltColorBlueDark = "#d9eeff";
    public final static String AltColorMagentaLight = "#fef8ff";
    public final static String AltColorMagentaDark = "#fcefff";
    public final static String AltColorBeigeLight = "#f5f5dc";
    public final static String AltColorBeigeDark = "#eaeac1";
    public final static String AltColorGreyLight = "#efefef";
    public final static String AltColorGreyDark = "#eaeaea";

    /**
     * The standard HTTP response header through which a server sets cookies.
     */
    public final static String CookieHeader = "Set-Cookie";

    public static final int StartYear = 2012;
    /**
     * 15000 milliseconds is 15 seconds.
     */
    public static final int AutoFetchSchoolStatTime = 15000; //time is in milisecond

    public static int Receipt_Image_Height = 900;
    public static int Receipt_Image_Quality = 50;

    // app min version information
    public static int AppVer11_BuildNum = 3220;
    public static int AppVer15_BuildNum = 3230;
    public static int AppVer20_BuildNum = 3245;
}

/*
 * Alternative error texts with the same trailing "/errorId/" marker as Msg. customErr here builds
 * exactly the same string as Msg.customErr.
 */
package net.dalneza.jendelasekolah.android.util.func;

public class MsgBox
{
    public static String appErr(String errorId)
    {
        return "Ada kekeliruan :( /" + errorId + "/";
    }

    public static String connJsErr(String errorId)
    {
        return "Ada kendala koneksi. Coba beberapa saat lagi atau hubungi manajemen sekolah /" + errorId + "/";
    }

    public static String customErr(String text, String errorId)
    {
        return text + " /" + errorId + "/";
    }
}

package net.dalneza.jendelasekolah.android.util.tools;

import android.content.ClipData;
import android.content.Context;

public class ClipboardManager
{
    /**
     * Puts the text on the system clipboard. Callers ignore any failure.
     */
    public static void setClipboard(Context ctx, String text)
    {
        android.content.ClipboardManager cm =
                (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}

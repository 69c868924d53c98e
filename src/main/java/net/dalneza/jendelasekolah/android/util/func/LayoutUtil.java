/*
 * Builds LinearLayout.LayoutParams with margins, and optionally gravity, in one call. MP and WC
 * are short aliases for the platform's match-parent and wrap-content size constants.
 */
package net.dalneza.jendelasekolah.android.util.func;

import android.widget.LinearLayout;

public class LayoutUtil
{
    public static int MP = LinearLayout.LayoutParams.MATCH_PARENT;
    public static int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Wraps content in both directions with a 5-pixel margin on every side. Each call returns a
     * new object, so a caller may change it without affecting other views.
     */
    public static LinearLayout.LayoutParams dLP()
    {
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(5, 5, 5, 5);

        return dlp;
    }

    /**
     * Width and height accept pixel sizes or MP/WC. Margins are pixels, given in left, top, right,
     * bottom order.
     */
    public static LinearLayout.LayoutParams cLP(int width, int height, int margin_lft, int margin_top, int margin_rgt, int margin_btm)
    {
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(width, height);
        clp.setMargins(margin_lft, margin_top, margin_rgt, margin_btm);

        return clp;
    }

    /**
     * Same as the six-argument overload, plus the gravity of this child inside its LinearLayout
     * parent.
     */
    public static LinearLayout.LayoutParams cLP(int width, int height, int margin_lft, int margin_top, int margin_rgt, int margin_btm, int gravity)
    {
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(width, height);
        clp.setMargins(margin_lft, margin_top, margin_rgt, margin_btm);
        clp.gravity = gravity;

        return clp;
    }
}

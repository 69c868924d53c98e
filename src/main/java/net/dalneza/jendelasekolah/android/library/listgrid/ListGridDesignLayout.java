/*
 * Builds the view tree for one list or grid item from a configurable set of cell styles. Callers
 * set the flags and style fields, add styles to the button, image-view and sub-text collections,
 * then call createLayout for each item view needed. createLayout reads that shared configuration
 * and returns a ListGridViewLayout holding the root LinearLayout and references to every view it
 * created. It takes only the Context from the passed ViewGroup and never adds the new views to it.
 * Sub-text cells are laid out in sorted (row, column) order, one horizontal line per distinct row.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class ListGridDesignLayout {
    /**
     * When true, createLayout puts a 120 px wide ImageView column to the left of the text column.
     */
    public Boolean IsUsingImage;
    public Boolean IsUsingCheckBox;
    /**
     * When true, a background that parses to white, or fails to parse, is left unset instead of
     * being painted white.
     */
    public Boolean IsUsingAlternateColor;

    /**
     * Stored by setAlternateColor and the constructor, but createLayout itself reads only the
     * IsUsingAlternateColor flag, not these colors.
     */
    public String EvenColor;
    public String OddColor;

    public ListGridCellStyle MainTitleStyle;
    /**
     * A null CheckBoxStyle or LinkLabelStyle makes createLayout skip that section entirely.
     */
    public ListGridCellStyle CheckBoxStyle;
    public ListGridCellStyle LinkLabelStyle;

    /**
     * Ordered button styles: the style at index i produces the i-th button in the button row, and
     * get throws IndexOutOfBoundsException for an index outside 0..size()-1.
     */
    public static class ListButtonStyle {
        private ArrayList<ListGridCellStyle> _lsButtonStyle = new ArrayList<ListGridCellStyle>();

        public void addButtonStyle(ListGridCellStyle style) {
            _lsButtonStyle.add(style);
        }

        public ListGridCellStyle get(int index) {
            return _lsButtonStyle.get(index);
        }

        public int size() {
            return _lsButtonStyle.size();
        }
    }
    public ListButtonStyle ButtonStyleList;

    /**
     * Ordered styles for the row of small ImageViews. Only MarginStart is read from them; the list
     * size decides how many image views are created.
     */
    public static class ListImageViewStyle {
        private ArrayList<ListGridCellStyle> _lsImageViewStyle = new ArrayList<ListGridCellStyle>();

        public void addImageViewStyle(ListGridCellStyle style) {
            _lsImageViewStyle.add(style);
        }

        public ListGridCellStyle get(int index) {
            return _lsImageViewStyle.get(index);
        }

        public int size() {
            return _lsImageViewStyle.size();
        }
    }
    public ListImageViewStyle ImageViewStyleList;

    /**
     * Maps a (row, column) cell position to its sub-text style, relying on android.util.Pair's
     * value-based equals and hashCode. Adding the same position twice replaces the earlier style.
     */
    public static class SubTextStyleTable {
        private final Hashtable<Pair<Integer, Integer>, ListGridCellStyle> _hsSubTextStyle =
                new Hashtable<Pair<Integer, Integer>, ListGridCellStyle>();

        public void addStyle(int row, int column, ListGridCellStyle style) {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(row, column);
            // Stores the result of style.clone() rather than the caller's object, so the caller
            // can reuse and modify one style instance for several cells.
            _hsSubTextStyle.put(key, style.clone());
        }

        public ListGridCellStyle getStyle(int row, int column) {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(row, column);
            // Returns null for a position that was never added.
            return _hsSubTextStyle.get(key);
        }

        public int size() {
            return _hsSubTextStyle.size();
        }

        /**
         * Returns every key sorted by row, then by column, using a selection sort, since Hashtable
         * iteration order is arbitrary. For example, the keys (1,0), (0,2), (0,1) come back as
         * (0,1), (0,2), (1,0). Keys are unique, so no two compare equal.
         */
        public List<Pair<Integer, Integer>> getKeySet() {
            List<Pair<Integer, Integer>> retArray =
                    new ArrayList<Pair<Integer, Integer>>(_hsSubTextStyle.keySet());

            Pair<Integer, Integer> temp, temp2;
            int iRet, j;
            int size = retArray.size();

            // With zero or one key the loop body never runs and the list is returned as is.
            for (int i = 0; i < size - 1; i++) {
                temp = retArray.get(i);
                temp2 = new Pair<Integer, Integer>(temp.first, temp.second);
                iRet = -1;

                for (j = i + 1; j < size; j++) {
                    Pair<Integer, Integer> temp3 = retArray.get(j);
                    // Tracks the smallest remaining key: a lower row wins, or the same row with a
                    // lower column.
                    if ((temp.first > temp3.first) ||
                            (temp.first.equals(temp3.first) && temp.second > temp3.second)) {
                        temp = temp3;
                        iRet = j;
                    }
                }

                // Swaps the minimum into slot i and the displaced original key, saved in temp2,
                // into its old slot. No swap happens when slot i already holds the minimum.
                if (iRet != -1) {
                    retArray.set(i, new Pair<Integer, Integer>(temp.first, temp.second));
                    retArray.set(iRet, temp2);
                }
            }
            return retArray;
        }
    }
    public SubTextStyleTable SubTextStyleTable;

    /**
     * WC and MP hold LinearLayout's WRAP_CONTENT and MATCH_PARENT for the layout parameter
     * helpers.
     */
    private final int WC;
    private final int MP;

    /**
     * Defaults build a title-only item with no image, check box, link label, buttons, image views
     * or sub-text, and with alternate-color mode off.
     */
    public ListGridDesignLayout() {
        IsUsingImage = false;
        IsUsingCheckBox = false;
        IsUsingAlternateColor = false;
        CheckBoxStyle = null;
        LinkLabelStyle = null;
        EvenColor = "#f1fbff";
        OddColor = "#ffffff";
        MainTitleStyle = ListGridCellStyle.defaultTextStyle();
        ButtonStyleList = new ListButtonStyle();
        ImageViewStyleList = new ListImageViewStyle();
        SubTextStyleTable = new SubTextStyleTable();
        WC = LinearLayout.LayoutParams.WRAP_CONTENT;
        MP = LinearLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Turns on alternate-color mode, which changes how every section's background is applied in
     * createLayout.
     */
    public void setAlternateColor(String oddColor, String evenColor) {
        IsUsingAlternateColor = true;
        OddColor = oddColor;
        EvenColor = evenColor;
    }

    /**
     * Assembles a horizontal root with 10 px margins. It holds an optional image column and a
     * vertical column containing, in this order: the title, the sub-text lines, the link label,
     * the check box, the button row and the image-view row. Each optional section is built only
     * when its style is set or its collection is non-empty, and the matching field of the returned
     * layout stays null or empty otherwise.
     */
    public ListGridViewLayout createLayout(ViewGroup viewGroup) {
        ListGridViewLayout retLayout = new ListGridViewLayout();

        // The root's margins are set through cLP as left, top, right and bottom, all 10 px.
        LinearLayout linearRoot = new LinearLayout(viewGroup.getContext());
        linearRoot.setOrientation(LinearLayout.HORIZONTAL);
        linearRoot.setLayoutParams(cLP(WC, WC, 10, 10, 10, 10));

        retLayout.RootLayout = linearRoot;

        // The image column fills the parent's height, and the ImageView inside it is fixed at 120
        // px wide with CENTER_INSIDE scaling.
        if (IsUsingImage) {
            LinearLayout linearImage = new LinearLayout(viewGroup.getContext());
            linearImage.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lparams =
                    new LinearLayout.LayoutParams(120, WC);
            lparams.setMargins(0, 0, 0, 0);
            lparams.gravity = Gravity.TOP;
            lparams.setMargins(0, 0, 0, 0);
            linearImage.setLayoutParams(new LinearLayout.LayoutParams(WC, MP));

            ImageView iv = new ImageView(viewGroup.getContext());
            iv.setMaxWidth(120);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setLayoutParams(new LinearLayout.LayoutParams(120, WC));
            linearImage.addView(iv);
            retLayout.IvMainImage = iv;

            linearRoot.addView(linearImage);
        }

        // This vertical column receives every following section in order. Its margins of 5 px on
        // all sides come from dLP.
        LinearLayout l2 = new LinearLayout(viewGroup.getContext());
        l2.setOrientation(LinearLayout.VERTICAL);
        l2.setLayoutParams(dLP());

        linearRoot.addView(l2);

        //Main Title
        TextView tvMainTitle = new TextView(viewGroup.getContext());
        tvMainTitle.setSingleLine(false);
        tvMainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                MainTitleStyle.TextSize);
        tvMainTitle.setTypeface(MainTitleStyle.TextStyle);

        tvMainTitle.setTextColor(ImageUtil.tryParseColor(MainTitleStyle.FgColor, Color.BLACK));
        // In alternate-color mode, a white or unparseable background is not applied, so whatever
        // lies behind the view shows through. Otherwise the parsed color, defaulting to white, is
        // always painted.
        if (IsUsingAlternateColor) {
            int color = ImageUtil.tryParseColor(MainTitleStyle.BgColor, Color.WHITE);
            if (color != Color.WHITE) {
                tvMainTitle.setBackgroundColor(color);
            }
        } else {
            tvMainTitle.setBackgroundColor(ImageUtil.tryParseColor(MainTitleStyle.BgColor, Color.WHITE));
        }
        tvMainTitle.setGravity(MainTitleStyle.TextAlign);
        tvMainTitle.setLayoutParams(new LinearLayout.LayoutParams(
                WC, WC));
        l2.addView(tvMainTitle);

        retLayout.TvMainTitle = tvMainTitle;

        //sub text
        if (SubTextStyleTable.size() > 0) {
            LinearLayout linear = null;
            int preRowIdx = -1;

            for (Pair<Integer, Integer> key : SubTextStyleTable.getKeySet()) {
                int row = key.first;
                int col = key.second;

                // A new line starts whenever the row index differs from the previous key's.
                // Because preRowIdx starts at -1, the first key always opens a line unless its row
                // is -1.
                if (preRowIdx != row) {
                    preRowIdx = row;
                    //start new line
                    linear = new LinearLayout(viewGroup.getContext());
                    linear.setOrientation(LinearLayout.HORIZONTAL);
                    linear.setLayoutParams(dLP());
                    l2.addView(linear);
                }

                ListGridCellStyle style = SubTextStyleTable.getStyle(row, col);
                TextView tvSubText = new TextView(viewGroup.getContext());
                tvSubText.setMinWidth(120);
                tvSubText.setSingleLine(false);
                tvSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        style.TextSize);
                tvSubText.setTypeface(style.TextStyle);

                tvSubText.setTextColor(ImageUtil.tryParseColor(style.FgColor, Color.BLACK));
                if (IsUsingAlternateColor) {
                    int color = ImageUtil.tryParseColor(style.BgColor, Color.WHITE);
                    if (color != Color.WHITE) {
                        tvSubText.setBackgroundColor(color);
                    }
                } else {
                    tvSubText.setBackgroundColor(ImageUtil.tryParseColor(style.BgColor, Color.WHITE));
                }
                tvSubText.setGravity(style.TextAlign);

                // A non-zero style width is used as a fixed pixel width, and zero means wrap
                // content. In both cases MarginStart becomes the left margin.
                if (style.getWidth() != 0)
                    tvSubText.setLayoutParams(
                            cLP(style.getWidth(), WC, style.MarginStart, 0, 0, 0));
                else
                    tvSubText.setLayoutParams(
                            cLP(WC, WC, style.MarginStart, 0, 0, 0));

                // The text view is added and recorded only when a line exists. If the first key's
                // row is -1, no line is created and its views are skipped.
                if (linear != null) {
                    linear.addView(tvSubText);

                    // Registered under the same (row, column) key as its style, so callers can
                    // find the view with the positions they configured.
                    retLayout.SubTextViewTable.addTextView(row, col, tvSubText);
                }
            }
        }

        //LinkLabel
        if (LinkLabelStyle != null) {
            // The link label sits in its own full-width line with 10 px top and bottom margins,
            // and its text color falls back to blue.
            LinearLayout lll = new LinearLayout(viewGroup.getContext());
            lll.setOrientation(LinearLayout.HORIZONTAL);
            lll.setLayoutParams(cLP(MP, WC, 0, 10, 0, 10));
            l2.addView(lll);

            TextView llabel = new TextView(viewGroup.getContext());
            llabel.setMinWidth(120);
            llabel.setSingleLine(false);
            llabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    LinkLabelStyle.TextSize);
            llabel.setTypeface(LinkLabelStyle.TextStyle);
            llabel.setTextColor(ImageUtil.tryParseColor(LinkLabelStyle.FgColor, Color.BLUE));
            llabel.setLayoutParams(cLP(MP, WC,
                    LinkLabelStyle.MarginStart, 10, 5, 10));
            // Adds underlining to the existing paint flags rather than replacing them.
            llabel.setPaintFlags(llabel.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);
            if (IsUsingAlternateColor) {
                int color = ImageUtil.tryParseColor(LinkLabelStyle.BgColor, Color.WHITE);
                if (color != Color.WHITE) {
                    llabel.setBackgroundColor(color);
                }
            } else {
                // This branch parses BgColor with Color.parseColor, which throws
                // IllegalArgumentException on an unparseable color string instead of falling back
                // to white.
                llabel.setBackgroundColor(Color.parseColor(LinkLabelStyle.BgColor));
            }
            lll.addView(llabel);

            retLayout.SubLinkLabel = llabel;
        }

        //CheckBox
        if (CheckBoxStyle != null) {
            // The check box fills its own full-width line. Its foreground color, and its
            // background outside alternate-color mode, are parsed with Color.parseColor, which
            // throws on an invalid string.
            LinearLayout lbox = new LinearLayout(viewGroup.getContext());
            lbox.setOrientation(LinearLayout.HORIZONTAL);
            lbox.setLayoutParams(cLP(MP, WC, 0, 10, 0, 10));
            l2.addView(lbox);

            CheckBox cb = new CheckBox(viewGroup.getContext());
            cb.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
            cb.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    CheckBoxStyle.TextSize);
            cb.setTextColor(Color.parseColor(CheckBoxStyle.FgColor));
            if (IsUsingAlternateColor) {
                int color = ImageUtil.tryParseColor(CheckBoxStyle.BgColor, Color.WHITE);
                if (color != Color.WHITE) {
                    cb.setBackgroundColor(color);
                }
            } else {
                cb.setBackgroundColor(Color.parseColor(CheckBoxStyle.BgColor));
            }
            lbox.addView(cb);

            retLayout.SubCheckBox = cb;
        }
        //Button(s)
        if (ButtonStyleList.size() > 0) {
            // One horizontal line holds every button, in style-list order. Each button's
            // background and text color are always parsed with Color.parseColor, regardless of
            // alternate-color mode.
            LinearLayout lbtn = new LinearLayout(viewGroup.getContext());
            lbtn.setOrientation(LinearLayout.HORIZONTAL);
            lbtn.setLayoutParams(cLP(MP, WC, 0, 10, 0, 10));
            l2.addView(lbtn);

            int margin = 0;
            for (int i = 0; i < ButtonStyleList.size(); i++) {
                ListGridCellStyle lstyle = ButtonStyleList.get(i);
                // The first button keeps a left margin of 0 and ignores its own MarginStart. Each
                // later button uses its own style's MarginStart.
                if (i != 0) {
                    margin = lstyle.MarginStart;
                }
                Button btn = new Button(viewGroup.getContext());
                LinearLayout.LayoutParams print_params = cLP(WC, WC, margin, 0, 0, 0);
                // Overrides the wrap-content height from cLP with a fixed 60 px.
                print_params.height = 60;
                btn.setLayoutParams(print_params);
                btn.setPadding(0, 0, 0, 0);
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        lstyle.TextSize);

                btn.setBackgroundColor(Color.parseColor(lstyle.BgColor));
                btn.setTextColor(Color.parseColor(lstyle.FgColor));
                lbtn.addView(btn);

                retLayout.SubButtonList.addButton(btn);
            }
        }
        //ImageView(s)
        if (ImageViewStyleList.size() > 0) {
            // Image views follow the same margin rule as buttons and are fixed at 60 px high. No
            // image content is set here, so callers fill them through SubImageViewList.
            LinearLayout llimg = new LinearLayout(viewGroup.getContext());
            llimg.setOrientation(LinearLayout.HORIZONTAL);
            llimg.setLayoutParams(cLP(MP, WC, 0, 10, 0, 10));
            l2.addView(llimg);

            int margin = 0;
            for (int i = 0; i < ImageViewStyleList.size(); i++) {
                ListGridCellStyle lstyle = ImageViewStyleList.get(i);
                if (i != 0) {
                    margin = lstyle.MarginStart;
                }
                ImageView iv = new ImageView(viewGroup.getContext());
                LinearLayout.LayoutParams _iparams = cLP(
                        WC, WC, margin, 0, 0, 0);
                _iparams.height = 60;
                iv.setLayoutParams(_iparams);
                iv.setPadding(0, 0, 0, 0);
                llimg.addView(iv);

                retLayout.SubImageViewList.addImageView(iv);
            }
        }

        return retLayout;
    }

    /**
     * Wrap-content size with 5 px margins on every side, used for the text column and for each
     * sub-text line.
     */
    private LinearLayout.LayoutParams dLP() {
        LinearLayout.LayoutParams retLP = new LinearLayout.LayoutParams(
                WC, WC
        );
        retLP.setMargins(5, 5, 5, 5);
        return retLP;
    }

    /**
     * The first two arguments become the width and the height. The remaining four are passed to
     * setMargins as the left, top, right and bottom margins, in that order.
     */
    private LinearLayout.LayoutParams cLP(int left, int top,
                                          int right, int bottom,
                                          int start, int end) {
        LinearLayout.LayoutParams retLP = new LinearLayout.LayoutParams(
                left, top
        );
        retLP.setMargins(right, bottom, start, end);
        return retLP;
    }
}

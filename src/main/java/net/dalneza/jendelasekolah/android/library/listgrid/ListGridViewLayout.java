/*
 * Holds the views that ListGridDesignLayout.createLayout creates for one item, so callers can fill
 * in text, images and listeners without searching the view tree. RootLayout is the view to attach.
 * Single views stay null when their section was not built, and the collections stay empty.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.util.Pair;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ListGridViewLayout {
    public ImageView IvMainImage;
    public TextView TvMainTitle;
    public CheckBox SubCheckBox;
    public TextView SubLinkLabel;

    /**
     * Keyed by the same (row, column) positions as the design's SubTextStyleTable. getTextView
     * returns null for a position that has no view.
     */
    public static class SubTextViewTable {
        private final Hashtable<Pair<Integer, Integer>, TextView> _hsSubTextView =
                new Hashtable<Pair<Integer, Integer>, TextView>();

        public int size()
        {
            return _hsSubTextView.size();
        }

        public TextView getTextView(int row, int column)
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(row, column);
            return _hsSubTextView.get(key);
        }

        public void addTextView(int row, int column, TextView tv)
        {
            Pair<Integer, Integer> key = new Pair<Integer, Integer>(row, column);
            _hsSubTextView.put(key, tv);
        }
    }
    public SubTextViewTable SubTextViewTable;

    /**
     * Buttons in the order they were created, which matches the design's button style list.
     */
    public static class SubButtonList {
        private final List<Button> _lsSubButton = new ArrayList<>();

        public int size() {
            return _lsSubButton.size();
        }

        public Button getButton(int index) {
            return _lsSubButton.get(index);
        }

        public void addButton(Button button) {
            _lsSubButton.add(button);
        }
    }
    public SubButtonList SubButtonList;

    public static class SubImageViewList {
        private final List<ImageView> _lsSubImageView = new ArrayList<ImageView>();

        public int size() {
            return _lsSubImageView.size();
        }

        public ImageView getImageView(int index) {
            return _lsSubImageView.get(index);
        }

        public void addImageView(ImageView iv) {
            _lsSubImageView.add(iv);
        }
    }
    public SubImageViewList SubImageViewList;

    /**
     * Set by createLayout to the horizontal root that contains every other view.
     */
    public LinearLayout RootLayout;

    /**
     * IvMainImage, TvMainTitle and RootLayout start null until createLayout assigns them.
     */
    public ListGridViewLayout() {
        SubTextViewTable = new SubTextViewTable();
        SubButtonList = new SubButtonList();
        SubCheckBox = null;
        SubLinkLabel = null;
        SubImageViewList = new SubImageViewList();
    }
}

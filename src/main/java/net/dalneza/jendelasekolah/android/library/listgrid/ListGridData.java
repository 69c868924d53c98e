/*
 * Holds the rows of a list grid and the cell content of each row, for ListGridAdapter to read by
 * position. A row carries a main text and image, a table of sub texts keyed by id and vertical
 * order, and lists of buttons and bitmaps. It also has one optional checkbox and one link label,
 * whose IsSet flag tells the adapter whether to bind them. Clickable cells store a tag and a
 * ListGridCellListener that the adapter's click listeners call. Rows are built with newRowData,
 * filled, then passed to add.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ListGridData
{
    /**
     * Row order here is display order; adapter positions index straight into this list.
     */
    private final ArrayList<RowData> _lsRowData;

    public ListGridData()
    {
        _lsRowData = new ArrayList<>();
    }

    /**
     * Returns a fresh empty row that is not yet part of the grid; add must be called for it to
     * show.
     */
    public RowData newRowData()
    {
        return new RowData();
    }

    public void add(RowData rowData)
    {
        _lsRowData.add(rowData);
    }

    public RowData getRowData(int position)
    {
        // Throws IndexOutOfBoundsException for a position outside 0 to sizeRowData() - 1.
        return _lsRowData.get(position);
    }

    public int sizeRowData()
    {
        return _lsRowData.size();
    }

    /* row data class */
    public static class RowData
    {
        public String MainText;
        public Bitmap MainImage;
        /**
         * The sub containers are final and created empty, so they are never null and are filled in
         * place.
         */
        public final SubTextTable SubTextTable;
        public final SubButtonList SubButtonList;
        public final SubBitmapList SubBitmapList;
        public final CheckBoxData SubCheckBoxData;
        public final LinkLabelData SubLinkLabelData;

        public RowData()
        {
            SubButtonList = new SubButtonList();
            SubTextTable = new SubTextTable();
            SubCheckBoxData = new CheckBoxData();
            SubLinkLabelData = new LinkLabelData();
            SubBitmapList = new SubBitmapList();
        }
    }

    /* sub bitmap list */
    public static class SubBitmapList
    {
        private final ArrayList<BitmapData> _lsBitmap;

        public SubBitmapList()
        {
            _lsBitmap = new ArrayList<>();
        }

        /**
         * The third parameter is stored as the bitmap's listener; with null, the adapter clears
         * the image's click handler.
         */
        public void addBitmap(Bitmap bitmap, String tag, ListGridCellListener buttonClickListener)
        {
            _lsBitmap.add(new BitmapData(bitmap, tag, buttonClickListener));
        }

        public BitmapData getBitmapData(int position)
        {
            return _lsBitmap.get(position);
        }

        public int size()
        {
            return _lsBitmap.size();
        }
    }

    /* sub button list */
    public static class SubButtonList
    {
        private final ArrayList<ButtonData> _lsButton;

        public SubButtonList()
        {
            _lsButton = new ArrayList<>();
        }

        /**
         * Buttons are shown in insertion order, button i in layout slot i.
         */
        public void addButton(String text, String tag, ListGridCellListener buttonClickListener)
        {
            _lsButton.add(new ButtonData(text, tag, buttonClickListener));
        }

        public ButtonData getButtonData(int position)
        {
            return _lsButton.get(position);
        }

        public int size()
        {
            return _lsButton.size();
        }
    }

    /* bitmap */
    public static class BitmapData
    {
        public Bitmap Bitmap;
        public String Tag;
        public ListGridCellListener Listener;

        public BitmapData(Bitmap bitmap, String tag, ListGridCellListener listener)
        {
            Bitmap = bitmap;
            Tag = tag;
            Listener = listener;
        }
    }

    /* button data */
    public static class ButtonData
    {
        public String Text;
        public String Tag;
        public ListGridCellListener Listener;

        public ButtonData(String text, String tag, ListGridCellListener listener)
        {
            Text = text;
            Tag = tag;
            Listener = listener;
        }
    }

    /* list sub text */
    public static class ListSubText
    {
        /**
         * Ordered list of strings, indexed from 0 in insertion order.
         */
        private final ArrayList<String> _lsSubText;

        public ListSubText()
        {
            _lsSubText = new ArrayList<>();
        }

        public void addSubText(String subText)
        {
            _lsSubText.add(subText);
        }

        public String getSubText(int position)
        {
            return _lsSubText.get(position);
        }

        public int size()
        {
            return _lsSubText.size();
        }
    }

    /* sub text */
    public static class SubTextTable
    {
        /**
         * Keys are (id, vertical order) pairs. android.util.Pair compares by content, so a new
         * Pair with the same numbers finds the entry.
         */
        private final Hashtable<Pair<Integer, Integer>, String> _hsSubText;

        public SubTextTable()
        {
            _hsSubText = new Hashtable<>();
        }

        /**
         * Adding the same id and order again replaces the earlier text. Hashtable rejects a null
         * subText with NullPointerException.
         */
        public void addSubText(int id, int vSortOrder, String subText)
        {
            _hsSubText.put(new Pair<Integer, Integer>(id, vSortOrder), subText);
        }

        public String getSubText(int id, int vSortOrder)
        {
            // Returns null when no text was added for that pair.
            return _hsSubText.get(new Pair<Integer, Integer>(id, vSortOrder));
        }

        public int size()
        {
            return _hsSubText.size();
        }

        /**
         * Hashtable iteration order is not defined, so keys are copied and sorted here by id, then
         * vertical order, with a selection sort: each pass finds the smallest remaining pair and
         * swaps it into place. Example: (2,1), (1,5), (1,3) becomes (1,3), (1,5), (2,1). Pass 0
         * finds (1,3) at index 2 and swaps it with (2,1); pass 1 finds nothing smaller. With zero
         * or one key the loop does not run.
         */
        public List<Pair<Integer, Integer>> getKeySet()
        {
            List<Pair<Integer, Integer>> lsKey = new ArrayList<>(_hsSubText.keySet());
            int size = lsKey.size();
            for (int i = 0; i < size - 1; i++)
            {
                Pair<Integer, Integer> pairMin = lsKey.get(i);
                Pair<Integer, Integer> pairValFirst = new Pair<Integer, Integer>(pairMin.first, pairMin.second);
                // -1 means no smaller pair was found in this pass, so nothing is swapped.
                int minPos = -1;

                for (int j = i + 1; j < size; j++)
                {
                    Pair<Integer, Integer> pairNext = lsKey.get(j);
                    if (pairMin.first > pairNext.first ||
                    (pairMin.first.equals(pairNext.first) && pairMin.second > pairNext.second))
                    {
                        pairMin = pairNext;
                        minPos = j;
                    }
                }

                if (minPos != -1)
                {
                    lsKey.set(i, new Pair<Integer, Integer>(pairMin.first, pairMin.second));
                    lsKey.set(minPos, pairValFirst);
                }
            }

            return lsKey;
        }
    }

    /* checkbox */
    public static class CheckBoxData
    {
        public String Text;
        public String Tag;
        public ListGridCellListener Listener;
        /**
         * False until one of the setCheckBox overloads runs; the adapter skips the checkbox view
         * while it is false.
         */
        private Boolean _isSet;

        public CheckBoxData()
        {
            _isSet = false;
        }

        /**
         * This overload clears any earlier listener, so the adapter removes the box's click
         * handler.
         */
        public void setCheckBox(String text, String tag)
        {
            Text = text;
            Tag = tag;
            Listener = null;

            _isSet = true;
        }

        public void setCheckBox(String text, String tag, ListGridCellListener listener)
        {
            Text = text;
            Tag = tag;
            Listener = listener;

            _isSet = true;
        }

        public Boolean IsSet()
        {
            return _isSet;
        }
    }

    /* link label */
    public static class LinkLabelData
    {
        public String Text;
        public String Tag;
        public ListGridCellListener Listener;
        /**
         * Set only by setLinkLabel; the adapter binds the label only after that.
         */
        private Boolean _isSet;

        public LinkLabelData()
        {
            _isSet = false;
        }

        public void setLinkLabel(String text, String tag, ListGridCellListener listener)
        {
            Text = text;
            Tag = tag;
            Listener = listener;

            _isSet = true;
        }

        public Boolean IsSet()
        {
            return _isSet;
        }
    }
}

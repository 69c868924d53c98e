/*
 * Binds rows of TableGridData into views that TableGridDesignLayout builds for a RecyclerView.
 * onCreateViewHolder asks the design layout for a TableGridViewLayout and keeps it on the holder,
 * so onBindViewHolder can reach the column views and the sub-button and sub-image lists directly.
 * Binding puts a 1-based row number in view column 0, then maps each data column c onto view
 * column c + 1 and chooses the branch by the cell's Type code. Each click listener a bind touches
 * is either replaced or cleared, because RecyclerView reuses holders across rows. The nested
 * listener classes all end in TableGridCellListener.OnCellClick with the cell's tag.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;

public class TableGridAdapter extends RecyclerView.Adapter<TableGridAdapter.GridViewHolder> {
    private TableGridDesignLayout _gridDesignLayout;
    private TableGridData _gridData;

    public TableGridAdapter(TableGridDesignLayout gridDesignLayout, TableGridData gridData) {
        _gridDesignLayout = gridDesignLayout;
        _gridData = gridData;
    }

    /**
     * The holder carries the whole TableGridViewLayout alongside its root view, and
     * onCreateViewHolder sets it once.
     */
    static class GridViewHolder extends RecyclerView.ViewHolder {
        GridViewHolder(View v) {
            super(v);
        }

        public TableGridViewLayout ViewLayout;

        public void setViewLayout(TableGridViewLayout layout) {
            ViewLayout = layout;
        }
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The design layout builds a new set of views for every holder, and its RootLayout becomes
        // the item view.
        TableGridViewLayout layout = _gridDesignLayout.createLayout(parent);
        GridViewHolder gridViewHolder = new GridViewHolder(layout.RootLayout);
        // This must be stored before the holder is returned, since onBindViewHolder reads
        // holder.ViewLayout without a null check.
        gridViewHolder.setViewLayout(layout);

        return gridViewHolder;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        TableGridViewLayout viewLayout = holder.ViewLayout;
        // The row is looked up by adapter position, which runs from 0 to getItemCount() - 1.
        TableGridData.RowData rowData = _gridData.getRowData(position);

        // View column 0 holds the row number, and the cast requires it to be a TextView; position
        // 0 shows "1" and position 9 shows "10".
        TextView tvRowNum = (TextView) viewLayout.ColumnViewList.getColumnView(0).MainView;
        tvRowNum.setText(String.valueOf(position + 1));

        // Data columns are offset by one in the view: data column 0 binds view column 1, so the
        // layout needs at least rowData.size() + 1 column views.
        for (int col = 0; col < rowData.size(); col++) {
            TableGridData.RowDataValue rowDataValue = rowData.get(col);
            TableGridViewLayout.ColumnView columnView = viewLayout.ColumnViewList.getColumnView(col + 1);

            // The color rule gets the row position and the view column index (col + 1), so the
            // row-number column is never passed to it; a styled text cell later overrides this
            // background.
            if (_gridDesignLayout.CustomCellColor != null) {
                int cellColor = _gridDesignLayout.CustomCellColor.cellColor(position, col + 1);
                columnView.MainLayout.setBackgroundColor(cellColor);
            }

            // type 1 = text, type 2 = image, type 3 = button, type 4 = check box, type 5 = link label
            if (rowDataValue.Type == 1) {
                TextView textView = (TextView) columnView.MainView;
                // String.valueOf turns a null Text into the string "null". Newlines become <br>
                // before prepareHtml, so "A\nB" is handed over as "A<br>B".
                textView.setText(StringUtil.prepareHtml(String.valueOf(rowDataValue.Text).replace("\n", "<br>")));

                // Color.parseColor throws IllegalArgumentException on a malformed string, so
                // styled cells need #RRGGBB or #AARRGGBB values.
                if (rowDataValue.IsHavingStyle) {
                    columnView.MainLayout.setBackgroundColor(Color.parseColor(rowDataValue.CellStyle.BgColor));
                    textView.setTextColor(Color.parseColor(rowDataValue.CellStyle.FgColor));
                    // OR sets the underline bit and AND NOT clears it, because a recycled TextView
                    // may still carry the flag from an earlier row.
                    if (rowDataValue.CellStyle.TextUnderline)
                        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    else
                        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                }

                // Setting null when there is no listener stops a reused view from firing the
                // previous row's callback.
                if (rowDataValue.Listener != null)
                    textView.setOnClickListener(new TextViewClickListener(rowDataValue));
                else
                    textView.setOnClickListener(null);
            } else if (rowDataValue.Type == 2) {
                ImageView imageView = (ImageView) columnView.MainView;
                imageView.setImageBitmap(rowDataValue.Bitmap);

                // FIT_START scales the bitmap to fit and aligns it to the start, while CENTER
                // shows it unscaled in the middle.
                if (rowDataValue.IsHavingStyle) {
                    if (rowDataValue.CellStyle.ImageAutoFit)
                        imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    else
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                }

                if (rowDataValue.Listener != null)
                    imageView.setOnClickListener(new ImageViewClickListener(rowDataValue));
                else
                    imageView.setOnClickListener(null);
            } else if (rowDataValue.Type == 3) {
                Button button = (Button) columnView.MainView;
                button.setText(rowDataValue.Text);

                // Button styling colors the button itself, not the cell's MainLayout as text cells
                // do.
                if (rowDataValue.IsHavingStyle) {
                    button.setBackgroundColor(Color.parseColor(rowDataValue.CellStyle.BgColor));
                    button.setTextColor(Color.parseColor(rowDataValue.CellStyle.FgColor));
                }

                if (rowDataValue.Listener != null)
                    button.setOnClickListener(new ButtonClickListener(rowDataValue));
                else
                    button.setOnClickListener(null);
            } else if (rowDataValue.Type == 4) {
                CheckBox checkBox = (CheckBox) columnView.MainView;
                // Only the label is bound here; CheckBoxClickListener reads the checked state from
                // the view when it is clicked.
                checkBox.setText(rowDataValue.Text);

                if (rowDataValue.Listener != null)
                    checkBox.setOnClickListener(new CheckBoxClickListener(rowDataValue));
                else
                    checkBox.setOnClickListener(null);
            } else if (rowDataValue.Type == 5) {
                TextView textView = (TextView) columnView.MainView;
                // Link labels get plain text, without the HTML preparation and styling of type 1
                // cells.
                textView.setText(rowDataValue.Text);

                if (rowDataValue.Listener != null)
                    textView.setOnClickListener(new LinkLabelClickListener(rowDataValue));
                else
                    textView.setOnClickListener(null);
            }

            // Sub texts are bound only when the column view has at least one sub-text slot. The
            // loop walks LsSubText and takes the style at the same index from LsSubTextStyle, so
            // the two lists pair up by index.
            if (rowDataValue.IsHavingSubText) {
                int nSub = columnView.countSubText();
                if (nSub > 0) {
                    for (int i = 0; i < rowDataValue.LsSubText.size(); i++) {
                        String s = rowDataValue.LsSubText.get(i);
                        TableGridCellStyle style = rowDataValue.LsSubTextStyle.get(i);

                        TextView textView = columnView.getSubText(i);
                        textView.setText(s);
                        // setTextSize with a plain number counts in scaled pixels (sp), the same
                        // unit the header uses in TableGridContainer.
                        textView.setTextSize(style.TextSize);
                        textView.setTypeface(style.TextStyle);
                        if (style.TextUnderline)
                            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        else
                            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

                        // Unlike the main-cell branches, these colors go through
                        // ImageUtil.tryParseColor, with Color.BLACK and Color.WHITE as the second
                        // arguments.
                        textView.setTextColor(ImageUtil.tryParseColor(style.FgColor, Color.BLACK));
                        textView.setBackgroundColor(ImageUtil.tryParseColor(style.BgColor, Color.WHITE));
                        // TextAlign holds a Gravity constant, which is LEFT unless the style
                        // changed it.
                        textView.setGravity(style.TextAlign);
                    }
                }
            }
        }

        // Sub buttons pair by index from the row data's list into the holder's button list, so the
        // layout needs at least as many buttons as the row supplies.
        int length = rowData.SubButtonList.size();
        for (int i = 0; i < length; i++) {
            TableGridData.ButtonData buttonData = rowData.SubButtonList.getButtonData(i);
            Button buttonView = holder.ViewLayout.SubButtonList.getButton(i);
            buttonView.setText(buttonData.Text);
            // The ButtonData constructor of ButtonClickListener copies Listener and Tag into a new
            // RowDataValue.
            if (buttonData.Listener != null)
                buttonView.setOnClickListener(new ButtonClickListener(buttonData));
            else
                buttonView.setOnClickListener(null);
        }

        // Sub images use the same index-by-index pairing, through the BitmapData constructor of
        // ImageViewClickListener.
        length = rowData.SubBitmapList.size();
        for (int i = 0; i < length; i++) {
            TableGridData.BitmapData bitmapData = rowData.SubBitmapList.getBitmapData(i);
            ImageView imageView = holder.ViewLayout.SubImageViewList.getImageView(i);
            imageView.setImageBitmap(bitmapData.Bitmap);
            if (bitmapData.Listener != null)
                imageView.setOnClickListener(new ImageViewClickListener(bitmapData));
            else
                imageView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the data object, so added rows appear only after a
        // RecyclerView notify call or a new adapter.
        return _gridData.sizeRowData();
    }

    /**
     * Forwards a click to the cell's listener with the cell tag and a null sender. It keeps the
     * RowDataValue itself, so Listener is read at the moment of the click.
     */
    public static class TextViewClickListener implements View.OnClickListener {
        public TextViewClickListener(TableGridData.RowDataValue textViewData) {
            _textViewData = textViewData;
        }

        private final TableGridData.RowDataValue _textViewData;

        @Override
        public void onClick(View view) {
            _textViewData.Listener.OnCellClick(_textViewData.Tag, null);
        }
    }

    public static class ImageViewClickListener implements View.OnClickListener {
        public ImageViewClickListener(TableGridData.RowDataValue bitmapData) {
            _bitmapData = bitmapData;
        }

        /**
         * Wraps a BitmapData into a new RowDataValue that holds only its Listener and Tag, so one
         * onClick path serves both kinds. The listener is captured here, not read later from the
         * BitmapData.
         */
        public ImageViewClickListener(TableGridData.BitmapData bitmapData) {
            _bitmapData = new TableGridData.RowDataValue();
            _bitmapData.Listener = bitmapData.Listener;
            _bitmapData.Tag = bitmapData.Tag;
        }

        private final TableGridData.RowDataValue _bitmapData;

        @Override
        public void onClick(View view) {
            _bitmapData.Listener.OnCellClick(_bitmapData.Tag, null);
        }
    }

    /**
     * This is the only listener that passes a non-null sender: the CheckBox's checked state read
     * from the view, autoboxed to Boolean.
     */
    public static class CheckBoxClickListener implements View.OnClickListener {
        public CheckBoxClickListener(TableGridData.RowDataValue checkBoxData) {
            _checkBoxData = checkBoxData;
        }

        private final TableGridData.RowDataValue _checkBoxData;

        @Override
        public void onClick(View view) {
            // The cast holds because onBindViewHolder attaches this listener only to CheckBox
            // views.
            CheckBox cb = (CheckBox) view;
            _checkBoxData.Listener.OnCellClick(_checkBoxData.Tag, cb.isChecked());
        }
    }

    /**
     * Forwards the same way as TextViewClickListener, as a separate type for link-label cells
     * (type 5).
     */
    public static class LinkLabelClickListener implements View.OnClickListener {
        public LinkLabelClickListener(TableGridData.RowDataValue linkLabelData) {
            _linkLabelData = linkLabelData;
        }

        private final TableGridData.RowDataValue _linkLabelData;

        @Override
        public void onClick(View view) {
            _linkLabelData.Listener.OnCellClick(_linkLabelData.Tag, null);
        }
    }

    /**
     * Serves both main-cell buttons (type 3) and the row's sub buttons. The ButtonData constructor
     * copies Listener and Tag in the same way ImageViewClickListener does for bitmaps.
     */
    public static class ButtonClickListener implements View.OnClickListener {
        public ButtonClickListener(TableGridData.RowDataValue buttonData) {
            _buttonData = buttonData;
        }

        public ButtonClickListener(TableGridData.ButtonData buttonData) {
            _buttonData = new TableGridData.RowDataValue();
            _buttonData.Listener = buttonData.Listener;
            _buttonData.Tag = buttonData.Tag;
        }

        private final TableGridData.RowDataValue _buttonData;

        @Override
        public void onClick(View view) {
            _buttonData.Listener.OnCellClick(_buttonData.Tag, null);
        }
    }
}

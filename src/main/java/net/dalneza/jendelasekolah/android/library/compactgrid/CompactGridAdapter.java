/*
 * Binds each CompactGridData row to a recycled row view built by CompactGridDesignLayout. For each
 * position it fills in the row number and titles, and rebuilds the table of text or image cells
 * from scratch. It then binds the row's sub buttons, sub images, checkbox and link label. Each
 * click listener reports the item's tag to its CompactGridCellListener. Column styles come from
 * the design layout by column index, and the row count comes from the data.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class CompactGridAdapter extends RecyclerView.Adapter<CompactGridAdapter.GridViewHolder> {
    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int MP = LinearLayout.LayoutParams.MATCH_PARENT;
    private CompactGridDesignLayout _gridDesignLayout;
    private CompactGridData _gridData;

    public CompactGridAdapter(CompactGridDesignLayout gridDesignLayout, CompactGridData gridData) {
        _gridDesignLayout = gridDesignLayout;
        _gridData = gridData;
    }

    private LinearLayout.LayoutParams cLP(int width, int height, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, height);
        ll.setMargins(left, top, right, bottom);

        return ll;
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets its own view tree from the design layout and keeps it, so binding
        // reaches the child views directly without lookups.
        CompactGridViewLayout viewLayout = _gridDesignLayout.createLayout(parent);

        GridViewHolder viewHolder = new GridViewHolder(viewLayout.RootLayout);
        viewHolder.setViewLayout(viewLayout);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        CompactGridViewLayout vl = holder.ViewLayout;

        CompactGridData.RowData rowData = _gridData.getRowData(position);

        // The number shown is 1-based: position 0 displays "1".
        vl.TvNo.setText(String.valueOf(position + 1));
        vl.TvMainTitle.setText(rowData.MainTitle);
        // A null or whitespace-only subtitle is set to GONE so it takes no space. The VISIBLE
        // branch is needed because a recycled row may have been hidden earlier.
        if (rowData.SubTitle != null && rowData.SubTitle.trim().length() != 0) {
            vl.TvSubTitle.setText(rowData.SubTitle);
            vl.TvSubTitle.setVisibility(View.VISIBLE);
        } else
            vl.TvSubTitle.setVisibility(View.GONE);

        // Add Table Data
        vl.LyTableLayout.removeAllViews();
        // maxRow and maxCol are the highest indices ever added, so the loops are inclusive. An
        // empty table gives -1 and builds no rows. Every (row, col) in that rectangle is fetched,
        // so callers fill each one.
        int maxRow = rowData.TableData.maxRow();
        for (int iRow = 0; iRow <= maxRow; iRow++) {
            LinearLayout lyRow = new LinearLayout(vl.ParentContext);
            lyRow.setOrientation(LinearLayout.HORIZONTAL);
            lyRow.setLayoutParams(cLP(MP, WC, 0, 0, 0, 0));
            lyRow.setBackgroundColor(Color.parseColor("#FFFFFF"));
            vl.LyTableLayout.addView(lyRow);

            int maxCol = rowData.TableData.maxCol();
            for (int iCol = 0; iCol <= maxCol; iCol++) {
                // The style is chosen per column, so all rows of a column share colours, size,
                // alignment and data type.
                CompactGridCellStyle cellStyle = _gridDesignLayout.ColumnStyleList.getStyle(iCol);
                CompactGridData.TableCellValue dataCell = rowData.TableData.getData(iRow, iCol);

                GradientDrawable grGrayRect = new GradientDrawable();

                grGrayRect.setStroke(1, _gridDesignLayout.getBorderColor());
                // When a CustomCellColor is set, it replaces the column background with a colour
                // chosen per row and column. The 1-pixel border uses the layout's border colour in
                // both cases.
                if (_gridDesignLayout.CustomCellColor == null)
                    grGrayRect.setColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.WHITE));
                else
                    grGrayRect.setColor(_gridDesignLayout.CustomCellColor.cellColor(iRow, iCol));

                LinearLayout lyCell = new LinearLayout(vl.ParentContext);
                lyCell.setOrientation(LinearLayout.VERTICAL);
                // The width is read at iCol + 1, one index past the table column. This matches the
                // header, where createHeader treats index 0 as the number column.
                lyCell.setLayoutParams(cLP(_gridDesignLayout.getColWidth(iCol + 1), MP, 0, 0, 0, 0));
                lyCell.setBackgroundColor(Color.parseColor(cellStyle.BgColor));
                // setBackground replaces the plain colour set on the line above with the bordered
                // drawable.
                lyCell.setBackground(grGrayRect);
                lyRow.addView(lyCell);

                // DataType 1 is a text cell, anything else shows a bitmap
                if (cellStyle.DataType == 1) {
                    //region DATATYPE_TEXT
                    TextView tvCell = new TextView(vl.ParentContext);
                    tvCell.setSingleLine(false);
                    // The size is in scaled pixels, so it follows the user's font-size setting.
                    tvCell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellStyle.TextSize);
                    tvCell.setTypeface(cellStyle.TextStyle);
                    tvCell.setTextColor(ImageUtil.tryParseColor(cellStyle.FgColor, Color.BLACK));
                    tvCell.setBackgroundColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.WHITE));
                    tvCell.setGravity(cellStyle.TextAlign);
                    // The 10-pixel margins on all sides keep the text off the cell border.
                    tvCell.setLayoutParams(cLP(MP, WC, 10, 10, 10, 10));
                    tvCell.setText(dataCell.Text);
                    lyCell.addView(tvCell);
                    //endregion
                } else {
                    //region DATATYPE_BITMAP
                    ImageView imgCell = new ImageView(vl.ParentContext);
                    imgCell.setMaxWidth(120);
                    imgCell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // The image keeps its own size, with a width of at most 120 pixels, and is
                    // centred without enlarging.
                    imgCell.setLayoutParams(cLP(WC, WC, 10, 10, 10, 10));
                    imgCell.setImageBitmap(dataCell.Bitmap);
                    lyCell.addView(imgCell);
                    //endregion
                }
            }
        }

        // Add Sub Buttons
        int countButton = rowData.SubButtonList.size();
        // Buttons are matched by index to the holder's prebuilt buttons, so the design layout must
        // have created at least as many as this row has.
        for (int iButton = 0; iButton < countButton; iButton++) {
            CompactGridData.ButtonData buttonData = rowData.SubButtonList.getButtonData(iButton);
            Button btn = holder.ViewLayout.SubButtonList.getButton(iButton);
            btn.setText(buttonData.Text);

            // Clearing the listener when none is given stops a recycled view from firing the
            // previous row's callback.
            if (buttonData.Listener != null)
                btn.setOnClickListener(new ButtonClickListener(buttonData));
            else
                btn.setOnClickListener(null);
        }

        // Add Sub Images
        int countBitmap = rowData.SubBitmapList.size();
        // Bitmaps use the same index matching as buttons, against the holder's prebuilt image
        // views.
        for (int iBitmap = 0; iBitmap < countBitmap; iBitmap++) {
            CompactGridData.BitmapData bitmapData = rowData.SubBitmapList.getBitmapData(iBitmap);
            ImageView img = holder.ViewLayout.SubImageViewList.getImageView(iBitmap);
            img.setImageBitmap(bitmapData.Bitmap);

            if (bitmapData.Listener != null)
                img.setOnClickListener(new ImageViewClickListener(bitmapData));
            else
                img.setOnClickListener(null);
        }

        // Add Check Box
        if (rowData.SubCheckBoxData.IsSet()) {
            CompactGridData.CheckBoxData checkBoxData = rowData.SubCheckBoxData;
            CheckBox ckBox = holder.ViewLayout.SubCheckBox;
            ckBox.setText(checkBoxData.Text);
            // A recycled box may still hold another row's tick.
            ckBox.setChecked(false);

            // As with buttons, a null listener is cleared so the recycled checkbox reports
            // nothing.
            if (checkBoxData.Listener != null)
                ckBox.setOnClickListener(new CheckBoxClickListener(checkBoxData));
            else
                ckBox.setOnClickListener(null);
        }

        // Add Link Label
        if (rowData.SubLinkLabelData.IsSet()) {
            // The label is bound only after setLinkLabel has been called on this row's data.
            CompactGridData.LinkLabelData linkLabelData = rowData.SubLinkLabelData;
            TextView tvLabel = holder.ViewLayout.SubLinkLabel;
            tvLabel.setText(linkLabelData.Text);

            if (linkLabelData.Listener != null)
                tvLabel.setOnClickListener(new LinkLabelClickListener(linkLabelData));
            else
                tvLabel.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // One list item per RowData; table rows inside a RowData do not add items.
        return _gridData.sizeRowData();
    }

    /**
     * The holder's ViewLayout is set once, right after creation in onCreateViewHolder.
     */
    static class GridViewHolder extends RecyclerView.ViewHolder {
        public CompactGridViewLayout ViewLayout;

        GridViewHolder(View itemView) {
            super(itemView);
        }

        public void setViewLayout(CompactGridViewLayout viewLayout) {
            ViewLayout = viewLayout;
        }
    }

    //region Button Listener Class
    public static class ButtonClickListener implements View.OnClickListener {
        /**
         * The listener holds the data object rather than the row position, so a click reports the
         * tag the view was bound with.
         */
        private final CompactGridData.ButtonData _buttonData;

        public ButtonClickListener(CompactGridData.ButtonData buttonData) {
            _buttonData = buttonData;
        }

        @Override
        public void onClick(View view) {
            // Buttons, images and link labels have no state to report, so the second argument is
            // null.
            _buttonData.Listener.OnCellClick(_buttonData.Tag, null);
        }
    }
    //endregion

    //region ImageView Listener Class
    public static class ImageViewClickListener implements View.OnClickListener {
        private final CompactGridData.BitmapData _bitmapData;

        public ImageViewClickListener(CompactGridData.BitmapData bitmapData) {
            _bitmapData = bitmapData;
        }

        @Override
        public void onClick(View view) {
            _bitmapData.Listener.OnCellClick(_bitmapData.Tag, null);
        }
    }
    //endregion

    //region CheckBox Listener Class
    public static class CheckBoxClickListener implements View.OnClickListener {
        private final CompactGridData.CheckBoxData _checkBoxData;

        public CheckBoxClickListener(CompactGridData.CheckBoxData checkBoxData) {
            _checkBoxData = checkBoxData;
        }

        @Override
        public void onClick(View view) {
            // The cast holds because this listener is attached only to the row's CheckBox.
            CheckBox c = (CheckBox) view;
            // The box has already toggled when onClick runs, so isChecked gives the new state,
            // boxed as a Boolean.
            _checkBoxData.Listener.OnCellClick(_checkBoxData.Tag, c.isChecked());
        }
    }
    //endregion

    //region LinkLabel Listener Class
    public static class LinkLabelClickListener implements View.OnClickListener {
        private final CompactGridData.LinkLabelData _linkLabelData;

        public LinkLabelClickListener(CompactGridData.LinkLabelData linkLabelData) {
            _linkLabelData = linkLabelData;
        }

        @Override
        public void onClick(View view) {
            _linkLabelData.Listener.OnCellClick(_linkLabelData.Tag, null);
        }
    }
    //endregion
}

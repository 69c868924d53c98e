/*
 * Binds rows of a DataGridTable to row views that a DataGridLayout builds, for display in a
 * RecyclerView. onCreateViewHolder asks the layout for a RowView, and the holder takes over its
 * cell list. onBindViewHolder walks the cells by column index and pulls value, style, tag and
 * listener from the table for each position and column. It styles each view by its type and tracks
 * the tallest cell. A second pass sets every cell wrapper to that height and paints column
 * backgrounds, so the cells of a row line up.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class DataGridAdapter extends RecyclerView.Adapter<DataGridAdapter.GridViewHolder> {

    // constructor

    public DataGridAdapter(DataGridLayout gridLayout, DataGridTable gridTable) {
        _gridLayout = gridLayout;
        _gridTable = gridTable;
    }

    // private objects

    private DataGridLayout _gridLayout;
    private DataGridTable _gridTable;
    /**
     * A slot that hands the newly created RowView to the GridViewHolder constructor; it only
     * matters between the two statements of onCreateViewHolder.
     */
    private RowView _rowView;

    class GridViewHolder extends RecyclerView.ViewHolder {

        List<CellView> LsCellView;

        GridViewHolder(View itemView) {
            super(itemView);
            // Reads the outer _rowView, so a holder must be built right after _rowView is
            // assigned, or it would take another row's cells.
            LsCellView = _rowView.LsCellView;
        }
    }

    @NonNull
    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        _rowView = _gridLayout.createLayout(parent);
        return new GridViewHolder(_rowView.Layout);
    }

    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {

        int rowHeight = 0;

        for (int i = 0; i < holder.LsCellView.size(); i++) {

            View curr = holder.LsCellView.get(i).View;
            int currWidth = holder.LsCellView.get(i).Width;
            boolean currDefaultStyle = holder.LsCellView.get(i).DefaultStyle;
            ColumnStyle currColumnStyle = holder.LsCellView.get(i).ColumnStyle;

            // Style precedence for each cell: a non-default cell style wins. Otherwise the column
            // style applies if the column is not default. Otherwise the view keeps its current
            // look. For example, a default cell in a styled column is drawn with that column's
            // FgColor.
            boolean isDefaultStyle = _gridTable.isDefaultStyle(position, i);
            CellStyle cellStyle = _gridTable.getStyle(position, i);
            Object cellTagData = _gridTable.getTag(position, i);
            CellTag cellTag = null;
            CellListener cellListener = null;

            // Only cells with non-null tag data become clickable and get a CellTag. Recycled views
            // that were tagged before have their old tag and listener cleared.
            if (cellTagData != null) {
                cellTag = new CellTag(position, i, cellTagData);
                cellListener = _gridTable.getListener(position, i);

            }
            else {
                curr.setTag(null);
                curr.setOnClickListener(null);
            }

            // Button and EditText are TextView subclasses, so they must be tested before the
            // TextView branch; otherwise they would be measured and styled as plain text.
            if (curr instanceof Button) {
                // Text-like cells expect a String value; any other type throws ClassCastException
                // here.
                String value = (String) _gridTable.getValue(position, i);

                Button cell = (Button) (holder.LsCellView.get(i).View);
                cell.setText(value);
                // Buttons use a fixed 10sp size and take only colors from a style, never its font
                // size or alignment.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                if (!isDefaultStyle) {
                    cell.setTextColor(ImageUtil.tryParseColor(cellStyle.FgColor, Color.BLACK));
                    cell.setBackgroundColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.LTGRAY));
                }
                else if (!currDefaultStyle) {
                    cell.setTextColor(ImageUtil.tryParseColor(currColumnStyle.FgColor, Color.BLACK));
                    cell.setBackgroundColor(ImageUtil.tryParseColor(currColumnStyle.BgColor, Color.LTGRAY));
                }


                if (cellTag != null) {
                    cell.setTag(cellTag);
                    cell.setOnClickListener(new DataGridClickListener(cellListener));
                }
            }
            else if (curr instanceof EditText) {
                String value = (String) _gridTable.getValue(position, i);

                EditText cell = (EditText) curr;
                cell.setText(value);

                if (cellTag != null) {
                    cell.setTag(cellTag);
                    cell.setOnClickListener(new DataGridClickListener(cellListener));
                }
            }
            else if (curr instanceof TextView) {
                String value = (String) _gridTable.getValue(position, i);

                TextView cell = (TextView) curr;
                cell.setPadding(25, 15, 25, 15);
                cell.setText(value);
                // 11sp is the base size; a cell or column style below replaces it with its own
                // FontSize.
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

                if (!isDefaultStyle) {
                    cell.setTextColor(ImageUtil.tryParseColor(cellStyle.FgColor, Color.BLACK));
                    cell.setBackgroundColor(ImageUtil.tryParseColor(cellStyle.BgColor, Color.WHITE));
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, cellStyle.FontSize);
                    cell.setGravity(cellStyle.TextAlign);
                }
                else if (!currDefaultStyle) {
                    cell.setTextColor(ImageUtil.tryParseColor(currColumnStyle.FgColor, Color.BLACK));
                    cell.setBackgroundColor(ImageUtil.tryParseColor(currColumnStyle.BgColor, Color.WHITE));
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, currColumnStyle.FontSize);
                    cell.setGravity(currColumnStyle.TextAlign);
                }

                // Copies this cell's background string into the shared column style, so the
                // wrapper pass below paints the column with it.
                if (currColumnStyle.ColumnColorFromCell)
                    currColumnStyle.CellColor = cellStyle.BgColor;

                if (cellTag != null) {
                    cell.setTag(cellTag);
                    cell.setOnClickListener(new DataGridClickListener(cellListener));
                }

                // Measuring at the exact column width with unbounded height gives the wrapped
                // text's natural height; text that wraps to three lines reports a three-line
                // height.
                int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(currWidth, View.MeasureSpec.EXACTLY);
                cell.measure(widthSpec, spec);
                int measuredHeight = cell.getMeasuredHeight();
                if (rowHeight < measuredHeight) rowHeight = measuredHeight;
            }
            else if (curr instanceof ImageView) {
                Bitmap value = (Bitmap) _gridTable.getValue(position, i);

                ImageView cell = (ImageView) (holder.LsCellView.get(i).View);
                // Image cells are pinned to the column width and to a 300 px height, as both
                // minimum and maximum.
                cell.setMaxWidth(currWidth);
                cell.setMinimumWidth(currWidth);
                cell.setMaxHeight(300);
                cell.setMinimumHeight(300);


                // Image fit follows the same precedence as colors: FIT_START when auto-fit is on,
                // CENTER when it is off.
                if (!isDefaultStyle) {
                    if (cellStyle.ImageAutoFit)
                        cell.setScaleType(ImageView.ScaleType.FIT_START);
                    else
                        cell.setScaleType(ImageView.ScaleType.CENTER);
                }
                else if (!currDefaultStyle) {
                    if (currColumnStyle.ImageAutoFit)
                        cell.setScaleType(ImageView.ScaleType.FIT_START);
                    else
                        cell.setScaleType(ImageView.ScaleType.CENTER);
                }

                cell.setImageBitmap(value);

                if (cellTag != null) {
                    cell.setTag(cellTag);
                    cell.setOnClickListener(new DataGridClickListener(cellListener));
                }

                // This raises the running height to at least 300. A taller text cell in any
                // column keeps its height.
                rowHeight = Math.max(rowHeight, 300);
            }
        }

        // Runs only after every cell has been measured, because the common height is known only
        // once the tallest cell is found.
        for (int i = 0; i < holder.LsCellView.size(); i++) {
            LinearLayout layout = holder.LsCellView.get(i).Layout;
            ViewGroup.LayoutParams layoutParam = layout.getLayoutParams();
            // Only text and image cells raise rowHeight; buttons and edit texts take whatever
            // height those cells produce.
            layoutParam.height = rowHeight;

            // Wrappers are painted only for styled columns, using CellColor when it is taken from
            // the cell and BgColor otherwise, each with a white fallback.
            if (!holder.LsCellView.get(i).DefaultStyle) {
                ColumnStyle columnStyle = holder.LsCellView.get(i).ColumnStyle;
                if (columnStyle.ColumnColorFromCell)
                    layout.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.CellColor, Color.WHITE));
                else
                    layout.setBackgroundColor(ImageUtil.tryParseColor(columnStyle.BgColor, Color.WHITE));
            }
        }
    }

    @Override
    public int getItemCount() {
        // One RecyclerView item per table row, as counted by the table.
        return _gridTable.size();
    }
}

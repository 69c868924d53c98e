/*
 * Binds a ListGridData row list to a RecyclerView, using views built by a ListGridDesignLayout.
 * onCreateViewHolder asks the design layout for a fresh ListGridViewLayout and keeps it on the
 * holder. onBindViewHolder then fills that layout from the row at the given position: main text,
 * sub texts, buttons, images, link label, checkbox and main image. Every holder the adapter
 * creates shares the same design layout and data object. Clicks on buttons, images, the link label
 * and the checkbox go through small listener classes that hold the clicked cell's data and call
 * its ListGridCellListener with the cell's tag.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ListGridAdapter extends RecyclerView.Adapter<ListGridAdapter.GridViewHolder>
{
    /**
     * Supplies the view tree for every row and the alternate-color settings; one design serves all
     * positions.
     */
    private ListGridDesignLayout _listGridDesignLayout;
    /**
     * Row source, read by position on every bind and by getItemCount.
     */
    private ListGridData _listGridData;

    public ListGridAdapter(ListGridDesignLayout listGridDesignLayout, ListGridData listGridData)
    {
        _listGridDesignLayout = listGridDesignLayout;
        _listGridData = listGridData;
    }

    @NonNull
    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // viewType is not consulted, so every row gets the same layout shape. The layout's sub
        // view tables must hold a view for every sub text key and every button or bitmap index
        // that any row uses, because binding indexes into them directly.
        ListGridViewLayout layout = _listGridDesignLayout.createLayout(parent);

        // The holder wraps the layout's root view. The whole ListGridViewLayout is kept so binding
        // can reach the child views without searching for them.
        GridViewHolder gridViewHolder = new GridViewHolder(layout.RootLayout);
        gridViewHolder.setViewLayout(layout);

        return gridViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position)
    {
        // Example: positions 0 and 2 take EvenColor, and 1 and 3 take OddColor. Color.parseColor
        // throws IllegalArgumentException for a color string it cannot parse, so both colors must
        // be valid when this flag is on.
        if (_listGridDesignLayout.IsUsingAlternateColor)
        {
            if (position % 2 == 0)
                holder.ViewLayout.RootLayout.setBackgroundColor(Color.parseColor(_listGridDesignLayout.EvenColor));
            else
                holder.ViewLayout.RootLayout.setBackgroundColor(Color.parseColor(_listGridDesignLayout.OddColor));
        }

        // populate content of this row
        // main text
        holder.ViewLayout.TvMainTitle.setText(_listGridData.getRowData(position).MainText);

        // sub text
        ListGridData.RowData rowData = _listGridData.getRowData(position);
        // The keys come back sorted by id, then by vertical order, so text views are filled in a
        // fixed order; each pair addresses the matching text view in the layout's table.
        List<Pair<Integer, Integer>> hsKeyType = rowData.SubTextTable.getKeySet();
        for (Pair<Integer, Integer> keyType : hsKeyType)
        {
            int id = keyType.first;
            int vSortOrder = keyType.second;
            String subText = rowData.SubTextTable.getSubText(id, vSortOrder);
            holder.ViewLayout.SubTextViewTable.getTextView(id, vSortOrder).setText(subText);
        }

        // sub button
        int subButtonCount = rowData.SubButtonList.size();
        // Index i of the row's button list fills button i of the layout. A new listener is made on
        // each bind so the click reports this row's tag. Clearing the listener otherwise stops a
        // recycled button from firing the previous row's callback.
        for (int i = 0; i < subButtonCount; i++)
        {
            ListGridData.ButtonData buttonData = rowData.SubButtonList.getButtonData(i);
            Button button = holder.ViewLayout.SubButtonList.getButton(i);

            button.setText(buttonData.Text);
            if (buttonData.Listener != null)
            {
                ButtonClickListener buttonClickListener = new ButtonClickListener(buttonData);
                button.setOnClickListener(buttonClickListener);
            }
            else
                button.setOnClickListener(null);
        }

        // sub bitmap
        int subBitmapCount = rowData.SubBitmapList.size();
        // Same pairing by index as the buttons, from bitmaps to image views, with the same
        // listener replacement on each bind.
        for (int i = 0; i < subBitmapCount; i++)
        {
            ListGridData.BitmapData bitmapData = rowData.SubBitmapList.getBitmapData(i);
            ImageView imageView = holder.ViewLayout.SubImageViewList.getImageView(i);

            imageView.setImageBitmap(bitmapData.Bitmap);
            if (bitmapData.Listener != null)
            {
                BitmapClickListener bitmapClickListener = new BitmapClickListener(bitmapData);
                imageView.setOnClickListener(bitmapClickListener);
            }
            else
                imageView.setOnClickListener(null);
        }

        // sub link label
        if (rowData.SubLinkLabelData.IsSet())
        {
            // Reached only when setLinkLabel was called for this row; rows without a link label
            // leave the label view untouched.
            ListGridData.LinkLabelData linkLabelData = rowData.SubLinkLabelData;
            TextView textView = holder.ViewLayout.SubLinkLabel;

            textView.setText(linkLabelData.Text);
            if (linkLabelData.Listener != null)
            {
                LinkLabelClickListener linkLabelClickListener = new LinkLabelClickListener(linkLabelData);
                textView.setOnClickListener(linkLabelClickListener);
            }
            else
                textView.setOnClickListener(null);
        }

        // sub checkbox
        if (rowData.SubCheckBoxData.IsSet())
        {
            // Reached only when one of the setCheckBox overloads was called for this row; the
            // listener reports the box's state after the click.
            ListGridData.CheckBoxData checkBoxData = rowData.SubCheckBoxData;
            CheckBox checkBox = holder.ViewLayout.SubCheckBox;

            checkBox.setText(checkBoxData.Text);
            // A recycled box may still hold another row's tick.
            checkBox.setChecked(false);
            if (checkBoxData.Listener != null)
            {
                CheckBoxClickListener checkBoxClickListener = new CheckBoxClickListener(checkBoxData);
                checkBox.setOnClickListener(checkBoxClickListener);
            }
            else
                checkBox.setOnClickListener(null);
        }

        // main image
        if (rowData.MainImage != null)
        {
            // When the row has no image, the view is cleared only if the layout has one, so
            // layouts without a main image view work for rows without images.
            holder.ViewLayout.IvMainImage.setImageBitmap(rowData.MainImage);
        }
        else if (holder.ViewLayout.IvMainImage != null)
            holder.ViewLayout.IvMainImage.setImageDrawable(null);
    }

    @Override
    public int getItemCount()
    {
        // Count equals the number of rows passed to ListGridData.add.
        return _listGridData.sizeRowData();
    }

    /* ViewHolder class */
    static class GridViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Set once, right after construction in onCreateViewHolder, and read on every bind.
         */
        public ListGridViewLayout ViewLayout;

        GridViewHolder(View view)
        {
            super(view);
        }

        public void setViewLayout(ListGridViewLayout layout)
        {
            ViewLayout = layout;
        }
    }

    /* Button click listener */
    public static class ButtonClickListener implements View.OnClickListener
    {
        /**
         * Button data captured at bind time; onClick passes its tag with null as the data value.
         */
        private final ListGridData.ButtonData _buttonData;

        public ButtonClickListener(ListGridData.ButtonData buttonData)
        {
            _buttonData = buttonData;
        }

        @Override
        public void onClick(View v)
        {
            // call the client back
            _buttonData.Listener.OnCellClick(_buttonData.Tag, null);
        }
    }

    /* Bitmap click listener */
    public static class BitmapClickListener implements View.OnClickListener
    {
        /**
         * Bitmap data captured at bind time; onClick passes its tag with null as the data value.
         */
        private final ListGridData.BitmapData _bitmapData;

        public BitmapClickListener(ListGridData.BitmapData bitmapData)
        {
            _bitmapData = bitmapData;
        }

        @Override
        public void onClick(View v)
        {
            // call the client back
            _bitmapData.Listener.OnCellClick(_bitmapData.Tag, null);
        }
    }

    /* Link label click listener*/
    public static class LinkLabelClickListener implements View.OnClickListener
    {
        /**
         * The link label callback gets the tag with an empty string as data, whereas buttons and
         * bitmaps pass null.
         */
        private final ListGridData.LinkLabelData _linkLabelData;

        public LinkLabelClickListener(ListGridData.LinkLabelData linkLabelData)
        {
            _linkLabelData = linkLabelData;
        }

        @Override
        public void onClick(View v)
        {
            // call the client back
            _linkLabelData.Listener.OnCellClick(_linkLabelData.Tag, "");
        }
    }

    /* CheckBox click listener*/
    public static class CheckBoxClickListener implements View.OnClickListener
    {
        private final ListGridData.CheckBoxData _checkBoxData;

        public CheckBoxClickListener(ListGridData.CheckBoxData checkBoxData)
        {
            _checkBoxData = checkBoxData;
        }

        @Override
        public void onClick(View v)
        {
            // CheckBox toggles before running its click listener, so isChecked here is the new
            // state, passed to the client as a Boolean.
            CheckBox checkBox = ((CheckBox) v);

            // call the client back
            _checkBoxData.Listener.OnCellClick(_checkBoxData.Tag, checkBox.isChecked());
        }
    }
}

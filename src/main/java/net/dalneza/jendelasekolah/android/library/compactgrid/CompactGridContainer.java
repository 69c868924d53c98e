/*
 * Builds and owns the on-screen grid: a HorizontalScrollView holding a vertical LinearLayout, with
 * a header row above a RecyclerView. The constructor clears the given parent and builds this tree
 * once. show can then be called any number of times. Each call rebuilds the header from the design
 * layout and installs a fresh CompactGridAdapter over the data.
 */
package net.dalneza.jendelasekolah.android.library.compactgrid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class CompactGridContainer {
    private Context _context;
    private ViewGroup _parent;
    private LinearLayout _lyHeader;
    private RecyclerView _rcView;

    public CompactGridContainer(Context context, ViewGroup parent) {
        _context = context;
        _parent = parent;
        // The parent is emptied first, so the grid becomes its only content.
        parent.removeAllViews();

        initContainer();
    }

    private void initContainer() {
        //region Main Horizontal Scroll View
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(_context);
        horizontalScrollView.setLayoutParams(lParams);
        //endregion

        //region LinearLayout - Header & RecyclerView
        ViewGroup.LayoutParams lLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout lyHeaderAndRecyclerLayout = new LinearLayout(_context);
        lyHeaderAndRecyclerLayout.setLayoutParams(lLayoutParams);
        lyHeaderAndRecyclerLayout.setOrientation(LinearLayout.VERTICAL);

        //Create Header Layout
        _lyHeader = new LinearLayout(_context);
        _lyHeader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lyHeaderAndRecyclerLayout.addView(_lyHeader);
        //endregion

        //region Recycler View Layout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(_context, LinearLayoutManager.VERTICAL, false);
        _rcView = new RecyclerView(_context);
        // With wrap-content width, the list is as wide as its widest row rather than the screen.
        _rcView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        // Draws a divider line between rows.
        _rcView.addItemDecoration(new DividerItemDecoration(_context, DividerItemDecoration.VERTICAL));
        _rcView.setLayoutManager(linearLayoutManager);
        _rcView.setItemAnimator(new DefaultItemAnimator());
        _rcView.setNestedScrollingEnabled(true);
        // Only the vertical scrollbar is hidden; vertical scrolling still works.
        _rcView.setVerticalScrollBarEnabled(false);


        //Add RecyclerView to parent
        lyHeaderAndRecyclerLayout.addView(_rcView);
        //endregion

        horizontalScrollView.addView(lyHeaderAndRecyclerLayout);
        _parent.addView(horizontalScrollView);
    }

    /**
     * Called from show before the adapter is set, so header and rows come from the same design
     * layout.
     */
    private void createHeader(CompactGridDesignLayout gridDesignLayout) {
        //Remove previous header
        _lyHeader.removeAllViews();

        // The header is rebuilt below even when hidden; GONE only keeps it from taking space.
        if (gridDesignLayout.ShowHeaderColumn == false)
            _lyHeader.setVisibility(View.GONE);
        else
            _lyHeader.setVisibility(View.VISIBLE);

        int headerCount = gridDesignLayout.HeaderList.size();

        //Add new Header
        for (int iCol = 0; iCol < headerCount; iCol++) {
            CompactGridDesignLayout.HeaderData header = gridDesignLayout.HeaderList.get(iCol);

            // The header TextViews use the parent's context, while the container's own views use
            // the context passed to the constructor.
            TextView tvTable = new TextView(_parent.getContext());
            tvTable.setSingleLine(false);
            tvTable.setText(header.Text);
            tvTable.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridDesignLayout.HeaderStyle.TextSize);
            tvTable.setTypeface(gridDesignLayout.HeaderStyle.TextStyle);
            tvTable.setTextColor(ImageUtil.tryParseColor(gridDesignLayout.HeaderStyle.FgColor, Color.BLACK));
            tvTable.setBackgroundColor(ImageUtil.tryParseColor(gridDesignLayout.HeaderStyle.BgColor, Color.WHITE));
            tvTable.setGravity(header.TextAlign);
            // Setting both the minimum width and the layout width fixes each header cell at
            // header.getWidth() pixels.
            tvTable.setMinWidth(header.getWidth());
            tvTable.setLayoutParams(new LinearLayout.LayoutParams(header.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
            // With the number column off, header index 0 keeps its width but shows no text, so the
            // later headers stay in place.
            if (iCol == 0 && gridDesignLayout.ShowNumberColumn == false)
                tvTable.setText("");
            _lyHeader.addView(tvTable);
        }
    }

    /**
     * Relies on the views built by the constructor. Each call replaces the previous adapter, so
     * the list redraws completely from gridData.
     */
    public void show(CompactGridDesignLayout gridDesignLayout, CompactGridData gridData) {
        //Create Header
        createHeader(gridDesignLayout);

        //Create Adapter
        CompactGridAdapter gridAdapter = new CompactGridAdapter(gridDesignLayout, gridData);

        //Set Adapter
        _rcView.setAdapter(gridAdapter);
    }
}

/*
 * Builds a horizontally scrollable table inside a ViewGroup the caller supplies: a header row
 * above a vertical RecyclerView of rows. The constructor clears the parent and builds the view
 * tree once. show can then be called any number of times, and each call rebuilds the header from
 * the design layout and attaches a new TableGridAdapter. Header widths come from
 * HeaderData.getWidth(), while row cells come from the design layout's createLayout.
 */
package net.dalneza.jendelasekolah.android.library.tablegrid;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.dalneza.jendelasekolah.android.util.func.ImageUtil;

public class TableGridContainer {
    private Context _context;
    private ViewGroup _parent;
    private RecyclerView _rcView;
    private LinearLayout _lyHeader;
    private float _densityScale;

    public TableGridContainer(Context context, ViewGroup parentContainer) {
        _context = context;
        _parent = parentContainer;

        // removeAllViews drops anything already in the parent, so the table is the parent's only
        // child.
        _parent.removeAllViews();
        initContainer();
    }

    private void initContainer() {
        // The header and the RecyclerView share one HorizontalScrollView, so they scroll sideways
        // together.
        HorizontalScrollView scrollView = new HorizontalScrollView(_context);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout = new LinearLayout(_context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        _lyHeader = new LinearLayout(_context);
        _lyHeader.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        linearLayout.addView(_lyHeader); // Header

        LinearLayoutManager layoutManager = new LinearLayoutManager(_context, LinearLayoutManager.VERTICAL, false);

        _rcView = new RecyclerView(_context);
        // A WRAP_CONTENT width lets the list take the table's full width inside the horizontal
        // scroller.
        _rcView.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _rcView.addItemDecoration(new DividerItemDecoration(_context, DividerItemDecoration.VERTICAL));
        _rcView.setLayoutManager(layoutManager);
        _rcView.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is off, so the RecyclerView takes no part in nested-scroll dispatch
        // with enclosing scrollers.
        _rcView.setNestedScrollingEnabled(false);

        linearLayout.addView(_rcView); // Content grid

        scrollView.addView(linearLayout);
        _parent.addView(scrollView);
    }

    private void createHeader(TableGridDesignLayout gridDesignLayout) {
        // Clearing first means a repeated show call replaces the header rather than adding a
        // second row.
        _lyHeader.removeAllViews();

        for (int col = 0; col < gridDesignLayout.HeaderList.size(); col++) {
            TableGridDesignLayout.HeaderData headerData = gridDesignLayout.HeaderList.get(col);

            // The row background is set only on the first column; with an empty HeaderList it is
            // left unchanged.
            if (col == 0) _lyHeader.setBackgroundColor(ImageUtil.tryParseColor(gridDesignLayout.HeaderStyle.BgColor, Color.WHITE));

            TextView textView = new TextView(_parent.getContext());
            textView.setSingleLine(false);
            // Two trailing spaces pad each title, so "Name" becomes "Name  ".
            textView.setText(headerData.Text + "  ");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, gridDesignLayout.HeaderStyle.TextSize);
            textView.setTypeface(gridDesignLayout.HeaderStyle.TextStyle);
            textView.setTextColor(ImageUtil.tryParseColor(gridDesignLayout.HeaderStyle.FgColor, Color.BLACK));
            textView.setBackgroundColor(ImageUtil.tryParseColor(gridDesignLayout.HeaderStyle.BgColor, Color.WHITE));
            textView.setGravity(gridDesignLayout.HeaderStyle.TextAlign);
            // getWidth() is both the minimum width and the fixed layout width, in pixels, so
            // longer titles wrap onto more lines, which setSingleLine(false) allows.
            textView.setMinWidth(headerData.getWidth());
            textView.setLayoutParams(new LinearLayout.LayoutParams(headerData.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            // This second setGravity replaces the HeaderStyle.TextAlign set above, so each
            // header's Alignment decides where its text sits.
            textView.setGravity(headerData.Alignment);
            _lyHeader.addView(textView);
        }
    }

    public void show(TableGridDesignLayout gridDesignLayout, TableGridData gridData) {
        createHeader(gridDesignLayout);

        // Each call builds a new adapter rather than notifying the old one, so the whole list is
        // bound again from gridData.
        TableGridAdapter adapter = new TableGridAdapter(gridDesignLayout, gridData);
        _rcView.setAdapter(adapter);
    }
}

/*
 * Builds a scrollable grid inside a given parent. The build adds a hint label, then a horizontal
 * scroller holding a header row above a vertical RecyclerView. The constructor clears the parent
 * and builds these views once. show or showNoHeader then fills the header through the
 * DataGridLayout and attaches a new adapter over the table. Callers may also reach the header
 * layout and RecyclerView directly through the getters.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DataGridContainer {

    // constructor

    public DataGridContainer(Context context, ViewGroup parent) {
        _context = context;
        _parent = parent;

        // Clearing first stops a second container built on the same parent from stacking a
        // duplicate grid.
        parent.removeAllViews();

        initContainer();
    }

    // private objects

    private LinearLayout _lyHeader;
    private RecyclerView _rcView;
    private Context _context;
    private ViewGroup _parent;

    // private methods

    private void initContainer() {

        TextView lblhint = new TextView(_context);
        lblhint.setText("  geser \u2190 \u2192 \u2191 \u2193 untuk melihat isi tabel  ");
        lblhint.setTextSize(11);
        lblhint.setTextColor(Color.GRAY);
        _parent.addView(lblhint);

        // The header and the list share one horizontal scroller, so columns stay aligned with
        // their headers while scrolling sideways.
        HorizontalScrollView hsv = new HorizontalScrollView(_context);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hsv.setLayoutParams(layoutParam);

        LinearLayout contentLayout = new LinearLayout(_context);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        _lyHeader = new LinearLayout(_context);
        _lyHeader.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT ,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        contentLayout.addView(_lyHeader);

        LinearLayoutManager manager = new LinearLayoutManager(_context,
                LinearLayoutManager.VERTICAL, false);
        DefaultItemAnimator animator = new DefaultItemAnimator();

        _rcView = new RecyclerView(_context);
        // Wrap-content width lets rows grow wider than the screen inside the horizontal scroller.
        _rcView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT ,
                RecyclerView.LayoutParams.WRAP_CONTENT) );
        _rcView.addItemDecoration(new DividerItemDecoration(_context, DividerItemDecoration.VERTICAL));
        _rcView.setLayoutManager(manager);
        _rcView.setItemAnimator(animator);
        // Disables nested scrolling so the RecyclerView does not pass its scroll to a
        // nested-scrolling parent.
        _rcView.setNestedScrollingEnabled(false);
        contentLayout.addView(_rcView);

        hsv.addView(contentLayout);
        _parent.addView(hsv);
    }

    // public methods

    public LinearLayout getHeaderLayout(){
        return _lyHeader;
    }

    public RecyclerView getRecycleView(){
        return _rcView;
    }

    public void show(DataGridLayout gridLayout, DataGridTable gridTable) {
        // Uses default header font and background colors.
        show(gridLayout, gridTable, "#FFFFFF", "#1f72a2");
    }

    public void show(DataGridLayout gridLayout, DataGridTable gridTable, String fontColor, String backgroundColor) {
        // The header is built first, then a new adapter replaces any earlier one, so calling show
        // again rebinds the grid to the new table.
        gridLayout.createHeader(_lyHeader, fontColor, backgroundColor);

        DataGridAdapter adapter = new DataGridAdapter(gridLayout, gridTable);
        _rcView.setAdapter(adapter);
    }

    public void showNoHeader(DataGridLayout gridLayout, DataGridTable gridTable) {
        // Lets the layout set up the header area for a grid without a visible header, then
        // attaches the adapter.
        gridLayout.setNoHeader(_lyHeader);

        DataGridAdapter adapter = new DataGridAdapter(gridLayout, gridTable);
        _rcView.setAdapter(adapter);
    }
}

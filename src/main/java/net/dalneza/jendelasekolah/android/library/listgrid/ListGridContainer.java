/*
 * Builds the scrolling host for a list grid inside a given parent and attaches adapters to it. The
 * constructor clears the parent and nests a RecyclerView inside a vertical LinearLayout inside a
 * HorizontalScrollView. Rows wider than the parent can then scroll sideways while the RecyclerView
 * scrolls vertically. show creates a ListGridAdapter for a design and data pair and sets it on
 * that RecyclerView.
 */
package net.dalneza.jendelasekolah.android.library.listgrid;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListGridContainer
{
    private RecyclerView _rcView;
    private Context _context;
    private ViewGroup _parent;

    public ListGridContainer(Context context, ViewGroup parent)
    {
        _context = context;
        _parent = parent;

        // Any views already in the parent are removed, so the grid's scroll view becomes its only
        // child.
        parent.removeAllViews();
        initContainer();
    }

    private void initContainer()
    {
        LinearLayout layout;

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(_context);
        horizontalScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        layout = new LinearLayout(_context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayoutManager layoutManager = new LinearLayoutManager(_context,
                RecyclerView.VERTICAL,
                false);

        _rcView = new RecyclerView(_context);
        // WRAP_CONTENT width lets the list grow to its rows' width inside the horizontal scroll
        // view.
        _rcView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _rcView.addItemDecoration(new DividerItemDecoration(_context, DividerItemDecoration.VERTICAL));
        _rcView.setLayoutManager(layoutManager);
        _rcView.setItemAnimator(new DefaultItemAnimator());
        _rcView.setNestedScrollingEnabled(true);

        layout.addView(_rcView);
        horizontalScrollView.addView(layout);

        _parent.addView(horizontalScrollView);
    }

    public void show(ListGridDesignLayout listGridDesignLayout, ListGridData listGridData)
    {
        ListGridAdapter adapter = new ListGridAdapter(listGridDesignLayout, listGridData);
        // Each call replaces the previous adapter with a new one built from the given design and
        // data.
        _rcView.setAdapter(adapter);
    }
}

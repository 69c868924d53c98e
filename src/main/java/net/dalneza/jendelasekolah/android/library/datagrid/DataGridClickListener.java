/*
 * Forwards a grid cell click to a CellListener along with the CellTag stored on the view. A null
 * listener makes clicks do nothing.
 */
package net.dalneza.jendelasekolah.android.library.datagrid;

import android.view.View;

class DataGridClickListener implements View.OnClickListener{

    // constructor

    DataGridClickListener(CellListener cellListener) {
        _cellListener = cellListener;
    }

    // private objects

    private CellListener _cellListener;

    // methods

    public void onClick(View view) {

        if (_cellListener == null)
            return;

        // The adapter sets this tag just before attaching the listener, so the cast holds for
        // views the adapter wires.
        CellTag cellTag = (CellTag) view.getTag();

        _cellListener.OnCellClick(cellTag);
    }
}

/*
 * Fills an Android Spinner from a LinkedHashMap, from a raw SQL query run on DbManager's
 * connection, or from a list of two-element lists, and maps spinner positions back to keys. Each
 * showData overload refills two parallel lists, wraps the text list in an ArrayAdapter with the
 * spinner layouts, sets the listener if one was given, and installs the adapter. The position and
 * key methods then search those lists, so they find nothing until a showData call has loaded data.
 */
package net.dalneza.jendelasekolah.android.util.tools;

import android.content.Context;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;

public class SpinnerLoader
{
    private Context _context;
    private Spinner _spinner;
    private AdapterView.OnItemSelectedListener _listener;
    /**
     * Position i in the spinner shows _lsText.get(i), and _lsKey.get(i) is its key, so both lists
     * must always be filled and cleared together.
     */
    private List<String> _lsText = new ArrayList<String>();
    private List<String> _lsKey = new ArrayList<String>();
    private ArrayAdapter<String> _adapter;

    public SpinnerLoader(Context ctx, Spinner cb, AdapterView.OnItemSelectedListener li)
    {
        _context = ctx;
        _spinner = cb;
        _listener = li;
    }

    public String getSelectedValue()
    {
        return _spinner.getSelectedItem().toString();
    }

    public void setPosition(int position)
    {
        _spinner.setSelection(position);
    }

    /**
     * Stops at the first match, so with duplicate keys the earliest wins; an unknown key leaves
     * the current selection unchanged.
     */
    public void setPositionByKey(String key)
    {
        boolean found = false;
        int pos = -1;

        for (int i = 0; !found && i < _lsKey.size(); i++)
        {
            if (_lsKey.get(i).equals(key))
            {
                found = true;
                pos = i;
            }
        }

        if (pos != -1)
            _spinner.setSelection(pos);
    }

    /**
     * Same search as setPositionByKey, but compares the displayed text instead of the key.
     */
    public void setPositionByText(String text)
    {
        boolean found = false;
        int pos = -1;

        for (int i = 0; !found && i < _lsKey.size(); i++)
        {
            if (_lsText.get(i).equals(text))
            {
                found = true;
                pos = i;
            }
        }

        if (pos != -1)
            _spinner.setSelection(pos);
    }

    public String getSelectedKey()
    {
        // Spinner positions match list indexes; with no selection the position is -1 and get
        // throws IndexOutOfBoundsException.
        int i = _spinner.getSelectedItemPosition();

        return _lsKey.get(i);
    }

    public int count()
    {
        return _lsKey.size();
    }

    public void showData(String query)
    {
        loadData(null, query);

        _adapter = new ArrayAdapter<String>(_context, R.layout.spinner_style, _lsText);
        _adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (_listener != null)
            _spinner.setOnItemSelectedListener(_listener);
        _spinner.setAdapter(_adapter);
    }

    public void clear()
    {
        // Only the adapter is removed; the key and text lists keep their data, so count and key
        // lookups still see the old items.
        _spinner.setAdapter(null);
    }

    public void showData(LinkedHashMap<String, String> ht)
    {
        loadData(ht, null);

        _adapter = new ArrayAdapter<String>(_context, R.layout.spinner_style, _lsText);
        _adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (_listener != null)
            _spinner.setOnItemSelectedListener(_listener);
        _spinner.setAdapter(_adapter);
    }

    public void showData(List<List<String>> array)
    {
        // Rows whose size is not exactly 2 are dropped, e.g. [["1","Math"],["x"]] loads one item
        // with key "1".
        _lsKey.clear();
        _lsText.clear();
        for (int i = 0; i < array.size(); i++)
        {
            List<String> x = array.get(i);

            // only key/text pairs are taken
            if (x.size() == 2)
            {
                _lsKey.add(x.get(0));
                _lsText.add(x.get(1));
            }
        }

        _adapter = new ArrayAdapter<String>(_context, R.layout.spinner_style, _lsText);
        _adapter.setDropDownViewResource(R.layout.spinner_item_style);
        _spinner.setAdapter(_adapter);
        _spinner.setSelected(false);
        _spinner.setSelection(0,true);
        if (_listener != null)
            _spinner.setOnItemSelectedListener(_listener);


        // Selecting position 0 on an empty adapter is skipped.
        if (_lsKey.size() != 0)
            _spinner.setSelection(0);

    }

    public void showData(LinkedHashMap<String, String> ht, String query)
    {
        // Map entries are loaded first in insertion order, then query rows are appended; a map
        // {"0":"All"} plus two query rows gives "All" at position 0 followed by the rows.
        loadData(ht, query);
        _adapter = new ArrayAdapter<String>(_context, R.layout.spinner_style, _lsText);
        _adapter.setDropDownViewResource(R.layout.spinner_item_style);
        if (_listener != null)
            _spinner.setOnItemSelectedListener(_listener);
        _spinner.setAdapter(_adapter);

        if (_lsKey.size() != 0)
            _spinner.setSelection(0);
    }

    // query must return the key in column 0 and the text in column 1
    private void loadData(LinkedHashMap<String, String> ht, String query)
    {
        _lsKey.clear();
        _lsText.clear();

        if (ht != null)
        {
            for (Map.Entry<String, String> pairs : ht.entrySet())
            {
                _lsKey.add(pairs.getKey());
                _lsText.add(pairs.getValue());
            }
        }

        if (query != null)
        {
            Cursor c = DbManager.getConnection().rawQuery(query, null);
            // moveToFirst is false for an empty result, so no rows are added, but the cursor is
            // still closed below.
            if (c.moveToFirst())
            {
                do
                {
                    String key = c.getString(0);
                    String value = c.getString(1);
                    _lsKey.add(key);
                    _lsText.add(value);
                }
                while (c.moveToNext());
            }
            c.close();
        }
    }

    private void Log(String func, String log)
    {
        // The tag combines a fixed prefix with the caller's function name and logs at debug level.
        android.util.Log.d("#SCP_SpinnerLoader_" + func, log);
    }
}

/*
 * Binds a list of SoalListItem entries to rows inflated from soal_recv_layout, each showing a
 * question number on the item's own colour and the answer on grey. The row whose numeric IdSoal
 * equals the id given to setCurrentIdSoal gets a purple frame, and every other row gets a white
 * one.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;

///
/// RecyclerView List Adapter for SoalList
///
public class SoalListAdapter extends RecyclerView.Adapter<SoalListAdapter.MyViewHolder>
{
    private List<SoalListItem> _soalList;
    /**
     * Compared with each item's parsed IdSoal in onBindViewHolder. A change takes effect only as
     * rows are bound again.
     */
    private int _currentIdSoal;

    public void setCurrentIdSoal(int id)
    {
        _currentIdSoal = id;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder
    {
        public TextView NoSoal, JwbSoal;
        public FrameLayout LyLayoutSoal;

        public MyViewHolder(View view)
        {
            super(view);
            NoSoal = view.findViewById(R.id.tvNoSoal);
            JwbSoal = view.findViewById(R.id.tvJwbSoal);
            LyLayoutSoal = view.findViewById(R.id.lyLayoutSoal);
        }
    }

    public SoalListAdapter(List<SoalListItem> soalList)
    {
        this._soalList = soalList;
    }

    @Override
    public SoalListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.soal_recv_layout, parent, false);

        return new SoalListAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SoalListAdapter.MyViewHolder holder, int position)
    {
        SoalListItem s = _soalList.get(position);

        // highlight currentIdSoal
        int id = Integer.parseInt(s.IdSoal);
        String layoutColor;
        if (id == _currentIdSoal)
            layoutColor = "#b70db4";
        else
            layoutColor = "#ffffff";

        holder.NoSoal.setText(s.NoSoal);
        holder.NoSoal.setBackgroundColor(Color.parseColor(s.Color));

        holder.JwbSoal.setText(s.JwbSoal);
        holder.JwbSoal.setBackgroundColor(Color.parseColor("#e5e7e9"));

        holder.LyLayoutSoal.setBackgroundColor(Color.parseColor(layoutColor));
    }

    @Override
    public int getItemCount()
    {
        return _soalList.size();
    }
}

/*
 * Shows a student's notification messages from the local database as a paged list that can be
 * filtered by title, and refreshes them from the school server. onCreate builds the views, loads
 * the first page into _lsNotif, attaches the RecyclerView adapter and starts a server fetch. The
 * fetch callback clears the list, rebuilds the filter choices and rereads page zero. Scrolling to
 * the bottom appends the next page, and picking a filter entry resets paging and rereads. _lsNotif
 * is shared state: loads append to it and the adapter reads rows from it by position, so each
 * change is followed by notifyDataSetChanged.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import android.app.FragmentManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ViewNotifFragment;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataFactory;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.DbCursorReader;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SpinnerLoader;

public class NotifMessageActivity extends AppCompatActivity
{
  private TextView _tvRefresh, _tvLoading;
  private SpinnerLoader _spFilter;

  private RecyclerView _rcNotifMessage;
  private NotifMessageActivity.RcAdapter _rcAdapter;

  /**
   * Zero-based page index passed with _itemPerPage to SchoolDataManager.loadNotifMessage. It is
   * reset to 0 on filter change or refresh, and incremented when the list is scrolled to its end.
   */
  private int _page = 0;
  private final int _itemPerPage = 10;

  /**
   * Each inner list is one message row. onBindViewHolder reads index 0 as the title, 1 as the body
   * and 2 as the date-time text, and the adapter's item count is this list's size.
   */
  private List<List<String>> _lsNotif = new ArrayList<>();

  /**
   * Set while the filter spinner is being filled, so that the first selection event afterwards is
   * consumed instead of reloading the list.
   */
  private boolean _isCbLoading;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    try
    {
      initSettings();
      initComponents();

      // Without access right 1 the screen stays empty: no page is loaded and no server fetch is
      // started.
      if (AppRuntime.UserRight.Access != 1) return;

      // Order matters: loading reads the filter key from _spFilter, created in initComponents, and
      // the adapter must exist before the fetch callback calls notifyDataSetChanged on it.
      setGui("wait");
      loadNotifMessageList();
      showNotifMessageList();
      refreshNotifMessage();
    }
    catch (Exception ex)
    {
      setGui("ready");
      ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.onCreate", Msg.appErr("anm02"), ex);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // The return value is unused; the call matters for its side effect of opening HomeActivity and
    // finishing this screen when there is no student session.
    isStudentSessionAvailable();
  }

  private boolean isStudentSessionAvailable()
  {
    try
    {
      if (AppRuntime.StudentSession != null)
        return true;

      startActivity(new Intent(getApplicationContext(), HomeActivity.class));
      finish();
      return false;
    }
    catch (Exception ex)
    {
      ErrorHandler.Log("NotifMessageAct.isStudentSessionAvailable", ex.getMessage(), ex);
      return false;
    }
  }

  private void initSettings()
  {
    // Config and the database connection must be ready before initComponents, because loadSpFilter
    // queries the database.
    Config.initialize(getApplicationContext());
    DbManager.connect(getApplicationContext());
  }

  private void initComponents()
  {
    setContentView(R.layout.notif_message_activity);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

    _rcNotifMessage = findViewById(R.id.rcNotifMessage);
    _rcNotifMessage.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
    _rcNotifMessage.setLayoutManager(mLayoutManager);
    _rcNotifMessage.setItemAnimator(new DefaultItemAnimator());
    _rcNotifMessage.setNestedScrollingEnabled(false);
    _rcNotifMessage.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState)
      {
      super.onScrollStateChanged(recyclerView, newState);

      // canScrollVertically(1) is false only when the list cannot move further down, so together
      // with the idle state this loads one more page each time scrolling stops at the bottom.
      if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE)
        loadNextNotifMessageList();
      }
    });

    _tvRefresh = findViewById(R.id.tvNotifMessageRefresh);
    _tvRefresh.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        refreshNotifMessage();
      }
    });

    _tvLoading = findViewById(R.id.tvLoading);

    Spinner cbFilter = findViewById(R.id.spFilter);
    _spFilter = new SpinnerLoader(NotifMessageActivity.this, cbFilter, new spFilterOnChange());

    loadSpFilter();
  }

  private void loadSpFilter()
  {
    try
    {
      _isCbLoading = true;
      LinkedHashMap<String, String> data = new LinkedHashMap<>();
      // The empty key comes first and means no title filter. Titles serve as both key and label.
      // LinkedHashMap keeps insertion order, so the empty entry stays on top and titles follow the
      // SQL ordering, while DISTINCT keeps put from overwriting entries.
      data.put("", "(semua notifikasi)");

      String sql = "SELECT DISTINCT title FROM opnotifmessage WHERE jibasid=? ORDER BY title";
      // Only titles of the current student's messages are listed. If StudentSession is null, this
      // line throws and the catch below shows the toast.
      Cursor c = DbManager.getConnection().rawQuery(sql, new String[] { String.valueOf(AppRuntime.StudentSession.DalnezaId) });

      DbCursorReader r = new DbCursorReader(c);
      if(r.moveToFirst())
      {
        do
        {
          String title = r.getString("title");
          data.put(title, title);
        }
        while (r.moveToNext());
      }
      r.close();

      _spFilter.showData(data);
      _spFilter.setPosition(0);
    }
    catch (Exception ex)
    {
      ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.loadSpFilter", Msg.appErr("anm82"), ex);
    }
  }

  private class spFilterOnChange implements AdapterView.OnItemSelectedListener
  {
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
      try
      {
        // The flag is cleared here, so only the one event raised while filling is skipped.
        if (_isCbLoading)
        {
          _isCbLoading = false;
          return;
        }

        // The filter key changed, so paging restarts at page zero before rows are read with the
        // new key.
        resetNotifMessageList();
        loadNotifMessageList();
        if (_rcAdapter != null) _rcAdapter.notifyDataSetChanged();
      }
      catch (Exception ex)
      {
        ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.onItemSelected", Msg.appErr("anm35"), ex);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {
    }
  }

  /**
   * Strings other than "ready" and "wait" leave the views as they are.
   */
  private void setGui(String state)
  {
    try
    {
      switch (state)
      {
        case "ready":
          _tvLoading.setVisibility(View.GONE);
          _tvRefresh.setEnabled(true);
          break;

        case "wait":
          _tvLoading.setVisibility(View.VISIBLE);
          _tvRefresh.setEnabled(false);
          break;
      }
    }
    catch (Exception ignored)
    {
    }
  }

  private void refreshNotifMessage()
  {
    try
    {
      setGui("wait");

      SchoolDataFactory sdf = new SchoolDataFactory(NotifMessageActivity.this);
      // The result arrives in FetchSchoolDataCallback, which sets the GUI back to ready on both
      // success and failure.
      sdf.fetchNotifMessage(new NotifMessageActivity.FetchSchoolDataCallback("notifmessage"), true);
    }
    catch (Exception ex)
    {
      setGui("ready");
      ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.refreshNotifMessage", Msg.appErr("anm03"), ex);
    }
  }

  private void loadNextNotifMessageList()
  {
    try
    {
      // The page is advanced before loading, so the rows read for the new _page value are appended
      // after those already shown.
      _page++;
      loadNotifMessageList();
      _rcAdapter.notifyDataSetChanged();
    }
    catch (Exception ex)
    {
      ErrorHandler.InformToast(getApplicationContext(), "NotifMessageAct.loadNextNotifMessageList", Msg.appErr("anm04"), ex);
    }
  }

  private void showNotifMessageList()
  {
    _rcAdapter = new NotifMessageActivity.RcAdapter(this);
    _rcNotifMessage.setAdapter(_rcAdapter);
  }

  private void resetNotifMessageList()
  {
    _page = 0;
    _lsNotif.clear();
    // Clears the rows on screen at once, and each caller then calls notifyDataSetChanged so the
    // adapter matches the emptied list.
    _rcNotifMessage.removeAllViews();
  }

  private void loadNotifMessageList()
  {
    String json = SchoolDataManager.loadNotifMessage(_spFilter.getSelectedKey(), _page, _itemPerPage);
    List<List<String>> source = JsonUtil.parseToStringMatrix(json);
    // A null parse result leaves the list as it was.
    if (source == null) return;

    _lsNotif.addAll(source);
  }

  class RcAdapter extends RecyclerView.Adapter<NotifMessageActivity.RcViewHolder>
  {
    private final NotifMessageActivity _activity;

    public RcAdapter(NotifMessageActivity activity)
    {
      _activity = activity;
    }

    @Override
    public NotifMessageActivity.RcViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      LayoutInflater inflater = LayoutInflater.from(NotifMessageActivity.this);
      // The row is inflated without a parent. The holder's itemView is the inner
      // lyNotifMessageRow, while ViewLayout keeps the inflated root that binding searches for its
      // text views.
      View vRow = inflater.inflate(R.layout.layout_notif_message_item, null);
      View v = vRow.findViewById(R.id.lyNotifMessageRow);
      NotifMessageActivity.RcViewHolder vh = new NotifMessageActivity.RcViewHolder(v);
      vh.setViewLayout(vRow);

      return vh;
    }

    @Override
    public void onBindViewHolder(NotifMessageActivity.RcViewHolder holder, int position)
    {
      try
      {
        final List<String> row = _lsNotif.get(position);

        View v = holder.ViewLayout;

        // The title is shown in bold, followed by three non-breaking spaces and then the body, and
        // the text is rendered as HTML. The same HTML string is passed to the detail dialog on
        // click.
        final String notifMessage = "<strong>" + row.get(0) + "</strong>&nbsp;&nbsp;&nbsp;" + row.get(1);
        final Spanned curriculum = HtmlCompat.fromHtml(notifMessage, HtmlCompat.FROM_HTML_MODE_LEGACY);
        final String notifDate = row.get(2);

        TextView tv = v.findViewById(R.id.tvNotifMessageText);
        tv.setText(curriculum);
        tv.setTextSize(13);

        tv.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View view)
          {
            try
            {
              _activity.showViewNotif(notifMessage, notifDate);
            }
            catch (Exception ignored)
            {
            }
          }
        });

        // The same date-time text at index 2 supplies both the time label and the day-month label.
        String time = DateUtil.timeToText(row.get(2));
        tv = v.findViewById(R.id.tvNotifMessageTime);
        tv.setText(time);

        String date = DateUtil.onlyDateMonth(notifDate);
        tv = v.findViewById(R.id.tvNotifMessageDate);
        tv.setText(date);
      }
      catch (Exception ex)
      {
        // Binding errors are only logged, so one bad row does not interrupt the rest of the list.
        ErrorHandler.Log("NotifMessageAct.onBindViewHolder", Msg.appErr("anm01"), ex);
      }
    }

    @Override
    public int getItemCount()
    {
      return _lsNotif.size();
    }
  }

  static class RcViewHolder extends RecyclerView.ViewHolder
  {
    public View ViewLayout;

    public RcViewHolder(View v)
    {
      super(v);
    }

    public void setViewLayout(View view)
    {
      ViewLayout = view;
    }
  }

  private class FetchSchoolDataCallback extends GenericCallback
  {
    public FetchSchoolDataCallback(String mode)
    {
    }

    @Override
    public void OnPositive(Object object)
    {
      setGui("ready");
      try
      {
        resetNotifMessageList();
        loadSpFilter();
        loadNotifMessageList();
        _rcAdapter.notifyDataSetChanged();
      }
      catch (Exception ex)
      {
        ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.FetchSchoolDataCallback.OnPositive", Msg.appErr("anm05"), ex);
      }
    }

    @Override
    public void OnNegative(Object object)
    {
      setGui("ready");
      if (AppRuntime.UserRight.Access != 1) return;

      try
      {
        resetNotifMessageList();
        loadNotifMessageList();
        _rcAdapter.notifyDataSetChanged();
      }
      catch (Exception ex)
      {
        ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.FetchSchoolDataCallback.OnNegative", Msg.appErr("anm06"), ex);
      }
    }
  }

  public void showToast(String message)
  {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * Opens ViewNotifFragment as a dialog that shows the HTML message text and its raw date text.
   */
  public void showViewNotif(String notif, String notifDate)
  {
    try
    {
      FragmentManager fm = getFragmentManager();
      ViewNotifFragment viewNotifDialog = new ViewNotifFragment();
      viewNotifDialog.setData(notif, notifDate);
      viewNotifDialog.show(fm, "ViewNotifFragment");
    }
    catch (Exception ex)
    {
      ErrorHandler.InformToast(NotifMessageActivity.this, "NotifMessageAct.showViewNotif", Msg.appErr("anm421"), ex);
    }
  }
}

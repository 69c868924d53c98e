/*
 * Shows the student's latest compulsory fee payments as a list. onCreate sets up config, connects
 * the database, clears all cached data and fills the title and user header from the student
 * session. Every onResume sends a new report request with screen info to the school gateway.
 * ServerResultListener checks the reply, parses Data with Gson into rows of strings, and turns
 * each row into a list item with four label/value lines. Errors in the reply are shown in error
 * dialogs.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridCellStyle;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridContainer;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridData;
import net.dalneza.jendelasekolah.android.library.listgrid.ListGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.util.func.ScreenMeasure;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class ReportKeuActivity extends AppCompatActivity
{
	/**
	 * Shared Gson used to parse the report rows.
	 */
	private final Gson _gson = new Gson();
	private LinearLayout _lyContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			// initSettings runs first; initComponents reads AppRuntime.StudentSession for the
			// header.
			initSettings();
			initComponents();
		}
		catch(Exception ex)
		{
			ErrorHandler.InformToast(getApplicationContext(), "ReportKeuAct_onCreate()", ex.getMessage(), ex);
		}
	}
	
	private void initSettings()
	{
		Config.initialize(getApplicationContext());
		DbManager.connect(getApplicationContext());
		// Every cached entry is dropped whenever this screen is created.
		CacheDataManager.clearAll();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// No cache is used, so each return to the screen asks the server again.
		sendRequestReport();
	}
	
	private void initComponents()
	{
		setContentView(R.layout.report_keu_01_activity);
		_lyContent = findViewById(R.id.lyContent);
		
		TextView tvReportTitle = findViewById(R.id.tvReportTitle);
		tvReportTitle.setText("Laporan Pembayaran Iuran Wajib Terakhir ");
		
		TextView tvUserInfo = findViewById(R.id.tvUserInfo);
		tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");
	}
	
	private void sendRequestReport()
	{
		try
		{
			// Screen measurements go as JSON in the last request field.
			String screenInfo = ScreenMeasure.InfoJson(this);
			String reportRequestEncrypted = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuIuranWajib, "", screenInfo);
			
			HttpManager fetcher = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
			fetcher.setQueryString("report", reportRequestEncrypted);
			fetcher.execute();
		}
		catch(Exception ex)
		{
			ErrorHandler.InformToast(this, "ReportKeuAct_sendRequestReport()", ex.getMessage(), ex);
		}
	}
	
	private class ServerResultListener implements HttpManagerListener
	{
		@Override
		public void OnResponse(String tag, String response)
		{
			try
			{
				// Cleared before the checks, so a failed reply leaves an empty screen rather than
				// old rows.
				_lyContent.removeAllViews();
				
				ResponseInfo responseInfo = ResponseReader.ParseResponseInfo(response);
				if(!responseInfo.Valid)
				{
					Box.Error(ReportKeuActivity.this, responseInfo.Message);
					return;
				}
				
				if(responseInfo.ServerStatus < 0)
				{
					Box.Error(ReportKeuActivity.this, responseInfo.Message);
					return;
				}
				
				// An exec code of 0 means Data is a message to show instead of rows.
				if(responseInfo.ExecCode == 0)
				{
					displayNoResult(responseInfo.Data);
					return;
				}
				
				// A TypeToken keeps the nested List<List<String>> type that generic erasure would
				// otherwise lose.
				Type listType = new TypeToken<List<List<String>>>() {}.getType();
				List<List<String>> list = _gson.fromJson(responseInfo.Data, listType);
				
				ListGridDesignLayout layout = new ListGridDesignLayout();
				layout.MainTitleStyle = new ListGridCellStyle()
				{{
					TextSize = 12;
					TextStyle = Typeface.defaultFromStyle(Typeface.BOLD);
				}};
				layout.IsUsingImage = false;
				layout.IsUsingCheckBox = false;
				layout.IsUsingAlternateColor = false;
				
				ListGridCellStyle subCellStyle = new ListGridCellStyle()
				{{
					TextSize = 11;
					MarginStart = 20;
					setWidth(400);
				}};
				
				ListGridCellStyle subCellStyle2 = new ListGridCellStyle()
				{{
					TextSize = 11;
					TextStyle = Typeface.defaultFromStyle(Typeface.BOLD);
					TextAlign = Gravity.RIGHT;
					setWidth(250);
					FgColor = "#000000";
				}};
				// Sub-text cells are addressed as (row, column). Column 0 labels share
				// subCellStyle (margin 20, width 400). Column 1 values are bold and right-aligned
				// at width 250: black for rows 0 and 1, green for row 2 (Diskon), blue for row 3
				// (Dibayarkan).
				layout.SubTextStyleTable.addStyle(0, 0, subCellStyle);
				layout.SubTextStyleTable.addStyle(0, 1, subCellStyle2);
				layout.SubTextStyleTable.addStyle(1, 0, subCellStyle);
				layout.SubTextStyleTable.addStyle(1, 1, subCellStyle2);
				
				ListGridCellStyle subCellStyle3 = new ListGridCellStyle()
				{{
					TextSize = 11;
					TextStyle = Typeface.defaultFromStyle(Typeface.BOLD);
					TextAlign = Gravity.RIGHT;
					setWidth(250);
					FgColor = "#008000"; //hijau
				}};
				layout.SubTextStyleTable.addStyle(2, 0, subCellStyle);
				layout.SubTextStyleTable.addStyle(2, 1, subCellStyle3);
				
				ListGridCellStyle subCellStyle4 = new ListGridCellStyle()
				{{
					TextSize = 11;
					TextStyle = Typeface.defaultFromStyle(Typeface.BOLD);
					TextAlign = Gravity.RIGHT;
					setWidth(250);
					FgColor = "#0000FF"; //biru
				}};
				layout.SubTextStyleTable.addStyle(3, 0, subCellStyle);
				layout.SubTextStyleTable.addStyle(3, 1, subCellStyle4);
				
				ListGridData gridData = new ListGridData();
				
				// Row columns are 0 date, 1 title, 2 payment, 3 discount and 4 amount paid. A row
				// with fewer than five entries throws, and the catch shows a toast with no list.
				for(int i = 0; i < list.size(); i++)
				{
					List<String> row = list.get(i);
					
					ListGridData.RowData newRow = gridData.newRowData();
					newRow.MainText = row.get(1);
					newRow.SubTextTable.addSubText(0, 0, "Tanggal Pembayaran");
					newRow.SubTextTable.addSubText(0, 1, row.get(0));
					newRow.SubTextTable.addSubText(1, 0, "Pembayaran");
					newRow.SubTextTable.addSubText(1, 1, row.get(2));
					newRow.SubTextTable.addSubText(2, 0, "Diskon");
					newRow.SubTextTable.addSubText(2, 1, row.get(3));
					newRow.SubTextTable.addSubText(3, 0, "Dibayarkan");
					newRow.SubTextTable.addSubText(3, 1, row.get(4));
					gridData.add(newRow);
				}
				
				// The list is built into _lyContent.
				ListGridContainer lgContainer = new ListGridContainer(ReportKeuActivity.this, _lyContent);
				lgContainer.show(layout, gridData);
			}
			catch(Exception ex)
			{
				ErrorHandler.InformToast(ReportKeuActivity.this, "ServerResultListener_OnResponse", ex.getMessage(), ex);
			}
		}
		
		@Override
		public void OnError(String tag, String message, Exception ex)
		{
			// Shows the listener's error message in a dialog.
			Box.Error(ReportKeuActivity.this, message);
		}
	}
	
	/**
	 * Adds a plain text message to _lyContent, which the listener has already cleared.
	 */
	private void displayNoResult(String msg)
	{
		TextView tvInfo = new TextView(this);
		tvInfo.setText(msg);
		tvInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_lyContent.addView(tvInfo);
	}
}

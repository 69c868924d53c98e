/*
 * Shows a student's savings summary as a table and lets each savings row be added to the online
 * payment cart. onResumeHandler uses the report saved in cache slot 2 when there is one, and
 * otherwise, like a swipe refresh, sends a request built from the student session to the school
 * gateway. ServerResultListener checks the reply step by step and hands good data to
 * processReportData, which caches it and builds a three-column grid. On newer app builds each row
 * also gets a pay icon. Tapping it stores that row's cart values in the two activity fields and
 * sends a cart check to the pay gateway, and the cart dialog opens only when the reply says the
 * item isn't in the cart yet.
 */
package net.dalneza.jendelasekolah.android.activity.report.keuangan;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.common.BaseSwipeReportActivity;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayDialogActivity;
import net.dalneza.jendelasekolah.android.data.api.CartData;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.data.protocol.UserProtocol;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Const;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellListener;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCellStyle;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridContainer;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridCustomCellColor;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridData;
import net.dalneza.jendelasekolah.android.library.tablegrid.TableGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseInfo;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.MsgBox;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class RekapTabunganSiswaActivity extends BaseSwipeReportActivity
{
	public RekapTabunganSiswaActivity()
	{
		super("KEUANGAN", "Rekap Tabungan Siswa");
	}
	
	/**
	 * Cart item of the last tapped pay icon. AddToCartListener sets it before the check request is
	 * sent, and SchoolDataResultListener reads it for the "already in cart" toast.
	 */
	private CartData _currCartData;
	/**
	 * JSON list of the last tapped row, passed as the "jsoncart" extra when the cart dialog opens.
	 */
	private String _currJsonCart;
	
	@Override
	protected void createCustomView()
	{
	
	}
	
	@Override
	protected void onCreateHandler()
	{

	}
	
	@Override
	protected void onResumeHandler()
	{
		try
		{
			if(!isStudentSessionAvailable())
				return;
			
			// A non-null value means a report was cached earlier under the id kept in CACHE_ID_2,
			// so it is redrawn without a server call.
			String ReportData = CacheDataManager.getString(Tag.REPORT_IDENTITY_2, AppRuntime.CACHE_ID_2);
			if(ReportData == null)
				sendRequestReportToSchool();
			else
			{
				// Clears the old grid first so each resume doesn't stack a second table. Passing
				// false keeps the same data from being written back to the cache.
				_lyContent.removeAllViews();
				processReportData(ReportData, false);
			}
		}
		catch(Exception ex)
		{
			ErrorHandler.InformToast(this, "RekapTabunganSiswaAct.onResumeHandler", Msg.appErr("j2yc3"), ex);
		}
	}
	
	@Override
	protected void setGui(String guiState)
	{
		try
		{
			// Only "wait" and "ready" change the loading label; any other state does nothing, and
			// exceptions here are ignored.
			switch(guiState)
			{
				case "wait" -> _tvLoading.setVisibility(View.VISIBLE);
				case "ready" -> _tvLoading.setVisibility(View.GONE);
			}
		}
		catch(Exception ignored)
		{
		
		}
	}
	
	@Override
	protected void onSwipeRefresh()
	{
		// With no session no request is sent, so the refresh is ended here; no listener will run
		// to do it.
		if(!isStudentSessionAvailable())
		{
			onFinishSwipeRefresh();
			return;
		}
		
		sendRequestReportToSchool();
	}
	
	private boolean isStudentSessionAvailable()
	{
		try
		{
			// With no student session it opens HomeActivity and finishes this screen, returning
			// false so callers stop. An exception also returns false, but without the redirect.
			if(AppRuntime.StudentSession == null)
			{
				Intent i = new Intent(getApplicationContext(), HomeActivity.class);
				startActivity(i);
				finish();
				return false;
			}
			
			return true;
		}
		catch(Exception ex)
		{
			ErrorHandler.Log("RekapTabunganSiswaAct.isStudentSessionAvailable", ex.getMessage(), ex);
			return false;
		}
	}
	
	/* Server Comm : Rekap Tabungan Siswa */
	
	private void sendRequestReportToSchool()
	{
		// Shows the wait state first; the listener or the catch below switches back to ready.
		try
		{
			setGui("wait"); //sebelum request ke server, tampilkan dulu gui status wait
			
			// Only the protocol code for the savings summary is filled in; the other request
			// fields stay empty and the session supplies the student.
			String reportRequestEncrypted = RequestBuilder.CreateWithStudentSession("", "", UserProtocol.ReportKeuRekapTabunganSiswa, "", "");
			HttpManager fetcher = new HttpManager(JsServer.SchoolGateway.getUrl(), new ServerResultListener());
			fetcher.setQueryString("report", reportRequestEncrypted);
			fetcher.execute();
		}
		catch(Exception ex)
		{
			setGui("ready");
			ErrorHandler.InformToast(this, "RekapTabunganSiswaAct.sendRequestReportToSchool()", Msg.appErr("jcx28"), ex);
		}
	}
	
	private class ServerResultListener implements HttpManagerListener
	{
		@Override
		public void OnResponse(String tag, String result)
		{
			// Ready is set and onDataReceived runs before parsing, so they happen for every reply,
			// whether it is good or bad.
			setGui("ready"); //kembalikan gui status ready
			onDataReceived();
			
			try
			{
				// Cleared before the checks, so a failed reply leaves an empty screen rather than
				// the old rows.
				_lyContent.removeAllViews();
				
				// Checked in order: unreadable reply, negative server status, negative exec code,
				// each with its own toast code. An exec code of 0 means Data holds a message to
				// show; anything above 0 means Data is the report JSON, which is then cached.
				ResponseInfo info = ResponseReader.ParseResponseInfo(result);
				if(!info.Valid)
				{
					showToast(Msg.appErr("jew911"));
					ErrorHandler.Log("RekapTabungaSiswaAct,OnResponse", info.Message, null);
					return;
				}
				
				if(info.ServerStatus < 0)
				{
					showToast(Msg.connSchoolErr("jew912"));
					ErrorHandler.Log("RekapTabungaSiswaAct,OnResponse", info.Message, null);
					return;
				}
				
				if(info.ExecCode < 0)
				{
					showToast(Msg.appSchoolErr("jew913"));
					ErrorHandler.Log("TRekapTabungaSiswaAct,OnResponse", info.Message, null);
					return;
				}
				
				if(info.ExecCode == 0)
				{
					displayNoResult(info.Data);
					return;
				}
				
				processReportData(info.Data, true);
			}
			catch(Exception ex)
			{
				setGui("ready");
				ErrorHandler.InformToast(RekapTabunganSiswaActivity.this, "RekapTabungaSiswaAct,OnResponse", Msg.appErr("jew914"), ex);
			}
		}
		
		@Override
		public void OnError(String tag, String message, Exception ex)
		{
			setGui("ready");
			onDataReceived();
			
			showToast(Msg.connJsErr("jew915"));
			ErrorHandler.Log("TabunganSiswaAct_onError", ex.getMessage(), ex);
		}
	}
	
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Appends to _lyContent without clearing it, so callers clear the layout first.
	 */
	private void displayNoResult(String msg)
	{
		TextView tvInfo = new TextView(this);
		tvInfo.setText(msg);
		tvInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_lyContent.addView(tvInfo);
	}
	
	/* Proses Report */
	private void processReportData(String reportData, boolean setCache)
	{
		// Each parsed row is read as [savings id, savings name, balance]. A null parse result
		// returns with nothing drawn. The finally block restores ready on every path.
		try
		{
			List<List<String>> reportList = JsonUtil.parseToStringMatrix(reportData);
			if(reportList == null)
				return;
			
			// Only server data is cached, before the empty check, so an empty result is cached
			// too. The id returned by saveClear is what onResumeHandler reads back from.
			if(setCache)
				AppRuntime.CACHE_ID_2 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_2, reportData); //simpan data json ke cache ke-2
			
			
			if(reportList.size() == 0)
			{
				displayNoResult("Belum ada data Tabungan Siswa");
				return;
			}
			
			TableGridDesignLayout layout = new TableGridDesignLayout();
			
			TableGridCustomCellColor myCustomColor = new TableGridCustomCellColor()
			{
				@Override
				public int cellColor(int rowNum, int colNum)
				{
					// Even row numbers are white and odd ones light blue, giving striped rows.
					if(rowNum % 2 == 0)
						return Color.parseColor("#ffffff");
					else
						return Color.parseColor("#eaf6ff");
				}
			};
			layout.CustomCellColor = myCustomColor;
			layout.HeaderStyle = TableGridCellStyle.defaultHeaderStyle();
			// Header widths are 100, 600 and 350, and the three column styles below follow the
			// same order. Rows add only the name and balance text, and the No column is styled as
			// a row number.
			layout.HeaderList.addHeader("No", Gravity.CENTER, 100);
			layout.HeaderList.addHeader("Tabungan", 600);
			layout.HeaderList.addHeader("Saldo", 350);
			layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultRowNumberStyle());
			layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultTextStyle());
			layout.ColumnStyleList.addTextStyle(TableGridCellStyle.defaultCurrencyStyle());
			
			// The icon style is added under the same build-number check as the row icons below, so
			// the two checks must change together.
			if(AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
				layout.ImageViewStyleList.addImageViewStyle(TableGridCellStyle.defaultImageViewStyle());
			
			TableGridData gridData = new TableGridData();
			
			for(int i = 0; i < reportList.size(); i++)
			{
				List<String> row = reportList.get(i);
				
				String idtab = row.get(0);
				String tab = row.get(1);
				
				TableGridData.RowData newRow = gridData.newRowData();
				newRow.addText(tab);
				// The balance in the third column is shown formatted as rupiah.
				newRow.addText(CurrencyUtil.NumberToRupiah(row.get(2)));
				
				if(AppRuntime.StudentSession.AppBuildNum >= Const.AppVer20_BuildNum)
				{
					// A fixed 14-entry list: type "SISTAB" at index 0, savings id at index 3 and
					// name at index 6. Its JSON becomes both the icon's cell value and the cart
					// payload for the dialog.
					List<String> dataList = new ArrayList();
					dataList.add("SISTAB");
					dataList.add("0");
					dataList.add("0");
					dataList.add(idtab);
					dataList.add("0");
					dataList.add("0");
					dataList.add(tab);
					dataList.add("0");
					dataList.add("0");
					dataList.add("0");
					dataList.add("0");
					dataList.add("10000");
					dataList.add("10000000");
					dataList.add("");
					String jsonDataList = _gson.toJson(dataList);
					
					// Only type, savings id and name are set; this object is what the cart check
					// sends.
					CartData cartData = new CartData();
					cartData.Jenis = "SISTAB";
					cartData.IdTabungan = idtab;
					cartData.Nama = tab;
					
					newRow.SubBitmapList.addBitmap(ImageUtil.fromResource(this, R.drawable.ic_bayar), jsonDataList, new AddToCartListener(jsonDataList, cartData));
				}
				
				gridData.addRowData(newRow);
			}
			
			TableGridContainer container = new TableGridContainer(this, _lyContent);
			container.show(layout, gridData);
		}
		catch(Exception ex)
		{
			ErrorHandler.InformToast(getApplicationContext(), "RekapTabunganSiswaAct.processReportData", Msg.appErr("jskeb"), ex);
		}
		finally
		{
			setGui("ready");
		}
	}
	
	/* Aksi : Bayar Tagihan */
	private class AddToCartListener implements TableGridCellListener
	{
		/**
		 * Each pay icon gets its own listener holding that row's JSON and cart data.
		 */
		public AddToCartListener(String jsonCart, CartData cartData)
		{
			_jsonCart = jsonCart;
			_cartData = cartData;
		}
		
		private final String _jsonCart;
		private final CartData _cartData;
		
		@Override
		public void OnCellClick(String cellClicked, Object arg)
		{
			// Unverified accounts are stopped before any request is made.
			if(!AppRuntime.JsSession.IsVerified())
			{
				showToast("Silahkan verifikasi akun dahulu");
				return;
			}
			
			// Both fields are set before the request because the result listener and
			// showAddToCartActivity read them rather than this listener.
			_currCartData = _cartData;
			_currJsonCart = _jsonCart;
			fetchCheckCartPay(JsonUtil.toJson(_cartData));
		}
	}
	
	private void fetchCheckCartPay(String cartData)
	{
		// Wraps the cart JSON in an OnlinePayData with op "CheckCartPay" plus the school, user and
		// pay-user ids. The result is encrypted and sent as the "checkcartpay" query value.
		try
		{
			setGui("wait");
			
			OnlinePayData data = new OnlinePayData();
			data.SchoolId = AppRuntime.StudentSession.SchoolId;
			data.Op = "CheckCartPay";
			data.DalnezaId = AppRuntime.StudentSession.DalnezaId;
			data.Data = cartData;
			data.JsUserId = AppRuntime.JsSession.UserId;
			String encryptedData = RequestBuilder.CreateSchoolDataQs(JsonUtil.toJson(data));
			
			HttpManager fetcher = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
			fetcher.setQueryString("checkcartpay", encryptedData);
			fetcher.execute();
		}
		catch(Exception ex)
		{
			setGui("ready");
			ErrorHandler.InformToast(this, "TabunganSiswaAct.fetchCheckCartPay", Msg.appErr("ja009"), ex);
		}
	}
	
	private class SchoolDataResultListener implements HttpManagerListener
	{
		@Override
		public void OnResponse(String tag, String result)
		{
			try
			{
				setGui("ready");
				
				// The reply is unwrapped twice. The outer layer is parsed with
				// SecureData.DeltaResponse, then its Data is parsed again as a GenericReturn. A
				// negative Value at either level stops here.
				GenericReturn ret = ResponseReader.ParseString(result, SecureData.DeltaResponse);
				if(ret.Value < 0)
				{
					showToast(Msg.appErr("jt7fq1"));
					ErrorHandler.Log("RekapTabunganSiswaAct.OnResponse", ret.Text, null);
					return;
				}
				
				ret = GenericReturn.fromJson(ret.Data.toString());
				if(ret.Value < 0)
				{
					Box.Sorry(RekapTabunganSiswaActivity.this, MsgBox.connJsErr("jt7fq2"));
					ErrorHandler.Log("RekapTabunganSiswaAct.OnResponse", ret.Text, null);
					return;
				}
				
				// An inner Data of "0" opens the cart dialog; any other value is taken to mean the
				// item is already in the cart.
				if(ret.Data.equals("0")) //belum ada di keranjang
				{
					showAddToCartActivity();
				}
				else //sudah ada di keranjang
				{
					showToast("Iuran " + _currCartData.Nama + " telah ada di keranjang pembayaran");
				}
			}
			catch(Exception ex)
			{
				showToast(Msg.appErr("jt7fq3"));
				ErrorHandler.Log("RekapTabunganSiswaAct.OnResponse", ex.getMessage(), null);
			}
		}
		
		@Override
		public void OnError(String tag, String message, Exception ex)
		{
			setGui("ready");
			Box.Sorry(RekapTabunganSiswaActivity.this, MsgBox.connJsErr("jt7fq4"));
			ErrorHandler.Log("RekapTabunganSiswaAct.OnError", ex.getMessage(), null);
		}
	}
	
	private void showAddToCartActivity()
	{
		try
		{
			// Opens the cart dialog with the stored row JSON and iddata "0".
			Intent i = new Intent(getApplicationContext(), CartPayDialogActivity.class);
			i.putExtra("jsoncart", _currJsonCart);
			i.putExtra("iddata", "0");
			startActivity(i);
		}
		catch(Exception ex)
		{
			ErrorHandler.InformToast(this, "RekapTabunganSiswaAct.AddToCartListener", Msg.appErr("jrxc3"), ex);
		}
	}
}

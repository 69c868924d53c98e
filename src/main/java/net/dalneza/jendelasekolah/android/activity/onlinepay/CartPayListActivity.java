/*
 * Shows the items of one student's payment cart in a grid with their total, and lets the user
 * edit, remove or check out those items. Each onResume reads the intent extras and calls
 * fetchListCartPay, and every server reply comes back to SchoolDataResultListener, which picks the
 * next step by request tag. Removing an item takes two requests in order: InitTrans returns a
 * transaction id, then RemoveCartPay sends that id with the item stored in _idDataToRemove.
 * showListCartPay fills _cartNo, _totalPay, _stPay and _serviceFee, so checkout uses the values of
 * the last list shown. setGui disables the controls while a request is in flight.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.ConfirmCheckoutFragment;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.data.api.OnlinePayData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Env;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellListener;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridCellStyle;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridContainer;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridData;
import net.dalneza.jendelasekolah.android.library.compactgrid.CompactGridDesignLayout;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.Box;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialog;
import net.dalneza.jendelasekolah.android.util.tools.SimpleDialogListener;

public class CartPayListActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Any failure while binding the layout is shown as a toast instead of crashing the
		// activity.
		try
		{
			this.initComponents();
		}
		catch (Exception ex)
		{
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.onCreate", Msg.appErr("j9qe4"), ex);
		}
	}

	private void initComponents()
	{
		this.setContentView(R.layout.onlinepay_cart_pay_list_activity);

		TextView tvUserInfo = this.findViewById(R.id.tvUserInfo);
		// Shows the session user name with the id in parentheses, for example "Budi (12345)".
		tvUserInfo.setText(AppRuntime.StudentSession.UserName + " (" + AppRuntime.StudentSession.UserId + ")");

		_tvLoading = this.findViewById(R.id.tvLoading);
		// The loading label stays hidden until setGui("wait") is called by a request.
		_tvLoading.setVisibility(View.GONE);

		_lyContent = this.findViewById(R.id.lyContent);
		_tvTotal = this.findViewById(R.id.tvTotal);
		_tvCartNo = this.findViewById(R.id.tvCartNo);
		_tvCartCreateDate = this.findViewById(R.id.tvCartCreateDate);

		_btCheckout = this.findViewById(R.id.btCheckout);
		_btCheckout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Checks run in order: a ClientUsage of "0" gets the demo-account message, then an
				// unverified JsSession gets the verify message, and only after both does the
				// confirm dialog open.
				if( AppRuntime.StudentSession.ClientUsage.equals("0") )
				{
					showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
					return;
				}

				if( !AppRuntime.JsSession.IsVerified() )
				{
					showToast("Silahkan verifikasi akun dahulu");
					return;
				}

				showConfirmCheckoutDialog();
			}
		});

		_tvMuatUlang = this.findViewById(R.id.tvMuatUlang);
		_tvMuatUlang.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Reload is throttled by AppRuntime against LastTimeFetchData, which is set only
				// after a list has been drawn, so a failed fetch does not start the throttle.
				if( !AppRuntime.IsAllowedFetchData(LastTimeFetchData) )
					return;

				fetchListCartPay();
			}
		});

		ImageView ivLogoJendelaSekolah = this.findViewById(R.id.ivLogoJendelaSekolah);
		ivLogoJendelaSekolah.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});
	}

	/**
	 * Public so that code outside the activity can return the controls to the ready state when
	 * checkout is abandoned.
	 */
	public void cancelCheckout()
	{
		setGui("ready");
	}

	/**
	 * Builds the CheckoutCart payload from the cart state captured by the last showListCartPay,
	 * with info going into Desc, then hands off to CheckoutActivity.
	 */
	public void sendConfirmCheckout(String info)
	{
		try
		{
			setGui("wait");

			OnlinePayData jsonOpData = new OnlinePayData();

			jsonOpData.SchoolId = AppRuntime.StudentSession.SchoolId;
			jsonOpData.Op = "CheckoutCart";
			jsonOpData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
			jsonOpData.Nomor = _cartNo;
			jsonOpData.Desc = info;
			jsonOpData.Info = _stPay;
			jsonOpData.Jenis = "2";
			// Converts the int sum to text, so 150000 becomes "150000".
			jsonOpData.Jumlah = _totalPay + "";
			jsonOpData.ServiceFee = _serviceFee;
			jsonOpData.UserId = AppRuntime.StudentSession.UserId;
			jsonOpData.UserName = AppRuntime.StudentSession.UserName;
			jsonOpData.UserCol = "nis";
			jsonOpData.Dept = AppRuntime.StudentSession.Departemen;
			jsonOpData.IdDept = AppRuntime.StudentSession.IdDepartemen;
			jsonOpData.JsUserId = AppRuntime.JsSession.UserId;
			jsonOpData.JsUserName = AppRuntime.JsSession.UserName;
			jsonOpData.NomorTs = "";

			// The device list keeps a fixed order: device id, device name, Android version, app
			// version, and it is sent as a JSON array.
			List<String> devInfoLst = new ArrayList<String>();
			devInfoLst.add(AppRuntime.DeviceId);
			devInfoLst.add(Env.GetDeviceName());
			devInfoLst.add(Env.GetAndroidVersion());
			devInfoLst.add(AppInfo.AppVer);

			jsonOpData.DevInfo = JsonUtil.toJson(devInfoLst);

			Intent i = new Intent(getApplicationContext(), CheckoutActivity.class);
			i.putExtra("opd", JsonUtil.toJson(jsonOpData));
			i.putExtra("nomor", _cartNo);
			i.putExtra("total", _totalPay + "");
			startActivity(i);
			// Finishing removes this screen from the back stack, so Back from checkout does not
			// land on the cart list.
			finish();
		}
		catch (Exception ex)
		{
			// The method set "wait" at the start, so on failure it has to put the controls back to
			// ready.
			setGui("ready");
			ErrorHandler.InformToast(this, "CartPayListAct.confirmCheckout()", Msg.appErr("jdfes"), ex);
		}
	}

	private void showConfirmCheckoutDialog()
	{
		try
		{
			FragmentManager manager = getFragmentManager();
			ConfirmCheckoutFragment ccf = new ConfirmCheckoutFragment();
			// The dialog gets this activity along with the total and the comma-joined bill names
			// built in showListCartPay.
			ccf.setData(this, getApplicationContext(), _totalPay+"", _stPay);
			ccf.show(manager, "ConfirmCheckout");
		}
		catch (Exception ex)
		{
			ErrorHandler.InformToast(this, "DetailTagihanAct.showConfirmCheckoutDialog", Msg.appErr("j1bay"), ex);
		}
	}

	/**
	 * Only "wait" and "ready" have an effect; any other string leaves the controls unchanged, and
	 * exceptions are swallowed.
	 */
	private void setGui(String action)
	{
		try
		{
			switch(action)
			{
				case "wait":
				{
					_tvLoading.setVisibility(View.VISIBLE);

					_btCheckout.setEnabled(false);
					_tvMuatUlang.setEnabled(false);
					break;
				}
				case "ready":
				{
					_tvLoading.setVisibility(View.GONE);

					_btCheckout.setEnabled(true);
					_tvMuatUlang.setEnabled(true);
					break;
				}
			}
		}
		catch (Exception ex) { }
	}

	/**
	 * Returns true when a student session exists; otherwise it opens HomeActivity, finishes this
	 * screen and returns false. An exception is logged and also gives false.
	 */
	private boolean isStudentSessionAvailable()
	{
		try
		{
			if( AppRuntime.StudentSession != null )
				return true;

			Intent i = new Intent(getApplicationContext(), HomeActivity.class);
			startActivity(i);
			finish();
		}
		catch (Exception ex)
		{
			ErrorHandler.Log("CartPayListAct.isStudentSessionAvailable", ex.getMessage(), ex);
		}

		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			if( !isStudentSessionAvailable() )
				return;

			// The extras are read again on every resume, so each return to this screen fetches the
			// list again, including after the edit dialog closes.
			_cartStatus = getIntent().getStringExtra("cartstatus");

			_showCheckout = getIntent().getStringExtra("showcheckout");
			// A showcheckout of "0" hides checkout; "1" also enables the edit and delete icons in
			// showListCartPay.
			if( _showCheckout.equals("0") )
			{
				Button bt = findViewById(R.id.btCheckout);
				bt.setVisibility(View.GONE);
			}

			// An empty cartno lists carts by _cartStatus; a non-empty one makes fetchListCartPay
			// query that cart number.
			_cartNoIntent = getIntent().getStringExtra("cartno");

			fetchListCartPay();
		}
		catch (Exception ex)
		{
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.onResume", ex.getMessage(), ex);
		}
	}

	private void showToast(String mess)
	{
		Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
	}

	private void showOnlinePayMainActivity(boolean isFinish)
	{
		try
		{
			Intent i = new Intent(getApplicationContext(), OnlinePayMainActivity.class);
			// The "refresh" action extra is passed to OnlinePayMainActivity.
			i.putExtra("action", "refresh");
			startActivity(i);
			if( isFinish )
				finish();
		}
		catch (Exception ex)
		{
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.showOnlinePayMainActivity", Msg.appErr("jxfyq"), ex);
		}
	}

	/**
	 * The response is a JSON list of two strings: a header list (cart number, creation date,
	 * service fee) and a detail matrix. If any of the three parses returns null, the method
	 * returns and the previous display stays as it was.
	 */
	private void showListCartPay(String responseData, boolean withCartData)
	{
		try
		{
			List<String> lst = JsonUtil.parseToStringList(responseData);
			if( lst == null )
				return;

			List<String> hdLst = JsonUtil.parseToStringList(lst.get(0));
			if( hdLst == null )
				return;

			List<List<String>> dtLst = JsonUtil.parseToStringMatrix(lst.get(1));
			if( dtLst == null )
				return;

			_cartNo = hdLst.get(0);

			_tvCartNo.setText(hdLst.get(0));
			_tvCartCreateDate.setText(hdLst.get(1));

			_serviceFee = hdLst.get(2);

			CompactGridDesignLayout cgl = new CompactGridDesignLayout();

			cgl.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
			cgl.MainTitleStyle = CompactGridCellStyle.defaultMainTextStyle();
			cgl.SubTitleStyle = CompactGridCellStyle.defaultSubTextStyle();

			// Column widths are 80, 300, 250 and 370 for number, bill, discount and subtotal.
			cgl.HeaderList.addHeader("No", Gravity.CENTER, 80);
			cgl.HeaderList.addHeader("Pembayaran", Gravity.CENTER, 300);
			cgl.HeaderList.addHeader("Diskon", Gravity.CENTER, 250);
			cgl.HeaderList.addHeader("Sub Total", Gravity.CENTER, 370);

			cgl.RowNumberStyle = CompactGridCellStyle.defaultRowNumberStyle();
			// The three currency styles apply in order to amount, discount (green) and subtotal
			// (blue), matching the addData columns 0 to 2.
			cgl.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle());
			cgl.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#008000"));
			cgl.ColumnStyleList.addTextStyle(CompactGridCellStyle.defaultCurrencyStyle("#0000FF"));

			// The two image styles are added only when checkout is shown, matching the two icons
			// added per row below.
			if( _showCheckout.equals("1") )
			{
				cgl.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
				cgl.ImageViewStyleList.addImageViewStyle(CompactGridCellStyle.defaultImageViewStyle());
			}

			// The totals are reset before summing so that a reload does not add onto the previous
			// sum.
			_totalPay = 0;
			_stPay = "";

			CompactGridData gridData = new CompactGridData();
			for(int i = 0; i < dtLst.size(); i++)
			{
				List<String> item = dtLst.get(i);

				// Row columns: 0 payment id, 1 type code, 2 bill name, 3 amount, 4 discount, 6
				// cart JSON for the editor.
				String idPembayaran = item.get(0);
				String jenis = item.get(1);

				String jenisTitle = OnlinePayFunc.namaIuran(jenis);

				String tagihan = item.get(2);
				String jBayar = item.get(5);
				String deltaCart = item.get(6);
				int jmlBayar = Integer.parseInt(item.get(3));
				int jmlDiskon = Integer.parseInt(item.get(4));
				// For example, an amount of 100000 with a discount of 10000 gives 90000, which is
				// added to _totalPay; the bill names are joined as "A, B".
				int total = jmlBayar - jmlDiskon;

				_totalPay += total;

				if( !_stPay.equals("") )
					_stPay += ", ";

				_stPay += tagihan;

				CompactGridData.RowData row = gridData.newRowData();
				row.MainTitle = tagihan;
				row.SubTitle = jenisTitle;

				row.TableData.addData(0, 0, CurrencyUtil.NumberToRupiah(jmlBayar+""));
				row.TableData.addData(0, 1, CurrencyUtil.NumberToRupiah(jmlDiskon+""));
				row.TableData.addData(0, 2, CurrencyUtil.NumberToRupiah(total+""));

				// Rows with type "BL" get no edit or delete icons even when checkout is shown.
				if( _showCheckout.equals("1") && !jenis.equals("BL") )
				{
					row.SubBitmapList.addBitmap(
							ImageUtil.fromResource(this, R.drawable.ic_ubah),
							"",
							new EditListener(idPembayaran, jmlBayar+"", jmlDiskon+"", deltaCart));

					// The delete icon's tag is the payment id, which reaches
					// HapusListener.OnCellClick as idData.
					row.SubBitmapList.addBitmap(
							ImageUtil.fromResource(this, R.drawable.ic_hapus),
							idPembayaran,
							new HapusListener());
				}

				gridData.addRowData(row);
			}

			// A new container is built over _lyContent each time the list is shown.
			CompactGridContainer gridContainer = new CompactGridContainer(this, _lyContent);
			gridContainer.show(cgl, gridData);

			_tvTotal.setText(CurrencyUtil.NumberToRupiah(_totalPay+""));

			// The timestamp is recorded only after a successful draw; the reload button's throttle
			// compares against it.
			LastTimeFetchData = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.showListCartPay()", Msg.appErr("jyt6g"), ex);
		}
	}

	/**
	 * Captures one row's values when the grid is built and passes them as extras to
	 * CartPayDialogActivity. No result is awaited; the list is refreshed by onResume when this
	 * screen comes back.
	 */
	private class EditListener implements CompactGridCellListener
	{
		private String _idData;
		private String _jBayar;
		private String _jDiskon;
		private String _jsonCart;

		public EditListener(String idData, String jBayar, String jDiskon, String jsonCart)
		{
			_idData = idData;
			_jBayar = jBayar;
			_jDiskon = jDiskon;
			_jsonCart = jsonCart;
		}

		@Override
		public void OnCellClick(String tagValue, Object objValue)
		{
			try
			{
				if( AppRuntime.StudentSession.ClientUsage.equals("0") )
				{
					showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
					return;
				}

				Intent i = new Intent(getApplicationContext(), CartPayDialogActivity.class);
				i.putExtra("jsoncart", _jsonCart);
				i.putExtra("iddata", _idData);
				i.putExtra("jbayar", _jBayar);
				i.putExtra("jdiskon", _jDiskon);
				startActivity(i);
			}
			catch (Exception ex)
			{
				ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.EditListener", Msg.appErr("jsfy3"), ex);
			}
		}
	}

	/**
	 * Asks for confirmation, and a positive answer starts the two-step removal through
	 * sendInitTransaction with the tag payment id.
	 */
	private class HapusListener implements CompactGridCellListener
	{
		@Override
		public void OnCellClick(final String idData, Object objValue)
		{
			try
			{
				if( AppRuntime.StudentSession.ClientUsage.equals("0") )
				{
					showToast("Maaf, fitur ini tidak tersedia untuk akun demo");
					return;
				}

				String title = "Konfirmasi";
				String message = "Hapus pembayaran ini?";

				SimpleDialogListener notify = new SimpleDialogListener()
				{
					@Override
					public void onPositive()
					{
						sendInitTransaction(idData);
					}

					@Override
					public void onNegative() { }
				};

				SimpleDialog dialog = new SimpleDialog(CartPayListActivity.this, title, message, notify );
				dialog.showOkCancel();
			}
			catch (Exception ex)
			{
				ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.HapusListener", Msg.appErr("jn8h4"), ex);
			}
		}
	}

	/**
	 * Posts a ListCartPay or ListCartPayByCartNo request tagged "listcartpay"; its reply is drawn
	 * by showListCartPay.
	 */
	private void fetchListCartPay()
	{
		try
		{
			setGui("wait");

			OnlinePayData jsonOpData = new OnlinePayData();
			jsonOpData.SchoolId = AppRuntime.StudentSession.SchoolId;
			jsonOpData.Op = "ListCartPay";
			jsonOpData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
			jsonOpData.JsUserId = AppRuntime.JsSession.UserId;
			jsonOpData.Data = _cartStatus;

			if( !_cartNoIntent.equals("") )
			{
				jsonOpData.Op = "ListCartPayByCartNo";
				jsonOpData.Nomor = _cartNoIntent;
			}

			String requestData = JsonUtil.toJson(jsonOpData);
			String postBodyData = RequestBuilder.CreateSchoolDataQs(requestData);

			HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
			httpManager.setQueryString("listcartpay", postBodyData);
			httpManager.execute();
		}
		catch (Exception ex)
		{
			setGui("ready");
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.fetchListCartPay", Msg.appErr("jsat4"), ex);
		}
	}

	// Requests a transaction id first; the item is removed once it arrives
	private void sendInitTransaction(String idData)
	{
		try
		{
			setGui("wait");

			// Stored because the InitTrans reply only brings back a tag and a body, and the
			// removal needs this id afterwards.
			_idDataToRemove = idData;

			OnlinePayData jsonOpData = new OnlinePayData();
			jsonOpData.Op = "InitTrans";

			String requestData = JsonUtil.toJson(jsonOpData);
			String postBodyData = RequestBuilder.CreateSchoolDataQs(requestData);

			HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
			httpManager.setQueryString("inittrans", postBodyData);
			httpManager.execute();
		}
		catch (Exception ex)
		{
			setGui("ready");
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.sendInitTransaction", Msg.appErr("jp4dc"), ex);
		}
	}

	/**
	 * Sends [cart number, item id] as JSON together with the transaction id from the preceding
	 * InitTrans reply.
	 */
	private void sendRemoveCartItam(String idData)
	{
		try
		{
			setGui("wait");

			List<String> lst = new ArrayList<String>();
			lst.add(_cartNo);
			lst.add(idData);

			OnlinePayData jsonOpData = new OnlinePayData();
			jsonOpData.SchoolId = AppRuntime.StudentSession.SchoolId;
			jsonOpData.Op = "RemoveCartPay";
			jsonOpData.DalnezaId = AppRuntime.StudentSession.DalnezaId;
			jsonOpData.Data = JsonUtil.toJson(lst);
			jsonOpData.TransactionId = _transactionId;

			String requestData = JsonUtil.toJson(jsonOpData);
			String postBodyData = RequestBuilder.CreateSchoolDataQs(requestData);

			HttpManager httpManager = new HttpManager(ApiUrl.JsPayGate_OnlinePay(), new SchoolDataResultListener());
			httpManager.setQueryString("removecartpay", postBodyData);
			httpManager.execute();
		}
		catch (Exception ex)
		{
			setGui("ready");
			ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.sendRemoveCartItam", Msg.appErr("jbt47"), ex);
		}
	}

	/**
	 * One listener class handles all three requests, and the query-string tag chooses the branch.
	 */
	private class SchoolDataResultListener implements HttpManagerListener
	{
		@Override
		public void OnResponse(String tag, String responseStr)
		{
			// Ready is restored first; any follow-up request it starts sets "wait" again.
			setGui("ready");

			try
			{
				// Replies have two layers: the outer one is parsed with SecureData.DeltaResponse,
				// the inner one is GenericReturn JSON. A negative Value at either layer shows a
				// Sorry box and stops.
				GenericReturn makeRet = ResponseReader.ParseString(responseStr, SecureData.DeltaResponse);

				if( makeRet.Value < 0 )
				{
					String transferMessage = Msg.appErr("jwdng1");
					Box.Sorry(CartPayListActivity.this, transferMessage);
					ErrorHandler.Log("CartPayListAct.OnResponse", "Gagal membaca response", null);
					return;
				}

				GenericReturn genericReturn = GenericReturn.fromJson(makeRet.Data.toString());
				if( genericReturn.Value < 0 )
				{
					Box.Sorry(CartPayListActivity.this, genericReturn.Text);
					ErrorHandler.Log("CartPayListAct.OnResponse", genericReturn.Text, null);
					return;
				}

				if( tag.equals("listcartpay") )
				{
					showListCartPay(genericReturn.Data.toString(), true);
				}
				else if( tag.equals("removecartpay") )
				{
					// A reply of "1" reloads the list; any other value is treated as the cart
					// having been deleted, and the screen goes to the main online-pay screen and
					// finishes.
					if( genericReturn.Data.toString().equals("1") )
						fetchListCartPay();
					else
					{
						showToast("Keranjang pembayaran telah dihapus");
						showOnlinePayMainActivity(true);
					}
				}
				else if( tag.equals("inittrans") )
				{
					// The second step of the removal starts only after the transaction id has
					// arrived.
					_transactionId = genericReturn.Data.toString();
					sendRemoveCartItam(_idDataToRemove);
				}
			}
			catch (Exception ex)
			{
				ErrorHandler.InformToast(CartPayListActivity.this, "CartPayListAct.OnResponse()", Msg.appErr("jwdng3"), ex);
			}
		}

		@Override
		public void OnError(String tag, String lastStatus, Exception ex)
		{
			// A network error re-enables the controls and shows the connection message; it does
			// not retry.
			setGui("ready");
			showToast(Msg.connJsErr("jwdng4"));
			ErrorHandler.Log("CartPayAddAct.OnError()", ex.getMessage(), ex);
		}
	}

	private LinearLayout _lyContent;
	private TextView _tvTotal;
	private TextView _tvCartNo;
	private TextView _tvCartCreateDate;
	private Button _btCheckout;
	private TextView _tvMuatUlang;
	private TextView _tvLoading;

	/**
	 * Set from the first header field of the last list shown; it is used by checkout and by
	 * removal.
	 */
	private String _cartNo;

	private String _showCheckout;
	private String _cartStatus;
	private String _cartNoIntent;
	private String _stPay;
	/**
	 * Sum of amount minus discount over all rows of the last list shown.
	 */
	private int _totalPay;
	private String _serviceFee;

	/**
	 * Milliseconds since epoch of the last successful list draw; it stays 0 until then.
	 */
	private long LastTimeFetchData;
	private String _transactionId;
	private String _idDataToRemove;
}

/*
 * Refreshes the current school's server addresses from the control server and applies them to
 * local storage and the live connection settings. Once ApiUrl.fetchBasePath reports success, an
 * encoded request carrying the school id from AppRuntime.StudentSession is sent. ServerListener
 * unwraps the reply and routes it by tag to a handler. The handler writes the addresses into the
 * school's opschoollist row, copies them into the session and points JsServer.SchoolData and
 * JsServer.PayGate at them. AppRuntime.AlreadyUpdateServerAddressInfo is set only after a reply is
 * fully applied, and it blocks further requests.
 */
package net.dalneza.jendelasekolah.android.manager.update;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.net.URLEncoder;
import java.util.List;

import net.dalneza.jendelasekolah.android.data.api.UpdateServiceData;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.JsServer;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class UpdateManager {

	public static void CheckUpdateApplicationData() {
		UpdateServerAddressInfo();
	}

	private static void UpdateServerAddressInfo() {
		try {
			// Once a reply has been applied, the flag stays true and later checks send nothing. If
			// applying a reply fails, the flag is reset so the next check asks again.
			if (AppRuntime.AlreadyUpdateServerAddressInfo == false) {
				ApiUrl.fetchBasePath(new GenericCallback() {

					// The address request is built only after the base path is known, because the
					// update service URL is taken from ApiUrl.
					@Override
					public void OnPositive(Object data) {
						// update info server
						UpdateManager.fetchUpdateServerAddressInfo();
					}

					@Override
					public void OnNegative(Object data) {
					}

				});
			}
		} catch (Exception e) {
			ErrorHandler.Log("UpdateManager.CheckJsPgServerAddr", e.getMessage(), e);
		}
	}

	private static void fetchUpdateServerAddressInfo() {
		try {
			// The request needs the student's SchoolId, so with no session the update is skipped
			// silently and the flag stays false.
			if (AppRuntime.StudentSession == null)
				return;

			UpdateServiceData data = new UpdateServiceData();
			data.Op = "UpdateServerAddressInfo";
			data.SchoolId = AppRuntime.StudentSession.SchoolId;

			// The JSON request is encoded with DeltaInfo and base key 10000, giving a pair of key
			// text and Base64 data.
			Pair<String, String> p = SecureData.Secure(JsonUtil.toJson(data), SecureData.DeltaInfo, 10000);
			String skey = p.first.toString();
			// Base64 output can contain '+', '/' and '=', which are reserved in a query string, so
			// the data is URL-encoded before being sent as skey=sdata.
			String sdata = URLEncoder.encode(p.second.toString(), "UTF-8");

			HttpManager http = new HttpManager(ApiUrl.JsControlServer_UpdateService(), new ServerListener());
			// The first argument is the same string OnResponse compares against to route the reply
			// to processUpdateServerAddressInfo.
			http.setQueryString("updateserveraddressinfo", skey + "=" + sdata);
			http.execute();
		} catch (Exception e) {
			ErrorHandler.Log("UpdateManager.fetchUpdateServerAddressInfo", e.getMessage(), e);
		}
	}

	@SuppressWarnings("unused")
	private static void CheckJsPgServerAddr() {
		try {
			// check server pg info
			if (AppRuntime.StudentSession.JsPgServerAddr == null || AppRuntime.StudentSession.JsPgServerAddr.equals("")) {
				ApiUrl.fetchBasePath(new GenericCallback() {

					@Override
					public void OnPositive(Object data) {
						// fetch pg server info
						UpdateManager.fetchPgServerInfo();
					}

					@Override
					public void OnNegative(Object data) {
					}

				});
			}
		} catch (Exception e) {
			ErrorHandler.Log("UpdateManager.CheckJsPgServerAddr", e.getMessage(), e);
		}
	}

	@SuppressWarnings("unused")
	private static void fetchPgServerInfo() {
		try {
			UpdateServiceData data = new UpdateServiceData();
			data.Op = "GetPgServerInfo";
			data.SchoolId = AppRuntime.StudentSession.SchoolId;

			Pair<String, String> p = SecureData.Secure(JsonUtil.toJson(data), SecureData.DeltaInfo, 10000);
			String skey = p.first.toString();
			String sdata = URLEncoder.encode(p.second.toString(), "UTF-8");

			HttpManager http = new HttpManager(ApiUrl.JsControlServer_UpdateService(), new ServerListener());
			http.setQueryString("getpgserverinfo", skey + "=" + sdata);
			http.execute();
		} catch (Exception e) {
			ErrorHandler.Log("UpdateManager.fetchPgServerInfo", e.getMessage(), e);
		}
	}

	@SuppressWarnings("unused")
	private static void processGetPgServerInfo(String sdata) {
		try {
			SQLiteDatabase db = DbManager.getConnection();

			List<String> values = JsonUtil.parseToStringList(sdata);

			// store server address in school list
			String sql = "UPDATE opschoollist SET jspgserveraddr=?, jspgserverport=?  WHERE schoolid=?";
			SQLiteStatement stmt = db.compileStatement(sql);

			stmt.bindString(1, values.get(0));
			stmt.bindString(2, values.get(1));
			stmt.bindString(3, AppRuntime.StudentSession.SchoolId);
			stmt.executeUpdateDelete();
			stmt.close();

			AppRuntime.StudentSession.JsPgServerAddr = values.get(0);
			AppRuntime.StudentSession.JsPgServerPort = values.get(1);

			// set to pay gate
			JsServer.PayGate.set(AppRuntime.StudentSession.JsPgServerAddr, Integer.parseInt(AppRuntime.StudentSession.JsPgServerPort));
		} catch (Exception e) {
			ErrorHandler.Log("UpdateManager.processGetPgServerInfo", e.getMessage(), e);
		}
	}

	private static void processUpdateServerAddressInfo(String sdata) {
		try {
			SQLiteDatabase db = DbManager.getConnection();

			// The handler expects six entries in a fixed order: main server address and port,
			// school data address and port, then payment server address and port. A shorter list
			// throws IndexOutOfBoundsException, which the catch below turns into a logged failure
			// with the flag reset.
			List<String> values = JsonUtil.parseToStringList(sdata);

			// store server addresses in school list
			String sql = "UPDATE opschoollist  " + 
						 "  SET jsserveraddr=?, jsserverport=?, " + 
						 "jsschooldataaddr=?, jsschooldataport=?, " + 
						 "jspgserveraddr=?, jspgserverport=?  WHERE schoolid=?";
			SQLiteStatement stmt = db.compileStatement(sql);
			// The finally block closes the compiled statement even when a bind fails on a missing
			// list entry.
			try {

			stmt.bindString(1, values.get(0));
			stmt.bindString(2, values.get(1));
			stmt.bindString(3, values.get(2));
			stmt.bindString(4, values.get(3));
			stmt.bindString(5, values.get(4));
			stmt.bindString(6, values.get(5));
			stmt.bindString(7, AppRuntime.StudentSession.SchoolId);
			stmt.executeUpdateDelete();
			} finally {
				stmt.close();
			}

			AppRuntime.StudentSession.JsServerAddr = values.get(0);
			AppRuntime.StudentSession.JsServerPort = values.get(1);
			
			AppRuntime.StudentSession.JsSchoolDataAddr = values.get(2);
			AppRuntime.StudentSession.JsSchoolDataPort = values.get(3);
			// set to schooldata
			JsServer.SchoolData.set(AppRuntime.StudentSession.JsSchoolDataAddr, Integer.parseInt(AppRuntime.StudentSession.JsSchoolDataPort));
			
			AppRuntime.StudentSession.JsPgServerAddr = values.get(4);
			AppRuntime.StudentSession.JsPgServerPort = values.get(5);
			// set to pay gate
			JsServer.PayGate.set(AppRuntime.StudentSession.JsPgServerAddr, Integer.parseInt(AppRuntime.StudentSession.JsPgServerPort));

			// The flag is set last, so it becomes true only if every write and server setting
			// above succeeded.
			AppRuntime.AlreadyUpdateServerAddressInfo = true;
		} catch (Exception e) {
			AppRuntime.AlreadyUpdateServerAddressInfo = false;
			ErrorHandler.Log("UpdateManager.processUpdateServerAddressInfo", e.getMessage(), e);
		}
	}

	/**
	 * A reply is unwrapped in two layers. ResponseReader first decodes it with DeltaResponse, then
	 * its Data is parsed again as a GenericReturn. A negative Value at either layer drops the
	 * reply without logging, and unknown tags are ignored.
	 */
	private static class ServerListener implements HttpManagerListener {

		@Override
		public void OnResponse(String tag, String response) {
			try {
				GenericReturn ret = ResponseReader.ParseString(response, SecureData.DeltaResponse);
				if (ret.Value < 0)
					return;

				ret = GenericReturn.fromJson(ret.Data.toString());
				if (ret.Value < 0)
					return;

				if (tag.equals("getpgserverinfo")) {
					processGetPgServerInfo(ret.Data.toString());
				} else if (tag.equals("updateserveraddressinfo")) {
					processUpdateServerAddressInfo(ret.Data.toString());
				}
			} catch (Exception e) {
				ErrorHandler.Log("UpdateManager.OnResponse", e.getMessage(), e);
			}
		}

		@Override
		public void OnError(String tag, String errMessage, Exception ex) {
			ErrorHandler.Log("UpdateManager.OnError", ex.getMessage(), ex);
		}
	}

}

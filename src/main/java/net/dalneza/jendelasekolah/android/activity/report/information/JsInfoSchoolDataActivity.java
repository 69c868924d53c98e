/*
 * Shows one school's profile: image, names, ID with PRIVATE/DEMO tags, and tappable location,
 * phone, website and social links. onCreate inflates the layout and reads the school ID from the
 * "schoolid" intent extra. Each onResume then renders the cached school string, or requests it
 * from the school-stat server when the cache returns null. ServerResultListener unwraps two
 * GenericReturn layers and hands the inner data to showSchoolData, which caches it and binds the
 * views. The tap handlers on those views launch map, dialer and browser intents, and each one
 * checks its own input first.
 */
package net.dalneza.jendelasekolah.android.activity.report.information;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.data.api.SchoolStatData;
import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManager;
import net.dalneza.jendelasekolah.android.manager.net.HttpManagerListener;
import net.dalneza.jendelasekolah.android.manager.net.RequestBuilder;
import net.dalneza.jendelasekolah.android.manager.net.ResponseReader;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class JsInfoSchoolDataActivity extends AppCompatActivity {

    /**
     * School ID from the launching intent, used in the request and in the ID label; null when the
     * extra is absent.
     */
    private String _schoolId;
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 344;
    /**
     * Loading label toggled by setGui; it stays null if the layout failed to inflate, and setGui
     * swallows the resulting error.
     */
    private TextView _tvLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initComponents();
        // Read before onResume runs, so the ID is set before any request is built.
        this._schoolId = getIntent().getStringExtra("schoolid");
    }

    private void initComponents() {
        try
        {
            this.setContentView(R.layout.jsinfo_schooldata_activity);
            this._tvLoading = this.findViewById(R.id.tvLoading);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.initComponents", Msg.appErr("ajssd08"), ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try
        {
            // A null result sends a request. Otherwise the cached string is shown with saveToCache
            // false, so it is not written back.
            String schoolData = CacheDataManager.getString(Tag.REPORT_IDENTITY_4, AppRuntime.CACHE_ID_4);
            if(schoolData == null)
                sendRequest_SchoolData();
            else
                showSchoolData(schoolData, false);
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.onResume", Msg.appErr("ajssd07"), ex);
        }
    }

    /**
     * "ready" hides the loading label and "wait" shows it. Any other string does nothing, and any
     * exception, such as a null label, is swallowed.
     */
    private void setGui(String action)
    {
        try
        {
            switch (action)
            {
                case "ready":
                    this._tvLoading.setVisibility(View.GONE);
                    break;

                case "wait":
                    this._tvLoading.setVisibility(View.VISIBLE);
                    break;
            }
        }
        catch (Exception ignored) {}
    }

    private void showToast(String message)
    {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Serializes a SchoolStatData with Op "SchoolData" and the school ID, wraps it with
     * RequestBuilder and sends it as the "schooldata" query parameter; ServerResultListener
     * receives the reply. The label is hidden again here only if building or sending throws.
     */
    private void sendRequest_SchoolData()
    {
        try
        {
            this.setGui("wait");

            SchoolStatData ssd = new SchoolStatData();
            ssd.Op = "SchoolData";
            ssd.SchoolId =_schoolId;
            String json = JsonUtil.toJson(ssd);

            String qs = RequestBuilder.CreateSchoolDataQs(json);
            HttpManager managerRequest = new HttpManager(ApiUrl.JsControlServer_SchoolStat(), new ServerResultListener());
            managerRequest.setQueryString("schooldata", qs);
            managerRequest.execute();
        }
        catch (Exception ex)
        {
            this.setGui("ready");
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.sendRequest_SchoolData", Msg.appErr("ajssd01"), ex);
        }
    }

    private class ServerResultListener implements HttpManagerListener
    {
        @Override
        public void OnResponse(String url, String response)
        {
            // Hidden first so the label clears on success, on a rejected reply and on a parse
            // failure alike.
            setGui("ready");

            try
            {
                // The outer layer is decoded with SecureData.DeltaResponse, and its Data holds
                // JSON for an inner GenericReturn whose Data is the school list. A negative Value
                // at either layer ends handling without a toast.
                GenericReturn gr = ResponseReader.ParseString(response, SecureData.DeltaResponse);
                if(gr.Value < 0)
                    return;

                gr = GenericReturn.fromJson(gr.Data.toString());
                if(gr.Value < 0)
                    return;

                showSchoolData(gr.Data.toString(), true);
            }
            catch (Exception ex)
            {
                ErrorHandler.InformToast(JsInfoSchoolDataActivity.this, "ServerResultListener.OnResponse", Msg.appErr("ajssd02a"), ex);
            }
        }

        @Override
        public void OnError(String url, String response, Exception ex)
        {
            setGui("ready");
            showToast(Msg.connJsErr("ajssd02b"));
        }
    }

    /**
     * Expects a JSON string list of at least ten items: 0 full name, 1 short name, 2 a JSON
     * lat/long list, 3 a Base64 image, 4 phone, 5 website, 6 and 7 social links, 8 and 9 flags. An
     * unparsable string ends here with nothing shown. A shorter list throws on get and is reported
     * by the catch.
     */
    private void showSchoolData(String schoolData, boolean saveToCache)
    {
        try
        {
            // Declared final so the click listeners below can capture it.
            final List<String> lsData = JsonUtil.parseToStringList(schoolData);
            if(lsData == null)
                return;

            // Written once the string parses as a list, before any index is read. The returned id
            // goes to AppRuntime.CACHE_ID_4, which onResume reads back.
            if(saveToCache)
                AppRuntime.CACHE_ID_4 = CacheDataManager.saveClear(Tag.REPORT_IDENTITY_4, schoolData);

            ImageView iv = this.findViewById(R.id.ivSchoolImage);
            iv.setImageBitmap(ImageUtil.fromBase64(lsData.get(3)));

            TextView tv = this.findViewById(R.id.tvSchoolFullName);
            tv.setText(lsData.get(0));

            // A flag equal to "0" adds a tag. Both flags "0" give "12345  |  PRIVATE DEMO", only
            // item 9 "0" gives "12345  |  DEMO", and neither gives the bare "12345".
            String additionalInfo = "";
            if(lsData.get(8).equals("0"))
                additionalInfo = "PRIVATE ";
            if(lsData.get(9).equals("0"))
                additionalInfo = additionalInfo + "DEMO";

            tv = this.findViewById(R.id.tvSchoolName);
            tv.setText(lsData.get(1));

            tv = this.findViewById(R.id.tvSchoolId);
            if(additionalInfo.equals(""))
                tv.setText(this._schoolId);
            else
                tv.setText(this._schoolId + "  |  " + additionalInfo);

            tv = this.findViewById(R.id.tvLokasi);
            tv.setText("(buka peta)");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGoogleMaps(lsData.get(2));
                }
            });

            tv = this.findViewById(R.id.tvTelpon);
            tv.setText(lsData.get(4));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhoneCall(lsData.get(4));
                }
            });

            tv = this.findViewById(R.id.tvWebsite);
            tv.setText(lsData.get(5));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWebsite(lsData.get(5));
                }
            });

            tv = this.findViewById(R.id.tvFacebook);
            tv.setText(lsData.get(6));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWebsite(lsData.get(6));
                }
            });

            tv = this.findViewById(R.id.tvInstagram);
            tv.setText(lsData.get(7));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWebsite(lsData.get(7));
                }
            });
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.showSchoolData", Msg.appErr("ajssd03"), ex);
        }
    }

    /**
     * Numbers under five characters after trimming are ignored. When CALL_PHONE is held, the call
     * is placed directly. When it is not, only the permission prompt appears and no call is placed
     * on that pass.
     */
    private void showPhoneCall(String phoneNumber)
    {
        try
        {
            if(phoneNumber.trim().length() < 5)
                return;

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
            intent.setData(Uri.parse("tel:" + phoneNumber));

            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
            else
            {
                try
                {
                    startActivity(intent);
                }
                catch (SecurityException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.showPhoneCall", Msg.appErr("ajssd06"), ex);
        }
    }

    /**
     * latLong is itself a JSON list whose items 0 and 1 form a geo URI, e.g. ["-6.2","106.8"]
     * gives "geo:-6.2,106.8". Fewer than two items throws into the catch.
     */
    private void showGoogleMaps(String latLong)
    {
        try
        {
            final List<String> lsLocation = JsonUtil.parseToStringList(latLong);
            if(lsLocation == null)
                return;

            String lokasi = "geo:" + lsLocation.get(0) + "," + lsLocation.get(1);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lokasi)));
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.showGoogleMaps", Msg.appErr("ajssd04"), ex);
        }
    }

    private void showWebsite(String website)
    {
        try
        {
            if(website.trim().length() < 5)
                return;
            if(!website.startsWith("http://") && !website.startsWith("https://"))
                return;

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
        }
        catch (Exception ex)
        {
            ErrorHandler.InformToast(this, "JsInfoSchoolDataAct.showWebsite", Msg.appErr("ajssd05"), ex);
        }
    }
}

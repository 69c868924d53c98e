/*
 * Runs the home screen. On create it prepares config, database and runtime state, builds the
 * layout and its click handlers, then loads the selected student and starts delayed server work
 * through HomeActivityManager. Report tiles share one gate, checkSchoolReportRight. It checks the
 * access, license and per-service values in AppRuntime.UserRight. Then a show or menu_01 method
 * clears shared selection slots and cache entries and starts the report activity. News and
 * notification lists come from SchoolDataManager JSON, parsed into string rows and inflated into
 * item views, and public methods redraw parts of the screen from AppRuntime state.
 */
package net.dalneza.jendelasekolah.android.activity.home;

import android.app.FragmentManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.fragment.PilihAkunFragment;
import net.dalneza.jendelasekolah.android.activity.fragment.ViewNotifFragment;
import net.dalneza.jendelasekolah.android.activity.login.LoginActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.CartPayListActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.DaftarKonfirmasiActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.OnlinePayMainActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.TagihanActivity;
import net.dalneza.jendelasekolah.android.activity.onlinepay.VeriPaymentActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.JadwalKelasActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.KalenderAkademikActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.NilaiCbeActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.NilaiPelajaranActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.NilaiTerakhirActivity;
import net.dalneza.jendelasekolah.android.activity.report.akad.RaporActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.Bantuan2Activity;
import net.dalneza.jendelasekolah.android.activity.report.information.DaftarGuruActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.JsInfoActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.JsInfoSchoolDataActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.StrukturOrganisasiActivity;
import net.dalneza.jendelasekolah.android.activity.report.information.TentangSekolah2Activity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranSukarelaRekapActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranSukarelaReportActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.IuranWajibReportActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.RekapNonTunaiActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.RekapTabunganSiswaActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.TabunganSiswaActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.TransaksiNonTunaiActivity;
import net.dalneza.jendelasekolah.android.activity.report.keuangan.TunggakanIuranWajibActivity;
import net.dalneza.jendelasekolah.android.activity.report.perpus.PerpusActivity;
import net.dalneza.jendelasekolah.android.activity.report.perpus.PerpusCariActivity;
import net.dalneza.jendelasekolah.android.activity.report.perpus.PerpusPopulerActivity;
import net.dalneza.jendelasekolah.android.activity.report.perpus.PerpusUserFavActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.PresensiHarianSptActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.PresensiKegiatanSptActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.RekapPresensiHarianActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.RekapPresensiHarianSptActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.RekapPresensiKegiatanActivity;
import net.dalneza.jendelasekolah.android.activity.report.presensi.RekapPresensiPelajaranActivity;
import net.dalneza.jendelasekolah.android.activity.setting.SettingMenuActivity;
import net.dalneza.jendelasekolah.android.data.common.GenericCallback;
import net.dalneza.jendelasekolah.android.data.common.SimpleCallback;
import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.include.Config;
import net.dalneza.jendelasekolah.android.include.Tag;
import net.dalneza.jendelasekolah.android.include.UserRight;
import net.dalneza.jendelasekolah.android.library.controls.TabPanel;
import net.dalneza.jendelasekolah.android.manager.db.CacheDataManager;
import net.dalneza.jendelasekolah.android.manager.db.DbManager;
import net.dalneza.jendelasekolah.android.manager.schooldata.SchoolDataManager;
import net.dalneza.jendelasekolah.android.util.func.CurrencyUtil;
import net.dalneza.jendelasekolah.android.util.func.DateUtil;
import net.dalneza.jendelasekolah.android.util.func.ImageUtil;
import net.dalneza.jendelasekolah.android.util.func.JsonUtil;
import net.dalneza.jendelasekolah.android.util.func.Msg;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;
import net.dalneza.jendelasekolah.android.util.tools.DelayInvoker;
import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class HomeActivity extends AppCompatActivity {

    /**
     * Its tag holds the status text that a click on it shows as a toast. setSchoolServerStatus
     * replaces both the image and that text, so the toast always reflects the last status set.
     */
    private ImageView _ivSchoolServerStatus;
    private TextView _tvLoading;
    private TextView _tvMarquee;
    /**
     * Created in initHomeManager, the last step of onCreate. Until then it is null, so every
     * handler and callback that calls it depends on onCreate having reached that step without an
     * exception.
     */
    private HomeActivityManager _homeManager;
    /**
     * Filled in initComponents with the news panel first and the notification panel second.
     * setTabNewsIndex searches it by each panel's Tag rather than by position.
     */
    private final List<TabPanel> lsTabNewsNotif = new ArrayList<>();
    /**
     * Holds the four report panels: academic, finance, attendance and library. They are prepared
     * without a callback, so switching among them loads nothing.
     */
    private final List<TabPanel> lsTabReport = new ArrayList<>();
    private SwipeRefreshLayout _lyHomeSwipeRefresh;
    /**
     * Counts failed fetchBasePath attempts made by initJsDataServer. It is set to 0 only in
     * initServerConnection and is not reset after a success.
     */
    private int _initJsDataServerErr = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three steps must keep this order. Settings set up Config, the database and
        // AppRuntime before any view or the manager is built. initComponents inflates the layout
        // before initHomeManager draws into it. If one step throws, the later ones are skipped and
        // a toast reports it. In particular, if initComponents fails, _homeManager stays null.
        try {
            initSettings();
            initComponents();
            initHomeManager();
        } catch (Exception ex) {
            ErrorHandler.InformToast(getApplicationContext(), "HomeAct_onCreate", Msg.appErr("awz2q"), ex);
        }
    }

    private void clearData() {
        SQLiteDatabase conn = DbManager.getConnection();
        conn.execSQL("DELETE FROM opschoolnews");
        conn.execSQL("DELETE FROM opruntext");
        conn.execSQL("DELETE FROM opnotifmessage");
    }

    private void initHomeManager() {
        _homeManager = new HomeActivityManager(HomeActivity.this);
        // showSelectedStudent reads AppRuntime.StudentSession, so it runs after the manager has
        // loaded the selected student. With no session it draws nothing and leaves the layout
        // defaults.
        _homeManager.loadSelectedStudent();
        showSelectedStudent();

        // Server work starts only after the header is drawn; each branch below schedules its own
        // calls.
        initServerConnection();
    }

    private void initServerConnection() {
        // Resetting the counter gives the data-server fetch a fresh retry budget each time this
        // activity is created, including when it is relaunched after a student change.
        _initJsDataServerErr = 0;
        initJsDataServer(HomeActivity.this);
        initJsGwServer(HomeActivity.this);
        initGoogleFcmSubscription(HomeActivity.this);
    }

    /**
     * Schedules two manager calls on DelayInvoker: checkJsRegistration with a delay of 100 and the
     * school server test with a delay of 1500. If the test passes, it calls resendFcmRegToken and
     * then sendJsUserInfo; if it fails, it falls back to loadShowSchoolData.
     */
    private void initJsGwServer(final HomeActivity homeActivity) {
        try {

            DelayInvoker di = new DelayInvoker(homeActivity, 100, new SimpleCallback() {
                @Override
                public void OnInvoke(Object obj) {
                    _homeManager.checkJsRegistration();
                }
            });

            DelayInvoker di2 = new DelayInvoker(homeActivity, 1500, new SimpleCallback() {
                @Override
                public void OnInvoke(Object obj) {
                    _homeManager.testSchoolServerReloadUserInfo(new GenericCallback() {
                        @Override
                        public void OnPositive(Object obj) {
                            _homeManager.resendFcmRegToken();
                            _homeManager.sendJsUserInfo();
                        }

                        @Override
                        public void OnNegative(Object obj) {
                            _homeManager.loadShowSchoolData();
                        }
                    });
                }
            });

            // Both invokers are started one after the other, and each runs its callback on its own
            // delay value.
            di.Run();
            di2.Run();

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "HomeAct.initJsGwServer", Msg.appErr("jncj8"), ex);
        }
    }

    /**
     * Third startup branch: checkSubscribeFcmTopics is scheduled with a delay of 2500, the largest
     * of the delays set in initServerConnection's first round of calls.
     */
    private void initGoogleFcmSubscription(final HomeActivity homeActivity) {
        try {

            DelayInvoker di = new DelayInvoker(homeActivity, 2500, new SimpleCallback() {
                @Override
                public void OnInvoke(Object obj) {
                    _homeManager.checkSubscribeFcmTopics();
                }
            });

            di.Run();

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "HomeAct.initGoogleFcmSubscription", Msg.appErr("jncj8"), ex);
        }
    }


    /**
     * Fetches the API base path and, on success, moves on to jsDataServerCoordination. On failure
     * it retries itself through DelayInvoker until the failure counter passes 3.
     */
    private void initJsDataServer(final HomeActivity homeActivity) {
        ApiUrl.fetchBasePath(new GenericCallback() {
            @Override
            public void OnPositive(Object obj) {
                // Only a successful base-path fetch leads on to the data-server steps; the gateway
                // and topic branches run regardless.
                jsDataServerCoordination(homeActivity);
            }

            @Override
            public void OnNegative(Object obj) {
                // Trace from a fresh counter of 0. The first failure makes it 1 and retries, the
                // second 2, and the third 3, each scheduling another attempt. The fourth failure
                // makes it 4, which is greater than 3, so no retry follows. That is at most four
                // fetchBasePath calls per onCreate.
                _initJsDataServerErr++;
                if (_initJsDataServerErr > 3)
                    return;

                // Each retry calls this method again with the same activity after a delay of 500,
                // so failures chain through callbacks rather than a loop.
                DelayInvoker di = new DelayInvoker(homeActivity, 500, new SimpleCallback() {
                    @Override
                    public void OnInvoke(Object obj) {
                        initJsDataServer(homeActivity);
                    }
                });
                di.Run();
            }
        });
    }

    private void jsDataServerCoordination(final HomeActivity homeActivity) {
        try {

            // updateApplicationData runs at once. fetchSchoolData follows with a delay of 250 and
            // checkVersion with a delay of 5000, so the version check is scheduled last of the
            // three.
            _homeManager.updateApplicationData();

            DelayInvoker di1 = new DelayInvoker(homeActivity, 250, new SimpleCallback() {
                @Override
                public void OnInvoke(Object obj) {
                    _homeManager.fetchSchoolData();
                }
            });

            DelayInvoker di2 = new DelayInvoker(homeActivity, 5000, new SimpleCallback() {
                @Override
                public void OnInvoke(Object obj) {
                    _homeManager.checkVersion();
                }
            });

            di1.Run();
            di2.Run();

        } catch (Exception ex) {
            ErrorHandler.InformToast(this, "HomeAct.jsServerCoordination", Msg.appErr("jb8gs"), ex);
        }
    }

    /**
     * Initialises Config and connects DbManager with the application context, then initialises
     * AppRuntime with this activity. CacheDataManager.clearAll runs on every onCreate. A
     * relaunched HomeActivity therefore starts with an empty report cache, on top of the
     * per-report clears done before each report screen opens.
     */
    private void initSettings() {
        Config.initialize(getApplicationContext());
        DbManager.connect(getApplicationContext());
        AppRuntime.initialize(this);
        CacheDataManager.clearAll();
    }

    private void initComponents() {
        // setContentView must come first, because every findViewById below reads from this layout.
        setContentView(R.layout.home_act);

        // The channel uses the id and name from string resources with high importance.
        // NotificationManager ignores a second registration of an existing channel id, so running
        // this on every onCreate leaves the channel as first created.
        NotificationChannel channel = new NotificationChannel(
                getResources().getString(R.string.default_notification_channel_id),
                getResources().getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

        _tvLoading = findViewById(R.id.tvLoading);
        _tvMarquee = findViewById(R.id.tvMarquee);
        // A TextView set up as a marquee scrolls only while selected, so selection is turned on
        // here and again after each text change in loadShowRunText.
        _tvMarquee.setSelected(true);

        _ivSchoolServerStatus = findViewById(R.id.ivSchoolServerStatus);
        // Placeholder status text that the click toast shows until setSchoolServerStatus reports
        // ONLINE or OFFLINE.
        _ivSchoolServerStatus.setTag("Menghubungi Server Sekolah .. ");
        _ivSchoolServerStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(_ivSchoolServerStatus.getTag().toString());
            }
        });

        // Each TabPanel groups a header layout, a content layout and a title text. The add order
        // here fixes the news panel at position 0 and notifications at 1.
        LinearLayout lyTabNewsHeaderBerita = findViewById(R.id.lyTabNewsHeaderBerita);
        LinearLayout lyTabNewsContentBerita = findViewById(R.id.lyTabNewsContentBerita);
        TextView tvTabNewsTitleBerita = findViewById(R.id.tvTabNewsTitleBerita);
        lsTabNewsNotif.add(new TabPanel(lyTabNewsHeaderBerita, lyTabNewsContentBerita, tvTabNewsTitleBerita));

        LinearLayout lyTabNewsHeaderNotif = findViewById(R.id.lyTabNewsHeaderNotif);
        LinearLayout lyTabNewsContentNotif = findViewById(R.id.lyTabNewsContentNotif);
        TextView tvTabNewsTitleNotif = findViewById(R.id.tvTabNewsTitleNotif);
        lsTabNewsNotif.add(new TabPanel(lyTabNewsHeaderNotif, lyTabNewsContentNotif, tvTabNewsTitleNotif));

        // TabNewsCallback receives the chosen tab's value and reloads the news list for "0" and
        // the notification list for any other value.
        TabPanel.prepareTabPanelList(lsTabNewsNotif, new TabNewsCallback(), getApplicationContext());

        LinearLayout lyTabReportAkademik = findViewById(R.id.lyTabReportAkademik);
        LinearLayout lyTabContentAkademik = findViewById(R.id.lyTabContentAkademik);
        TextView tvTabReportTitleAkademik = findViewById(R.id.txTabReportAkademik);
        lsTabReport.add(new TabPanel(lyTabReportAkademik, lyTabContentAkademik, tvTabReportTitleAkademik));

        LinearLayout lyTabReportKeuangan = findViewById(R.id.lyTabReportKeuangan);
        LinearLayout lyTabContentKeuangan = findViewById(R.id.lyTabContentKeuangan);
        TextView tvTabReportTitleKeuangan = findViewById(R.id.txTabReportKeuangan);
        lsTabReport.add(new TabPanel(lyTabReportKeuangan, lyTabContentKeuangan, tvTabReportTitleKeuangan));

        LinearLayout lyTabReportPresensi = findViewById(R.id.lyTabReportPresensi);
        LinearLayout lyTabContentPresensi = findViewById(R.id.lyTabContentPresensi);
        TextView tvTabReportTitlePresensi = findViewById(R.id.txTabReportPresensi);
        lsTabReport.add(new TabPanel(lyTabReportPresensi, lyTabContentPresensi, tvTabReportTitlePresensi));

        LinearLayout lyTabReportPerpustakaan = findViewById(R.id.lyTabReportPerpustakaan);
        LinearLayout lyTabContentPerpustakaan = findViewById(R.id.lyTabContentPerpustakaan);
        TextView tvTabReportTitlePerpustakaan = findViewById(R.id.txTabReportPerpustakaan);
        lsTabReport.add(new TabPanel(lyTabReportPerpustakaan, lyTabContentPerpustakaan, tvTabReportTitlePerpustakaan));

        // Report tabs get a null callback, so choosing one only switches the visible panel.
        TabPanel.prepareTabPanelList(lsTabReport, null, getApplicationContext());

        _lyHomeSwipeRefresh = findViewById(R.id.lyHomeSwipeRefresh);
        _lyHomeSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshData();
            }
        });

        final ScrollView lyHomeScroll = findViewById(R.id.lyHomeScroll);
        // The refresh gesture starts only when the scroll view cannot scroll further up, that is,
        // when it is at its top. Without this, pulling down inside the scrolled page would start a
        // refresh instead of scrolling back.
        _lyHomeSwipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return lyHomeScroll.canScrollVertically(-1);
            }
        });

        ImageView ivMenuSetting = findViewById(R.id.ivMenuSetting);
        ivMenuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingMenuActivity();
            }
        });

        LinearLayout lyPilihSiswa = findViewById(R.id.lyPilihSiswa);
        lyPilihSiswa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectStudent();
            }
        });

        // Each report tile passes a report tag and a service code to checkSchoolReportRight. The
        // tag picks the screen and the code is looked up with UserRight.ServiceValue. A tag with
        // no matching branch there passes the gates and then does nothing.
        LinearLayout lyNilaiTerbaru = findViewById(R.id.lyNilaiTerbaru);
        lyNilaiTerbaru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("NILAIBARU", "A01");
            }
        });

        LinearLayout lyNilaiPelajaran = findViewById(R.id.lyNilaiPelajaran);
        lyNilaiPelajaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("NILAIPELAJARAN", "A02");
            }
        });

        LinearLayout lyNilaiRapor = findViewById(R.id.lyNilaiRapor);
        lyNilaiRapor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("NILAIRAPOR", "A04");
            }
        });

        LinearLayout lyJadwalKelas = findViewById(R.id.lyJadwalKelas);
        lyJadwalKelas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("JADWALKELAS", "A05");
            }
        });

        LinearLayout lyKalenderAkademik = findViewById(R.id.lyKalenderAkademik);
        lyKalenderAkademik.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("KALENDERAKADEMIK", "A06");
            }
        });

        LinearLayout lyNilaiCbe = findViewById(R.id.lyNilaiCbe);
        lyNilaiCbe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The academic tiles use codes A01 to A06, but not in layout order: the
                // score-based tile here is A03, while the rapor tile above is A04.
                checkSchoolReportRight("NILAICBE", "A03");
            }
        });

        LinearLayout lyPresensiHarianSpt = findViewById(R.id.lyPresensiHarianSpt);
        lyPresensiHarianSpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("PRESENSIHARIANSPT", "P01");
            }
        });

        LinearLayout lyPresensiKegiatanSpt = findViewById(R.id.lyPresensiKegiatanSpt);
        lyPresensiKegiatanSpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("PRESENSIKEGIATANSPT", "P02");
            }
        });

        LinearLayout lyRekapPresensiHarian = findViewById(R.id.lyRekapPresensiHarian);
        lyRekapPresensiHarian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("REKAPPRESENSIHARIAN", "P03");
            }
        });

        LinearLayout lyRekapPresensiHarianSpt = findViewById(R.id.lyRekapPresensiHarianSpt);
        lyRekapPresensiHarianSpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attendance codes are not in tile order either: REKAPPRESENSIHARIANSPT uses
                // P05 and REKAPPRESENSIKEGIATAN below uses P04; P06 is not used by any tile here.
                checkSchoolReportRight("REKAPPRESENSIHARIANSPT", "P05");
            }
        });

        LinearLayout lyRekapPresensiKegiatan = findViewById(R.id.lyRekapPresensiKegiatan);
        lyRekapPresensiKegiatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("REKAPPRESENSIKEGIATAN", "P04");
            }
        });

        LinearLayout lyPresensiPelajaran = findViewById(R.id.lyPresensiPelajaran);
        lyPresensiPelajaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The PRESENSIPELAJARAN tag opens showRekapPresensiPelajaran, the recap screen,
                // not a separate lesson attendance screen.
                checkSchoolReportRight("PRESENSIPELAJARAN", "P07");
            }
        });

        LinearLayout lyPerpusPinjam = findViewById(R.id.lyPerpusPinjam);
        lyPerpusPinjam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("PERPUSPINJAM", "PS01");
            }
        });

        LinearLayout lyPerpusFav = findViewById(R.id.lyPerpusFav);
        lyPerpusFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tile named Fav sends PERPUSPOPULER with PS02, while the user favourite tile
                // below sends PERPUSUSERFAV with PS03.
                checkSchoolReportRight("PERPUSPOPULER", "PS02");
            }
        });

        LinearLayout lyPerpusUserFav = findViewById(R.id.lyPerpusUserFav);
        lyPerpusUserFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("PERPUSUSERFAV", "PS03");
            }
        });

        LinearLayout lyPerpusCari = findViewById(R.id.lyPerpusCari);
        lyPerpusCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("PERPUSCARI", "PS04");
            }
        });

        // The information tiles call their show methods directly and skip the access, license and
        // service checks.
        LinearLayout lyInfoBantuan = findViewById(R.id.lyInfoBantuan);
        lyInfoBantuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoBantuan();
            }
        });

        LinearLayout lyInfoTentang = findViewById(R.id.lyInfoTentang);
        lyInfoTentang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTentangSekolah();
            }
        });

        LinearLayout lyDaftarGuru = findViewById(R.id.lyDaftarGuru);
        lyDaftarGuru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDaftarGuru();
            }
        });

        LinearLayout lyStrukturOrganisasi = findViewById(R.id.lyStrukturOrganisasi);
        lyStrukturOrganisasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStrukturOrganisasi();
            }
        });

        LinearLayout lyInfoJs = findViewById(R.id.lyInfoJs);
        lyInfoJs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoJs();
            }
        });

        // The "more" links open the full news and notification lists directly, with no rights
        // check.
        TextView tvTabNewsMoreBerita = findViewById(R.id.tvTabNewsMoreBerita);
        tvTabNewsMoreBerita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(getApplicationContext(), SchoolNewsListActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNewsMore", Msg.appErr("aexer"), ex);
                }
            }
        });

        TextView tvTabNewsMoreNotif = findViewById(R.id.tvTabNewsMoreNotif);
        tvTabNewsMoreNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(getApplicationContext(), NotifMessageActivity.class);
                    startActivity(i);
                } catch (Exception ex) {
                    ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNewsMoreNotif", Msg.appErr("amsps"), ex);
                }
            }
        });

        TextView tvTabNewsRefreshNotif = findViewById(R.id.tvTabNewsRefreshNotif);
        tvTabNewsRefreshNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The refresh links do nothing unless UserRight.Access is 1. Unlike the report
                    // tiles, no message is shown when access is refused.
                    if (AppRuntime.UserRight.Access != 1)
                        return;
                    _homeManager.refreshNotifMessage();
                } catch (Exception ex) {
                    ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNewsRefreshNotif", Msg.appErr("amrcx"), ex);
                }
            }
        });

        TextView tvTabNewsRefreshBerita = findViewById(R.id.tvTabNewsRefreshBerita);
        tvTabNewsRefreshBerita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppRuntime.UserRight.Access != 1)
                        return;
                    _homeManager.refreshSchoolNews();
                } catch (Exception ex) {
                    ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNewsRefreshNews", Msg.appErr("apq8w"), ex);
                }
            }
        });

        // The logo card and the school name block both open the same school data screen.
        CardView cvCircleLogoPict = findViewById(R.id.cvCircleLogoPict);
        cvCircleLogoPict.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSchoolData();
            }
        });

        LinearLayout lySchoolIdentityName = findViewById(R.id.lySchoolIdentityName);
        lySchoolIdentityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSchoolData();
            }
        });

        // The finance tiles and the online payment panel are wired in separate methods; they rely
        // on the layout set at the top of this method.
        menu_01_PrepareReportKeu();
        menu_08_OnlinePayment();
    }

    /**
     * Wires the eight finance tiles to checkSchoolReportRight with service codes K01 to K08.
     * SISAWAJIB uses K01 and IURANWAJIB uses K02, so the codes do not follow the tile order.
     */
    private void menu_01_PrepareReportKeu() {
        LinearLayout lyKeuWajib = findViewById(R.id.lyKeuWajib);
        lyKeuWajib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("IURANWAJIB", "K02");
            }
        });

        LinearLayout lyKeuSisaWajib = findViewById(R.id.lyKeuSisaWajib);
        lyKeuSisaWajib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("SISAWAJIB", "K01");
            }
        });

        LinearLayout lyKeuSukarela = findViewById(R.id.lyKeuSukarela);
        lyKeuSukarela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("IURANSUKARELA", "K03");
            }
        });

        LinearLayout lyKeuRekapSukarela = findViewById(R.id.lyKeuRekapSukarela);
        lyKeuRekapSukarela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("REKAPIURANSUKARELA", "K07");
            }
        });

        LinearLayout lyKeuTabungan = findViewById(R.id.lyKeuTabungan);
        lyKeuTabungan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("TABUNGANSISWA", "K04");
            }
        });

        LinearLayout lyKeuSchoolPay = findViewById(R.id.lyKeuSchoolPay);
        lyKeuSchoolPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("TRANSAKSINONTUNAI", "K05");
            }
        });

        LinearLayout lyKeuSchoolPayRecap = findViewById(R.id.lyKeuSchoolPayRecap);
        lyKeuSchoolPayRecap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("REKAPNONTUNAI", "K06");
            }
        });

        LinearLayout lyKeuRekapTabungan = findViewById(R.id.lyKeuRekapTabungan);
        lyKeuRekapTabungan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSchoolReportRight("REKAPTABUNGANSISWA", "K08");
            }
        });
    }

    /**
     * Wires the online payment panel and its four quick info rows, then writes the app version
     * line. Each quick row opens its screen only when its count string in AppRuntime.OnlinePay
     * holds something other than "" or "0".
     */
    private void menu_08_OnlinePayment() {

        ConstraintLayout lyPgPembayaran = findViewById(R.id.lyPgPembayaran);
        lyPgPembayaran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main payment tile always opens, with action "show", whatever the counts or
                // user rights.
                Intent i = new Intent(getApplicationContext(), OnlinePayMainActivity.class);
                i.putExtra("action", "show");
                startActivity(i);
            }
        });

        LinearLayout lyQuickInfoTagihan = findViewById(R.id.lyQuickInfoTagihan);
        lyQuickInfoTagihan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "" and "0" count as empty. For example, an InvoiceCount of "3" opens
                // TagihanActivity, while "" or "0" make the click do nothing.
                if (AppRuntime.OnlinePay.InvoiceCount.equals(""))
                    return;
                if (AppRuntime.OnlinePay.InvoiceCount.equals("0"))
                    return;

                Intent i = new Intent(getApplicationContext(), TagihanActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyQuickInfoKirimBukti = findViewById(R.id.lyQuickInfoKirimBukti);
        lyQuickInfoKirimBukti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (AppRuntime.OnlinePay.ConfirmCount.equals(""))
                        return;
                    if (AppRuntime.OnlinePay.ConfirmCount.equals("0"))
                        return;

                    // Two report cache entries are cleared before the confirmation list opens, and
                    // the extra caller "home" tells it where it was started from.
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
                    CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

                    Intent i = new Intent(getApplicationContext(), DaftarKonfirmasiActivity.class);
                    i.putExtra("caller", "home");
                    startActivity(i);
                } catch (Exception ex) {
                    ErrorHandler.InformToast(HomeActivity.this, "ShowKirimBukti", Msg.appErr("j0bk8"), ex);
                }
            }
        });

        LinearLayout lyQuickInfoStatusPayment = findViewById(R.id.lyQuickInfoStatusPayment);
        lyQuickInfoStatusPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppRuntime.OnlinePay.VeriCount.equals(""))
                    return;
                if (AppRuntime.OnlinePay.VeriCount.equals("0"))
                    return;

                // Only REPORT_IDENTITY_1 is cleared before the verification screen opens.
                CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
                Intent i = new Intent(getApplicationContext(), VeriPaymentActivity.class);
                startActivity(i);
            }
        });

        LinearLayout lyQuickInfoCart = findViewById(R.id.lyQuickInfoKeranjang);
        lyQuickInfoCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppRuntime.OnlinePay.CartCount.equals(""))
                    return;
                if (AppRuntime.OnlinePay.CartCount.equals("0"))
                    return;

                // The cart list opens with checkout shown ("1"), cart status "0" and an empty cart
                // number.
                Intent i = new Intent(getApplicationContext(), CartPayListActivity.class);
                i.putExtra("showcheckout", "1");
                i.putExtra("cartstatus", "0");
                i.putExtra("cartno", "");
                startActivity(i);
            }
        });

        TextView tvMuatUlangPaymentInfo = findViewById(R.id.tvMuatUlangPaymentInfo);
        tvMuatUlangPaymentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload of the payment figures is left to the manager; this handler has no try
                // block of its own.
                _homeManager.refreshPaymentInfo();
            }
        });

        TextView tvAppVer = findViewById(R.id.tvAppVer);
        // Built as "v" + AppVer + "." + BuildNumber, then a spaced bar and BuildDate. With AppVer
        // "2.4" and BuildNumber "17" the text starts "v2.4.17   |   ".
        String appVer = "v" + AppInfo.AppVer + "." + AppInfo.BuildNumber + "   |   " + AppInfo.BuildDate;
        tvAppVer.setText(appVer);
    }

    private void showSchoolData() {
        try {

            // With no student session there is no school id to pass, so the click does nothing.
            if (AppRuntime.StudentSession == null)
                return;

            // REPORT_IDENTITY_4 is cleared, and the school id from the session goes to
            // JsInfoSchoolDataActivity as extra "schoolid".
            CacheDataManager.clear(Tag.REPORT_IDENTITY_4);

            Intent intent = new Intent(getApplicationContext(), JsInfoSchoolDataActivity.class);
            intent.putExtra("schoolid", AppRuntime.StudentSession.SchoolId);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showSchoolData", Msg.appErr("ajux9"), ex);
        }
    }

    private void showInfoJs() {
        try {
            Intent intent = new Intent(getApplicationContext(), JsInfoActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showInfoJs", Msg.appErr("avcf7"), ex);
        }
    }

    private void showStrukturOrganisasi() {
        try {

            // Clears the first report cache slot before the organisation chart screen opens.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), StrukturOrganisasiActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showStrukturOrganisasi", Msg.appErr("aezrd"), ex);
        }
    }

    private void showDaftarGuru() {
        try {

            // Empties selection slot 1 and report cache slots 1 and 2 before the teacher list
            // opens.
            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), DaftarGuruActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showDaftarGuru", Msg.appErr("ajtzf"), ex);
        }
    }

    private void showTentangSekolah() {
        try {
            Intent intent = new Intent(getApplicationContext(), TentangSekolah2Activity.class);
            startActivity(intent);
        } catch (Exception ex) {
            // Unlike most handlers here, the toast text is the exception's own message rather than
            // a Msg.appErr code.
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showTentangSekolah", ex.getMessage(), ex);
        }
    }

    private void showInfoBantuan() {
        try {
            Intent intent = new Intent(getApplicationContext(), Bantuan2Activity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showInfoBantuan", ex.getMessage(), ex);
        }
    }

    /**
     * Handles a pull-to-refresh. If the school server is not marked connected, it first reruns the
     * server test and refreshes only if that passes and Access is 1. Otherwise it refreshes school
     * data and rechecks rights at once.
     */
    private void swipeRefreshData() {
        try {

            if (!AppRuntime.StudentSchoolServerConnected) {

                _homeManager.testSchoolServerReloadUserInfo(new GenericCallback() {
                    @Override
                    public void OnPositive(Object obj) {

                        // Even after a passing test, refresh stops here unless Access is 1; a
                        // failing test does nothing.
                        if (AppRuntime.UserRight.Access != 1)
                            return;

                        _homeManager.refreshSchoolData();
                        // Switches the news area back to the panel whose Tag is "0" after new
                        // school data is requested.
                        setTabNewsIndex("0");

                        _homeManager.sendJsUserInfo();
                    }

                    @Override
                    public void OnNegative(Object obj) {

                    }
                });

            } else {

                _homeManager.refreshSchoolData();
                // On the connected path the rights are rechecked through the manager. Unlike the
                // test path, sendJsUserInfo is not called here.
                _homeManager.checkCurrentRight();

                setTabNewsIndex("0");
            }

            // The spinner is stopped as soon as the calls above return; it does not wait for the
            // test callback. If an earlier step throws, this line is skipped and the spinner keeps
            // showing.
            _lyHomeSwipeRefresh.setRefreshing(false);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.swipeRefreshData", Msg.appErr("a36pe"), ex);
        }
    }

    /**
     * Activates the first news panel whose Tag text equals tag; a tag that matches no panel leaves
     * the tabs unchanged.
     */
    public void setTabNewsIndex(String tag) {
        Boolean found = false;
        TabPanel activeTab = null;
        // The loop stops at the first match because found ends the condition, so with duplicate
        // tags the earlier panel wins.
        for (int i = 0; !found && (i < lsTabNewsNotif.size()); i++) {
            found = lsTabNewsNotif.get(i).Tag.toString().equals(tag);
            if (found)
                activeTab = lsTabNewsNotif.get(i);
        }

        if (activeTab == null)
            return;

        // The null callback means switching here does not itself run TabNewsCallback.
        TabPanel.setActiveTab(activeTab, lsTabNewsNotif, null, getApplicationContext());
    }

    /**
     * Rebuilds the news tab from SchoolDataManager.loadSchoolNewsList, called with "", 0 and 5.
     * Each row becomes one inflated item whose click opens that news item by its id.
     */
    public void loadShowLastNews() {
        try {
            String json = SchoolDataManager.loadSchoolNewsList("", 0, 5);
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            // A null or empty result returns before removeAllViews, so the old list stays on
            // screen. The notification loader differs: it clears the list on an empty result.
            if (data == null || data.size() == 0)
                return;

            String title, description, date, author, dateMonth;
            LinearLayout lyTabNewsListBerita = findViewById(R.id.lyTabNewsListBerita);
            lyTabNewsListBerita.removeAllViews();

            for (int i = 0; i < data.size(); i++) {
                // Columns read below are 0 id, 1 title, 2 description, 3 date-time and 4 author.
                // A row with no columns is skipped. A row with fewer than five columns throws,
                // which ends the loop with the rows added so far kept.
                if (data.get(i).size() == 0)
                    continue;

                View v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_last_news_item, null);

                title = data.get(i).get(1);
                TextView tvLastNewsTitle = v.findViewById(R.id.tvLastNewsTitle);
                tvLastNewsTitle.setText(title);

                // The description is cut by StringUtil.trimToSpace with a limit of 100 before the
                // author is appended.
                description = StringUtil.trimToSpace(data.get(i).get(2), 100);
                author = data.get(i).get(4);
                // The author follows the trimmed description inside a span styled in green and
                // bold, and HtmlCompat turns the whole string into styled text. With author
                // "Admin", the line ends " - Admin" in that style.
                String descText = description + " - <span style='color: #008000; text-style: italic; font-weight: bold;'>" + author + "</span>";
                Spanned desc;
                desc = HtmlCompat.fromHtml(descText, HtmlCompat.FROM_HTML_MODE_LEGACY);

                TextView tvLastNewsDescription = v.findViewById(R.id.tvLastNewsDescription);
                tvLastNewsDescription.setText(desc);

                // Column 3 is read twice: timeToText fills the time view and onlyDateMonth fills
                // the date view from the same raw value.
                date = data.get(i).get(3);
                date = DateUtil.timeToText(date);
                TextView tvLastNewsDate = v.findViewById(R.id.tvLastNewsDate);
                tvLastNewsDate.setText(date);

                dateMonth = data.get(i).get(3);
                dateMonth = DateUtil.onlyDateMonth(dateMonth);
                TextView tvLastNewsDateMonth = v.findViewById(R.id.tvLastNewsDateMonth);
                tvLastNewsDateMonth.setText(dateMonth);

                // The id in column 0 is captured for the row's click, which passes it to
                // SchoolNewsViewActivity as extra "idBerita".
                String tag = data.get(i).get(0);
                LinearLayout lyLastNewsRow = v.findViewById(R.id.lyLastNewsRow);
                lyLastNewsRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewLastNews(tag);
                    }
                });

                lyTabNewsListBerita.addView(v);
            }

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNews", Msg.appErr("a0dav"), ex);
        }
    }

    /**
     * Opens a single news item. The toast on failure shows the exception message.
     */
    private void viewLastNews(String id) {
        try {
            Intent i = new Intent(getApplicationContext(), SchoolNewsViewActivity.class);
            i.putExtra("idBerita", id);
            startActivity(i);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.viewLastNews", ex.getMessage(), ex);
        }
    }

    public void loadCurrentRight(String json) {
        // Passes the JSON straight to UserRight.LoadJsonCurrentRight with no checks or error
        // handling here.
        UserRight.LoadJsonCurrentRight(json);
    }

    /**
     * Rebuilds the notification tab from SchoolDataManager.loadNotifMessage, called with "", 0 and
     * 5, but only when UserRight.Access is 1. Each row uses column 0 as the bold title, 1 as the
     * body and 2 as the time.
     */
    public void loadShowLastNotification() {
        try {
            if (AppRuntime.UserRight.Access != 1)
                return;

            String json = SchoolDataManager.loadNotifMessage("", 0, 5);
            List<List<String>> data = JsonUtil.parseToStringMatrix(json);
            // Only null stops here. An empty result still reaches removeAllViews and leaves the
            // list blank. A row with fewer than three columns throws and ends the loop with the
            // rows added so far kept.
            if (data == null)
                return;

            String message, date, shtDate;
            Spanned shtMsg;

            LinearLayout lyTabNewsListNotif = findViewById(R.id.lyTabNewsListNotif);
            lyTabNewsListNotif.removeAllViews();

            for (int i = 0; i < data.size(); i++) {

                View v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_notif_message_item, null);

                // For the row "Notice", "School closed", the markup is "<strong>Notice</strong>"
                // followed by three non-breaking spaces and "School closed". The list shows it as
                // styled text.
                message = "<strong>" + data.get(i).get(0) + "</strong>&nbsp;&nbsp;&nbsp;" + data.get(i).get(1);
                shtMsg = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY);
                date = data.get(i).get(2);

                TextView tvNotifMessageText = v.findViewById(R.id.tvNotifMessageText);
                tvNotifMessageText.setText(shtMsg);

                // The click passes the HTML string, not the styled text, plus the raw column 2
                // date to showViewNotif. Copies are made so the listener captures fixed values
                // instead of the reused loop variables.
                String finalMessage = message;
                String finalDate = date;
                tvNotifMessageText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Failures while opening the notification dialog are swallowed here;
                        // showViewNotif reports its own errors by toast.
                        try {
                            showViewNotif(finalMessage, finalDate);
                        } catch (Exception ex) {

                        }
                    }
                });

                shtDate = DateUtil.timeToText(data.get(i).get(2));
                TextView tvNotifMessageTime = v.findViewById(R.id.tvNotifMessageTime);
                tvNotifMessageTime.setText(shtDate);

                // The date view uses onlyDateMonth on the same raw column 2 value that timeToText
                // used for the time view.
                shtDate = DateUtil.onlyDateMonth(date);
                TextView tvNotifMessageDate = v.findViewById(R.id.tvNotifMessageDate);
                tvNotifMessageDate.setText(shtDate);

                lyTabNewsListNotif.addView(v);
            }

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showLastNotification", Msg.appErr("a0ggk"), ex);
        }
    }

    private void showPerpusPinjam() {
        try {
            // Library loans reset only selection slot 2, while the other library screens below
            // reset slot 1 or both.
            AppRuntime.SELECTED_VALUE_2 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), PerpusActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showPerpusPinjam", Msg.appErr("au2sb"), ex);
        }
    }

    private void showPerpusUserFav() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), PerpusUserFavActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showPerpusUserFav", Msg.appErr("ac24c"), ex);
        }
    }

    private void showPerpusPopuler() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), PerpusPopulerActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showPerpusPopuler", Msg.appErr("argky"), ex);
        }
    }

    private void showPerpusCari() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), PerpusCariActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showPerpusCari", Msg.appErr("abjh4"), ex);
        }
    }

    private void showPresensiKegiatanSpt() {
        try {

            // Attendance by activity resets two selection slots but clears three report cache
            // slots.
            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

            Intent intent = new Intent(getApplicationContext(), PresensiKegiatanSptActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showPresensiKegiatanSpt", Msg.appErr("a164t"), ex);
        }
    }

    private void showPresensiHarianSpt() {
        try {

            // Resets selection slot 1 and cache slots 1 and 2 before the daily attendance screen
            // opens.
            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), PresensiHarianSptActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showPresensiHarianSpt", Msg.appErr("aube1"), ex);
        }
    }

    private void showNilaiCbe() {
        try {

            // Resets selection slots 1 and 2 and cache slots 1 and 2 before NilaiCbeActivity
            // opens.
            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), NilaiCbeActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showNilaiCbe", Msg.appErr("aj2h7"), ex);
        }
    }

    private void showKalenderAkademik() {
        try {

            // Only cache slot 1 is cleared; no selection slot is reset for the calendar.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), KalenderAkademikActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showKalenderAkademik", Msg.appErr("asevt"), ex);
        }
    }

    private void showJadwalKelas() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), JadwalKelasActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showJadwalKelas", Msg.appErr("acmzt"), ex);
        }
    }

    private void showNilaiRapor() {
        try {

            // The rapor and subject score screens reset all four selection slots and all four
            // cache slots, the widest reset among the report launchers.
            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";
            AppRuntime.SELECTED_VALUE_3 = "";
            AppRuntime.SELECTED_VALUE_4 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_4);

            Intent intent = new Intent(getApplicationContext(), RaporActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showNilaiRapor", Msg.appErr("a3puw"), ex);
        }
    }

    private void showNilaiPelajaran() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";
            AppRuntime.SELECTED_VALUE_3 = "";
            AppRuntime.SELECTED_VALUE_4 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_4);

            Intent intent = new Intent(getApplicationContext(), NilaiPelajaranActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showNilaiPelajaran", Msg.appErr("ax9y3"), ex);
        }
    }

    private void showNilaiTerbaru() {
        try {

            // The latest-scores screen clears cache slot 1 only.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), NilaiTerakhirActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showNilaiTerbaru", Msg.appErr("apzk0"), ex);
        }
    }

    private void menu_01_RekapNonTunai() {
        try {
            // Non-cash recap and non-cash transactions each reset selection slot 1 and cache slot
            // 1.
            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), RekapNonTunaiActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showRekapNonTunai", Msg.appErr("a6nua"), ex);
        }
    }

    private void menu_01_TransaksiNonTunai() {
        try {

            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), TransaksiNonTunaiActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showTransaksiNonTunai", Msg.appErr("axd4z"), ex);
        }
    }

    private void menu_01_TabunganSiswa() {
        try {
            // Savings clears cache slot 1, while the savings recap below clears only slot 2.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            Intent intent = new Intent(getApplicationContext(), TabunganSiswaActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showKeuTabunganSiswa", Msg.appErr("a9pf6"), ex);
        }
    }

    private void menu_01_RekapTabunganSiswa() {
        try {

            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), RekapTabunganSiswaActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.menu_01_RekapTabunganSiswa", Msg.appErr("jyzqt"), ex);
        }
    }

    private void menu_01_IuranSukarela() {
        try {

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), IuranSukarelaReportActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showKeuIuranSukarela", Msg.appErr("a003d"), ex);
        }
    }

    private void menu_01_SisaIuranWajib() {
        try {

            // The outstanding dues report clears cache slots 2 and 3 but leaves slot 1.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

            Intent intent = new Intent(getApplicationContext(), TunggakanIuranWajibActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showSisaIuranWajib", Msg.appErr("a23r0"), ex);
        }
    }

    /**
     * Gate for every report tile. Access, then License, must both equal 1, and the service code
     * must have a non-zero value. Only then does reportTag pick the launcher. Each failed check
     * shows a toast and stops.
     */
    private void checkSchoolReportRight(String reportTag, String service) {
        try {

            if (AppRuntime.UserRight.Access != 1) {
                // The refusal text comes from the rights data itself, AccessDesc or LicenseDesc,
                // so the user sees the reason given there.
                showToast(AppRuntime.UserRight.AccessDesc);
                return;
            }

            if (AppRuntime.UserRight.License != 1) {
                showToast(AppRuntime.UserRight.LicenseDesc);
                return;
            }

            // A code with no stored value falls back to the default 0 and is refused. For example,
            // tile "NILAIRAPOR" with "A04": Access 1, License 1 and ServiceValue("A04", 0)
            // returning 1 reach showNilaiRapor, while 0 shows the fixed message.
            if (AppRuntime.UserRight.ServiceValue(service, 0) == 0) {
                showToast("Sekolah belum menyediakan informasi untuk laporan ini. Silahkan muat ulang atau hubungi manajemen sekolah");
                return;
            }

            // Exact string matches select one launcher. A tag with no branch passes all three
            // checks and then does nothing, with no message.
            if (reportTag.equals("IURANWAJIB")) {

                menu_01_IuranWajib();

            } else if (reportTag.equals("SISAWAJIB")) {

                menu_01_SisaIuranWajib();

            } else if (reportTag.equals("IURANSUKARELA")) {

                menu_01_IuranSukarela();

            } else if (reportTag.equals("TABUNGANSISWA")) {

                menu_01_TabunganSiswa();

            } else if (reportTag.equals("REKAPTABUNGANSISWA")) {

                menu_01_RekapTabunganSiswa();

            } else if (reportTag.equals("TRANSAKSINONTUNAI")) {

                menu_01_TransaksiNonTunai();

            } else if (reportTag.equals("REKAPNONTUNAI")) {

                menu_01_RekapNonTunai();

            } else if (reportTag.equals("NILAIBARU")) {

                showNilaiTerbaru();

            } else if (reportTag.equals("NILAIPELAJARAN")) {

                showNilaiPelajaran();

            } else if (reportTag.equals("NILAIRAPOR")) {

                showNilaiRapor();

            } else if (reportTag.equals("JADWALKELAS")) {

                showJadwalKelas();

            } else if (reportTag.equals("KALENDERAKADEMIK")) {

                showKalenderAkademik();

            } else if (reportTag.equals("NILAICBE")) {

                showNilaiCbe();

            } else if (reportTag.equals("PRESENSIHARIANSPT")) {

                showPresensiHarianSpt();

            } else if (reportTag.equals("PRESENSIKEGIATANSPT")) {

                showPresensiKegiatanSpt();

            } else if (reportTag.equals("REKAPPRESENSIHARIAN")) {

                showRekapPresensiHarian();

            } else if (reportTag.equals("REKAPPRESENSIKEGIATAN")) {

                showRekapPresensiKegiatan();

            } else if (reportTag.equals("PRESENSIPELAJARAN")) {

                showRekapPresensiPelajaran();

            } else if (reportTag.equals("PERPUSPINJAM")) {

                showPerpusPinjam();

            } else if (reportTag.equals("PERPUSPOPULER")) {

                showPerpusPopuler();

            } else if (reportTag.equals("PERPUSCARI")) {

                showPerpusCari();

            } else if (reportTag.equals("PERPUSUSERFAV")) {

                showPerpusUserFav();

            } else if (reportTag.equals("REKAPPRESENSIHARIANSPT")) {

                showRekapPresensiHarianSpt();

            } else if (reportTag.equals("REKAPIURANSUKARELA")) {

                menu_01_RekapIuranSukarela();

            }

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_checkSchoolReportRight", Msg.appErr("adnme"), ex);
        }
    }

    private void showRekapPresensiPelajaran() {
        try {

            // The lesson attendance recap clears cache slot 1 only and resets no selection slot.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), RekapPresensiPelajaranActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showRekapPresensiPelajaran", Msg.appErr("jzgq0"), ex);
        }
    }

    private void menu_01_RekapIuranSukarela() {
        try {
            // The voluntary dues recap clears cache slot 2 only.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);

            Intent intent = new Intent(getApplicationContext(), IuranSukarelaRekapActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showRekapIuranSukarela", Msg.appErr("auvdk"), ex);
        }
    }

    private void showRekapPresensiHarianSpt() {
        try {

            // The daily attendance recap clears cache slot 1 only.
            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), RekapPresensiHarianSptActivity.class);
            startActivity(intent);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.RekapPresensiHarianSptActivity", Msg.appErr("aerv2"), ex);
        }
    }

    private void showRekapPresensiKegiatan() {
        try {
            // The activity and daily attendance recaps reset selection slots 1 to 3 and cache
            // slots 1 to 3.
            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";
            AppRuntime.SELECTED_VALUE_3 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

            Intent intent = new Intent(getApplicationContext(), RekapPresensiKegiatanActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showRekapPresensiKegiatan", Msg.appErr("a44xz"), ex);
        }
    }

    private void showRekapPresensiHarian() {
        try {
            AppRuntime.SELECTED_VALUE_1 = "";
            AppRuntime.SELECTED_VALUE_2 = "";
            AppRuntime.SELECTED_VALUE_3 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_2);
            CacheDataManager.clear(Tag.REPORT_IDENTITY_3);

            Intent intent = new Intent(getApplicationContext(), RekapPresensiHarianActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showRekapPresensiHarian", Msg.appErr("addp9"), ex);
        }
    }

    private void menu_01_IuranWajib() {
        try {
            // Required dues reset selection slot 1 and cache slot 1.
            AppRuntime.SELECTED_VALUE_1 = "";

            CacheDataManager.clear(Tag.REPORT_IDENTITY_1);

            Intent intent = new Intent(getApplicationContext(), IuranWajibReportActivity.class);
            startActivity(intent);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showKeuIuranWajib", Msg.appErr("ataur"), ex);
        }
    }

    private void showSelectStudent() {
        try {
            // Shows PilihAkunFragment as a dialog with the tag "PilihLoginFragment". The fragment
            // is handed this activity and the application context.
            FragmentManager fm = getFragmentManager();
            PilihAkunFragment fragment = new PilihAkunFragment();
            fragment.setData(this, getApplicationContext());
            fragment.show(fm, "PilihLoginFragment");
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showSelectStudent", Msg.appErr("ahx56"), ex);
        }
    }

    public void showViewNotif(String message, String date) {
        try {
            FragmentManager fm = getFragmentManager();
            // Shows the notification text and date in ViewNotifFragment under the tag
            // "ViewNotifFragment".
            ViewNotifFragment fragment = new ViewNotifFragment();
            fragment.setData(message, date);
            fragment.show(fm, "ViewNotifFragment");
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showViewNotif", Msg.appErr("aguav"), ex);
        }
    }

    /**
     * Fills the header from AppRuntime.StudentSession: photo, logo, user name and id, school name,
     * location and an id line. With no session it changes nothing.
     */
    public void showSelectedStudent() {
        if (AppRuntime.StudentSession == null)
            return;


        Bitmap bmp;

        // A photo or logo that does not decode to a bitmap leaves the image already in the view.
        bmp = ImageUtil.fromBase64(AppRuntime.StudentSession.Foto);
        if (bmp != null) {
            ImageView ivCircleUserPict = findViewById(R.id.ivCircleUserPict);
            ivCircleUserPict.setImageBitmap(bmp);
        }

        bmp = ImageUtil.fromBase64(AppRuntime.StudentSession.Logo);
        if (bmp != null) {
            ImageView ivCircleLogoPict = findViewById(R.id.ivCircleLogoPict);
            ivCircleLogoPict.setImageBitmap(bmp);
        }

        TextView tvUserName = findViewById(R.id.tvUserName);
        // The user name is case-adjusted by toFirstLetterCase and followed by a non-breaking
        // space.
        tvUserName.setText(StringUtil.toFirstLetterCase(AppRuntime.StudentSession.UserName) + "\u00A0");

        TextView tvUserId = findViewById(R.id.tvUserId);
        tvUserId.setText(AppRuntime.StudentSession.UserId);

        TextView tvSchoolName = findViewById(R.id.tvSchoolName);
        tvSchoolName.setText(AppRuntime.StudentSession.SchoolFullName);

        TextView tvSchoolLocation = findViewById(R.id.tvSchoolLocation);
        tvSchoolLocation.setText(AppRuntime.StudentSession.getSchoolLocation());

        // ClientType "0" adds PRIVATE and ClientUsage "0" adds DEMO. With both "0", addInfo
        // becomes "PRIVATE DEMO " and trim drops the last space. The line then reads name, id and
        // "PRIVATE DEMO" split by spaced bars, and with neither it ends after the id.
        String addInfo = "";
        if (AppRuntime.StudentSession.ClientType.equals("0"))
            addInfo += "PRIVATE ";
        if (AppRuntime.StudentSession.ClientUsage.equals("0"))
            addInfo += "DEMO ";

        addInfo = addInfo.trim();

        TextView tvSchoolId = findViewById(R.id.tvSchoolId);
        if (!addInfo.equals(""))
            tvSchoolId.setText(AppRuntime.StudentSession.SchoolName + "  |  " + AppRuntime.StudentSession.SchoolId + "  |  " + addInfo);
        else
            tvSchoolId.setText(AppRuntime.StudentSession.SchoolName + "  |  " + AppRuntime.StudentSession.SchoolId);
    }

    public void startLoginActivity() {
        try {

            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(i);
            // finish removes this screen, so going back from the login screen does not return to
            // the old home screen.
            finish();
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_startLoginActivity", Msg.appErr("ajwxu"), ex);
        }
    }

    private void showSettingMenuActivity() {
        try {
            Intent i = new Intent(getApplicationContext(), SettingMenuActivity.class);
            startActivity(i);
        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_showSettingMenuActivity", Msg.appErr("abptc"), ex);
        }
    }

    /**
     * Shows the running text in the marquee by joining the items from
     * SchoolDataManager.loadRunText with "  |  ". Failures are only logged, not toasted.
     */
    public void loadShowRunText() {
        try {
            String json = SchoolDataManager.loadRunText();
            List<String> data = JsonUtil.parseToStringList(json);

            // A null parse becomes a single empty item, so the marquee is cleared rather than left
            // with old text.
            if (data == null) {
                data = new ArrayList<>();
                data.add("");
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.size(); i++) {
                // The separator is added only once the builder holds text. ["", "B"] gives "B".
                // ["A", "", "B"] gives "A", then "A  |  " for the empty item, then "A  |    |  B".
                if (!sb.toString().equals(""))
                    sb.append("  |  ");

                sb.append(data.get(i));
            }

            _tvMarquee.setText(sb.toString());
            _tvMarquee.setSelected(true);

        } catch (Exception ex) {
            ErrorHandler.Log("HomeAct.loadShowRunText", ex.getMessage(), ex);
        }
    }

    /**
     * Exactly "ONLINE" selects the online image and text; any other value, including other cases,
     * selects offline. AppRuntime.StudentSession must be set, since both texts read its
     * SchoolName.
     */
    public void setSchoolServerStatus(String s) {
        if (s.equals("ONLINE")) {
            _ivSchoolServerStatus.setImageResource(R.drawable.btschoolonline);
            _ivSchoolServerStatus.setTag("Server " + AppRuntime.StudentSession.SchoolName + " ONLINE");
        } else {
            _ivSchoolServerStatus.setImageResource(R.drawable.btschooloffline);
            _ivSchoolServerStatus.setTag("Server " + AppRuntime.StudentSession.SchoolName + " OFFLINE. Hubungi manajemen sekolahnya");
        }
    }

    public void showToast(String msg) {
        // Both toast helpers use the application context, so they can be called from the manager's
        // callbacks as well as from views.
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToastLong(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public void setGui(String state) {
        setGui(state, "");
    }

    /**
     * Sets the loading line: "loading" shows a fixed text, "ready" clears it, and "message" shows
     * the given message. Any other state leaves the text as it was.
     */
    public void setGui(String state, String message) {
        switch (state) {
            case "loading":

                _tvLoading.setText("memuat ..");

                break;
            case "ready":

                _tvLoading.setText("");

                break;
            case "message":

                _tvLoading.setText(message);

                break;
        }
    }

    /**
     * Marks dalnezaId as the only selected user and reloads it into the manager. It then starts the
     * server test and reopens HomeActivity for that user.
     */
    public void acceptPilihSiswa(String dalnezaId) {
        try {

            // Both updates use the shared DbManager connection and run as separate statements.
            SQLiteDatabase conn = DbManager.getConnection();

            // Clear the flag on every row first so that at most one user stays selected. The two
            // updates run as separate statements, so if dalnezaId matches no row, no user is left
            // selected.
            String sqlUpdate = "UPDATE opuserlist SET selected = 0";
            SQLiteStatement statement = conn.compileStatement(sqlUpdate);
            statement.executeUpdateDelete();
            statement.close();

            sqlUpdate = "UPDATE opuserlist SET selected = 1 WHERE jibasid = ?";
            statement = conn.compileStatement(sqlUpdate);
            // dalnezaId is bound as text. String.valueOf turns a null id into the word "null",
            // which then matches no row.
            statement.bindString(1, String.valueOf(dalnezaId));
            statement.executeUpdateDelete();
            statement.close();

            // The manager reloads the selection only after both updates, so it reads the newly
            // flagged user.
            _homeManager.loadSelectedStudent();

            _homeManager.updateApplicationData();
            // The server test runs with the new user. A pass fetches school data and sends user
            // info; a fail falls back to loadShowSchoolData.
            _homeManager.testSchoolServerReloadUserInfo(new GenericCallback() {
                @Override
                public void OnPositive(Object obj) {
                    _homeManager.fetchSchoolData();

                    _homeManager.sendJsUserInfo();
                }

                @Override
                public void OnNegative(Object obj) {
                    _homeManager.loadShowSchoolData();
                }
            });

            // The relaunch starts right away and does not wait for the test callback above.
            showHomeActivityAfterStudentChanged();

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct_acceptPilihSiswa()", Msg.appErr("a9uuv"), ex);
        }
    }

    /**
     * Starts HomeActivity again with CLEAR_TOP and NEW_TASK. With the standard launch mode, the
     * instance already in the task is finished and created anew, so onCreate runs the whole setup
     * again for the new user.
     */
    private void showHomeActivityAfterStudentChanged() {
        try {

            Intent i = new Intent(getApplicationContext(), HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showHomeActivityAfterStudentChanged()", Msg.appErr("jg68h"), ex);
        }
    }

    /**
     * Updates the payment quick panel from AppRuntime.OnlinePay. Sums are shown through
     * CurrencyUtil.NumberToRupiah and counts are shown with a unit word.
     */
    public void showInfoQuickPayment() {
        try {

            LinearLayout lyQuickPanel = findViewById(R.id.lyQuickInfoPaymentPanel);
            // When the online payment service is off, the panel is hidden and nothing else is
            // updated.
            if (!AppRuntime.OnlinePay.ServiceEnable) {
                lyQuickPanel.setVisibility(View.GONE);
                return;
            } else
                lyQuickPanel.setVisibility(View.VISIBLE);

            TextView tvQuickInfoTotalTagihan = findViewById(R.id.tvQuickInfoTotalTagihan);
            tvQuickInfoTotalTagihan.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.InvoiceSum));

            TextView tvQuickInfoJumlahTagihan = findViewById(R.id.tvQuickInfoJumlahTagihan);
            tvQuickInfoJumlahTagihan.setText(AppRuntime.OnlinePay.InvoiceCount + " tagihan");


            TextView tvQuickInfoTotalKeranjang = findViewById(R.id.tvQuickInfoTotalKeranjang);
            tvQuickInfoTotalKeranjang.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.CartSum));

            TextView tvQuickInfoJumlahKeranjang = findViewById(R.id.tvQuickInfoJumlahKeranjang);
            tvQuickInfoJumlahKeranjang.setText(AppRuntime.OnlinePay.CartCount + " item");


            TextView tvQuickInfoTotalKonfirmasi = findViewById(R.id.tvQuickInfoTotalKonfirmasi);
            tvQuickInfoTotalKonfirmasi.setText(CurrencyUtil.NumberToRupiah(AppRuntime.OnlinePay.ConfirmSum));

            TextView tvQuickInfoJumlahKonfirmasi = findViewById(R.id.tvQuickInfoJumlahKonfirmasi);
            tvQuickInfoJumlahKonfirmasi.setText(AppRuntime.OnlinePay.ConfirmCount + " transaksi");

            ImageView pgNotif = findViewById(R.id.pgNotif);
            // The badge shows if any of the four counts is not exactly "0". An InvoiceCount of ""
            // also shows it. This method only makes the badge visible and never hides it again.
            if (!AppRuntime.OnlinePay.InvoiceCount.equals("0") ||
                    !AppRuntime.OnlinePay.CartCount.equals("0") ||
                    !AppRuntime.OnlinePay.ConfirmCount.equals("0") ||
                    !AppRuntime.OnlinePay.VeriCount.equals("0"))
                pgNotif.setVisibility(View.VISIBLE);

            TextView tvQuickInfoVerifikasiCount = findViewById(R.id.tvQuickInfoVerifikasiCount);
            tvQuickInfoVerifikasiCount.setText(AppRuntime.OnlinePay.VeriCount + " transaksi");

            TextView tvQuickInfoVerifikasiWarn = findViewById(R.id.tvQuickInfoVerifikasiWarn);
            // A warning count of "0" blanks the warning text; any other value, "" included, is
            // shown followed by the word "perhatian".
            if (AppRuntime.OnlinePay.VeriWarnCount.equals("0"))
                tvQuickInfoVerifikasiWarn.setText("");
            else
                tvQuickInfoVerifikasiWarn.setText(AppRuntime.OnlinePay.VeriWarnCount + " perhatian");

        } catch (Exception ex) {
            ErrorHandler.InformToast(HomeActivity.this, "HomeAct.showInfoQuickPayment()", Msg.appErr("jv723"), ex);
        }
    }

    /**
     * Callback for the news tab panels. The value passed in picks which list to reload; a negative
     * result does nothing.
     */
    private class TabNewsCallback extends GenericCallback {

        @Override
        public void OnPositive(Object obj) {
            try {
                // "0" loads the news list and any other value loads notifications. A null value
                // throws here and is reported by toast.
                if (obj.toString().equals("0"))
                    loadShowLastNews();
                else
                    loadShowLastNotification();
            } catch (Exception ex) {
                ErrorHandler.InformToast(HomeActivity.this, "HomeAct.changeTabNewsContent", Msg.appErr("addaz"), ex);
            }
        }

        @Override
        public void OnNegative(Object obj) {

        }
    }
}

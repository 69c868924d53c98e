/*
 * Assigns an integer code to each named request or report kind, as public static fields of one
 * class with no methods. Every code is distinct. Most run upward from 100 with a few gaps, while
 * the admin, info-list and registration groups sit in the 5000s. The fields are not final, so any
 * code can reassign them at runtime. They are also not compile-time constants, so a switch
 * statement cannot use them as case labels.
 */
package net.dalneza.jendelasekolah.android.data.protocol;

public class UserProtocol {
    /**
     * Default takes 100, the first value of the main sequence. Every other code in that sequence
     * starts at 101.
     */
    public static int Default = 100;

    public static int TestSchoolServerPing = 101;
    public static int StudentRegistration = 102;
    public static int ReportKeuIuranWajib = 103;
    public static int ReportKeuIuranWajibDetail = 104;
    public static int RemoveStudentRegistration = 105;
    public static int ListStudentRegistration = 106;
    public static int RequestRemoveStudentAccess = 107;
    public static int ReportKeuTunggakanIuranWajibSiswa = 108;
    public static int ReportKeuIuranSukarela = 109;
    public static int ReportKeuIuranSukarelaDetail = 110;
    public static int ReportKeuTabunganSiswa = 111;
    public static int ReportKeuTabunganSiswaDetail = 112;
    public static int ReportKeuTransaksiNonTunaiSiswa = 113;
    public static int ReportKeuRekapNonTunaiSiswa = 114;
    public static int ReportAkadNilaiTerakhir = 115;
    public static int ReportAkadRiwayatKelasSiswa = 116;
    public static int ReportAkadDaftarPelajaranSiswa = 117;
    public static int ReportAkadDaftarSemesterSiswa = 118;
    public static int ReportAkadNilaiPelajaranSiswa = 119;
    public static int ReportAkadNilaiRaporSiswa = 120;
    public static int ReportAkadKomentarRaporSiswa = 121;
    public static int ReportAkadInfoJadwalKelasSiswa = 122;
    public static int ReportAkadJadwalKelasSiswa = 123;
    public static int ReportAkadKalenderAkademikSiswa = 124;
    public static int ReportAkadDaftarPelajaranCbe = 125;
    public static int ReportAkadNilaiCbe = 126;
    public static int ReportPresensiHarianSpt = 127;
    public static int ReportPresensiDaftarKegiatanSpt = 128;
    public static int ReportPresensiKegiatanSpt = 129;
    public static int ReportPerpusPinjam = 130;
    public static int ResendStudentFcmToken = 131;
    public static int ReportInfoDepartemenDaftarGuru = 132;
    public static int ReportInfoDaftarGuru = 133;
    public static int ReportInfoStrukturJabatan = 134;
    public static int CheckCurrentRight = 135;
    public static int TestSchoolServerReloadUserInfo = 136;
    public static int SendJsUserInfo = 137;
    public static int LogoutJsAndroid = 138;
    public static int ReportPresensiHarianRekap = 139;
    public static int ReportPresensiKegiatanRekap = 140;
    public static int ReportCbeDaftarSoalUjian = 141;
    public static int ReportCbeGambarSoalUjian = 142;
    public static int ReportPresensiKegiatanDetailSpt = 143;
    public static int ReportPresensiHarianRekapSpt = 144;
    public static int ReportPresensiHarianDetailSpt = 145;
    public static int ReportKeuIuranSukarelaRekap = 146;
    public static int ReportKeuRiwayatTransaksiNonTunaiSiswa = 147;

    public static int AdminTestSchoolServerPing = 148;

    public static int ReportPerpusDaftarPerpus = 149;
    public static int ReportPerpusPopuler = 150;
    public static int ReportPerpusCari = 151;
    public static int ReportPerpusUserFav = 152;

    /**
     * This group uses 153 to 156 and then jumps to 161 and 162. No field here uses 157 to 159, 163
     * or 164, and 160 belongs to ReportKeuRekapTabunganSiswa below.
     */
    public static int OnlinePayCheckoutInvoice = 153;
    public static int OnlinePaySendReceipt = 154;
    public static int OnlinePayRemoveReceipt = 155;
    public static int OnlinePayStafKeuRegistration = 156;
    public static int OnlinePayTestConn = 161;
    public static int OnlinePayConfirmManualVerification = 162;

    /**
     * The value 1533 lies outside the 100 to 165 span taken by the other codes of the main
     * sequence.
     */
    public static int ReportPresensiPelajaran = 1533;

    public static int FetchAppServerInfoVersion = 165;

    public static int ReportKeuRekapTabunganSiswa = 160;

    // admin app related
    public static int AdminListSchool = 5006;
    public static int AdminCloseSchoolConn = 5007;
    public static int AdminListSchoolStatistics = 5008;
    public static int AdminSchoolStatistics = 5009;
    public static int AdminCountSchoolConn = 5010;

    //new alert-info app related
    public static int JsInfoPropList = 5011;
    public static int JsInfoCityList = 5012;
    public static int JsInfoSchoolCityList = 5013;
    public static int JsInfoSchoolData = 5014;

    //jendelaSekolah registration
    public static int CheckJsRegistration = 5001;
    public static int SubmitJsRegistration = 5002;
    /**
     * The value 5020 stands apart from the 5001 to 5004 registration codes and from the 5006 to
     * 5014 admin and info codes.
     */
    public static int SubmitJsRegistration2 = 5020;
    public static int SmsValidationResult = 5003;
    public static int GetJsUserInfo = 5004;

}

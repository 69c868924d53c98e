/*
 * Maps payment codes to Indonesian display labels for method, contribution type and status; any
 * code not listed gives an empty string.
 */
package net.dalneza.jendelasekolah.android.activity.onlinepay;

public class OnlinePayFunc {

    public static String namaMetode(String metode) {
        if (metode.equals("1"))
            return "Tagihan Sekolah";
        else if(metode.equals("2"))
            return "Keranjang Pembayaran";

        return "";
    }

    public static String namaIuran(String iuran) {
        if (iuran.equals("JTT"))
            return "Iuran Wajib";
        else if(iuran.equals("SKR"))
            return "Iuran Sukarela";
        else if(iuran.equals("SISTAB"))
            return "Tabungan Siswa";
        else if(iuran.equals("BL"))
            return "Biaya Layanan";

        return "";
    }

    /**
     * Only "0" and "-1" have labels; every other status is shown as empty.
     */
    public static String namaStatus(String status) {
        if (status.equals("0"))
            return "Menunggu Verifikasi";

        else if(status.equals("-1"))
            return "Kurang Bayar";

        return "";
    }

}

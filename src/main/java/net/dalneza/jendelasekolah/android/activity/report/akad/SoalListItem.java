/*
 * Holds the fields for one question row. SoalListAdapter reads only IdSoal, NoSoal, JwbSoal and
 * Color; Nilai, Hasil, Jenis and SoalGabungJawaban are stored but not read there.
 */
package net.dalneza.jendelasekolah.android.activity.report.akad;

///
/// This is SoalList Adapter Item
///
public class SoalListItem
{
    public String IdSoal;
    public String NoSoal;
    public String JwbSoal;
    public String Color;
    public String Nilai;
    public String Hasil;
    public String Jenis;
    public String SoalGabungJawaban;

    public SoalListItem(String id, String noSoal, String jwbSoal, String color, String nilai, String hasil, String jenis, String soalGabungJawaban)
    {
        this.IdSoal = id;
        NoSoal = noSoal;
        JwbSoal = jwbSoal;
        Color = color;
        Nilai = nilai;
        Hasil = hasil;
        Jenis = jenis;
        SoalGabungJawaban = soalGabungJawaban;
    }
}

/*
 * Plain holder of thirteen public String fields with no logic; amounts, limits and ids alike are
 * kept as unchecked text.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class CartData
{
    public String IdPenerimaan;
    public String Nama;
    public String Keterangan;
    public String JBayar;
    public String JDiskon;
    public String Minimal;
    public String Maksimal;
    public String IdData;
    public String IdTabungan;
    public String IdTabunganP;
    public String IdBesarJtt;
    public String IdTahunBuku;
    public String Jenis;
}

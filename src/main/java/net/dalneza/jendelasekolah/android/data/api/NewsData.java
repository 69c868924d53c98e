/*
 * Plain holder of ten public String fields; ids, the first-fetch value and the timestamp are all
 * kept as unchecked text.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class NewsData
{
    public String Op;
    public String SchoolId;
    public String IdAnggota;
    public String IdBerita;
    public String FirstFetch;
    public String LastDataTs;
    public String IdDepartemen;
    public String IdTingkat;
    public String IdKelas;
    public String UserCol;
}

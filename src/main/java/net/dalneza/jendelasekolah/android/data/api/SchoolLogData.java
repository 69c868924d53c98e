/*
 * Plain holder of seven public String fields; Data is free text, and nothing is validated.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class SchoolLogData
{
    public String Op;
    public String SchoolId;
    public String IdData;
    public String DalnezaId;
    public String Kategori;
    public String SubKategori;

    public String Data;
}

/*
 * Plain holder of four public String fields, Op, SchoolId, Province and City, with no logic.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class SchoolStatData
{
    public String Op;
    public String SchoolId;
    public String Province;
    public String City;
}

/*
 * Plain holder of four public String fields, version and timestamp included, with no logic.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class JsServiceData
{
    public String Op;
    public String SchoolId;
    public String Version;
    public String LastDataTs;
}

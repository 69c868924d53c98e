/*
 * Plain holder of three public String fields, Op, SchoolId and LastDataTs, with no logic.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class RunTextData
{
    public String Op;
    public String SchoolId;
    public String LastDataTs;
}

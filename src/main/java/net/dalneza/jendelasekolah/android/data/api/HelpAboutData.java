/*
 * Plain holder of two public String fields, Op and SchoolId, with no logic.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class HelpAboutData
{
    public String Op;
    public String SchoolId;
}

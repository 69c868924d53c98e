/*
 * Plain holder of twelve public String fields for device, user and app details, versions and
 * FcmToken included, all kept as unchecked text.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class UserFcmInfoData
{
    public String Op;
    public String SchoolId;
    public String DeviceId;
    public String UserType;
    public String UserId;
    public String DalnezaId;

    public String AppType;
    public String AppVer;
    public String SysVer;
    public String CompVer;
    public String FcmToken;
    public String DeviceName;
}

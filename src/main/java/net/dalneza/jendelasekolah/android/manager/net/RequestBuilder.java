/*
 * Builds the form-encoded request bodies used with HttpManager. Each parameter's name and value
 * come from SecureData.Secure, applied to a JSON or plain string with its own delta constant and
 * numeric argument; only the values are URL-encoded. CreateSchoolDataQs produces a single
 * parameter, while Create and CreateWithStudentSession produce five joined with '&': session,
 * protocol, identity, data and info. The identity part gathers app details, device name and
 * address, device id, the Js session user and random strings. The device address is looked up once
 * and cached in a static field.
 */
package net.dalneza.jendelasekolah.android.manager.net;

import android.os.Build;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalneza.jendelasekolah.android.include.AppInfo;
import net.dalneza.jendelasekolah.android.include.AppRuntime;
import net.dalneza.jendelasekolah.android.security.SecureData;
import net.dalneza.jendelasekolah.android.util.func.StringUtil;

public class RequestBuilder
{
    private static final Gson _gson = new Gson();
    /**
     * Empty means the address has not been looked up yet; after the first lookup it always holds a
     * value.
     */
    private static String _deviceAddr = "";

    /**
     * Serializes a four-element JSON array: id, token, a random 10-digit string and a random
     * 7-character alphanumeric string. Only its position in the array identifies each value.
     */
    private static String SessionInfoJson(String jendelaId, String jendelaToken)
    {
        List<String> si = new ArrayList<>();
        si.add(jendelaId);
        si.add(jendelaToken);
        si.add(StringUtil.randomNumeric(10));
        si.add(StringUtil.randomAlfaNumeric(7));
        return _gson.toJson(si);
    }

    private static String GetDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // For example, manufacturer "abc" and model "x1" give "ABC X1".
        return (manufacturer + " " + model).toUpperCase();
    }

    private static String GetDeviceAddr(boolean isIP4)
    {
        // The cached value is returned whatever isIP4 is, so the flag of the first call decides
        // the address for all later calls.
        if (!_deviceAddr.equals("")) return _deviceAddr;

        // This placeholder is set before scanning and stays cached when no suitable address is
        // found or enumeration fails.
        _deviceAddr = "IpAddress?";
        try
        {
            // There is no break, so the last matching non-loopback address across all interfaces
            // wins.
            for (NetworkInterface netIntf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                for (InetAddress inetAddress : Collections.list(netIntf.getInetAddresses()))
                {
                    if (!inetAddress.isLoopbackAddress())
                    {
                        String sAddr = inetAddress.getHostAddress();
                        // An address is treated as IPv4 when its text has no colon.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (isIP4)
                        {
                            if (isIPv4) _deviceAddr = sAddr;
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                // Strips an IPv6 zone suffix, so "fe80::1%wlan0" becomes
                                // "FE80::1".
                                int delim = sAddr.indexOf('%');
                                sAddr = delim < 0 ? sAddr : sAddr.substring(0, delim);
                                _deviceAddr = sAddr.toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ignored) {}

        return _deviceAddr;
    }

    /**
     * Serializes twenty values in a fixed order: the six arguments, four AppInfo values, device
     * name and IPv4 address, device id, three Js session fields, and four random five-character
     * strings.
     */
    private static String IdentityInfoJson(String connId, String databaseId, String schoolId, String userId, String userName, String userCol)
    {
        List<String> ii = new ArrayList<>();
        ii.add(connId);
        ii.add(databaseId);
        ii.add(schoolId);
        ii.add(userId);
        ii.add(userName);
        ii.add(userCol);
        ii.add(AppInfo.AppType);
        ii.add(AppInfo.AppVer);
        ii.add(AppInfo.CompatibilityVer);
        ii.add(AppInfo.AppPassword);
        ii.add(GetDeviceName());
        ii.add(GetDeviceAddr(true));
        ii.add(AppRuntime.DeviceId);
        ii.add(AppRuntime.JsSession.UserId);
        ii.add(AppRuntime.JsSession.UserName);
        ii.add(AppRuntime.JsSession.UserRole);
        ii.add(StringUtil.randomAlfaNumeric(5));
        ii.add(StringUtil.randomAlfaNumeric(5));
        ii.add(StringUtil.randomAlfaNumeric(5));
        ii.add(StringUtil.randomAlfaNumeric(5));
        return _gson.toJson(ii);
    }

    /**
     * Secures dataJson with DeltaInfo and returns a single "name=value" pair. For example, a
     * secured pair ("k", "a b") gives "k=a+b", because URLEncoder encodes spaces as plus signs.
     */
    public static String CreateSchoolDataQs(String dataJson) throws UnsupportedEncodingException
    {
        Pair<String, String> pair = SecureData.Secure(dataJson, SecureData.DeltaInfo, 10000);
        String d = pair.first;
        String v = pair.second;

        String qs = "";
        qs += d + "=" + URLEncoder.encode(v.toString(),"UTF-8");
        return qs;
    }

    public static String Create(String jendelaId, String jendelaToken, int protocol, String connId,
            String databaseId, String schoolId, String userId, String userName, String userCol,
            String dataJson, String infoJson) throws UnsupportedEncodingException
    {
        return CreateQs(jendelaId, jendelaToken, protocol, connId, databaseId, schoolId, userId, userName, userCol, dataJson, infoJson);
    }

    /**
     * Fills the identity slots from the student session: DalnezaId as connId, SchoolId as
     * databaseId, SchoolName as schoolId, then the user id, name and column.
     */
    public static String CreateWithStudentSession(String jendelaId, String jendelaToken, int protocol, String dataJson, String infoJson) throws UnsupportedEncodingException
    {
        String connId = AppRuntime.StudentSession.DalnezaId;
        String databaseId = AppRuntime.StudentSession.SchoolId;
        String schoolId = AppRuntime.StudentSession.SchoolName;
        String userId = AppRuntime.StudentSession.UserId;
        String userName = AppRuntime.StudentSession.UserName;
        String userCol = AppRuntime.StudentSession.UserCol;
        return CreateQs(jendelaId, jendelaToken, protocol, connId, databaseId, schoolId, userId, userName, userCol, dataJson, infoJson);
    }

    private static String CreateQs(String jendelaId, String jendelaToken, int protocol, String connId,
                                       String databaseId, String schoolId, String userId, String userName, String userCol,
                                       String dataJson, String infoJson) throws UnsupportedEncodingException
    {
        // Each part is secured separately with its own delta and numeric argument, so the five
        // parameter names and values do not depend on each other.
        Pair<String, String> pair = SecureData.Secure(SessionInfoJson(jendelaId, jendelaToken), SecureData.DeltaSession, 10000);
        String s = pair.first;
        String sv = pair.second;

        // The protocol is converted to its decimal string before it is secured.
        pair = SecureData.Secure(protocol + "", SecureData.DeltaProtocol, 20000);
        String p = pair.first;
        String pv = pair.second;

        pair = SecureData.Secure(IdentityInfoJson(connId, databaseId, schoolId, userId, userName, userCol), SecureData.DeltaIdentity, 30000);
        String ii = pair.first;
        String iiv = pair.second;

        pair = SecureData.Secure(dataJson, SecureData.DeltaData, 40000);
        String dd = pair.first;
        String ddv = pair.second;

        pair = SecureData.Secure(infoJson, SecureData.DeltaInfo, 50000);
        String qi = pair.first;
        String qiv = pair.second;

        // Parameters are joined in the order session, protocol, identity, data, info. Names are
        // used exactly as Secure returned them, and only values are URL-encoded.
        String qs = "";
        qs += s + "=" + URLEncoder.encode(sv.toString(),"UTF-8");
        qs += "&" + p + "=" + URLEncoder.encode(pv.toString(),"UTF-8");
        qs += "&" + ii + "=" + URLEncoder.encode(iiv.toString(),"UTF-8");
        qs += "&" + dd + "=" + URLEncoder.encode(ddv.toString(),"UTF-8");
        qs += "&" + qi + "=" + URLEncoder.encode(qiv.toString(),"UTF-8");
        return qs;
    }
}

/*
 * Carries the student session, covering school, user, class placement, server endpoints and app
 * build details, as public fields that Gson maps to and from JSON by field name. toJson and
 * fromJson log any exception and return null, so callers must check for null.
 * JsServer.SchoolGateway builds its URL from JsServerAddr and JsServerPort.
 */
package net.dalneza.jendelasekolah.android.include;

import com.google.gson.Gson;

import net.dalneza.jendelasekolah.android.util.tools.ErrorHandler;

public class StudentSessionInfo
{
    public String DalnezaId;
    public String Logo;
    public String LogoMd5;
    public String JsServerAddr;
    public String JsServerPort;
    public String JsSchoolDataAddr;
    public String JsSchoolDataPort;
    /**
     * These two fields and the two school names start as empty strings, while the other reference
     * fields start as null until they are assigned or read from JSON.
     */
    public String JsPgServerAddr = "";
    public String JsPgServerPort = "";
    public String SchoolId;
    public String SchoolName = "";
    public String SchoolFullName = "";
    public String Province;
    public String City;
    public String UserId;
    public String UserName;
    public String UserPin;
    public String Foto;
    public String FotoMd5;
    public Boolean SchoolServerAvailable;
    public String SchoolLocationJson;
    public String GroupId;
    public String GroupName;
    public String UserType;
    public String UserActive;
    public String UserCol;
    public String Departemen;
    public String Tingkat;
    public String Kelas;
    public String Angkatan;
    public String ClientType;
    public String ClientUsage;
    public String AppVer;
    /**
     * As a primitive int this field starts at 0 rather than null.
     */
    public int    AppBuildNum;
    public String AppVerName;
    public String IdDepartemen;
    public String IdTingkat;
    public String IdKelas;
    public String IdAngkatan;
    public String RegTs;

    public String toJson(){
        try
        {
            return new Gson().toJson(this);
        }
        catch (Exception ex){
            ErrorHandler.Log("StudentSessionInfo", ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Returns null when Gson throws on malformed JSON, and Gson also returns null for a null input
     * string.
     */
    public static StudentSessionInfo fromJson(String json){
        try
        {
            return new Gson().fromJson(json, StudentSessionInfo.class);
        }
        catch (Exception ex){
            ErrorHandler.Log("StudentSessionInfo", ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Concatenation turns a null City or Province into the text null, so a blank session gives
     * "null, null" instead of reaching the catch.
     */
    public String getSchoolLocation(){
        try
        {
            return City + ", " + Province;
        }
        catch (Exception ex){return "";}
    }
}

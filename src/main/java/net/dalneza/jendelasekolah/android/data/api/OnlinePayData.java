/*
 * Plain holder of public String fields with no logic or validation; amounts, the service fee, the
 * gateway port and timestamps are all text, and any field left unset stays null. Extra1 to Extra3
 * carry no fixed meaning inside this class.
 */
package net.dalneza.jendelasekolah.android.data.api;

public class OnlinePayData
{
    public String Op;
    public String SchoolId;
    public String TransactionId;
    public String DalnezaId;
    public String Data;
    public String Info;
    public String Desc;
    public String ServiceFee;
    public String NomorTs;

    public String Jenis;
    public String Nomor;
    public String Dept;
    public String IdDept;
    public String DevInfo;
    public String UserCol;
    public String Jumlah;
    public String UserId;
    public String UserName;
    public String JsSchoolGwAddr;
    public String JsSchoolGwPort;
    public String JsDevId;
    public String JsDevName;
    public String JsUserId;
    public String JsUserName;

    public String Extra1;
    public String Extra2;
    public String Extra3;

}

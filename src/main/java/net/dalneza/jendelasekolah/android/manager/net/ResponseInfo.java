/*
 * Holds the fields ParseResponseInfo decodes from a server reply. Valid is true only after a full
 * parse; the two-argument constructor records a failure and its message and leaves the numeric
 * fields at 0.
 */
package net.dalneza.jendelasekolah.android.manager.net;

public class ResponseInfo
{
    public int Protocol;
    public int ServerStatus;
    public int ExecCode;
    public int MessageCode;
    public String Message;
    public String Data;
    public String Info;
    public Boolean Valid;

    public ResponseInfo() {}
    public ResponseInfo(Boolean valid, String errMessage)
    {
        this.Valid = valid;
        this.Message = errMessage;
    }

    @Override
    public String toString()
    {
        return "Protocol = " + this.Protocol + "\n" +
                "Server Status = " + this.ServerStatus + "\n" +
                "Exec Code = " + this.ExecCode + "\n" +
                "Message Code = " + this.MessageCode + "\n" +
                "Message = " + this.Message + "\n" +
                "Data = " + this.Data + "\n" +
                "Info = " + this.Info + "\n" +
                "Valid = " + this.Valid.toString() + "\n";
    }
}

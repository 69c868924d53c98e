/*
 * Decodes server replies whose first five characters form a number and whose remainder is
 * XOR-encoded text. That number minus a delta constant gives the seed for SecureData.XorDecrypt.
 * ParseString returns the decoded text inside a GenericReturn. ParseResponseInfo goes further and
 * reads the text as a JSON string array into a ResponseInfo.
 */
package net.dalneza.jendelasekolah.android.manager.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import net.dalneza.jendelasekolah.android.data.common.GenericReturn;
import net.dalneza.jendelasekolah.android.security.SecureData;

public class ResponseReader
{
    private static Gson _gson = new Gson();

    public static GenericReturn ParseString(String encodedJson, int seedDelta)
    {
        int seed;
        String json;

        try
        {
            // Five characters or fewer leave no payload after the seed prefix, so the reply is
            // rejected with Value -1.
            if (encodedJson.length() <= 5) {
                return new GenericReturn(-1, "Invalid Response Length Received", "");
            }

            // For example, a prefix "12345" with seedDelta 100 gives seed 12245; a non-numeric
            // prefix throws and is reported below.
            seed = Integer.parseInt(encodedJson.substring(0, 5)) - seedDelta;
            json = SecureData.XorDecrypt(encodedJson.substring(5), seed);
            return new GenericReturn(1, "Success", json);
        }
        catch (Exception ex)
        {
            // Failures return Value -1 with the exception message, and the exception itself as
            // data.
            return new GenericReturn(-1, ex.getMessage(), ex);
        }
    }

    public static ResponseInfo ParseResponseInfo(String encodedJson)
    {
        int seed;
        String json;

        try
        {
            if (encodedJson.length() <= 5)
                return new ResponseInfo(false, "INVALID RESPONSE LENGTH");

            // Uses the same prefix scheme as ParseString, but always with DeltaResponse.
            seed = Integer.parseInt(encodedJson.substring(0, 5)) - SecureData.DeltaResponse;
            json = SecureData.XorDecrypt(encodedJson.substring(5), seed);
            Type rm = new TypeToken<List<String>>() {}.getType();
            List<String> ls = _gson.fromJson(json, rm);

            if (ls == null) return new ResponseInfo(false, "INVALID RESPONSE NULL");
            // The array must have exactly eight entries, and the first four must parse as
            // integers; otherwise the catch below returns an invalid result.
            if (ls.size() != 8) return new ResponseInfo(false, "INVALID RESPONSE SIZE");

            ResponseInfo rinfo = new ResponseInfo();
            rinfo.Protocol = Integer.parseInt(ls.get(0));
            rinfo.ServerStatus = Integer.parseInt(ls.get(1));
            rinfo.ExecCode = Integer.parseInt(ls.get(2));
            rinfo.MessageCode = Integer.parseInt(ls.get(3));
            rinfo.Message = ls.get(4);
            rinfo.Data = ls.get(5);
            rinfo.Info = ls.get(6);
            rinfo.Valid = true;

            return rinfo;
        }
        catch (Exception ex)
        {
            return new ResponseInfo(false, ex.getMessage());
        }
    }
}

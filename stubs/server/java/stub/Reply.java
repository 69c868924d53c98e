// Stand-in for the school's and the vendor's back-end servers: the two reply forms that ResponseReader reads.
package stub;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.dalneza.jendelasekolah.android.security.SecureData;

public final class Reply {
    private static final Gson GSON = new Gson();
    private static final Random RND = new Random();

    /** ParseString form with DeltaResponse: {"Value","Text","Data"}, Data a JSON string value. */
    public static String generic(int value, String text, String data) {
        return generic(value, text, data, SecureData.DeltaResponse);
    }

    public static String generic(int value, String text, String data, int delta) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Value", value);
        m.put("Text", text == null ? "" : text);
        m.put("Data", data == null ? "" : data);
        return encode(GSON.toJson(m), delta);
    }

    /** ParseResponseInfo form: [protocol, status, exec, messageCode, message, data, info, ""]. */
    public static String info(Req r, int status, int exec, String message, String data) {
        return encode(GSON.toJson(Arrays.asList(String.valueOf(r.protocol), String.valueOf(status), String.valueOf(exec), "0",
                message == null ? "" : message, data == null ? "" : data, "", "")), SecureData.DeltaResponse);
    }

    public static String json(Object o) {
        return GSON.toJson(o);
    }

    /** 5 digits (seed + delta), then the XOR/Base64 of the text with the seed as key; non-ASCII goes out as \\u escapes. */
    private static String encode(String json, int delta) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        int seed = 11000 + RND.nextInt(49000);
        return (seed + delta) + SecureData.XorEncrypt(b.toString(), seed);
    }
}

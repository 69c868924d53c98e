// Stand-in for the school's and the vendor's back-end servers: one decoded request (RequestBuilder's forms A, B and C).
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalneza.jendelasekolah.android.include.ApiUrl;
import net.dalneza.jendelasekolah.android.security.SecureData;

public final class Req {
    public String server;          // "base", "control", "schooldata", "paygate", "gateway"
    public String endpoint;        // ApiUrl alias-list field name of the path's last segment; "" for "/"
    public int protocol = -1;      // gateway (form A) protocol number
    public List<String> identity;  // gateway identity list or null
    public String data = "";       // gateway data part
    public JsonElement body;       // form B plaintext as JSON; null otherwise

    private static final Gson GSON = new Gson();
    private static Map<String, String> aliases;

    public String op() {
        return str("Op");
    }

    public String str(String f) {
        if (body == null || !body.isJsonObject()) return "";
        JsonElement e = body.getAsJsonObject().get(f);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public String jibasid() {
        if (identity != null) return identity.size() > 0 ? identity.get(0) : "";
        return str("DalnezaId");
    }

    public List<String> dataList() {
        return list(data);
    }

    static List<String> list(String json) {
        try {
            List<String> l = GSON.fromJson(json, new TypeToken<List<String>>() {}.getType());
            return l != null ? l : new ArrayList<>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Decodes a POST body: 0 parameters = basepath, 1 = SchoolData form (key - 34), 5 = gateway form. */
    static Req parse(String server, String path, String qs) {
        Req r = new Req();
        r.server = server;
        String seg = path.substring(path.lastIndexOf('/') + 1);
        r.endpoint = seg.isEmpty() ? "" : alias("/" + seg);

        List<String[]> pairs = new ArrayList<>();
        for (String p : qs.trim().split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) pairs.add(new String[] { p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8) });
        }
        if (pairs.size() == 1) {
            String plain = decode(pairs.get(0), SecureData.DeltaInfo);
            try {
                r.body = JsonParser.parseString(plain);
            } catch (Exception e) {
                r.body = null;
            }
        } else if (pairs.size() > 1) {
            for (String[] p : pairs) {
                int n = Integer.parseInt(p[0]);
                if (n >= 21054 && n <= 30053) r.protocol = Integer.parseInt(decode(p, SecureData.DeltaProtocol).trim());
                else if (n >= 31017 && n <= 40016) r.identity = list(decode(p, SecureData.DeltaIdentity));
                else if (n >= 41045 && n <= 50044) r.data = decode(p, SecureData.DeltaData);
            }
        }
        return r;
    }

    private static String decode(String[] p, int delta) {
        return p[1].isEmpty() ? "" : SecureData.XorDecrypt(p[1], Integer.parseInt(p[0]) - delta);
    }

    /** Maps a path alias to the name of ApiUrl's alias list that holds it. */
    private static synchronized String alias(String seg) {
        if (aliases == null) {
            aliases = new HashMap<>();
            for (Field f : ApiUrl.class.getDeclaredFields()) {
                if (!Modifier.isPrivate(f.getModifiers()) || !List.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    for (Object a : (List<?>) f.get(null)) aliases.put(String.valueOf(a), f.getName());
                } catch (Exception ignored) {}
            }
        }
        String name = aliases.get(seg);
        return name != null ? name : seg;
    }
}

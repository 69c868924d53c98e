// Stand-in for the school's and the vendor's back-end servers: the data files and what the app changes, kept in memory.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    private static final Map<String, JsonObject> FILES = new HashMap<>();

    // jibasid -> deviceId -> [regTs, ip, deviceName, deviceId]
    private static final Map<String, Map<String, String[]>> DEVICES = new HashMap<>();
    // jibasid/deviceId -> [phone, reason, ts]
    private static final Map<String, String[]> REMOVAL_REQUESTS = new HashMap<>();
    // deviceId -> [id, name, bday, phone, email, role, active, nik] (the app user's verification)
    private static final Map<String, List<String>> VERIFICATIONS = new HashMap<>();
    // jibasid -> JS user info sent by the app [id, name, bday, phone, email, role, nik]
    public static final Map<String, List<String>> JS_USER_INFO = Collections.synchronizedMap(new HashMap<>());
    // jibasid/deviceId -> FCM token
    public static final Map<String, String> FCM_TOKENS = Collections.synchronizedMap(new HashMap<>());
    public static final List<JsonObject> ERROR_LOGS = Collections.synchronizedList(new ArrayList<>());
    // [jibasid, deviceId, ts]
    public static final List<String[]> LOGOUTS = Collections.synchronizedList(new ArrayList<>());
    private static int lastJsUserId = 0;

    public static synchronized JsonObject file(String name) {
        return FILES.computeIfAbsent(name, n -> {
            try {
                String dir = System.getProperty("stub.data", "stubs/server/data");
                return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dir, n + ".json")), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                throw new RuntimeException("stand-in data file " + n + ".json: " + e.getMessage(), e);
            }
        });
    }

    public static JsonObject school(String schoolId) {
        return find("Schools", "SchoolId", schoolId);
    }

    public static JsonObject student(String jibasid) {
        return find("Students", "DalnezaId", jibasid);
    }

    public static JsonObject studentByNis(String schoolId, String nis) {
        for (JsonElement e : file("school").getAsJsonArray("Students")) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "SchoolId").equalsIgnoreCase(schoolId) && s(o, "UserId").equalsIgnoreCase(nis)) return o;
        }
        return null;
    }

    private static JsonObject find(String list, String key, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonElement e : file("school").getAsJsonArray(list)) {
            if (s(e.getAsJsonObject(), key).equalsIgnoreCase(value.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    /** A field as a string: "" when absent, JSON text when it is a list or an object. */
    public static String s(JsonObject o, String f) {
        JsonElement e = o == null ? null : o.get(f);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // --- device registrations of a student (log-in, list, removal, removal request, logout)

    public static synchronized void register(String jibasid, String deviceId, String deviceName, String ip) {
        DEVICES.computeIfAbsent(jibasid, k -> new LinkedHashMap<>()).put(deviceId, new String[] { now(), ip, deviceName, deviceId });
        REMOVAL_REQUESTS.remove(jibasid + "/" + deviceId);
    }

    public static synchronized boolean unregister(String jibasid, String deviceId) {
        Map<String, String[]> m = DEVICES.get(jibasid);
        REMOVAL_REQUESTS.remove(jibasid + "/" + deviceId);
        return m != null && m.remove(deviceId) != null;
    }

    public static synchronized boolean registered(String jibasid, String deviceId) {
        Map<String, String[]> m = DEVICES.get(jibasid);
        return m != null && m.containsKey(deviceId);
    }

    /** Rows [regTs, second line (address, and a pending removal request), device name, deviceId]. */
    public static synchronized List<List<String>> devices(String jibasid) {
        List<List<String>> rows = new ArrayList<>();
        for (String[] d : DEVICES.getOrDefault(jibasid, Collections.emptyMap()).values()) {
            String[] req = REMOVAL_REQUESTS.get(jibasid + "/" + d[3]);
            String line = d[1] + (req != null ? " (permintaan hapus " + req[2] + ")" : "");
            rows.add(Arrays.asList(d[0], line, d[2], d[3]));
        }
        return rows;
    }

    public static synchronized void requestRemoval(String jibasid, String deviceId, String phone, String reason) {
        REMOVAL_REQUESTS.put(jibasid + "/" + deviceId, new String[] { phone, reason, now() });
    }

    public static synchronized String[] removalRequest(String jibasid, String deviceId) {
        return REMOVAL_REQUESTS.get(jibasid + "/" + deviceId);
    }

    // --- the app user's verification, per device

    /** Stores [name, bday, phone, email, role, nik] as verified for the device; returns the new user id. */
    public static synchronized String verify(String deviceId, List<String> d) {
        String id = "JSU" + (++lastJsUserId + 1000);
        VERIFICATIONS.put(deviceId, Arrays.asList(id, d.get(0), d.get(1), d.get(2), d.get(3), d.get(4), "1", d.get(5)));
        return id;
    }

    public static synchronized List<String> verification(String deviceId) {
        return VERIFICATIONS.get(deviceId);
    }
}

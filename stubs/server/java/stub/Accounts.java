// Stand-in for the school's and the vendor's back-end servers: Base, Control, SchoolData and the gateway's log-in and settings protocols.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.dalneza.jendelasekolah.android.security.SecureData;

public final class Accounts {
    private static final Random RND = new Random();

    public static void register() {
        // Base and Control
        StubServer.op("", "", Accounts::basePath);
        StubServer.op("LsSchoolInfoPath", "", Accounts::schoolInfo);
        StubServer.op("LsUserFcmInfoPath", "SaveUserFcmInfo", Accounts::saveFcmInfo);
        StubServer.op("LsSchoolStatPath", "SchoolCount", r -> Reply.generic(1, "OK", String.valueOf(schools().size())));
        StubServer.op("LsSchoolStatPath", "SchoolRand", Accounts::schoolRand);
        StubServer.op("LsSchoolStatPath", "ListProp", r -> Reply.generic(1, "OK", Reply.json(count(schools(), o -> true, "Province"))));
        StubServer.op("LsSchoolStatPath", "ListCity",
                r -> Reply.generic(1, "OK", Reply.json(count(schools(), o -> Store.s(o, "Province").equals(r.str("Province")), "City"))));
        StubServer.op("LsSchoolStatPath", "ListSchool", r -> Reply.generic(1, "OK", Reply.json(rows(schools(),
                o -> Store.s(o, "Province").equals(r.str("Province")) && Store.s(o, "City").equals(r.str("City")),
                "SchoolId", "SchoolName", "SchoolFullName", "ClientType", "ClientUsage"))));
        StubServer.op("LsSchoolStatPath", "SchoolData", Accounts::schoolProfile);
        StubServer.op("LsJsService", "CheckJsAndroidVersion", Accounts::checkVersion);
        StubServer.op("LsJsService", "FetchJsNews", r -> Reply.generic(1, "OK", Reply.json(rows(Store.file("school").getAsJsonArray("JsNews"),
                o -> newer(o, "DataTs", r.str("LastDataTs")), "Id", "Berita", "Tanggal", "DataTs"))));
        StubServer.op("LsUpdateServicePath", "UpdateServerAddressInfo", Accounts::serverAddress);

        // SchoolData
        StubServer.op("LsRunTextPath", "Fetch", Accounts::runText);
        StubServer.op("LsSchoolNewsPath", "Fetch", Accounts::news);
        StubServer.op("LsSchoolNewsPath", "Refresh", Accounts::refreshNews);
        StubServer.op("LsNotifMessagePath", "Fetch", Accounts::notifMessages);
        StubServer.op("LsSchoolLogPath", "LogError", Accounts::logError);
        StubServer.op("LsHelpAboutPath", "FetchHelp", r -> helpAbout(r, "Help"));
        StubServer.op("LsHelpAboutPath", "FetchAbout", r -> helpAbout(r, "About"));

        // Gateway: log-in and settings
        StubServer.gateway(165, Accounts::serverInfo);
        StubServer.gateway(102, Accounts::studentRegistration);
        StubServer.gateway(136, Accounts::reloadUserInfo);
        StubServer.gateway(131, Accounts::resendFcmToken);
        StubServer.gateway(5001, Accounts::checkJsRegistration);
        StubServer.gateway(137, Accounts::sendJsUserInfo);
        StubServer.gateway(135, Accounts::currentRight);
        StubServer.gateway(138, Accounts::logout);
        StubServer.gateway(105, Accounts::removeRegistration);
        StubServer.gateway(5020, Accounts::submitJsRegistration);
        StubServer.gateway(106, r -> withStudent(r, st -> Reply.info(r, 1, 1, "OK", Reply.json(Store.devices(r.jibasid())))));
        StubServer.gateway(5004, Accounts::getJsUserInfo);
        StubServer.gateway(107, Accounts::requestRemoveAccess);
        StubServer.gateway(101, r -> withStudent(r, st -> Reply.info(r, 1, 1, "OK", r.data)));
    }

    // ---------------------------------------------------------------- Base and Control

    private static String basePath(Req r) {
        if (!r.server.equals("base")) return Reply.generic(-1, "Alamat tidak dikenal", "");
        return Reply.generic(1, "OK", Store.file("school").get("BasePath").toString(), SecureData.DeltaInfo);
    }

    /** Body: [appType, appVer, compVer, appPassword, "LicenseInfo", schoolId, "complete", rnd, rnd, rnd]. */
    private static String schoolInfo(Req r) {
        JsonArray a = r.body != null && r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray();
        String id = a.size() > 5 ? a.get(5).getAsString() : "";
        JsonObject sc = Store.school(id);
        if (sc == null || Store.s(sc, "JsServerAddr").isEmpty())
            return Reply.generic(-1, "ID sekolah " + id + " tidak terdaftar", "", SecureData.DeltaInfo);
        List<String> info = fields(sc, "SchoolName", "GroupId", "GroupName", "JsServerAddr", "JsServerPort", "Logo", "LogoBox", "Location",
                "JsSchoolDataAddr", "JsSchoolDataPort", "SchoolFullName", "City", "Province", "ClientType", "ClientUsage",
                "JsPgServerAddr", "JsPgServerPort");
        return Reply.generic(1, "OK", Reply.json(info), SecureData.DeltaInfo);
    }

    private static String saveFcmInfo(Req r) {
        Store.FCM_TOKENS.put(r.str("DalnezaId") + "/" + r.str("DeviceId"), r.str("FcmToken"));
        return Reply.generic(1, "OK", "");
    }

    private static String schoolRand(Req r) {
        List<JsonObject> all = schools();
        JsonObject o = all.get(RND.nextInt(all.size()));
        return Reply.generic(1, "OK", Reply.json(fields(o, "SchoolFullName", "SchoolId", "Logo", "Province", "City")));
    }

    private static String schoolProfile(Req r) {
        JsonObject o = Store.school(r.str("SchoolId"));
        if (o == null) return Reply.generic(-1, "ID sekolah " + r.str("SchoolId") + " tidak terdaftar", "");
        return Reply.generic(1, "OK", Reply.json(fields(o, "SchoolFullName", "SchoolName", "Location", "Logo", "Phone", "Website",
                "Facebook", "Instagram", "ClientType", "ClientUsage")));
    }

    /** Value 0 always (the app then stops asking); Text is the update notice when the data names a newer version. */
    private static String checkVersion(Req r) {
        JsonObject f = Store.file("school");
        String latest = Store.s(f, "JsAndroidVersion");
        String text = compareVersion(latest, r.str("Version")) > 0 ? Store.s(f, "UpdateNotice") + " (versi " + latest + ")" : "";
        return Reply.generic(0, text, latest);
    }

    private static String serverAddress(Req r) {
        JsonObject o = Store.school(r.str("SchoolId"));
        if (o == null || Store.s(o, "JsServerAddr").isEmpty()) return Reply.generic(-1, "ID sekolah " + r.str("SchoolId") + " tidak terdaftar", "");
        return Reply.generic(1, "OK", Reply.json(fields(o, "JsServerAddr", "JsServerPort", "JsSchoolDataAddr", "JsSchoolDataPort",
                "JsPgServerAddr", "JsPgServerPort")));
    }

    // ---------------------------------------------------------------- SchoolData

    private interface SchoolReply { String make(JsonObject school) throws Exception; }

    private static String withSchool(Req r, SchoolReply f) throws Exception {
        JsonObject o = Store.school(r.str("SchoolId"));
        if (o == null || Store.s(o, "JsServerAddr").isEmpty()) return Reply.generic(-1, "ID sekolah " + r.str("SchoolId") + " tidak terdaftar", "");
        return f.make(o);
    }

    /** Data: [rows newer than LastDataTs [id, text, order, datats, schoolid], ids to delete]. */
    private static String runText(Req r) throws Exception {
        return withSchool(r, sc -> {
            List<List<String>> rows = rows(sc.getAsJsonArray("RunText"), o -> newer(o, "DataTs", r.str("LastDataTs")),
                    "IdRunText", "RunText", "Urutan", "DataTs");
            for (List<String> row : rows) row.add(Store.s(sc, "SchoolId"));
            return Reply.generic(1, "OK", Reply.json(Arrays.asList(Reply.json(rows), "[]")));
        });
    }

    /** News for the request's departemen, tingkat, kelas and member id, newer than LastDataTs. */
    private static String news(Req r) throws Exception {
        return withSchool(r, sc -> {
            List<List<String>> rows = rows(sc.getAsJsonArray("News"), o -> newer(o, "DataTs", r.str("LastDataTs")) && forStudent(o, r), NEWS);
            for (List<String> row : rows) row.add(8, "N");
            return Reply.generic(1, "OK", Reply.json(Arrays.asList(Reply.json(rows), "[]")));
        });
    }

    private static final String[] NEWS = { "IdBerita", "Judul", "Deskripsi", "Berita", "NamaPenulis", "NamaTarget", "TglTayang", "DataTs", "Target" };

    private static boolean forStudent(JsonObject n, Req r) {
        String id = Store.s(n, "TargetId");
        switch (Store.s(n, "Target")) {
            case "BS00": return true;
            case "BS01": return id.equals(r.str("IdDepartemen"));
            case "BS02": return id.equals(r.str("IdTingkat"));
            case "BS03": return id.equals(r.str("IdKelas"));
            case "BS04": return n.has("Anggota") && Req.list(n.get("Anggota").toString()).contains(r.str("IdAnggota"));
            default: return false;
        }
    }

    private static String refreshNews(Req r) throws Exception {
        return withSchool(r, sc -> {
            List<List<String>> rows = rows(sc.getAsJsonArray("News"), o -> Store.s(o, "IdBerita").equals(r.str("IdBerita")), NEWS);
            if (rows.isEmpty()) return Reply.generic(-1, "Berita " + r.str("IdBerita") + " tidak ditemukan", "");
            rows.get(0).add(8, "U");
            return Reply.generic(1, "OK", Reply.json(rows.get(0)));
        });
    }

    /** Notifications of the request's topics (school id + "." + topic), newer than LastNotifDate. */
    private static String notifMessages(Req r) throws Exception {
        return withSchool(r, sc -> {
            List<String> topics = Req.list(r.str("TopicId"));
            return Reply.generic(1, "OK", Reply.json(rows(sc.getAsJsonArray("Notif"),
                    o -> newer(o, "NotifDate", r.str("LastNotifDate"))
                            && topics.stream().anyMatch(t -> t.equalsIgnoreCase(Store.s(sc, "SchoolId") + "." + Store.s(o, "Topic"))),
                    "IdNotif", "Title", "Message", "NotifDate")));
        });
    }

    private static String logError(Req r) throws Exception {
        return withSchool(r, sc -> {
            Store.ERROR_LOGS.add(r.body.getAsJsonObject());
            return Reply.generic(1, "Terkirim", String.valueOf(Store.ERROR_LOGS.size()));
        });
    }

    private static String helpAbout(Req r, String field) throws Exception {
        return withSchool(r, sc -> sc.has(field) ? Reply.generic(1, "OK", Store.s(sc, field))
                : Reply.generic(-1, "Belum ada informasi dari sekolah", ""));
    }

    // ---------------------------------------------------------------- Gateway

    private interface StudentReply { String make(JsonObject student) throws Exception; }

    /** Session calls: the student named by identity[0], of the school typed in identity[1]. */
    private static String withStudent(Req r, StudentReply f) throws Exception {
        JsonObject sc = Store.school(ident(r, 1));
        if (sc == null) return Reply.info(r, -1, -1, "ID sekolah " + ident(r, 1) + " tidak terdaftar", "");
        JsonObject st = Store.student(r.jibasid());
        if (st == null || !Store.s(st, "SchoolId").equals(Store.s(sc, "SchoolId")))
            return Reply.info(r, 1, -1, "Siswa " + r.jibasid() + " tidak terdaftar di " + Store.s(sc, "SchoolName"), "");
        return f.make(st);
    }

    private static String ident(Req r, int i) {
        return r.identity != null && r.identity.size() > i && r.identity.get(i) != null ? r.identity.get(i) : "";
    }

    private static String device(Req r) {
        return ident(r, 12);
    }

    /** [service, license, access] as JSON texts; the licence is always refused. */
    private static List<String> rights(JsonObject student, String deviceId) {
        JsonObject sc = Store.school(Store.s(student, "SchoolId"));
        boolean access = Store.registered(Store.s(student, "DalnezaId"), deviceId);
        return Arrays.asList(Store.s(sc, "Service"),
                Reply.json(Arrays.asList("0", Store.s(sc, "LicenseDesc"))),
                Reply.json(access ? Arrays.asList("1", Store.s(sc, "AccessDesc")) : Arrays.asList("0", Store.s(sc, "NoAccessDesc"))));
    }

    private static String serverInfo(Req r) {
        JsonObject sc = Store.school(ident(r, 1));
        if (sc == null || !sc.has("ServerInfo")) return Reply.info(r, -1, -1, "ID sekolah " + ident(r, 1) + " tidak terdaftar", "");
        return Reply.info(r, 1, 1, "OK", Store.s(sc, "ServerInfo"));
    }

    /** Log-in: data [NIS, PIN, FCM token]; registers this device for the student. */
    private static String studentRegistration(Req r) throws Exception {
        JsonObject sc = Store.school(ident(r, 1));
        if (sc == null) return Reply.info(r, -1, -1, "ID sekolah " + ident(r, 1) + " tidak terdaftar", "");
        List<String> d = r.dataList();
        String nis = d.size() > 0 ? d.get(0) : ident(r, 3);
        JsonObject st = Store.studentByNis(Store.s(sc, "SchoolId"), nis);
        if (st == null) return Reply.info(r, 1, -1, "NIS " + nis + " tidak terdaftar di " + Store.s(sc, "SchoolName"), "");
        if (d.size() < 2 || !Store.s(st, "UserPin").equals(d.get(1))) return Reply.info(r, 1, -1, "PIN salah", "");

        String jibasid = Store.s(st, "DalnezaId");
        Store.register(jibasid, device(r), ident(r, 10), ident(r, 11));
        if (d.size() > 2 && !d.get(2).isEmpty()) Store.FCM_TOKENS.put(jibasid + "/" + device(r), d.get(2));
        List<String> info = fields(st, "DalnezaId", "UserId", "UserPin", "UserName", "UserCol", "UserType", "Foto", "IdKelas", "Kelas",
                "IdTingkat", "Tingkat", "IdAngkatan", "Angkatan", "IdDepartemen", "Departemen");
        info.add(md5(Store.s(st, "Foto")));
        info.add(Store.s(st, "UserActive"));
        info.add(Store.s(st, "RegTs"));
        info.add(Store.s(sc, "AppVersion"));
        info.add(Reply.json(rights(st, device(r))));
        return Reply.info(r, 1, 1, "OK", Reply.json(info));
    }

    /** Exactly 20: user fields, then 14 service, 15 access, 16 license, 17 app version, 18-19 unused. */
    private static String reloadUserInfo(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> info = fields(st, "UserId", "UserName", "UserPin", "Foto");
            info.add(md5(Store.s(st, "Foto")));
            info.addAll(fields(st, "UserActive", "IdKelas", "Kelas", "IdTingkat", "Tingkat", "IdAngkatan", "Angkatan", "IdDepartemen", "Departemen"));
            List<String> rt = rights(st, device(r));
            info.addAll(Arrays.asList(rt.get(0), rt.get(2), rt.get(1)));
            info.add(Store.s(Store.school(Store.s(st, "SchoolId")), "AppVersion"));
            info.addAll(Arrays.asList("", ""));
            return Reply.info(r, 1, 1, "OK", Reply.json(info));
        });
    }

    /** Data [userId, jibasid, token]. */
    private static String resendFcmToken(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> d = r.dataList();
            if (d.size() < 3) return Reply.info(r, 1, -1, "Token tidak lengkap", "");
            Store.FCM_TOKENS.put(r.jibasid() + "/" + device(r), d.get(2));
            return Reply.info(r, 1, 1, "OK", "");
        });
    }

    /** Exec 2 with [id, name, bday, phone, email, role, active, nik] when this device's user is verified, else exec 0. */
    private static String checkJsRegistration(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> v = Store.verification(device(r));
            if (v == null) return Reply.info(r, 1, 0, "Pengguna belum terverifikasi", "");
            return Reply.info(r, 1, 2, "OK", Reply.json(v));
        });
    }

    /** Data [id, name, bday, phone, email, role, nik]; exec 1 marks it as received. */
    private static String sendJsUserInfo(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> d = r.dataList();
            if (d.size() < 7) return Reply.info(r, 1, -1, "Data pengguna tidak lengkap", "");
            Store.JS_USER_INFO.put(r.jibasid(), d);
            return Reply.info(r, 1, 1, "OK", "");
        });
    }

    private static String currentRight(Req r) throws Exception {
        return withStudent(r, st -> Reply.info(r, 1, 1, "OK", Reply.json(rights(st, device(r)))));
    }

    private static String logout(Req r) throws Exception {
        return withStudent(r, st -> {
            Store.unregister(r.jibasid(), device(r));
            Store.LOGOUTS.add(new String[] { r.jibasid(), device(r), Store.now() });
            return Reply.info(r, 1, 1, "Logout berhasil", "");
        });
    }

    /** Data: the bare jibasid of the account removed from this device. */
    private static String removeRegistration(Req r) throws Exception {
        return withStudent(r, st -> {
            boolean removed = Store.unregister(r.data.trim(), device(r));
            return Reply.info(r, 1, removed ? 1 : 0, removed ? "Registrasi dihapus" : "Registrasi tidak ditemukan", "");
        });
    }

    /** Data [name, bday, phone, email, role, nik]; Data of the reply is the new user id as plain text. */
    private static String submitJsRegistration(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> d = r.dataList();
            if (d.size() < 6) return Reply.info(r, 1, -1, "Data verifikasi tidak lengkap", "");
            return Reply.info(r, 1, 1, "Verifikasi diterima", Store.verify(device(r), d));
        });
    }

    /** Data: a bare device id of the student's list; [id, name, phone, email, role, bday, deviceId, nik]. */
    private static String getJsUserInfo(Req r) throws Exception {
        return withStudent(r, st -> {
            String dev = r.data.trim();
            if (!Store.registered(r.jibasid(), dev)) return Reply.info(r, 1, -1, "Perangkat tidak terdaftar", "");
            List<String> v = Store.verification(dev);
            if (v == null) return Reply.info(r, 1, 0, "Pengguna perangkat belum terverifikasi", "");
            return Reply.info(r, 1, 1, "OK", Reply.json(Arrays.asList(v.get(0), v.get(1), v.get(3), v.get(4), v.get(5), v.get(2), dev, v.get(7))));
        });
    }

    /** Data [deviceId, phone, reason]. */
    private static String requestRemoveAccess(Req r) throws Exception {
        return withStudent(r, st -> {
            List<String> d = r.dataList();
            if (d.size() < 3 || !Store.registered(r.jibasid(), d.get(0))) return Reply.info(r, 1, -1, "Perangkat tidak terdaftar", "");
            Store.requestRemoval(r.jibasid(), d.get(0), d.get(1), d.get(2));
            return Reply.info(r, 1, 1, "Permintaan hapus akses diterima", "");
        });
    }

    // ---------------------------------------------------------------- helpers

    private static List<JsonObject> schools() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : Store.file("school").getAsJsonArray("Schools")) l.add(e.getAsJsonObject());
        return l;
    }

    private static List<String> fields(JsonObject o, String... names) {
        List<String> l = new ArrayList<>();
        for (String n : names) l.add(Store.s(o, n));
        return l;
    }

    private static List<List<String>> rows(Iterable<?> items, Predicate<JsonObject> keep, String... names) {
        List<List<String>> rows = new ArrayList<>();
        if (items == null) return rows;
        for (Object e : items) {
            JsonObject o = e instanceof JsonObject ? (JsonObject) e : ((JsonElement) e).getAsJsonObject();
            if (keep.test(o)) rows.add(fields(o, names));
        }
        return rows;
    }

    /** [[value, number of schools]] for a field, sorted by value. */
    private static List<List<String>> count(List<JsonObject> items, Predicate<JsonObject> keep, String field) {
        Map<String, Integer> m = new TreeMap<>();
        for (JsonObject o : items) if (keep.test(o)) m.merge(Store.s(o, field), 1, Integer::sum);
        List<List<String>> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : m.entrySet()) rows.add(Arrays.asList(e.getKey(), String.valueOf(e.getValue())));
        return rows;
    }

    private static boolean newer(JsonObject o, String field, String since) {
        return Store.s(o, field).compareTo(since) > 0;
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, h));
    }
}

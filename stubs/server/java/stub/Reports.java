// Stand-in for the school gateway's report protocols (academic, CBE, attendance, finance, library, teachers,
// structure); replaces the school's report server. Rows come from stubs/server/data/reports.json.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Gateway (Form A) report protocols. Every reply is a ParseResponseInfo list; Data is JSON text (a matrix, or a
 * list of two JSON strings), an HTML page (133, 134) or a bare Base64 image (142). "No data" is "[]" where the
 * screen shows its own message for an empty list, else ExecCode 0 with the message as Data (and Message, which
 * is what 1533 shows). A selection the data does not know is refused by a reached server: ServerStatus 1, ExecCode -1 and a message.
 */
public final class Reports {
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};

    private Reports() { }

    /** A request naming something the data does not hold. */
    private static final class Unknown extends Exception {
        Unknown(String message) { super(message); }
    }

    /** A report computed for the student named in the request (s = that student's object in reports.json). */
    private interface Report { String answer(Req r, JsonObject s) throws Exception; }

    public static void register() {
        // akad
        on(115, Reports::nilaiTerakhir);
        on(116, (r, s) -> ok(r, rows(s, "kelas")));
        on(117, (r, s) -> ok(r, pelajaran(s, kelas(s, r.data.trim()).get(0))));
        on(118, (r, s) -> ok(r, semester(r.data.trim())));
        on(119, Reports::nilaiPelajaran);
        on(120, (r, s) -> rapor(r, s, "rapor"));
        on(121, (r, s) -> rapor(r, s, "komentar"));
        on(122, (r, s) -> ok(r, rows(jadwal(r.data.trim()), "daftar")));
        on(123, Reports::jadwalKelas);
        on(124, Reports::kalender);
        on(125, (r, s) -> ok(r, distinct(rows(s, "cbe"), 1, 2)));
        on(126, Reports::nilaiCbe);
        on(141, Reports::daftarSoal);
        on(142, Reports::gambarSoal);
        // perpus
        on(130, (r, s) -> ok(r, first(newest(rows(s, "pinjam"), 2), count(r.data))));
        on(149, (r, s) -> ok(r, rows(data(), "perpus")));
        on(150, Reports::populer);
        on(151, Reports::cari);
        on(152, Reports::userFav);
        // keuangan
        on(103, Reports::iuranWajib);
        on(104, Reports::iuranWajibDetail);
        on(108, Reports::tunggakan);
        on(109, Reports::iuranSukarela);
        on(110, Reports::iuranSukarelaDetail);
        on(146, Reports::iuranSukarelaRekap);
        on(111, Reports::tabungan);
        on(160, Reports::rekapTabungan);
        on(113, (r, s) -> ok(r, nonTunai(first(newest(rows(s, "nonTunai"), 0), count(r.data)))));
        on(114, Reports::rekapNonTunai);
        on(147, Reports::riwayatNonTunai);
        // presensi
        on(127, (r, s) -> ok(r, first(newest(rows(s, "scan"), 0), count(r.data))));
        on(144, Reports::rekapHarianSpt);
        on(145, Reports::detailHarianSpt);
        on(128, (r, s) -> ok(r, rows(s, "kegiatan")));
        on(129, Reports::presensiKegiatan);
        on(140, Reports::rekapKegiatan);
        on(143, Reports::detailKegiatan);
        on(139, Reports::rekapHarian);
        on(1533, Reports::presensiPelajaran);
        // information
        on(132, (r, s) -> ok(r, rows(data(), "departemen")));
        on(133, Reports::daftarGuru);
        on(134, (r, s) -> Reply.info(r, 1, 1, "OK",
                html("Struktur Jabatan", new String[] {"No", "Jabatan", "Nama"}, rows(data(), "struktur"))));
    }

    private static void on(int protocol, Report report) {
        StubServer.gateway(protocol, r -> {
            try {
                JsonObject s = data().getAsJsonObject("siswa").getAsJsonObject(r.jibasid());
                if (s == null)
                    throw new Unknown("Siswa " + r.jibasid() + " tidak dikenal");
                return report.answer(r, s);
            } catch (Unknown e) {
                System.err.println("Reports: protocol " + protocol + ": " + e.getMessage());
                return Reply.info(r, 1, -1, e.getMessage(), "");
            }
        });
    }

    // ---- akad

    // nilai row: 0 kelas, 1 semester, 2 idpel, 3 pelajaran, 4 jenis ujian, 5 tanggal, 6 nilai, 7 rerata, 8 persen, 9 ket
    private static String nilaiTerakhir(Req r, JsonObject s) throws Unknown {
        List<List<String>> out = new ArrayList<>();
        for (List<String> n : first(newest(rows(s, "nilai"), 5), count(r.data)))
            out.add(row(n.get(5), n.get(3), n.get(4), n.get(6), n.get(7), n.get(8)));
        return ok(r, out);
    }

    private static String nilaiPelajaran(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 3);
        List<String> kelas = kelas(s, a.get(0));
        find(pelajaran(s, a.get(0)), 0, a.get(1), "Pelajaran");
        find(semester(kelas.get(7)), 0, a.get(2), "Semester");
        List<List<String>> out = new ArrayList<>();
        for (List<String> n : oldest(rows(s, "nilai"), 5))
            if (n.get(0).equals(a.get(0)) && n.get(2).equals(a.get(1)) && n.get(1).equals(a.get(2)))
                out.add(row(n.get(4), n.get(5), n.get(6), n.get(7), n.get(8), n.get(2), n.get(9)));
        // the screen merges adjacent rows of one title (jenis ujian)
        return ok(r, grouped(out));
    }

    // rapor row: 0 kelas, 1 semester, 2 kelompok, 3 pelajaran, 4 kkm, 5 nilai, 6 huruf;
    // komentar row: 0 kelas, 1 semester, 2 judul, 3 komentar. Reply: [semester matrix, data matrix], one semester.
    private static String rapor(Req r, JsonObject s, String part) throws Unknown {
        List<String> a = args(r, 2);
        List<String> sem = find(semester(kelas(s, a.get(0)).get(7)), 0, a.get(1), "Semester");
        List<List<String>> out = new ArrayList<>();
        for (List<String> x : rows(s, part))
            if (x.get(0).equals(a.get(0)) && x.get(1).equals(a.get(1)))
                out.add(x.subList(2, x.size()));
        // the screen merges adjacent rows of one group
        out = grouped(out);
        List<List<String>> sems = out.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(row(sem.get(1), sem.get(1)));
        return ok(r, Arrays.asList(Reply.json(sems), Reply.json(out)));
    }

    private static String jadwalKelas(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 3);
        JsonObject dep = jadwal(a.get(0));
        find(rows(dep, "daftar"), 0, a.get(2), "Jadwal");
        JsonObject kelas = dep.getAsJsonObject("kelas").getAsJsonObject(a.get(1));
        if (kelas == null)
            throw new Unknown("Kelas " + a.get(1) + " tidak dikenal");
        List<List<String>> info = rows(kelas, a.get(2));
        List<List<String>> jam = info.isEmpty() ? info : rows(dep, "jam");
        return ok(r, Arrays.asList(Reply.json(jam), Reply.json(info)));
    }

    // kalender row: 0 mulai, 1 selesai, 2 kegiatan, 3 keterangan. Reply: [month matrix, data matrix].
    private static String kalender(Req r, JsonObject s) throws Unknown {
        JsonObject kal = data().getAsJsonObject("kalender");
        String dep = r.data.trim();
        if (!kal.has(dep))
            throw new Unknown("Departemen " + dep + " tidak dikenal");
        List<List<String>> rows = rows(kal, dep);
        Map<String, List<String>> months = new LinkedHashMap<>();
        for (List<String> k : rows)
            months.put(k.get(0).substring(0, 7), row(k.get(0).substring(0, 7), monthLabel(k.get(0))));
        return ok(r, Arrays.asList(Reply.json(new ArrayList<>(months.values())), Reply.json(rows)));
    }

    // cbe row: 0 id ujian serta, 1 idpel, 2 pelajaran, 3 judul, 4 tanggal, 5 nilai, 6 status ujian, 7 remed,
    // 8 viewKey, 9 viewExp, 10 viewResult, 11 lanjut (0 = questions may not be seen), 12 delay in days
    private static String nilaiCbe(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        find(distinct(rows(s, "cbe"), 1, 2), 0, a.get(0), "Pelajaran");
        List<List<String>> out = new ArrayList<>();
        for (List<String> e : first(newest(where(rows(s, "cbe"), 1, a.get(0)), 4), count(a.get(1)))) {
            String colour = Long.parseLong(e.get(5)) >= 75 ? "#229954" : "#e74c3c";
            String status = !e.get(6).equals("2") ? "Belum selesai" : e.get(7).equals("1") ? "Remedial" : "Selesai";
            long days = ChronoUnit.DAYS.between(LocalDate.parse(e.get(4)), LocalDate.now());
            // the 14-item list behind the "lihat soal" icon; items 0..10 are what CbeSoalUjianActivity reads
            List<String> info = row(e.get(3), e.get(2), e.get(4), e.get(5), colour, e.get(0), e.get(6), e.get(7),
                    e.get(8), e.get(9), e.get(10), e.get(11), e.get(12), String.valueOf(days));
            out.add(row(e.get(3) + "\n" + e.get(4), e.get(5), status, Reply.json(info), colour));
        }
        if (out.isEmpty())
            return none(r, "Belum ada data nilai ujian CBE");
        return ok(r, out);
    }

    // soal row: 0 id ujian serta, 1 idsoal, 2 jenis, 3 nilai (1 right, -1 wrong), 4 soalGabungJawaban, 5 lainnya,
    // 6 image name in "gambar"
    private static String daftarSoal(Req r, JsonObject s) throws Unknown {
        String id = r.data.trim();
        find(rows(s, "cbe"), 0, id, "Ujian");
        List<List<String>> out = new ArrayList<>();
        for (List<String> q : where(rows(s, "soal"), 0, id))
            out.add(q.subList(1, 6));
        return ok(r, out);
    }

    // data: [idUjianSerta, idSoal, jenis, soalGabungJawaban, key]; Data = the bare Base64 image
    private static String gambarSoal(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 4);
        find(rows(s, "cbe"), 0, a.get(0), "Ujian");
        List<String> q = find(where(rows(s, "soal"), 0, a.get(0)), 1, a.get(1), "Soal");
        if (!q.get(2).equals(a.get(2)) || !q.get(4).equals(a.get(3)))
            throw new Unknown("Jenis/gabung soal " + a.get(1) + " tidak sesuai: " + a.get(2) + "/" + a.get(3));
        return Reply.info(r, 1, 1, "OK", data().getAsJsonObject("gambar").get(q.get(6)).getAsString());
    }

    private static List<List<String>> pelajaran(JsonObject s, String kelas) {
        return distinct(where(rows(s, "nilai"), 0, kelas), 2, 3);
    }

    // kelas row: 0 idkelas, 1 kelas, 2 idtingkat, 3 tingkat, 4 idtahunajaran, 5 tahun ajaran, 6 aktif, 7 departemen
    private static List<String> kelas(JsonObject s, String id) throws Unknown {
        return find(rows(s, "kelas"), 0, id, "Kelas");
    }

    private static List<List<String>> semester(String dep) throws Unknown {
        JsonObject sem = data().getAsJsonObject("semester");
        if (!sem.has(dep))
            throw new Unknown("Semester untuk " + dep + " tidak dikenal");
        return rows(sem, dep);
    }

    private static JsonObject jadwal(String dep) throws Unknown {
        JsonObject j = data().getAsJsonObject("jadwal").getAsJsonObject(dep);
        if (j == null)
            throw new Unknown("Departemen " + dep + " tidak dikenal");
        return j;
    }

    // ---- perpus

    // buku row: 0 perpus, 1 kode, 2 judul, 3 pengarang, 4 eksemplar, 5 kali dipinjam
    private static String populer(Req r, JsonObject s) throws Unknown {
        String p = perpus(r.data.trim()).get(0);
        List<List<String>> out = new ArrayList<>();
        for (List<String> b : most(where(rows(data(), "buku"), 0, p), 5))
            if (Long.parseLong(b.get(5)) > 0)
                out.add(row(b.get(2), b.get(5)));
        return ok(r, out);
    }

    private static String cari(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        List<String> p = perpus(a.get(0));
        String kw = a.get(1).trim().toLowerCase(Locale.ROOT);
        if (kw.isEmpty())
            throw new Unknown("Kata kunci kosong");
        List<List<String>> out = new ArrayList<>();
        for (List<String> b : where(rows(data(), "buku"), 0, p.get(0)))
            if (b.get(2).toLowerCase(Locale.ROOT).contains(kw) || b.get(3).toLowerCase(Locale.ROOT).contains(kw))
                out.add(row(b.get(2), p.get(1), b.get(4)));
        return ok(r, out);
    }

    // peminjam row: 0 perpus, 1 nis, 2 nama, 3 kali
    private static String userFav(Req r, JsonObject s) throws Unknown {
        String p = perpus(r.data.trim()).get(0);
        List<List<String>> out = new ArrayList<>();
        for (List<String> u : most(where(rows(data(), "peminjam"), 0, p), 3))
            out.add(row(u.get(1), "", u.get(2), u.get(3)));
        return ok(r, out);
    }

    private static List<String> perpus(String key) throws Unknown {
        return find(rows(data(), "perpus"), 0, key, "Perpustakaan");
    }

    // ---- keuangan

    // iuranWajib row: 0 idbesarjtt, 1 idpenerimaan, 2 idtahunbuku, 3 nama, 4 besar, 5 cicilan, 6 tahun buku;
    // bayarWajib row: 0 idbesarjtt, 1 tanggal, 2 jumlah dibayar, 3 diskon, 4 keterangan.
    // A payment settles jumlah + diskon of the fee. Items 7..10 of a 103 row and 10..12 of a 108 row are the ones
    // CartPayDialogActivity reads (through the jsoncart the screens build) as IdTahunBuku, tagihan, cicilan, sisa.
    private static String iuranWajib(Req r, JsonObject s) throws Unknown {
        int n = r.data.trim().isEmpty() ? Integer.MAX_VALUE : count(r.data);
        List<List<String>> fees = rows(s, "iuranWajib");
        List<List<String>> pays = rows(s, "bayarWajib");
        List<List<String>> out = new ArrayList<>();
        for (List<String> p : first(newest(pays, 1), n)) {
            List<String> f = find(fees, 0, p.get(0), "Iuran");
            long sisa = sisa(f, pays);
            long jumlah = Long.parseLong(p.get(2)), diskon = Long.parseLong(p.get(3));
            out.add(row(p.get(1), f.get(3), rp(jumlah + diskon), rp(diskon), rp(jumlah), f.get(0), f.get(1), f.get(2),
                    f.get(4), f.get(5), String.valueOf(sisa), sisa == 0 ? "1" : "0"));
        }
        if (out.isEmpty())
            return none(r, "Belum ada data pembayaran Iuran Wajib");
        return ok(r, out);
    }

    private static String iuranWajibDetail(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        List<String> f = find(rows(s, "iuranWajib"), 0, a.get(0), "Iuran");
        List<List<String>> out = new ArrayList<>();
        for (List<String> p : first(newest(where(rows(s, "bayarWajib"), 0, f.get(0)), 1), count(a.get(1)))) {
            long jumlah = Long.parseLong(p.get(2)), diskon = Long.parseLong(p.get(3));
            out.add(row(p.get(1), rp(jumlah + diskon), rp(diskon), rp(jumlah), p.get(4)));
        }
        if (out.isEmpty())
            return none(r, "Belum ada pembayaran " + f.get(3));
        return ok(r, out);
    }

    private static String tunggakan(Req r, JsonObject s) {
        List<List<String>> pays = rows(s, "bayarWajib");
        List<List<String>> out = new ArrayList<>();
        for (List<String> f : rows(s, "iuranWajib")) {
            long sisa = sisa(f, pays);
            if (sisa == 0)
                continue;
            List<List<String>> ps = newest(where(pays, 0, f.get(0)), 1);
            long paid = 0;
            for (List<String> p : ps)
                paid += Long.parseLong(p.get(2));
            List<String> last = ps.isEmpty() ? null : ps.get(0);
            out.add(row(f.get(3), f.get(6), rp(sisa),
                    last == null ? "-" : last.get(1),
                    last == null ? "-" : rp(Long.parseLong(last.get(2))),
                    last == null ? "-" : rp(Long.parseLong(last.get(3))),
                    f.get(0), rp(Long.parseLong(f.get(4))), rp(paid), f.get(1), f.get(4), f.get(5), f.get(2)));
        }
        return ok(r, out);
    }

    private static long sisa(List<String> fee, List<List<String>> pays) {
        long settled = 0;
        for (List<String> p : where(pays, 0, fee.get(0)))
            settled += Long.parseLong(p.get(2)) + Long.parseLong(p.get(3));
        return Math.max(0, Long.parseLong(fee.get(4)) - settled);
    }

    // iuranSukarela row: 0 idpenerimaan, 1 nama; bayarSukarela row: 0 idpenerimaan, 1 tanggal, 2 jumlah
    private static String iuranSukarela(Req r, JsonObject s) throws Unknown {
        List<List<String>> iuran = rows(s, "iuranSukarela");
        List<List<String>> out = new ArrayList<>();
        for (List<String> p : first(newest(rows(s, "bayarSukarela"), 1), count(r.data)))
            out.add(row(p.get(0), find(iuran, 0, p.get(0), "Iuran").get(1), p.get(1), rp(Long.parseLong(p.get(2)))));
        if (out.isEmpty())
            return none(r, "Belum ada data Iuran Sukarela");
        return ok(r, out);
    }

    private static String iuranSukarelaDetail(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        List<String> i = find(rows(s, "iuranSukarela"), 0, a.get(0), "Iuran");
        List<List<String>> out = new ArrayList<>();
        for (List<String> p : first(newest(where(rows(s, "bayarSukarela"), 0, i.get(0)), 1), count(a.get(1))))
            out.add(row(p.get(1), rp(Long.parseLong(p.get(2)))));
        if (out.isEmpty())
            return none(r, "Belum ada pembayaran " + i.get(1));
        return ok(r, out);
    }

    private static String iuranSukarelaRekap(Req r, JsonObject s) {
        List<List<String>> pays = rows(s, "bayarSukarela");
        List<List<String>> out = new ArrayList<>();
        for (List<String> i : rows(s, "iuranSukarela")) {
            List<List<String>> ps = where(pays, 0, i.get(0));
            long total = 0;
            for (List<String> p : ps)
                total += Long.parseLong(p.get(2));
            out.add(row(i.get(0), i.get(1), String.valueOf(ps.size()), rp(total)));
        }
        if (out.isEmpty())
            return none(r, "Belum ada data Iuran Sukarela");
        return ok(r, out);
    }

    // tabungan row: 0 idtabungan, 1 nama; transTabungan row: 0 idtabungan, 1 tanggal, 2 debet, 3 kredit.
    // 111: per account a "header" row (totals and saldo) and then its transactions, newest first.
    private static String tabungan(Req r, JsonObject s) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> t : rows(s, "tabungan")) {
            List<List<String>> lines = new ArrayList<>();
            long debet = 0, kredit = 0;
            for (List<String> x : oldest(where(rows(s, "transTabungan"), 0, t.get(0)), 1)) {
                long d = Long.parseLong(x.get(2)), k = Long.parseLong(x.get(3));
                debet += d;
                kredit += k;
                lines.add(0, row("detail", t.get(0), t.get(1), x.get(1), rp(d), rp(k), rp(kredit - debet)));
            }
            out.add(row("header", t.get(0), t.get(1), "Jumlah", rp(debet), rp(kredit), rp(kredit - debet),
                    rp(kredit - debet)));
            out.addAll(lines);
        }
        return ok(r, out);
    }

    private static String rekapTabungan(Req r, JsonObject s) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> t : rows(s, "tabungan")) {
            long saldo = 0;
            for (List<String> x : where(rows(s, "transTabungan"), 0, t.get(0)))
                saldo += Long.parseLong(x.get(3)) - Long.parseLong(x.get(2));
            out.add(row(t.get(0), t.get(1), String.valueOf(saldo)));
        }
        return ok(r, out);
    }

    // nonTunai row: 0 tanggal "yyyy-MM-dd HH:mm", 1 jumlah, 2 vendor, 3 keterangan
    private static List<List<String>> nonTunai(List<List<String>> rows) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> t : rows)
            out.add(row(t.get(0), rp(Long.parseLong(t.get(1))), t.get(2), t.get(3)));
        return out;
    }

    private static String rekapNonTunai(Req r, JsonObject s) {
        List<List<String>> out = new ArrayList<>();
        for (Map.Entry<String, List<List<String>>> m : byMonth(newest(rows(s, "nonTunai"), 0)).entrySet()) {
            long total = 0;
            for (List<String> t : m.getValue())
                total += Long.parseLong(t.get(1));
            out.add(row(monthLabel(m.getKey()), String.valueOf(m.getValue().size()), rp(total),
                    m.getKey().substring(0, 4), String.valueOf(Integer.parseInt(m.getKey().substring(5, 7)))));
        }
        return ok(r, out);
    }

    private static String riwayatNonTunai(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 3);
        String ym = month(a.get(0), a.get(1));
        return ok(r, nonTunai(first(newest(inMonth(rows(s, "nonTunai"), 0, ym), 0), count(a.get(2)))));
    }

    // ---- presensi

    // scan row (fingerprint, daily): 0 tanggal, 1 masuk, 2 pulang, 3 telat, 4 keterangan
    private static String rekapHarianSpt(Req r, JsonObject s) {
        List<List<String>> out = new ArrayList<>();
        for (Map.Entry<String, List<List<String>>> m : byMonth(newest(rows(s, "scan"), 0)).entrySet()) {
            int hadir = m.getValue().size();
            out.add(row(monthLabel(m.getKey()), String.valueOf(hadir),
                    String.valueOf(Math.max(0, schoolDays(m.getKey()) - hadir)),
                    m.getKey().substring(0, 4), String.valueOf(Integer.parseInt(m.getKey().substring(5, 7)))));
        }
        // the screen has no message of its own for an empty list, only the ExecCode 0 branch
        if (out.isEmpty())
            return none(r, "Belum ada data Presensi Harian Siswa dari DALNEZA SPT Fingerprint");
        return ok(r, out);
    }

    private static String detailHarianSpt(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 3);
        String ym = month(a.get(0), a.get(1));
        return ok(r, first(newest(inMonth(rows(s, "scan"), 0, ym), 0), count(a.get(2))));
    }

    // kegiatan row: 0 idkegiatan, 1 nama; scanKegiatan row: 0 idkegiatan, 1 tanggal, 2 masuk ("-" = absent),
    // 3 pulang, 4 telat, 5 keterangan
    private static String presensiKegiatan(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        List<String> k = find(rows(s, "kegiatan"), 0, a.get(0), "Kegiatan");
        List<List<String>> out = new ArrayList<>();
        for (List<String> x : first(newest(where(rows(s, "scanKegiatan"), 0, k.get(0)), 1), count(a.get(1))))
            out.add(row(x.get(1), k.get(1), x.get(2), x.get(3), x.get(4), x.get(5)));
        return ok(r, out);
    }

    private static String rekapKegiatan(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        String ym = month(a.get(0), a.get(1));
        List<List<String>> out = new ArrayList<>();
        for (List<String> k : rows(s, "kegiatan")) {
            List<List<String>> ses = inMonth(where(rows(s, "scanKegiatan"), 0, k.get(0)), 1, ym);
            if (ses.isEmpty())
                continue;
            int hadir = 0;
            for (List<String> x : ses)
                if (!x.get(2).equals("-"))
                    hadir++;
            out.add(row(k.get(0), k.get(1), String.valueOf(ses.size()), String.valueOf(hadir),
                    String.valueOf(Math.round(hadir * 100.0 / ses.size()))));
        }
        return ok(r, out);
    }

    private static String detailKegiatan(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 4);
        List<String> k = find(rows(s, "kegiatan"), 0, a.get(0), "Kegiatan");
        String ym = month(a.get(1), a.get(2));
        List<List<String>> out = new ArrayList<>();
        for (List<String> x : first(newest(inMonth(where(rows(s, "scanKegiatan"), 0, k.get(0)), 1, ym), 1),
                count(a.get(3))))
            out.add(x.subList(1, 6));
        return ok(r, out);
    }

    // presensiHarian row: 0 tanggal, 1 status H/I/S/C/A, 2 keterangan.
    // Reply: [detail matrix (tanggal, hadir, ijin, cuti, sakit, alpa, ket), totals (hadir, ijin, sakit, cuti, alpa)]
    private static String rekapHarian(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 2);
        String ym = month(a.get(0), a.get(1));
        List<List<String>> detail = new ArrayList<>();
        Map<String, Integer> total = new LinkedHashMap<>();
        for (String st : new String[] {"H", "I", "S", "C", "A"})
            total.put(st, 0);
        for (List<String> x : oldest(inMonth(rows(s, "presensiHarian"), 0, ym), 0)) {
            String st = x.get(1);
            if (!total.containsKey(st))
                throw new Unknown("Status presensi " + st + " tidak dikenal");
            total.put(st, total.get(st) + 1);
            detail.add(row(x.get(0), mark(st, "H"), mark(st, "I"), mark(st, "C"), mark(st, "S"), mark(st, "A"),
                    x.get(2)));
        }
        List<String> rekap = new ArrayList<>();
        for (int v : total.values())
            rekap.add(String.valueOf(v));
        return ok(r, Arrays.asList(Reply.json(detail), Reply.json(rekap)));
    }

    private static String mark(String status, String column) {
        return status.equals(column) ? "1" : "0";
    }

    // presensiPelajaran row: 0 tanggal, 1 jam, 2 idpel, 3 pelajaran, 4 guru, 5 status (0 hadir .. 4 cuti), 6 materi.
    // data: [NIS, from "yyyy-MM-dd", to "yyyy-MM-dd"], both ends included.
    private static String presensiPelajaran(Req r, JsonObject s) throws Unknown {
        List<String> a = args(r, 3);
        if (!a.get(0).equals(Store.s(Store.student(r.jibasid()), "UserId")))
            throw new Unknown("NIS " + a.get(0) + " tidak dikenal");
        LocalDate from, to;
        try {
            from = LocalDate.parse(a.get(1));
            to = LocalDate.parse(a.get(2));
        } catch (DateTimeParseException e) {
            throw new Unknown("Tanggal " + a.get(1) + " / " + a.get(2) + " tidak dikenal");
        }
        if (from.isAfter(to))
            throw new Unknown("Tanggal awal sesudah tanggal akhir");
        List<List<String>> out = new ArrayList<>();
        for (List<String> x : rows(s, "presensiPelajaran")) {
            LocalDate d = LocalDate.parse(x.get(0));
            if (!d.isBefore(from) && !d.isAfter(to))
                out.add(x);
        }
        out.sort(Comparator.comparing((List<String> x) -> x.get(0)).thenComparing(x -> x.get(1)));
        if (out.isEmpty())
            return none(r, "Belum ada data presensi pelajaran " + a.get(1) + " s/d " + a.get(2));
        return ok(r, out);
    }

    // ---- information

    // guru row: 0 departemen, 1 nip, 2 nama, 3 pelajaran
    private static String daftarGuru(Req r, JsonObject s) throws Unknown {
        List<String> dep = find(rows(data(), "departemen"), 0, r.data.trim(), "Departemen");
        List<List<String>> out = new ArrayList<>();
        for (List<String> g : where(rows(data(), "guru"), 0, dep.get(0)))
            out.add(g.subList(1, 4));
        return Reply.info(r, 1, 1, "OK",
                html("Daftar Guru " + dep.get(1), new String[] {"No", "NIP", "Nama", "Pelajaran"}, out));
    }

    private static String html(String title, String[] head, List<List<String>> rows) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                .append(esc(title)).append("</h3>");
        if (rows.isEmpty())
            return b.append("<p>Belum ada data</p></body></html>").toString();
        b.append("<table border=\"1\" cellpadding=\"4\" style=\"border-collapse:collapse\"><tr>");
        for (String h : head)
            b.append("<th>").append(esc(h)).append("</th>");
        b.append("</tr>");
        int no = 0;
        for (List<String> row : rows) {
            b.append("<tr><td>").append(++no).append("</td>");
            for (String c : row)
                b.append("<td>").append(esc(c)).append("</td>");
            b.append("</tr>");
        }
        return b.append("</table></body></html>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- helpers

    private static JsonObject data() {
        return Store.file("reports");
    }

    private static String ok(Req r, Object payload) {
        return Reply.info(r, 1, 1, "OK", Reply.json(payload));
    }

    /** ExecCode 0: the screens that have that branch show the message (Data, or Message on 1533). */
    private static String none(Req r, String message) {
        return Reply.info(r, 1, 0, message, message);
    }

    private static List<String> args(Req r, int n) throws Unknown {
        List<String> a = r.dataList();
        if (a.size() < n)
            throw new Unknown("Data permintaan tidak lengkap: " + r.data);
        return a;
    }

    /** The "jumlah" selection: a positive number (NilaiCbe sends the padded label, so it is trimmed). */
    private static int count(String s) throws Unknown {
        try {
            int n = Integer.parseInt(s == null ? "" : s.trim());
            if (n > 0)
                return n;
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Unknown("Jumlah data " + s + " tidak dikenal");
    }

    /** "yyyy-MM" of a month "1".."12" and a year. */
    private static String month(String bulan, String tahun) throws Unknown {
        try {
            int m = Integer.parseInt(bulan.trim()), y = Integer.parseInt(tahun.trim());
            if (m >= 1 && m <= 12 && y >= 1000 && y <= 9999)
                return String.format(Locale.ROOT, "%04d-%02d", y, m);
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Unknown("Bulan " + bulan + " tahun " + tahun + " tidak dikenal");
    }

    private static String monthLabel(String date) {
        return BULAN[Integer.parseInt(date.substring(5, 7)) - 1] + " " + date.substring(0, 4);
    }

    /** Monday to Friday in the month "yyyy-MM". */
    private static int schoolDays(String ym) {
        YearMonth m = YearMonth.parse(ym);
        int n = 0;
        for (int d = 1; d <= m.lengthOfMonth(); d++) {
            DayOfWeek w = m.atDay(d).getDayOfWeek();
            if (w != DayOfWeek.SATURDAY && w != DayOfWeek.SUNDAY)
                n++;
        }
        return n;
    }

    private static String rp(long v) {
        return "Rp " + String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    private static List<String> row(String... cells) {
        return Arrays.asList(cells);
    }

    private static List<List<String>> rows(JsonObject o, String key) {
        List<List<String>> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null)
            return out;
        for (JsonElement row : e.getAsJsonArray()) {
            List<String> cells = new ArrayList<>();
            for (JsonElement c : row.getAsJsonArray())
                cells.add(c.getAsString());
            out.add(cells);
        }
        return out;
    }

    private static List<String> find(List<List<String>> rows, int col, String value, String what) throws Unknown {
        for (List<String> row : rows)
            if (row.get(col).equals(value))
                return row;
        throw new Unknown(what + " " + value + " tidak dikenal");
    }

    private static List<List<String>> where(List<List<String>> rows, int col, String value) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> row : rows)
            if (row.get(col).equals(value))
                out.add(row);
        return out;
    }

    private static List<List<String>> inMonth(List<List<String>> rows, int col, String ym) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> row : rows)
            if (row.get(col).startsWith(ym))
                out.add(row);
        return out;
    }

    /** Distinct [key, label] pairs, in first-seen order. */
    private static List<List<String>> distinct(List<List<String>> rows, int key, int label) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (List<String> row : rows)
            out.putIfAbsent(row.get(key), row(row.get(key), row.get(label)));
        return new ArrayList<>(out.values());
    }

    /** The rows with equal column 0 made adjacent, groups in first-seen order. */
    private static List<List<String>> grouped(List<List<String>> rows) {
        Map<String, List<List<String>>> groups = new LinkedHashMap<>();
        for (List<String> row : rows)
            groups.computeIfAbsent(row.get(0), k -> new ArrayList<>()).add(row);
        List<List<String>> out = new ArrayList<>();
        for (List<List<String>> g : groups.values())
            out.addAll(g);
        return out;
    }

    /** Rows grouped by the "yyyy-MM" of their column 0, in the rows' order. */
    private static Map<String, List<List<String>>> byMonth(List<List<String>> rows) {
        Map<String, List<List<String>>> out = new LinkedHashMap<>();
        for (List<String> row : rows)
            out.computeIfAbsent(row.get(0).substring(0, 7), k -> new ArrayList<>()).add(row);
        return out;
    }

    /** Sorted by the ISO date in column col, newest first (ties keep the data's order). */
    private static List<List<String>> newest(List<List<String>> rows, int col) {
        List<List<String>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing((List<String> x) -> x.get(col)).reversed());
        return out;
    }

    private static List<List<String>> oldest(List<List<String>> rows, int col) {
        List<List<String>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing(x -> x.get(col)));
        return out;
    }

    /** Sorted by the number in column col, largest first. */
    private static List<List<String>> most(List<List<String>> rows, int col) {
        List<List<String>> out = new ArrayList<>(rows);
        out.sort(Comparator.comparing((List<String> x) -> Long.parseLong(x.get(col))).reversed());
        return out;
    }

    private static List<List<String>> first(List<List<String>> rows, int n) {
        return rows.size() <= n ? rows : new ArrayList<>(rows.subList(0, n));
    }
}

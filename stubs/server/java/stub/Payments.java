// Stand-in for the PayGate (online payment) server that ApiUrl.JsPayGate_OnlinePay() names; it replaces
// the school's payment back end. Bills, banks, instructions and settled history come from
// data/payments.json; carts, checkouts, receipts and cancellations live in memory. Nothing here ever
// verifies a payment: a checkout stays unpaid.
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import net.dalneza.jendelasekolah.android.data.api.CartData;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Payments {
    private static final String EP = "LsOnlinePayPath";
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Gson GSON = new Gson();

    private static final class CartItem {
        String id, jenis, nama, key, bayar, diskon, note, jsonCart;
    }

    private static final class Cart {
        String no, created;
        final List<CartItem> items = new ArrayList<>();
    }

    private static final class Receipt {
        String id, bank, norek, note, time, image, user, device, reff;
    }

    /** A checkout of a bill (jenis "1") or of a cart (jenis "2"); waits for a receipt, then for verification. */
    private static final class Checkout {
        String id, jibasid, nomor, jenis, jumlah, info, time, jsUserId, creator, device;
        LocalDateTime created;
        Cart cart;
        List<List<String>> items;   // [name, amount, discount]
        boolean cancelled;
        final List<Receipt> receipts = new ArrayList<>();
    }

    private interface Op {
        String run(Req r, JsonObject school, String jibasid, JsonObject student) throws Exception;
    }

    private static final Map<String, Cart> carts = new HashMap<>();                 // open cart per student
    private static final List<Checkout> checkouts = new ArrayList<>();
    private static final Set<String> transIds = new HashSet<>();
    private static int seq = 1000;

    private Payments() { }

    public static void register() {
        StubServer.op(EP, "InitTrans", r -> {
            synchronized (Payments.class) {
                String id = "TRX" + (++seq);
                transIds.add(id);
                return ok(id);
            }
        });
        reg("InfoQuickPayment", true, Payments::infoQuickPayment);
        reg("DaftarTagihan", true, Payments::daftarTagihan);
        reg("DetailTagihan", true, Payments::detailTagihan);
        reg("GetTagihanInfo", false, Payments::getTagihanInfo);
        reg("CheckoutTagihan", true, Payments::checkoutTagihan);
        reg("CheckoutCart", true, Payments::checkoutCart);
        reg("DaftarBank", false, Payments::daftarBank);
        reg("CaraBayar", false, Payments::caraBayar);
        reg("CheckCartPay", true, Payments::checkCartPay);
        reg("AddToCartPay", true, Payments::addToCart);
        reg("EditCartPay", true, Payments::editCart);
        reg("RemoveCartPay", true, Payments::removeCart);
        reg("ListCartPay", true, Payments::listCart);
        reg("ListCartPayByCartNo", true, Payments::listCart);
        reg("DaftarKonfirmasi", true, Payments::daftarKonfirmasi);
        reg("CancelCheckoutTagihan", true, cancel("1"));
        reg("CancelCheckoutCart", true, cancel("2"));
        reg("KirimBuktiTransfer", true, Payments::kirimBukti);
        reg("DaftarBuktiTransfer", true, Payments::daftarBukti);
        reg("HapusBuktiTransfer", true, Payments::hapusBukti);
        reg("DaftarVerifikasi", true, Payments::daftarVerifikasi);
        reg("RiwayatTransaksi", true, Payments::riwayat);
        reg("RiwayatTransaksiDaftar", true, Payments::riwayatDaftar);
    }


    private static void reg(String op, boolean needStudent, Op h) {
        StubServer.op(EP, op, r -> {
            synchronized (Payments.class) {
                JsonObject school = child(Store.file("payments").getAsJsonObject("schools"), r.str("SchoolId"));
                if (school == null)
                    return err("Sekolah " + r.str("SchoolId") + " tidak memakai pembayaran online");
                String jb = r.jibasid();
                JsonObject student = child(school.getAsJsonObject("students"), jb);
                if (needStudent && student == null)
                    return err("Siswa " + jb + " tidak terdaftar pada pembayaran online");
                return h.run(r, school, jb, student);
            }
        });
    }

    // -- ops ------------------------------------------------------------------------------------

    private static String infoQuickPayment(Req r, JsonObject school, String jb, JsonObject st) {
        int nBill = 0, sBill = 0, nConf = 0, sConf = 0, nVeri = 0;
        for (JsonObject b : bills(st)) {
            if (!billOpen(b)) continue;
            nBill++;
            sBill += billTotal(school, b);
        }
        for (Checkout c : active(jb)) {
            if (!c.receipts.isEmpty()) nVeri++;
            else {
                nConf++;
                sConf += Integer.parseInt(c.jumlah);
            }
        }
        List<List<String>> hist = history(st, jb);
        String last = "";
        for (List<String> h : hist)
            if (h.get(4).compareTo(last) > 0) last = h.get(4);
        Cart cart = carts.get(jb);
        return ok(Arrays.asList(
                Arrays.asList(str(school, "serviceEnable"), str(school, "serviceDesc")),
                Arrays.asList("" + nBill, "" + sBill),
                Arrays.asList("" + nConf, "" + sConf),
                Arrays.asList("" + nVeri, "0"),
                Arrays.asList("" + hist.size(), last),
                Arrays.asList("" + (cart == null ? 0 : cart.items.size()), "" + (cart == null ? 0 : cartTotal(school, cart)))));
    }

    private static String daftarTagihan(Req r, JsonObject school, String jb, JsonObject st) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonObject b : bills(st))
            if (billOpen(b)) rows.add(billRow(school, b));
        return ok(rows);
    }

    private static String detailTagihan(Req r, JsonObject school, String jb, JsonObject st) {
        for (JsonObject b : bills(st))
            if (str(b, "set").equals(r.str("Data"))) return ok(billDetail(school, b));
        return err("Tagihan " + r.str("Data") + " tidak ditemukan");
    }

    private static String getTagihanInfo(Req r, JsonObject school, String jb, JsonObject st) {
        for (Map.Entry<String, JsonElement> e : school.getAsJsonObject("students").entrySet())
            for (JsonObject b : bills(e.getValue().getAsJsonObject()))
                if (str(b, "nomor").equals(r.str("Nomor"))) return ok(Arrays.asList(billRow(school, b)));
        return err("Tagihan " + r.str("Nomor") + " tidak ditemukan");
    }

    private static String checkoutTagihan(Req r, JsonObject school, String jb, JsonObject st) {
        String nomor = r.str("Nomor");
        String refused = checkoutRefused(r);
        if (refused != null) return refused;
        for (JsonObject b : bills(st)) {
            if (!str(b, "nomor").equals(nomor)) continue;
            if (!billOpen(b)) return fail("Tagihan " + nomor + " sudah dalam proses pembayaran");
            String total = "" + billTotal(school, b);
            if (!total.equals(r.str("Jumlah")))
                return fail("Jumlah pembayaran " + r.str("Jumlah") + " tidak sesuai dengan tagihan " + total);
            List<List<String>> items = new ArrayList<>();
            for (List<String> d : billDetail(school, b)) items.add(Arrays.asList(d.get(2), d.get(3), d.get(4)));
            newCheckout(r, jb, "1", total, str(b, "info"), null, items);
            return ok(nomor);
        }
        return fail("Tagihan " + nomor + " tidak ditemukan");
    }

    private static String checkoutCart(Req r, JsonObject school, String jb, JsonObject st) {
        String refused = checkoutRefused(r);
        if (refused != null) return refused;
        Cart cart = carts.get(jb);
        if (cart == null || !cart.no.equals(r.str("Nomor")))
            return fail("Keranjang pembayaran " + r.str("Nomor") + " tidak ditemukan");
        String total = "" + cartTotal(school, cart);
        if (!total.equals(r.str("Jumlah")))
            return fail("Jumlah pembayaran " + r.str("Jumlah") + " tidak sesuai dengan keranjang " + total);
        List<List<String>> items = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (List<String> row : cartRows(school, cart)) {
            items.add(Arrays.asList(row.get(2), row.get(3), row.get(4)));
            if (row.get(1).equals("BL")) continue;
            if (names.length() > 0) names.append(", ");
            names.append(row.get(2));
        }
        carts.remove(jb);
        newCheckout(r, jb, "2", total, names.toString(), cart, items);
        return ok(cart.no);
    }

    private static String daftarBank(Req r, JsonObject school, String jb, JsonObject st) {
        List<List<String>> rows = new ArrayList<>();
        for (JsonElement e : school.getAsJsonArray("banks")) {
            List<String> b = strings(e);
            if (b.get(4).isEmpty() || b.get(4).equals(r.str("IdDept"))) rows.add(b.subList(0, 4));
        }
        return ok(rows);
    }

    // Both "BAYAR" and "ALL" get the three sections: the app caches both under one key.
    private static String caraBayar(Req r, JsonObject school, String jb, JsonObject st) {
        if (!r.str("Extra1").equals("BAYAR") && !r.str("Extra1").equals("ALL"))
            return err("Informasi " + r.str("Extra1") + " tidak dikenal");
        return ok(strings(school.get("caraBayar")));
    }

    private static String checkCartPay(Req r, JsonObject school, String jb, JsonObject st) {
        CartData d = cartData(r.str("Data"));
        if (d == null) return err("Data keranjang tidak terbaca");
        return ok(inCart(jb, key(d)) ? "1" : "0");
    }

    private static String addToCart(Req r, JsonObject school, String jb, JsonObject st) {
        String t = useTrans(r);
        if (t != null) return t;
        CartData d = cartData(r.str("Data"));
        String bad = d == null ? "Data keranjang tidak terbaca" : badAmount(d);
        if (bad != null) return err(bad);
        if (inCart(jb, key(d))) return err("Iuran " + d.Nama + " telah ada di keranjang pembayaran");
        Cart cart = carts.get(jb);
        if (cart == null) {
            cart = new Cart();
            cart.no = "KRJ-" + jb.replaceAll("\\D", "") + "-" + (++seq);
            cart.created = now();
            carts.put(jb, cart);
        }
        CartItem i = new CartItem();
        i.id = "" + (++seq);
        i.jenis = d.Jenis;
        i.nama = d.Nama;
        i.key = key(d);
        i.bayar = d.JBayar.trim();
        i.diskon = "" + toInt(nz(d.JDiskon, "0"));
        i.note = nz(d.Keterangan, "");
        i.jsonCart = r.str("Info");
        cart.items.add(i);
        return ok(i.id);
    }

    private static String editCart(Req r, JsonObject school, String jb, JsonObject st) {
        String t = useTrans(r);
        if (t != null) return t;
        CartData d = cartData(r.str("Data"));
        String bad = d == null ? "Data keranjang tidak terbaca" : badAmount(d);
        if (bad != null) return err(bad);
        CartItem i = cartItem(jb, d.IdData);
        if (i == null) return err("Item keranjang " + d.IdData + " tidak ditemukan");
        i.bayar = d.JBayar.trim();
        i.note = nz(d.Keterangan, "");
        return ok(i.id);
    }

    private static String removeCart(Req r, JsonObject school, String jb, JsonObject st) {
        String t = useTrans(r);
        if (t != null) return t;
        List<String> d = list(r.str("Data"));
        Cart cart = carts.get(jb);
        CartItem i = d.size() < 2 || cart == null || !cart.no.equals(d.get(0)) ? null : cartItem(jb, d.get(1));
        if (i == null) return err("Item keranjang " + r.str("Data") + " tidak ditemukan");
        cart.items.remove(i);
        if (!cart.items.isEmpty()) return ok("1");
        carts.remove(jb);
        return ok("0");
    }

    // ListCartPay (Data "0": the open cart) and ListCartPayByCartNo (Nomor: a cart, open or checked out).
    private static String listCart(Req r, JsonObject school, String jb, JsonObject st) {
        Cart cart = carts.get(jb);
        if (r.op().equals("ListCartPayByCartNo")) {
            if (cart == null || !cart.no.equals(r.str("Nomor"))) {
                cart = null;
                for (Checkout c : checkouts)
                    if (c.jibasid.equals(jb) && c.cart != null && c.nomor.equals(r.str("Nomor"))) cart = c.cart;
            }
            if (cart == null) return err("Keranjang pembayaran " + r.str("Nomor") + " tidak ditemukan");
        } else if (!r.str("Data").equals("0")) {
            return err("Status keranjang " + r.str("Data") + " tidak dikenal");
        }
        String fee = "" + fee(school);
        List<String> header = cart == null ? Arrays.asList("", "", fee) : Arrays.asList(cart.no, cart.created, fee);
        List<List<String>> rows = cart == null ? new ArrayList<>() : cartRows(school, cart);
        return ok(Arrays.asList(Reply.json(header), Reply.json(rows)));
    }

    private static String daftarKonfirmasi(Req r, JsonObject school, String jb, JsonObject st) {
        long limit = Long.parseLong(str(school, "payHours")) * 60;
        List<List<String>> rows = new ArrayList<>();
        for (Checkout c : active(jb)) {
            if (!c.receipts.isEmpty()) continue;
            long left = Math.max(0, limit - Duration.between(c.created, LocalDateTime.now()).toMinutes());
            rows.add(Arrays.asList(c.nomor, c.jenis, c.jumlah, c.info, c.time, c.id, c.creator, c.device,
                    c.jsUserId, "" + left, ""));
        }
        return ok(rows);
    }

    private static Op cancel(String jenis) {
        return (r, school, jb, st) -> {
            String t = useTrans(r);
            if (t != null) return t;
            for (Checkout c : active(jb)) {
                if (!c.jenis.equals(jenis) || !c.nomor.equals(r.str("Nomor"))) continue;
                if (!c.receipts.isEmpty())
                    return err("Bukti transfer " + c.nomor + " sudah dikirim, konfirmasi tidak dapat dibatalkan");
                c.cancelled = true;
                return ok(c.nomor);
            }
            return err("Konfirmasi pembayaran " + r.str("Nomor") + " tidak ditemukan");
        };
    }

    private static String kirimBukti(Req r, JsonObject school, String jb, JsonObject st) {
        String t = useTrans(r);
        if (t != null) return t;
        List<String> d = list(r.str("Data"));
        if (d.size() < 4) return err("Data bukti transfer tidak lengkap");
        Checkout c = checkout(jb, d.get(0));
        if (c == null) return err("Konfirmasi pembayaran " + d.get(0) + " tidak ditemukan");
        if (c.receipts.size() >= 3) return err("Hanya boleh ada 3 bukti transfer");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(d.get(2));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) return err("Gambar bukti transfer tidak terbaca");
        List<String> rek = list(d.get(1));
        Receipt x = new Receipt();
        x.id = "" + (++seq);
        x.bank = rek.isEmpty() ? d.get(1) : rek.get(0);
        x.norek = rek.size() > 1 ? rek.get(1) : "";
        x.note = d.get(3);
        x.time = now();
        x.image = d.get(2);
        x.user = r.str("JsUserName").isEmpty() ? r.str("UserName") : r.str("JsUserName");
        x.device = device(r);
        x.reff = r.str("TransactionId");
        c.receipts.add(x);
        return ok(x.id);
    }

    private static String daftarBukti(Req r, JsonObject school, String jb, JsonObject st) {
        List<List<String>> rows = new ArrayList<>();
        Checkout c = checkout(jb, r.str("Data"));
        if (c != null)
            for (Receipt x : c.receipts)
                rows.add(Arrays.asList(x.id, x.bank, x.norek, x.note, x.time, c.nomor, "0", x.image, x.user,
                        x.device, "0", x.reff));
        return ok(rows);
    }

    private static String hapusBukti(Req r, JsonObject school, String jb, JsonObject st) {
        List<String> d = list(r.str("Data"));
        Checkout c = d.size() < 2 ? null : checkout(jb, d.get(0));
        if (c == null) return err("Konfirmasi pembayaran " + r.str("Data") + " tidak ditemukan");
        if (c.receipts.size() <= 1) return err("Tidak dapat menghapus, minimal ada 1 bukti transfer");
        if (!c.receipts.removeIf(x -> x.id.equals(d.get(1)))) return err("Bukti transfer " + d.get(1) + " tidak ditemukan");
        return ok("1");
    }

    // Status "0" (waiting) for every payment: the stand-in never verifies one.
    private static String daftarVerifikasi(Req r, JsonObject school, String jb, JsonObject st) {
        List<List<String>> rows = new ArrayList<>();
        for (Checkout c : active(jb)) {
            if (c.receipts.isEmpty()) continue;
            rows.add(Arrays.asList("V" + c.id, c.id, c.nomor, c.jenis, "0", "Menunggu verifikasi staf keuangan sekolah",
                    c.receipts.get(c.receipts.size() - 1).time, c.jumlah, c.info, "0"));
        }
        return ok(rows);
    }

    private static String riwayat(Req r, JsonObject school, String jb, JsonObject st) {
        Integer month = toInt(r.str("Extra1")), year = toInt(r.str("Extra2"));
        if (month == null || year == null || month < 1 || month > 12) return err("Periode " + r.str("Extra1") + " " + r.str("Extra2") + " tidak valid");
        String prefix = String.format("%04d-%02d-", year, month);
        List<List<String>> rows = new ArrayList<>();
        for (List<String> h : history(st, jb))
            if (h.get(4).startsWith(prefix)) rows.add(h);
        return ok(rows);
    }

    private static String riwayatDaftar(Req r, JsonObject school, String jb, JsonObject st) {
        String id = r.str("Data");
        if (st.has("history"))
            for (JsonElement e : st.getAsJsonArray("history"))
                if (strings(e.getAsJsonObject().get("row")).get(0).equals(id))
                    return ok(matrix(e.getAsJsonObject().get("items")));
        return err("Transaksi " + id + " tidak ditemukan");
    }

    // -- state helpers --------------------------------------------------------------------------

    private static String useTrans(Req r) {
        return transIds.remove(r.str("TransactionId")) ? null : err("Transaksi " + r.str("TransactionId") + " tidak dikenal");
    }

    private static String checkoutRefused(Req r) {
        if (!transIds.remove(r.str("TransactionId"))) return fail("Transaksi " + r.str("TransactionId") + " tidak dikenal");
        if (r.str("JsUserId").isEmpty()) return fail("Silahkan verifikasi akun dahulu");
        return null;
    }

    private static void newCheckout(Req r, String jb, String jenis, String jumlah, String info, Cart cart, List<List<String>> items) {
        Checkout c = new Checkout();
        c.id = "" + (++seq);
        c.jibasid = jb;
        c.nomor = r.str("Nomor");
        c.jenis = jenis;
        c.jumlah = jumlah;
        c.info = info;
        c.created = LocalDateTime.now();
        c.time = c.created.format(TS);
        c.jsUserId = r.str("JsUserId");
        c.creator = r.str("JsUserName").isEmpty() ? r.str("UserName") : r.str("JsUserName");
        c.device = device(r);
        c.cart = cart;
        c.items = items;
        checkouts.add(c);
    }

    /** The student's checkouts that are not cancelled. */
    private static List<Checkout> active(String jb) {
        List<Checkout> ls = new ArrayList<>();
        for (Checkout c : checkouts)
            if (c.jibasid.equals(jb) && !c.cancelled) ls.add(c);
        return ls;
    }

    private static Checkout checkout(String jb, String id) {
        for (Checkout c : checkouts)
            if (c.jibasid.equals(jb) && c.id.equals(id) && !c.cancelled) return c;
        return null;
    }

    private static List<JsonObject> bills(JsonObject st) {
        List<JsonObject> ls = new ArrayList<>();
        if (st != null && st.has("bills"))
            for (JsonElement e : st.getAsJsonArray("bills")) ls.add(e.getAsJsonObject());
        return ls;
    }

    /** A bill is open while no checkout of it is waiting. */
    private static boolean billOpen(JsonObject bill) {
        for (Checkout c : checkouts)
            if (c.jenis.equals("1") && c.nomor.equals(str(bill, "nomor")) && !c.cancelled) return false;
        return true;
    }

    // Rows [id, idSet, title, nominal, discount, subtotal, month, year, flag]: flag "1" items and the
    // flag "2" service fee, which TagihanRincian adds to the items' sum.
    private static List<List<String>> billDetail(JsonObject school, JsonObject bill) {
        List<List<String>> rows = new ArrayList<>();
        JsonArray items = bill.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            List<String> it = strings(items.get(i));
            rows.add(Arrays.asList(str(bill, "id") + "-" + (i + 1), str(bill, "set"), it.get(0), it.get(1), it.get(2),
                    "" + (toInt(it.get(1)) - toInt(it.get(2))), str(bill, "bulan"), str(bill, "tahun"), "1"));
        }
        String fee = "" + fee(school);
        rows.add(Arrays.asList(str(bill, "id") + "-0", str(bill, "set"), "Biaya Layanan", fee, "0", fee,
                str(bill, "bulan"), str(bill, "tahun"), "2"));
        return rows;
    }

    private static int billTotal(JsonObject school, JsonObject bill) {
        int total = 0;
        for (List<String> d : billDetail(school, bill)) total += toInt(d.get(5));
        return total;
    }

    private static List<String> billRow(JsonObject school, JsonObject bill) {
        return Arrays.asList(str(bill, "id"), str(bill, "set"), str(bill, "bulan"), str(bill, "tahun"), str(bill, "nomor"),
                str(bill, "info"), "" + billTotal(school, bill), str(bill, "tanggal"), "" + fee(school), str(bill, "ts"));
    }

    // Rows [id, jenis, name, amount, discount, amount, jsoncart]; a "BL" service fee row ends a non-empty cart.
    private static List<List<String>> cartRows(JsonObject school, Cart cart) {
        List<List<String>> rows = new ArrayList<>();
        for (CartItem i : cart.items)
            rows.add(Arrays.asList(i.id, i.jenis, i.nama, i.bayar, i.diskon, i.bayar, i.jsonCart));
        if (!rows.isEmpty()) {
            String fee = "" + fee(school);
            rows.add(Arrays.asList("BL", "BL", "Biaya Layanan", fee, "0", fee, "[]"));
        }
        return rows;
    }

    private static int cartTotal(JsonObject school, Cart cart) {
        int total = 0;
        for (List<String> row : cartRows(school, cart)) total += toInt(row.get(3)) - toInt(row.get(4));
        return total;
    }

    private static CartItem cartItem(String jb, String id) {
        Cart cart = carts.get(jb);
        if (cart != null)
            for (CartItem i : cart.items)
                if (i.id.equals(id)) return i;
        return null;
    }

    /** In the open cart or in a cart checkout that is still waiting. */
    private static boolean inCart(String jb, String key) {
        List<Cart> ls = new ArrayList<>();
        if (carts.containsKey(jb)) ls.add(carts.get(jb));
        for (Checkout c : active(jb))
            if (c.cart != null) ls.add(c.cart);
        for (Cart cart : ls)
            for (CartItem i : cart.items)
                if (i.key.equals(key)) return true;
        return false;
    }

    private static String key(CartData d) {
        return d.Jenis + "|" + ("SISTAB".equals(d.Jenis) ? d.IdTabungan : d.IdPenerimaan);
    }

    private static String badAmount(CartData d) {
        if (!Arrays.asList("JTT", "SKR", "SISTAB").contains(d.Jenis)) return "Jenis pembayaran " + d.Jenis + " tidak dikenal";
        Integer bayar = toInt(nz(d.JBayar, "")), diskon = toInt(nz(d.JDiskon, "0"));
        if (bayar == null || diskon == null || bayar - diskon < 0) return "Jumlah pembayaran " + d.JBayar + " tidak valid";
        if (d.Jenis.equals("JTT")) return null;
        Integer min = toInt(nz(d.Minimal, "")), max = toInt(nz(d.Maksimal, ""));
        if (min != null && bayar < min || max != null && bayar > max)
            return "Jumlah pembayaran harus antara " + d.Minimal + " dan " + d.Maksimal;
        return null;
    }

    private static List<List<String>> history(JsonObject st, String jb) {
        List<List<String>> rows = new ArrayList<>();
        if (st.has("history"))
            for (JsonElement e : st.getAsJsonArray("history")) rows.add(strings(e.getAsJsonObject().get("row")));
        return rows;
    }

    // -- small helpers --------------------------------------------------------------------------

    private static String ok(Object data) {
        return Reply.generic(1, "OK", data instanceof String ? (String) data : Reply.json(data));
    }

    // The message goes in Data too: SendReceipt shows Data on an error.
    private static String err(String msg) {
        return Reply.generic(-1, msg, msg);
    }

    // Value -1000: Checkout shows Text to the user.
    private static String fail(String msg) {
        return Reply.generic(-1000, msg, msg);
    }

    private static String device(Req r) {
        List<String> d = list(r.str("DevInfo"));
        return d.size() > 1 ? d.get(1) : r.str("JsDevName");
    }

    private static int fee(JsonObject school) {
        return toInt(str(school, "serviceFee"));
    }

    private static JsonObject child(JsonObject parent, String key) {
        return parent != null && parent.has(key) ? parent.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static List<String> strings(JsonElement e) {
        List<String> ls = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) ls.add(x.getAsString());
        return ls;
    }

    private static List<List<String>> matrix(JsonElement e) {
        List<List<String>> ls = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) ls.add(strings(x));
        return ls;
    }

    private static List<String> list(String json) {
        try {
            List<String> ls = GSON.fromJson(json, new TypeToken<List<String>>() { }.getType());
            return ls == null ? new ArrayList<>() : ls;
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static CartData cartData(String json) {
        try {
            CartData d = GSON.fromJson(json, CartData.class);
            return d == null || d.Jenis == null ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer toInt(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String nz(String s, String dflt) {
        return s == null || s.trim().isEmpty() ? dflt : s;
    }

    private static String now() {
        return LocalDateTime.now().format(TS);
    }
}

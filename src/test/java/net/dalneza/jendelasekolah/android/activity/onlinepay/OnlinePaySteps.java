package net.dalneza.jendelasekolah.android.activity.onlinepay;

import static net.dalneza.jendelasekolah.android.AppDriver.click;
import static net.dalneza.jendelasekolah.android.AppDriver.next;
import static net.dalneza.jendelasekolah.android.AppDriver.text;
import static net.dalneza.jendelasekolah.android.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalneza.jendelasekolah.android.AppDriver;
import net.dalneza.jendelasekolah.android.R;
import net.dalneza.jendelasekolah.android.activity.home.HomeActivity;
import net.dalneza.jendelasekolah.android.include.AppRuntime;

import org.robolectric.shadows.ShadowAlertDialog;

/** Steps the online-payment and receipt tests share: log-in to Home with its payment panel filled, a bill, grid rows. */
final class OnlinePaySteps {
    private OnlinePaySteps() {}

    /**
     * From the app's start through Login to Home with its payment panel filled; with verified, the
     * stand-in knows this device's app user as verified (the device id is made at the app's start).
     */
    static HomeActivity home(boolean verified) {
        return home(verified, AppDriver.NIS, AppDriver.PIN);
    }

    static HomeActivity home(boolean verified, String nis, String pin) {
        HomeActivity h = AppDriver.login(nis, pin, !verified ? null : () -> {
            if (stub.Store.verification(AppRuntime.DeviceId) == null)
                stub.Store.verify(AppRuntime.DeviceId, Arrays.asList("Santoso", "1980-02-01", "081200001001",
                        "santoso@sample.example", "2", "3273010102800001"));
        });
        waitFor("payment panel", () -> !AppRuntime.OnlinePay.InvoiceCount.isEmpty()
                && (!verified || AppRuntime.JsSession.IsVerified()));
        return h;
    }

    /** The payment figures load at most once in 5 s (AppRuntime.IsAllowedFetchData): waits that out. */
    static void reloadPause() {
        while (!AppRuntime.IsAllowedFetchData(AppRuntime.LastTimeFetch_InfoQuickPayment)) AppDriver.settle(100);
    }

    /** Back from a screen that reopens the payment menu, which loads its figures again. */
    static OnlinePayMainActivity backToPaymentMenu(Activity a) {
        reloadPause();
        a.onBackPressed();
        return next(OnlinePayMainActivity.class);
    }

    /** Home's bills tile, the bill with its items, its Checkout button. */
    static TagihanRincianActivity openBill(HomeActivity h, String nomor) {
        click(h, R.id.lyQuickInfoTagihan);
        TagihanActivity t = next(TagihanActivity.class);
        waitFor("bill " + nomor, () -> row(t, nomor) != null);
        icons(row(t, nomor)).get(0).performClick();
        TagihanRincianActivity r = next(TagihanRincianActivity.class);
        waitFor("bill items", () -> text(r).contains("Biaya Layanan"));
        click(r, R.id.btCheckout);
        return r;
    }

    /** The grid row (a child of a RecyclerView) that shows the text, or null. */
    static View row(Activity a, String text) {
        for (RecyclerView rv : views(a.getWindow().getDecorView(), RecyclerView.class))
            for (int i = 0; i < rv.getChildCount(); i++)
                if (text(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    /** The tappable icons of a view, in order. */
    static List<View> icons(View v) {
        List<View> ls = new ArrayList<>();
        for (ImageView iv : views(v, ImageView.class))
            if (iv.hasOnClickListeners() && iv.getVisibility() == View.VISIBLE) ls.add(iv);
        return ls;
    }

    static String txt(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static TextView textView(Activity a, String text) {
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class))
            if (v.getText().toString().equals(text)) return v;
        throw new AssertionError("no view shows " + text);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> List<T> views(View v, Class<T> cls) {
        List<T> ls = new ArrayList<>();
        if (cls.isInstance(v)) ls.add((T) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) ls.addAll(views(((ViewGroup) v).getChildAt(i), cls));
        return ls;
    }

    /** The stand-in's payment data of the school, or of one of its students ("JB1001"). */
    static JsonObject pay(String... student) {
        JsonObject s = stub.Store.file("payments").getAsJsonObject("schools").getAsJsonObject(AppDriver.SCHOOL);
        return student.length == 0 ? s : s.getAsJsonObject("students").getAsJsonObject(student[0]);
    }

    /** What a bill of the stand-in's data comes to: its items less discounts, plus the service fee. */
    static int billTotal(JsonObject bill) {
        int total = pay().get("serviceFee").getAsInt();
        for (JsonElement i : bill.getAsJsonArray("items"))
            total += i.getAsJsonArray().get(1).getAsInt() - i.getAsJsonArray().get(2).getAsInt();
        return total;
    }

    static List<String> strings(JsonElement e) {
        List<String> ls = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) ls.add(x.getAsString());
        return ls;
    }

    /** A pull on a SwipeRefreshLayout, as the user's gesture ends. */
    static void pull(SwipeRefreshLayout swipe) {
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** CaraBayar's titles and texts in order: Pembayaran, its text, Pembatalan, its text, Pengembalian, its text. */
    static List<TextView> sections(CaraBayarActivity c) {
        return views(c.findViewById(R.id.lyContent), TextView.class);
    }

    /** The instructions' HTML as the screen shows it: tags gone, line breaks kept. */
    static String plain(String html) {
        return html.replaceAll("<[^>]+>", "");
    }

    static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** The number a view shows ("2 tagihan" → 2, "Rp 602.500" → 602500). */
    static int number(Activity a, int id) {
        String t = ((TextView) a.findViewById(id)).getText().toString();
        return Integer.parseInt((t.startsWith("Rp") ? t : t.split(" ")[0]).replaceAll("\\D", ""));
    }

    static String rp(long n) {
        return String.format(new Locale("id"), "Rp %,d", n);
    }
}

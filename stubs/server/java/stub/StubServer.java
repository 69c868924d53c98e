// Stand-in for the school's and the vendor's back-end servers (Base, Control, Gateway, SchoolData, PayGate) on 127.0.0.1.
package stub;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public interface Handler { String handle(Req r) throws Exception; }

    private static final Map<Integer, Handler> GATEWAY = new HashMap<>();
    private static final Map<String, Handler> OPS = new HashMap<>();
    private static final String STARTED = "stub.server.started";

    public static void gateway(int protocol, Handler h) {
        GATEWAY.put(protocol, h);
    }

    public static void op(String endpoint, String op, Handler h) {
        OPS.put(endpoint + "|" + op, h);
    }

    /** Binds the five servers once per JVM (the flag is a system property, so other class loaders see it too). */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) return;
        Accounts.register();
        Reports.register();
        Payments.register();

        Map<Integer, String> ports = new LinkedHashMap<>();
        ports.put(7001, "base");
        ports.put(7002, "control");
        for (JsonElement e : Store.file("school").getAsJsonArray("Schools")) {
            String[][] kinds = { { "JsServerPort", "gateway" }, { "JsSchoolDataPort", "schooldata" }, { "JsPgServerPort", "paygate" } };
            for (String[] k : kinds) {
                String port = Store.s(e.getAsJsonObject(), k[0]);
                if (!port.isEmpty()) ports.putIfAbsent(Integer.parseInt(port), k[1]);
            }
        }
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        // Bound from a daemon thread: HttpServer's dispatcher threads inherit it, so they never keep the JVM alive.
        IOException[] failed = new IOException[1];
        Thread binder = new Thread(() -> {
            try {
                for (Map.Entry<Integer, String> p : ports.entrySet()) {
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", p.getKey()), 0);
                    String name = p.getValue();
                    s.createContext("/", x -> serve(name, x));
                    s.setExecutor(pool);
                    s.start();
                }
            } catch (IOException e) {
                failed[0] = e;
            }
        });
        binder.setDaemon(true);
        binder.start();
        try {
            binder.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null) throw new RuntimeException("stand-in server: " + failed[0].getMessage(), failed[0]);
        System.setProperty(STARTED, ports.toString());
    }

    private static void serve(String server, HttpExchange x) throws IOException {
        String reply;
        try {
            String qs = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(Req.parse(server, x.getRequestURI().getPath(), qs));
        } catch (Exception e) {
            System.err.println("stand-in " + server + ": bad request " + x.getRequestURI() + ": " + e);
            reply = Reply.generic(-1, "Permintaan tidak dikenal", "");
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static String route(Req r) {
        boolean gw = r.identity != null;
        Handler h = gw ? GATEWAY.get(r.protocol) : OPS.get(r.endpoint + "|" + r.op());
        String what = gw ? "protocol " + r.protocol : "endpoint " + r.endpoint + " Op '" + r.op() + "'";
        try {
            if (h != null) return h.handle(r);
            System.err.println("stand-in " + r.server + ": unknown " + what);
            return gw ? Reply.info(r, -1, -1, "Protokol " + r.protocol + " tidak dikenal", "")
                      : Reply.generic(-1, "Op '" + r.op() + "' tidak dikenal (" + r.endpoint + ")", "");
        } catch (Exception e) {
            System.err.println("stand-in " + r.server + ": " + what + " failed: " + e);
            return gw ? Reply.info(r, -1, -1, "Kesalahan server: " + e.getMessage(), "")
                      : Reply.generic(-1, "Kesalahan server: " + e.getMessage(), "");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in servers on 127.0.0.1: " + System.getProperty(STARTED));
        Thread.currentThread().join();
    }
}

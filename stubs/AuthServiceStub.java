// Stand-in network sign-in service (HTTPS) used by the tests and the app's start command; not the real service.
// Services, users, their portals and tokens come from a data file; see stubs/authservice.txt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServiceStub {
    static final SecureRandom RND = new SecureRandom();
    /** The app passwords issued for each portal, a line "PORTAL_URL LOGIN AP" each; PortalStub reads it. */
    static final Path ISSUED = Path.of(System.getProperty("java.io.tmpdir"), "stub-issued-app-passwords.txt");

    record User(String password, List<String> portals) {}

    final Map<String, String[]> services = new HashMap<>(); // name -> mobile id, desktop id, scope, redirect
    final Map<String, User> users = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();      // "service token" -> login
    final Map<String, Set<String>> appPasswords = new ConcurrentHashMap<>();
    final HttpsServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();

    public static AuthServiceStub start(int port, Path dataFile) throws Exception {
        return new AuthServiceStub(port, dataFile);
    }

    AuthServiceStub(int port, Path dataFile) throws Exception {
        Files.deleteIfExists(ISSUED);
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("service") && f.length == 6) services.put(f[1], Arrays.copyOfRange(f, 2, 6));
            if (!f[0].equals("user") || f.length < 3) continue;
            List<String> portals = new ArrayList<>();
            for (int i = 3; i < f.length; i++) {
                String[] kv = f[i].split("=", 2);
                if (kv[0].equals("portal")) portals.add(kv[1]);
                else tokens.put(kv[0] + " " + kv[1], f[1]);
            }
            users.put(f[1], new User(f[2], portals));
        }
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(Objects.requireNonNull(System.getProperty("stub.keystore"), "set -Dstub.keystore")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/socservauth.php", this::handle);
        server.setExecutor(pool);
        server.start();
        System.out.println("Sign-in service stub on https://127.0.0.1:" + port + "/socservauth.php");
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String json = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/socservauth.php")
                    ? answer(parse(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Authorization"))
                    : "{\"result\":false}";
            System.out.println(ex.getRequestURI() + " -> " + json);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    String answer(Map<String, String> q, String auth) throws IOException {
        String service = q.get("service");
        if (!"1".equals(q.get("gen_ap"))) {
            String[] s = services.get(service);
            if (s == null || !"android".equals(q.get("platform"))) return "{\"result\":false}";
            return "{\"mobile\":" + client(s[0], s) + ",\"desktop\":" + client(s[1], s) + "}";
        }
        String login = null;
        if (service != null) {
            login = tokens.get(service + " " + q.get("access_token"));
        } else if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] lp;
            try {
                lp = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                return "{\"result\":false}";
            }
            User u = users.get(lp[0]);
            if (lp.length == 2 && u != null && (u.password().equals(lp[1])
                    || appPasswords.getOrDefault(lp[0], Set.of()).contains(lp[1]))) login = lp[0];
        }
        if (login == null) return "{\"result\":false}";
        StringBuilder ap = new StringBuilder();
        for (int i = 0; i < 16; i++) ap.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RND.nextInt(36)));
        appPasswords.computeIfAbsent(login, k -> ConcurrentHashMap.newKeySet()).add(ap.toString());
        StringJoiner profiles = new StringJoiner(",", "[", "]");
        StringBuilder issued = new StringBuilder();
        for (String p : users.get(login).portals()) {
            profiles.add("{\"URL\":" + str(p) + "}");
            issued.append(p).append(' ').append(login).append(' ').append(ap).append('\n');
        }
        Files.writeString(ISSUED, issued, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"result\":true,\"login\":" + str(login) + ",\"ap\":" + str(ap.toString()) + ",\"profiles\":" + profiles + "}";
    }

    static String client(String id, String[] s) {
        return "{\"client_id\":" + str(id) + ",\"scope\":" + str(s[2]) + ",\"redirect_uri\":" + str(s[3]) + "}";
    }

    static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null ? new String[0] : s.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, Path.of("stubs/authservice.txt"));
    }
}

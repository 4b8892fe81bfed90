// Stand-in portal server used by the tests and the app's start command; not the real portal.
// Users come from a data file (login password [captcha|otp|apppass]); files are served from a folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class PortalStub {
    static { System.setProperty("java.awt.headless", "true"); }
    static final SecureRandom RND = new SecureRandom();
    /** What AuthServiceStub writes: the app passwords it issued, a line "PORTAL_URL LOGIN AP" each. */
    static final Path ISSUED = Path.of(System.getProperty("java.io.tmpdir"), "stub-issued-app-passwords.txt");

    record User(String password, List<String> flags) {}

    final Map<String, User> users = new HashMap<>();
    final Map<String, String> captchas = new ConcurrentHashMap<>(); // sid -> word
    final Map<String, String> otps = new ConcurrentHashMap<>();     // login -> current code
    final Map<String, Set<String>> appPasswords = new HashMap<>();  // login -> issued app passwords
    final Map<String, String> sessions = new HashMap<>();           // sessid -> login
    final Path root;
    final boolean wrongVersion;
    final int port;
    final HttpServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();

    public static PortalStub start(int port, Path usersFile, Path filesRoot, boolean wrongVersion) throws IOException {
        return new PortalStub(port, usersFile, filesRoot, wrongVersion);
    }

    PortalStub(int port, Path usersFile, Path filesRoot, boolean wrongVersion) throws IOException {
        this.port = port;
        this.root = filesRoot.toAbsolutePath().normalize();
        this.wrongVersion = wrongVersion;
        for (String line : Files.readAllLines(usersFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 2 || f[0].startsWith("#")) continue;
            users.put(f[0], new User(f[1], List.of(f).subList(2, f.length)));
            if (users.get(f[0]).flags().contains("otp")) newOtp(f[0]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        log("Portal stub on http://127.0.0.1:" + port + (wrongVersion ? " (wrong version)" : ""));
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String captchaWord(String sid) { return captchas.get(sid); }

    public String otp(String login) { return otps.get(login); }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/mobile/index.php") && "checkout".equals(q.get("mobile_action"))) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String json = checkout(parse(body), ex.getRequestHeaders().getFirst("Cookie"), ex);
                reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (!method.equals("GET")) {
                reply(ex, 405, "text/plain", "method not allowed".getBytes());
            } else if (q.containsKey("captcha_sid")) {
                String word = captchas.get(q.get("captcha_sid"));
                if (word == null) reply(ex, 404, "text/plain", "no such captcha".getBytes());
                else reply(ex, 200, "image/png", png(word));
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                    reply(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    String name = file.toString();
                    String type = name.endsWith(".json") ? "application/json" : name.endsWith(".html")
                            ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
                    reply(ex, 200, type, Files.readAllBytes(file));
                }
            }
        }
    }

    synchronized String checkout(Map<String, String> form, String cookie, HttpExchange ex) throws IOException {
        String login = form.getOrDefault("login", ""), pw = form.getOrDefault("password", "");
        if (wrongVersion) return result(login, "{\"status\":\"wrong_cordova_version\"}");
        User u = users.get(login);
        if (u == null && issued(login, pw)) u = new User(pw, List.of()); // a network login with its app password
        if (u == null) return result(login, "{\"status\":\"failed\"}");
        if (u.flags().contains("captcha")) {
            String sid = form.get("captcha_sid"), word = sid == null ? null : captchas.get(sid);
            if (word == null || !word.equalsIgnoreCase(form.getOrDefault("captcha_word", ""))) {
                String newSid = random(16, "0123456789abcdef");
                captchas.put(newSid, random(5, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"));
                return result(login, "{\"status\":\"failed\",\"captchaCode\":\"" + newSid + "\"}");
            }
            captchas.remove(sid);
        }
        if (u.flags().contains("otp")) {
            String code = otps.get(login), base = pw.length() > 6 ? pw.substring(0, pw.length() - 6) : "";
            if (!known(u, login, base) && !known(u, login, pw)) return result(login, "{\"status\":\"failed\"}");
            if (!known(u, login, base) || !pw.endsWith(code)) return result(login, "{\"status\":\"failed\",\"needOtp\":\"true\"}");
            newOtp(login);
        } else if (!known(u, login, pw)) {
            return result(login, "{\"status\":\"failed\"}");
        }
        String sessid = null;
        for (String c : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PORTAL_SESSID") && login.equals(sessions.get(kv[1]))) sessid = kv[1];
        }
        if (sessid == null) sessions.put(sessid = random(32, "0123456789abcdef"), login);
        ex.getResponseHeaders().add("Set-Cookie", "PORTAL_SESSID=" + sessid + "; Path=/");
        String extra = "";
        if (u.flags().contains("apppass")) {
            String ap = random(16, "abcdefghijklmnopqrstuvwxyz0123456789");
            appPasswords.computeIfAbsent(login, k -> new HashSet<>()).add(ap);
            extra = ",\"appPassword\":\"" + ap + "\"";
        }
        return result(login, "{\"status\":\"success\",\"sessid\":\"" + sessid + "\",\"push_notification_id\":\""
                + esc("push-" + login + "-" + port) + "\"" + extra + "}");
    }

    boolean known(User u, String login, String pw) {
        return u.password().equals(pw) || appPasswords.getOrDefault(login, Set.of()).contains(pw);
    }

    /** True when the sign-in stand-in issued pw to login for a portal at this stand-in's address. */
    boolean issued(String login, String pw) throws IOException {
        for (String line : Files.exists(ISSUED) ? Files.readAllLines(ISSUED) : List.<String>of()) {
            String[] f = line.split(" ");
            URI portal = URI.create(f[0]);
            if (f.length == 3 && f[1].equals(login) && f[2].equals(pw) && portal.getPort() == port
                    && Set.of("127.0.0.1", "localhost").contains(portal.getHost())) return true;
        }
        return false;
    }

    void newOtp(String login) {
        String code = String.format("%06d", RND.nextInt(1_000_000));
        otps.put(login, code);
        log("OTP for " + login + ": " + code);
    }

    String result(String login, String json) {
        log("checkout " + login + " -> " + json);
        return json;
    }

    static byte[] png(String word) throws IOException {
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(30, 30, 60));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(word, 20, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        for (String p : s == null ? new String[0] : s.split("&")) {
            String[] kv = p.split("=", 2);
            if (!kv[0].isEmpty()) m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
        return m;
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static String random(int n, String alphabet) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return b.toString();
    }

    static void log(String s) { System.out.println(s); }

    public static void main(String[] args) throws IOException {
        int port = 18080;
        boolean wrong = false;
        for (String a : args) {
            if (a.equals("--wrong-version")) wrong = true;
            else port = Integer.parseInt(a);
        }
        start(port, Path.of("stubs/portal-users.txt"), Path.of("stubs/portal"), wrong);
    }
}

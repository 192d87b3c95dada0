// Stand-in for the portal server behind https://portal.example/atm/ (the real one can't be had here):
// a small HTTPS server that keeps its own state in memory.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {

    /** One registered device. */
    public static final class Tanker {
        public volatile String msisdn, supplierCode, imei, tipoMissioni, alias, token;
        public final Map<String, String> missionStates = new ConcurrentHashMap<>();
        public final Map<String, Map<String, byte[]>> images = new ConcurrentHashMap<>();
    }

    public final Set<String> hashes = ConcurrentHashMap.newKeySet();
    public final Map<String, String> suppliers = new ConcurrentSkipListMap<>();
    public final Map<String, String> missions = new ConcurrentSkipListMap<>();
    public final Map<String, Tanker> tankers = new ConcurrentHashMap<>();

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"");

    private HttpsServer server;
    private ExecutorService executor;

    public PortalServer(Properties data) {
        addHashes(data.getProperty("hashes", ""));
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("supplier.")) suppliers.put(key.substring(9), data.getProperty(key).trim());
            else if (key.startsWith("mission.")) missions.put(key.substring(8), data.getProperty(key).trim());
        }
    }

    void addHashes(String list) {
        for (String h : list.split(",")) if (!h.isBlank()) hashes.add(h.trim());
    }

    public static Properties load(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    public String start(int port, File keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/atm/", this::handle);
        executor = Executors.newFixedThreadPool(16);
        server.setExecutor(executor);
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/atm/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/portal/portal.properties");
        PortalServer portal = new PortalServer(load(data));
        portal.addHashes(System.getProperty("portal.hashes", ""));
        File keyStore = new File(System.getProperty("portal.keystore", "target/portal.p12"));
        char[] password = System.getProperty("portal.storepass", "portal").toCharArray();
        System.out.println(portal.start(port, keyStore, password));
        Thread.currentThread().join();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String endpoint = ex.getRequestURI().getPath().substring("/atm/".length());
            String method = ex.getRequestMethod();
            if (endpoint.equals("Home")) {
                if (!method.equals("GET")) { send(ex, 405, "text/plain", "method not allowed"); return; }
                send(ex, 200, "text/html; charset=UTF-8", home(parseForm(ex.getRequestURI().getRawQuery())));
                return;
            }
            if (!Set.of("CRCValidation", "GetTipoMissioni", "GetTankerAuthCode", "RegIdRegistration",
                    "SaveAlias", "LogoutTanker", "Tracking", "SaveImageMission").contains(endpoint)) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            if (!method.equals("POST")) { send(ex, 405, "text/plain", "method not allowed"); return; }
            byte[] body = ex.getRequestBody().readAllBytes();
            String reply = endpoint.equals("SaveImageMission")
                    ? saveImages(ex.getRequestHeaders().getFirst("Content-Type"), body)
                    : post(endpoint, parseForm(new String(body, StandardCharsets.UTF_8)));
            send(ex, 200, "text/xml; charset=UTF-8", reply);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String post(String endpoint, Map<String, String> f) {
        Tanker t = tankers.get(f.getOrDefault("authCode", ""));
        switch (endpoint) {
            case "CRCValidation":
                return code(hashes.contains(f.getOrDefault("CRCCode", "")) ? 0 : 1);
            case "GetTipoMissioni": {
                String types = suppliers.get(f.getOrDefault("supplierCode", "").trim());
                return types == null ? code(2) : code(0) + "<tipoMissioni>" + xml(types) + "</tipoMissioni>";
            }
            case "GetTankerAuthCode": {
                String supplier = f.getOrDefault("supplierCode", "").trim();
                if (!suppliers.containsKey(supplier)) return code(2);
                Tanker n = new Tanker();
                n.msisdn = f.get("msisdn");
                n.supplierCode = supplier;
                n.imei = f.get("imei");
                n.tipoMissioni = f.get("tipoMissioni");
                n.alias = f.get("alias");
                byte[] b = new byte[8];
                String auth;
                do {
                    RANDOM.nextBytes(b);
                    auth = HexFormat.of().formatHex(b);
                } while (tankers.putIfAbsent(auth, n) != null);
                return code(0) + "<authCode>" + auth + "</authCode>";
            }
            case "RegIdRegistration":
                if (t == null) return code(1);
                t.token = f.get("regId");
                return code(0);
            case "SaveAlias":
                if (t == null) return code(1);
                t.alias = f.get("alias");
                return code(0);
            case "LogoutTanker":
                return code(tankers.remove(f.getOrDefault("authCode", "")) == null ? 1 : 0);
            case "Tracking":
                if (t == null || f.get("missionId") == null || f.get("newState") == null) return code(1);
                t.missionStates.put(f.get("missionId"), f.get("newState"));
                return code(0);
            default:
                throw new IllegalStateException(endpoint);
        }
    }

    /** Parses a multipart/form-data body on bytes; text fields must be authCode and missionId. */
    private String saveImages(String contentType, byte[] body) {
        Matcher m = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(contentType == null ? "" : contentType);
        if (!m.find()) return code(1);
        byte[] delim = ("\r\n--" + (m.group(1) != null ? m.group(1) : m.group(2))).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];            // leading CRLF so the first delimiter looks like the others
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;   // closing delimiter
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delim, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers), file = FILENAME.matcher(headers);
            if (file.find()) {
                String fn = file.group(1);
                fn = fn.substring(Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) + 1);
                files.put(fn, content);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        Tanker t = tankers.get(fields.getOrDefault("authCode", ""));
        String mission = fields.get("missionId");
        if (t == null || mission == null) return code(1);
        t.images.computeIfAbsent(mission, k -> new ConcurrentHashMap<>()).putAll(files);
        return code(0);
    }

    private String home(Map<String, String> q) {
        Tanker t = tankers.get(q.getOrDefault("authCode", ""));
        if (t == null)
            return page("Not registered", "<p>This authorisation code is not registered.</p>\n<code>1</code>");
        String alias = t.alias == null ? "" : t.alias;
        Map<String, String> list = missions;
        if (q.get("missionid") != null && !q.get("missionid").isEmpty())
            list = Map.of(q.get("missionid"), missions.getOrDefault(q.get("missionid"), ""));
        StringBuilder b = new StringBuilder();
        b.append("<p><input id=\"alias\" value=\"").append(html(alias)).append("\">")
         .append(" <button onclick=\"Android.saveAlias(document.getElementById('alias').value)\">Save alias</button>")
         .append(" <button onclick=\"Android.logout()\">Logout</button></p>\n<ul>\n");
        for (Map.Entry<String, String> e : list.entrySet()) {
            String id = e.getKey(), dossier = e.getValue();
            String state = t.missionStates.get(id);
            b.append("<li>Mission ").append(html(id)).append(" &ndash; dossier ").append(html(dossier))
             .append(state == null ? "" : " &ndash; state " + html(state))
             .append(" <button onclick=\"").append(html("Android.tracking('" + js(id) + "')")).append("\">Tracking</button>")
             .append(" <button onclick=\"")
             .append(html("Android.missionPhotos('" + js(dossier) + "', '" + js(id) + "', 5, false)"))
             .append("\">Photos</button></li>\n");
        }
        return page(alias, b.append("</ul>").toString());
    }

    // ---- helpers ----

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + html(title) + "</title></head>\n<body>\n<h1>"
                + html(title) + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String code(int n) {
        return "<code>" + n + "</code>";
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Escapes text and double-quoted attribute values (single quotes stay, so onclick code reads as written). */
    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String js(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }
}

// Replacement cloud services: one small HTTP server (JDK com.sun.net.httpserver + gson) that stands
// in for Dropbox, Google Drive, OneDrive, Box and Amazon Cloud Drive, so the app's Cloud/ providers
// can be run and tested here. It serves one folder on disk (DriveFolder) as the account's drive
// through each provider's endpoints as the app's classes call them; the paths of the five services
// do not overlap, so one address serves all of them. The sign-in pages are plain stand-ins: they
// redirect at once to the redirect address the app passed, with a token (Dropbox) or a code that the
// token endpoint accepts. Tokens are checked on every API call (401 without a valid one), and
// expireAccessTokens() makes the app go through its refresh path. Not part of the app.
//
// Command line (gson on the class path):
//   java -cp target/test-classes:<gson.jar> stubs.cloud.CloudServices [--port 8090] [--bind 127.0.0.1]
//        [--page-size N] [--verbose] DRIVE_FOLDER
// then set the app's CLOUD_HOST_OVERRIDE setting to the printed address. See README.md.
package stubs.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServices {

    /** One provider's endpoints. */
    interface Service {
        /**
         * Answers the request if its path belongs to this service.
         * @param path the raw (still percent-encoded) path
         * @return false when the path is not this service's
         */
        boolean handle(HttpExchange ex, String path) throws IOException;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final DriveFolder drive;
    private final List<Service> services = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private volatile int pageSize = 1000;
    private volatile boolean verbose;

    private CloudServices(InetSocketAddress address, File driveFolder) throws IOException {
        drive = new DriveFolder(driveFolder);
        services.add(new DropboxService(this));
        services.add(new GoogleDriveService(this));
        services.add(new OneDriveService(this));
        services.add(new BoxService(this));
        services.add(new AmazonDriveService(this));
        server = HttpServer.create(address, 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
    }

    /**
     * Starts the services on the address (port 0 picks a free port) serving the folder.
     */
    public static CloudServices start(InetSocketAddress address, File driveFolder) throws IOException {
        if (!driveFolder.isDirectory()) {
            throw new IOException("not a folder: " + driveFolder);
        }
        CloudServices services = new CloudServices(address, driveFolder);
        services.server.start();
        return services;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's CLOUD_HOST_OVERRIDE setting, e.g. "http://127.0.0.1:8090". */
    public String getAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** How many entries a listing page holds (all five services page their listings). */
    public void setPageSize(int pageSize) {
        this.pageSize = Math.max(1, pageSize);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Forgets every access token; refresh tokens stay good, so the app must refresh. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    DriveFolder drive() {
        return drive;
    }

    int pageSize() {
        return pageSize;
    }

    Gson gson() {
        return gson;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (verbose) {
                System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            for (Service service : services) {
                if (service.handle(ex, path)) {
                    return;
                }
            }
            error(ex, 404, "no such endpoint: " + path);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                error(ex, 500, String.valueOf(t));
            } catch (Throwable ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    //region Tokens

    private String newToken(String prefix) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return prefix + "-" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** An authorization code for the provider, good for one exchange. */
    String issueCode(String provider) {
        String code = newToken(provider + "code");
        codes.put(code, provider);
        return code;
    }

    /** A new access token for the provider. */
    String issueAccessToken(String provider) {
        String token = newToken(provider);
        accessTokens.put(token, provider);
        return token;
    }

    /**
     * The token endpoint's answer to a form: grant_type authorization_code (a code this server
     * issued for the provider, used once) or refresh_token (one issued for the provider; with
     * singleUseRefresh it is replaced by a new one, as Box does).
     */
    void tokenEndpoint(HttpExchange ex, String provider, boolean singleUseRefresh) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            error(ex, 405, "POST only");
            return;
        }
        Map<String, String> form = form(ex);
        String grant = form.get("grant_type");
        String refresh;
        if ("authorization_code".equals(grant)) {
            String code = form.get("code");
            if (code == null || !provider.equals(codes.remove(code))) {
                oauthError(ex, "invalid_grant", "unknown or used code");
                return;
            }
            refresh = newToken(provider + "refresh");
            refreshTokens.put(refresh, provider);
        } else if ("refresh_token".equals(grant)) {
            refresh = form.get("refresh_token");
            if (refresh == null || !provider.equals(refreshTokens.get(refresh))) {
                oauthError(ex, "invalid_grant", "unknown refresh token");
                return;
            }
            if (singleUseRefresh) {
                refreshTokens.remove(refresh);
                refresh = newToken(provider + "refresh");
                refreshTokens.put(refresh, provider);
            }
        } else {
            oauthError(ex, "unsupported_grant_type", String.valueOf(grant));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", issueAccessToken(provider));
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", 3600);
        json(ex, 200, answer);
    }

    private void oauthError(HttpExchange ex, String error, String description) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        json(ex, 400, answer);
    }

    /**
     * Whether the request carries a valid access token of the provider; if not, a 401 has been
     * sent.
     */
    boolean authorize(HttpExchange ex, String provider) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ")
                && provider.equals(accessTokens.get(header.substring("Bearer ".length()).trim()))) {
            return true;
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        error(ex, 401, "invalid or expired access token");
        return false;
    }

    /**
     * The stand-in sign-in page: redirects at once to the redirect_uri of the query with the
     * given parameters, in the query or (for an implicit grant) in the fragment.
     */
    void signIn(HttpExchange ex, Map<String, String> params, boolean inFragment) throws IOException {
        Map<String, String> query = query(ex);
        String redirect = query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            error(ex, 400, "redirect_uri missing");
            return;
        }
        if (query.get("state") != null) {
            params.put("state", query.get("state"));
        }
        StringBuilder location = new StringBuilder(redirect);
        location.append(inFragment ? "#" : (redirect.contains("?") ? "&" : "?"));
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                location.append('&');
            }
            first = false;
            location.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        redirect(ex, location.toString());
    }
    //endregion

    //region Request and answer helpers

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseForm(body(ex));
    }

    static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** "http://host:port" as the client addressed this server. */
    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    void json(HttpExchange ex, int status, Object answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        json(ex, status, answer);
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    static void sendFile(HttpExchange ex, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        if (file.length() == 0) {
            return;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }
    //endregion

    public static void main(String[] args) throws Exception {
        int port = 8090;
        String bind = "127.0.0.1";
        Integer pageSize = null;
        boolean verbose = false;
        File folder = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[++i]);
                    break;
                case "--bind":
                    bind = args[++i];
                    break;
                case "--page-size":
                    pageSize = Integer.parseInt(args[++i]);
                    break;
                case "--verbose":
                    verbose = true;
                    break;
                default:
                    folder = new File(args[i]);
            }
        }
        if (folder == null) {
            System.err.println("usage: CloudServices [--port N] [--bind ADDRESS] [--page-size N] [--verbose] DRIVE_FOLDER");
            System.exit(2);
        }
        CloudServices services = start(new InetSocketAddress(bind, port), folder);
        if (pageSize != null) {
            services.setPageSize(pageSize);
        }
        services.setVerbose(verbose);
        System.out.println("cloud services serving " + folder.getAbsolutePath() + " at " + services.getAddress());
        System.out.println("set the app's CLOUD_HOST_OVERRIDE setting to " + services.getAddress());
    }
}

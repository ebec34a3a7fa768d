// Stands in for the post-production web service that FenrelorHttpClient talks to: the token
// sign-in, the preset list, the production list and the upload of a production, plus the status
// and edit pages of a stored production. Sign-in accepts only the user it was started with; the
// presets come from stubs/presets.json; uploads are stored in a folder. Nothing is processed.
// Start: java -cp target/test-classes server.FenrelorServer <port> <user> <password> [storageDir]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FenrelorServer implements HttpHandler {

    // Relative to the working directory, the project folder.
    static final File PRESETS = new File("stubs/presets.json");
    static final Pattern PAGE = Pattern.compile("/engine/(status|upload/edit)/([0-9a-f-]+)/?");

    private final String user;
    private final String password;
    private final File dir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    FenrelorServer(String user, String password, File dir) {
        this.user = user;
        this.password = password;
        this.dir = dir;
    }

    public static HttpServer start(int port, String user, String password, File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new FenrelorServer(user, password, dir));
        // A pool, so that one request the client left unfinished does not hold up the later ones.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File dir = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("fenrelor-server").toFile();
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], dir);
        System.out.println("Serving http://127.0.0.1:" + server.getAddress().getPort() + " from " + dir);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // The whole body is read first: the client sends all of it before it reads an answer.
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Matcher page = PAGE.matcher(path);
            if (method.equals("POST") && path.equals("/oauth2/token/")) {
                token(ex, auth, multipart(ex, body));
            } else if (method.equals("GET") && page.matches()) {
                page(ex, page.group(1).equals("status"), page.group(2));
            } else if (!path.startsWith("/api/")) {
                error(ex, 404, 404, "Not found");
            } else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                // The shape on which the client asks for a new sign-in.
                error(ex, 401, 500, "Token invalid");
            } else if (method.equals("GET") && path.equals("/api/presets.json")) {
                send(ex, 200, "application/json", new String(Files.readAllBytes(PRESETS.toPath()), StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/api/productions.json")
                    && "uuids_only=1".equals(ex.getRequestURI().getQuery())) {
                StringBuilder json = new StringBuilder();
                for (File p : dir.listFiles(File::isDirectory)) {
                    json.append(json.length() == 0 ? "\"" : ", \"").append(p.getName()).append("\"");
                }
                send(ex, 200, "application/json", "{\"data\": [" + json + "]}");
            } else if (method.equals("POST") && path.equals("/api/simple/productions.json")) {
                upload(ex, multipart(ex, body));
            } else {
                error(ex, 404, 404, "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, 500, "Server error");
        }
    }

    private void token(HttpExchange ex, String auth, Map<String, Part> form) throws IOException {
        String client = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
        if (client.startsWith(field(form, "client_id") + ":") && "password".equals(field(form, "grant_type"))
                && user.equals(field(form, "username")) && password.equals(field(form, "password"))) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            send(ex, 200, "application/json", "{\"access_token\": \"" + token + "\", \"token_type\": \"Bearer\"}");
        } else {
            error(ex, 400, 400, "Invalid user name or password");
        }
    }

    private void upload(HttpExchange ex, Map<String, Part> form) throws IOException {
        Part file = form.get("input_file");
        String action = field(form, "action");
        if (file == null || file.fileName == null || new File(file.fileName).getName().isEmpty()
                || !("start".equals(action) || "save".equals(action))) {
            error(ex, 400, 400, "An input_file and an action start or save are needed");
            return;
        }
        String uuid = UUID.randomUUID().toString();
        File production = new File(dir, uuid);
        production.mkdirs();
        String fileName = new File(file.fileName).getName();
        Files.write(new File(production, fileName).toPath(), file.data);
        Properties fields = new Properties();
        fields.setProperty("input_file", fileName);
        for (Map.Entry<String, Part> e : form.entrySet()) {
            if (e.getValue().fileName == null) {
                fields.setProperty(e.getKey(), new String(e.getValue().data, StandardCharsets.UTF_8));
            }
        }
        try (OutputStream out = new FileOutputStream(new File(production, "production.properties"))) {
            fields.store(out, null);
        }
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        send(ex, 200, "application/json", "{\"data\": {\"uuid\": \"" + uuid
                + "\", \"status_page\": \"" + base + "/engine/status/" + uuid
                + "\", \"edit_page\": \"" + base + "/engine/upload/edit/" + uuid + "/\"}}");
    }

    private void page(HttpExchange ex, boolean status, String uuid) throws IOException {
        File production = new File(dir, uuid);
        File stored = new File(production, "production.properties");
        if (!stored.isFile()) {
            error(ex, 404, 404, "No such production");
            return;
        }
        Properties fields = new Properties();
        try (InputStream in = new FileInputStream(stored)) {
            fields.load(in);
        }
        String title = html(fields.getProperty("title", ""));
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + (status ? "Status page" : "Edit page")
                + "</p><p>State: " + ("start".equals(fields.getProperty("action")) ? "done" : "saved") + "</p>");
        File file = new File(production, fields.getProperty("input_file"));
        s.append("<p>File: " + html(file.getName()) + " (" + file.length() + " bytes)</p><table>");
        for (String key : new TreeSet<>(fields.stringPropertyNames())) {
            if (!key.equals("chapters")) {
                s.append("<tr><td>" + html(key) + "</td><td>" + html(fields.getProperty(key)) + "</td></tr>");
            }
        }
        s.append("</table><h2>Chapters</h2><pre>" + html(fields.getProperty("chapters", "")) + "</pre></body></html>");
        send(ex, 200, "text/html", s.toString());
    }

    static class Part {
        String fileName;
        byte[] data;
    }

    // Parts of a multipart/form-data body by name; fileName is set for file parts only.
    private static Map<String, Part> multipart(HttpExchange ex, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        // A line end in front of the body lets the first delimiter match like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the delimiter ends the body.
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                Part part = new Part();
                part.fileName = fileName.find() ? fileName.group(1) : null;
                part.data = Arrays.copyOfRange(data, headersEnd + 4, next);
                parts.put(name.group(1), part);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String field(Map<String, Part> form, String name) {
        Part part = form.get(name);
        return part == null ? null : new String(part.data, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int httpCode, int statusCode, String message) throws IOException {
        send(ex, httpCode, "application/json", "{\"status_code\": " + statusCode + ", \"error_message\": \"" + message + "\"}");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stands in for the app's backend (the res-tful API on its admin/api/appadmin/dashboard hosts): sign-in,
// pulls, dealer profile, preferences, CRM messages and uploads, worked out from server/seed.json, with the
// state kept in memory, and the image and video files it hands out served under /files/.
package com.dormetia.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final String[] AREAS = {"outside", "trunk", "engine", "inside", "tire", "dashboard", "transmission", "compartment", "odometer"};
    private static final String[] DEALER = {"id", "name", "sms_signature", "email_subject", "static_images_count", "crm_email_cc"};

    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject seed;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> uploadedFiles = new ConcurrentHashMap<>();
    private final List<JSONObject> crmMessages = new CopyOnWriteArrayList<>();
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private int lastId = 1000;

    private StubServer() throws IOException, JSONException {
        seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Stub server did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The user's stored profile as GET /res-tful/dealer answers it, plus its default_intro_url. */
    public synchronized JSONObject profile(String username) throws JSONException {
        JSONObject user = find("users", "username", username);
        return user == null ? null : profileOf(user).put("default_intro_url", url(user.opt("default_intro")));
    }

    /** From now on answers a call, e.g. "GET /res-tful/dealer", with this body instead. */
    public void answer(String call, JSONObject body) {
        answers.put(call, body);
    }

    /** Each stored message: crm_id, dealer_id, type, to, subject, body, crm (its name), user. */
    public List<JSONObject> crmMessages() {
        return new ArrayList<>(crmMessages);
    }

    /** Each stored upload: path, user, id, metadata (PayloadMetaData), files (archive file names), data (the answer). */
    public List<JSONObject> uploads() {
        return new ArrayList<>(uploads);
    }

    private void serve(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String path = ex.getRequestURI().getPath();
            byte[] body = in.readAllBytes();
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                byte[] file = name.contains("/") || name.startsWith(".") ? null
                        : uploadedFiles.containsKey(name) ? uploadedFiles.get(name) : resource("files/" + name);
                String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                        : name.matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
                send(ex, file == null ? 404 : 200, file == null ? "text/plain" : type, file == null ? "Not found".getBytes() : file);
                return;
            }
            JSONObject out;
            try {
                out = route(ex, path, body);
            } catch (Exception e) {
                out = new JSONObject().put("status", "ERROR").put("message", "Bad request: " + e);
            }
            if (out == null) {
                send(ex, 404, "application/json", "{\"status\":\"ERROR\",\"message\":\"Not found\"}".getBytes());
            } else {
                send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes());
        }
    }

    private synchronized JSONObject route(HttpExchange ex, String path, byte[] body) throws Exception {
        String call = ex.getRequestMethod() + " " + path, type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject req = type.startsWith("application/json") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
        if (answers.containsKey(call)) {
            return answers.get(call);
        }
        if (call.equals("POST /res-tful/aovoauth")) {
            return login(req);
        }
        if (!Arrays.asList("POST /res-tful/pulls", "GET /res-tful/dealer", "PUT /res-tful/dealer", "POST /res-tful/dealer",
                "GET /res-tful/user-system-preferences", "POST /res-tful/crm", "POST /res-tful/android-cma-video-v2",
                "POST /res-tful/android-repair-video").contains(call)) {
            return null;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JSONObject user = auth != null && auth.startsWith("Value ") ? tokens.get(auth.substring(6)) : null;
        if (user == null) {
            return fail("get_stock".equals(req.optString("info")) ? "result" : "status", "Not authorized: please sign in again");
        }
        switch (call) {
            case "POST /res-tful/pulls":
                return pulls(user, req);
            case "GET /res-tful/dealer":
                return profileOf(user).put("status", "success");
            case "PUT /res-tful/dealer":
                copy(req.getJSONObject("user"), user.getJSONObject("profile"), "dealer_name", "email", "job_title", "phone_number", "email_subject");
                copy(req.getJSONObject("user"), user, "password");
                copy(req.getJSONObject("template"), user.getJSONObject("template"), "contact_text", "contact_name", "contact_mail", "contact_phone", "url_site");
                return new JSONObject().put("status", "success").put("message", "Profile updated");
            case "GET /res-tful/user-system-preferences":
                JSONArray themes = new JSONArray();
                boolean skipDisabled = String.valueOf(ex.getRequestURI().getQuery()).contains("skip_disabled=1");
                for (JSONObject theme : list(user.getJSONArray("themes"))) {
                    if (!skipDisabled || !theme.optBoolean("disabled")) {
                        themes.put(theme);
                    }
                }
                return new JSONObject().put("status", "success").put("data", new JSONObject().put("themes_list", themes));
            case "POST /res-tful/crm":
                JSONObject crm = find("crms", "id", req.optInt("crm_id"));
                if (crm == null || crm.getInt("dealer_id") != req.optInt("dealer_id") || dealerOf(user, crm.getInt("dealer_id")) == null) {
                    return fail("status", "Unknown CRM " + req.optInt("crm_id") + " for dealer " + req.optInt("dealer_id"));
                }
                crmMessages.add(copy(req, new JSONObject(), "crm_id", "dealer_id", "type", "to", "subject", "body")
                        .put("crm", crm.getString("name")).put("user", user.getString("username")));
                return new JSONObject().put("status", "success").put("message", "Message sent to " + crm.getString("name"));
            default:
                return upload(user, path, multipart(body, type));
        }
    }

    private JSONObject login(JSONObject req) throws JSONException {
        JSONObject user = find("users", "username", req.optString("UserID"));
        if (user == null || !user.getString("password").equals(req.optString("Password"))) {
            return fail("status", "Wrong user name or password").put("response", "ERROR");
        }
        boolean access = user.getBoolean("has_app_access");
        String token = access ? UUID.randomUUID().toString() : "";
        if (access) {
            tokens.put(token, user);
        }
        JSONObject profile = user.getJSONObject("profile"), dealer = find("dealers", "id", user.getInt("dealer_id"));
        JSONObject out = copy(user, new JSONObject(), "twilio_number", "apps_access", "has_app_access", "has_html_email",
                "has_text_message", "has_zipwhip", "has_view_360", "has_crm_first_contact", "email_accounts", "message")
                .put("response", "SUCCESS").put("userID", user.getInt("id"))
                .put("dealer_signature", profile.opt("signature")).put("dealer_name", profile.opt("dealer_name"))
                .put("phone_number", profile.opt("phone_number")).put("dealer_mail_subject", profile.opt("email_subject"))
                .put("default_intro_url", url(user.opt("default_intro")))
                .put("device_is_registered", !devices.add(user.getString("username") + "/" + req.optString("DeviceID")));
        JSONArray dealers = new JSONArray();
        for (JSONObject d : list(seed.getJSONArray("dealers"))) {
            if (dealerOf(user, d.getInt("id")) != null) {
                dealers.put(copy(d, new JSONObject(), DEALER));
            }
        }
        JSONObject view360 = new JSONObject();
        for (String area : AREAS) {
            view360.put(area, new JSONArray());
        }
        for (JSONObject item : list(seed.getJSONArray("view360"))) {
            view360.getJSONArray(item.getString("area")).put(copy(item, new JSONObject(), "silhouette_id", "sequence", "description")
                    .put("url", url(item.get("file"))));
        }
        return out.put("dealers", dealers).put("data", new JSONObject().put("token", token).put("view360", view360)
                .put("dealership", copy(dealer, new JSONObject(), "id", "name", "sms_signature", "email_subject"))
                .put("logo", dealer.isNull("logo") ? null : url(dealer.get("logo"))));
    }

    private JSONObject pulls(JSONObject user, JSONObject req) throws JSONException {
        String info = req.optString("info");
        JSONArray out = new JSONArray();
        switch (info) {
            case "GET_TUTORIALS":
                for (JSONObject t : list(seed.getJSONArray("tutorials"))) {
                    out.put(copy(t, new JSONObject(), "id", "title").put("url", url(t.get("file"))));
                }
                return new JSONObject().put("status", "SUCCESS").put("tutorials", out);
            case "GET_FEED_IMAGES":
                JSONObject stock = find("stock", "stock_id", req.optInt("stock_id"));
                if (stock == null || dealerOf(user, stock.getInt("dealer_id")) == null) {
                    return fail("status", "Unknown stock item " + req.opt("stock_id"));
                }
                for (int i = 0; i < stock.getJSONArray("feed").length(); i++) {
                    out.put(new JSONObject().put("url", url(stock.getJSONArray("feed").get(i))));
                }
                return new JSONObject().put("status", "SUCCESS").put("data", out);
        }
        boolean stockCall = info.equals("get_stock");
        int dealerId = req.optInt(stockCall ? "dealerID" : "dealership_id");
        if (!Arrays.asList("SILHOUETTES", "get_stock", "GET_CRM").contains(info)) {
            return fail("status", "Unknown info " + info);
        } else if (dealerOf(user, dealerId) == null) {
            return fail(stockCall ? "result" : "status", "Unknown dealer " + dealerId);
        }
        String table = info.equals("SILHOUETTES") ? "silhouettes" : stockCall ? "stock" : "crms";
        for (JSONObject o : list(seed.getJSONArray(table))) {
            if (o.getInt("dealer_id") != dealerId) {
                continue;
            } else if (info.equals("SILHOUETTES")) {
                out.put(copy(o, new JSONObject(), "id", "silhouette_id", "position").put("url", url(o.get("file"))));
            } else if (stockCall) {
                out.put(copy(o, new JSONObject(), "stock_id", "stock_number", "make", "model", "year", "vin", "trim", "color", "mileage", "is_new")
                        .put("video", o.has("video") ? new JSONObject().put("url", url(o.get("video"))) : null));
            } else {
                out.put(copy(o, new JSONObject(), "id", "name", "email"));
            }
        }
        return stockCall ? new JSONObject().put("result", "SUCCESS").put("stockItems", out)
                : new JSONObject().put("status", info.equals("GET_CRM") ? "success" : "SUCCESS").put(table.equals("crms") ? "data" : table, out);
    }

    /** Stores the uploaded tar.bz2's files and answers the urls of the ones its PayloadMetaData names. */
    private JSONObject upload(JSONObject user, String path, Map<String, String> parts) throws Exception {
        JSONObject meta = new JSONObject(parts.get("PayloadMetaData"));
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new BZip2CompressorInputStream(
                new ByteArrayInputStream(parts.get("payload-data").getBytes(StandardCharsets.ISO_8859_1))))) {
            for (TarArchiveEntry e = tar.getNextEntry(); e != null; e = tar.getNextEntry()) {
                if (e.isFile()) {
                    files.put(new File(e.getName()).getName(), tar.readAllBytes());
                }
            }
        }
        int id = ++lastId;
        Map<String, String> urls = new HashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            urls.put(f.getKey(), "u" + id + "_" + f.getKey().replaceAll("[^\\w.-]", "_"));
        }
        JSONObject data = new JSONObject();
        if (path.equals("/res-tful/dealer")) {
            String picture = meta.optString("picture-file", null), video = meta.optString("video-file", null);
            String file = urls.get(picture != null ? picture : video);
            if (file == null) {
                return fail("status", "The archive holds no " + (picture != null ? picture : video));
            } else if (picture != null) {
                user.getJSONObject("template").put("contact_photo", file);
            } else if (meta.optBoolean("is_default_video")) {
                user.put("default_intro", file);
            }
            data.put("url", url(file));
        } else {
            String video = urls.get(meta.optString("video-file"));
            JSONArray images = new JSONArray(), records = meta.optJSONArray("imageRecords");
            for (int i = 0; records != null && i < records.length(); i++) {
                String image = records.getJSONObject(i).getString("pathToImage");
                if (!image.matches("https?://.*") && !urls.containsKey(image)) {
                    return fail("status", "The archive holds no " + image);
                }
                images.put(new JSONObject().put("url", urls.containsKey(image) ? url(urls.get(image)) : image));
            }
            if (video == null) {
                return fail("status", "The archive holds no video " + meta.optString("video-file"));
            }
            data.put("video", new JSONObject().put("url", url(video))).put("images", images);
            if (path.endsWith("cma-video-v2")) {
                data.put("stock_id", meta.optInt("stockID") > 0 ? meta.optInt("stockID") : id);
            } else {
                data.put("repair_id", id);
            }
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            uploadedFiles.put(urls.get(f.getKey()), f.getValue());
        }
        uploads.add(new JSONObject().put("path", path).put("user", user.getString("username")).put("id", id)
                .put("metadata", meta).put("files", new JSONArray(files.keySet())).put("data", data));
        return path.equals("/res-tful/dealer") ? copy(data, new JSONObject(), "url").put("status", "success")
                : new JSONObject().put("status", "success").put("data", data);
    }

    /** Parts of a multipart/form-data body by name; the text is kept byte for byte (ISO-8859-1) except for text parts with a charset. */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> parts = new HashMap<>();
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\""), charset = Pattern.compile("charset=([\\w-]+)");
        for (int at = all.indexOf(delimiter), next; at >= 0 && !all.startsWith("--", at + delimiter.length()); at = next) {
            int head = all.indexOf("\r\n\r\n", at + delimiter.length());
            next = all.indexOf(delimiter, head + 4);
            if (head < 0 || next < 0) {
                break;
            }
            String headers = all.substring(at + delimiter.length(), head), content = all.substring(head + 4, next);
            Matcher n = name.matcher(headers), c = charset.matcher(headers);
            if (n.find()) {
                parts.put(n.group(1), headers.contains("filename=") ? content
                        : new String(content.getBytes(StandardCharsets.ISO_8859_1), c.find() ? Charset.forName(c.group(1)) : StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private JSONObject profileOf(JSONObject user) throws JSONException {
        JSONObject template = new JSONObject(user.getJSONObject("template").toString());
        return new JSONObject().put("user", new JSONObject(user.getJSONObject("profile").toString()))
                .put("template", template.put("contact_photo", url(template.opt("contact_photo"))));
    }

    private JSONObject dealerOf(JSONObject user, int dealerId) throws JSONException {
        for (int i = 0; i < user.getJSONArray("dealers").length(); i++) {
            if (user.getJSONArray("dealers").getInt(i) == dealerId) {
                return find("dealers", "id", dealerId);
            }
        }
        return null;
    }

    private JSONObject find(String table, String key, Object value) throws JSONException {
        for (JSONObject o : list(seed.getJSONArray(table))) {
            if (String.valueOf(value).equals(String.valueOf(o.opt(key)))) {
                return o;
            }
        }
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    /** Copies the keys the source has (JSON nulls included) into target. */
    private static JSONObject copy(JSONObject source, JSONObject target, String... keys) throws JSONException {
        for (String key : keys) {
            if (source.has(key)) {
                target.put(key, source.get(key));
            }
        }
        return target;
    }

    private Object url(Object file) {
        return file == null || JSONObject.NULL.equals(file) ? JSONObject.NULL : baseUrl() + "/files/" + file;
    }

    private static JSONObject fail(String key, String message) throws JSONException {
        return new JSONObject().put(key, "ERROR").put("message", message);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/server/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

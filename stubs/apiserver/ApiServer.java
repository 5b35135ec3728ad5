package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small working replacement of the app's API server, which can't be had here. It serves on
 * 127.0.0.1 at the port it is given (0: a free one) and computes every answer from its data files
 * (users.json, signs.json, settings.json beside it) and the request: async-horoscopes, change-sign
 * and resolutions, and trackVisit, track-deep-link and metrics; every request is recorded in
 * requests.
 */
public class ApiServer implements HttpHandler {
    public final JSONObject settings;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final JSONObject signs;
    private final Map<String, JSONObject> usersByToken = new HashMap<String, JSONObject>();
    private final Map<String, JSONObject> usersByUid = new HashMap<String, JSONObject>();
    private final JSONObject resolutions = new JSONObject();
    private final HttpServer server;

    public ApiServer(int port) throws IOException, JSONException {
        settings = new JSONObject(read("settings.json"));
        signs = new JSONObject(read("signs.json"));
        JSONArray users = new JSONArray(read("users.json"));
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            usersByToken.put(user.getString("token"), user);
            usersByUid.put(user.getString("uid"), user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL the app's API setting points at. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(String name) throws IOException {
        return new String(readAll(ApiServer.class.getResourceAsStream(name)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (form != null && form.length() > 0) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return result;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(query);
        params.putAll(parseForm(body));
        requests.add(path + " " + params);
        String answer;
        int status = 200;
        try {
            JSONObject user = usersByToken.get(params.get("access_token"));
            if (path.equals("async-horoscopes")) {
                answer = horoscopes(user).toString();
            } else if (path.equals("change-sign")) {
                answer = changeSign(user, params.get("sign")).toString();
            } else if (path.equals("resolutions")) {
                answer = resolutions(user, params).toString();
            } else if (path.equals("trackVisit") || path.equals("track-deep-link") || path.equals("metrics")) {
                answer = "{}";
            } else {
                status = 404;
                answer = "{\"error\":\"404\",\"name\":\"NotFound\"}";
            }
        } catch (JSONException e) {
            status = 500;
            answer = "{\"error\":\"500\",\"name\":\"ServerError\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static JSONObject invalidToken() throws JSONException {
        return new JSONObject().put("error", "1").put("name", "InvalidAccessToken");
    }

    private JSONObject horoscopes(JSONObject user) throws JSONException {
        if (settings.getBoolean("maintenance")) {
            return new JSONObject().put("maintenance", "1");
        }
        if (user == null) {
            return invalidToken();
        }
        JSONObject result = new JSONObject();
        LocalDate today = LocalDate.now();
        for (int offset = -settings.getInt("days_behind"); offset <= settings.getInt("days_ahead"); offset++) {
            LocalDate date = today.plusDays(offset);
            result.put(date.toString(), day(user, date));
        }
        return result;
    }

    private JSONObject day(JSONObject user, LocalDate date) throws JSONException {
        JSONArray signList = signs.getJSONArray("signs");
        JSONArray readings = new JSONArray();
        JSONArray compatibilities = new JSONArray();
        for (int i = 0; i < signList.length(); i++) {
            readings.put(reading(user, signList.getJSONObject(i), date));
            compatibilities.put(compatibility(signList, i));
        }
        Random random = new Random((user.getString("uid") + date).hashCode());
        JSONObject num = new JSONObject().put("num1", random.nextInt(10)).put("num2", random.nextInt(10))
                .put("num3", random.nextInt(10));
        JSONArray cards = signs.getJSONArray("tarot");
        JSONObject tarot = cards.getJSONObject((int) Math.floorMod(date.toEpochDay(), (long) cards.length()));
        return new JSONObject().put("user", publicUser(user)).put("signs", readings)
                .put("compatibilities", compatibilities).put("num", num).put("tarot", tarot)
                .put("stuff", settings.getJSONObject("stuff")).put("offers", settings.getJSONArray("offers"));
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : new String[]{"uid", "first_name", "gender", "birthday", "sign"}) {
            result.put(key, user.getString(key));
        }
        return result;
    }

    private JSONObject reading(JSONObject user, JSONObject sign, LocalDate date) throws JSONException {
        String name = sign.getString("name");
        JSONArray texts = sign.getJSONArray("texts");
        String text = texts.getString((int) Math.floorMod(date.toEpochDay(), (long) texts.length()));
        JSONArray friends = new JSONArray();
        JSONArray uids = user.getJSONArray("friends");
        for (int i = 0; i < uids.length(); i++) {
            JSONObject friend = usersByUid.get(uids.getString(i));
            if (friend != null && friend.getString("sign").equals(name)) {
                friends.put(new JSONObject().put("uid", friend.getString("uid"))
                        .put("first_name", friend.getString("first_name")));
            }
        }
        String title = sign.getString("title");
        return new JSONObject().put("name", name).put("title", title).put("text", text)
                .put("feed", feed(title + " horoscope for " + date, text, name, "/" + name))
                .put("actions", actions("horoscope", "/" + name)).put("friends", friends);
    }

    /** The most and least compatible signs are those with the highest and lowest rating sum. */
    private JSONObject compatibility(JSONArray signList, int index) throws JSONException {
        JSONObject sign = signList.getJSONObject(index);
        JSONObject most = null;
        JSONObject least = null;
        int mostSum = -1;
        int leastSum = Integer.MAX_VALUE;
        for (int k = 1; k < signList.length(); k++) {
            JSONObject other = signList.getJSONObject((index + k) % signList.length());
            JSONArray aspect = signs.getJSONArray("aspects").getJSONArray(Math.min(k, signList.length() - k) - 1);
            int sum = aspect.getInt(0) + aspect.getInt(1) + aspect.getInt(2);
            String title = sign.getString("title") + " and " + other.getString("title");
            JSONObject rating = new JSONObject().put("sign", other.getString("name"))
                    .put("friendship", String.valueOf(aspect.getInt(0))).put("love", String.valueOf(aspect.getInt(1)))
                    .put("work", String.valueOf(aspect.getInt(2)))
                    .put("feed", feed(title, title + ": love " + aspect.getInt(1) + "%", sign.getString("name"),
                            "/compatibility/" + sign.getString("name") + "-" + other.getString("name")));
            if (sum > mostSum) {
                mostSum = sum;
                most = rating;
            }
            if (sum < leastSum) {
                leastSum = sum;
                least = rating;
            }
        }
        return new JSONObject().put("sign", sign.getString("name")).put("most", most).put("least", least)
                .put("actions", actions("compatibility", "/compatibility/" + sign.getString("name")));
    }

    private JSONObject feed(String caption, String description, String picture, String path) throws JSONException {
        String site = settings.getString("site");
        return new JSONObject().put("caption", caption).put("description", description)
                .put("picture", site + "/img/" + picture + ".png").put("name", caption).put("link", site + path);
    }

    private JSONArray actions(String type, String path) throws JSONException {
        return new JSONArray().put(new JSONObject().put("endpoint", "me/" + settings.getString("fb_namespace") + ":read")
                .put("type", type).put("url", settings.getString("site") + path));
    }

    private JSONObject changeSign(JSONObject user, String sign) throws JSONException {
        if (user == null) {
            return invalidToken();
        }
        user.put("sign", sign);
        return new JSONObject().put("sign", sign);
    }

    private JSONObject resolutions(JSONObject user, Map<String, String> params) throws JSONException {
        if (user != null && "postResolution".equals(params.get("do"))) {
            String thread = params.get("thread");
            if (!resolutions.has(thread)) {
                resolutions.put(thread, new JSONArray());
            }
            resolutions.getJSONArray(thread).put(new JSONObject().put("name", user.getString("first_name"))
                    .put("text", params.get("resolution"))
                    .put("pic", "//graph.facebook.com/" + user.getString("uid") + "/picture?type=square"));
        }
        return new JSONObject().put("resolutions", resolutions);
    }
}

/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on loopback (JDK
 * HttpServer and Gson). Its data comes from seed.json beside this file and is kept in memory; the
 * requests filter and page it. Every request must carry a seed user's uid, the app's auth and the
 * token the app computes (SHA-256 of auth, signature and password), or it is answered as failed.
 * Tests and the start runner start it in-process on a free port.
 */
package com.miviria.ionsport.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miviria.ionsport.datas.UserProfile;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each request under /artapp/ goes through handle. The path after the prefix names the api and is
 * counted, and the url-encoded body becomes a form map. The uid, auth and token are then checked
 * against the seed. answer picks the reply by api name and passes order apis to orderAnswer once
 * findOrder has matched the order to the user. Replies go out with HTTP 200 whether their result
 * is ok with data or fail with a message. Uploads, ratings, state logs, comments, messages, shoe
 * distances and order changes all edit in-memory JSON, so later requests in the same run see them.
 */
public class MwServerStub {
    private final HttpServer server;
    private final JsonObject data;
    private final List<String> requests = new ArrayList<>();
    private final JsonArray records = new JsonArray();
    private final JsonArray stateLogs = new JsonArray();

    private MwServerStub() throws IOException {
        try (InputStream in = MwServerStub.class.getResourceAsStream("/seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/artapp/", this::handle);
        server.start();
    }

    public static MwServerStub start() throws IOException {
        return new MwServerStub();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/artapp/";
    }

    /** How many requests reached api. */
    public synchronized int requests(String api) {
        int n = 0;
        for (String r : requests) {
            if (r.equals(api)) n++;
        }
        return n;
    }

    /** The sign-in stand-in: points the app at this server and stores the first seed user. */
    public void signIn(MwPref pref) {
        signIn(pref, data.getAsJsonArray("users").get(0).getAsJsonObject().get("uid").getAsLong());
    }

    public void signIn(MwPref pref, long uid) {
        JsonObject user = findUser(String.valueOf(uid));
        pref.setServerUrl(getUrl());
        UserProfile profile = new UserProfile();
        profile.weight = user.get("weight").getAsDouble();
        pref.tempUserProfile(profile);
        pref.setUserDistanceUnit(user.get("distance_unit").getAsInt());
        pref.setUid(user.get("uid").getAsString());
        pref.setSignature(user.get("signature").getAsString());
        pref.setPassword(user.get("password").getAsString());
    }

    private JsonObject findUser(String uid) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) return e.getAsJsonObject();
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/artapp/".length());
        synchronized (this) {
            requests.add(api);
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject answer;
        JsonObject user = findUser(String.valueOf(form.get("uid")));
        if (user == null || !data.get("auth").getAsString().equals(form.get("auth"))
                || !token(user).equals(form.get("token"))) {
            answer = fail("token mismatch");
        } else {
            answer = answer(api, user, form);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(String api, JsonObject user, Map<String, String> form) {
        switch (api) {
            case "get_my_coupons.php":
                return ok(user.get("coupons"));
            case "get_user_races.php": {
                JsonObject who = form.containsKey("user_id") ? findUser(form.get("user_id")) : user;
                return who == null ? fail("no such user") : ok(who.get("races"));
            }
            case "search_friend.php": {
                String keyword = form.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
                if (keyword.isEmpty()) return fail("no keyword");
                int offset = Integer.parseInt(form.getOrDefault("offset", "0"));
                int pageSize = data.get("pageSize").getAsInt();
                JsonArray page = new JsonArray();
                int matched = 0;
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject other = e.getAsJsonObject();
                    if (other == user || !other.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword)) continue;
                    if (matched++ >= offset && page.size() < pageSize) {
                        JsonObject friend = new JsonObject();
                        friend.add("uid", other.get("uid"));
                        friend.add("name", other.get("name"));
                        friend.add("city", other.get("city"));
                        page.add(friend);
                    }
                }
                return ok(page);
            }
            case "get_challenges.php":
                return ok(challenges(user));
            case "get_challenge_users.php": {
                JsonObject challenge = findChallenge(form.get("challenge_id"));
                return challenge == null ? fail("no such challenge") : ok(challengers(challenge));
            }
            case "get_slide_banners.php":
                return ok(data.getAsJsonObject("mall").get("slide_banners"));
            case "get_mall_groups.php":
                return ok(mallGroups());
            case "get_mall_products.php":
                return ok(mallProducts(form.get("group_id"), form.get("keyword")));
            case "get_wall_records.php":
                return ok(wallRecords(user, form.get("type")));
            case "post_wall_comment.php": {
                JsonObject record = null;
                for (JsonElement e : data.getAsJsonArray("wall_records")) {
                    if (e.getAsJsonObject().get("id").getAsString().equals(form.get("record_id"))) record = e.getAsJsonObject();
                }
                String text = form.getOrDefault("text", "").trim();
                if (record == null || text.isEmpty()) return fail("nothing to post");
                JsonObject comment = new JsonObject();
                comment.add("from", user.get("name"));
                comment.addProperty("text", text);
                if (form.containsKey("photo")) {
                    comment.addProperty("photo", form.get("photo_name"));
                    comment.addProperty("photo_size", Base64.getDecoder().decode(form.get("photo")).length);
                }
                record.getAsJsonArray("comments").add(comment);
                return ok(record);
            }
            case "get_weather.php": {
                double lat = Double.parseDouble(form.get("lat")), lng = Double.parseDouble(form.get("lng"));
                JsonObject nearest = null;
                double best = Double.MAX_VALUE;
                for (JsonElement e : data.getAsJsonArray("weather_stations")) {
                    JsonObject station = e.getAsJsonObject();
                    double d = Math.hypot(station.get("lat").getAsDouble() - lat, station.get("lng").getAsDouble() - lng);
                    if (d < best) {
                        best = d;
                        nearest = station;
                    }
                }
                return ok(nearest);
            }
            case "get_shoes.php":
                return ok(shoes(user));
            case "upload_record.php":
                return ok(uploadRecord(user, form));
            case "rate_record.php": {
                for (JsonElement e : records) {
                    JsonObject r = e.getAsJsonObject();
                    if (r.get("record_id").getAsString().equals(form.get("record_id")) && r.get("uid").equals(user.get("uid"))) {
                        r.addProperty("rating", Integer.parseInt(form.get("rating")));
                        return ok(r);
                    }
                }
                return fail("no such record");
            }
            case "change_state_rec_log.php": {
                JsonObject log = new JsonObject();
                log.add("uid", user.get("uid"));
                log.addProperty("ck_time_stamp", Long.parseLong(form.get("ck_time_stamp")));
                log.addProperty("state", Integer.parseInt(form.get("state")));
                stateLogs.add(log);
                return ok(log);
            }
            case "get_mall_orders.php": {
                JsonArray orders = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("orders")) {
                    if (e.getAsJsonObject().get("uid").equals(user.get("uid"))) orders.add(e);
                }
                return ok(orders);
            }
        }
        JsonObject order = findOrder(user, form.get("order_id"));
        if (api.endsWith("_mall_order.php") || api.endsWith("_mall_order_info.php") || api.endsWith("messages.php")
                || api.equals("send_message.php")) {
            if (order == null) return fail("no such order");
            return orderAnswer(api, user, order, form);
        }
        return fail("unknown api " + api);
    }

    private JsonObject findChallenge(String id) {
        for (JsonElement e : data.getAsJsonArray("challenges")) {
            if (e.getAsJsonObject().get("challenge_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The challenges by their time against now (seed times are days from now), with the user's values. */
    private JsonObject challenges(JsonObject user) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject sections = new JsonObject();
        for (String key : new String[]{"challenge_now", "challenge_future", "challenge_past"}) sections.add(key, new JsonArray());
        for (JsonElement e : data.getAsJsonArray("challenges")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject info = new JsonObject();
            for (String key : new String[]{"challenge_id", "challenge_name", "challenge_type", "challenge_goal", "descrtption"}) {
                info.add(key, c.get(key));
            }
            long start = now + c.get("start_days").getAsLong() * 86400, end = now + c.get("end_days").getAsLong() * 86400;
            info.addProperty("start_time", start);
            info.addProperty("end_time", end);
            double goal = c.get("challenge_goal").getAsDouble(), value = 0;
            for (JsonElement p : c.getAsJsonArray("participants")) {
                if (p.getAsJsonObject().get("user_id").equals(user.get("uid"))) value = p.getAsJsonObject().get("current_value").getAsDouble();
            }
            info.addProperty("current_value", value);
            info.addProperty("current_value_percent", Math.min(100, value * 100 / goal));
            info.addProperty("remain_value", Math.max(0, goal - value));
            info.addProperty("total_people", c.getAsJsonArray("participants").size());
            sections.getAsJsonArray(start > now ? "challenge_future" : end <= now ? "challenge_past" : "challenge_now").add(info);
        }
        return sections;
    }

    /** The top three by value, then who reached the goal and who has not, each by value. */
    private JsonObject challengers(JsonObject challenge) {
        List<JsonObject> all = new ArrayList<>();
        double goal = challenge.get("challenge_goal").getAsDouble();
        for (JsonElement e : challenge.getAsJsonArray("participants")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonObject user = findUser(p.get("user_id").getAsString());
            p.add("user_name", user.get("name"));
            p.addProperty("remain_value", Math.max(0, goal - p.get("current_value").getAsDouble()));
            all.add(p);
        }
        all.sort((a, b) -> Double.compare(b.get("current_value").getAsDouble(), a.get("current_value").getAsDouble()));
        JsonObject sections = new JsonObject();
        JsonArray rank = new JsonArray(), finished = new JsonArray(), notFinished = new JsonArray();
        for (JsonObject p : all) {
            if (rank.size() < 3) rank.add(p);
            (p.get("current_value").getAsDouble() >= goal ? finished : notFinished).add(p);
        }
        sections.add("group_rank", rank);
        sections.add("challenge_finished", finished);
        sections.add("challenge_not_finish", notFinished);
        return sections;
    }

    /** The banner row and each group with the first products it shows. */
    private JsonObject mallGroups() {
        JsonObject mall = data.getAsJsonObject("mall");
        JsonObject banner = new JsonObject();
        banner.addProperty("view_type", 2);
        banner.add("sliders", mall.get("sliders"));
        JsonArray groups = new JsonArray();
        for (JsonElement e : mall.getAsJsonArray("groups")) {
            JsonObject group = e.getAsJsonObject().deepCopy();
            JsonArray products = mallProducts(group.get("id").getAsString(), null);
            while (products.size() > group.get("show").getAsInt()) products.remove(products.size() - 1);
            group.add("products", products);
            groups.add(group);
        }
        JsonObject answer = new JsonObject();
        answer.add("banner", banner);
        answer.add("groups", groups);
        return answer;
    }

    /** The products of a group, or those whose name holds the keyword. */
    private JsonArray mallProducts(String groupId, String keyword) {
        JsonArray products = new JsonArray();
        for (JsonElement e : data.getAsJsonObject("mall").getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            boolean match = keyword != null
                    ? p.get("name").getAsString().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))
                    : p.get("group").getAsString().equals(groupId);
            if (match) products.add(p);
        }
        return products;
    }

    /** HOT by likes, LOCATE from the user's city, FRIEND from the user's friends, EVENT_SHARE shared events. */
    private JsonArray wallRecords(JsonObject user, String type) {
        List<JsonObject> records = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("wall_records")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            JsonObject author = findUser(r.get("uid").getAsString());
            r.add("user_name", author.get("name"));
            boolean keep;
            switch (String.valueOf(type)) {
                case "LOCATE":
                    keep = author.get("city").equals(user.get("city"));
                    break;
                case "FRIEND":
                    keep = user.has("friends") && user.getAsJsonArray("friends").contains(r.get("uid"));
                    break;
                case "EVENT_SHARE":
                    keep = r.get("event").getAsBoolean();
                    break;
                default:
                    keep = true;
            }
            if (keep) records.add(r);
        }
        if ("HOT".equals(type)) records.sort((a, b) -> b.get("likes").getAsInt() - a.get("likes").getAsInt());
        JsonArray answer = new JsonArray();
        records.forEach(answer::add);
        return answer;
    }

    /** Default, active and retired shoes; the first of each group carries its header type (0, 1, 2). */
    private JsonArray shoes(JsonObject user) {
        JsonArray answer = new JsonArray();
        String[] groups = {"default", "active", "retired"};
        for (int g = 0; g < groups.length; g++) {
            boolean first = true;
            for (JsonElement e : user.getAsJsonArray("shoes")) {
                JsonObject shoe = e.getAsJsonObject();
                if (!shoe.get("status").getAsString().equals(groups[g])) continue;
                JsonObject row = shoe.deepCopy();
                row.addProperty("header_type", first ? g : -1);
                answer.add(row);
                first = false;
            }
        }
        return answer;
    }

    /**
     * Keeps the record and adds its distance to its shoe; a distance beyond the user's best
     * answers with a personal-best popup.
     */
    private JsonObject uploadRecord(JsonObject user, Map<String, String> form) {
        JsonObject record = new JsonObject();
        record.addProperty("record_id", 8000 + records.size() + 1);
        record.add("uid", user.get("uid"));
        for (Map.Entry<String, String> f : form.entrySet()) {
            if (!Arrays.asList("uid", "auth", "token").contains(f.getKey())) record.addProperty(f.getKey(), f.getValue());
        }
        records.add(record);
        double km = Double.parseDouble(form.getOrDefault("distance", "0"));
        // the shoe the record was run in adds its distance
        for (JsonElement e : user.getAsJsonArray("shoes")) {
            JsonObject shoe = e.getAsJsonObject();
            if (!shoe.get("id").getAsString().equals(form.get("shoes_id"))) continue;
            String dist = shoe.get("total_dist").getAsString();
            shoe.addProperty("total_dist", String.format(Locale.US, "%.1f", (dist.isEmpty() ? 0 : Double.parseDouble(dist)) + km));
        }
        JsonArray popups = new JsonArray();
        int distance = (int) Math.round(km * 1000);
        if (distance > user.get("best_distance").getAsInt()) {
            user.addProperty("best_distance", distance);
            JsonObject content = new JsonObject();
            content.add("rid", record.get("record_id"));
            content.addProperty("distance", distance);
            content.addProperty("duration", Integer.parseInt(form.getOrDefault("interval", "0")));
            JsonObject popup = new JsonObject();
            popup.addProperty("type", "best_distance");
            popup.add("content", content);
            popups.add(popup);
        }
        JsonObject answer = new JsonObject();
        answer.add("record_id", record.get("record_id"));
        answer.add("popups", popups);
        return answer;
    }

    /** The records uploaded so far, as the server keeps them. */
    public synchronized JsonArray records() {
        return records.deepCopy();
    }

    /** The record states the app logged. */
    public synchronized JsonArray stateLogs() {
        return stateLogs.deepCopy();
    }

    private JsonObject findOrder(JsonObject user, String id) {
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsString().equals(id) && o.get("uid").equals(user.get("uid"))) return o;
        }
        return null;
    }

    private JsonObject orderAnswer(String api, JsonObject user, JsonObject order, Map<String, String> form) {
        String status = order.get("status").getAsString();
        switch (api) {
            case "get_mall_order.php": {
                JsonObject answer = new JsonObject();
                answer.add("order", order);
                answer.add("shipping_info", order.get("shipping_info"));
                answer.add("shipping_history", data.getAsJsonObject("shipping_history").get(user.get("uid").getAsString()));
                answer.add("cvs_types", data.get("cvs_types"));
                return ok(answer);
            }
            case "cancel_mall_order.php":
                if (!(status.equals("pending") || status.equals("processing")) || order.get("non_cancelable").getAsBoolean())
                    return fail("the order can no longer be cancelled");
                order.addProperty("status", "cancelled");
                order.addProperty("cancel_reason", form.get("reason"));
                return ok(order);
            case "return_mall_order.php": {
                if (!order.get("order_returnable").getAsBoolean()) return fail("the order cannot be returned");
                JsonArray steps = new JsonArray();
                for (JsonElement step : data.getAsJsonArray("return_steps")) {
                    JsonObject line = new JsonObject();
                    line.add("title", step);
                    line.addProperty("done", steps.size() == 0);
                    steps.add(line);
                }
                JsonObject timeLine = new JsonObject();
                timeLine.add("time_lines", steps);
                order.add("return_time_line", timeLine);
                order.addProperty("order_returnable", false);
                order.addProperty("return_reason", form.get("reason"));
                return ok(order);
            }
            case "update_mall_order_info.php":
                order.add("shipping_info", JsonParser.parseString(form.get("info")));
                return ok(order.get("shipping_info"));
            case "send_message.php": {
                JsonObject message = new JsonObject();
                message.add("channel_id", JsonParser.parseString(form.get("channel_id")));
                message.add("order_id", order.get("id"));
                message.add("from", user.get("name"));
                message.addProperty("text", form.get("text"));
                data.getAsJsonArray("messages").add(message);
            }
            // falls through: the answer is the channel's messages
            case "get_messages.php": {
                JsonArray messages = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("messages")) {
                    JsonObject m = e.getAsJsonObject();
                    if (m.get("channel_id").getAsString().equals(form.get("channel_id"))
                            && m.get("order_id").getAsString().equals(order.get("id").getAsString())) messages.add(m);
                }
                return ok(messages);
            }
        }
        return fail("unknown api " + api);
    }

    private String token(JsonObject user) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((data.get("auth").getAsString()
                    + user.get("signature").getAsString() + user.get("password").getAsString()).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject ok(JsonElement payload) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        o.add("data", payload);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("message", message);
        return o;
    }
}

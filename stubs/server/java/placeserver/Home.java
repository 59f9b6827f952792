/*
 * Stand-in for the place's home server, used by runs and tests: the home's state (users, sections,
 * gadgets and their elements, rules, cameras, tasks, notifications, zone, weather report, store
 * version) read from the data file and kept in memory, and the AppSrv actions that read and change it.
 */
package placeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

class Home {
    final JsonObject data;
    /** Every AppSrv call received, its parameters in order of arrival. */
    final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    /** Session token to user id. */
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, JsonObject> elements = new HashMap<>();
    /** Per element: {epoch seconds, value} in time order, for getChartData. */
    private final Map<String, List<String[]>> history = new HashMap<>();
    private final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Sends a websocket message to the authenticated clients. */
    Consumer<String> push = m -> { };

    Home(String dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, JsonObject.class);
        }
        long now = now();
        String updated = df.format(new Date());
        for (JsonElement g : data.getAsJsonArray("gadgets")) {
            for (JsonElement el : g.getAsJsonObject().getAsJsonArray("elementos")) {
                JsonObject e = el.getAsJsonObject();
                String id = e.get("id").getAsString();
                elements.put(id, e);
                List<String[]> h = new ArrayList<>();
                if (e.has("history")) {
                    // [hours ago, value] pairs, oldest first
                    for (JsonElement p : e.remove("history").getAsJsonArray()) {
                        JsonArray a = p.getAsJsonArray();
                        h.add(new String[]{String.valueOf(now - a.get(0).getAsLong() * 3600), a.get(1).getAsString()});
                    }
                }
                h.add(new String[]{String.valueOf(now), e.get("val").getAsString()});
                history.put(id, h);
                if (!e.has("updated")) e.addProperty("updated", updated);
                if (!e.has("status")) e.addProperty("status", 1);
                if (!e.has("lastStatusChange")) e.addProperty("lastStatusChange", "");
            }
        }
    }

    synchronized JsonObject answer(Map<String, String> p) {
        calls.add(new LinkedHashMap<>(p));
        String action = p.getOrDefault("action", "");
        if (action.equals("ping")) {
            JsonObject r = ok();
            r.addProperty("pong", System.currentTimeMillis());
            return r;
        }
        if (action.equals("login")) return login(p.get("user"), p.get("password"));
        if (!validToken(p.get("token"))) return error(440, "Sesión caducada");
        switch (action) {
            case "getZone": {
                JsonObject r = ok();
                JsonObject zone = data.getAsJsonObject("zone");
                r.add("latitude", zone.get("latitude"));
                r.add("longitude", zone.get("longitude"));
                return r;
            }
            case "getNotifications":
                return notifications(Integer.parseInt(p.getOrDefault("id", "0")));
            case "getAllData":
                return allData();
            case "getChartData":
                return chartData(p);
            case "execRule": {
                JsonObject rule = find("rules", p.get("rule"));
                if (rule == null) return error(400, "Regla desconocida");
                List<JsonObject> changed = new ArrayList<>();
                for (Map.Entry<String, JsonElement> s : rule.getAsJsonObject("set").entrySet()) {
                    JsonObject e = elements.get(s.getKey());
                    String v = s.getValue().getAsString();
                    if (v.equals("toggle")) v = Float.parseFloat(e.get("val").getAsString()) != 0 ? "0" : "1";
                    changed.add(change(e, v));
                }
                pushElements(changed);
                return ok();
            }
            case "setValue":
                return setValue(p.get("element"), p.get("value")) ? ok() : error(400, "Elemento desconocido");
            case "changeTaskStatus": {
                JsonObject task = find("tasks", p.get("task"));
                if (task == null) return error(400, "Tarea desconocida");
                task.addProperty("stat", "1".equals(p.get("status")));
                return ok();
            }
            case "updateDeviceStatus":
            case "clearDevice":
            case "updateBackgroundStatus":
                return ok();
            default:
                return error(400, "Acción desconocida");
        }
    }

    private JsonObject login(String user, String md5) {
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject o = u.getAsJsonObject();
            if (o.get("user").getAsString().equals(user) && md5(o.get("password").getAsString()).equalsIgnoreCase(String.valueOf(md5))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, o.get("id").getAsString());
                JsonObject r = ok();
                r.addProperty("id", o.get("id").getAsString());
                r.addProperty("uuid", data.get("uuid").getAsString());
                r.addProperty("lang", data.get("lang").getAsString());
                r.addProperty("token", token);
                return r;
            }
        }
        return error(422, "Usuario o contraseña incorrectos");
    }

    boolean validToken(String token) {
        return token != null && sessions.containsKey(token);
    }

    void expireSessions() {
        sessions.clear();
    }

    private JsonObject notifications(int fromId) {
        JsonArray list = new JsonArray();
        for (JsonElement n : data.getAsJsonArray("notifications")) {
            if (n.getAsJsonObject().get("id").getAsInt() > fromId) list.add(n);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("reca", "no");
        msg.add("notifications", list);
        JsonObject r = ok();
        r.add("msg", msg);
        return r;
    }

    /** Always the whole home (force "yes"). */
    private JsonObject allData() {
        JsonObject msg = new JsonObject();
        JsonArray force = new JsonArray();
        force.add("yes");
        msg.add("force", force);
        msg.add("cameras", data.get("cameras"));
        msg.add("sections", data.get("sections"));
        JsonArray rules = new JsonArray();
        for (JsonElement r : data.getAsJsonArray("rules")) {
            JsonObject o = new JsonObject();
            o.add("id", r.getAsJsonObject().get("id"));
            o.add("name", r.getAsJsonObject().get("name"));
            rules.add(o);
        }
        msg.add("rules", rules);
        JsonArray gadgets = new JsonArray();
        for (JsonElement g : data.getAsJsonArray("gadgets")) {
            JsonObject o = g.getAsJsonObject().deepCopy();
            JsonObject section = find("sections", o.getAsJsonArray("sections").get(0).getAsString());
            o.add("nameSection", section.get("name"));
            if (!o.has("confirmar")) o.addProperty("confirmar", false);
            if (!o.has("literal")) o.addProperty("literal", "");
            if (!o.has("rules")) o.add("rules", new JsonArray());
            for (JsonElement e : o.getAsJsonArray("elementos")) e.getAsJsonObject().remove("sets");
            gadgets.add(o);
        }
        msg.add("gadgets", gadgets);
        msg.add("tasks", data.get("tasks"));
        JsonObject r = ok();
        r.add("msg", msg);
        return r;
    }

    /**
     * binary=1 or interval=1: {fecha (s), valor} points; otherwise (bars, interval=1000): {x (ms), y}.
     * The value in force at d1 is given at d1; currentValue is the value now.
     */
    private JsonObject chartData(Map<String, String> p) {
        List<String[]> h = history.get(p.get("id"));
        if (h == null) return error(400, "Elemento desconocido");
        boolean bars = !"1".equals(p.get("binary")) && "1000".equals(p.get("interval"));
        long from = parseDate(p.get("d1"), 0);
        long to = parseDate(p.get("d2"), now());
        JsonArray points = new JsonArray();
        String before = null;
        for (String[] point : h) {
            long t = Long.parseLong(point[0]);
            if (t < from) before = point[1];
            else if (t <= to) {
                if (before != null && points.size() == 0) points.add(point(bars, from, before));
                points.add(point(bars, t, point[1]));
            }
        }
        JsonObject msg = new JsonObject();
        msg.add("data", points);
        msg.add("currentValue", point(bars, now(), elements.get(p.get("id")).get("val").getAsString()));
        JsonObject r = ok();
        r.add("msg", msg);
        return r;
    }

    private JsonObject point(boolean bars, long t, String v) {
        JsonObject o = new JsonObject();
        o.addProperty(bars ? "x" : "fecha", bars ? t * 1000 : t);
        o.addProperty(bars ? "y" : "valor", v);
        return o;
    }

    /** Sets an element's value (and the element it "sets", for a value of 0 or more), then pushes the change. */
    synchronized boolean setValue(String elementId, String value) {
        JsonObject e = elements.get(elementId);
        if (e == null) return false;
        List<JsonObject> changed = new ArrayList<>();
        changed.add(change(e, value));
        if (e.has("sets") && Float.parseFloat(value) >= 0) changed.add(change(elements.get(e.get("sets").getAsString()), value));
        pushElements(changed);
        return true;
    }

    /** A device reports a new status (1 correct): records it and pushes the element's update. */
    synchronized boolean setStatus(String elementId, int status) {
        JsonObject e = elements.get(elementId);
        if (e == null) return false;
        e.addProperty("status", status);
        e.addProperty("lastStatusChange", df.format(new Date()));
        pushElements(Collections.singletonList(change(e, e.get("val").getAsString())));
        return true;
    }

    synchronized String elementValue(String elementId) {
        return elements.get(elementId).get("val").getAsString();
    }

    synchronized boolean taskActive(String taskId) {
        return find("tasks", taskId).get("stat").getAsBoolean();
    }

    /** Adds a notification (read 0, visible 1, received now) and pushes it; returns its id. */
    synchronized int pushNotification(String title, String text, int level, String screenShots) {
        int id = 0;
        for (JsonElement n : data.getAsJsonArray("notifications")) id = Math.max(id, n.getAsJsonObject().get("id").getAsInt());
        id++;
        String received = df.format(new Date());
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("title", title);
        n.addProperty("description", text);
        n.addProperty("received", received);
        n.addProperty("level", level);
        n.addProperty("read", 0);
        n.addProperty("visible", 1);
        if (screenShots != null && !screenShots.isEmpty()) n.addProperty("screenShots", screenShots);
        data.getAsJsonArray("notifications").add(n);
        JsonObject d = new JsonObject();
        d.addProperty("uuid", data.get("uuid").getAsString());
        d.addProperty("type", "2");
        d.addProperty("i", String.valueOf(id));
        d.addProperty("t", title);
        d.addProperty("msg", text);
        d.addProperty("l", String.valueOf(level));
        d.addProperty("d", received);
        d.addProperty("s", "true");
        d.addProperty("screenShots", screenShots == null ? "" : screenShots);
        JsonObject item = new JsonObject();
        item.add("data", d);
        push.accept(item.toString());
        return id;
    }

    /** Records the new value and returns the element's update {id, val, da, status, lastStatusChange}. */
    private JsonObject change(JsonObject e, String value) {
        String da = df.format(new Date());
        e.addProperty("val", value);
        e.addProperty("updated", da);
        history.get(e.get("id").getAsString()).add(new String[]{String.valueOf(now()), value});
        JsonObject u = new JsonObject();
        u.add("id", e.get("id"));
        u.addProperty("val", value);
        u.addProperty("da", da);
        u.add("status", e.get("status"));
        u.add("lastStatusChange", e.get("lastStatusChange"));
        return u;
    }

    private void pushElements(List<JsonObject> changed) {
        JsonArray gadgets = new JsonArray();
        for (JsonObject u : changed) gadgets.add(u);
        JsonObject msg = new JsonObject();
        msg.add("gadgets", gadgets);
        JsonObject m = new JsonObject();
        m.add("msg", msg);
        push.accept(m.toString());
    }

    private JsonObject find(String collection, String id) {
        for (JsonElement o : data.getAsJsonArray(collection)) {
            if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
        }
        return null;
    }

    private long parseDate(String date, long otherwise) {
        try {
            return date == null ? otherwise : df.parse(date).getTime() / 1000;
        } catch (ParseException e) {
            return otherwise;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonObject ok() {
        JsonObject r = new JsonObject();
        r.addProperty("st", "ok");
        return r;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("st", "error");
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }

    static String md5(String s) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

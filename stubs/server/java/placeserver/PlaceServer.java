/*
 * Stand-in for the place's home server (AppSrv, /wspush, /StreamSvr, /images) and for the two
 * outside services the app calls (the weather report, data/2.5/weather, and the store page,
 * store/details), used by runs and tests. One HTTP + websocket port on 127.0.0.1.
 */
package placeserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class PlaceServer extends NanoWSD {
    /** Solid colours, one per camera or image name. */
    private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00ACC1, 0x6D4C41, 0xFDD835};

    private final Home home;
    private final List<PushSocket> sockets = new CopyOnWriteArrayList<>();

    private PlaceServer(int port, String dataFile) throws IOException {
        super("127.0.0.1", port);
        home = new Home(dataFile);
        home.push = this::pushToClients;
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port) with the home of dataFile. */
    public static PlaceServer start(int port, String dataFile) throws IOException {
        PlaceServer server = new PlaceServer(port, dataFile);
        // no read timeout: websocket clients stay connected while idle
        server.start(0, true);
        return server;
    }

    public int getPort() {
        return getListeningPort();
    }

    /** The AppSrv calls received so far, each its parameters (action, token, ...). */
    public List<Map<String, String>> calls() {
        synchronized (home.calls) {
            return new ArrayList<>(home.calls);
        }
    }

    public String elementValue(String elementId) {
        return home.elementValue(elementId);
    }

    public boolean taskActive(String taskId) {
        return home.taskActive(taskId);
    }

    /** Changes an element as a device would, and pushes the change to the websocket clients. */
    public boolean setValue(String elementId, String value) {
        return home.setValue(elementId, value);
    }

    /** Changes an element's status as its device would, and pushes the change. */
    public boolean setStatus(String elementId, int status) {
        return home.setStatus(elementId, status);
    }

    /** Adds a notification (level 1-4, screenShots "a.jpg;b.jpg" or null) and pushes it; returns its id. */
    public int pushNotification(String title, String text, int level, String screenShots) {
        return home.pushNotification(title, text, level, screenShots);
    }

    /** Forgets every session token: the next call with one answers 440. */
    public void expireSessions() {
        home.expireSessions();
    }

    @Override
    @SuppressWarnings("deprecation") // getParms: the first value of each parameter, query and form alike
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (session.getMethod() == Method.POST) session.parseBody(new HashMap<>());
            Map<String, String> p = session.getParms();
            if (uri.equals("/AppSrv")) {
                return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", home.answer(p).toString());
            }
            if (uri.equals("/StreamSvr")) {
                if (!home.validToken(p.get("t"))) return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Token no válido");
                return png(320, 240, COLOURS[Math.abs(String.valueOf(p.get("id")).hashCode()) % COLOURS.length]);
            }
            if (uri.startsWith("/images/notifications/")) return png(320, 240, colourOf(uri));
            if (uri.startsWith("/images/")) return png(64, 64, colourOf(uri));
            if (uri.equals("/data/2.5/weather")) return weather(p.get("lat"), p.get("lon"));
            if (uri.equals("/store/details")) {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + p.get("id") + "</title></head><body>"
                        + "<h1>Versión actual</h1><div itemprop=\"softwareVersion\"> " + home.data.get("storeVersion").getAsString()
                        + " </div></body></html>";
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No encontrado");
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
                    "{\"st\":\"error\",\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** The report of the data file nearest to lat/lon, as OpenWeatherMap answers it; 400 for bad coordinates. */
    private Response weather(String lat, String lon) {
        double la, lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lon);
        } catch (RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json", "{\"cod\":\"400\",\"message\":\"wrong latitude\"}");
        }
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement w : home.data.getAsJsonArray("weather")) {
            JsonObject coord = w.getAsJsonObject().getAsJsonObject("coord");
            double d = Math.pow(coord.get("lat").getAsDouble() - la, 2) + Math.pow(coord.get("lon").getAsDouble() - lo, 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = w.getAsJsonObject();
            }
        }
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", String.valueOf(best));
    }

    private static int colourOf(String name) {
        return COLOURS[Math.abs(name.hashCode()) % COLOURS.length];
    }

    /** A w x h PNG of one solid colour. */
    private static Response png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(d, "IDAT", raw.toByteArray());
        chunk(d, "IEND", new byte[0]);
        byte[] bytes = out.toByteArray();
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
    }

    private static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new PushSocket(handshake);
    }

    private void pushToClients(String message) {
        for (PushSocket s : sockets) {
            if (!s.authenticated) continue;
            try {
                s.send(message);
            } catch (IOException e) {
                sockets.remove(s);
            }
        }
    }

    /** A /wspush client: it receives pushes once it sent {"action":"authAction","message":<session token>}. */
    private class PushSocket extends WebSocket {
        volatile boolean authenticated;

        PushSocket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                JsonObject m = new Gson().fromJson(frame.getTextPayload(), JsonObject.class);
                if ("authAction".equals(m.get("action").getAsString()) && home.validToken(m.get("message").getAsString())) {
                    authenticated = true;
                }
            } catch (RuntimeException ignored) {
                // not a JSON auth message
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            sockets.remove(this);
        }
    }

    /** Arguments: [port (8080)] [data file (stubs/server/home.json)]. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/home.json";
        PlaceServer server = start(port, dataFile);
        System.out.println("Servidor del place en http://127.0.0.1:" + server.getPort() + " (ws://127.0.0.1:" + server.getPort() + "/wspush), datos: " + dataFile);
        Thread.currentThread().join();
    }
}

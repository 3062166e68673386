/*
 * Stand-in for the station's server (the radio.example addresses in Urls), which can't be had
 * here: a small HTTP server on a free localhost port that answers what the app asks of it, each
 * answer computed from the request and from its own station table. Started by the start
 * (StartApp) and by the tests.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StationServer {

    /** Call sign, auth token, slogan, color, program type (PGM: songs; anything else: live show). */
    public static final String[][] STATIONS = {
            {"WLTR", "wltr-app", "Weltera Radio - hits around the clock", "1565C0", "PGM"},
            {"KBLU", "kblu-app", "Blue 98.1 - smooth jazz", "00838F", "PGM"},
            {"WTLK", "wtlk-app", "Talk 1040 - live all day", "6A1B9A", "LIVE"},
    };
    /** Title, artist, album; each station plays them from its own starting point. */
    public static final String[][] SONGS = {
            {"Harbor Lights", "The Lanterns", "Night Ferry"},
            {"Paper Planes Home", "Mira Sol", ""},
            {"Slow River", "Jonah Pike & the Weeds", "Delta"},
            {"Northern Static", "Aurora Lane", "Frequencies"},
    };

    private final HttpServer server;
    private final String base;
    /** Path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** What the last accepted shoutout upload sent. */
    public volatile String shoutoutSender;
    public volatile byte[] shoutoutClip;

    private StationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public static StationServer start() throws IOException {
        return new StationServer();
    }

    public String url(String path) {
        return base + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/dx/v11/config_app.cfm")) {
                String[] station = station(query.get("stationcallsign"));
                if (station == null || !station[1].equals(query.get("authtoken"))) {
                    send(exchange, 403, "text/plain", "unknown station or token");
                } else {
                    send(exchange, 200, "text/xml", config(station));
                }
            } else if (path.equals("/playlist")) {
                String[] station = station(query.get("station"));
                if (station == null) {
                    send(exchange, 404, "text/plain", "unknown station");
                } else {
                    send(exchange, 200, "text/xml", playlist(station));
                }
            } else if (path.equals("/v5/scripts/song_request.cfm")) {
                send(exchange, 200, "text/xml", "<result><message>" + escape(songRequest(query)) + "</message></result>");
            } else if (path.equals("/shoutout") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, 200, "text/plain", shoutout(exchange));
            } else if (path.equals("/v5/scripts/web_service_interchange.cfm")) {
                hypermedia(exchange, query);
            } else if (path.matches("/(logo|art)/\\w+\\.png")) {
                send(exchange, 200, "image/png", image(path));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private static String[] station(String callSign) {
        for (String[] station : STATIONS) {
            if (station[0].equals(callSign)) {
                return station;
            }
        }
        return null;
    }

    private String config(String[] station) {
        StringBuilder xml = new StringBuilder("<config callSign=\"" + station[0] + "\" playSessionId=\""
                + UUID.randomUUID() + "\" shoutoutMaxDuration=\"30000\">"
                + "<colors main=\"" + station[3] + "\" uiText=\"212121\" transport=\"C62828\" text=\"424242\" background=\"E0E0E0\"/>"
                + "<urls shoutout=\"" + url("/shoutout") + "\" songRequest=\"" + url("/v5/scripts/song_request.cfm")
                + "\" playlist=\"" + url("/playlist?station=" + station[0]) + "\" liveStream=\"" + url("/live/" + station[0])
                + "\" webService=\"" + url("/v5/scripts/web_service_interchange.cfm") + "\"/><stations>");
        for (String[] other : STATIONS) {
            xml.append("<station slogan=\"").append(other[2]).append("\" callSign=\"").append(other[0])
                    .append("\" authToken=\"").append(other[1])
                    .append("\" nowPlayingUrl=\"").append(url("/playlist?station=" + other[0]))
                    .append("\" logoUrl=\"").append(url("/logo/" + other[0] + ".png")).append("\"/>");
        }
        return xml.append("</stations></config>").toString();
    }

    /** The station's recently played songs, newest first, one every four minutes. */
    private String playlist(String[] station) {
        StringBuilder xml = new StringBuilder("<playlist><programType>" + station[4] + "</programType>");
        int first = List.of(STATIONS).indexOf(station);
        for (int i = 0; i < SONGS.length; i++) {
            int song = (first + i) % SONGS.length;
            xml.append("<song><title>").append(escape(SONGS[song][0])).append("</title><artist>")
                    .append(escape(SONGS[song][1])).append("</artist><album>").append(escape(SONGS[song][2]))
                    .append("</album><playTime>").append(LocalTime.now().minusMinutes(4L * i).withSecond(0).withNano(0))
                    .append("</playTime><artUrl>").append(url("/art/" + song + ".png")).append("</artUrl></song>");
        }
        return xml.append("</playlist>").toString();
    }

    private static String songRequest(Map<String, String> query) {
        List<String> missing = new ArrayList<>();
        for (String parameter : new String[]{"songRequestName", "songRequestEmail", "songRequestTitle"}) {
            if (query.getOrDefault(parameter, "").isEmpty()) {
                missing.add(parameter);
            }
        }
        if (!missing.isEmpty()) {
            return "Your request is missing " + String.join(", ", missing) + ".";
        }
        return "Thanks " + query.get("songRequestName") + ", we will play " + query.get("songRequestTitle") + " soon!";
    }

    /** Reads the multipart form; only a file part with a sender's name is kept. */
    private String shoutout(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return "error: not a multipart form";
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd || !part.endsWith("\r\n")) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            fields.put(name, part.substring(headerEnd + 4, part.length() - 2));
        }
        String sender = fields.get("senderName");
        String file = fields.get("file");
        if (sender == null || sender.isEmpty() || file == null || file.isEmpty()) {
            return "error: a shoutout needs senderName and file";
        }
        shoutoutSender = new String(sender.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        shoutoutClip = file.getBytes(StandardCharsets.ISO_8859_1);
        return "success: shoutout from " + shoutoutSender + " received";
    }

    private void hypermedia(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> headings = Map.of("songfacts", "Songfacts", "artist_info", "About the artist",
                "discography", "More albums");
        String heading = headings.get(query.getOrDefault("action", ""));
        if (heading == null) {
            send(exchange, 404, "text/plain", "unknown action");
            return;
        }
        send(exchange, 200, "text/html", "<html><body><h1>" + heading + "</h1><p>"
                + escape(query.getOrDefault("title", "")) + " by " + escape(query.getOrDefault("artist", ""))
                + "</p></body></html>");
    }

    /** A small square in the station's color (logos) or in a color made from the song (art). */
    private static byte[] image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        String[] station = station(name);
        Color color = station != null ? new Color(Integer.parseInt(station[3], 16)) : new Color(name.hashCode() * 2654435 & 0xFFFFFF);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

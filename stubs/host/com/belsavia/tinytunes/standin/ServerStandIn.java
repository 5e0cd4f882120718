/*
 * Stand-in for the unreachable hosts the app calls: song sources, downloads, chart feeds and the
 * update check, answered on this machine from the Catalogue. The hosts reach 127.0.0.1 through
 * stubs/host/hosts (-Djdk.net.hosts.file) and HTTPS is trusted through target/standin/standin.p12.
 */
package com.belsavia.tinytunes.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server for every host, HTTPS on 443 and HTTP on 80, routed by the Host header; a request
 * with more than one Host header gets 400, as HTTP/1.1 asks of a server. Each site
 * answers in the form its service in searchengines/ parses. The switches are kept in system
 * properties, so they reach the running server from any class loader.
 */
public final class ServerStandIn {

    /**
     * Path of the PKCS12 keystore (password and alias "standin"); default target/standin/standin.p12.
     */
    public static final String KEYSTORE_PROPERTY = "standin.keystore";

    /**
     * Path of the JSON list served as https://app-updates.example/apk/versions.js; default
     * stubs/host/versions.json.
     */
    public static final String VERSIONS_PROPERTY = "standin.versions";

    /**
     * Name of the chart feed that answers 500, e.g. "top"; unset for none.
     */
    public static final String FAILING_FEED_PROPERTY = "standin.failingFeed";

    /**
     * Catalogue id of the track whose download URLs answer 500; unset for none.
     */
    public static final String FAILING_SONG_PROPERTY = "standin.failingSong";

    /**
     * Catalogue ids, each between commas (",1,2,"), whose downloads send the first half of the
     * audio and then wait, ten seconds at most, until the id is no longer held; unset for none.
     */
    public static final String HELD_SONGS_PROPERTY = "standin.heldSongs";

    /**
     * Serves /feeds/{name}.json and the art /art/{id}.png.
     */
    public static final String FEED_HOST = "charts.tinytunes.example";

    private static final String PASSWORD = "standin";

    /**
     * Mp3FreeService's digit alphabet; its ids are written in base 48, least significant first.
     */
    private static final String MP3FREE_DIGITS = "ABCDEFGHJKMNPQRSTUVWXYZabcdefghjkmnpqrstuvxyz123";
    private static final int MP3FREE_OWNER_ID = -2001;
    private static final int MP3FREE_ID_BASE = 456239000;

    private static final Pattern MP3FREE_STREAM = Pattern.compile("/stream/(-?[A-Za-z0-9]+):([A-Za-z0-9]+)");
    private static final Pattern FMA_DOWNLOAD = Pattern.compile("/track/(\\d+)/download");
    private static final Pattern VK_DOWNLOAD = Pattern.compile("/download/start/(\\d+)\\.mp3");
    private static final Pattern SKULL_DOWNLOAD = Pattern.compile("/live/(\\d+)/play\\.mp3");
    private static final Pattern MP3_DOWNLOAD = Pattern.compile("/download/(\\d+)\\.mp3");
    private static final Pattern FEED = Pattern.compile("/feeds/(\\w+)\\.json");
    private static final Pattern ART = Pattern.compile("/art/(\\d+)\\.png");

    /**
     * FreeMp3Cloud request tokens handed out by the home page; a search must bring one back in
     * both the form and the cookie.
     */
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean started;

    private ServerStandIn() {
    }

    /**
     * Starts listening on 127.0.0.1:443 and :80. Does nothing when already started, and a port
     * that is already bound (say, by a copy of this class in another class loader) counts as
     * running.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        try {
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            if (bind(https, 443)) {
                serve(https, executor);
            }
            HttpServer http = HttpServer.create();
            if (bind(http, 80)) {
                serve(http, executor);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
    }

    public static void setVersionsFile(Path versionsFile) {
        setProperty(VERSIONS_PROPERTY, versionsFile == null ? null : versionsFile.toAbsolutePath().toString());
    }

    /**
     * Makes /feeds/{feedName}.json answer 500; null ends it.
     */
    public static void setFailingFeed(String feedName) {
        setProperty(FAILING_FEED_PROPERTY, feedName);
    }

    /**
     * Makes every download URL of this catalogue track answer 500; null ends it.
     */
    public static void setFailingSong(Integer trackId) {
        setProperty(FAILING_SONG_PROPERTY, trackId == null ? null : trackId.toString());
    }

    /**
     * Holds the downloads of these tracks halfway until a later call leaves them out; no ids ends
     * every hold.
     */
    public static void setHeldSongs(Integer... trackIds) {
        StringBuilder ids = new StringBuilder(",");
        for (Integer trackId : trackIds) {
            ids.append(trackId).append(',');
        }
        setProperty(HELD_SONGS_PROPERTY, trackIds.length == 0 ? null : ids.toString());
    }

    private static boolean isHeld(int trackId) {
        return System.getProperty(HELD_SONGS_PROPERTY, "").contains("," + trackId + ",");
    }

    private static void setProperty(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    private static boolean bind(HttpServer server, int port) throws IOException {
        try {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    private static void serve(HttpServer server, ExecutorService executor) {
        server.createContext("/", ServerStandIn::handle);
        server.setExecutor(executor);
        server.start();
    }

    private static SSLContext sslContext() throws IOException {
        String keystore = System.getProperty(KEYSTORE_PROPERTY, "target/standin/standin.p12");
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Can't load the stand-in keystore " + keystore, e);
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            List<String> hosts = exchange.getRequestHeaders().get("Host");
            if (hosts != null && hosts.size() > 1) {
                send(exchange, 400, "text/plain", "More than one Host header");
                return;
            }
            String host = hosts == null ? "" : hosts.get(0).replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            switch (host) {
                case "myfreemp3.vip":
                case "free.mp3-download.best":
                    // One site for searches and downloads.
                    mp3Free(exchange, path, params);
                    break;
                case "freemusicarchive.org":
                    fma(exchange, path, params);
                    break;
                case "vkmp3.org":
                    vk(exchange, path, params);
                    break;
                case "expl.lillill.li":
                case "il.ilill.li":
                    mp3Skull(exchange, path, params);
                    break;
                case "db.mp3.direct":
                    mp3Direct(exchange, path, params);
                    break;
                case "freemp3cloud.com":
                    freeMp3Cloud(exchange, path, params);
                    break;
                case "app-updates.example":
                    updates(exchange, path);
                    break;
                case FEED_HOST:
                    charts(exchange, path);
                    break;
                default:
                    send(exchange, 404, "text/plain", "No such host: " + host);
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", e.toString());
            } catch (Exception ignored) {
                // headers were already sent
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * POST /api/search.php?callback=... with form field q: JSONP {"response": [...]}. Downloads:
     * /stream/{owner_id}:{id}, both ids in MP3FREE_DIGITS.
     */
    private static void mp3Free(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher stream = MP3FREE_STREAM.matcher(path);
        if (path.equals("/api/search.php")) {
            if (!isPost(exchange) || params.get("q") == null) {
                send(exchange, 400, "text/plain", "POST q");
                return;
            }
            StringBuilder json = new StringBuilder("{\"response\":[");
            List<Catalogue.Track> tracks = Catalogue.search(params.get("q"));
            for (int i = 0; i < tracks.size(); i++) {
                Catalogue.Track track = tracks.get(i);
                json.append(i > 0 ? "," : "")
                        .append("{\"id\":").append(MP3FREE_ID_BASE + track.id)
                        .append(",\"owner_id\":").append(MP3FREE_OWNER_ID)
                        .append(",\"artist\":").append(quote(track.artist))
                        .append(",\"title\":").append(quote(track.title))
                        .append(",\"duration\":").append(track.seconds).append("}");
            }
            json.append("]}");
            sendJsonp(exchange, params.getOrDefault("callback", "callback"), json.toString());
        } else if (stream.matches() && decodeMp3Free(stream.group(1)) == MP3FREE_OWNER_ID && decodeMp3Free(stream.group(2)) > MP3FREE_ID_BASE) {
            sendTrack(exchange, (int) (decodeMp3Free(stream.group(2)) - MP3FREE_ID_BASE));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET /search/?quicksearch=...&page=...&per_page=...: HTML play-item rows, one page of them.
     * Downloads: /track/{id}/download, listed with "Overlay" after it as the site does.
     */
    private static void fma(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher download = FMA_DOWNLOAD.matcher(path);
        if (path.equals("/search/")) {
            List<Catalogue.Track> tracks = Catalogue.search(params.get("quicksearch"));
            int page = Math.max(1, intParam(params, "page", 1));
            int perPage = Math.max(1, intParam(params, "per_page", 50));
            int from = Math.min(tracks.size(), (page - 1) * perPage);
            StringBuilder html = new StringBuilder("<html><body><div class=\"playlist\">\n");
            for (Catalogue.Track track : tracks.subList(from, Math.min(tracks.size(), from + perPage))) {
                html.append("<div class=\"play-item gcol\">\n")
                        .append("  <div class=\"playtxt\">\n")
                        .append("    <span class=\"ptxt-artist\"><a href=\"#\">").append(escape(track.artist)).append("</a></span>\n")
                        .append("    <span class=\"ptxt-track\"><a href=\"#\">").append(escape(track.title)).append("</a></span>\n")
                        .append("    <span class=\"ptxt-album\"><a href=\"#\">").append(escape(track.album)).append("</a></span>\n")
                        .append("  </div>\n")
                        .append("  <div class=\"playicn\"><a href=\"#\" class=\"icn-arrow\" data-url=\"https://freemusicarchive.org/track/")
                        .append(track.id).append("/downloadOverlay\" title=\"Download\"></a></div>\n")
                        .append("</div>\n");
            }
            html.append("</div></body></html>\n");
            send(exchange, 200, "text/html; charset=UTF-8", html.toString());
        } else if (download.matches()) {
            sendTrack(exchange, Integer.parseInt(download.group(1)));
        } else {
            notFound(exchange);
        }
    }

    /**
     * POST /mp3/{search}/ with form field search: HTML mp3 rows whose download_btn links
     * /download/{id}.html, which the app rewrites to /download/start/{id}.mp3.
     */
    private static void vk(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher download = VK_DOWNLOAD.matcher(path);
        if (path.startsWith("/mp3/")) {
            if (!isPost(exchange) || params.get("search") == null) {
                send(exchange, 400, "text/plain", "POST search");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><div class=\"list\">\n");
            for (Catalogue.Track track : Catalogue.search(params.get("search"))) {
                html.append("<div class=\"mp3\" data-id=\"").append(track.id).append("\">\n")
                        .append("  <span class=\"song\">").append(escape(track.title)).append("</span> - ")
                        .append("<span class=\"artist\">").append(escape(track.artist)).append("</span>\n")
                        .append("  <span class=\"bitrate\">").append(track.bitrateText()).append("</span>\n")
                        .append("  <span class=\"size\">").append(track.sizeText()).append("</span>\n")
                        .append("  <a class=\"download_btn\" href=\"/download/").append(track.id).append(".html\">Download</a>\n")
                        .append("  <span class=\"drn\">").append(track.length()).append("</span>\n")
                        .append("</div>\n");
            }
            html.append("</div></body></html>\n");
            send(exchange, 200, "text/html; charset=UTF-8", html.toString());
        } else if (download.matches()) {
            sendTrack(exchange, Integer.parseInt(download.group(1)));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET expl.lillill.li/2/unknown?q=...: a bare JSON array. Downloads:
     * il.ilill.li/live/{id}/play.mp3?id={id}.
     */
    private static void mp3Skull(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher download = SKULL_DOWNLOAD.matcher(path);
        if (path.equals("/2/unknown")) {
            StringBuilder json = new StringBuilder("[");
            List<Catalogue.Track> tracks = Catalogue.search(params.get("q"));
            for (int i = 0; i < tracks.size(); i++) {
                Catalogue.Track track = tracks.get(i);
                json.append(i > 0 ? "," : "")
                        .append("{\"id\":").append(quote(String.valueOf(track.id)))
                        .append(",\"title\":").append(quote(track.title))
                        .append(",\"size\":").append(quote(track.sizeText()))
                        .append(",\"duration\":").append(quote(track.length()))
                        .append(",\"bpm\":").append(quote(track.bitrateText())).append("}");
            }
            json.append("]");
            send(exchange, 200, "application/json", json.toString());
        } else if (download.matches()) {
            sendTrack(exchange, Integer.parseInt(download.group(1)));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET /api/search_api.cgi: JSONP {"results": [...]} whose url fields are track ids, refused
     * unless y is the callback prefix XOR-hex encoded with key "mdt". GET /api/data_api_new.cgi:
     * the id, encoded with key "new", gives JSONP {"song": {"url": ...}}. Downloads:
     * /download/{id}.mp3.
     */
    private static void mp3Direct(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher download = MP3_DOWNLOAD.matcher(path);
        String callback = params.getOrDefault("jsoncallback", "callback");
        if (path.equals("/api/search_api.cgi")) {
            if (!validY(params.get("y"), callback)) {
                send(exchange, 403, "text/plain", "bad y");
                return;
            }
            StringBuilder json = new StringBuilder("{\"results\":[");
            List<Catalogue.Track> tracks = Catalogue.search(params.get("qry"));
            for (int i = 0; i < tracks.size(); i++) {
                Catalogue.Track track = tracks.get(i);
                json.append(i > 0 ? "," : "")
                        .append("{\"title\":").append(quote(track.title))
                        .append(",\"artist\":").append(quote(track.artist))
                        .append(",\"size\":").append(quote(String.valueOf(track.size)))
                        .append(",\"url\":").append(quote(String.valueOf(track.id))).append("}");
            }
            json.append("]}");
            sendJsonp(exchange, callback, json.toString());
        } else if (path.equals("/api/data_api_new.cgi")) {
            Catalogue.Track track = null;
            try {
                track = Catalogue.byId(Integer.parseInt(decodeXorHex(params.getOrDefault("id", ""), "new")));
            } catch (IllegalArgumentException e) {
                // not an encoded track id
            }
            if (track == null) {
                send(exchange, 404, "application/javascript", callback + "({\"error\":\"no such song\"});");
                return;
            }
            sendJsonp(exchange, callback, "{\"song\":{\"title\":" + quote(track.title)
                    + ",\"artist\":" + quote(track.artist)
                    + ",\"url\":" + quote("https://db.mp3.direct/download/" + track.id + ".mp3") + "}}");
        } else if (download.matches()) {
            sendTrack(exchange, Integer.parseInt(download.group(1)));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET /: a page with a __RequestVerificationToken field, and the same token as a cookie. POST /
     * with searchSong and that token, cookie included: HTML pi-data rows. Downloads:
     * /download/{id}.mp3.
     */
    private static void freeMp3Cloud(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        Matcher download = MP3_DOWNLOAD.matcher(path);
        if ((path.equals("/") || path.isEmpty()) && !isPost(exchange)) {
            String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            TOKENS.add(token);
            exchange.getResponseHeaders().add("Set-Cookie", "__RequestVerificationToken=" + token + "; Path=/");
            send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form method=\"post\" action=\"/\">\n"
                    + "<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"" + token + "\" />\n"
                    + "<input name=\"searchSong\" type=\"text\" />\n</form></body></html>\n");
        } else if (path.equals("/") || path.isEmpty()) {
            String token = params.get("__RequestVerificationToken");
            if (token == null || !TOKENS.contains(token) || !token.equals(cookie(exchange, "__RequestVerificationToken"))) {
                send(exchange, 400, "text/html", "<html><body>Bad Request</body></html>");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><ul class=\"playlist\">\n");
            for (Catalogue.Track track : Catalogue.search(params.get("searchSong"))) {
                html.append("<li class=\"play-item\"><div class=\"pi-data\">\n")
                        .append("  <span class=\"play-ctrl\" data-src=\"https://freemp3cloud.com/download/").append(track.id).append(".mp3\"></span>\n")
                        .append("  <div class=\"s-title\">").append(escape(track.title)).append("</div>\n")
                        .append("  <div class=\"s-artist\">").append(escape(track.artist)).append("</div>\n")
                        .append("  <div class=\"s-time\">").append(track.length()).append("</div>\n")
                        .append("  <a class=\"icon-download\" href=\"https://freemp3cloud.com/download/").append(track.id).append(".mp3\"></a>\n")
                        .append("</div></li>\n");
            }
            html.append("</ul></body></html>\n");
            send(exchange, 200, "text/html; charset=UTF-8", html.toString());
        } else if (download.matches()) {
            sendTrack(exchange, Integer.parseInt(download.group(1)));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET /apk/versions.js: the versions file as it is, 404 when it is missing.
     */
    private static void updates(HttpExchange exchange, String path) throws IOException {
        Path versions = Paths.get(System.getProperty(VERSIONS_PROPERTY, "stubs/host/versions.json"));
        if (path.equals("/apk/versions.js") && Files.isRegularFile(versions)) {
            send(exchange, 200, "application/javascript", Files.readAllBytes(versions));
        } else {
            notFound(exchange);
        }
    }

    /**
     * GET /feeds/{name}.json: {"items": [{"title", "image", "term"}, ...]} in chart order. GET
     * /art/{id}.png: a small square in the track's colour.
     */
    private static void charts(HttpExchange exchange, String path) throws IOException {
        Matcher feed = FEED.matcher(path);
        Matcher art = ART.matcher(path);
        if (feed.matches() && Catalogue.feed(feed.group(1)) != null) {
            if (feed.group(1).equals(System.getProperty(FAILING_FEED_PROPERTY))) {
                send(exchange, 500, "text/plain", "feed failed");
                return;
            }
            StringBuilder json = new StringBuilder("{\"items\":[");
            List<Catalogue.Track> ranking = Catalogue.feed(feed.group(1));
            for (int i = 0; i < ranking.size(); i++) {
                Catalogue.Track track = ranking.get(i);
                json.append(i > 0 ? "," : "")
                        .append("{\"title\":").append(quote(track.title))
                        .append(",\"image\":").append(quote("https://" + FEED_HOST + "/art/" + track.id + ".png"))
                        .append(",\"term\":").append(quote(track.title)).append("}");
            }
            json.append("]}");
            send(exchange, 200, "application/json", json.toString());
        } else if (art.matches() && Catalogue.byId(Integer.parseInt(art.group(1))) != null) {
            int id = Integer.parseInt(art.group(1));
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(id / 7f, 0.6f, 0.9f);
            for (int x = 0; x < 32; x++) {
                for (int y = 0; y < 32; y++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            notFound(exchange);
        }
    }

    /**
     * The track's audio with its Content-Length; 404 for an unknown id, 500 for the failing one;
     * a held one stops after the first half until it is released.
     */
    private static void sendTrack(HttpExchange exchange, int trackId) throws IOException {
        Catalogue.Track track = Catalogue.byId(trackId);
        if (track == null) {
            notFound(exchange);
        } else if (String.valueOf(trackId).equals(System.getProperty(FAILING_SONG_PROPERTY))) {
            send(exchange, 500, "text/plain", "download failed");
        } else if (isHeld(trackId)) {
            byte[] audio = track.audio();
            int half = audio.length / 2;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio, 0, half);
            exchange.getResponseBody().flush();
            long end = System.currentTimeMillis() + 10000;
            while (isHeld(trackId) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            exchange.getResponseBody().write(audio, half, audio.length - half);
        } else {
            send(exchange, 200, "audio/mpeg", track.audio());
        }
    }

    private static boolean isPost(HttpExchange exchange) {
        return "POST".equalsIgnoreCase(exchange.getRequestMethod());
    }

    /**
     * Query parameters, and for a POST the url-encoded form fields too.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        if (isPost(exchange)) {
            addParams(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        try {
            return Integer.parseInt(params.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(name)) {
                        return pair[1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inverse of Mp3FreeService.encode: base-48 digits, least significant first, "-" for negative.
     * Text with a character outside the alphabet gives Long.MIN_VALUE, which matches no id.
     */
    static long decodeMp3Free(String text) {
        boolean negative = text.startsWith("-");
        long value = 0;
        long place = 1;
        for (char c : (negative ? text.substring(1) : text).toCharArray()) {
            int digit = MP3FREE_DIGITS.indexOf(c);
            if (digit < 0) {
                return Long.MIN_VALUE;
            }
            value += digit * place;
            place *= MP3FREE_DIGITS.length();
        }
        return negative ? -value : value;
    }

    /**
     * Mp3Direct's y is its callback name up to the "_", encoded with key "mdt".
     */
    private static boolean validY(String y, String callback) {
        try {
            return y != null && callback.indexOf('_') > 0 && decodeXorHex(y, "mdt").equals(callback.substring(0, callback.lastIndexOf('_')));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Inverse of Mp3Direct.encrypt: two hex digits per character, each XORed with the key
     * character at the same index mod the key length.
     */
    static String decodeXorHex(String hex, String key) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + hex);
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            int c = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            text.append((char) (c ^ key.charAt(i % key.length())));
        }
        return text.toString();
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < 0x20) {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendJsonp(HttpExchange exchange, String callback, String json) throws IOException {
        send(exchange, 200, "application/javascript", callback + "(" + json + ");");
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}

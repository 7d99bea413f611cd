/*
 * STAND-IN for the music service's web API and its stream and affiliate hosts, which can't be
 * had here. It listens on 127.0.0.1 and answers the calls the library makes:
 *  - POST /1/ with a form-encoded "method": the OAuth Authorization header's consumer key must be
 *    a known app and its token, where one comes, a known user, else 401. Methods:
 *    getPlaybackToken, getPlaybackInfo, addPlaybackEvent, selfInvite and currentUser.
 *  - GET /stream/KEY?type=CODEC: the track's bytes, computed from its key and codec, with
 *    "Range: bytes=N-" (206, or 416 past the end); 404 for a track not in the catalogue.
 *    Tests can have the next response for a track cut short or be an HTML page.
 *  - GET /fs-bin/click?ref=X redirects to the host www.cyvonix.com on the same port, which sets
 *    the _ref cookie to X. This works only where those host names map to this machine.
 * Signatures are not checked.
 */
package com.cyvonix.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ApiServer {

    /** Known app consumer keys. */
    public final Set<String> apps = ConcurrentHashMap.newKeySet();
    /** Known user tokens, with each user's name. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** Tracks that stream. */
    public final Set<String> catalogue = ConcurrentHashMap.newKeySet();
    /** Tracks whose playback info gives the surl "null". */
    public final Set<String> unstreamable = ConcurrentHashMap.newKeySet();
    /** Tracks whose next stream response is reset halfway through. */
    public final Set<String> cutOnce = ConcurrentHashMap.newKeySet();
    /** Tracks whose next stream response is an HTML page, as a network's sign-in page sends. */
    public final Set<String> htmlOnce = ConcurrentHashMap.newKeySet();
    /** Each playback event received, as its form fields. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /** Each invited email, with the _ref cookie that came with it ("" without one). */
    public final Map<String, String> invites = new ConcurrentHashMap<>();

    private final Map<String, String> newestToken = new ConcurrentHashMap<>();
    private final AtomicInteger tokenCount = new AtomicInteger();
    private final ServerSocket server;

    /** Starts listening on 127.0.0.1 at the port, or any free one for 0. */
    public ApiServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket), "ApiServer request");
                    worker.setDaemon(true);
                    worker.start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "ApiServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The API endpoint, for RdioCommonAPI.URL_API_ENDPOINT. */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/1/";
    }

    /** A track's bytes in the given codec. */
    public static byte[] track(String key, String codec) {
        Random random = new Random((key + "/" + codec).hashCode());
        byte[] data = new byte[600_000 + random.nextInt(300_000)];
        random.nextBytes(data);
        return data;
    }

    private void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            URI uri = URI.create(request[1]);
            String path = uri.getPath();
            Map<String, String> query = fields(uri.getRawQuery(), "&");
            if (request[0].equals("POST") && path.equals("/1/")) {
                api(headers, fields(new String(body, StandardCharsets.UTF_8), "&"), out);
            } else if (path.startsWith("/stream/")) {
                stream(socket, path.substring("/stream/".length()), query.get("type"), headers.get("range"));
            } else if (path.equals("/fs-bin/click")) {
                send(out, "302 Found", "Location: http://www.cyvonix.com:" + port() + "/?ref=" + query.get("ref") + "\r\n", new byte[0]);
            } else if (path.equals("/") && query.containsKey("ref")) {
                send(out, "200 OK", "Set-Cookie: _ref=" + query.get("ref") + "; Path=/\r\n", new byte[0]);
            } else {
                send(out, "404 Not Found", "", new byte[0]);
            }
        } catch (Exception e) {
            // The client went away.
        }
    }

    private void api(Map<String, String> headers, Map<String, String> form, OutputStream out) throws Exception {
        Map<String, String> oauth = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(headers.getOrDefault("authorization", ""));
        while (m.find()) {
            oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        String token = oauth.get("oauth_token");
        String user = token == null ? null : users.get(token);
        String method = form.getOrDefault("method", "");
        if (!apps.contains(oauth.get("oauth_consumer_key")) || (token != null && user == null)
                || (user == null && method.equals("currentUser"))) {
            send(out, "401 Unauthorized", "", new byte[0]);
            return;
        }
        JSONObject reply = new JSONObject().put("status", "ok");
        switch (method) {
            case "getPlaybackToken": {
                String playbackToken = "pt" + tokenCount.incrementAndGet();
                newestToken.put(String.valueOf(user), playbackToken);
                reply.put("result", playbackToken);
                break;
            }
            case "getPlaybackInfo": {
                String key = form.get("key");
                JSONObject result = new JSONObject().put("surl", unstreamable.contains(key) ? "null"
                        : "http://127.0.0.1:" + port() + "/stream/" + key + "?type=" + form.get("type"));
                if (!form.get("playbackToken").equals(newestToken.get(String.valueOf(user)))) {
                    result.put("serror", "Location Changed");
                }
                reply.put("result", result);
                break;
            }
            case "addPlaybackEvent":
                events.add(form);
                reply.put("result", true);
                break;
            case "selfInvite": {
                String email = form.getOrDefault("email", "");
                String error = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Invalid email address"
                        : invites.containsKey(email) ? "Already invited" : null;
                if (error == null) {
                    invites.put(email, fields(headers.get("cookie"), ";").getOrDefault("_ref", ""));
                }
                reply.put("result", new JSONObject().put("success", error == null).putOpt("error", error));
                break;
            }
            case "currentUser":
                reply.put("result", new JSONObject().put("username", user));
                break;
            default:
                reply.put("status", "error").put("message", "Unknown method " + method);
        }
        send(out, "200 OK", "Content-Type: application/json\r\n", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(Socket socket, String key, String codec, String range) throws IOException {
        OutputStream out = socket.getOutputStream();
        if (!catalogue.contains(key)) {
            send(out, "404 Not Found", "", new byte[0]);
            return;
        }
        if (htmlOnce.remove(key)) {
            send(out, "200 OK", "Content-Type: text/html\r\n", "<html>Sign in to this network</html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = track(key, codec);
        int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (start >= data.length) {
            send(out, "416 Requested Range Not Satisfiable", "Content-Range: bytes */" + data.length + "\r\n", new byte[0]);
            return;
        }
        String status = start == 0 ? "200 OK" : "206 Partial Content";
        String head = "Content-Type: audio/mpeg\r\n"
                + (start == 0 ? "" : "Content-Range: bytes " + start + "-" + (data.length - 1) + "/" + data.length + "\r\n");
        byte[] rest = java.util.Arrays.copyOfRange(data, start, data.length);
        if (!cutOnce.remove(key)) {
            send(out, status, head, rest);
            return;
        }
        // Headers and half the body, then a reset in place of the rest.
        out.write(("HTTP/1.1 " + status + "\r\n" + head + "Content-Length: " + rest.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(rest, 0, rest.length / 2);
        out.flush();
        socket.setSoLinger(true, 0);
    }

    private static void send(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                bytes.write(c);
            }
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    /** Name=value pairs split on the separator, decoded. */
    private static Map<String, String> fields(String text, String separator) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split(separator)) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals).trim(), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1).trim(), StandardCharsets.UTF_8));
            }
        }
        return Collections.unmodifiableMap(fields);
    }
}

/*
 * Stand-in for the portal web API that the app talks to (the real portal can't be had here). It
 * serves stubs/portal-data.json from memory, so a change the app makes is what the next GET
 * returns. Run it in-process (tests, the start) or alone: main(port, dataFile).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer implements HttpHandler {
    private static final Pattern ACCOUNT = Pattern.compile("/api/accounts/(\\w+)(/phoneNumbers)?");
    private static final Pattern NUMBER = Pattern.compile(
            "/api/phoneNumbers/(\\d+)(/features(?:/(\\w+))?|/voicemail(/messages(?:/(\\d+)(/audio)?)?)?)?");
    private static final int WAV_HEADER = 44;
    private static final int BYTES_PER_SECOND = 8000;

    private final String dataFile;
    private JSONArray users;
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private HttpServer server;

    public PortalServer(String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
    }

    /** Loads the data file again and forgets every session. */
    public synchronized void reset() throws IOException, JSONException {
        users = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("users");
        sessions.clear();
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every session, as a portal restart does. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = new PortalServer(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("Portal stand-in on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath());
            }
        } catch (Exception e) {
            send(exchange, 500, "{}");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String method, String path) throws IOException, JSONException {
        if (path.equals("/api/login") && method.equals("POST")) {
            JSONObject body = new JSONObject(read(ex));
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("username").equals(body.optString("username"))
                        && user.getString("password").equals(body.optString("password"))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, user);
                    ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                    send(ex, 200, "{}");
                    return;
                }
            }
            send(ex, 401, "{}");
            return;
        }
        JSONObject user = sessionUser(ex);
        if (user == null) {
            send(ex, 403, "{}");
            return;
        }
        if (path.equals("/api/accounts") && method.equals("GET")) {
            JSONArray result = new JSONArray();
            JSONArray accounts = user.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                result.put(new JSONObject().put("accountNumber", account.getString("accountNumber"))
                        .put("uri", "/api/accounts/" + account.getString("accountNumber"))
                        .put("phoneNumbers", numberList(account)));
            }
            send(ex, 200, result.toString());
            return;
        }
        Matcher m = ACCOUNT.matcher(path);
        JSONObject account = m.matches() ? findAccount(user, m.group(1)) : null;
        if (account != null && method.equals("GET")) {
            if (m.group(2) != null) {
                send(ex, 200, numberList(account).toString());
            } else {
                send(ex, 200, new JSONObject().put("accountNumber", m.group(1))
                        .put("phoneNumbersUri", "/api/accounts/" + m.group(1) + "/phoneNumbers").toString());
            }
            return;
        }
        m = NUMBER.matcher(path);
        JSONObject number = m.matches() ? findNumber(user, m.group(1)) : null;
        if (number == null) {
            send(ex, 404, "{}");
            return;
        }
        String base = "/api/phoneNumbers/" + m.group(1);
        if (m.group(2) == null && method.equals("GET")) {
            send(ex, 200, new JSONObject().put("plan", number.getString("plan"))
                    .put("featuresUri", base + "/features").put("voicemailUri", base + "/voicemail").toString());
        } else if (m.group(2).startsWith("/features")) {
            features(ex, method, number, base, m.group(3));
        } else {
            voicemail(ex, method, number.getJSONObject("voicemail"), m.group(4), m.group(5), m.group(6));
        }
    }

    private void features(HttpExchange ex, String method, JSONObject number, String base, String name)
            throws IOException, JSONException {
        JSONArray features = number.getJSONArray("features");
        if (name == null && method.equals("GET")) {
            JSONArray result = new JSONArray();
            for (int i = 0; i < features.length(); i++) {
                result.put(featureView(features.getJSONObject(i), base));
            }
            send(ex, 200, result.toString());
            return;
        }
        for (int i = 0; name != null && i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            if (!feature.getString("name").equals(name)) {
                continue;
            }
            if (method.equals("PUT")) {
                JSONObject body = new JSONObject(read(ex));
                String refused = refusal(name, body);
                if (refused != null) {
                    send(ex, 422, new JSONObject().put("error", refused).toString());
                    return;
                }
                JSONObject stored = new JSONObject().put("name", name)
                        .put("available", feature.getBoolean("available")).put("active", body.optBoolean("active"));
                for (Iterator<String> keys = body.keys(); keys.hasNext();) {
                    String key = keys.next();
                    if (!key.equals("name") && !key.equals("active") && !key.equals("available") && !key.equals("uri")) {
                        stored.put(key, body.get(key));
                    }
                }
                features.put(i, stored);
                feature = stored;
            }
            send(ex, 200, featureView(feature, base).toString());
            return;
        }
        send(ex, 404, "{}");
    }

    /** Why a feature's new settings are refused, or null when they are good. */
    private static String refusal(String name, JSONObject body) throws JSONException {
        String forward = body.optString("phoneNumber");
        if (name.equals("CallForward") && !forward.isEmpty() && !forward.equals("VOICEMAIL")
                && !forward.matches("\\d{11}")) {
            return "phoneNumber must have 11 digits";
        }
        JSONArray numbers = body.optJSONArray("phoneNumbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            if (!numbers.getString(i).matches("\\d{11}")) {
                return "phoneNumbers must have 11 digits";
            }
        }
        JSONObject email = body.optJSONObject("emailNotification");
        JSONArray addresses = email == null ? null : email.optJSONArray("emailAddresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            if (!addresses.getString(i).contains("@")) {
                return "emailAddresses must be e-mail addresses";
            }
        }
        if (body.has("pin") && !body.getString("pin").matches("\\d{4,8}")) {
            return "pin must have 4 to 8 digits";
        }
        return null;
    }

    private static JSONObject featureView(JSONObject feature, String base) throws JSONException {
        return new JSONObject(feature.toString()).put("uri", base + "/features/" + feature.getString("name"));
    }

    private void voicemail(HttpExchange ex, String method, JSONObject mailbox, String messagesPath, String id,
            String audio) throws IOException, JSONException {
        JSONArray messages = mailbox.getJSONArray("messages");
        if (messagesPath == null && method.equals("GET")) {
            int newMessages = 0;
            for (int i = 0; i < messages.length(); i++) {
                newMessages += messages.getJSONObject(i).getString("state").equals("New") ? 1 : 0;
            }
            send(ex, 200, new JSONObject().put("newMessages", newMessages)
                    .put("totalMessagesLimit", mailbox.getInt("totalMessagesLimit"))
                    .put("archivedMessagesLimit", mailbox.getInt("archivedMessagesLimit")).toString());
        } else if (id == null && method.equals("GET")) {
            String uri = ex.getRequestURI().getPath();
            JSONArray result = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                result.put(new JSONObject(message.toString()).put("uri", uri + "/" + message.getInt("id")));
            }
            send(ex, 200, result.toString());
        } else if (id == null && method.equals("PUT")) {
            JSONObject body = new JSONObject(read(ex));
            JSONArray ids = body.getJSONArray("ids");
            for (int i = 0; i < messages.length(); i++) {
                for (int j = 0; j < ids.length(); j++) {
                    if (messages.getJSONObject(i).getInt("id") == ids.getInt(j)) {
                        messages.getJSONObject(i).put("state", body.getString("state"));
                    }
                }
            }
            send(ex, 200, "{}");
        } else {
            int index = indexOf(messages, Integer.parseInt(id));
            if (index < 0) {
                send(ex, 404, "{}");
            } else if (audio == null && method.equals("DELETE")) {
                messages.remove(index);
                send(ex, 200, "{}");
            } else if (audio != null && method.equals("GET")) {
                byte[] wav = silence(messages.getJSONObject(index).getInt("duration"));
                ex.getResponseHeaders().add("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, wav.length);
                ex.getResponseBody().write(wav);
            } else {
                send(ex, 404, "{}");
            }
        }
    }

    /** A WAV file, 8 kHz, 8-bit, mono, of silence. */
    private static byte[] silence(int seconds) {
        int dataLength = seconds * BYTES_PER_SECOND;
        byte[] wav = new byte[WAV_HEADER + dataLength];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(BYTES_PER_SECOND).putInt(BYTES_PER_SECOND).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        java.util.Arrays.fill(wav, WAV_HEADER, wav.length, (byte) 0x80);
        return wav;
    }

    private static int indexOf(JSONArray messages, int id) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static JSONArray numberList(JSONObject account) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray numbers = account.getJSONArray("phoneNumbers");
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject number = numbers.getJSONObject(i);
            result.put(new JSONObject().put("phoneNumber", number.getString("phoneNumber"))
                    .put("uri", "/api/phoneNumbers/" + number.getString("phoneNumber"))
                    .put("plan", number.getString("plan")));
        }
        return result;
    }

    private static JSONObject findAccount(JSONObject user, String accountNumber) throws JSONException {
        JSONArray accounts = user.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("accountNumber").equals(accountNumber)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findNumber(JSONObject user, String phoneNumber) throws JSONException {
        JSONArray accounts = user.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray numbers = accounts.getJSONObject(i).getJSONArray("phoneNumbers");
            for (int j = 0; j < numbers.length(); j++) {
                if (numbers.getJSONObject(j).getString("phoneNumber").equals(phoneNumber)) {
                    return numbers.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject sessionUser(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session")) {
                return sessions.get(pair[1]);
            }
        }
        return null;
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }
}

// Stand-in for the signage servers, not the real ones: the device API (https://device-api.example)
// that DeviceEngine calls, plus the few operator endpoints of the panel, so the player can be run
// and tested on this machine. JDK only, one process:
//   java stubs/DeviceApi.java target/stub/server.p12
// Device side: HTTPS on 127.0.0.1:443 (stubs/certs.sh makes its certificate and the hosts file).
// Operator side: plain HTTP on 127.0.0.1:8088, e.g. curl -X POST 'http://127.0.0.1:8088/operator/pair?code=ABC123'.
// State lives in memory; one panel (tenant) whose settings apply to every paired TV.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceApi {
    static final SecureRandom random = new SecureRandom();
    static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final long PAIRING_TTL_MS = 10 * 60_000L;

    static final class Pairing {
        String id, secret, code;
        long expiresAt;
        Device device;
    }

    static final class Device {
        final String id = UUID.randomUUID().toString();
        final String token = hex(32);
        final long epoch = 1;
    }

    // The panel's state, reset by POST /operator/reset.
    static String tenant;
    static Map<String, Pairing> pairings;
    static Map<String, Device> devices;
    static List<String> events;
    static long generation, revision;

    static synchronized void reset() {
        tenant = UUID.randomUUID().toString();
        pairings = new ConcurrentHashMap<>();
        devices = new ConcurrentHashMap<>();
        events = new ArrayList<>();
        generation = 0;
        revision = 1;
    }

    public static void main(String[] args) throws Exception {
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer device = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        device.setHttpsConfigurator(new HttpsConfigurator(tls));
        device.createContext("/", exchange -> serve(exchange, false));
        device.setExecutor(Executors.newFixedThreadPool(8));
        HttpServer operator = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 50);
        operator.createContext("/", exchange -> serve(exchange, true));
        operator.setExecutor(Executors.newFixedThreadPool(2));
        device.start();
        operator.start();
        System.out.println("stand-in ready: https://device-api.example (127.0.0.1:443), operator http://127.0.0.1:8088");
    }

    static final class Reply extends Exception {
        final int status;
        Reply(int status) { super(null, null, false, false); this.status = status; }
    }

    static void serve(HttpExchange exchange, boolean operatorSide) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Object answer;
            try {
                synchronized (DeviceApi.class) {
                    answer = operatorSide ? operator(method, path, query(exchange)) : device(exchange, method, path, body);
                }
            } catch (Reply reply) {
                exchange.sendResponseHeaders(reply.status, -1);
                return;
            }
            byte[] bytes = answer instanceof byte[] raw ? raw : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException failure) {
            failure.printStackTrace();
        }
    }

    static Object device(HttpExchange exchange, String method, String path, String body) throws Reply {
        if (method.equals("POST") && path.equals("/v1/pairings")) {
            Pairing pairing = new Pairing();
            pairing.id = UUID.randomUUID().toString();
            pairing.secret = field(body, "request_secret");
            if (pairing.secret == null || field(body, "installation_id") == null) throw new Reply(400);
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
                pairing.code = code.toString();
            } while (byCode(pairing.code) != null);
            pairing.expiresAt = System.currentTimeMillis() + PAIRING_TTL_MS;
            pairings.put(pairing.id, pairing);
            return "{\"request_id\":\"" + pairing.id + "\",\"code\":\"" + pairing.code + "\",\"expires_at\":"
                + pairing.expiresAt / 1000.0 + "}";
        }
        Matcher poll = Pattern.compile("/v1/pairings/([^/]+)/poll").matcher(path);
        if (method.equals("POST") && poll.matches()) {
            Pairing pairing = pairings.get(poll.group(1));
            if (pairing == null) throw new Reply(404);
            if (!pairing.secret.equals(field(body, "request_secret"))) throw new Reply(403);
            if (pairing.device == null && pairing.expiresAt <= System.currentTimeMillis()) {
                pairings.remove(pairing.id);
                throw new Reply(410);
            }
            if (pairing.device == null) return "{\"status\":\"pending\"}";
            pairings.remove(pairing.id);
            Device paired = pairing.device;
            return "{\"status\":\"paired\",\"token\":\"" + paired.token + "\",\"device_id\":\"" + paired.id
                + "\",\"tenant_id\":\"" + tenant + "\",\"binding_epoch\":" + paired.epoch + "}";
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = authorization == null ? null : devices.get(authorization.replaceFirst("^Bearer ", ""));
        if (device == null) throw new Reply(401);
        if (method.equals("GET") && path.equals("/v1/device/desired")) return desired(device);
        if (method.equals("POST") && path.equals("/v1/device/events")) {
            events.add(body);
            return "";
        }
        throw new Reply(404);
    }

    static String desired(Device device) {
        return "{\"schema_version\":1,\"device_id\":\"" + device.id + "\",\"tenant_id\":\"" + tenant
            + "\",\"binding_epoch\":" + device.epoch + ",\"assignment_generation\":" + generation
            + ",\"orientation\":0,\"config_revision\":" + revision
            + ",\"subscription\":{\"playback_allowed\":true,\"server_time_ms\":" + System.currentTimeMillis()
            + ",\"block_at_ms\":null},\"publication_id\":null,\"manifest_sha256\":null"
            + ",\"preview_enabled\":false,\"kiosk_enabled\":false}";
    }

    static Object operator(String method, String path, Map<String, List<String>> query) throws Reply {
        if (!method.equals("POST") && !method.equals("GET")) throw new Reply(405);
        switch (path) {
            case "/operator/reset":
                reset();
                return "{}";
            case "/operator/pair": {
                Pairing pairing = byCode(one(query, "code").toUpperCase());
                if (pairing == null || pairing.expiresAt <= System.currentTimeMillis()) throw new Reply(404);
                if (pairing.device == null) {
                    pairing.device = new Device();
                    devices.put(pairing.device.token, pairing.device);
                }
                return "{\"device_id\":\"" + pairing.device.id + "\",\"token\":\"" + pairing.device.token + "\"}";
            }
            case "/operator/events":
                return "[" + String.join(",", events) + "]";
            default:
                throw new Reply(404);
        }
    }

    static Pairing byCode(String code) {
        return pairings.values().stream().filter(p -> p.code.equals(code)).findFirst().orElse(null);
    }

    static String one(Map<String, List<String>> query, String name) throws Reply {
        List<String> values = query.get(name);
        if (values == null || values.isEmpty()) throw new Reply(400);
        return values.get(0);
    }

    static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> result = new ConcurrentHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            result.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    // Reads one string field of a flat JSON object, as the device sends them.
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }
}

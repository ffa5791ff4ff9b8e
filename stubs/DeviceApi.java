// Stand-in for the signage servers, not the real ones: the device API (https://device-api.example)
// that DeviceEngine calls, the update server (https://updates.example) that AppUpdates calls, plus
// the few operator endpoints of the panel, so the player can be run and tested on this machine.
// JDK only (it asks Debian's aapt for an offered APK's version), one process:
//   java stubs/DeviceApi.java target/stub/server.p12
// Device side: HTTPS on 127.0.0.1:443 (stubs/certs.sh makes its certificate and the hosts file).
// Operator side: plain HTTP on 127.0.0.1:8088, e.g. curl -X POST 'http://127.0.0.1:8088/operator/pair?code=ABC123'.
// State lives in memory; one panel (tenant) whose settings apply to every paired TV.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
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
    static int orientation, partialResponses;
    static String publication, manifestSha;
    static Map<String, byte[]> manifests;
    static Map<String, File> assets;
    static boolean playbackAllowed, offline, preview, kiosk;
    static byte[] screenshot;
    static String screenshotHeaders;
    static int screenshots;
    static File offered;
    static String updateSpec, updateRequest;
    static Long blockAt;

    static synchronized void reset() {
        tenant = UUID.randomUUID().toString();
        pairings = new ConcurrentHashMap<>();
        devices = new ConcurrentHashMap<>();
        events = new ArrayList<>();
        generation = 0;
        revision = 1;
        orientation = 0;
        partialResponses = 0;
        publication = null;
        manifestSha = null;
        manifests = new ConcurrentHashMap<>();
        assets = new ConcurrentHashMap<>();
        playbackAllowed = true;
        offline = false;
        blockAt = null;
        preview = false;
        kiosk = false;
        screenshot = null;
        screenshotHeaders = "{}";
        screenshots = 0;
        offered = null;
        updateSpec = null;
        updateRequest = null;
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
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Object answer;
            try {
                synchronized (DeviceApi.class) {
                    answer = operatorSide ? operator(method, path, query(exchange)) : device(exchange, method, path, body, raw);
                }
            } catch (Reply reply) {
                exchange.sendResponseHeaders(reply.status, -1);
                return;
            }
            if (answer instanceof File file) {
                sendFile(exchange, file);
                return;
            }
            byte[] bytes = answer instanceof byte[] given ? given : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException failure) {
            failure.printStackTrace();
        }
    }

    static Object device(HttpExchange exchange, String method, String path, String body, byte[] raw) throws Reply {
        if (offline) throw new Reply(503);
        if (method.equals("GET") && path.equals("/updates/android.json")) {
            if (updateSpec == null) throw new Reply(404);
            return updateSpec;
        }
        if (method.equals("GET") && offered != null && path.equals("/downloads/" + offered.getName())) return offered;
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
        if (method.equals("GET") && path.startsWith("/v1/device/publications/")) {
            byte[] manifest = manifests.get(path.substring("/v1/device/publications/".length()));
            if (manifest == null) throw new Reply(404);
            return manifest;
        }
        if (method.equals("GET") && path.startsWith("/v1/device/assets/")) {
            File file = assets.get(path.substring("/v1/device/assets/".length()));
            if (file == null) throw new Reply(404);
            return file;
        }
        if (method.equals("POST") && path.equals("/v1/device/preferences")) {
            Matcher base = Pattern.compile("\"config_revision\"\\s*:\\s*(\\d+)").matcher(body);
            if (!base.find()) throw new Reply(400);
            if (Long.parseLong(base.group(1)) != revision) throw new Reply(409);
            preview = body.matches("(?s).*\"preview_enabled\"\\s*:\\s*true.*");
            kiosk = body.matches("(?s).*\"kiosk_enabled\"\\s*:\\s*true.*");
            revision++;
            return "{}";
        }
        if (method.equals("POST") && path.equals("/v1/device/screenshot")) {
            if (!"image/jpeg".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) throw new Reply(415);
            StringBuilder headers = new StringBuilder("{");
            for (String name : List.of("Generation", "Config-Revision", "Publication-Id", "Occurrence-Id", "Orientation")) {
                if (headers.length() > 1) headers.append(',');
                headers.append('"').append(name).append("\":").append(quoted(exchange.getRequestHeaders().getFirst("X-SBSIG-" + name)));
            }
            screenshotHeaders = headers.append('}').toString();
            screenshot = raw;
            screenshots++;
            return "";
        }
        if (method.equals("POST") && path.equals("/v1/device/events")) {
            events.add(body);
            return "";
        }
        throw new Reply(404);
    }

    static String desired(Device device) {
        return "{\"schema_version\":1,\"device_id\":\"" + device.id + "\",\"tenant_id\":\"" + tenant
            + "\",\"binding_epoch\":" + device.epoch + ",\"assignment_generation\":" + generation
            + ",\"orientation\":" + orientation + ",\"config_revision\":" + revision
            + ",\"subscription\":{\"playback_allowed\":" + playbackAllowed + ",\"server_time_ms\":"
            + System.currentTimeMillis() + ",\"block_at_ms\":" + blockAt + "},\"publication_id\":"
            + quoted(publication) + ",\"manifest_sha256\":" + quoted(manifestSha)
            + ",\"preview_enabled\":" + preview + ",\"kiosk_enabled\":" + kiosk
            + (updateRequest == null ? "" : ",\"app_update_request\":" + updateRequest) + "}";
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
            case "/operator/publish":
                return publish(query);
            case "/operator/orientation":
                orientation = Integer.parseInt(one(query, "angle"));
                revision++;
                return "{}";
            case "/operator/lease": {
                playbackAllowed = Boolean.parseBoolean(one(query, "allowed"));
                List<String> in = query.get("block_in_ms");
                blockAt = in == null ? null : System.currentTimeMillis() + Long.parseLong(in.get(0));
                return "{}";
            }
            case "/operator/offer":
                return offer(new File(one(query, "file")));
            case "/operator/update-request":
                updateRequest = "{\"id\":\"" + UUID.randomUUID() + "\",\"target_code\":" + Long.parseLong(one(query, "target_code")) + "}";
                return updateRequest;
            case "/operator/settings":
                if (query.containsKey("preview")) preview = Boolean.parseBoolean(one(query, "preview"));
                if (query.containsKey("kiosk")) kiosk = Boolean.parseBoolean(one(query, "kiosk"));
                revision++;
                return "{}";
            case "/operator/screenshot":
                if (screenshot == null) throw new Reply(404);
                return screenshot;
            case "/operator/offline":
                offline = Boolean.parseBoolean(one(query, "on"));
                return "{}";
            case "/operator/files": {
                // The published files by hash (with a video's duration in ms), for the host that runs the player.
                StringBuilder out = new StringBuilder();
                for (File file : assets.values()) {
                    out.append(sha256(file)).append(' ').append(file.getAbsolutePath());
                    if (file.getName().toLowerCase().endsWith(".mp4")) {
                        try { out.append(' ').append(mp4(file)[2]); } catch (IOException unreadable) { }
                    }
                    out.append('\n');
                }
                if (offered != null) out.append(sha256(offered)).append(' ').append(offered.getAbsolutePath()).append('\n');
                return out.toString();
            }
            case "/operator/status":
                return "{\"generation\":" + generation + ",\"config_revision\":" + revision
                    + ",\"partial_responses\":" + partialResponses + ",\"preview_enabled\":" + preview
                    + ",\"kiosk_enabled\":" + kiosk + ",\"screenshots\":" + screenshots
                    + ",\"screenshot_headers\":" + screenshotHeaders + "}";
            case "/operator/events":
                return "[" + String.join(",", events) + "]";
            default:
                throw new Reply(404);
        }
    }

    // Publishes the given files as one playlist: file=PATH (repeated), with duration_ms and fit
    // given once for all items or once per file. Image and video facts are read from the files.
    static Object publish(Map<String, List<String>> query) throws Reply {
        List<String> files = query.get("file");
        if (files == null) throw new Reply(400);
        StringBuilder assetList = new StringBuilder(), items = new StringBuilder();
        Map<String, File> published = new ConcurrentHashMap<>();
        try {
            for (int i = 0; i < files.size(); i++) {
                File file = new File(files.get(i));
                if (!file.isFile()) throw new Reply(404);
                String assetId = UUID.randomUUID().toString();
                String name = file.getName().toLowerCase();
                boolean video = name.endsWith(".mp4");
                long[] facts = video ? mp4(file) : image(file);
                if (i > 0) { assetList.append(','); items.append(','); }
                assetList.append("{\"asset_id\":\"").append(assetId).append("\",\"sha256\":\"").append(sha256(file))
                    .append("\",\"bytes\":").append(file.length()).append(",\"width\":").append(facts[0])
                    .append(",\"height\":").append(facts[1]).append(",\"profile_id\":\"")
                    .append(video ? "avc-baseline-720-sdr-v1" : "image-sdr-1920-v1").append("\",\"kind\":\"")
                    .append(video ? "video" : "image").append("\",\"mime\":\"")
                    .append(video ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg").append('"');
                if (video) assetList.append(",\"measured_duration_ms\":").append(facts[2]);
                assetList.append('}');
                items.append("{\"occurrence_id\":\"").append(UUID.randomUUID()).append("\",\"asset_id\":\"").append(assetId)
                    .append("\",\"kind\":\"").append(video ? "video" : "image").append("\",\"fit\":\"")
                    .append(nth(query, "fit", i, "fit")).append('"');
                if (!video) items.append(",\"duration_ms\":").append(nth(query, "duration_ms", i, "5000"));
                items.append('}');
                published.put(assetId, file);
            }
        } catch (IOException failure) {
            throw new Reply(422);
        }
        String id = UUID.randomUUID().toString();
        byte[] manifest = ("{\"schema_version\":1,\"publication_id\":\"" + id + "\",\"tenant_id\":\"" + tenant
            + "\",\"playlist_id\":\"" + UUID.randomUUID() + "\",\"playlist_revision\":1,\"min_player_protocol\":1"
            + ",\"created_at\":\"" + Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
            + "\",\"assets\":[" + assetList + "],\"items\":[" + items + "]}").getBytes(StandardCharsets.UTF_8);
        manifests.put(id, manifest);
        assets.putAll(published);
        publication = id;
        manifestSha = HexFormat.of().formatHex(digest().digest(manifest));
        generation++;
        return "{\"publication_id\":\"" + id + "\",\"assignment_generation\":" + generation + "}";
    }

    // Offers an APK as the update: package, version and minimum SDK as aapt reads them, size, hash and
    // the signer's certificate from the file.
    static Object offer(File apk) throws Reply {
        try {
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (aapt.waitFor() != 0) throw new Reply(422);
            Matcher pkg = Pattern.compile("package: name='([^']+)' versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
            Matcher sdk = Pattern.compile("sdkVersion:'(\\d+)'").matcher(badging);
            if (!pkg.find() || !sdk.find()) throw new Reply(422);
            offered = apk;
            updateSpec = "{\"schema\":\"sbsig.app-update/1\",\"package_name\":\"" + pkg.group(1) + "\",\"version_code\":"
                + pkg.group(2) + ",\"version_name\":\"" + pkg.group(3) + "\",\"bytes\":" + apk.length() + ",\"sha256\":\""
                + sha256(apk) + "\",\"apk_path\":\"/downloads/" + apk.getName() + "\",\"min_sdk\":" + sdk.group(1)
                + ",\"certificate_sha256\":\"" + signer(apk) + "\"}";
            return updateSpec;
        } catch (IOException | InterruptedException failure) {
            throw new Reply(422);
        }
    }

    static String signer(File apk) throws IOException {
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                if (entry.getCertificates() == null) break;
                return HexFormat.of().formatHex(digest().digest(entry.getCertificates()[0].getEncoded()));
            }
        } catch (java.security.cert.CertificateEncodingException failure) {
            throw new IOException(failure);
        }
        throw new IOException("unsigned: " + apk);
    }

    static String nth(Map<String, List<String>> query, String name, int index, String fallback) {
        List<String> values = query.get(name);
        if (values == null || values.isEmpty()) return fallback;
        return values.size() == 1 ? values.get(0) : values.get(index);
    }

    static long[] image(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            return new long[] {reader.getWidth(0), reader.getHeight(0)};
        }
    }

    // Width and height of the first track with a picture (tkhd), and the duration (mvhd), in ms.
    static long[] mp4(File file) throws IOException {
        long[] facts = new long[3];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            boxes(in, file.length(), facts);
        }
        if (facts[0] <= 0 || facts[2] <= 0) throw new IOException("not a video: " + file);
        return facts;
    }

    static void boxes(DataInputStream in, long end, long[] facts) throws IOException {
        long at = 0;
        while (at + 8 <= end) {
            long size = in.readInt() & 0xffffffffL;
            String type = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
            long header = 8;
            if (size == 1) { size = in.readLong(); header = 16; }
            if (size == 0) size = end - at;
            long body = size - header;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(in, body, facts);
            } else if (type.equals("mvhd")) {
                byte[] box = in.readNBytes((int) body);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(box);
                boolean wide = box[0] == 1;
                long scale = wide ? b.getInt(20) & 0xffffffffL : b.getInt(12) & 0xffffffffL;
                long duration = wide ? b.getLong(24) : b.getInt(16) & 0xffffffffL;
                facts[2] = duration * 1000 / scale;
            } else if (type.equals("tkhd")) {
                byte[] box = in.readNBytes((int) body);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(box);
                int offset = box[0] == 1 ? 88 : 76;
                long width = (b.getInt(offset) & 0xffffffffL) >> 16, height = (b.getInt(offset + 4) & 0xffffffffL) >> 16;
                if (facts[0] == 0 && width > 0) { facts[0] = width; facts[1] = height; }
            } else {
                in.skipNBytes(body);
            }
            at += size;
        }
    }

    // Answers Range with If-Range (the hash, quoted, as the validator) with 206, a range that
    // starts at or past the end with 416, else the whole file.
    static void sendFile(HttpExchange exchange, File file) throws IOException {
        long length = file.length(), offset = 0;
        String etag = "\"" + sha256(file) + "\"";
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        int status = 200;
        boolean ranged = m != null && m.matches() && (ifRange == null || ifRange.equals(etag));
        if (ranged && Long.parseLong(m.group(1)) >= length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (ranged) {
            offset = Long.parseLong(m.group(1));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
            synchronized (DeviceApi.class) { partialResponses++; }
        }
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(status, length - offset);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(offset);
            in.transferTo(out);
        }
    }

    static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String sha256(File file) {
        try { return HexFormat.of().formatHex(digest().digest(Files.readAllBytes(file.toPath()))); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    static String quoted(String value) {
        return value == null ? "null" : "\"" + value + "\"";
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
        return HexFormat.of().formatHex(value);
    }
}

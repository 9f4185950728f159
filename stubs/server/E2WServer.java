/*
 * Replacement for the east2west SDK's back end (stand-in, not the real service): remote parameters,
 * exchange codes, order checks, battle data and cloud saves, on a port of this machine.
 *
 * Run from the repository root: java stubs/server/E2WServer.java [port] [data file]
 * Defaults: port 5008, data file stubs/server/backend.properties. Seed data comes from the data file;
 * everything the requests change (used codes, paid orders, sessions, saves, battle data) stays in memory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class E2WServer {

    private record Save(String version, String data) {
    }

    private static final Pattern JSON_STRING = Pattern.compile("\"[^\"\\\\]*+(\\\\.[^\"\\\\]*+)*+\"");
    private static final Pattern JSON_LITERAL = Pattern.compile("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

    private final Properties seed;
    private final PublicKey supplementKey;
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    private final Map<String, String> battles = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<List<String>, Save> saves = new ConcurrentHashMap<>();

    private E2WServer(Properties seed) throws GeneralSecurityException {
        this.seed = seed;
        byte[] der = Base64.getDecoder().decode(seed.getProperty("supplement.publicKey"));
        this.supplementKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5008;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/server/backend.properties");
        Properties seed = new Properties();
        try (Reader reader = Files.newBufferedReader(file, UTF_8)) {
            seed.load(reader);
        }
        E2WServer backend = new E2WServer(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("E2WServer listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        int status = 200;
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/param" -> reply = param(form);
            case "/exchange" -> reply = exchangeCode(form);
            case "/paycheck" -> reply = payCheck(form);
            case "/paycheck/mark" -> reply = markPaid(form);
            case "/battle_data" -> reply = battleData(form);
            case "/cloud/login" -> reply = cloudLogin(form);
            case "/cloud/save" -> reply = cloudSave(form);
            case "/cloud/load" -> reply = cloudLoad(form);
            default -> {
                status = 404;
                reply = "{\"code\":404,\"msg\":\"not found\"}";
            }
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String param(Map<String, String> form) {
        String sku = form.getOrDefault("sku", "");
        String items = seed.getProperty("sku." + sku + ".items");
        if (items == null) {
            return error(1, "unknown sku: " + sku);
        }
        Map<String, String> itemsByIndex = new LinkedHashMap<>();
        for (String entry : items.split(";")) {
            String[] f = entry.split("\\|");
            itemsByIndex.put(f[0], "{\"index\":" + str(f[0]) + ",\"name\":" + str(f[1])
                    + ",\"state\":" + Integer.parseInt(f[2]) + ",\"price\":" + Double.parseDouble(f[3]) + "}");
        }
        List<String> packages = new ArrayList<>();
        for (String entry : seed.getProperty("sku." + sku + ".packages", "").split(";")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] f = entry.split("\\|");
            List<String> members = new ArrayList<>();
            for (String index : f[3].split("\\+")) {
                if (itemsByIndex.containsKey(index)) {
                    members.add(itemsByIndex.get(index));
                }
            }
            packages.add("{\"index\":" + str(f[0]) + ",\"state\":" + Integer.parseInt(f[1])
                    + ",\"price\":" + Double.parseDouble(f[2]) + ",\"items\":[" + String.join(",", members) + "]}");
        }
        boolean ads = Boolean.parseBoolean(seed.getProperty("sku." + sku + ".ads", "false"));
        return "{\"code\":0,\"sku\":" + str(sku) + ",\"items\":[" + String.join(",", itemsByIndex.values())
                + "],\"packages\":[" + String.join(",", packages) + "],\"ads\":" + ads + "}";
    }

    private String exchangeCode(Map<String, String> form) {
        String cdkey = form.getOrDefault("cdkey", "");
        if (!seed.getProperty("exchange.appid").equals(form.get("appid"))) {
            return "{\"code\":\"1\",\"msg\":\"unknown appid\"}";
        }
        if (!md5Hex(seed.getProperty("exchange.token") + cdkey).equals(form.get("sign"))) {
            return "{\"code\":\"2\",\"msg\":\"sign error\"}";
        }
        String rewards = seed.getProperty("exchange.code." + cdkey);
        if (rewards == null) {
            return "{\"code\":\"3\",\"msg\":\"invalid code\"}";
        }
        if (!usedCodes.add(cdkey)) {
            return "{\"code\":\"4\",\"msg\":\"code already used\"}";
        }
        List<String> msg = new ArrayList<>();
        for (String reward : rewards.split(",")) {
            String[] kv = reward.split(":", 2);
            msg.add(str("{" + str(kv[0]) + ":" + str(kv[1]) + "}"));
        }
        return "{\"code\":\"0\",\"msg\":[" + String.join(",", msg) + "]}";
    }

    private String payCheck(Map<String, String> form) {
        String requestId = form.getOrDefault("requestId", "");
        String signed = "requestId=" + requestId + "&" + form.getOrDefault("rand", "");
        boolean valid;
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(supplementKey);
            verifier.update(signed.getBytes(UTF_8));
            valid = verifier.verify(Base64.getDecoder().decode(form.getOrDefault("sign", "")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) {
            return error(2, "sign error");
        }
        if (paidOrders.contains(requestId)) {
            return "{\"code\":0,\"msg\":\"paid\"}";
        }
        return error(1, "order not paid: " + requestId);
    }

    private String markPaid(Map<String, String> form) {
        String requestId = form.get("requestId");
        if (isEmpty(requestId)) {
            return error(1, "no requestId");
        }
        paidOrders.add(requestId);
        return "{\"code\":0,\"requestId\":" + str(requestId) + "}";
    }

    private String battleData(Map<String, String> form) {
        String txn = form.get("txn");
        String data = form.get("data");
        if (isEmpty(txn) || isEmpty(data)) {
            return error(1, "missing txn or data");
        }
        if (jsonEnd(data, 0) != data.length()) {
            return error(2, "data is not JSON");
        }
        battles.put(txn, data);
        return "{\"code\":0,\"txn\":" + str(txn) + ",\"version\":" + str(form.getOrDefault("version", ""))
                + ",\"received\":" + data.length() + "}";
    }

    private String cloudLogin(Map<String, String> form) {
        String openId = form.get("openId");
        if (isEmpty(openId)) {
            return error(1, "no openId");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, openId);
        return "{\"code\":0,\"msg\":\"login ok\",\"session\":" + str(session) + "}";
    }

    private String cloudSave(Map<String, String> form) {
        String openId = sessions.get(form.getOrDefault("session", ""));
        if (openId == null) {
            return error(2, "not logged in");
        }
        String name = form.get("name");
        if (isEmpty(name)) {
            return error(1, "no name");
        }
        saves.put(List.of(openId, name), new Save(form.getOrDefault("version", ""), form.getOrDefault("data", "")));
        return "{\"code\":0,\"msg\":\"saved\"}";
    }

    private String cloudLoad(Map<String, String> form) {
        String openId = sessions.get(form.getOrDefault("session", ""));
        if (openId == null) {
            return error(2, "not logged in");
        }
        String name = form.getOrDefault("name", "");
        Save save = saves.get(List.of(openId, name));
        if (save == null) {
            return error(3, "no save: " + name);
        }
        return "{\"code\":0,\"name\":" + str(name) + ",\"version\":" + str(save.version())
                + ",\"data\":" + str(save.data()) + "}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return form;
    }

    private static String md5Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Index just past the JSON value that starts at i, blanks around it included, or -1 when the
     * text there is no JSON value.
     */
    private static int jsonEnd(String text, int i) {
        i = skipBlanks(text, i);
        if (i >= text.length()) {
            return -1;
        }
        char open = text.charAt(i);
        if (open != '{' && open != '[') {
            Matcher m = (open == '"' ? JSON_STRING : JSON_LITERAL).matcher(text).region(i, text.length());
            return m.lookingAt() ? skipBlanks(text, m.end()) : -1;
        }
        char close = open == '{' ? '}' : ']';
        i = skipBlanks(text, i + 1);
        if (i < text.length() && text.charAt(i) == close) {
            return skipBlanks(text, i + 1);
        }
        while (true) {
            if (open == '{') {
                Matcher key = JSON_STRING.matcher(text).region(i, text.length());
                if (!key.lookingAt() || (i = skipBlanks(text, key.end())) >= text.length() || text.charAt(i) != ':') {
                    return -1;
                }
                i++;
            }
            i = jsonEnd(text, i);
            if (i < 0 || i >= text.length()) {
                return -1;
            }
            char next = text.charAt(i++);
            if (next == close) {
                return skipBlanks(text, i);
            }
            if (next != ',') {
                return -1;
            }
            i = skipBlanks(text, i);
        }
    }

    private static int skipBlanks(String text, int i) {
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String error(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + str(msg) + "}";
    }

    /** JSON string literal of text: quotes, backslash and control characters escaped. */
    private static String str(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }
}

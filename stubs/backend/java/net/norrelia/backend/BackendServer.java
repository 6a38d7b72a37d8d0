/*
 * Stand-in for the app's backend REST server, which can't be had here. It does the real work in
 * memory (accounts, tokens, phone verification by PIN, transactions, balance, payouts, heartbeats),
 * with no canned answers, so the app can be run and tested locally against it.
 * Mails and SMS are not sent but printed to stdout; the last SMS per phone and mail per address are
 * kept for tests. A verify mail holds a link to this server that marks the address verified.
 */
package net.norrelia.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public class BackendServer {

    static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    static final double MIN_PAYOUT_AMOUNT = 5.0;
    static final double RECEIVED_SMS_AMOUNT = 0.05;
    static final int PIN_ATTEMPTS = 5;
    static final int CREATED = 0;
    static final int ON_PAYOUT = 1;

    private final Gson gson = new GsonBuilder().setDateFormat(DATE_PATTERN).serializeNulls()
            .disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final int port;
    private HttpServer server;

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, Integer> attempts = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, String> lastMail = new HashMap<>();
    private final Map<String, Long> emailCodes = new HashMap<>();
    private long nextUserId = 1;
    private long nextTransactionId = 1;
    private long nextPayoutId = 1;

    static class User {
        long id;
        String name;
        String email;
        String password;
        boolean emailVerified;
        double minPayoutAmount = MIN_PAYOUT_AMOUNT;
        double receivedSmsAmount = RECEIVED_SMS_AMOUNT;
        String paymentMethod;
        String paymentAddress;
        final Map<String, String> imsiMsisdn = new LinkedHashMap<>();
        final Set<String> phones = new LinkedHashSet<>();
        final List<Transaction> transactions = new ArrayList<>();
        final List<Payout> payouts = new ArrayList<>();
        JsonObject lastHeartbeat;
        Date lastHeartbeatOn;
        String lastLog;
    }

    static class Transaction {
        long id;
        double amount;
        Date createdOn;
        String source;
        int status;
        String userPhone;
    }

    record Payout(long id, double requestedAmount, Date requestedOn, String status) {
    }

    static class ApiException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    record Request(String[] path, Map<String, String> query, String body, User user) {
    }

    public BackendServer(int port) {
        this.port = port;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public synchronized String lastSms(String phone) {
        return lastSms.get(phone);
    }

    public synchronized String lastMail(String email) {
        return lastMail.get(email);
    }

    public synchronized String lastLog(long userId) {
        User user = users.get(userId);
        return user != null ? user.lastLog : null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new BackendServer(port).start();
        System.out.println("Backend listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Object result;
            synchronized (this) {
                result = route(exchange);
            }
            status = 200;
            body = result == null ? null : gson.toJson(result);
        } catch (ApiException e) {
            status = e.status;
            body = error(e.status, e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            body = error(400, "Malformed request body");
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = error(500, String.valueOf(e.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("message", message);
        return gson.toJson(error);
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String route = method + " " + path;
        switch (route) {
            case "POST /api/login": return login(parse(body, JsonObject.class));
            case "POST /api/register": return register(parse(body, JsonObject.class));
            case "POST /api/password/reset": return mail(known(query.get("email")), "Reset your password with code " + randomDigits(8));
            case "POST /api/email/verify": return mailVerifyLink(known(query.get("email")));
            case "GET /api/email/confirm": return confirmEmail(query.get("code"));
            default: break;
        }
        User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        Request request = new Request(path.substring(1).split("/"), query, body, user);
        switch (route) {
            case "PUT /api/users/payment-method": return updatePaymentMethod(request);
            case "POST /api/balance": return balance(request);
            case "POST /api/heartbeat": return heartbeat(request);
            case "POST /api/phones/register": return registerPhone(request);
            case "GET /api/phones/attempts": return attemptsLeft(query.get("imei"));
            case "POST /api/phones/verify": return verifyPhone(request);
            case "POST /api/phones/remove": return removePhone(request);
            case "POST /api/log": return storeLog(request);
            default: break;
        }
        String[] parts = request.path();
        if (parts.length >= 3 && parts.length <= 4 && parts[0].equals("api") && parts[1].equals("users")
                && parts[2].matches("\\d{1,18}")) {
            if (Long.parseLong(parts[2]) != user.id) {
                throw new ApiException(403, "Access to another user's data is forbidden");
            }
            String sub = method + " " + (parts.length == 4 ? parts[3] : "");
            switch (sub) {
                case "GET ": return Map.of("appUserMob", userView(user));
                case "POST payouts": return requestPayout(user);
                case "GET payouts": return payouts(request);
                case "GET transactions": return transactions(request);
                case "GET phones": return new ArrayList<>(user.phones);
                default: break;
            }
        }
        throw new ApiException(404, "Not found: " + method + " " + path);
    }

    private User authenticate(String header) {
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        Long userId = token == null ? null : tokens.get(token);
        if (userId == null) {
            throw new ApiException(401, "Missing or unknown token");
        }
        return users.get(userId);
    }

    private Object login(JsonObject body) {
        User user = findByEmail(string(body, "email"));
        if (user == null || !user.password.equals(string(body, "password"))) {
            throw new ApiException(401, "Wrong e-mail or password");
        }
        return json("newToken", newToken(user), "userId", user.id, "email", user.email,
                "minPayoutAmount", user.minPayoutAmount, "receivedSmsAmount", user.receivedSmsAmount,
                "userImsiMsisdnMap", user.imsiMsisdn);
    }

    private Object register(JsonObject body) {
        String email = required(string(body, "email"), "email");
        String password = required(string(body, "password"), "password");
        if (findByEmail(email) != null) {
            throw new ApiException(406, "E-mail address is already registered");
        }
        User user = new User();
        user.id = nextUserId++;
        user.name = string(body, "name");
        user.email = email.trim();
        user.password = password;
        users.put(user.id, user);
        mailVerifyLink(user);
        return json("token", newToken(user), "appUserMobId", user.id,
                "minPayoutAmount", user.minPayoutAmount, "receivedSmsAmount", user.receivedSmsAmount);
    }

    private User known(String email) {
        User user = findByEmail(email);
        if (user == null) {
            throw new ApiException(404, "Unknown e-mail address");
        }
        return user;
    }

    private Object mail(User user, String text) {
        lastMail.put(user.email, text);
        System.out.println("Mail to " + user.email + ": " + text);
        return null;
    }

    private Object mailVerifyLink(User user) {
        String code = randomDigits(8);
        emailCodes.put(code, user.id);
        return mail(user, "Confirm your e-mail address: http://127.0.0.1:" + server.getAddress().getPort()
                + "/api/email/confirm?code=" + code);
    }

    private Object confirmEmail(String code) {
        Long userId = code == null ? null : emailCodes.remove(code);
        if (userId == null) {
            throw new ApiException(404, "Unknown or used confirmation code");
        }
        User user = users.get(userId);
        user.emailVerified = true;
        return json("email", user.email, "emailVerified", true);
    }

    private static Map<String, Object> userView(User user) {
        return json("id", user.id, "email", user.email, "emailVerified", user.emailVerified,
                "minPayoutAmount", user.minPayoutAmount, "receivedSmsAmount", user.receivedSmsAmount,
                "paymentMethod", user.paymentMethod, "paymentAddress", user.paymentAddress,
                "paymentDetailsEntered", !isBlank(user.paymentMethod) && !isBlank(user.paymentAddress));
    }

    private Object updatePaymentMethod(Request request) {
        JsonObject body = parse(request.body(), JsonObject.class);
        String method = string(body, "paymentMethod");
        String address = string(body, "paymentAddress");
        if (isBlank(method) || isBlank(address)) {
            throw new ApiException(400, "Payment method and address are required");
        }
        request.user().paymentMethod = method.trim();
        request.user().paymentAddress = address.trim();
        return null;
    }

    private Object balance(Request request) {
        JsonObject body = parse(request.body(), JsonObject.class);
        String phone1 = string(body, "phone1");
        String phone2 = string(body, "phone2");
        BigDecimal total = BigDecimal.ZERO, sms1 = BigDecimal.ZERO, sms2 = BigDecimal.ZERO, bonus = BigDecimal.ZERO;
        for (Transaction t : request.user().transactions) {
            if (t.status != CREATED) {
                continue;
            }
            BigDecimal amount = BigDecimal.valueOf(t.amount);
            total = total.add(amount);
            if ("bonus".equals(t.source)) {
                bonus = bonus.add(amount);
            } else if (t.userPhone != null && t.userPhone.equals(phone1)) {
                sms1 = sms1.add(amount);
            } else if (t.userPhone != null && t.userPhone.equals(phone2)) {
                sms2 = sms2.add(amount);
            }
        }
        return List.of(json("status", "CREATED", "total", cents(total), "sms1", cents(sms1), "sms2", cents(sms2),
                "bonus", cents(bonus)));
    }

    private Object requestPayout(User user) {
        List<Transaction> open = user.transactions.stream().filter(t -> t.status == CREATED).toList();
        BigDecimal sum = open.stream().map(t -> BigDecimal.valueOf(t.amount)).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (sum.signum() == 0) {
            throw new ApiException(400, "Nothing to pay out");
        }
        open.forEach(t -> t.status = ON_PAYOUT);
        Payout payout = new Payout(nextPayoutId++, cents(sum), new Date(), "requested");
        user.payouts.add(payout);
        return Map.of("payout", payout);
    }

    private Object payouts(Request request) {
        String status = request.query().get("status");
        return page(request.user().payouts, p -> status == null || status.equals(p.status()),
                Comparator.comparingLong(Payout::id).reversed(), request.query());
    }

    private Object transactions(Request request) {
        Map<String, String> query = request.query();
        String source = query.get("source");
        Integer status = query.get("status") == null ? null : integer(query, "status");
        Date from = date(query.get("from"), "T00:00:00");
        Date to = date(query.get("to"), "T23:59:59");
        Predicate<Transaction> filter = t -> (source == null || source.equals(t.source))
                && (status == null || status == t.status)
                && (from == null || !t.createdOn.before(from))
                && (to == null || !t.createdOn.after(to));
        return page(request.user().transactions, filter, Comparator.comparingLong((Transaction t) -> t.id).reversed(), query);
    }

    private <T> Object page(List<T> items, Predicate<T> filter, Comparator<T> order, Map<String, String> query) {
        List<T> matching = items.stream().filter(filter).sorted(order).toList();
        int offset = query.get("offset") == null ? 0 : integer(query, "offset");
        int limit = query.get("limit") == null ? Integer.MAX_VALUE : integer(query, "limit");
        List<T> list = matching.stream().skip(offset).limit(limit).toList();
        return json("list", list, "total", matching.size());
    }

    private Object heartbeat(Request request) {
        JsonObject body = parse(request.body(), JsonObject.class);
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String sim : new String[]{"sim1", "sim2"}) {
            String imsi = string(body, sim + "_IMSI");
            String msisdn = string(body, sim + "_MSISDN");
            if (imsi != null && msisdn != null) {
                User owner = ownerOf(msisdn);
                if (owner != null && owner != request.user()) {
                    throw new ApiException(409, "Number " + msisdn + " belongs to another account");
                }
                pairs.put(imsi, msisdn);
            }
        }
        request.user().imsiMsisdn.putAll(pairs);
        request.user().lastHeartbeat = body;
        request.user().lastHeartbeatOn = new Date();
        return Map.of();
    }

    private Object registerPhone(Request request) {
        JsonObject body = parse(request.body(), JsonObject.class);
        String phone = required(string(body, "phone"), "phone").trim();
        String imei = Objects.toString(string(body, "imei"), "");
        int left = attempts.getOrDefault(imei, PIN_ATTEMPTS);
        if (left <= 0) {
            throw new ApiException(403, "No verification attempts left for this device");
        }
        attempts.put(imei, left - 1);
        String pin = randomDigits(6);
        pins.put(request.user().id + "|" + phone, pin);
        String sms = "Your verification PIN is " + pin;
        lastSms.put(phone, sms);
        System.out.println("SMS to " + phone + ": " + sms);
        return "OK";
    }

    private Object attemptsLeft(String imei) {
        return attempts.getOrDefault(Objects.toString(imei, ""), PIN_ATTEMPTS);
    }

    private Object verifyPhone(Request request) {
        JsonObject body = parse(request.body(), JsonObject.class);
        User user = request.user();
        String phone = required(string(body, "phone"), "phone").trim();
        String pin = string(body, "pin");
        String key = user.id + "|" + phone;
        boolean ok = pin != null && pin.trim().equals(pins.get(key));
        if (ok) {
            pins.remove(key);
            user.phones.add(phone);
            Transaction t = new Transaction();
            t.id = nextTransactionId++;
            t.amount = user.receivedSmsAmount;
            t.createdOn = new Date();
            t.source = "checkPin";
            t.status = CREATED;
            t.userPhone = phone;
            user.transactions.add(t);
        }
        return Map.of("codeOk", ok);
    }

    private Object removePhone(Request request) {
        String phone = required(string(parse(request.body(), JsonObject.class), "phone"), "phone").trim();
        request.user().phones.remove(phone);
        request.user().imsiMsisdn.values().removeIf(phone::equals);
        return "OK";
    }

    private Object storeLog(Request request) {
        String log;
        try {
            log = gson.fromJson(request.body(), String.class);
        } catch (JsonParseException e) {
            log = request.body();
        }
        request.user().lastLog = log;
        return "OK";
    }

    private User ownerOf(String msisdn) {
        return users.values().stream()
                .filter(u -> u.phones.contains(msisdn) || u.imsiMsisdn.containsValue(msisdn))
                .findFirst().orElse(null);
    }

    private User findByEmail(String email) {
        return email == null ? null : users.values().stream()
                .filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private String newToken(User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, user.id);
        return token;
    }

    private String randomDigits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private <T> T parse(String body, Class<T> type) {
        T value = gson.fromJson(body, type);
        if (value == null) {
            throw new ApiException(400, "Request body is required");
        }
        return value;
    }

    private static Map<String, Object> json(Object... namesAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static String required(String value, String name) {
        if (isBlank(value)) {
            throw new ApiException(400, "Field '" + name + "' is required");
        }
        return value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    private static double cents(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static int integer(Map<String, String> query, String name) {
        try {
            int value = Integer.parseInt(query.get(name).trim());
            if (value < 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Parameter '" + name + "' must be a non-negative integer");
        }
    }

    private static Date date(String value, String dayTime) {
        if (isBlank(value)) {
            return null;
        }
        String text = value.trim().length() == 10 ? value.trim() + dayTime : value.trim();
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            throw new ApiException(400, "Dates must look like " + DATE_PATTERN.replace("'", ""));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (!name.isEmpty() && !value.isEmpty()) {
                    query.put(name, value);
                }
            }
        }
        return query;
    }
}

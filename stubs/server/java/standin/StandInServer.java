/*
 * Stand-in for the number-game service's server (the real one is not available). It answers the
 * app's requests (../shared/notes/server.md) from in-memory state built from stubs/server/seed.json:
 * accounts, games, bids, declared results, deposits, withdrawals and the passbook. This file holds
 * the frame (HTTP, request parsing, static files), the state and what a test does as the admin;
 * Api.java computes the answers, Chat.java is the support chat's hook.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    static final String DIR = "stubs/server/";
    /*
     * Robolectric loads this class once per sandbox (one per graphics mode), so a JVM can hold one
     * server per sandbox. The public port is bound once per JVM and forwards to the inner port of
     * the server whose start() was called last, kept in this JVM-wide property.
     */
    private static final String INNER = "standin.inner.port";
    private static StandInServer running;
    private int inner;

    /** Base URL it serves, e.g. http://127.0.0.1:8093 (no trailing slash). */
    public final String base;
    private final Api api = new Api(this);

    // ---- state (public so a test can read what the app sent and act as the admin) ----
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public final List<Game> games = new CopyOnWriteArrayList<>();
    public final List<Bid> bids = new CopyOnWriteArrayList<>();
    public final List<Result> results = new CopyOnWriteArrayList<>();
    public final List<Deposit> deposits = new CopyOnWriteArrayList<>();
    public final List<Withdrawal> withdrawals = new CopyOnWriteArrayList<>();
    public final List<Entry> passbook = new CopyOnWriteArrayList<>();
    /** Config answered by company.php (seed "config"; "{base}" replaced by the base URL). */
    public final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Last OTP sent per phone. */
    public final Map<String, String> otps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Requests received per file ("passBook", "howto.mp4"); the files a test has set to fail (HTTP 500, or a file cut off midway). */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** The whole seed (rates, banners, notifications, videos are read from it when answering). */
    public JsonObject seed;
    private int seq;

    public static class Account {
        public int id, balance, rating;
        public String username, phone, password, device = "", refcode = "", ownrefcode, role = "user", review = "";
        public boolean verified;
        public LocalDateTime joined = LocalDateTime.now(), lastSeen;
        /** Payout details as bankDetailsUpdate.php saved them (acc_number ... acc_upiid), null until saved. */
        public Map<String, String> bank;
    }

    public static class Game {
        public int id;
        public String name, start, end, result;
        public boolean prime;
    }

    public static class Bid {
        public int id, user, game, amount, total;
        /** type "jodi" or "harup"; subtype "" (jodi), "cross", "nton", "Andar" or "Bahar". */
        public String type, subtype, number;
        public LocalDateTime at = LocalDateTime.now(), settled;
        /** Won amount once settled (0 = lost), null while the game's result is not declared. */
        public Integer win;
    }

    public static class Result {
        public int game;
        public LocalDate date;
        public String value;
    }

    public static class Deposit {
        public int id, user, amount;
        public String method, ref = "", number = "", fileName, status = "Pending";
        public byte[] file;
        public LocalDateTime at = LocalDateTime.now();
    }

    public static class Withdrawal {
        public int id, user, amount;
        public String details, status = "Pending";
        public LocalDateTime at = LocalDateTime.now();
    }

    /** One passbook line: points (+credit / -debit) and the balance after it. */
    public static class Entry {
        public int user, points, balance, from;
        public String by;
        public LocalDateTime at = LocalDateTime.now();
    }

    public record Upload(String fileName, byte[] bytes) {}

    public record Reply(int status, String type, byte[] body) {
        static Reply json(int status, String text) {
            return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private StandInServer(String base) {
        this.base = base.replaceAll("/+$", "");
        reset();
    }

    /** Starts the server on 127.0.0.1 at the port of baseUrl, or returns the one already running; it answers from then on. */
    public static synchronized StandInServer start(String baseUrl) {
        if (running == null) {
            StandInServer s = new StandInServer(baseUrl);
            try {
                s.listen(URI.create(s.base).getPort());
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server cannot start on " + baseUrl, e);
            }
            running = s;
        }
        System.setProperty(INNER, String.valueOf(running.inner));
        return running;
    }

    /** Restores the whole state from the seed file. */
    public synchronized void reset() {
        try {
            seed = JsonParser.parseString(Files.readString(Path.of(DIR + "seed.json")).replace("{base}", base)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (List<?> l : List.of(accounts, games, bids, results, deposits, withdrawals, passbook)) l.clear();
        config.clear();
        otps.clear();
        hits.clear();
        failing.clear();
        seed.getAsJsonObject("config").entrySet().forEach(e -> config.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonArray("games").forEach(j -> {
            JsonObject o = j.getAsJsonObject();
            Game g = addGame(o.get("name").getAsString(), o.get("start").getAsString(), o.get("end").getAsString(),
                    o.get("result").getAsString(), o.has("prime") && o.get("prime").getAsBoolean());
            g.id = o.get("id").getAsInt();
        });
        seq = 100; // seeded accounts get ids 101, 102, ...; later records follow
        seed.getAsJsonArray("results").forEach(j -> {
            JsonObject o = j.getAsJsonObject();
            LocalDate d = LocalDate.now().minusDays(o.get("days_ago").getAsInt());
            o.getAsJsonObject("values").entrySet().forEach(e -> declareResult(Integer.parseInt(e.getKey()), d, e.getValue().getAsString()));
        });
        seed.getAsJsonArray("accounts").forEach(j -> {
            JsonObject o = j.getAsJsonObject();
            Account a = newAccount(o.get("username").getAsString(), o.get("phone").getAsString(), o.get("password").getAsString(), "", "");
            a.ownrefcode = o.get("ownrefcode").getAsString();
            a.verified = o.get("verified").getAsBoolean();
            credit(a, o.get("balance").getAsInt(), "Opening Balance", 0);
        });
        // winning jodi bids settled on a day of the previous month, at their game's result time
        seed.getAsJsonArray("bids").forEach(j -> {
            JsonObject o = j.getAsJsonObject();
            Bid b = new Bid();
            b.id = nextId();
            b.user = accountByPhone(o.get("phone").getAsString()).id;
            b.game = o.get("game").getAsInt();
            b.type = "jodi";
            b.subtype = "";
            b.number = o.get("number").getAsString();
            b.amount = b.total = o.get("amount").getAsInt();
            b.win = (int) Math.round(b.amount * seed.getAsJsonObject("rates").get("jodi").getAsDouble());
            b.settled = YearMonth.now().minusMonths(1).atDay(o.get("day").getAsInt()).atTime(LocalTime.parse(game(b.game).result));
            b.at = b.settled.minusHours(2);
            bids.add(b);
        });
        Chat.reset(this);
    }

    // ---- admin actions for tests ----

    /** Approves a pending deposit: credits it (plus offline_bonus % for screenshot deposits) and the referrer's commission. */
    public synchronized void approveDeposit(int depositId) {
        for (Deposit d : deposits) {
            if (d.id != depositId || !d.status.equals("Pending")) continue;
            d.status = "Approved";
            Account a = account(d.user);
            int bonus = d.method.startsWith("Offline") ? (int) (d.amount * Api.num(config.get("offline_bonus")) / 100) : 0;
            credit(a, d.amount + bonus, "Deposit Approved<br>" + d.method + (bonus > 0 ? " (bonus " + bonus + ")" : ""), 0);
            Account ref = accountByRefcode(a.refcode);
            int commission = (int) (d.amount * Api.num(config.get("referral")) / 100);
            if (ref != null && commission > 0) credit(ref, commission, "Referral Bonus from " + a.username, a.id);
        }
    }

    /** Declares (or replaces) a game's result for a date and settles that day's open bids on it, crediting wins; returns the winning bids. */
    public synchronized List<Bid> declareResult(int gameId, LocalDate date, String value) {
        if (game(gameId) == null || !value.matches("\\d{2}")) throw new IllegalArgumentException("game " + gameId + ", result " + value);
        results.removeIf(r -> r.game == gameId && r.date.equals(date));
        Result r = new Result();
        r.game = gameId;
        r.date = date;
        r.value = value;
        results.add(r);
        List<Bid> won = new ArrayList<>();
        for (Bid b : bids) {
            if (b.game != gameId || b.win != null || !b.at.toLocalDate().equals(date)) continue;
            int n = Integer.parseInt(b.number), v = Integer.parseInt(value);
            boolean hit = !b.type.equals("harup") ? n == v : b.subtype.equals("Andar") ? n == v / 10 : n == v % 10;
            String rate = b.type.equals("harup") ? "harup" : b.subtype.isEmpty() ? "jodi" : b.subtype;
            b.win = hit ? (int) Math.round(b.amount * seed.getAsJsonObject("rates").get(rate).getAsDouble()) : 0;
            b.settled = LocalDateTime.now();
            if (b.win > 0) {
                credit(account(b.user), b.win, "Win on " + game(gameId).name + "<br>" + b.type + " " + b.subtype + " " + b.number, 0);
                won.add(b);
            }
        }
        return won;
    }

    /** Sets an account's balance (the difference shows in its passbook as an admin adjustment). */
    public synchronized void setBalance(int userId, int balance) {
        Account a = account(userId);
        credit(a, balance - a.balance, "Admin Adjustment", 0);
    }

    /** Changes one config value (e.g. otp_mode to "FB"). */
    public synchronized void setConfig(String key, String value) {
        config.put(key, value);
    }

    /** Adds a game with a play window ("HH:mm:ss" start inclusive, end exclusive; start after end crosses midnight). */
    public synchronized Game addGame(String name, String start, String end, String resultTime, boolean prime) {
        Game g = new Game();
        g.id = ++seq;
        g.name = name;
        g.start = start;
        g.end = end;
        g.result = resultTime;
        g.prime = prime;
        games.add(g);
        return g;
    }

    public Account account(int id) {
        return accounts.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    public Account accountByPhone(String phone) {
        return accounts.stream().filter(a -> a.phone.equals(phone)).findFirst().orElse(null);
    }

    Account accountByRefcode(String code) {
        return accounts.stream().filter(a -> !code.isEmpty() && a.ownrefcode.equals(code)).findFirst().orElse(null);
    }

    public Game game(int id) {
        return games.stream().filter(g -> g.id == id).findFirst().orElse(null);
    }

    synchronized Account newAccount(String username, String phone, String password, String device, String refcode) {
        Account a = new Account();
        a.id = ++seq;
        a.username = username;
        a.phone = phone;
        a.password = password;
        a.device = device;
        a.refcode = refcode;
        a.ownrefcode = "R" + (10000 + a.id);
        accounts.add(a);
        return a;
    }

    /** Adds points (negative = debit) to an account and writes the passbook line. */
    synchronized void credit(Account a, int points, String by, int from) {
        a.balance += points;
        Entry e = new Entry();
        e.user = a.id;
        e.points = points;
        e.balance = a.balance;
        e.by = by;
        e.from = from;
        passbook.add(e);
    }

    synchronized int nextId() {
        return ++seq;
    }

    // ---- HTTP ----

    /*
     * The app sends raw spaces, '<' and quotes in its query strings, which the JDK HttpServer cuts
     * at or refuses (400). So the public port is a small front door: it percent-encodes what a URI
     * forbids in the request line and pipes the connection to the HttpServer on a private port.
     * Threads are daemons so the server never keeps the JVM alive.
     */
    private void listen(int port) throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        HttpServer[] http = new HttpServer[1];
        Thread boot = new Thread(() -> {
            try {
                http[0] = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            http[0].createContext("/", this::exchange);
            http[0].setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stand-in-http");
                t.setDaemon(true);
                return t;
            }));
            http[0].start(); // its dispatcher thread inherits this thread's daemon flag
        });
        boot.setDaemon(true);
        boot.start();
        boot.join();
        inner = http[0].getAddress().getPort();
        if (System.getProperty(INNER) != null) return; // another sandbox of this JVM holds the public port
        ServerSocket front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (true) {
                try {
                    Socket c = front.accept();
                    pool.execute(() -> pipe(c, Integer.getInteger(INNER), pool));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void pipe(Socket c, int inner, ExecutorService pool) {
        try (c; Socket b = new Socket(InetAddress.getLoopbackAddress(), inner)) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int ch; (ch = in.read()) != '\n'; line.write(ch)) if (ch < 0) return;
            String l = line.toString(StandardCharsets.ISO_8859_1).trim();
            int s = l.indexOf(' '), e = l.lastIndexOf(' ');
            if (s < 0 || e <= s) return;
            StringBuilder t = new StringBuilder();
            for (byte x : l.substring(s + 1, e).getBytes(StandardCharsets.ISO_8859_1)) {
                int v = x & 0xff;
                t.append(v <= 0x20 || v >= 0x7f || "\"<>\\^`{|}%".indexOf(v) >= 0 ? String.format("%%%02X", v) : String.valueOf((char) v));
            }
            OutputStream out = b.getOutputStream();
            // '%' was encoded too: restore the escapes that were already valid
            String target = t.toString().replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
            out.write((l.substring(0, s + 1) + target + l.substring(e) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> {
                try {
                    in.transferTo(out);
                } catch (IOException ignored) {
                }
            });
            b.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply r;
        boolean cut = false;
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Upload> files = new LinkedHashMap<>();
            query(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
            else if (body.length > 0) query(new String(body, StandardCharsets.UTF_8), params);
            if (path.startsWith("/chat/")) r = Chat.handle(path.substring(6), params, files);
            else if (path.endsWith(".php")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                hits.merge(name, 1, Integer::sum);
                r = failing.contains(name) ? Reply.json(500, Api.obj("status", "Server Error").toString()) : api.handle(name, params, files);
            }
            else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                hits.merge(name, 1, Integer::sum);
                r = file(name);
                cut = r != null && failing.contains(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = Reply.json(500, Api.obj("status", e.toString()).toString());
        }
        if (r == null) r = new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.status(), cut ? 0 : r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body(), 0, cut ? r.body().length / 2 : r.body().length);
        if (cut) { // a failing file is cut off midway: half of it, chunked, then the connection drops
            ex.getResponseBody().flush();
            throw new IOException("download cut off");
        }
        ex.close();
    }

    private static Reply file(String name) throws IOException {
        Path p = Path.of(DIR + "files", name);
        if (!name.matches("[\\w.-]+") || !Files.isRegularFile(p)) return null;
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "mp4" -> "video/mp4";
            case "apk" -> "application/vnd.android.package-archive";
            case "html" -> "text/html; charset=utf-8";
            default -> "application/octet-stream";
        };
        return new Reply(200, type, Files.readAllBytes(p));
    }

    /** Lenient query parsing: split on '&' and the first '='; decode valid %xx and '+' only, so raw text survives. */
    static void query(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') out.write(' ');
            else if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** multipart/form-data: text parts into params, file parts (with a filename) into files. */
    static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2; // skip CRLF after the boundary
            int next = indexOf(body, sep, start);
            if (next < 0 || start > body.length) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, new Upload(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), data));
            else params.put(name, new String(data, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }
}

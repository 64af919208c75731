/*
 * Stand-in for the number-game service's server: the answers to the app's "/<name>.php" requests
 * (../shared/notes/server.md §1-§6, spec-shared.md), each computed from StandInServer's state and
 * the request, in the framing and value types the app's code parses (",]" list endings, JSON
 * strings where the code strips quotes, "true" status strings).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.StandInServer.Account;
import standin.StandInServer.Bid;
import standin.StandInServer.Deposit;
import standin.StandInServer.Game;
import standin.StandInServer.Reply;
import standin.StandInServer.Result;
import standin.StandInServer.Upload;
import standin.StandInServer.Withdrawal;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Api {
    /**
     * D gives ISO year-month-day text and T 24-hour time with seconds; history rows pair them as
     * add_date and add_time.
     */
    private static final DateTimeFormatter D = DateTimeFormatter.ISO_LOCAL_DATE, T = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * All server state the handlers read and change; handle locks on it for each request.
     */
    private final StandInServer s;

    Api(StandInServer s) {
        this.s = s;
    }

    /** Answers /<name>.php, or null (404) for a name the app never calls. */
    Reply handle(String name, Map<String, String> p, Map<String, Upload> f) {
        // One lock on the server object per request, so a balance check and its debit (place,
        // withdraw) cannot interleave with another request passing through here.
        synchronized (s) {
            Object out = switch (name) {
                case "company" -> company(p);
                case "login" -> login(p);
                case "register" -> register(p);
                case "findUser" -> phoneAccount(p, a -> obj("status", "true", "Password", a.password));
                // the password only for the code sent to that phone, which is then used up
                case "forgot" -> phoneAccount(p, a -> s.otps.remove(a.phone, p.get("b")) ? obj("status", "true", "User_Name", a.username, "Password", a.password) : status("Wrong OTP"));
                case "sendotp" -> sendotp(p);
                case "verifyphone" -> verifyphone(p);
                case "NewDashboard" -> dashboard(p);
                case "lastSeen" -> lastSeen(p);
                case "PlaGame" -> games();
                case "makeBidNew", "makeBid" -> place(p);
                // The three lists split bids by kind: findBids takes plain jodi (empty subtype),
                // findBids2 harup and jodi cross, findBids3 nton, so each bid shows in exactly one
                // list.
                case "findBids" -> bidList(p, b -> b.type.equals("jodi") && b.subtype.isEmpty(), false);
                case "findBids2" -> bidList(p, b -> b.type.equals("harup") || b.subtype.equals("cross"), true);
                case "findBids3" -> bidList(p, b -> b.subtype.equals("nton"), false);
                case "deleteBid" -> deleteBid(p);
                case "offlineDeposit" -> offlineDeposit(p, f.get("screenshot"));
                // Label is b and d combined, e.g. b "X", d "Y" gives "X (Y)"; the empty ref never
                // matches a UPI ID, so company's per-ID sums leave these out.
                case "addPointsM" -> deposit(p, p.getOrDefault("b", "") + " (" + p.getOrDefault("d", "") + ")", "", num(p.get("c")), null);
                // e becomes the ref, so an online deposit whose e equals a configured upiID adds
                // to that ID's sum in company.
                case "addPoints" -> deposit(p, "Online (" + p.getOrDefault("b", "") + ")", p.getOrDefault("e", ""), num(p.get("c")), null);
                case "withdrawPoints" -> withdraw(p);
                case "bankDetails" -> bankDetails(p);
                case "bankDetailsUpdate" -> bankUpdate(p);
                case "passBook" -> passBook(p);
                case "addHistory" -> addHistory(p);
                case "withdrawalHistory" -> withdrawalHistory(p);
                case "playingHistory" -> playingHistory(p);
                case "winHistory" -> winHistory(p);
                case "referralHistory" -> referralHistory(p);
                case "Chart" -> chart(p);
                case "NewPlayChart" -> playChart(p);
                case "topWinner" -> topWinner();
                case "winners" -> winners();
                case "totalReferrals" -> totalReferrals(p);
                case "getRating" -> getRating(p);
                case "submitRating" -> submitRating(p);
                // Gson's get gives null for a missing key, which then becomes the 404 reply.
                case "instructionVideos" -> s.seed.get("videos");
                default -> null;
            };
            // Replies built by a handler (submitRating's 400) and null pass through unchanged;
            // framed list strings go out as the body, JSON trees are serialised.
            if (out == null || out instanceof Reply) return (Reply) out;
            return Reply.json(200, out instanceof JsonElement j ? GSON.toJson(j) : (String) out);
        }
    }

    // ---- config and accounts ----

    private JsonObject company(Map<String, String> p) {
        // An absent or non-numeric id gives null; the reply then says phone_verified "false" and
        // acc_bank "".
        Account a = acc(p, "a");
        JsonObject o = new JsonObject();
        // Every config entry is copied as a string property, so keys such as upiID, otp_mode and
        // withdraw_limit reach the app too.
        s.config.forEach(o::addProperty);
        o.addProperty("phone_verified", String.valueOf(a != null && a.verified));
        o.addProperty("acc_bank", a != null && a.bank != null ? a.bank.getOrDefault("acc_bank", "") : "");
        o.add("banners", s.seed.get("banners"));
        JsonArray upi = new JsonArray();
        // upiID is ";"-separated and blank pieces are skipped: "id1;;id2" gives two rows, each
        // summing all deposits with that ref, of any account and any status.
        for (String id : s.config.getOrDefault("upiID", "").split(";"))
            if (!id.isBlank()) upi.add(obj("upiid", id, "sum", s.deposits.stream().filter(d -> d.ref.equals(id)).mapToInt(d -> d.amount).sum()));
        o.add("UPIIDs", upi);
        return o;
    }

    private JsonObject user(Account a, String status) {
        return obj("status", status, "userid", "" + a.id, "username", a.username, "password", a.password, "phone", a.phone,
                "refcode", a.refcode, "ownrefcode", a.ownrefcode, "userrole", a.role);
    }

    private JsonObject login(Map<String, String> p) {
        // The phone is trimmed but the password must match exactly, spaces included.
        Account a = s.accountByPhone(p.getOrDefault("a", "").trim());
        if (a == null) return status("Number not registered");
        if (!a.password.equals(p.get("b"))) return status("Wrong Password");
        // The device is recorded only while empty, so later logins from other devices keep the
        // first one.
        if (a.device.isEmpty()) a.device = p.getOrDefault("f", "");
        return user(a, "true");
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("a", "").trim(), phone = p.getOrDefault("b", "").trim(), pass = p.getOrDefault("c", ""), dev = p.getOrDefault("f", "");
        Account old = s.accountByPhone(phone);
        // With no account on the phone, an account made from the same non-empty device id counts
        // as existing, so one device gets one account.
        if (old == null && !dev.isEmpty()) old = s.accounts.stream().filter(x -> x.device.equals(dev)).findFirst().orElse(null);
        // Checked before any validation: the existing account is returned as old_user even when it
        // matched by device and the phone differs.
        if (old != null) return user(old, "old_user");
        if (name.isEmpty()) return status("Please enter your name");
        if (!phone.matches("\\d{10}")) return status("Invalid phone number");
        if (pass.isEmpty()) return status("Please enter a password");
        // d is stored as the referral code the new account joined with.
        return user(s.newAccount(name, phone, pass, dev, p.getOrDefault("d", "").trim()), "true");
    }

    private JsonObject phoneAccount(Map<String, String> p, java.util.function.Function<Account, JsonObject> answer) {
        Account a = s.accountByPhone(p.getOrDefault("a", "").trim());
        return a == null ? status("Number not registered") : answer.apply(a);
    }

    /**
     * Each call replaces any earlier code for the phone; exists tells the app whether that phone
     * already has an account.
     */
    private JsonObject sendotp(Map<String, String> p) {
        String phone = p.getOrDefault("a", "").trim();
        if (!phone.matches("\\d{10}")) return status("Invalid phone number");
        String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
        s.otps.put(phone, code);
        // what the real server would send by SMS: the code, then the app's hash for automatic reading
        System.out.println("[stand-in SMS to " + phone + "] <#> Your OTP is " + code + "\n" + p.getOrDefault("b", "").replaceAll("[\\[\\]\\s]", ""));
        return obj("status", "true", "exists", String.valueOf(s.accountByPhone(phone) != null));
    }

    private JsonObject verifyphone(Map<String, String> p) {
        String phone = p.getOrDefault("a", "").trim(), name = p.getOrDefault("b", "");
        // the account named b; when names repeat, the one holding that phone, else the newest
        Account a = s.accounts.stream().filter(x -> x.username.equals(name))
                .max(Comparator.comparing((Account x) -> x.phone.equals(phone)).thenComparing(x -> x.id)).orElse(null);
        // false orders before true, so max prefers the account already holding the phone, then the
        // highest id: two accounts named Asha, ids 3 and 7, neither holding it, give 7.
        if (a == null) return status("User not found");
        if (!phone.matches("\\d{10}")) return status("Invalid phone number");
        String sent = s.otps.get(phone);
        // in the SMS flow the code must be the one sent; the Firebase flow's code is checked by Firebase on the device
        if ((sent != null || !"FB".equals(s.config.get("otp_mode"))) && !p.getOrDefault("c", "").equals(sent)) return status("Wrong OTP");
        Account holder = s.accountByPhone(phone);
        // The phone may move only onto the account that already has it or onto one no account
        // holds.
        if (holder != null && holder != a) return status("Number exists, Please enter another number");
        a.phone = phone;
        a.verified = true;
        // The code is used up, so a second verify with it fails unless in FB mode.
        s.otps.remove(phone);
        return status("true");
    }

    private JsonObject lastSeen(Map<String, String> p) {
        Account a = acc(p, "userid");
        if (a == null) return status("User not found");
        a.lastSeen = LocalDateTime.now();
        return status("true");
    }

    // ---- home ----

    private JsonObject dashboard(Map<String, String> p) {
        Account a = acc(p, "a");
        // b defaults to today when missing or unparseable, and c defaults to b, so one day is
        // shown unless a range is sent.
        LocalDate day = date(p.get("b")) != null ? date(p.get("b")) : LocalDate.now(), to = date(p.get("c")) != null ? date(p.get("c")) : day;
        JsonObject o = new JsonObject();
        // The live result is the latest dated on or before c; on the same date the game with the
        // greater result time wins. With no result the Live keys are left out.
        s.results.stream().filter(r -> !r.date.isAfter(to))
                .max(Comparator.comparing((Result r) -> r.date).thenComparing(r -> s.game(r.game).result)).ifPresent(r -> {
                    o.addProperty("LiveName", s.game(r.game).name);
                    o.addProperty("LiveResult", r.value);
                    o.addProperty("LiveTime", s.game(r.game).result);
                });
        if (a != null) {
            o.addProperty("Balance", "" + a.balance);
            // Sums passbook entries whose from is non-zero, i.e. credited on behalf of another
            // account.
            o.addProperty("Referral", "" + s.passbook.stream().filter(e -> e.user == a.id && e.from != 0).mapToInt(e -> e.points).sum());
            // Counts only withdrawals requested on day b, not the whole range.
            o.addProperty("Withdraw_Req", "" + s.withdrawals.stream().filter(w -> w.user == a.id && w.at.toLocalDate().equals(day)).count());
        }
        JsonArray prime = new JsonArray(), normal = new JsonArray();
        // Each game goes into PrimeGames or NormalGames by its prime flag; resultt is day b's
        // result, resulty the day before, "**" when not declared.
        for (Game g : s.games)
            (g.prime ? prime : normal).add(obj("Gamename", g.name, "resultt", result(g, day), "resulty", result(g, day.minusDays(1)),
                    "resulttime", g.result, "PlayStartTime", g.start, "PlayEndTime", g.end));
        o.add("Results", obj("PrimeGames", prime, "NormalGames", normal));
        List<JsonObject> notes = new ArrayList<>();
        // Seed notifications are dated relative to today: days_ago 2 gives the date two days back.
        s.seed.getAsJsonArray("notifications").forEach(j -> {
            JsonObject n = j.getAsJsonObject();
            notes.add(obj("title", n.get("title").getAsString(), "message", n.get("message").getAsString(),
                    "add_date", LocalDate.now().minusDays(n.get("days_ago").getAsInt()).format(D), "add_time", n.get("time").getAsString()));
        });
        // Sorted on date text plus time text, newest first; ISO dates make the text order follow
        // the day order.
        notes.sort(Comparator.comparing((JsonObject n) -> n.get("add_date").getAsString() + n.get("add_time").getAsString()).reversed());
        o.add("Notifications", GSON.toJsonTree(notes));
        JsonArray winners = new JsonArray();
        // Winning bids settled between b and c inclusive, newest settlement first, with their
        // account and game names.
        wins(b -> !b.settled.toLocalDate().isBefore(day) && !b.settled.toLocalDate().isAfter(to)).forEach(b -> winners.add(
                obj("id", "" + b.id, "username", s.account(b.user).username, "GameName", s.game(b.game).name, "type", b.type,
                        "bid_amount", "" + b.amount, "win_amount", "" + b.win)));
        o.add("Winners", winners);
        return o;
    }

    private String result(Game g, LocalDate d) {
        // First declared result for that game and date, or the "**" placeholder the dashboard
        // shows.
        return s.results.stream().filter(r -> r.game == g.id && r.date.equals(d)).map(r -> r.value).findFirst().orElse("**");
    }

    // ---- play ----

    private String games() {
        LocalTime now = LocalTime.now();
        List<JsonObject> rows = new ArrayList<>();
        for (Game g : s.games)
            rows.add(obj("gameid", "" + g.id, "PlayStartTime", g.start, "PlayEndTime", g.end, "resultTime", g.result, "GameName", g.name,
                    "time", now.format(DateTimeFormatter.ofPattern("HHmm")), "online", open(g, now) ? "1" : "0",
                    "bids", "" + s.bids.stream().filter(b -> b.game == g.id && b.at.toLocalDate().equals(LocalDate.now())).count()));
        return frame(rows);
    }

    /** makeBidNew.php (numbers and amounts space-separated in e and f) and makeBid.php (one Harup number). */
    private JsonObject place(Map<String, String> p) {
        Account a = acc(p, "a");
        Game g = game(p.get("b"));
        String type = p.getOrDefault("c", ""), sub = p.getOrDefault("d", "");
        // split accepts spaces, commas and plus signs as separators; a missing e or f gives an
        // empty array.
        String[] nums = split(p.get("e")), amts = split(p.get("f"));
        if (a == null) return status("User not found");
        if (g == null) return status("Game not found");
        if (!open(g, LocalTime.now())) return status("Bidding is closed for " + g.name);
        // The empty alternative in "|cross|nton" lets plain jodi through; harup needs Andar or
        // Bahar.
        if (!(type.equals("jodi") && sub.matches("|cross|nton") || type.equals("harup") && sub.matches("Andar|Bahar")))
            return status("Invalid bid type");
        if (nums.length == 0 || nums.length != amts.length) return status("Numbers and amounts do not match");
        // Upper bound on each number: harup 0-9, nton 0-999, other jodi 0-99; "007" parses as 7
        // and passes jodi but is stored as sent.
        int max = type.equals("harup") ? 9 : sub.equals("nton") ? 999 : 99, total = 0;
        int[] am = new int[nums.length];
        for (int i = 0; i < nums.length; i++) {
            // The amount is parsed inside the condition, at most 7 digits; any bad pair rejects
            // the whole request.
            if (!nums[i].matches("\\d{1,3}") || Integer.parseInt(nums[i]) > max || !amts[i].matches("\\d{1,7}") || (am[i] = Integer.parseInt(amts[i])) < 1)
                return status("Invalid bid on " + nums[i]);
            total += am[i];
        }
        // Everything is validated and totalled before anything is stored: e "12 34", f "10 20"
        // gives total 30, and with balance 25 nothing is placed.
        if (total > a.balance) return status("Insufficient Balance");
        for (int i = 0; i < nums.length; i++) {
            Bid b = new Bid();
            b.id = s.nextId();
            b.user = a.id;
            b.game = g.id;
            b.type = type;
            b.subtype = sub;
            b.number = nums[i];
            b.amount = am[i];
            // Each bid keeps the whole request's total, shown later in playingHistory.
            b.total = total;
            s.bids.add(b);
            // One debit and passbook line per number, so a two-number request leaves two entries.
            s.credit(a, -am[i], "Bid on " + g.name + "<br>" + (type + " " + sub).trim() + " " + nums[i], 0);
        }
        return obj("status", "true", "balance", "" + a.balance);
    }

    /** Today's bids of the account on the game, newest first; findBids2 rows carry type/subtype instead of the time. */
    private String bidList(Map<String, String> p, Predicate<Bid> kind, boolean typed) {
        Account a = acc(p, "a");
        Game g = game(p.get("b"));
        List<JsonObject> rows = new ArrayList<>();
        if (a != null && g != null)
            newest(s.bids, b -> b.at).filter(b -> b.user == a.id && b.game == g.id && b.at.toLocalDate().equals(LocalDate.now()) && kind.test(b))
                    .forEach(b -> rows.add(typed ? obj("id", "" + b.id, "number", b.number, "amount", "" + b.amount, "type", b.type, "subtype", b.subtype)
                            : obj("id", "" + b.id, "number", b.number, "amount", "" + b.amount, "time", b.at.format(T))));
        return frame(rows);
    }

    /** deleteBid.php: b = bid ids separated by spaces; all of them must be the account's, unsettled, of today and their game still open. */
    private JsonObject deleteBid(Map<String, String> p) {
        Account a = acc(p, "a");
        if (a == null) return status("User not found");
        List<Bid> del = new ArrayList<>();
        // Every id is checked before anything is removed, so one bad id rejects the whole request.
        for (String id : split(p.get("b"))) {
            Bid b = s.bids.stream().filter(x -> ("" + x.id).equals(id) && x.user == a.id).findFirst().orElse(null);
            if (b == null) return status("Bid " + id + " not found");
            // A non-null win marks a settled bid; bids from earlier days or on a closed game also
            // stay.
            if (b.win != null || !b.at.toLocalDate().equals(LocalDate.now()) || !open(s.game(b.game), LocalTime.now()))
                return status("Bid " + id + " can no longer be deleted");
            // A repeated id counts once: "5 5" refunds bid 5 a single time.
            if (!del.contains(b)) del.add(b);
        }
        // Reached only when b is missing or blank.
        if (del.isEmpty()) return status("No bid selected");
        for (Bid b : del) {
            s.bids.remove(b);
            // Each removed bid is refunded in full with its own passbook line.
            s.credit(a, b.amount, "Bid Deleted<br>" + s.game(b.game).name + " " + b.number, 0);
        }
        return obj("status", "true", "balance", "" + a.balance);
    }

    // ---- points ----

    private JsonObject offlineDeposit(Map<String, String> p, Upload shot) {
        Account a = acc(p, "userid");
        String utr = p.getOrDefault("utr", "").trim();
        // Floored: "99.9" gives 99; a missing or non-numeric amount gives 0 and is rejected.
        int amount = (int) Math.floor(num(p.get("amount")));
        // The first failing check is reported, and unlike most handlers the status is "false" with
        // the reason in message.
        String why = a == null ? "User not found" : amount < 1 ? "Invalid amount" : !utr.matches("\\d{12,}") ? "Invalid UTR"
                : shot == null || shot.bytes().length == 0 ? "Payment screenshot missing"
                : s.deposits.stream().anyMatch(d -> d.ref.equals(utr)) ? "UTR already submitted" : null;
        if (why != null) return obj("status", "false", "message", why);
        // All its checks already passed here, so deposit's reply is not needed.
        deposit(p, "Offline UTR " + utr, utr, amount, shot);
        return obj("status", "true", "message", "Payment request submitted");
    }

    /** Stores a pending deposit (approved later by the admin: StandInServer.approveDeposit). */
    private JsonObject deposit(Map<String, String> p, String method, String ref, double amount, Upload file) {
        // Offline requests carry userid; addPoints and addPointsM carry a.
        Account a = acc(p, p.containsKey("userid") ? "userid" : "a");
        if (a == null) return status("User not found");
        // Rejected below 1, then floored: 10.7 stores 10.
        if (amount < 1) return status("Invalid amount");
        Deposit d = new Deposit();
        d.id = s.nextId();
        d.user = a.id;
        d.amount = (int) Math.floor(amount);
        d.method = method;
        d.ref = ref;
        // number falls back to d, then to "".
        d.number = p.getOrDefault("number", p.getOrDefault("d", ""));
        if (file != null) {
            d.fileName = file.fileName();
            d.file = file.bytes();
        }
        s.deposits.add(d);
        // The balance is unchanged; the deposit waits pending until approved.
        return obj("status", "true", "balance", "" + a.balance);
    }

    private JsonObject withdraw(Map<String, String> p) {
        Account a = acc(p, "a");
        // Rounded up: 10.2 withdraws 11.
        int amount = (int) Math.ceil(num(p.get("b")));
        if (a == null) return status("User not found");
        if (amount < 1) return status("Invalid amount");
        // A missing withdraw_limit parses as 0, so every request hits the limit; with "3" the
        // fourth request of the day fails, before balance is checked.
        if (s.withdrawals.stream().filter(w -> w.user == a.id && w.at.toLocalDate().equals(LocalDate.now())).count() >= num(s.config.get("withdraw_limit")))
            return status("Daily Request Limit Reached");
        if (amount > a.balance) return status("Insufficient Balance");
        Withdrawal w = new Withdrawal();
        w.id = s.nextId();
        w.user = a.id;
        w.amount = amount;
        w.details = p.getOrDefault("c", "");
        s.withdrawals.add(w);
        // The balance is debited at request time, not on payout.
        s.credit(a, -amount, "Withdraw<br>" + w.details, 0);
        return status("true");
    }

    /**
     * Field i is read from parameter 'b' + i: acc_number from b, acc_holder from c, through
     * acc_upiid from l.
     */
    private static final String[] BANK = {"acc_number", "acc_holder", "acc_bank", "acc_ifsc", "acc_paytm", "acc_gpay", "acc_phonepe", "acc_phone", "acc_city", "acc_pin", "acc_upiid"};

    private Object bankDetails(Map<String, String> p) {
        Account a = acc(p, "a");
        // Unknown account or details never saved give the literal empty array.
        if (a == null || a.bank == null) return "[]";
        JsonObject o = new JsonObject();
        a.bank.forEach(o::addProperty);
        return o;
    }

    private JsonObject bankUpdate(Map<String, String> p) {
        Account a = acc(p, "a");
        if (a == null) return status("User not found");
        // Replaces the whole map, so fields left out of the request are stored as "".
        a.bank = new LinkedHashMap<>();
        for (int i = 0; i < BANK.length; i++) a.bank.put(BANK[i], p.getOrDefault(String.valueOf((char) ('b' + i)), "").trim());
        return status("true");
    }

    // ---- history (newest first, between b and c; ",]" framing) ----

    private String passBook(Map<String, String> p) {
        Account a = acc(p, "a");
        // Non-negative points get a plus sign: 50 shows "+50", -20 shows "-20".
        return frame(newest(s.passbook, e -> e.at).filter(e -> a != null && e.user == a.id && within(e.at, p))
                .map(e -> obj("add_date", e.at.format(D), "add_time", e.at.format(T), "add_points", (e.points >= 0 ? "+" : "") + e.points,
                        "Balance", "" + e.balance, "added_by", e.by)));
    }

    private String addHistory(Map<String, String> p) {
        Account a = acc(p, "a");
        return frame(newest(s.deposits, d -> d.at).filter(d -> a != null && d.user == a.id && within(d.at, p))
                .map(d -> obj("add_date", d.at.format(D), "add_time", d.at.format(T), "addedBy", d.method + "<br>" + d.status, "add_points", "" + d.amount)));
    }

    private String withdrawalHistory(Map<String, String> p) {
        Account a = acc(p, "a");
        return frame(newest(s.withdrawals, w -> w.at).filter(w -> a != null && w.user == a.id && within(w.at, p))
                .map(w -> obj("add_date", w.at.format(D), "add_time", w.at.format(T), "addedBy", "Withdrawal<br>" + w.status, "withdraw_points", "" + w.amount)));
    }

    private String playingHistory(Map<String, String> p) {
        Account a = acc(p, "a");
        return frame(newest(s.bids, b -> b.at).filter(b -> a != null && b.user == a.id && within(b.at, p))
                .map(b -> obj("bid_name", s.game(b.game).name, "bid_date", b.at.format(D), "bid_type", b.type, "bid_subtype", b.subtype,
                        "number", b.number, "amount", "" + b.amount, "total", "" + b.total, "bid_time", b.at.format(T))));
    }

    private String winHistory(Map<String, String> p) {
        Account a = acc(p, "a");
        return frame(wins(b -> a != null && b.user == a.id && within(b.settled, p))
                .map(b -> obj("bid_name", s.game(b.game).name, "win_date", b.settled.format(D), "win_type", b.type, "bid_subtype", b.subtype,
                        "bid_number", b.number, "bid_amount", "" + b.amount, "win_amount", "" + b.win, "win_time", b.settled.format(T))));
    }

    /** One row per account that joined with this account's code, with the referral bonus earned from it. */
    private String referralHistory(Map<String, String> p) {
        Account a = acc(p, "a");
        // Accounts whose refcode equals this account's ownrefcode, dated by joining; earned sums
        // passbook entries credited from that account, and status is Earning once it is positive.
        return frame(newest(s.accounts, x -> x.joined).filter(x -> a != null && x.refcode.equals(a.ownrefcode) && within(x.joined, p)).map(x -> {
            int earned = s.passbook.stream().filter(e -> e.user == a.id && e.from == x.id).mapToInt(e -> e.points).sum();
            return obj("add_date", x.joined.format(D), "add_time", x.joined.format(T), "username", x.username, "referral", "" + earned,
                    "status", earned > 0 ? "Earning" : "Joined");
        }));
    }

    // ---- results ----

    /** Declared results per date, ascending; game names upper-cased as the app matches them against gametodisplay. */
    private String chart(Map<String, String> p) {
        TreeMap<LocalDate, List<Result>> days = new TreeMap<>();
        // Filtered by b..c inclusive and grouped per date; the TreeMap gives ascending dates.
        for (Result r : s.results) if (within(r.date.atStartOfDay(), p)) days.computeIfAbsent(r.date, k -> new ArrayList<>()).add(r);
        List<JsonObject> rows = new ArrayList<>();
        days.forEach((d, rs) -> {
            // Within a day, results follow the order of the server's game list.
            rs.sort(Comparator.comparing(r -> s.games.indexOf(s.game(r.game))));
            // Names and values are joined in the same order, so the i-th name belongs to the i-th
            // result.
            rows.add(obj("Games", rs.stream().map(r -> s.game(r.game).name.toUpperCase()).collect(Collectors.joining(";")),
                    "Results", rs.stream().map(r -> r.value).collect(Collectors.joining(";")), "Date", d.format(D)));
        });
        return frame(rows);
    }

    private JsonObject playChart(Map<String, String> p) {
        Account a = acc(p, "a");
        LocalDate day = date(p.get("b")) != null ? date(p.get("b")) : LocalDate.now();
        JsonArray history = new JsonArray(), games = new JsonArray();
        // Bids of day b in the order they were placed, not newest first.
        for (Bid b : s.bids)
            if (a != null && b.user == a.id && b.at.toLocalDate().equals(day))
                history.add(obj("bid_name", s.game(b.game).name, "bid_type", b.type, "bid_subtype", b.subtype, "number", b.number, "amount", "" + b.amount));
        for (Game g : s.games) games.add(obj("GameName", g.name));
        return obj("History", history, "Games", games);
    }

    /** Account with the most winnings last month (this month when last month has none); pool = masked numbers of that month's winners. */
    private JsonObject topWinner() {
        // the previous month's wins, as the screen heads them
        Map<Integer, Integer> totals = wins(b -> YearMonth.from(b.settled).equals(YearMonth.now().minusMonths(1))).collect(Collectors.groupingBy(b -> b.user, Collectors.summingInt(b -> b.win)));
        // With no win settled last month the reply is this status alone.
        if (totals.isEmpty()) return status("No winner yet");
        int top = totals.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        JsonArray pool = new JsonArray();
        // pool holds the masked phone of every account with a win last month, the top one
        // included.
        totals.keySet().forEach(u -> pool.add(mask(s.account(u).phone)));
        return obj("status", "true", "winner", mask(s.account(top).phone), "pool", pool);
    }

    private JsonArray winners() {
        JsonArray out = new JsonArray();
        // The 50 latest winning bids of all accounts.
        wins(b -> true).limit(50).forEach(b -> out.add(obj("username", s.account(b.user).username, "GameName", s.game(b.game).name,
                "time", b.settled.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))));
        return out;
    }

    // ---- misc ----

    private JsonObject totalReferrals(Map<String, String> p) {
        Account a = acc(p, "a");
        // Counts every account that joined with this account's code, over all time.
        return a == null ? status("User not found")
                : obj("status", "true", "total_referrals", "" + s.accounts.stream().filter(x -> x.refcode.equals(a.ownrefcode)).count());
    }

    private JsonObject getRating(Map<String, String> p) {
        Account a = acc(p, "userid");
        JsonObject o = obj("review", a == null ? "" : a.review);
        // rating is added only once set, so an unrated account gets review alone ("" for an
        // unknown account).
        if (a != null && a.rating > 0) o.addProperty("rating", a.rating);
        return o;
    }

    private Object submitRating(Map<String, String> p) {
        Account a = acc(p, "userid");
        String r = p.getOrDefault("rating", "");
        // Unknown account or anything but one digit 1-5 gives a 400 reply carrying the status
        // text.
        if (a == null || !r.matches("[1-5]")) return Reply.json(400, GSON.toJson(status(a == null ? "User not found" : "Rating must be 1 to 5")));
        a.rating = Integer.parseInt(r);
        a.review = p.getOrDefault("review", "").trim();
        return status("true");
    }

    // ---- helpers ----

    /** Body of a list the app reads by cutting the last two characters: "[{..},{..},]", or "[,]" when empty. */
    static String frame(Stream<JsonObject> rows) {
        return frame(rows.collect(Collectors.toList()));
    }

    static String frame(List<JsonObject> rows) {
        StringBuilder b = new StringBuilder("[");
        for (JsonObject r : rows) b.append(GSON.toJson(r)).append(',');
        // Two rows give "[{..},{..},]"; none gives "[,]", so the app's two-character cut works
        // either way.
        return (rows.isEmpty() ? b.append(',') : b).append(']').toString();
    }

    /** Object from key/value pairs: String values stay JSON strings, numbers stay numbers. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        // Keys and values alternate; a null value goes through String.valueOf and becomes the text
        // "null".
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else o.addProperty(k, String.valueOf(v));
        }
        return o;
    }

    private static JsonObject status(String text) {
        return obj("status", text);
    }

    private static <X> Stream<X> newest(List<X> list, java.util.function.Function<X, LocalDateTime> at) {
        // Sorts a copy, so the server's list keeps its insertion order.
        List<X> l = new ArrayList<>(list);
        java.util.Collections.reverse(l); // lists grow in time order; reversing first keeps the newest of equal times first
        return l.stream().sorted(Comparator.comparing(at).reversed());
    }

    private Stream<Bid> wins(Predicate<Bid> also) {
        // Only bids with a positive win, newest settlement first, then the caller's filter.
        return newest(s.bids.stream().filter(b -> b.win != null && b.win > 0).collect(Collectors.toList()), b -> b.settled).filter(also);
    }

    private Account acc(Map<String, String> p, String key) {
        // Only 1-9 digits are parsed, so blank, negative or over-long ids give null without an
        // overflowing parse.
        String v = p.getOrDefault(key, "").trim();
        return v.matches("\\d{1,9}") ? s.account(Integer.parseInt(v)) : null;
    }

    private Game game(String id) {
        return id != null && id.trim().matches("\\d{1,9}") ? s.game(Integer.parseInt(id.trim())) : null;
    }

    /** Same rule as the app's PlayGame.cmp1 on HHmm: start inclusive, end exclusive, start after end crosses midnight. */
    static boolean open(Game g, LocalTime now) {
        // Start "22:00", end "02:00": 2200 > 200, so it is open at 23:30 and 01:59 and closed at
        // 02:00.
        int st = hhmm(g.start), en = hhmm(g.end), cur = now.getHour() * 100 + now.getMinute();
        return st > en ? cur >= st || cur < en : cur >= st && cur < en;
    }

    private static int hhmm(String t) {
        // Reads characters 0-1 and 3-4, so it expects "HH:mm" text.
        return Integer.parseInt(t.substring(0, 2) + t.substring(3, 5));
    }

    private static boolean within(LocalDateTime at, Map<String, String> p) {
        LocalDate d = at.toLocalDate(), from = date(p.get("b")), to = date(p.get("c"));
        // Both bounds inclusive; a missing or unparseable bound leaves that side open.
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    private static LocalDate date(String v) {
        // A null v throws on trim and is caught like bad text, giving null.
        try {
            return LocalDate.parse(v.trim());
        } catch (Exception e) {
            return null;
        }
    }

    static double num(String v) {
        try {
            // Null or non-numeric text gives 0, which the amount checks then reject.
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String[] split(String v) {
        // "12, 34+56" gives 12, 34 and 56; trimming first keeps a leading separator from yielding
        // an empty first item.
        return v == null || v.isBlank() ? new String[0] : v.trim().split("[\\s,+]+");
    }

    private static String mask(String phone) {
        // "1234567890" gives "1234xxxx90"; any other length is returned unmasked.
        return phone.length() == 10 ? phone.substring(0, 4) + "xxxx" + phone.substring(8) : phone;
    }
}

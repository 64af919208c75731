/*
 * Checks the history screens against data written straight into the stub server: passbook tabs for
 * entries, deposits, withdrawals, bids, wins and referrals, plus the play chart, result chart,
 * winners and top winner. Helpers create deposits, bids, withdrawals and declared results, while
 * line and dated keep each passbook entry's running balance and time consistent. Screens are read
 * back by flattening each list row's visible texts into one string with texts and rows, then
 * compared with expected strings. Searches set dates by typing or through the date dialog and wait
 * for both the row count and the loading label.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Account;
import standin.StandInServer.Bid;
import standin.StandInServer.Deposit;
import standin.StandInServer.Entry;
import standin.StandInServer.Withdrawal;

/** Passbook tabs, play history chart, result chart, winners and top winner against the stand-in server. */
public class HistoryTest extends AppTestBase {
    /**
     * Three separate days give three day headers in the lists; the opening entry is moved seven
     * days before old.
     */
    final LocalDate today = LocalDate.now(), yesterday = today.minusDays(1), old = today.minusDays(3);
    /**
     * Set by ravisHistory to the moment asha joined; today's entries carry this time.
     */
    LocalDateTime now;
    Account ravi;
    /**
     * Pre-incremented for each deposit and bid, so the first one made gets 901.
     */
    int ids = 900;

    /** Each row of the list as its visible texts joined by " | ". */
    static List<String> rows(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.ntcontainer);
        List<String> rows = new ArrayList<>();
        // Newlines inside a row become spaces, so a two-line label such as a bid's reads as one
        // line.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).replace('\n', ' '));
        return rows;
    }

    static String texts(View v) {
        // INVISIBLE and GONE views both add nothing, so hidden parts never reach the expected
        // strings.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Any TextView subclass, buttons and edit fields included, gives its whole text without
        // descending further.
        if (v instanceof TextView t) return t.getText().toString();
        if (!(v instanceof ViewGroup g)) return "";
        List<String> out = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            String t = texts(g.getChildAt(i));
            if (!t.isEmpty()) out.add(t);
        }
        // Empty children are skipped before joining, so a passbook row reads like "label time |
        // Balance : 5130 | +50".
        return String.join(" | ", out);
    }

    /** Sets the field through its date dialog. */
    static void pick(Activity screen, int field, LocalDate date) {
        click(screen, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, hence the minus one.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the field shows the new date before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types both dates, searches and waits for the rows. */
    static List<String> search(Activity screen, LocalDate from, LocalDate to, int rows) {
        type(screen, R.id.from, field(from));
        type(screen, R.id.to, field(to));
        click(screen, R.id.search);
        // The int parameter rows and the rows method live in separate namespaces, so rows(screen)
        // still calls the method. Requiring the label to leave "Loading..." as well keeps a
        // same-sized list from an earlier search from ending the wait.
        until(() -> rows(screen).size() == rows && !text(screen, R.id.loading).equals("Loading..."));
        return rows(screen);
    }

    static String field(LocalDate d) {
        // The text the date fields hold: two-digit day and month, four-digit year,
        // slash-separated.
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    static String day(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd MMM yyyy, EEE", Locale.ENGLISH));
    }

    static String hm(LocalDateTime t) {
        // Twelve-hour time with AM or PM, e.g. a bid at 14:00 shows as "02:00 PM".
        return t.format(DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH));
    }

    /** A passbook line as the server writes one. */
    void line(Account a, int points, String by, LocalDateTime at) {
        Entry e = new Entry();
        e.user = a.id;
        e.points = points;
        // The account balance is raised in place and the new total saved in the entry, so entries
        // must be written in time order; opening 1000 plus a 500 deposit stores 1500.
        e.balance = a.balance += points;
        e.by = by;
        e.at = at;
        server.passbook.add(e);
    }

    /** Runs an admin action and dates the passbook lines it wrote. */
    void dated(LocalDateTime at, Runnable action) {
        int lines = server.passbook.size();
        action.run();
        // Every line the action appended after the recorded size gets the chosen time, so approval
        // and settlement lines carry the test's moment instead of the real clock.
        server.passbook.subList(lines, server.passbook.size()).forEach(e -> e.at = at);
    }

    void deposit(Account a, int amount, LocalDateTime at, boolean approve) {
        Deposit d = new Deposit();
        d.id = ++ids;
        d.user = a.id;
        d.amount = amount;
        d.method = "UPI";
        d.at = at;
        server.deposits.add(d);
        // Only approved deposits go through the server's approval; a pending one writes no
        // passbook line, which is why today's 300 appears only in the deposits tab.
        if (approve) dated(at, () -> server.approveDeposit(d.id));
    }

    void bid(Account a, int game, String type, String subtype, String number, int amount, LocalDateTime at) {
        Bid b = new Bid();
        b.id = ++ids;
        b.user = a.id;
        b.game = game;
        b.type = type;
        b.subtype = subtype;
        b.number = number;
        b.amount = b.total = amount;
        b.at = at;
        server.bids.add(b);
        // Type and subtype are trimmed, so an empty subtype yields "jodi 64" without a doubled
        // space; the <br> ends up as a space in rows.
        line(a, -amount, "Bid on " + server.game(game).name + "<br>" + (type + " " + subtype).trim() + " " + number, at);
    }

    void declare(int game, LocalDateTime at, String value) {
        // Each bid the server returns from declaring is marked settled at that time, and the win
        // lines are dated to it.
        dated(at, () -> server.declareResult(game, at.toLocalDate(), value).forEach(b -> b.settled = at));
    }

    /**
     * Asha registers from the app's start with Ravi's code and her deposit of 1000 is approved (Ravi earns 5 %);
     * Ravi, three days ago: deposit 500, Bala joins with his code and deposits 400, withdrawal 200, a winning bid of
     * 30 on 12; yesterday a winning bid of 10 on 64 (Bala wins on it too); today a pending deposit of 300. Asha then
     * goes back from phone verification to the login and Ravi logs in; returns his Home.
     */
    Home ravisHistory() {
        // Registration leaves the app on phone verification; that screen is kept to go back to the
        // login at the end.
        AuthVerifyPhoneSMS verify = AuthTest.register("RAVI10");
        ravi = server.accountByPhone("9876543210");
        Account asha = server.accountByPhone("9000000011"), bala = new Account();
        now = asha.joined;
        // The opening entry, balance 1000, moves ten days back to 09:00 and forms its own oldest
        // day group.
        server.passbook.get(0).at = old.minusDays(7).atTime(9, 0);
        deposit(ravi, 500, old.atTime(10, 0), true);
        // bala is added directly as an account referred by RAVI10, so his approved 400 gives ravi
        // a 5 percent bonus of 20.
        bala.id = 400;
        bala.username = "Bala";
        bala.phone = "9000000022";
        bala.refcode = "RAVI10";
        bala.ownrefcode = "R10400";
        bala.joined = old.atTime(11, 0);
        server.accounts.add(bala);
        deposit(bala, 400, old.atTime(11, 30), true);
        Withdrawal w = new Withdrawal();
        w.user = ravi.id;
        w.amount = 200;
        w.at = old.atTime(12, 0);
        server.withdrawals.add(w);
        // Nothing approves this withdrawal, so the withdrawals tab lists it as Pending.
        line(ravi, -200, "Withdraw<br>UPI ravi@upi", w.at);
        bid(ravi, 2, "jodi", "", "12", 30, old.atTime(13, 0));
        // The 30 on 12 wins +2850, taking the balance from 1290 to 4140.
        declare(2, old.atTime(20, 0), "12");
        bid(ravi, 1, "jodi", "", "64", 10, yesterday.atTime(14, 0));
        // bala's winning bid on the same number makes him a second winner; its debit goes to his
        // passbook, not ravi's.
        bid(bala, 1, "jodi", "", "64", 2, yesterday.atTime(15, 0));
        declare(1, yesterday.atTime(23, 59), "64");
        // Approving asha's 1000 at her join time credits ravi +50, the newest passbook line at
        // 5130.
        deposit(asha, 1000, now, true);
        deposit(ravi, 300, now, false);

        verify.onBackPressed();
        AuthLogin login = next(verify);
        type(login, R.id.col1, "9876543210");
        type(login, R.id.col2, "ravi123");
        click(login, R.id.login);
        // Login starts two screens in turn; the second is Home.
        return next(next(login));
    }

    @Test
    public void passbookTabsShowTheRowsOfEachJobAndADateSearchNarrowsThem() {
        HistoryPassbook all = open(ravisHistory(), R.id.nav2);
        // Four day headers plus nine entries; balances run 1000, 1500, 1520, 1320, 1290, 4140,
        // 4130, 5080, 5130 and are listed newest first.
        until(() -> rows(all).size() == 13);
        assertEquals(List.of(day(today), "Referral Bonus from Asha " + hm(now) + " | Balance : 5130 | +50",
                day(yesterday), "Win on KING DAY jodi 64 11:59 PM | Balance : 5080 | +950", "Bid on KING DAY jodi 64 02:00 PM | Balance : 4130 | -10",
                day(old), "Win on MORNING STAR jodi 12 08:00 PM | Balance : 4140 | +2850", "Bid on MORNING STAR jodi 12 01:00 PM | Balance : 1290 | -30",
                "Withdraw UPI ravi@upi 12:00 PM | Balance : 1320 | -200", "Referral Bonus from Bala 11:30 AM | Balance : 1520 | +20",
                "Deposit Approved UPI 10:00 AM | Balance : 1500 | +500",
                day(old.minusDays(7)), "Opening Balance 09:00 AM | Balance : 1000 | +1000"), rows(all));
        // From and to default to the oldest entry's day and today.
        assertEquals(field(old.minusDays(7)), text(all, R.id.from));
        assertEquals(field(today), text(all, R.id.to));
        pick(all, R.id.from, old);
        pick(all, R.id.to, yesterday);
        assertEquals(field(old), text(all, R.id.from));
        click(all, R.id.search);
        // old through yesterday leaves two headers with seven entries, yesterday's header first.
        until(() -> rows(all).size() == 9);
        assertEquals(day(yesterday), rows(all).get(0));
        assertEquals(List.of(day(today), "Referral Bonus from Asha " + hm(now) + " | Balance : 5130 | +50"), search(all, today, today, 2));
        // Two searches sent back to back must still end with today's 2 rows, not a doubled list.
        click(all, R.id.search);
        click(all, R.id.search);
        until(() -> rows(all).size() >= 2);
        idle(1000);
        assertEquals("two searches in flight", 2, rows(all).size());

        HistoryAdd deposits = open(all, R.id.tab_deposits);
        until(() -> rows(deposits).size() == 4);
        // Only ravi's deposits are listed; asha's 1000 belongs to her account.
        assertEquals(List.of(day(today), "UPI Pending | " + hm(now) + " | +300", day(old), "UPI Approved | 10:00 AM | +500"), rows(deposits));
        assertEquals(List.of(day(old), "UPI Approved | 10:00 AM | +500"), search(deposits, old, yesterday, 2));

        HistoryDraw withdrawals = open(deposits, R.id.tab_withdrawals);
        until(() -> rows(withdrawals).size() == 2);
        assertEquals(List.of(day(old), "Withdrawal Pending | 12:00 PM | -200"), rows(withdrawals));
        assertEquals(List.of(), search(withdrawals, yesterday, today, 0));
        // A range with no withdrawals gives no rows and the label shows the empty message instead.
        assertEquals("No Withdrawals Found", text(withdrawals, R.id.loading));

        HistoryPlay bids = open(withdrawals, R.id.tab_bids);
        until(() -> rows(bids).size() == 4);
        assertEquals(List.of(day(yesterday), "Bid on KING DAY, Num - 64 | jodi , 02:00 PM | -10",
                day(old), "Bid on MORNING STAR, Num - 12 | jodi , 01:00 PM | -30"), rows(bids));
        assertEquals(List.of(day(old), "Bid on MORNING STAR, Num - 12 | jodi , 01:00 PM | -30"), search(bids, old, old, 2));

        HistoryWin wins = open(bids, R.id.tab_wins);
        until(() -> rows(wins).size() == 4);
        assertEquals(List.of(day(yesterday), "KING DAY, Num - 64, Bid - ₹10 | 11:59 PM | +950",
                day(old), "MORNING STAR, Num - 12, Bid - ₹30 | 08:00 PM | +2850"), rows(wins));
        assertEquals(List.of(day(old), "MORNING STAR, Num - 12, Bid - ₹30 | 08:00 PM | +2850"), search(wins, old, old, 2));
        assertEquals(List.of(day(yesterday), "KING DAY, Num - 64, Bid - ₹10 | 11:59 PM | +950"), search(wins, yesterday, today, 2));

        HistoryReferral referrals = open(wins, R.id.tab_referrals);
        until(() -> rows(referrals).size() == 4);
        // Referral rows use the referred account's join time: bala's row shows 11:00, not 11:30
        // when his bonus was credited.
        assertEquals(List.of(day(today), "Asha Joined using your code. | " + hm(now) + " | +50",
                day(old), "Bala Joined using your code. | 11:00 AM | +20"), rows(referrals));
        assertEquals(List.of(day(old), "Bala Joined using your code. | 11:00 AM | +20"), search(referrals, old, yesterday, 2));
    }

    @Test
    public void resultChartShowsTheDeclaredResultsUnderTheirGamesAndEachSearchOnlyItsDates() {
        Chart chart = open(loginAsRavi(), R.id.menu_chart);
        until(() -> rows(chart).size() >= 11);
        List<String> rows = rows(chart);
        LocalDate first = today.minusDays(10);
        // The first row is the month header; from and to default to ten days back and yesterday.
        assertEquals(head(first), rows.get(0));
        assertEquals(row(first, "70 | 42 | 65"), rows.get(1));
        assertEquals(row(yesterday, "47 | 83 | 12"), rows.get(rows.size() - 1));
        assertEquals(field(first), text(chart, R.id.from));
        assertEquals(field(yesterday), text(chart, R.id.to));

        LocalDate d = today.minusDays(5), e = today.minusDays(2);
        // A single-day search returns only its header and that day's row.
        assertEquals(List.of(head(d), row(d, "60 | 09 | 58")), search(chart, d, d, 2));
        assertEquals(List.of(head(e), row(e, "05 | 61 | 90")), search(chart, e, e, 2));
    }

    static String head(LocalDate d) {
        // Full month name and year, the year again, then the Day column and the three game names.
        return d.format(DateTimeFormatter.ofPattern("MMMM - yyyy | yyyy", Locale.ENGLISH)) + " | Day | KING DAY | MORNING STAR | EVENING STAR";
    }

    static String row(LocalDate d, String results) {
        // Day and month, weekday, then the three games' results joined by " | ".
        return d.format(DateTimeFormatter.ofPattern("dd/MM | EEE", Locale.ENGLISH)) + " | " + results;
    }

    @Test
    public void playHistoryChartTotalsTheDaysBidsPerNumberForTheChosenGame() {
        Home home = loginAsRavi();
        ravi = server.accountByPhone("9876543210");
        LocalDateTime at = LocalDateTime.now();
        bid(ravi, 1, "jodi", "", "64", 10, at);
        bid(ravi, 1, "jodi", "cross", "64", 5, at);
        bid(ravi, 1, "jodi", "", "07", 20, at);
        bid(ravi, 1, "harup", "Andar", "3", 8, at);
        bid(ravi, 1, "harup", "Bahar", "03", 4, at);
        bid(ravi, 2, "jodi", "", "12", 30, at);
        bid(ravi, 1, "jodi", "", "99", 50, yesterday.atTime(10, 0));

        HistoryPlayChart chart = open(home, R.id.menu_playchart);
        assertEquals(field(today), text(chart, R.id.from));
        // Game 1 today sums to 47 = 10 + 5 + 20 + 8 + 4; game 2's 30 and yesterday's 50 stay out.
        until(() -> text(chart, R.id.tp).equals("47"));
        assertEquals("KING DAY", ((Spinner) chart.findViewById(R.id.placename)).getSelectedItem());
        // 64's plain 10 and cross 5 add to 15 in row 6 column 4; 07 lands in row 0 column 7; 12
        // was bet only on game 2, so row 1 column 2 stays 0.
        assertEquals("15", cell(chart, 6, R.id.c4));
        assertEquals("15", cell(chart, 6, R.id.l2));
        assertEquals("20", cell(chart, 0, R.id.c7));
        assertEquals("0", cell(chart, 1, R.id.c2));
        // tj sums the three jodi bids (35) and th the two harup bids (12); Andar "3" and Bahar
        // "03" land in a3 and b3, so the leading zero maps to the same digit.
        assertEquals("35", text(chart, R.id.tj));
        assertEquals("8", text(chart, R.id.a3));
        assertEquals("8", text(chart, R.id.a10));
        assertEquals("4", text(chart, R.id.b3));
        assertEquals("12", text(chart, R.id.th));

        ((Spinner) chart.findViewById(R.id.placename)).setSelection(1);
        until(() -> text(chart, R.id.tp).equals("30"));
        assertEquals("30", cell(chart, 1, R.id.c2));
        assertEquals("0", cell(chart, 6, R.id.c4));
        assertEquals("0", text(chart, R.id.a3));

        pick(chart, R.id.from, yesterday);
        // Picking a new from date starts a new chart screen, which shows yesterday's 50 on 99 in
        // row 9 column 9.
        HistoryPlayChart before = next(chart);
        assertEquals(field(yesterday), text(before, R.id.from));
        until(() -> text(before, R.id.tp).equals("50"));
        assertEquals("50", cell(before, 9, R.id.c9));
    }

    static String cell(Activity chart, int row, int id) {
        // One cell's flattened text from the given row of the jodiinflator container.
        return texts(((ViewGroup) chart.findViewById(R.id.jodiinflator)).getChildAt(row).findViewById(id));
    }

    @Test
    public void winnersListsEveryWinNewestFirst() {
        server.bids.clear();
        Winners none = launch(Winners.class);
        // With no bids at all the screen shows its empty message.
        until(() -> text(none, R.id.loading).equals("No Winner Found"));

        Winners winners = open(ravisHistory(), R.id.nav4);
        until(() -> rows(winners).size() == 3);
        String y = yesterday + " 23:59";
        // bala and ravi share the 23:59 win; times are the date's ISO text plus 24-hour time.
        assertEquals(List.of("Bala | KING DAY | " + y, "Ravi | KING DAY | " + y, "Ravi | MORNING STAR | " + old + " 20:00"), rows(winners));
    }

    @Test
    public void failedHistoryRequestsAreSentAgainOnlyAfterAPauseAndThenFillTheScreens() {
        loginAsRavi();
        ravi = server.accountByPhone("9876543210");
        LocalDateTime at = LocalDateTime.now();
        bid(ravi, 1, "jodi", "", "64", 10, at);
        List<String> files = List.of("passBook", "addHistory", "withdrawalHistory", "playingHistory", "winHistory", "referralHistory", "NewPlayChart", "topWinner");
        // Every history request the screens make fails until the list is cleared.
        server.failing.addAll(files);
        List<Activity> tabs = List.of(launch(HistoryPassbook.class), launch(HistoryAdd.class), launch(HistoryDraw.class),
                launch(HistoryPlay.class), launch(HistoryWin.class), launch(HistoryReferral.class));
        HistoryPlayChart chart = launch(HistoryPlayChart.class);
        TopWinner top = launch(TopWinner.class);
        until(() -> files.stream().allMatch(f -> server.hits.getOrDefault(f, 0) > 0));
        idle(2000);
        // Two seconds after the first hits, no request may have gone out more than twice, so
        // failures are retried only after a pause.
        assertTrue("requests sent: " + server.hits, files.stream().allMatch(f -> server.hits.get(f) <= 2));

        server.failing.clear();
        // Once requests succeed the retries must fill every screen: no tab still loading, the
        // chart total 10 from the one bid, and the top winner decided.
        until(() -> tabs.stream().noneMatch(s -> text(s, R.id.loading).equals("Loading...")) && text(chart, R.id.tp).equals("10")
                && text(top, R.id.liveoutput).contains("WINNER : 9123xxxx80"));
        assertEquals(List.of(day(today), "Bid on KING DAY, Num - 64 | jodi , " + hm(at) + " | -10"), rows(tabs.get(3)));
        assertEquals("No Withdrawals Found", text(tabs.get(2), R.id.loading));
    }

    @Test
    public void topWinnerGoesOnWhenTheUserComesBackDuringTheDraw() {
        loginAsRavi();
        // A controller is kept so the same activity can be paused and resumed during the draw.
        ActivityController<TopWinner> screen = Robolectric.buildActivity(TopWinner.class).setup();
        TopWinner top = screen.get();
        until(() -> text(top, R.id.liveoutput).contains("➤"));
        assertEquals("Calculating...", text(top, R.id.winnernumber));
        // Pausing and resuming mid-draw must let it carry on to the winner.
        screen.pause().resume();
        until(() -> text(top, R.id.liveoutput).contains("WINNER : 9123xxxx80"));
        assertEquals("9123xxxx80", text(top, R.id.winnernumber));
        screen.pause().resume();
        idle(300);
        // Resuming after the draw must not repeat it; splitting on the label and subtracting one
        // counts its occurrences, which must be exactly one.
        assertEquals(1, text(top, R.id.liveoutput).split("WINNER : ").length - 1);
    }

    @Test
    public void topWinnerNamesLastMonthsWinnerWithTheUsersOwnNumberMarked() {
        Home home = ravisHistory();
        YearMonth last = YearMonth.now().minusMonths(1);
        // ravi's 100 on game 3 last month wins; bala's larger win this month is outside the month
        // shown, so ravi is still the top winner.
        bid(ravi, 3, "jodi", "", "33", 100, last.atDay(20).atTime(14, 0));
        declare(3, last.atDay(20).atTime(23, 45), "33");
        bid(server.accountByPhone("9000000022"), 3, "jodi", "", "44", 1000, now);
        declare(3, now, "44");
        TopWinner top = open(home, R.id.topwinner);
        // Last month's abbreviated month and year, upper-cased, formatted in the default locale.
        assertEquals("🏆 TOP WINNER FOR " + last.format(DateTimeFormatter.ofPattern("MMM yyyy")).toUpperCase(), text(top, R.id.winnertitle));
        until(() -> text(top, R.id.liveoutput).contains("WINNER : 9876xxxx10"));
        assertEquals("9876xxxx10", text(top, R.id.winnernumber));
        assertEquals("Final AI Computation 100%", text(top, R.id.progresstxt));
        // The user's own masked number is marked ← YOU among the candidates.
        assertTrue(text(top, R.id.liveoutput).contains("➤ 9876xxxx10 ← YOU"));
        assertTrue(text(top, R.id.liveoutput).contains("➤ 9123xxxx80"));
        assertEquals(server.config.get("topwinner"), text(top, R.id.adminnotice));
    }
}

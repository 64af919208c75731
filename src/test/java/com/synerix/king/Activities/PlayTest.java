/*
 * Covers playing: the game list, the jodi, cross, harup and N-to-N bid screens, placing, listing
 * and deleting bids, and the checks that refuse bids, all against a test server. games and choice
 * bring the logged-in user to the game list and into a game open around the current time, and
 * every test starts through one of them. Balances are checked both on screen and on the server
 * account, and bids counts only Ravi's. On the month's last day the list shows a holiday text
 * instead of rows, so helpers and tests branch on holiday.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Game list, bet types, bids and their deletion, after a login as Ravi (balance 1000; minBidAmount and haruplimit 5). */
public class PlayTest extends AppTestBase {
    /**
     * Formats the times given to addGame and stored as PlayEndTime as 24-hour strings, e.g.
     * 14:05:09.
     */
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * True only when today is the month's last day, e.g. the 30th of a 30-day month or the 29th of
     * a leap February.
     */
    static boolean holiday() {
        return LocalDate.now().getDayOfMonth() == LocalDate.now().lengthOfMonth();
    }

    /** Logs in from Splash, opens PlayGame from Home and waits for its list (on the month's last day, the app's holiday text). */
    PlayGame games() {
        Home home = loginAsRavi();
        // The balance is awaited before tapping play, so later balance checks start from a loaded
        // 1000.
        until(() -> text(home, R.id.bal).equals("1000"));
        click(home, R.id.play);
        PlayGame list = next(home);
        // Otherwise the list must show one row per server game, including any game the test added.
        if (holiday()) assertEquals("Today Is Holiday", text(list, R.id.loading));
        else until(() -> ((ViewGroup) list.findViewById(R.id.ntcontainer)).getChildCount() == server.games.size());
        return list;
    }

    /** Adds LUCKY, open from an hour ago to an hour ahead, and enters it from the game list (on a holiday, with what its tap stores). */
    PlayChoice choice() {
        // The game is open from one hour ago to one hour ahead, so its row offers play now; the
        // empty string and false are passed to addGame as they stand.
        StandInServer.Game lucky = server.addGame("LUCKY", LocalTime.now().minusHours(1).format(HMS), LocalTime.now().plusHours(1).format(HMS), "", false);
        PlayGame list = games();
        if (holiday()) {
            // The holiday list has no row to tap, so the game id, start, end and name are written
            // directly before launching PlayChoice.
            MainActivity.putShared("gameid", "" + lucky.id);
            MainActivity.putShared("PlayStartTime", lucky.start);
            MainActivity.putShared("PlayEndTime", lucky.end);
            MainActivity.putShared("gamename", lucky.name);
            return launch(PlayChoice.class);
        }
        row(list, "LUCKY").findViewById(R.id.play).performClick();
        return next(list);
    }

    static View row(PlayGame list, String game) {
        ViewGroup rows = list.findViewById(R.id.ntcontainer);
        // Rows are matched on their gamename text, and a missing game fails the test with the name
        // it looked for.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i), R.id.gamename).equals(game)) return rows.getChildAt(i);
        throw new AssertionError("no row " + game);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** One column (cnt1 time or type, cnt2 number, cnt3 amount) of the screen's "My Bids" rows. */
    static List<String> column(Activity screen, int id) {
        ViewGroup rows = screen.findViewById(R.id.ntcontainer);
        List<String> out = new ArrayList<>();
        // Values come out in the order of the screen's rows, so callers compare the screen's own
        // order.
        for (int i = 0; i < rows.getChildCount(); i++) out.add(text(rows.getChildAt(i), id));
        return out;
    }

    static String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons with equals never
        // throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    int balance() {
        return server.accountByPhone("9876543210").balance;
    }

    /** Ravi's bids (the seed's bids are other accounts'). */
    List<StandInServer.Bid> bids() {
        // Filters on the account id, which leaves out seed bids and any bid placed for another
        // account.
        return server.bids.stream().filter(b -> b.user == server.accountByPhone("9876543210").id).toList();
    }

    @Test
    public void gameListShowsOpenAndClosedGamesAndEntersAnOpenOne() {
        // LATER opens in an hour, so its row must show TIME OUT and refuse entry.
        String later = LocalTime.now().plusHours(1).format(HMS);
        server.addGame("LATER", later, LocalTime.now().plusHours(2).format(HMS), "", false);
        PlayChoice choice = choice();
        assertEquals("LUCKY", text(choice, R.id.top_txt2));
        // Index 4 is LUCKY: the seed's three games, then LATER, then LUCKY, which the five rows
        // awaited later confirm.
        assertEquals("" + server.games.get(4).id, MainActivity.getShared("gameid"));

        choice.onBackPressed();
        PlayGame list = next(choice);
        // On a holiday the back press still returns to the list, but there are no rows to check.
        if (holiday()) return;
        until(() -> ((ViewGroup) list.findViewById(R.id.ntcontainer)).getChildCount() == 5);
        assertEquals("12:00 AM", text(row(list, "MORNING STAR"), R.id.gametime1));
        assertEquals("12:00 PM", text(row(list, "MORNING STAR"), R.id.gametime2));
        assertEquals("11:30 PM", text(row(list, "EVENING STAR"), R.id.gametime2));
        assertEquals("PLAY GAME", text(row(list, "LUCKY"), R.id.play));
        assertEquals("TIME OUT", text(row(list, "LATER"), R.id.play));
        row(list, "LATER").findViewById(R.id.play).performClick();
        // Tapping a game not yet open toasts its start time, formatted by the list's own cmp2, and
        // starts no screen.
        assertEquals("Please come back at " + list.cmp2(later), toast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void bidScreensStayWhileTheGameIsOpenAndReturnToTheGameListWhenItEnds() {
        PlayChoice choice = choice();
        List<Activity> screens = List.of(choice, launch(PlayJodi.class), launch(PlayOther.class), launch(PlayNtoN.class));
        // The stored end moves to four seconds ahead. After two seconds all four screens stay
        // open; after the end, each finishes and starts PlayGame.
        MainActivity.putShared("PlayEndTime", LocalTime.now().plusSeconds(4).format(HMS));
        idle(2000);
        for (Activity screen : screens) assertFalse(screen.isFinishing());
        until(() -> screens.stream().allMatch(Activity::isFinishing));
        for (Activity screen : screens) assertEquals(PlayGame.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void jodiBidsOnTwoNumbersArePlacedListedAndOneIsDeleted() {
        PlayChoice choice = choice();
        click(choice, R.id.play);
        PlayJodi jodi = next(choice);
        // bids[12] is the jodi field for 12. Pasting 34(20) adds 20 on 34, so the total is 10 + 20
        // = 30 and placing takes 1000 to 970.
        jodi.bids[12].setText("10");
        type(jodi, R.id.copy_paste_box, "34(20)");
        click(jodi, R.id.done_copy_paste);
        until(() -> text(jodi, R.id.total).equals("30"));
        click(jodi, R.id.play);
        PlayChoice placed = next(jodi);
        assertEquals("Bid Placed Successfully", toast());
        assertEquals("970", text(placed, R.id.bal));
        assertEquals(970, balance());

        click(placed, R.id.play);
        PlayJodi list = next(placed);
        until(() -> column(list, R.id.cnt2).size() == 2);
        // The two placed bids are listed as 34 then 12, with their amounts in the same order.
        assertEquals(List.of("34", "12"), column(list, R.id.cnt2));
        assertEquals(List.of("20", "10"), column(list, R.id.cnt3));
        // Row 1's time cell must equal the first stored bid's server time as formatted by cmp2.
        assertEquals(list.cmp2(bids().get(0).at.format(HMS)), column(list, R.id.cnt1).get(1));

        ((ViewGroup) list.findViewById(R.id.ntcontainer)).getChildAt(1).findViewById(R.id.l3).performClick();
        // The tap was on row 1's l3, the 12 bid of 10; confirming deletes it, refunds 970 + 10 =
        // 980, and leaves only 34 on screen and on the server.
        AuthTest.confirmDialog();
        PlayJodi after = next(list);
        assertEquals("Bid Deleted Successfully", toast());
        assertEquals("980", text(after, R.id.bal));
        until(() -> column(after, R.id.cnt2).equals(List.of("34")));
        assertEquals(980, balance());
    }

    @Test
    public void crossAndHarupBidsArePlacedListedAndDeletedTogether() {
        PlayChoice choice = choice();
        click(choice, R.id.play2);
        PlayOther cross = next(choice);
        // radia_id2 picks cross. With 12 at 10, checkBox also bids the reverse 21, so two bids of
        // 10 make 20 and leave 980.
        click(cross, R.id.radia_id2);
        type(cross, R.id.bx1, "12");
        type(cross, R.id.bx33, "10");
        click(cross, R.id.checkBox);
        until(() -> text(cross, R.id.help).equals("Crossing : 12 x 12") && text(cross, R.id.total).equals("20"));
        click(cross, R.id.play1);
        PlayChoice placed = next(cross);
        assertEquals("980", text(placed, R.id.bal));

        click(placed, R.id.play2);
        PlayOther harup = next(placed);
        // Harup Andar 3 for 10 and Bahar 7 for 15 add 25 more, leaving 980 - 25 = 955.
        type(harup, R.id.ha3, "10");
        type(harup, R.id.hb7, "15");
        click(harup, R.id.play2);
        PlayChoice back = next(harup);
        until(() -> text(back, R.id.bal).equals("955"));
        assertEquals(955, balance());

        click(back, R.id.play2);
        PlayOther list = next(back);
        until(() -> column(list, R.id.cnt2).size() == 4);
        List<String> rows = new ArrayList<>();
        // Each row's three cells are joined and sorted, so the check does not rest on list order;
        // Bahar 7 is shown as 07.
        for (int i = 0; i < 4; i++) rows.add(column(list, R.id.cnt1).get(i) + " " + column(list, R.id.cnt2).get(i) + " " + column(list, R.id.cnt3).get(i));
        rows.sort(null);
        assertEquals(List.of("harup (Andar) 3 10", "harup (Bahar) 07 15", "jodi (cross) 12 10", "jodi (cross) 21 10"), rows);

        // chk selects every row. delete_all, once shown and confirmed, refunds all four bids, 955
        // + 45 = 1000, and leaves the list empty.
        click(list, R.id.chk);
        until(() -> list.findViewById(R.id.delete_all).getVisibility() == View.VISIBLE);
        click(list, R.id.delete_all);
        AuthTest.confirmDialog();
        PlayOther after = next(list);
        assertEquals("1000", text(after, R.id.bal));
        until(() -> text(after, R.id.loading).equals("No Games Played"));
        assertEquals(1000, balance());
        assertTrue(bids().isEmpty());
    }

    @Test
    public void nToNRowsAreAddedEditedAndPlaced() {
        PlayChoice choice = choice();
        click(choice, R.id.play3);
        PlayNtoN nton = next(choice);
        // 10 to 14 at 5 each gives five rows, 10 through 14, and a total of 25.
        type(nton, R.id.frm, "10");
        type(nton, R.id.to, "14");
        type(nton, R.id.amt, "5");
        click(nton, R.id.add);
        RecyclerView recycler = nton.findViewById(R.id.recycler);
        until(() -> text(nton, R.id.total).equals("25") && recycler.getChildCount() == 5);
        // Removing position 1 (11) takes 5 off, leaving a total of 20 and rows 10, 12, 13, 14; the
        // repeated tap must not remove a second row.
        View delete = recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.l3);
        delete.performClick();
        delete.performClick(); // a second tap on the row being removed removes nothing more
        until(() -> text(nton, R.id.total).equals("20"));
        until(() -> recycler.findViewHolderForAdapterPosition(3) != null && text(recycler.findViewHolderForAdapterPosition(3).itemView, R.id.cnt1).equals("14"));
        // Position 3 now holds 14; removing it leaves 10, 12, 13 and a total of 15.
        recycler.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.l3).performClick();
        until(() -> text(nton, R.id.total).equals("15"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) shown.add(text(recycler.findViewHolderForAdapterPosition(i).itemView, R.id.cnt1));
        assertEquals(List.of("10", "12", "13"), shown);

        click(nton, R.id.play);
        PlayChoice placed = next(nton);
        // Three bids of 5 take 1000 to 985. The list then shows them in reverse of their entry
        // order, 13, 12, 10.
        assertEquals("985", text(placed, R.id.bal));
        assertEquals(985, balance());
        click(placed, R.id.play3);
        PlayNtoN list = next(placed);
        until(() -> column(list, R.id.cnt2).equals(List.of("13", "12", "10")));
        assertEquals(List.of("5", "5", "5"), column(list, R.id.cnt3));
    }

    @Test
    public void jodiRefusesBidsBelowTheMinimumOrAboveTheBalance() {
        PlayChoice choice = choice();
        click(choice, R.id.play);
        PlayJodi jodi = next(choice);
        // 3 is below the minimum of 5 and is refused on the screen with a snackbar naming the
        // number 12.
        jodi.bids[12].setText("3");
        click(jodi, R.id.play);
        until(() -> jodi.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Minimum Bid Amount Should be 5 at 12", text(jodi, com.google.android.material.R.id.snackbar_text));

        // 1500 exceeds the 1000 shown, so the screen refuses it with a dialog.
        jodi.bids[12].setText("1500");
        click(jodi, R.id.play);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Insufficient Points", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.dismiss();

        // The server balance drops to 20 while the screen still holds 1000. 50 passes the screen's
        // check, the server's refusal is toasted, the play button returns, and no bid is stored.
        server.setBalance(server.accountByPhone("9876543210").id, 20);
        jodi.bids[12].setText("50");
        click(jodi, R.id.play);
        until(() -> toast().equals("Insufficient Balance"));
        assertEquals(View.VISIBLE, jodi.findViewById(R.id.play).getVisibility());
        assertTrue(bids().isEmpty());
    }

    /** Waits until the bid's failure shows: the play button back and "Server Error". */
    static void refused(Activity screen, int play) {
        // Right after the tap the button is hidden while the request is pending; it must come back
        // together with the error toast.
        assertEquals(View.GONE, screen.findViewById(play).getVisibility());
        until(() -> toast().equals("Server Error") && screen.findViewById(play).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedBidRequestBringsThePlayButtonBackWithAMessage() {
        choice();
        // makeBidNew fails from the start, and makeBid is added before the harup and N-to-N bids.
        // In the end neither a bid nor a charge must remain.
        server.failing.add("makeBidNew");
        PlayJodi jodi = launch(PlayJodi.class);
        jodi.bids[12].setText("10");
        click(jodi, R.id.play);
        refused(jodi, R.id.play);

        PlayOther cross = launch(PlayOther.class);
        click(cross, R.id.radia_id2);
        type(cross, R.id.bx1, "12");
        type(cross, R.id.bx33, "10");
        click(cross, R.id.play1);
        refused(cross, R.id.play1);

        server.failing.add("makeBid");
        PlayOther harup = launch(PlayOther.class);
        type(harup, R.id.ha3, "10");
        click(harup, R.id.play2);
        refused(harup, R.id.play2);

        PlayNtoN nton = launch(PlayNtoN.class);
        type(nton, R.id.frm, "10");
        type(nton, R.id.to, "11");
        type(nton, R.id.amt, "5");
        click(nton, R.id.add);
        click(nton, R.id.play);
        refused(nton, R.id.play);
        assertTrue(bids().isEmpty());
        assertEquals(1000, balance());
    }

    @Test
    public void failedListsAreAskedForAgainAfterAPauseNotAtOnce() {
        choice();
        List<String> files = List.of("findBids", "findBids2", "findBids3", "PlaGame");
        // Hits are cleared so only these four screens' requests count. Two seconds after each
        // first try must bring at most one retry.
        server.hits.clear();
        server.failing.addAll(files);
        List<Activity> screens = List.of(launch(PlayJodi.class), launch(PlayOther.class), launch(PlayNtoN.class), launch(PlayGame.class));
        // PlaGame is excused on a holiday, when the list asks for nothing.
        until(() -> files.stream().allMatch(f -> server.hits.getOrDefault(f, 0) > 0 || f.equals("PlaGame") && holiday()));
        idle(2000);
        for (String file : files) assertTrue(file + " asked " + server.hits.get(file) + " times", server.hits.getOrDefault(file, 0) <= 2);

        server.failing.clear();
        // With the failures cleared, later retries fill each screen: the empty bid lists show
        // their texts and the game list shows its rows.
        until(() -> text(screens.get(0), R.id.loading).equals("No Bids Placed") && text(screens.get(1), R.id.loading).equals("No Games Played")
                && text(screens.get(2), R.id.loading).equals("No Bids Placed")
                && (holiday() || ((ViewGroup) screens.get(3).findViewById(R.id.ntcontainer)).getChildCount() == server.games.size()));
    }

    /** Whether one of the screen's own runnables (an inner class holding it) waits in the main looper's queue. */
    static boolean looping(Activity screen) throws ReflectiveOperationException {
        // No public call lists pending messages, so the queue's private list is walked by
        // reflection under the queue's own lock.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        Field first = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        first.setAccessible(true);
        next.setAccessible(true);
        synchronized (queue) {
            // A runnable counts only if its class is nested in the screen's class and its this$0,
            // the enclosing instance, is this very screen and not another instance.
            for (Message m = (Message) first.get(queue); m != null; m = (Message) next.get(m))
                if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == screen.getClass()) {
                    Field outer = m.getCallback().getClass().getDeclaredField("this$0");
                    outer.setAccessible(true);
                    if (outer.get(m.getCallback()) == screen) return true;
                }
        }
        return false;
    }

    @Test
    public void leftPlayScreensStopTheirOneSecondUpdates() throws ReflectiveOperationException {
        choice();
        List<Activity> left = new ArrayList<>();
        // Each screen is created, focused and destroyed at once. The Balance preference then
        // changes to 990.
        for (Class<? extends Activity> screen : List.of(PlayChoice.class, PlayJodi.class, PlayOther.class, PlayNtoN.class))
            left.add(Robolectric.buildActivity(screen).setup().windowFocusChanged(true).destroy().get());
        MainActivity.putShared("Balance", "990");
        idle(1500);
        List<String> running = new ArrayList<>();
        // A screen still updating would have a runnable queued or show 990 after 1.5 seconds;
        // every screen must show neither.
        for (Activity screen : left)
            if (looping(screen) || !text(screen, R.id.bal).equals("1000")) running.add(screen.getClass().getSimpleName());
        assertEquals(List.of(), running);
    }

    @Test
    public void untickingOneBidAfterSelectAllKeepsIt() {
        choice();
        // Six bids of 5 on the current game: i / 2 gives the subtypes "", "", cross, cross, nton,
        // nton and the numbers 11 to 16, two per screen.
        for (int i = 0; i < 6; i++) {
            StandInServer.Bid bid = new StandInServer.Bid();
            bid.id = 9000 + i;
            bid.user = server.accountByPhone("9876543210").id;
            bid.game = Integer.parseInt(MainActivity.getShared("gameid"));
            bid.type = "jodi";
            bid.subtype = List.of("", "cross", "nton").get(i / 2);
            bid.number = "" + (11 + i);
            bid.amount = bid.total = 5;
            server.bids.add(bid);
        }
        List<String> kept = new ArrayList<>();
        for (Class<? extends Activity> screen : List.of(PlayJodi.class, PlayOther.class, PlayNtoN.class)) {
            Activity list = launch(screen);
            until(() -> column(list, R.id.cnt2).size() == 2);
            kept.add(column(list, R.id.cnt2).get(0));
            // The first row is ticked, select all is tapped, and then the first row is unticked,
            // so delete_all must remove only the other row.
            View first = ((ViewGroup) list.findViewById(R.id.ntcontainer)).getChildAt(0).findViewById(R.id.chk);
            first.performClick();
            click(list, R.id.chk);
            first.performClick();
            until(() -> list.findViewById(R.id.delete_all).getVisibility() == View.VISIBLE);
            click(list, R.id.delete_all);
            AuthTest.confirmDialog();
            until(list::isFinishing);
        }
        kept.sort(null);
        // The three numbers kept, one per screen, must be exactly Ravi's remaining bids.
        assertEquals(kept, bids().stream().map(b -> b.number).sorted().toList());
    }
}

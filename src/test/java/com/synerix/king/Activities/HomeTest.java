/*
 * Drives the Home screen and the screens reached from it under Robolectric, against a test server
 * whose account for 9876543210 is logged in by loginAsRavi. Each test first sets server state
 * (balance, failing endpoints, config, bids or a declared result), then logs in or launches Home
 * and waits with until for the screen to show it. Preferences written through MainActivity carry
 * state from one launch to the next. Several tests therefore launch Home again to see what a fresh
 * start does with what the first one stored.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

import standin.StandInServer;

public class HomeTest extends AppTestBase {

    @Test
    public void dashboardFillsHomeFromTheServer() {
        Home home = loginAsRavi();
        // The dashboard arrives asynchronously, so its result score is awaited before the name and
        // time fields are read directly.
        until(() -> text(home, R.id.lrscore).equals("47"));
        assertEquals("KING DAY", text(home, R.id.lrname));
        assertEquals("11:59 PM", text(home, R.id.lrtime));
        until(() -> text(home, R.id.bal).equals("1000"));
        // Seed data has one prime game and two normal games; the adapter counts are known at once,
        // but row views exist only after layout.
        RecyclerView prime = home.findViewById(R.id.prime_recycler), normal = home.findViewById(R.id.recycler);
        assertEquals(1, prime.getAdapter().getItemCount());
        assertEquals(2, normal.getAdapter().getItemCount());
        // Row 1 is read only once both normal rows are laid out, or getChildAt(1) would be null.
        until(() -> normal.getChildCount() == 2);
        assertEquals("KING DAY", ((android.widget.TextView) prime.getChildAt(0).findViewById(R.id.gamename)).getText().toString());
        assertEquals("47", ((android.widget.TextView) prime.getChildAt(0).findViewById(R.id.result2)).getText().toString());
        assertEquals("EVENING STAR", ((android.widget.TextView) normal.getChildAt(1).findViewById(R.id.gamename)).getText().toString());
        // One dot view per banner, so the seed's two banners give two children.
        assertEquals(2, ((android.widget.LinearLayout) home.findViewById(R.id.bannerDotsLL)).getChildCount());

        // Changing the server balance and calling onResume directly shows that resuming fetches
        // the balance again instead of keeping the first value.
        server.setBalance(server.accountByPhone("9876543210").id, 700);
        home.onResume();
        until(() -> text(home, R.id.bal).equals("700"));
    }

    @Test
    public void aFailedDashboardIsSentAgainLaterNotAtOnce() {
        // NewDashboard fails until the list is cleared. Two idle seconds after the first hit must
        // bring at most one retry, so a failure is retried after a delay rather than in a tight
        // loop.
        server.failing.add("NewDashboard");
        Home home = loginAsRavi();
        until(() -> server.hits.getOrDefault("NewDashboard", 0) > 0);
        idle(2000);
        assertTrue(server.hits.get("NewDashboard") <= 2);
        // Once the endpoint works again, a later retry fills the screen with no user action.
        server.failing.clear();
        until(() -> text(home, R.id.lrscore).equals("47"));
    }

    @Test
    public void aDestroyedHomeNoLongerRefreshesItsBalanceOrTurnsItsBanners() {
        loginAsRavi();
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        controller.pause().stop().destroy();
        // The balance field is overwritten with a marker. Eleven idle seconds must leave it and
        // the banner page untouched, so any refresh or page-turn timer has to stop on destroy.
        type(home, R.id.bal, "gone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("gone", text(home, R.id.bal));
        assertEquals(0, ((ViewPager) home.findViewById(R.id.bannerViewpager)).getCurrentItem());
    }

    @Test
    public void noBannersHideTheSlider() {
        Home home = loginAsRavi();
        // An empty banner JSON array in preferences, read at the next launch, hides the whole
        // slider while the dashboard still loads.
        MainActivity.putShared("banners", "[]");
        Home again = launch(Home.class);
        assertEquals(android.view.View.GONE, again.findViewById(R.id.sliders).getVisibility());
        until(() -> text(again, R.id.lrscore).equals("47"));
    }

    @Test
    public void drawerBottomBarBellAndPassbookTabsOpenTheirScreens() {
        Home home = loginAsRavi();
        // ids[i] must open screens[i]; each tap starts from a freshly launched Home, so earlier
        // navigation does not carry over.
        int[] ids = {R.id.nav1, R.id.nav2, R.id.nav3, R.id.nav4, R.id.notifications, R.id.menu_chart, R.id.menu_playchart,
                R.id.menu_instructions, R.id.menu_refer, R.id.menu_bank, R.id.menu_withdraw, R.id.menu_addmanual, R.id.menu_theme};
        Class<?>[] screens = {Home.class, HistoryPassbook.class, PointsAdd.class, Winners.class, Notifications.class, Chart.class,
                HistoryPlayChart.class, Instructions.class, ReferEarn.class, PointsBank.class, PointsWithdraw.class, PointsAddManual.class,
                SelectTheme.class};
        for (int i = 0; i < ids.length; i++) assertEquals(screens[i], open(launch(Home.class), ids[i]).getClass());

        int[] tabs = {R.id.tab_all, R.id.tab_deposits, R.id.tab_withdrawals, R.id.tab_bids, R.id.tab_wins, R.id.tab_referrals};
        Class<?>[] history = {HistoryPassbook.class, HistoryAdd.class, HistoryDraw.class, HistoryPlay.class, HistoryWin.class, HistoryReferral.class};
        // Every tab is tried from every history screen, 6 × 6 = 36 checks, so each screen's tab
        // bar reaches all six screens.
        for (Class<?> from : history)
            for (int i = 0; i < tabs.length; i++) assertEquals(history[i], open(launch((Class<? extends Activity>) from), tabs[i]).getClass());
    }

    @Test
    public void chosenThemeIsStoredTickedAndColoursTheScreens() {
        loginAsRavi();
        SelectTheme theme = launch(SelectTheme.class);
        // Picking p3 stores "2" and s2 stores "1": the stored value is the option's number less
        // one.
        click(theme, R.id.p3);
        click(theme, R.id.s2);
        assertEquals("2", MainActivity.getShared(MainActivity.App_Theme_1));
        assertEquals("1", MainActivity.getShared(MainActivity.App_Theme_2));
        SelectTheme again = launch(SelectTheme.class);
        // The relaunched picker marks only the stored primary choice, with a drawable on p3 and
        // none on p1.
        assertNotNull(((ImageView) again.findViewById(R.id.p3)).getDrawable());
        assertNull(((ImageView) again.findViewById(R.id.p1)).getDrawable());
        TypedValue primary = new TypedValue();
        // The expected colour is colorPrimary resolved from the Primary2 style, which is compared
        // with the top bar colour of a newly launched Home.
        new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Primary2).getTheme()
                .resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        Home home = launch(Home.class);
        assertEquals(primary.data, ((ColorDrawable) home.findViewById(R.id.topbar).getBackground()).getColor());
    }

    @Test
    public void lowBalancePromptShowsOnceAStartAndOpensAddPoints() {
        // A balance of 50 is set before login, so the first Home loads it and raises the prompt
        // with a yes button.
        server.setBalance(server.accountByPhone("9876543210").id, 50);
        Home home = loginAsRavi();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.yes) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // A second Home that has loaded the same low balance must not add a dialog; the shown
        // count stays at one.
        Home again = launch(Home.class);
        until(() -> text(again, R.id.bal).equals("50"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The prompt kept from the first Home still works and opens PointsAdd from that Home.
        prompt.findViewById(R.id.yes).performClick();
        assertTrue(next(home) instanceof PointsAdd);
    }

    @Test
    public void aWinningBidOpensTheWinnerScreenOnceAndItsInviteShares() {
        StandInServer.Account ravi = server.accountByPhone("9876543210");
        // A jodi bid of 10 on 64 for game 1, then today's result 64 for that game, makes the Home
        // opened by login start YouAreWinner.
        StandInServer.Bid bid = new StandInServer.Bid();
        bid.id = 900;
        bid.user = ravi.id;
        bid.game = 1;
        bid.amount = 10;
        bid.total = 10;
        bid.type = "jodi";
        bid.subtype = "";
        bid.number = "64";
        server.bids.add(bid);
        server.declareResult(1, LocalDate.now(), "64");
        Home home = loginAsRavi();
        YouAreWinner winner = next(home);
        // The win shown is ₹950 for a ₹10 stake, 95 times the bid.
        assertEquals("You Won - ₹950", text(winner, R.id.earned));
        assertTrue(text(winner, R.id.desc).contains("KING DAY with ₹10"));
        // Invite copies the referral code and starts a chooser whose wrapped EXTRA_INTENT carries
        // the share text with the same amount.
        click(winner, R.id.invite);
        assertEquals("RAVI10", ((ClipboardManager) winner.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        Intent share = shadowOf(winner).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("I won ₹950"));

        // A later Home sees the same result but starts nothing, so each win opens the winner
        // screen just once.
        Home again = launch(Home.class);
        until(() -> text(again, R.id.lrscore).equals("64"));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aNewerAppVersionOpensTheUpdateScreenWhoseButtonDownloadsTheApp() {
        // A server appVersion of "2" is enough for the Home opened by login to start
        // UpdateActivity.
        server.setConfig("appVersion", "2");
        Home home = loginAsRavi();
        UpdateActivity update = next(home);
        click(update, R.id.update);
        // The request queued under update.downloadID must point at the server's appUrl.
        DownloadManager.Request request = shadowOf((DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(update.downloadID);
        assertEquals(server.config.get("appUrl"), shadowOf(request).getUri().toString());
        assertEquals("Downloading Update", text(update, R.id.title));
        // Marking that request as failed makes the screen toast and show the update button again
        // for another try.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        toasted("Download failed");
        assertEquals(View.VISIBLE, update.findViewById(R.id.update).getVisibility());
    }

    @Test
    public void exitDialogQuitsRatesOrRestarts() {
        Home home = loginAsRavi();
        // Each choice comes from its own back press: neutral opens RateUs, negative restarts at
        // Splash, and positive on a fresh Home quits.
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(next(home) instanceof RateUs);
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(next(home) instanceof Splash);
        Home last = launch(Home.class);
        last.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Quitting is seen only through the "quit" preference becoming "true".
        until(() -> MainActivity.getShared("quit").equals("true"));
    }
}

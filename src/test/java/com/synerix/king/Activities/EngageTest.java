/*
 * Exercises the engagement screens against the stub server from the base class: notifications and
 * their bell, the instruction video grid and player, refer and earn, and rating. Each test logs
 * in, moves between screens with click and next, and polls asynchronous loads with until. It then
 * checks what the views show and what the server served or stored.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.synerix.king.R;

import org.junit.Test;

import java.io.File;

/** Notifications, instruction videos, refer and earn, and rating. */
public class EngageTest extends AppTestBase {

    @Test
    public void notificationsShowNewestFirstAndOpeningThemClearsTheBell() {
        Home home = loginAsRavi();
        // The bell is polled rather than asserted at once; once bell2 shows, bell1 must already be
        // hidden, so only one of the pair is visible.
        until(() -> home.findViewById(R.id.bell2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.bell1).getVisibility());
        click(home, R.id.notifications);
        Notifications list = next(home);
        ViewGroup rows = list.findViewById(R.id.ntcontainer);
        // One inflated row per notification, three here, and index 0 must be the newest.
        assertEquals(3, rows.getChildCount());
        String[] titles = {"Holiday", "New game", "Welcome"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        // A fresh Home after the list was opened must swap the bells back, so viewing the list is
        // what clears the unread state.
        Home again = launch(Home.class);
        until(() -> again.findViewById(R.id.bell1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.bell2).getVisibility());
    }

    @Test
    public void instructionsShowATilePerVideoAndATapPlaysIt() {
        Home home = loginAsRavi();
        click(home, R.id.menu_instructions);
        Instructions instructions = next(home);
        ViewGroup grid = instructions.findViewById(R.id.videoGrid);
        // Both tiles must exist before the second one is tapped.
        until(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        InstructionVideoPlayer player = next(instructions);
        assertEquals("How to add points", text(player, R.id.title));
        // The player's URI is built on server.base, so it has to match the stub's address exactly.
        assertEquals(server.base + "/admin/videos/howto.mp4", shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void aVideoCutOffMidDownloadIsFetchedWholeOnTheNextVisit() {
        loginAsRavi();
        // Every request for howto.mp4 now fails, so the first visit can only leave a partial or
        // missing cached copy.
        server.failing.add("howto.mp4");
        Instructions first = launch(Instructions.class);
        until(() -> server.hits.getOrDefault("howto.mp4", 0) == 2); // one download per tile
        // Lets the failed downloads settle before failures are switched off for the second visit.
        idle(1000);
        server.failing.clear();
        launch(Instructions.class);
        // Cached name is video_ plus the hexadecimal String.hashCode of the full video URL, inside
        // the app's cache directory.
        File video = new File(first.getCacheDir(), "video_" + Integer.toHexString((server.base + "/admin/videos/howto.mp4").hashCode()) + ".mp4");
        // Passes only once the cached file has the stub file's full byte length, so a cut-off copy
        // is fetched again rather than reused.
        until(() -> video.length() == new File("stubs/server/files/howto.mp4").length());
    }

    @Test
    public void referAndEarnShowsTheCodeAndReferralsThenCopiesAndShares() {
        // Registering a new account with RAVI10 gives the logged-in account the single referral
        // counted below.
        AuthTest.register("RAVI10");
        MainActivity.putShared("Logged", "false");
        Home home = loginAsRavi();
        click(home, R.id.menu_refer);
        ReferEarn refer = next(home);
        assertEquals("RAVI10", text(refer, R.id.mycode));
        assertEquals("" + server.accountByPhone("9876543210").balance, text(refer, R.id.bal));
        assertEquals("Get 5% Add Money", text(refer, R.id.percent));
        until(() -> text(refer, R.id.totalreferrals).equals("Total Referrals : 1"));
        click(refer, R.id.share);
        // Tapping share first puts the referral code on the system clipboard.
        assertEquals("RAVI10", ((ClipboardManager) refer.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // The share is sent as a chooser, so the text is read from the inner intent held under
        // EXTRA_INTENT.
        String shared = shadowOf(refer).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("App Link : " + server.config.get("appUrl")));
        assertTrue(shared.endsWith("Referral Code : RAVI10"));
        click(refer, R.id.myreferrals);
        assertTrue(next(refer) instanceof HistoryReferral);
    }

    /**
     * Returns the resource id the star's drawable was created from, telling a filled star from an
     * empty one.
     */
    static int star(RateUs rate, int id) {
        return shadowOf(((ImageView) rate.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aRatingAndReviewAreSubmittedAndShownOnTheNextVisit() {
        loginAsRavi();
        RateUs rate = launch(RateUs.class);
        // The screen first draws the fifth star filled; the test waits for that before choosing
        // three.
        until(() -> star(rate, R.id.star5) == R.drawable.star);
        click(rate, R.id.star3);
        type(rate, R.id.review, "Quick results");
        click(rate, R.id.submit);
        toasted("Thank you for rating us");
        // Submitting must store both the star count and the review text on the server account.
        assertEquals(3, server.accountByPhone("9876543210").rating);
        assertEquals("Quick results", server.accountByPhone("9876543210").review);

        RateUs again = launch(RateUs.class);
        // On a later visit the button reads Update Review and the saved rating is restored: stars
        // up to the third filled, the fourth empty.
        until(() -> text(again, R.id.submit).equals("Update Review"));
        assertEquals("Quick results", text(again, R.id.review));
        assertEquals(R.drawable.star, star(again, R.id.star3));
        assertEquals(R.drawable.star_empty, star(again, R.id.star4));
    }
}

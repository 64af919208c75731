/*
 * Tests the support chat against the test server's Chat state, which the tests edit directly to
 * add admin messages, receipts, presence or raw message records. Each chat is reached by logging
 * in, opening Add points and pressing its contact button. openChat waits until the first page is
 * marked seen, and chatController does the same but keeps the lifecycle controller. Rows are found
 * by their visible text through row and shows, or by their image view through media, so only rows
 * the RecyclerView has laid out can be found.
 */
package com.synerix.king.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.synerix.king.Chat.Activities.ChatActivity;
import com.synerix.king.Chat.Activities.ImagePreviewActivity;
import com.synerix.king.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;

import standin.Chat;
import standin.StandInServer;

/** The support chat, reached as the app does: Ravi logs in, opens Add points from Home and taps its "Contact us". */
public class ChatTest extends AppTestBase {

    static PointsAdd addPoints() {
        Home home = loginAsRavi();
        click(home, R.id.nav3);
        PointsAdd add = next(home);
        // Waits until the send button's label includes the contact text, before the chat is opened
        // from it.
        until(() -> text(add, R.id.send).contains("Contact us"));
        return add;
    }

    /** Opens the chat from Add points and waits until its first page is loaded (the app then marks it seen). */
    static ChatActivity openChat() {
        PointsAdd add = addPoints();
        click(add, R.id.send);
        ChatActivity chat = next(add);
        // The tests read Chat.conversations.get(0), so they assume that the account holds the only
        // conversation.
        until(() -> !Chat.conversations.isEmpty() && Chat.conversations.get(0).userSeenAt != null);
        return chat;
    }

    /** The list row showing this text, or null. */
    static View row(ChatActivity chat, String text) {
        RecyclerView list = chat.findViewById(R.id.recyclerChat);
        // Only the children attached to the list are checked, so a row scrolled off screen reads
        // as null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    private static boolean shows(View view, String text) {
        // Matches the whole text exactly, and only when the view and all its parents are shown;
        // otherwise the search descends into groups depth first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static void send(ChatActivity chat, String text) {
        type(chat, R.id.edtMessage, text);
        click(chat, R.id.btnSend);
        // Returns only once the sent text is on screen, so callers can find its row at once.
        until(() -> row(chat, text) != null);
    }

    @Test
    public void contactUsOpensTheChatWhichCreatesTheConversationOnceAndShowsItsMessagesLater() {
        PointsAdd add = addPoints();
        click(add, R.id.send);
        ChatActivity chat = next(add);
        until(() -> !Chat.conversations.isEmpty());
        // The conversation is created when the chat opens and belongs to the signed-in account's
        // id.
        assertEquals(server.accountByPhone("9876543210").id, Chat.conversations.get(0).user);
        chat.finish();

        Chat.adminSays(Chat.conversations.get(0).user, "Welcome back");
        click(add, R.id.send);
        ChatActivity again = next(add);
        until(() -> row(again, "Welcome back") != null);
        // Opening the chat again reuses the conversation instead of creating a second one.
        assertEquals(1, Chat.conversations.size());
    }

    @Test
    public void aSentTextAppearsAndAReplyCarriesItsQuotedMessage() {
        ChatActivity chat = openChat();
        type(chat, R.id.edtMessage, "   ");
        // Text made only of whitespace hides the send button.
        assertEquals(View.GONE, chat.findViewById(R.id.btnSend).getVisibility());
        send(chat, "My deposit is not credited");
        // A send clears the input, and a plain message shows no quoted part.
        assertEquals("", text(chat, R.id.edtMessage));
        assertEquals(View.GONE, row(chat, "My deposit is not credited").findViewById(R.id.layoutReply).getVisibility());

        // A long press selects the row, and the reply button then quotes it in the next send.
        row(chat, "My deposit is not credited").performLongClick();
        click(chat, R.id.btnReply);
        send(chat, "UTR 412345678901");
        View reply = row(chat, "UTR 412345678901");
        // The quoted sender of the user's own message is shown as You.
        assertEquals("You", ((TextView) reply.findViewById(R.id.txtReplySender)).getText().toString());
        assertEquals("My deposit is not credited", ((TextView) reply.findViewById(R.id.txtReplyMessage)).getText().toString());
    }

    @Test
    public void deletingASelectedMessageTurnsItsRowIntoADeletedRow() {
        ChatActivity chat = openChat();
        send(chat, "Wrong number");
        row(chat, "Wrong number").performLongClick();
        click(chat, R.id.btnDelete);
        AuthTest.confirmDialog();
        // The row is replaced by the deleted label rather than removed, and a toast confirms the
        // delete.
        until(() -> row(chat, "This message was deleted") != null);
        assertNull(row(chat, "Wrong number"));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPickedImageIsUploadedShownAsAMediaRowAndOpensInThePreview() throws Exception {
        ChatActivity chat = openChat();
        File picture = new File(chat.getCacheDir(), "receipt.png");
        Files.copy(Path.of("stubs/server/files/qr.png"), picture.toPath());
        click(chat, R.id.btnAttachment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The first item of the attachment dialog starts an image picker, and its result is handed
        // back as a file Uri.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        until(() -> media(chat) != null);
        assertEquals("IMAGE", Chat.messages.get(0).type);
        // The server stored the exact bytes of the picked file as an IMAGE message.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Chat.messages.get(0).file.bytes());
        media(chat).performClick();
        ImagePreviewActivity preview = next(chat);
        // The preview receives a URL under the server's chat files path.
        assertTrue(preview.getIntent().getStringExtra("image_url").startsWith(server.base + "/chat/files/"));
        ImageView image = preview.findViewById(R.id.image);
        // Waits until the loaded picture replaces the placeholder drawable.
        until(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
    }

    /** The picture of the first media row, when shown. */
    static View media(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.recyclerChat);
        // Returns the first laid-out row whose preview image is shown; rows without media either
        // lack that view or hide it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View picture = list.getChildAt(i).findViewById(R.id.imgPreview);
            if (picture != null && picture.isShown()) return picture;
        }
        return null;
    }

    @Test
    public void syncBringsTheAdminsMessagePresenceAndNumber() {
        ChatActivity chat = openChat();
        // Presence and the admin message arrive through the running sync, with no action in the
        // app.
        Chat.adminOnline = true;
        Chat.adminSays(server.accountByPhone("9876543210").id, "Your deposit is credited");
        until(() -> row(chat, "Your deposit is credited") != null);
        // Admin messages carry the sender label Support.
        assertEquals("Support", ((TextView) row(chat, "Your deposit is credited").findViewById(R.id.txtSender)).getText().toString());
        assertEquals("Online", text(chat, R.id.top_status));
        click(chat, R.id.btnWhatsappCall);
        // The call button opens a link built from the support number.
        assertEquals("https://api.whatsapp.com/send?phone=919000000001", shadowOf(chat).getNextStartedActivity().getData().toString());
    }

    @Test
    public void receiptsTurnTheTicks() {
        ChatActivity chat = openChat();
        send(chat, "Hello");
        // Right after sending, the tick is a single grey check.
        assertTrue(tick(chat, "Hello", R.drawable.done, "#9E9E9E"));
        Chat.receipt(Chat.messages.get(0).id, false);
        // A delivery receipt turns it into a grey double check.
        until(() -> tick(chat, "Hello", R.drawable.done_all, "#9E9E9E"));
        Chat.receipt(Chat.messages.get(0).id, true);
        // A seen receipt turns the double check blue.
        until(() -> tick(chat, "Hello", R.drawable.done_all, "#2196F3"));
    }

    static boolean tick(ChatActivity chat, String text, int drawable, String colour) {
        ImageView status = row(chat, text).findViewById(R.id.imgStatus);
        // Compares the drawable's source resource, and a SRC_ATOP filter of the colour by equals;
        // the row with this text must be on screen.
        return shadowOf(status.getDrawable()).getCreatedFromResId() == drawable
                && new PorterDuffColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP).equals(status.getColorFilter());
    }

    /** Opens the chat as openChat does, keeping its controller to pause, resume or leave it. */
    static ActivityController<ChatActivity> chatController() {
        PointsAdd add = addPoints();
        click(add, R.id.send);
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(add).getNextStartedActivity()) != null);
        // Built directly from the started intent so that the test can drive pause, resume and
        // destroy; unlike launch, it sends no focus change.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, started[0]).setup();
        until(() -> !Chat.conversations.isEmpty() && Chat.conversations.get(0).userSeenAt != null);
        return chat;
    }

    @Test
    public void aPausedChatMarksNothingSeenAndPollsAgainOnResume() {
        ActivityController<ChatActivity> controller = chatController();
        ChatActivity chat = controller.get();
        Chat.Conversation conversation = Chat.conversations.get(0);
        Chat.adminSays(conversation.user, "Hello");
        until(() -> row(chat, "Hello") != null);
        idle(1000);
        // After the first message has been seen, its seen time is cleared so the next check can
        // tell whether the paused chat marks anything.
        conversation.userSeenAt = null;

        controller.pause();
        Chat.adminSays(conversation.user, "Are you there?");
        // Moves the looper's clock four seconds ahead, then lets real time run so that any request
        // in flight can answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idle(2000);
        // A paused chat marks nothing seen.
        assertNull(conversation.userSeenAt);

        controller.resume();
        // Resuming restarts the polling, which brings the waiting message and marks it seen.
        until(() -> row(chat, "Are you there?") != null && conversation.userSeenAt != null);
        Chat.adminSays(conversation.user, "Still there?");
        // A further poll after resuming still runs, so polling goes on rather than firing once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        until(() -> row(chat, "Still there?") != null);
    }

    @Test
    public void aMediaMessageWithoutItsFileRebindsARecycledRowWholly() {
        ChatActivity chat = openChat();
        // Two image messages: one with a file, which is marked seen, and one without a file, which
        // is not.
        Chat.Message withFile = media(50, "09:15:00", new StandInServer.Upload("receipt.png", new byte[]{1})), withoutFile = media(51, "17:40:00", null);
        withFile.seenAt = withFile.createdAt;
        Chat.messages.add(withFile);
        Chat.messages.add(withoutFile);
        until(() -> media(chat) != null);
        RecyclerView list = chat.findViewById(R.id.recyclerChat);
        list.findContainingItemView(media(chat)).performLongClick();
        // The long press enters selection mode and shows the action bar.
        until(() -> chat.findViewById(R.id.actionBar).isShown() && media(chat) != null);

        // The row of the message with its file is bound again to the one without, as scrolling does.
        RecyclerView.ViewHolder recycled = list.getChildViewHolder(list.findContainingItemView(media(chat)));
        list.getAdapter().onBindViewHolder(recycled, 2);
        // The created time 17:40:00 is shown as 5:40 PM.
        assertEquals("5:40 PM", ((TextView) recycled.itemView.findViewById(R.id.txtTime)).getText().toString());
        // Every part is rebound from the new message: the unseen message gets the single check,
        // and the row loses the selected background, its colour becoming 0.
        assertEquals(R.drawable.done, shadowOf(((ImageView) recycled.itemView.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(0, ((ColorDrawable) recycled.itemView.findViewById(R.id.rootMessage).getBackground()).getColor());
        recycled.itemView.performClick();
        // A click on the rebound row leaves selection mode on, so the action bar stays visible.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.actionBar).getVisibility());
    }

    /** The signed-in user's image message, sent today at this time. */
    static Chat.Message media(int id, String time, StandInServer.Upload file) {
        Chat.Message m = new Chat.Message();
        m.id = id;
        m.conversation = Chat.conversations.get(0).id;
        m.sender = "USER";
        m.type = "IMAGE";
        m.text = "";
        // Today's date plus the given time, in the date-space-time form that the server records
        // use.
        m.createdAt = LocalDate.now() + " " + time;
        m.file = file;
        return m;
    }

    /** A device's recorder, whose stop fails when too little was recorded (failStop); keeps the last one prepared. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * When true, stop throws, as a device's recorder does after a recording that is too short.
         */
        static boolean failStop;
        static Recorder last;

        @Implementation
        protected void prepare() {
            // Kept so that a test can check the state of the recorder the app built last.
            last = this;
            super.prepare();
        }

        @Implementation
        protected void stop() {
            if (failStop) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Test
    @Config(shadows = Recorder.class)
    public void aRecordingThatFailsToStopOrIsLeftFreesTheMicrophone() {
        ActivityController<ChatActivity> controller = chatController();
        ChatActivity chat = controller.get();
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every stop fails until this flag is cleared.
        Recorder.failStop = true;
        click(chat, R.id.btnRecord);
        Recorder tooShort = Recorder.last;
        assertEquals(View.VISIBLE, chat.findViewById(R.id.txtRecording).getVisibility());
        click(chat, R.id.btnRecord);
        // Even though stop threw, the recorder is released and the screen returns to text input.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, tooShort.getState());
        assertEquals(View.GONE, chat.findViewById(R.id.txtRecording).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.edtMessage).getVisibility());

        Recorder.failStop = false;
        click(chat, R.id.btnRecord);
        // A new recording builds a new recorder.
        assertNotSame(tooShort, Recorder.last);
        // Leaving the screen while recording also releases the recorder.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
    }

    @Test
    public void aRefusedUploadShowsItsError() throws Exception {
        ChatActivity chat = openChat();
        File picture = new File(chat.getCacheDir(), "receipt.png");
        Files.copy(Path.of("stubs/server/files/qr.png"), picture.toPath());
        server.accounts.removeIf(a -> a.phone.equals("9876543210")); // the service has closed the account
        click(chat, R.id.btnAttachment);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload is refused for the removed account, and the status code appears in a toast.
        toasted("HTTP 403");
    }
}

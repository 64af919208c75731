/*
 * Runs the chat between the user and a support admin: it finds or creates the user's conversation,
 * loads the newest page of messages, then polls the server for new and changed messages, read
 * receipts and the admin's typing and presence status. Messages live in the chatItems list that
 * the adapter draws from, and changes to that list are followed by adapter notifications. Older
 * pages are fetched backward from oldestMessageId when the list nears its top, while polling moves
 * forward from lastMessageId and lastSyncTime. The user can send text with an optional reply,
 * upload an image, video or voice recording, copy or delete a selected message, and play voice
 * notes through one shared MediaPlayer. Main-thread Handlers drive the timers for polling, typing,
 * idleness, presence, recording time and playback progress, and the lifecycle methods stop and
 * restart them.
 */
package com.synerix.king.Chat.Activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.synerix.king.Activities.MainActivity;
import com.synerix.king.Chat.API.VolleyChat;
import com.synerix.king.Chat.API.VolleyChatUpload;
import com.synerix.king.Chat.Adapters.ChatAdapter;
import com.synerix.king.Chat.Models.ChatConversation;
import com.synerix.king.Chat.Models.ChatItem;
import com.synerix.king.Chat.Models.ChatMessage;
import com.synerix.king.Chat.Models.ChatResponse;
import com.synerix.king.Chat.Models.ReceiptResponse;
import com.synerix.king.Chat.Utils.ChatConstants;
import com.synerix.king.Chat.Utils.ChatMapper;
import com.synerix.king.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implements ChatAdapter.ChatListener so the adapter can report taps, long presses and media taps
 * back to onMessageClick, onMessageLongClick and onMediaClick. The public voice methods further
 * down let other code that holds this activity read and steer playback.
 */
public class ChatActivity extends MainActivity implements ChatAdapter.ChatListener {

    /**
     * Public and static, so it can be read without an instance. It holds the id of the
     * conversation this screen has open. It is set once the id is known and again in onResume.
     * onDestroy puts it back to 0 only when it still matches this screen's id, so a newer chat
     * screen that claimed another id keeps its value.
     */
    public static int activeConversationId = 0;

    private VolleyChat chatApi;
    private VolleyChatUpload uploadApi;

    private ImageView topIc;
    private ImageView topDp;
    private TextView topTitle;
    private TextView topStatus;
    private View viewOnline;

    private RecyclerView recyclerChat;
    private EditText edtMessage;
    private ImageView btnAttachment;
    private ImageView btnRecord;
    private ImageView btnSend;

    private TextView txtRecording;
    private TextView txtRecordTimer;
    private ImageView btnCancelRecording;
    private LinearLayout layoutReply;
    private TextView txtReplySender;
    private TextView txtReplyMessage;
    private ImageView btnCancelReply;

    private View topbar;
    private View actionBar;
    private ImageView btnActionBack;
    private ImageView btnReply;
    private ImageView btnCopy;
    private ImageView btnForward;
    private ImageView btnDelete;
    private RelativeLayout btnWhatsappCall;


    private final Handler recordTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock start of the current recording in milliseconds; recordTimerRunnable subtracts it
     * from the current time to get the elapsed minutes and seconds.
     */
    private long recordStartTime = 0;

    /**
     * Content URI returned by the picker; uploadSelectedFile copies its bytes into a cache file
     * and uploads that File.
     */
    private Uri selectedFileUri;

    /**
     * Holds date items, messages and deleted-message items in display order, oldest first. The
     * same instance is passed to ChatAdapter, and code here changes it in place and then calls a
     * notify method.
     */
    private final ArrayList<ChatItem> chatItems = new ArrayList<>();

    private ChatAdapter adapter;
    private LinearLayoutManager layoutManager;

    private ImageView btnScrollBottom;
    private TextView txtUnreadBadge;

    /**
     * Stays 0 until the id is known. It comes from the intent or from the conversation lookup, and
     * sync, typing, presence and markSeen all return early while it is 0 or less.
     */
    private int conversationId = 0;
    /**
     * Id of the newest message received, passed to sync and to receiptSync. It is set from the
     * last message of the first page and of every non-empty sync.
     */
    private int lastMessageId = 0;
    /**
     * Id of the oldest loaded message, passed as the before-id when fetching an older page; while
     * it is 0, loadOlderMessages does nothing.
     */
    private int oldestMessageId = 0;

    /**
     * Set while an older-page request is in flight, so repeated scroll events near the top don't
     * start a second request; both callbacks clear it.
     */
    private boolean loadingHistory = false;
    /**
     * Turns false when a page comes back shorter than ChatConstants.PAGE_SIZE or empty, which
     * stops further paging for this screen.
     */
    private boolean hasMoreHistory = true;

    /**
     * Set after the user's own text is sent, so the next sync scrolls to the end even if the user
     * had scrolled up. The sync clears it once it has scrolled.
     */
    private boolean forceScrollToBottom = false;

    /**
     * Messages that arrived by sync while the user was scrolled away from the end. The badge shows
     * the count, and it goes back to 0 when the user reaches the end or taps the scroll button.
     */
    private int unreadNewMessages = 0;

    /**
     * Base address passed as the first argument to every chatApi and uploadApi call.
     */
    private String host = "";
    private String userId = "";
    private String deviceUuid = "";
    /**
     * Last typing state sent to the server; sendTypingStatus compares against it, so a request
     * goes out only when the state flips.
     */
    private boolean isTyping = false;
    /**
     * Last idle state passed to chatApi.presence; updatePresence skips the request when asked for
     * the same state again.
     */
    private boolean isIdle = false;

    /**
     * Each timer has its own handler, so each can be cancelled alone with removeCallbacks, while
     * stopSync clears four of them wholesale with removeCallbacksAndMessages(null). All use the
     * main looper, so their runnables may touch views.
     */
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Handler typingHandler = new Handler(Looper.getMainLooper());
    private final Handler presenceHandler = new Handler(Looper.getMainLooper());
    private final Handler idleHandler = new Handler(Looper.getMainLooper());

    /**
     * Latest conversation record from the server. Sync and history responses replace it and
     * refresh the title, photo and admin number from it.
     */
    private ChatConversation conversation;

    private ActivityResultLauncher<String> filePicker;
    /**
     * Request code passed with the microphone permission request. startVoiceRecording returns
     * right after asking, so recording begins on a later tap once permission is granted.
     */
    private static final int REQUEST_RECORD_AUDIO = 1001;
    /**
     * Message being replied to, or null. Its id goes with the next text send, and a successful
     * send or the cancel button clears it and hides the reply strip.
     */
    private ChatMessage replyMessage = null;
    /**
     * Server time from the last page or sync response, passed back on the next sync. It starts
     * empty and is overwritten only when a response carries a non-null server_time.
     */
    private String lastSyncTime = "";
    /**
     * Guards startSync, so the polling, presence and idle timers are scheduled once per screen
     * even if startSync is called again. onResume also checks it before re-posting polling.
     */
    private boolean syncStarted = false;
    /**
     * True between a successful MediaRecorder.start and a stop or cancel. The mic button toggles
     * on it, and recordTimerRunnable stops re-posting once it is false.
     */
    private boolean isRecording = false;

    /**
     * One player shared by all voice notes. It is replaced when another message is played, and
     * released and set to null on completion or in onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private boolean isPlaying = false;
    private boolean isPreparing = false;
    /**
     * While true, voiceRunnable keeps ticking but doesn't rebind the playing row, so the row isn't
     * redrawn from the player's position during a drag.
     */
    private boolean isUserSeeking = false;
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());
    /**
     * Message whose audio is loaded in mediaPlayer, kept while paused. Comparisons go by message
     * id rather than object identity, so the new object that sync puts into an item via setMessage
     * still matches.
     */
    private ChatMessage playingMessage;
    /**
     * Filled from the conversation's admin mobile by history and sync responses. Until then it is
     * empty, and the call button only shows a toast.
     */
    private String adminWhatsappNumber = "";

    /**
     * Message the action bar acts on. A long press sets it and hideActionBar clears it, and the
     * reply, copy and delete buttons return early when it is null.
     */
    private ChatMessage selectedMessage;

    /**
     * Recorder for the current voice note, null when not recording; onDestroy takes a non-null
     * value as a sign that a recording must be discarded.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Cache file the recorder writes to; stopVoiceRecording uploads it and cancelVoiceRecording
     * deletes it.
     */
    private File voiceFile;

    /**
     * Progress ticker for voice playback. While a note plays, each tick finds the playing
     * message's row by id and calls notifyItemChanged, so only that row is rebound. It stops
     * re-posting once isPlaying is false or the player is gone.
     */
    private final Runnable voiceRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && isPlaying) {
                if (!isUserSeeking) {
                    getVoicePosition();

                    int playingPosition = -1;

                    // Rows shift when older pages are prepended or sync appends, so the position
                    // is looked up again on every tick instead of being stored.
                    for (int i = 0; i < chatItems.size(); i++) {
                        ChatItem item = chatItems.get(i);

                        if (item.getMessage() != null &&
                                playingMessage != null &&
                                item.getMessage().getId() == playingMessage.getId()) {

                            playingPosition = i;
                            break;
                        }
                    }

                    if (playingPosition != -1) {
                        adapter.notifyItemChanged(playingPosition);
                    }
                }

                voiceHandler.postDelayed(this, 300);
            }
        }
    };

    /**
     * Shows the elapsed recording time as mm:ss once a second. Example: 125,000 ms after start
     * gives 125 s, so minutes = 2 and seconds = 125 % 60 = 5, shown as "02:05". Minutes aren't
     * wrapped, so an hour shows as "60:00".
     */
    private final Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) return;

            long diff = System.currentTimeMillis() - recordStartTime;

            long seconds = (diff / 1000) % 60;
            long minutes = (diff / 1000) / 60;

            txtRecordTimer.setText(
                    String.format(Locale.getDefault(),
                            "%02d:%02d",
                            minutes,
                            seconds)
            );

            recordTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Re-posts itself every ChatConstants.PRESENCE_INTERVAL until stopSync clears presenceHandler,
     * passing the current isIdle value each time.
     */
    private final Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            updatePresence(isIdle);
            presenceHandler.postDelayed(this, ChatConstants.PRESENCE_INTERVAL);
        }
    };

    /**
     * Runs every 3 s after startSync until stopSync clears the handler. It is stopped at onPause
     * and started again at onResume.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncMessages();
            syncHandler.postDelayed(this, ChatConstants.SYNC_INTERVAL);
        }
    };

    /**
     * Posted TYPING_TIMEOUT after typing is reported. If no further keystroke re-arms it, it
     * reports that typing stopped.
     */
    private final Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            sendTypingStatus(false);
        }
    };

    /**
     * Posted IDLE_TIMEOUT after the last keystroke, sync start or resume. When it fires, the user
     * is reported idle until resetIdleTimer runs again.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            updatePresence(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        LinearLayout layoutStatus = findViewById(R.id.layout_status);

        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.VISIBLE);
        }

        // The call button is shown and wired before the conversation loads. Its handler reads
        // adminWhatsappNumber at tap time, so it works once a history or sync response has filled
        // the number.
        btnWhatsappCall = findViewById(R.id.btnWhatsappCall);
        btnWhatsappCall.setVisibility(View.VISIBLE);
        btnWhatsappCall.setOnClickListener(v -> {
            if (adminWhatsappNumber == null || adminWhatsappNumber.trim().isEmpty()) {
                Toast.makeText(this,
                        "Support WhatsApp number not available.",
                        Toast.LENGTH_SHORT).show();

                return;
            }

            // Keeps only digits, dropping spaces, dashes, brackets and a leading plus. Example:
            // "(012) 345-67" becomes "01234567", which doesn't start with "91" and so becomes
            // "9101234567".
            String phone = adminWhatsappNumber.replaceAll("[^0-9]", "");

            // prefix the country code when it is missing
            if (!phone.startsWith("91")) {
                phone = "91" + phone;
            }

            // Opens the messaging link through ACTION_VIEW. If starting the activity throws, the
            // exception's message is shown as a toast and the screen stays open.
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=" + phone)
                );

                startActivity(intent);

            } catch (Exception e) {
                Toast.makeText(this,
                        e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.notifications).setVisibility(View.GONE);
        findViewById(R.id.top_ll3).setVisibility(View.GONE);
        // Order matters here. loadIntent sets the ids and host used by every request. Views must
        // be found before the recycler, picker and listeners use them. loadConversation comes last
        // because its callbacks write to the title, list and adapter.
        loadIntent();
        initializeApis();
        initializeViews();
        initializeRecycler();
        initializeFilePicker();
        registerListeners();
        loadConversation();
    }

    /**
     * Reads conversation_id, user_id and device_uuid from the launching intent. A missing
     * conversation_id gives 0, which sends loadConversation down the lookup-or-create path.
     */
    private void loadIntent() {
        Intent intent = getIntent();

        conversationId =
                intent.getIntExtra("conversation_id", 0);

        userId =
                intent.getStringExtra("user_id");

        deviceUuid =
                intent.getStringExtra("device_uuid");

        host = DOMAIN + CHATFOLDER; // set once (used as base for all APIs)

        // Missing string extras come back null; they are turned into "", so the API calls get an
        // empty string rather than null.
        if (userId == null) userId = "";
        if (deviceUuid == null) deviceUuid = "";
    }


    private void initializeApis() {

        chatApi = new VolleyChat(this);

        uploadApi = new VolleyChatUpload(this);
    }


    /**
     * Finds and wires the top bar, input row, recording row, reply strip and long-press action
     * bar. The action bar's buttons are looked up inside actionBar rather than in the whole
     * layout.
     */
    private void initializeViews() {

        topIc = findViewById(R.id.top_ic);
        topDp = findViewById(R.id.top_dp);
        topIc.setImageResource(R.drawable.back);
        topIc.setOnClickListener(v -> finish());
        topTitle = findViewById(R.id.top_txt2);
        topStatus = findViewById(R.id.top_status);
        viewOnline = findViewById(R.id.viewOnline);
        recyclerChat = findViewById(R.id.recyclerChat);
        edtMessage = findViewById(R.id.edtMessage);
        btnAttachment = findViewById(R.id.btnAttachment);
        btnRecord = findViewById(R.id.btnRecord);
        btnSend = findViewById(R.id.btnSend);
        txtRecording = findViewById(R.id.txtRecording);
        txtRecordTimer = findViewById(R.id.txtRecordTimer);
        btnCancelRecording = findViewById(R.id.btnCancelRecording);
        btnSend.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
        btnScrollBottom = findViewById(R.id.btnScrollBottom);
        txtUnreadBadge = findViewById(R.id.txtUnreadBadge);

        // When this is called from onCreate, conversation hasn't loaded yet, so the default
        // support title shows until a response supplies an admin name.
        if (conversation != null &&
                conversation.getAdmin_name() != null &&
                !conversation.getAdmin_name().trim().isEmpty()) {

            topTitle.setText(conversation.getAdmin_name());

        } else {

            topTitle.setText(R.string.chat_support_title);
        }
        btnCancelRecording.setOnClickListener(v -> {
            cancelVoiceRecording();
        });
        layoutReply = findViewById(R.id.layoutReply);
        txtReplySender = findViewById(R.id.txtReplySender);
        txtReplyMessage = findViewById(R.id.txtReplyMessage);
        btnCancelReply = findViewById(R.id.btnCancelReply);

        btnCancelReply.setOnClickListener(v -> {

            replyMessage = null;

            layoutReply.setVisibility(View.GONE);

        });

        topbar = findViewById(R.id.topbar);
        actionBar = findViewById(R.id.actionBar);
        btnActionBack = actionBar.findViewById(R.id.btnActionBack);
        btnReply = actionBar.findViewById(R.id.btnReply);
        btnCopy = actionBar.findViewById(R.id.btnCopy);
        btnForward = actionBar.findViewById(R.id.btnForward);
        // The forward button is hidden, so the bar offers reply, copy and delete.
        btnForward.setVisibility(View.GONE);
        btnDelete = actionBar.findViewById(R.id.btnDelete);
        btnActionBack.setOnClickListener(v -> { hideActionBar(); });

        btnReply.setOnClickListener(v -> {
            if(selectedMessage == null) return;
            startReply(selectedMessage);
            hideActionBar();
        });

        btnCopy.setOnClickListener(v -> {
            if(selectedMessage == null) return;
            // Only non-blank text is copied, so an attachment without text leaves the clipboard
            // unchanged, but the bar is closed either way.
            if(selectedMessage.getMessage() != null && !selectedMessage.getMessage().trim().isEmpty()) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("message", selectedMessage.getMessage());
                clipboard.setPrimaryClip(clip);
            }
            hideActionBar();
        });

        btnDelete.setOnClickListener(v -> {
            if(selectedMessage == null) return;
            deleteSelectedMessage();
        });
    }

    /**
     * One scroll listener drives both paging and the scroll-to-end button. RecyclerView also calls
     * onScrolled after layout changes, so these checks rerun when the list content changes, not
     * only when the user drags.
     */
    private void initializeRecycler() {

        layoutManager =
                new LinearLayoutManager(this);

        recyclerChat.setLayoutManager(layoutManager);
        recyclerChat.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                int firstVisible =
                        layoutManager.findFirstVisibleItemPosition();

                // Within two rows of the top, loadOlderMessages is called. Its own flags stop
                // duplicate or useless requests, so this may safely run on every scroll event.
                if (firstVisible <= 1) {

                    loadOlderMessages();
                }

                int lastVisible =
                        layoutManager.findLastVisibleItemPosition();

                int totalCount =
                        adapter.getItemCount();

                // Near the end means one of the last two rows is visible. Example: with 20 items
                // the last index is 19, so lastVisible 18 counts as near (18 >= 18) and 17 does
                // not. Reaching it clears the unread count and reports the messages seen.
                boolean isNearBottom =
                        totalCount > 0 &&
                                lastVisible >= totalCount - 2;

                if (isNearBottom) {
                    unreadNewMessages = 0;
                    txtUnreadBadge.setVisibility(View.GONE);
                    markSeen();
                }

                updateScrollBottomButton();
            }
        });
        // Jumps to the last item and resets the unread state. On an empty list nothing happens,
        // since size() - 1 would be -1.
        btnScrollBottom.setOnClickListener(v -> {

            if (chatItems.isEmpty()) return;

            recyclerChat.scrollToPosition(
                    chatItems.size() - 1
            );
            unreadNewMessages = 0;

            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);
            markSeen();
        });

        // The activity is passed twice, once as the context and once as the ChatListener that
        // receives taps.
        adapter =
                new ChatAdapter(
                        this,
                        chatItems,
                        this
                );

        recyclerChat.setAdapter(adapter);

    }

    /**
     * registerForActivityResult must be called before the activity is started, which is why this
     * runs from onCreate. A cancelled pick returns a null uri and is ignored.
     */
    private void initializeFilePicker() {
        filePicker =
                registerForActivityResult(
                        new ActivityResultContracts.GetContent(),
                        uri -> {
                            if (uri != null) {
                                selectedFileUri = uri;
                                uploadSelectedFile();
                            }
                        }
                );
    }

    /**
     * Index 0 of the dialog opens the picker filtered to images and index 1 filtered to videos.
     */
    private void showAttachmentChooser() {

        String[] options = {"Image", "Video"};

        new AlertDialog.Builder(this)
                .setTitle("Select Attachment")
                .setItems(options, (dialog, which) -> {

                    if (which == 0) {
                        filePicker.launch("image/*");
                    } else if (which == 1) {
                        filePicker.launch("video/*");
                    }
                })
                .show();
    }

    private void registerListeners() {

        topIc.setOnClickListener(v -> finish());

        btnAttachment.setOnClickListener(v -> {
            showAttachmentChooser();
        });

        btnRecord.setOnClickListener(v -> {
            toggleVoiceRecording();
        });

        btnSend.setOnClickListener(v -> {
            sendTextMessage();
        });

        edtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {

                // Every edit sends the typing state and restarts the idle timer. The state is true
                // while any text is present, including spaces. sendTypingStatus drops repeats, so
                // this doesn't cost a request per keystroke.
                sendTypingStatus(s.length() > 0);
                resetIdleTimer();
                // The send button appears only when the trimmed text is non-empty; otherwise the
                // mic button takes its place, so spaces alone show the mic.
                if (s.toString().trim().isEmpty()) {
                    btnRecord.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                } else {

                    btnRecord.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * An id from the intent goes straight to loadMessages. Otherwise conversation looks up an
     * existing one, and if it returns none, init creates one. The two server paths record the id
     * and claim activeConversationId before loadMessages; the intent path leaves the claim to
     * onResume.
     */
    private void loadConversation() {

        if (conversationId > 0) {

            loadMessages();
            return;
        }

        chatApi.conversation(
                host,
                userId,
                deviceUuid,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {

                        if (response == null
                                || response.getData() == null) {

                            showMessage("Invalid response.");
                            return;
                        }

                        conversation =
                                response.getData()
                                        .getConversation();

                        if (conversation != null) {

                            topTitle.setText(
                                    conversation.getAdmin_name() != null &&
                                            !conversation.getAdmin_name().trim().isEmpty()
                                            ? conversation.getAdmin_name()
                                            : getString(R.string.chat_support_title)
                            );
                        }

                        // A response with data but no conversation means none exists yet, so init
                        // is called to create one. The return below it keeps the outer code from
                        // reading the null conversation.
                        if (conversation == null) {

                            chatApi.init(
                                    host,
                                    userId,
                                    deviceUuid,
                                    new VolleyChat.ChatListener() {

                                        @Override
                                        public void onSuccess(ChatResponse response) {

                                            if (response == null
                                                    || response.getData() == null
                                                    || response.getData()
                                                    .getConversation() == null) {

                                                showMessage(
                                                        "Unable to create conversation."
                                                );

                                                return;
                                            }

                                            conversation =
                                                    response.getData()
                                                            .getConversation();

                                            if (conversation != null) {

                                                topTitle.setText(
                                                        conversation.getAdmin_name() != null &&
                                                                !conversation.getAdmin_name().trim().isEmpty()
                                                                ? conversation.getAdmin_name()
                                                                : getString(R.string.chat_support_title)
                                                );
                                            }

                                            conversationId =
                                                    conversation.getId();
                                            activeConversationId = conversationId;

                                            loadMessages();
                                        }

                                        @Override
                                        public void onError(String error) {

                                            showMessage(error);
                                        }
                                    }
                            );

                            return;
                        }

                        conversationId =
                                conversation.getId();
                        activeConversationId = conversationId;

                        loadMessages();
                    }

                    @Override
                    public void onError(String error) {

                        showMessage(error);
                    }
                }
        );
    }

    /**
     * Fetches the newest page, passing 0 where loadOlderMessages passes a before-id, and replaces
     * the whole list with it. It then reports the messages seen, keeps the server time for the
     * first sync and starts polling.
     */
    private void loadMessages() {

        chatApi.messages(
                host,
                userId,
                deviceUuid,
                conversationId,
                0,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {

                        if (response == null
                                || response.getData() == null) {

                            showMessage("Invalid response.");
                            return;
                        }

                        if (response.getData()
                                .getMessages() == null) {

                            return;
                        }

                        // The list is cleared before adding, so calling this again replaces the
                        // items rather than duplicating them.
                        chatItems.clear();

                        chatItems.addAll(
                                ChatMapper.mapMessages(
                                        response.getData()
                                                .getMessages()
                                )
                        );

                        adapter.notifyDataSetChanged();

                        if (!response.getData()
                                .getMessages()
                                .isEmpty()) {

                            // Index 0 is taken as the oldest message and sets the paging point,
                            // and the last index sets the sync point. Example: ids 101 to 120 give
                            // oldestMessageId 101 and lastMessageId 120.
                            oldestMessageId = response.getData()
                                    .getMessages()
                                    .get(0)
                                    .getId();

                            lastMessageId = response.getData()
                                    .getMessages()
                                    .get(
                                            response.getData()
                                                    .getMessages()
                                                    .size() - 1
                                    )
                                    .getId();
                            // A full page leaves paging on, and a shorter one marks the start of
                            // the conversation as reached.
                            hasMoreHistory = response.getData()
                                    .getMessages()
                                    .size() >= ChatConstants.PAGE_SIZE;
                            recyclerChat.scrollToPosition(
                                    chatItems.size() - 1
                            );
                        }

                        markSeen();
                        if (response.getData().getServer_time() != null) {
                            lastSyncTime = response.getData().getServer_time();
                        }
                        // startSync ignores repeat calls, so polling is scheduled once however
                        // often this succeeds.
                        startSync();
                    }

                    @Override
                    public void onError(String error) {

                        showMessage(error);
                    }
                }
        );
    }
    /**
     * Keeps the first date item (TYPE_DATE) for each date label, in list order, and drops later ones.
     * Items with a null label are never removed. The i-- makes the item that shifts into slot i
     * get checked rather than skipped.
     */
    private void removeDuplicateDateSeparators() {

        // Example: date labels A, B, A in list order keep the first A and B and remove the second
        // A.
        HashSet<String> seen = new HashSet<>();

        for (int i = 0; i < chatItems.size(); i++) {

            ChatItem item = chatItems.get(i);

            if (item.getType() != ChatItem.TYPE_DATE) continue;

            String label = item.getDateLabel();

            if (label == null) continue;

            if (seen.contains(label)) {

                chatItems.remove(i);
                i--;

            } else {

                seen.add(label);
            }
        }
    }
    /**
     * Highlights the message by id in the adapter and shows the action bar, which then acts on
     * selectedMessage.
     */
    private void showActionBar(ChatMessage message) {

        selectedMessage = message;

        adapter.setSelectedMessage(message.getId());

        actionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears selectedMessage, so any button handler that still needs the message must read it
     * before calling this.
     */
    private void hideActionBar() {

        selectedMessage = null;

        adapter.clearSelectedMessage();

        actionBar.setVisibility(View.GONE);
    }
    /**
     * Fetches the page before oldestMessageId and puts it in front of the list. It does nothing
     * while a request is running, once history is exhausted, or before the first page has set
     * oldestMessageId.
     */
    private void loadOlderMessages() {

        if (loadingHistory || !hasMoreHistory || oldestMessageId <= 0) {

            return;
        }

        loadingHistory = true;

        int beforeId = oldestMessageId;

        chatApi.messages(
                host,
                userId,
                deviceUuid,
                conversationId,
                beforeId,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {

                        // Cleared first, so every return below, including the early ones, leaves
                        // paging usable again.
                        loadingHistory = false;

                        if (response == null
                                || response.getData() == null) {

                            return;
                        }
                        // History responses may carry the conversation, which refreshes the
                        // record, admin number and title just as sync does.
                        if (response.getData().getConversation() != null) {

                            conversation =
                                    response.getData().getConversation();

                            adminWhatsappNumber =
                                    conversation.getAdmin_mobile();

                            topTitle.setText(
                                    conversation.getAdmin_name() != null &&
                                            !conversation.getAdmin_name().trim().isEmpty()
                                            ? conversation.getAdmin_name()
                                            : getString(R.string.chat_support_title)
                            );
                        }

                        if (response.getData()
                                .getMessages() == null) {

                            return;
                        }

                        // An empty page ends paging and leaves the list untouched.
                        if (response.getData()
                                .getMessages()
                                .isEmpty()) {

                            hasMoreHistory = false;
                            return;
                        }

                        ArrayList<ChatItem> older = ChatMapper.mapMessages(response.getData().getMessages());

                        int added = older.size();

                        // Prepending can put in a date item for a day already shown at the old
                        // top. removeDuplicateDateSeparators keeps the first item for each label,
                        // which is now the one in the older page.
                        chatItems.addAll(0, older);
                        removeDuplicateDateSeparators();
                        adapter.notifyDataSetChanged();

                        oldestMessageId =
                                response.getData()
                                        .getMessages()
                                        .get(0)
                                        .getId();

                        hasMoreHistory =
                                response.getData()
                                        .getMessages()
                                        .size() >= ChatConstants.PAGE_SIZE;

                        // Scrolls position added to the top, which is where the previous first
                        // item landed after the prepend, so the view doesn't jump up to the newly
                        // loaded rows. Example: a page mapped into 22 items moves the old first
                        // item from index 0 to 22.
                        if(added > 0) {
                            layoutManager.scrollToPositionWithOffset(added, 0);
                        }
                    }

                    @Override
                    public void onError(String error) {

                        loadingHistory = false;
                    }
                }
        );
    }

    /**
     * Shows or hides the scroll-to-end button and unread badge. It returns quietly if called
     * before the views, layout manager or adapter exist.
     */
    private void updateScrollBottomButton() {

        if (layoutManager == null || adapter == null || btnScrollBottom == null || txtUnreadBadge == null) {
            return;
        }

        int count = adapter.getItemCount();

        if (count <= 0) {
            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);
            return;
        }

        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // Uses the same two-row rule as the scroll listener. Example: with 40 items, lastVisible
        // 38 counts as at the end (38 >= 38). At 37 the button shows, and the badge shows too only
        // if unreadNewMessages is above 0.
        boolean isAtBottom = lastVisible >= (count - 2);

        if (isAtBottom) {

            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);

        } else {

            btnScrollBottom.setVisibility(View.VISIBLE);

            if (unreadNewMessages > 0) {

                txtUnreadBadge.setText(
                        String.valueOf(
                                unreadNewMessages
                        )
                );

                txtUnreadBadge.setVisibility(View.VISIBLE);

            } else {

                txtUnreadBadge.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Sends the trimmed input along with the reply target's id, or null. The input is cleared only
     * on success, so a failed send keeps the text for another try.
     */
    private void sendTextMessage() {

        String text =
                edtMessage.getText().toString().trim();

        if (text.isEmpty()) {
            return;
        }

        chatApi.sendMessage(
                host,
                userId,
                deviceUuid,
                conversationId,
                text,
                replyMessage == null ? null : replyMessage.getId(),
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {

                        // Clearing the text fires the TextWatcher, which swaps the send button
                        // back to the mic. The message isn't added locally; the sync call fetches
                        // it, and forceScrollToBottom makes that sync scroll to it.
                        edtMessage.setText("");
                        replyMessage = null;
                        layoutReply.setVisibility(View.GONE);
                        sendTypingStatus(false);
                        forceScrollToBottom = true;
                        syncMessages();
                    }

                    @Override
                    public void onError(String error) {

                        showMessage(error);
                    }
                }
        );
    }

    /**
     * A tap acts only while a message is already selected. Tapping the selected one closes the
     * bar, and tapping another moves the selection to it.
     */
    @Override
    public void onMessageClick(ChatMessage message) {

        if (selectedMessage != null) {

            if (selectedMessage.getId() == message.getId()) {

                hideActionBar();

            } else {

                showActionBar(message);
            }
        }
    }

    @Override
    public void onMediaClick(ChatMessage message) {

        if (message == null) return;

        if (message.getAttachment() == null) return;

        if ("IMAGE".equals(message.getMessage_type())) {

            Intent intent = new Intent(this, ImagePreviewActivity.class);

            intent.putExtra(
                    "image_url",
                    message.getAttachment().getFile_url()
            );

            startActivity(intent);

        } else if ("VIDEO".equals(message.getMessage_type())) {

            if (message.getAttachment().getFile_url() == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(
                    Uri.parse(message.getAttachment().getFile_url()),
                    "video/*"
            );

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);

        } else if ("VOICE".equals(message.getMessage_type())) {

            if (message.getAttachment().getFile_url() == null) return;

            playVoice(message);
        }
    }

    /**
     * A long press enters selection mode; later taps go through onMessageClick.
     */
    @Override
    public void onMessageLongClick(ChatMessage message) {
        showActionBar(message);
    }
    /**
     * Shows the reply strip with "You" for the user's own messages and "Support" for any other
     * sender type. It then focuses the input so the reply can be typed at once.
     */
    private void startReply(ChatMessage message) {

        replyMessage = message;

        layoutReply.setVisibility(View.VISIBLE);

        txtReplySender.setText(
                "USER".equals(message.getSender_type())
                        ? "You"
                        : "Support"
        );

        txtReplyMessage.setText(message.getMessage());

        edtMessage.requestFocus();
    }


    /**
     * Asks for confirmation before deleting. selectedMessage is read when Delete is pressed, not
     * when the dialog opens.
     */
    private void deleteSelectedMessage() {

        new AlertDialog.Builder(this)
                .setMessage("Delete this message?")
                .setPositiveButton("Delete", (dialog, which) -> {

                    chatApi.deleteMessage(
                            host,
                            userId,
                            deviceUuid,
                            selectedMessage.getId(),
                            new VolleyChat.ChatListener() {

                                @Override
                                public void onSuccess(ChatResponse response) {

                                    // The first loop swaps in the server copy and marks it TYPE_DELETED.
                                    // The second loop finds its position, so only that row is
                                    // redrawn.
                                    if (response != null &&
                                            response.getData() != null &&
                                            response.getData().getMessage() != null) {

                                        ChatMessage updated = response.getData().getMessage();

                                        for (ChatItem item : chatItems) {

                                            if (item.getMessage() != null &&
                                                    item.getMessage().getId() == updated.getId()) {

                                                item.setMessage(updated);

                                                item.setType(ChatItem.TYPE_DELETED);

                                                break;
                                            }
                                        }

                                        int position = -1;

                                        for (int i = 0; i < chatItems.size(); i++) {

                                            if (chatItems.get(i).getMessage() != null &&
                                                    chatItems.get(i).getMessage().getId() == updated.getId()) {

                                                position = i;

                                                break;
                                            }
                                        }

                                        if(position != -1) {
                                            adapter.notifyItemChanged(position);
                                        }
                                    }
                                    // The toast and hideActionBar run after any successful
                                    // response, even one without the updated message, in which
                                    // case the row stays as it was.
                                    Toast.makeText(ChatActivity.this, "Message deleted", Toast.LENGTH_SHORT).show();

                                    hideActionBar();
                                }
                                @Override
                                public void onError(String error) {

                                    Toast.makeText(ChatActivity.this, error, Toast.LENGTH_SHORT).show();

                                    hideActionBar();
                                }
                            }
                    );
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
    /**
     * Polling starts after one interval rather than at once, because loadMessages has just fetched
     * the newest page. Presence and idle tracking start here too.
     */
    private void startSync() {

        if (syncStarted) return;

        syncStarted = true;

        syncHandler.postDelayed(syncRunnable, ChatConstants.SYNC_INTERVAL);
        updatePresence(false);
        resetIdleTimer();
        presenceHandler.post(presenceRunnable);
    }

    /**
     * One poll refreshes the conversation header, admin status and message list, then asks for
     * read receipts. It is run by the sync timer, by onResume and after each successful send or
     * upload.
     */
    private void syncMessages() {

        // Nothing can be synced before the conversation id is known.
        if (conversationId <= 0) return;

        chatApi.sync(
                host,
                userId,
                deviceUuid,
                conversationId,
                lastMessageId,
                lastSyncTime,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {

                        if (response == null
                                || response.getData() == null) {
                            return;
                        }

                        if (response.getData().getConversation() != null) {

                            conversation =
                                    response.getData().getConversation();

                            adminWhatsappNumber =
                                    conversation.getAdmin_mobile();

                            topTitle.setText(
                                    conversation.getAdmin_name() != null &&
                                            !conversation.getAdmin_name().trim().isEmpty()
                                            ? conversation.getAdmin_name()
                                            : getString(R.string.chat_support_title)
                            );

                            // Glide loads the admin photo into the top bar, showing the launcher
                            // icon while loading and on error.
                            Glide.with(ChatActivity.this)
                                    .load(conversation.getAdmin_photo())
                                    .placeholder(R.drawable.ic_launcher)
                                    .error(R.drawable.ic_launcher)
                                    .into(topDp);
                        }

                        // Status precedence is typing first, then online and not idle, then idle,
                        // then offline. Only the online branch sets the dot's background drawable;
                        // the idle and offline branches change just its tint.
                        if (response.getData().getTyping() != null &&
                                response.getData().getTyping().isAdmin_typing()) {

                            viewOnline.setVisibility(View.GONE);
                            topStatus.setText(R.string.chat_typing);

                        } else if (response.getData().getPresence() != null &&
                                response.getData().getPresence().isAdmin_online() &&
                                !response.getData().getPresence().isAdmin_idle()) {

                            viewOnline.setVisibility(View.VISIBLE);

                            viewOnline.setBackgroundResource(
                                    R.drawable.online_dot
                            );

                            viewOnline.setBackgroundTintList(
                                    ColorStateList.valueOf(
                                            Color.parseColor("#4CAF50")
                                    )
                            );

                            topStatus.setText(R.string.chat_online);
                        } else if (response.getData().getPresence() != null &&
                                response.getData().getPresence().isAdmin_idle()) {

                            viewOnline.setVisibility(View.VISIBLE);

                            viewOnline.setBackgroundTintList(
                                    ColorStateList.valueOf(
                                            Color.parseColor("#FFC107")
                                    )
                            );

                            topStatus.setText(R.string.chat_idle);
                        } else {

                            viewOnline.setVisibility(View.VISIBLE);

                            viewOnline.setBackgroundTintList(
                                    ColorStateList.valueOf(
                                            Color.parseColor("#F44336")
                                    )
                            );

                            topStatus.setText(R.string.chat_offline);
                        }

                        // With no new or changed messages, only receipts are refreshed. This path
                        // returns before lastSyncTime is updated, so the next poll sends the same
                        // lastMessageId and lastSyncTime.
                        if (response.getData().getMessages() == null
                                || response.getData().getMessages().isEmpty()) {

                            chatApi.receiptSync(
                                    host,
                                    userId,
                                    deviceUuid,
                                    conversationId,
                                    lastMessageId,
                                    new VolleyChat.ReceiptListener() {

                                        @Override
                                        public void onSuccess(ReceiptResponse response) {

                                            if (response == null ||
                                                    response.getData() == null ||
                                                    response.getData().getReceipts() == null) {
                                                return;
                                            }

                                            // Each receipt is matched by message id across the
                                            // whole list, and its admin delivered and seen times
                                            // are copied onto the message for the adapter to
                                            // redraw. Receipts for messages not in the list are
                                            // ignored.
                                            for (ReceiptResponse.Receipt receipt : response.getData().getReceipts()) {

                                                for (ChatItem item : chatItems) {

                                                    if (item.getMessage() != null &&
                                                            item.getMessage().getId() == receipt.getId()) {

                                                        item.getMessage().setAdmin_delivered_at(
                                                                receipt.getAdmin_delivered_at()
                                                        );

                                                        item.getMessage().setAdmin_seen_at(
                                                                receipt.getAdmin_seen_at()
                                                        );
                                                    }
                                                }
                                            }

                                            adapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onError(String error) {
                                        }
                                    }
                            );

                            return;
                        }

                        // Messages already on screen are replaced in place, which picks up edits
                        // and deletions. A deleted message switches its item to TYPE_DELETED, the same
                        // type the delete handler sets.
                        for (ChatMessage updated : response.getData().getMessages()) {

                            for (ChatItem item : chatItems) {

                                if (item.getMessage() == null) continue;

                                if (item.getMessage().getId() == updated.getId()) {

                                    item.setMessage(updated);

                                    if (updated.isIs_deleted()) {
                                        item.setType(ChatItem.TYPE_DELETED);
                                    }

                                    break;
                                }
                            }
                        }

                        adapter.notifyDataSetChanged();

                        // Measured before new items are appended, against the current list size.
                        // Example: with 30 items and lastVisible 28, 28 >= 28, so the user counts
                        // as at the end and the new messages will be scrolled into view.
                        boolean wasAtBottom = false;

                        if (layoutManager != null && !chatItems.isEmpty()) {

                            int lastVisible =
                                    layoutManager.findLastVisibleItemPosition();

                            wasAtBottom =
                                    lastVisible >= chatItems.size() - 2;
                        }

                        // When the user has scrolled away, the number of returned messages is
                        // added to the unread count shown on the badge.
                        if (!wasAtBottom) {

                            unreadNewMessages += response.getData().getMessages().size();

                            updateScrollBottomButton();
                        }

                        // Items without a message, for example date items, are appended without
                        // the id check, and removeDuplicateDateSeparators then drops labels
                        // already present. Messages already on screen by id are skipped, having
                        // been updated in place above.
                        ArrayList<ChatItem> newItems =
                                ChatMapper.mapMessages(response.getData().getMessages());
                        for (ChatItem item : newItems) {

                            if (item.getMessage() == null) {
                                chatItems.add(item);
                                continue;
                            }

                            boolean exists = false;

                            for (ChatItem old : chatItems) {

                                if (old.getMessage() != null &&
                                        old.getMessage().getId() == item.getMessage().getId()) {

                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                chatItems.add(item);
                            }
                        }
                        removeDuplicateDateSeparators();
                        adapter.notifyDataSetChanged();

                        // Scrolls to the end when the user was already there or has just sent a
                        // message, then clears the one-shot flag.
                        if ((wasAtBottom || forceScrollToBottom)
                                && !chatItems.isEmpty()) {

                            recyclerChat.scrollToPosition(
                                    chatItems.size() - 1
                            );

                            btnScrollBottom.setVisibility(View.GONE);

                            forceScrollToBottom = false;
                        }

                        // The last returned message becomes the next starting point. Example: if
                        // lastMessageId was 120 and the poll returns ids 121 and 122, it becomes
                        // 122.
                        lastMessageId =
                                response.getData()
                                        .getMessages()
                                        .get(
                                                response.getData()
                                                        .getMessages()
                                                        .size() - 1
                                        )
                                        .getId();
                        // The user is reported as having seen the messages when they were at the
                        // end of the list.
                        if (wasAtBottom || forceScrollToBottom) {
                            markSeen();
                        }
                        // Receipts are requested with the updated lastMessageId, so the messages
                        // just appended are covered.
                        chatApi.receiptSync(
                                host,
                                userId,
                                deviceUuid,
                                conversationId,
                                lastMessageId,
                                new VolleyChat.ReceiptListener() {

                                    @Override
                                    public void onSuccess(ReceiptResponse response) {

                                        if (response == null ||
                                                response.getData() == null ||
                                                response.getData().getReceipts() == null) {
                                            return;
                                        }

                                        for (ReceiptResponse.Receipt receipt : response.getData().getReceipts()) {

                                            for (ChatItem item : chatItems) {

                                                if (item.getMessage() != null &&
                                                        item.getMessage().getId() == receipt.getId()) {

                                                    item.getMessage().setAdmin_delivered_at(
                                                            receipt.getAdmin_delivered_at()
                                                    );

                                                    item.getMessage().setAdmin_seen_at(
                                                            receipt.getAdmin_seen_at()
                                                    );
                                                }
                                            }
                                        }

                                        adapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                }
                        );
                        if (response.getData().getServer_time() != null) {
                            lastSyncTime = response.getData().getServer_time();
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                }
        );
    }
    /**
     * Reports typing changes and keeps a timeout that sends false after TYPING_TIMEOUT without
     * keystrokes. Example: typing "h", "e", "y" sends true once, the next two calls only push the
     * timeout back, and a pause longer than the timeout sends false.
     */
    private void sendTypingStatus(boolean typing) {

        if (conversationId <= 0) return;

        if (typing == isTyping) {

            if (typing) {

                typingHandler.removeCallbacks(stopTypingRunnable);

                typingHandler.postDelayed(
                        stopTypingRunnable,
                        ChatConstants.TYPING_TIMEOUT
                );
            }

            return;
        }

        // isTyping is updated before the request and no result is checked, so a failed request
        // isn't retried; the next change of state sends again.
        isTyping = typing;

        chatApi.typing(
                host,
                userId,
                deviceUuid,
                conversationId,
                typing,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                }
        );

        // A change drops any pending timeout, and a new one is armed only for true, so reporting
        // false schedules nothing.
        typingHandler.removeCallbacks(stopTypingRunnable);

        if (typing) {

            typingHandler.postDelayed(
                    stopTypingRunnable,
                    ChatConstants.TYPING_TIMEOUT
            );
        }
    }
    /**
     * Leaves the idle state if needed and arms idleRunnable for IDLE_TIMEOUT from now. The
     * previous timer is cancelled first, so only one is pending.
     */
    private void resetIdleTimer() {

        idleHandler.removeCallbacks(idleRunnable);

        if (isIdle) {
            updatePresence(false);
        }
        idleHandler.postDelayed(idleRunnable, ChatConstants.IDLE_TIMEOUT);
    }
    /**
     * Sends presence only on a change of idle state, and only once the conversation is known.
     */
    private void updatePresence(boolean idle) {

        if (conversationId <= 0) return;

        if (idle == isIdle) return;

        isIdle = idle;

        chatApi.presence(
                host,
                userId,
                deviceUuid,
                isIdle,
                new VolleyChat.ChatListener() {
                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                }
        );
    }

    /**
     * Tells the server the user has seen the conversation. Each call sends a request, and the
     * result is ignored.
     */
    private void markSeen() {

        if (conversationId <= 0) return;

        chatApi.markSeen(
                host,
                userId,
                deviceUuid,
                conversationId,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String error) {
                    }
                }
        );
    }

    private File createTempFileFromUri(Uri uri) {
        try {

            String mimeType = getContentResolver().getType(uri);

            String extension = ".dat";

            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    extension = ".jpg";
                } else if (mimeType.startsWith("video/")) {
                    extension = ".mp4";
                }
            }

            // The file is named after the current time in milliseconds, so picks made in different
            // milliseconds get different names.
            File tempFile = new File(
                    getCacheDir(),
                    System.currentTimeMillis() + extension
            );

            InputStream inputStream = getContentResolver().openInputStream(uri);

            FileOutputStream outputStream = new FileOutputStream(tempFile);

            byte[] buffer = new byte[8192];
            int length;

            // read returns the number of bytes placed in the buffer, at most 8192, or -1 at end of
            // stream. Only that many are written, so a short last chunk isn't padded.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.close();

            return tempFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uploads the picked file as IMAGE unless its MIME type starts with video/, with "" and null
     * for the two arguments after the type. A sync follows so the new message appears.
     */
    private void uploadSelectedFile() {

        if (selectedFileUri == null) return;

        File file = createTempFileFromUri(selectedFileUri);

        if (file == null || !file.exists()) {

            showMessage("Unable to access selected image.");
            return;
        }

        String mime =
                getContentResolver().getType(selectedFileUri);

        String type = "IMAGE";

        if (mime != null && mime.startsWith("video/")) {
            type = "VIDEO";
        }

        uploadApi.uploadMedia(
                host,
                userId,
                deviceUuid,
                conversationId,
                type,
                "",
                null,
                file,
                new VolleyChatUpload.UploadListener() {

                    @Override
                    public void onSuccess(
                            ChatResponse response
                    ) {

                        syncMessages();
                    }

                    @Override
                    public void onError(String error) {
                        // The error toast is posted through runOnUiThread, so it shows even if the
                        // upload callback arrives off the main thread.
                        runOnUiThread(() -> showMessage(error));
                    }
                }
        );
    }

    /**
     * Plays, pauses or resumes a voice note. The same message toggles between pause and resume on
     * the existing player. A different message stops and releases the old player and prepares a
     * new one from the file URL asynchronously. Errors from setDataSource and the rest surface as
     * a toast.
     */
    private void playVoice(ChatMessage message) {

        try {

            if (message == null ||
                    message.getAttachment() == null ||
                    message.getAttachment().getFile_url() == null) {
                return;
            }

            if (isPreparing) {
                return;
            }

            // The same message, matched by id, reuses the player. Resuming removes any pending
            // ticker before posting voiceRunnable again, so only one ticker runs.
            if (mediaPlayer != null &&
                    playingMessage != null &&
                    playingMessage.getId() == message.getId()) {

                if (mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    isPlaying = false;

                } else {

                    mediaPlayer.start();
                    isPlaying = true;
                    voiceHandler.removeCallbacks(voiceRunnable);
                    voiceHandler.post(voiceRunnable);
                }

                // Only the affected row is redrawn when it can be found; otherwise the whole list
                // is refreshed.
                int position = -1;

                for (int i = 0; i < chatItems.size(); i++) {

                    ChatItem item = chatItems.get(i);

                    if (item.getMessage() != null &&
                            item.getMessage().getId() == message.getId()) {

                        position = i;
                        break;
                    }
                }

                if (position != -1) {
                    adapter.notifyItemChanged(position);
                } else {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // When switching notes, the old player is stopped and released and every row is
            // redrawn, so the old note no longer shows as playing.
            if (mediaPlayer != null) {

                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;

                isPlaying = false;
                playingMessage = null;

                adapter.notifyDataSetChanged();
            }

            mediaPlayer = new MediaPlayer();

            playingMessage = message;

            mediaPlayer.setDataSource(
                    message.getAttachment().getFile_url()
            );

            // Playback begins only when preparation completes, and posting voiceRunnable here
            // starts the progress updates.
            mediaPlayer.setOnPreparedListener(mp -> {

                mp.start();

                isPlaying = true;

                adapter.notifyDataSetChanged();

                voiceHandler.post(voiceRunnable);
            });

            // On completion the player releases itself and the state resets, so the next tap on
            // that note starts a fresh player.
            mediaPlayer.setOnCompletionListener(mp -> {

                isPlaying = false;
                playingMessage = null;

                voiceHandler.removeCallbacks(voiceRunnable);

                mp.release();
                mediaPlayer = null;

                adapter.notifyDataSetChanged();
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {

            Toast.makeText(
                    this,
                    e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Moves playback to the given position in milliseconds; it does nothing when no player exists.
     */
    public void seekVoice(int position) {

        if (mediaPlayer == null) return;

        mediaPlayer.seekTo(position);
    }

    /**
     * Set true while a seek is being dragged and false after; voiceRunnable reads it on every
     * tick.
     */
    public void setUserSeeking(boolean seeking) {

        isUserSeeking = seeking;
    }

    public boolean isUserSeeking() {

        return isUserSeeking;
    }

    /**
     * True only for the loaded message while it is actually playing. A paused note returns false
     * here but true from isCurrentVoice.
     */
    public boolean isVoicePlaying(ChatMessage message) {

        return playingMessage != null &&
                message != null &&
                playingMessage.getId() == message.getId() &&
                isPlaying;
    }

    /**
     * MediaPlayer can throw IllegalStateException in some states. Any exception here yields 0, as
     * does a missing player.
     */
    public int getVoicePosition() {

        if (mediaPlayer == null) return 0;

        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Length of the loaded note in milliseconds, or 0 with no player or on an exception.
     */
    public int getVoiceDuration() {

        if (mediaPlayer == null) return 0;

        try {
            return mediaPlayer.getDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isCurrentVoice(ChatMessage message) {

        return playingMessage != null &&
                message != null &&
                playingMessage.getId() == message.getId();
    }

    private void toggleVoiceRecording() {

        if (isRecording) {
            stopVoiceRecording();
        } else {
            startVoiceRecording();
        }
    }

    /**
     * Starts recording into a new cache file and switches the input row into recording mode.
     * Without the microphone permission it only asks for it and returns.
     */
    private void startVoiceRecording() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO
            );

            return;
        }

        try {

            voiceFile = new File(
                    getCacheDir(),
                    "voice_" + System.currentTimeMillis() + ".m4a"
            );

            mediaRecorder = new MediaRecorder();

            // MediaRecorder requires this order: audio source, then output format, then encoder
            // and output file, and prepare before start. AAC in an MPEG-4 container matches the
            // .m4a name.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());

            mediaRecorder.prepare();
            mediaRecorder.start();

            // The recording state and timer start only after start succeeds. If anything above
            // throws, the catch shows a toast and the input row stays in text mode.
            isRecording = true;
            recordStartTime = System.currentTimeMillis();
            txtRecordTimer.setText("00:00");

            recordTimerHandler.post(recordTimerRunnable);

            txtRecording.setVisibility(View.VISIBLE);
            txtRecordTimer.setVisibility(View.VISIBLE);
            btnCancelRecording.setVisibility(View.VISIBLE);

            edtMessage.setVisibility(View.GONE);
            btnAttachment.setVisibility(View.GONE);
            btnSend.setVisibility(View.GONE);

            // The mic icon is tinted red while recording; stop and cancel restore the accent
            // color.
            btnRecord.setImageResource(R.drawable.ic_mic);
            btnRecord.setColorFilter(Color.RED);

            Toast.makeText(this, "Recording...", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopVoiceRecording() {

        // MediaRecorder.stop throws if no audio was captured. Any exception here goes to the
        // catch, which skips the rest of this method, including the upload, and discards the
        // recording as a cancel does.
        try {

            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;

            // The recording row is hidden and the text input restored before the upload begins.
            isRecording = false;
            recordTimerHandler.removeCallbacks(recordTimerRunnable);

            txtRecording.setVisibility(View.GONE);
            txtRecordTimer.setVisibility(View.GONE);
            btnCancelRecording.setVisibility(View.GONE);

            edtMessage.setVisibility(View.VISIBLE);
            btnAttachment.setVisibility(View.VISIBLE);

            btnRecord.setVisibility(View.VISIBLE);
            btnRecord.setImageResource(R.drawable.ic_mic);
            btnRecord.setColorFilter(
                    ContextCompat.getColor(this, R.color.colorAccent)
            );

            // The finished voice file is uploaded as VOICE, and a successful upload triggers a
            // sync so the note appears in the list.
            uploadApi.uploadMedia(
                    host,
                    userId,
                    deviceUuid,
                    conversationId,
                    "VOICE",
                    "",
                    null,
                    voiceFile,
                    new VolleyChatUpload.UploadListener() {

                        @Override
                        public void onSuccess(
                                ChatResponse response
                        ) {

                            syncMessages();
                        }

                        @Override
                        public void onError(String error) {

                            runOnUiThread(() -> showMessage(error));
                        }
                    }
            );

        } catch (Exception e) {

            e.printStackTrace();
            cancelVoiceRecording();
        }
    }

    /**
     * Stop errors are ignored because the recording is being discarded anyway. The recorder is
     * released, the file deleted and the input bar restored either way.
     */
    private void cancelVoiceRecording() {

        try {

            if (mediaRecorder != null) {

                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
            }

        } catch (Exception ignored) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        isRecording = false;

        recordTimerHandler.removeCallbacks(recordTimerRunnable);

        if (voiceFile != null && voiceFile.exists()) {
            voiceFile.delete();
        }

        btnRecord.setColorFilter(
                ContextCompat.getColor(this, R.color.colorAccent)
        );

        txtRecording.setVisibility(View.GONE);
        btnCancelRecording.setVisibility(View.GONE);
        txtRecordTimer.setVisibility(View.GONE);
        edtMessage.setVisibility(View.VISIBLE);
        btnAttachment.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every pending callback on the sync, typing, presence and idle handlers. The voice and
     * record-timer handlers aren't touched here; onDestroy deals with them itself.
     */
    private void stopSync() {

        syncHandler.removeCallbacksAndMessages(null);
        typingHandler.removeCallbacksAndMessages(null);
        presenceHandler.removeCallbacksAndMessages(null);
        idleHandler.removeCallbacksAndMessages(null);
    }

    private void showMessage(String message) {
        Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Reports not typing and idle, stops the timers, gives up activeConversationId if it still
     * holds this screen's id, and frees the player and any recorder.
     */
    @Override
    protected void onDestroy() {
        sendTypingStatus(false);
        updatePresence(true);
        stopSync();
        if (activeConversationId == conversationId) {
            activeConversationId = 0;
        }
        // The progress ticker is removed before the player is released, so no tick runs against a
        // released player.
        voiceHandler.removeCallbacks(voiceRunnable);

        if (mediaPlayer != null) {

            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A recording still running when the screen goes is discarded, freeing the microphone.
        if (mediaRecorder != null) {
            cancelVoiceRecording();
        }
        super.onDestroy();
    }

    /**
     * On leaving the screen, the user is reported as not typing and idle, and polling stops, so
     * nothing that arrives meanwhile is marked seen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        sendTypingStatus(false);
        updatePresence(true);
        // Only the polling timer is removed here; the typing, presence and idle timers are left
        // for stopSync in onDestroy.
        syncHandler.removeCallbacks(syncRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-claims the active conversation and syncs at once instead of waiting up to 3 s, then
        // polls again if polling had started. This is skipped while the id is still unknown.
        if (conversationId > 0) {
            activeConversationId = conversationId;
            syncMessages();
            syncHandler.removeCallbacks(syncRunnable);
            if (syncStarted) syncHandler.postDelayed(syncRunnable, ChatConstants.SYNC_INTERVAL);
            updatePresence(false);
            resetIdleTimer();
        }
    }
}

/*
 * Central constants for the chat feature: server script names with a shared folder prefix, sender
 * role, conversation status and message kind codes, a page size and timing values.
 */
package com.synerix.king.Chat.Utils;

public final class ChatConstants {

    private ChatConstants() {}

    public static final String API_FOLDER = "api/";

    public static final String API_INIT = "init.php";
    public static final String API_CONVERSATION = "conversation.php";
    public static final String API_MESSAGES = "messages.php";
    public static final String API_SYNC = "sync.php";
    public static final String API_SEND = "send.php";
    public static final String API_MEDIA = "media.php";
    public static final String API_RECEIPT_SYNC = "receipt_sync.php";
    public static final String API_MARK_SEEN = "mark_seen.php";
    public static final String API_PRESENCE = "presence.php";
    public static final String API_TYPING = "typing.php";
    public static final String API_DELETE = "delete_message.php";
    public static final String API_FCM_TOKEN = "fcm_token.php";
    public static final String API_DOWNLOAD = "download.php";

    /**
     * ChatMapper treats a message as the user's own only when sender_type equals USER exactly; any
     * other value, null included, renders as an admin row.
     */
    public static final String USER = "USER";
    public static final String ADMIN = "ADMIN";

    public static final String OPEN = "OPEN";
    public static final String CLOSED = "CLOSED";

    /**
     * Only TEXT selects a text row in ChatMapper; every other kind, and a missing one, falls to a
     * media row.
     */
    public static final String TEXT = "TEXT";
    public static final String IMAGE = "IMAGE";
    public static final String VIDEO = "VIDEO";
    public static final String VOICE = "VOICE";
    public static final String DOCUMENT = "DOCUMENT";

    public static final int PAGE_SIZE = 30;

    public static final long SYNC_INTERVAL = 3000;
    public static final long PRESENCE_INTERVAL = 30000;
    public static final long TYPING_TIMEOUT = 5000;
    public static final long IDLE_TIMEOUT = 60_000;
}

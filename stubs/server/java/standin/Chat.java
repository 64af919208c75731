/*
 * Stand-in for the service's support chat API (../shared/notes/server.md §7): every request under
 * "/chat/" comes here. It keeps the chat in memory: one conversation per account (made by init),
 * its messages (texts from send.php, files from media.php, served back under "/chat/files/"), the
 * user's typing, presence and seen marks as the app reports them, and what only the admin sets
 * (admin messages, delivered/seen receipts, typing, presence), which a test does through the public
 * state and methods below. Answers are {"data": {...}} as the app's ChatResponse and ReceiptResponse
 * read them; a refusal is a non-2xx status, which the app shows as "HTTP <code>".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import standin.StandInServer.Account;
import standin.StandInServer.Reply;
import standin.StandInServer.Upload;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Chat {
    private static final DateTimeFormatter AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static StandInServer s;
    /** Ids of conversations and messages; clock counts changes and is the opaque server_time. */
    private static int seq, clock;

    // ---- state (public so a test can read what the app sent and act as the admin) ----
    public static final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    public static final List<Message> messages = new CopyOnWriteArrayList<>();
    /** The admin's presence, answered by sync. */
    public static volatile boolean adminOnline, adminIdle;

    public static class Conversation {
        public int id, user;
        public volatile boolean adminTyping, userTyping, userIdle;
        /** When the user last marked the conversation seen, null before. */
        public volatile String userSeenAt;
    }

    public static class Message {
        public int id, conversation;
        public String sender, type, text, createdAt = LocalDateTime.now().format(AT), deliveredAt, seenAt;
        public Integer replyTo, duration;
        public boolean deleted;
        /** The uploaded file of a media message, served at file_url. */
        public Upload file;
        int changed;
    }

    private Chat() {
    }

    /** Called by StandInServer.reset(). */
    static synchronized void reset(StandInServer server) {
        s = server;
        conversations.clear();
        messages.clear();
        seq = clock = 0;
        adminOnline = adminIdle = false;
    }

    // ---- admin actions for tests ----

    /** The admin writes a text message into the account's conversation. */
    public static synchronized Message adminSays(int userId, String text) {
        return add(conversationOf(userId), "ADMIN", "TEXT", text, null, null, null);
    }

    /** The admin's app receives a message (delivered) and, when seen, shows it. */
    public static synchronized void receipt(int messageId, boolean seen) {
        Message m = message(messageId);
        m.deliveredAt = LocalDateTime.now().format(AT);
        if (seen) m.seenAt = m.deliveredAt;
    }

    // ---- requests ----

    /** path = what follows "/chat/" (e.g. "api/sync.php"); params = query and text parts; files = uploaded parts. Null = 404. */
    static synchronized Reply handle(String path, Map<String, String> params, Map<String, Upload> files) {
        if (path.startsWith("files/")) return file(path.substring(6));
        if (!path.matches("api/\\w+\\.php")) return null;
        String name = path.substring(4, path.length() - 4);
        Account a = s.account(num(params.get("userid")));
        if (a == null) return refuse(403, "Unknown user");
        Conversation c = conversationOf(a.id);
        if (c == null && name.equals("init")) {
            c = new Conversation();
            c.id = ++seq;
            c.user = a.id;
            conversations.add(c);
        }
        if (c == null && !name.equals("conversation")) return refuse(404, "No conversation");
        if (c != null && params.containsKey("conversation_id") && num(params.get("conversation_id")) != c.id) return refuse(403, "Not your conversation");
        JsonObject data = new JsonObject();
        switch (name) {
            case "conversation", "init" -> data.add("conversation", conversation(c));
            case "messages" -> {
                int before = num(params.get("before_id"));
                List<Message> page = messagesOf(c, m -> before <= 0 || m.id < before);
                data.add("conversation", conversation(c));
                data.add("messages", json(page.subList(Math.max(0, page.size() - 30), page.size())));
                data.addProperty("server_time", "" + clock);
            }
            case "send", "media" -> {
                String text = params.getOrDefault("message", "").trim(), type = name.equals("send") ? "TEXT" : params.getOrDefault("message_type", "");
                Upload file = files.get("file");
                Message reply = params.containsKey("reply_to_message_id") ? message(num(params.get("reply_to_message_id"))) : null;
                if (name.equals("send") ? text.isEmpty() : file == null || !type.matches("IMAGE|VIDEO|VOICE|DOCUMENT")) return refuse(400, "Nothing to send");
                if (params.containsKey("reply_to_message_id") && (reply == null || reply.conversation != c.id)) return refuse(400, "No such message");
                String duration = params.get("duration");
                data.add("message", json(add(c, "USER", type, text, reply == null ? null : reply.id, file, duration == null ? null : num(duration))));
            }
            case "delete_message" -> {
                Message m = message(num(params.get("message_id")));
                if (m == null || m.conversation != c.id) return refuse(404, "No such message");
                m.deleted = true;
                m.changed = ++clock;
                data.add("message", json(m));
            }
            case "sync" -> {
                int last = num(params.get("last_message_id")), since = params.getOrDefault("last_sync_time", "").isEmpty() ? clock : num(params.get("last_sync_time"));
                data.add("conversation", conversation(c));
                data.add("typing", Api.obj("admin_typing", new JsonPrimitive(c.adminTyping)));
                data.add("presence", Api.obj("admin_online", new JsonPrimitive(adminOnline), "admin_idle", new JsonPrimitive(adminIdle)));
                data.add("messages", json(messagesOf(c, m -> m.id > last || m.changed > since)));
                data.addProperty("server_time", "" + clock);
            }
            case "receipt_sync" -> {
                int last = num(params.get("last_message_id"));
                JsonArray receipts = new JsonArray();
                for (Message m : messagesOf(c, m -> m.sender.equals("USER") && m.id <= last)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("id", m.id);
                    r.addProperty("admin_delivered_at", m.deliveredAt);
                    r.addProperty("admin_seen_at", m.seenAt);
                    receipts.add(r);
                }
                data.add("receipts", receipts);
            }
            case "typing" -> c.userTyping = "1".equals(params.get("is_typing"));
            case "presence" -> c.userIdle = "1".equals(params.get("is_idle"));
            case "mark_seen" -> c.userSeenAt = LocalDateTime.now().format(AT);
            default -> {
                return null;
            }
        }
        return Reply.json(200, Api.obj("data", data).toString());
    }

    // ---- helpers ----

    private static Message add(Conversation c, String sender, String type, String text, Integer replyTo, Upload file, Integer duration) {
        Message m = new Message();
        m.id = ++seq;
        m.conversation = c.id;
        m.sender = sender;
        m.type = type;
        m.text = text;
        m.replyTo = replyTo;
        m.file = file;
        m.duration = duration;
        m.changed = ++clock;
        messages.add(m);
        return m;
    }

    private static Conversation conversationOf(int userId) {
        return conversations.stream().filter(c -> c.user == userId).findFirst().orElse(null);
    }

    private static Message message(int id) {
        return messages.stream().filter(m -> m.id == id).findFirst().orElse(null);
    }

    private static List<Message> messagesOf(Conversation c, Predicate<Message> also) {
        return messages.stream().filter(m -> m.conversation == c.id).filter(also).collect(Collectors.toList());
    }

    /** The admin's number is the service's support number (config comp_whatsapp); no name or photo is held. */
    private static JsonObject conversation(Conversation c) {
        return c == null ? null : Api.obj("id", c.id, "admin_mobile", s.config.getOrDefault("comp_whatsapp", ""));
    }

    private static JsonArray json(List<Message> list) {
        JsonArray a = new JsonArray();
        list.forEach(m -> a.add(json(m)));
        return a;
    }

    private static JsonObject json(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("message", m.text);
        o.addProperty("message_type", m.type);
        o.addProperty("sender_type", m.sender);
        o.addProperty("created_at", m.createdAt);
        o.addProperty("is_deleted", m.deleted);
        o.addProperty("admin_delivered_at", m.deliveredAt);
        o.addProperty("admin_seen_at", m.seenAt);
        o.add("attachment", attachment(m));
        Message r = m.replyTo == null ? null : message(m.replyTo);
        if (r != null) {
            o.addProperty("reply_to_message_id", r.id);
            o.addProperty("reply_sender_type", r.sender);
            o.addProperty("reply_message_type", r.type);
            o.addProperty("reply_message", r.text);
            o.add("reply_attachment", attachment(r));
        }
        return o;
    }

    private static JsonElement attachment(Message m) {
        if (m.file == null) return JsonNull.INSTANCE;
        JsonObject o = Api.obj("file_url", s.base + "/chat/files/" + fileName(m), "original_name", m.file.fileName(), "file_size", m.file.bytes().length);
        if (m.duration != null) o.addProperty("duration", m.duration);
        return o;
    }

    private static String fileName(Message m) {
        return m.id + "-" + m.file.fileName().replaceAll("[^\\w.-]", "_");
    }

    private static Reply file(String name) {
        for (Message m : messages) {
            if (m.file == null || !fileName(m).equals(name)) continue;
            String type = name.matches(".*\\.(jpe?g|png|gif|webp)") ? "image/" + name.replaceAll(".*\\.", "").replace("jpg", "jpeg")
                    : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
            return new Reply(200, type, m.file.bytes());
        }
        return null;
    }

    private static Reply refuse(int status, String text) {
        return Reply.json(status, Api.obj("status", text).toString());
    }

    private static int num(String v) {
        return v != null && v.trim().matches("\\d{1,9}") ? Integer.parseInt(v.trim()) : 0;
    }
}

package com.synerix.king.Chat.API;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.synerix.king.Chat.Models.ChatResponse;
import com.synerix.king.Chat.Models.ReceiptResponse;
import com.synerix.king.Chat.Utils.ChatConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls the chat endpoints as form POSTs with Volley. baseUrl must end with "/"; each request goes
 * to baseUrl + "api/" + the endpoint file. Listeners are called on the main thread, and every
 * method may be called from any thread.
 */
public class VolleyChat {
    private final RequestQueue queue;
    private final Gson gson;

    public VolleyChat(Context context) {
        this.queue = Volley.newRequestQueue(context.getApplicationContext());
        this.gson = new Gson();
    }

    public void conversation(String baseUrl, String userId, String deviceUuid, ChatListener listener) {
        post(baseUrl, ChatConstants.API_CONVERSATION, params(userId, deviceUuid),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void init(String baseUrl, String userId, String deviceUuid, ChatListener listener) {
        post(baseUrl, ChatConstants.API_INIT, params(userId, deviceUuid),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    /**
     * A beforeId of 0 asks for the newest page, otherwise the page before that message.
     */
    public void messages(String baseUrl, String userId, String deviceUuid, int conversationId,
                         int beforeId, ChatListener listener) {
        post(baseUrl, ChatConstants.API_MESSAGES, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId),
                "before_id", String.valueOf(beforeId)),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    /**
     * The reply id field is omitted when it is null.
     */
    public void sendMessage(String baseUrl, String userId, String deviceUuid, int conversationId,
                            String message, Integer replyToMessageId, ChatListener listener) {
        post(baseUrl, ChatConstants.API_SEND, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId),
                "message", message,
                "reply_to_message_id", replyToMessageId == null ? null : String.valueOf(replyToMessageId)),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void deleteMessage(String baseUrl, String userId, String deviceUuid, int messageId,
                              ChatListener listener) {
        post(baseUrl, ChatConstants.API_DELETE, params(userId, deviceUuid,
                "message_id", String.valueOf(messageId)),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void sync(String baseUrl, String userId, String deviceUuid, int conversationId,
                     int lastMessageId, String lastSyncTime, ChatListener listener) {
        post(baseUrl, ChatConstants.API_SYNC, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId),
                "last_message_id", String.valueOf(lastMessageId),
                "last_sync_time", lastSyncTime),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void receiptSync(String baseUrl, String userId, String deviceUuid, int conversationId,
                            int lastMessageId, ReceiptListener listener) {
        post(baseUrl, ChatConstants.API_RECEIPT_SYNC, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId),
                "last_message_id", String.valueOf(lastMessageId)),
                ReceiptResponse.class, listener::onSuccess, listener::onError);
    }

    public void typing(String baseUrl, String userId, String deviceUuid, int conversationId,
                       boolean isTyping, ChatListener listener) {
        post(baseUrl, ChatConstants.API_TYPING, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId),
                "is_typing", isTyping ? "1" : "0"),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void presence(String baseUrl, String userId, String deviceUuid, boolean isIdle,
                         ChatListener listener) {
        post(baseUrl, ChatConstants.API_PRESENCE, params(userId, deviceUuid,
                "is_idle", isIdle ? "1" : "0"),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    public void markSeen(String baseUrl, String userId, String deviceUuid, int conversationId,
                         ChatListener listener) {
        post(baseUrl, ChatConstants.API_MARK_SEEN, params(userId, deviceUuid,
                "conversation_id", String.valueOf(conversationId)),
                ChatResponse.class, listener::onSuccess, listener::onError);
    }

    /**
     * Form fields from name/value pairs after the user id and device uuid. A null value leaves its
     * field out, because Volley rejects null values.
     */
    private Map<String, String> params(String userId, String deviceUuid, String... pairs) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", userId == null ? "" : userId);
        params.put("device_uuid", deviceUuid == null ? "" : deviceUuid);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                params.put(pairs[i], pairs[i + 1]);
            }
        }
        return params;
    }

    /**
     * Posts the fields and parses the body as type. A body that fails to parse, a non-2xx status
     * ("HTTP " plus the code) or a network failure goes to onError. An empty body makes Gson return
     * null, which reaches onSuccess as null.
     */
    private <T> void post(String baseUrl, String endpoint, Map<String, String> params, Class<T> type,
                          Response.Listener<T> onSuccess, Response.Listener<String> onError) {
        StringRequest request = new StringRequest(Request.Method.POST,
                baseUrl + ChatConstants.API_FOLDER + endpoint,
                body -> {
                    T parsed;
                    try {
                        parsed = gson.fromJson(body, type);
                    } catch (Exception e) {
                        onError.onResponse("Invalid response.");
                        return;
                    }
                    onSuccess.onResponse(parsed);
                },
                error -> onError.onResponse(error.networkResponse != null
                        ? "HTTP " + error.networkResponse.statusCode
                        : "Network error")) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(request);
    }

    public interface ChatListener {
        void onSuccess(ChatResponse response);
        void onError(String error);
    }

    public interface ReceiptListener {
        void onSuccess(ReceiptResponse response);
        void onError(String error);
    }
}

package com.synerix.king.Chat.Models;

/**
 * One chat message as sent by the server. Field names are the JSON keys.
 */
public class ChatMessage {

    private int id;
    private String message;

    /**
     * TEXT, IMAGE, VIDEO, VOICE or DOCUMENT.
     */
    private String message_type;

    /**
     * USER or ADMIN.
     */
    private String sender_type;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String created_at;
    private boolean is_deleted;

    /**
     * Null or "" while the admin has not received or seen the message.
     */
    private String admin_delivered_at;
    private String admin_seen_at;

    /**
     * Null for text messages.
     */
    private ChatAttachment attachment;

    /**
     * Null when the message is not a reply; the reply_* fields describe the quoted message.
     */
    private Integer reply_to_message_id;
    private String reply_sender_type;
    private String reply_message_type;
    private String reply_message;
    private ChatAttachment reply_attachment;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getMessage_type() {
        return message_type;
    }

    public String getSender_type() {
        return sender_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isIs_deleted() {
        return is_deleted;
    }

    public String getAdmin_delivered_at() {
        return admin_delivered_at;
    }

    public void setAdmin_delivered_at(String admin_delivered_at) {
        this.admin_delivered_at = admin_delivered_at;
    }

    public String getAdmin_seen_at() {
        return admin_seen_at;
    }

    public void setAdmin_seen_at(String admin_seen_at) {
        this.admin_seen_at = admin_seen_at;
    }

    public ChatAttachment getAttachment() {
        return attachment;
    }

    public Integer getReply_to_message_id() {
        return reply_to_message_id;
    }

    public String getReply_sender_type() {
        return reply_sender_type;
    }

    public String getReply_message_type() {
        return reply_message_type;
    }

    public String getReply_message() {
        return reply_message;
    }

    public ChatAttachment getReply_attachment() {
        return reply_attachment;
    }
}

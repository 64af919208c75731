package com.synerix.king.Chat.Models;

/**
 * The user's support conversation and the admin who answers it. Field names are the JSON keys.
 */
public class ChatConversation {

    private int id;
    private String admin_name;

    /**
     * Messenger number of the admin.
     */
    private String admin_mobile;

    /**
     * URL of the admin's picture.
     */
    private String admin_photo;

    public int getId() {
        return id;
    }

    public String getAdmin_name() {
        return admin_name;
    }

    public String getAdmin_mobile() {
        return admin_mobile;
    }

    public String getAdmin_photo() {
        return admin_photo;
    }
}

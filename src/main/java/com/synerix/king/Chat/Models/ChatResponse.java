package com.synerix.king.Chat.Models;

import java.util.ArrayList;

/**
 * Answer of the chat endpoints: {"data": {...}}. Each endpoint fills only the parts it returns;
 * the others stay null.
 */
public class ChatResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        /**
         * Null when the user has no conversation yet.
         */
        private ChatConversation conversation;

        /**
         * Oldest first.
         */
        private ArrayList<ChatMessage> messages;

        /**
         * The updated message after a delete.
         */
        private ChatMessage message;

        /**
         * Opaque; sent back with the next sync.
         */
        private String server_time;
        private Typing typing;
        private Presence presence;

        public ChatConversation getConversation() {
            return conversation;
        }

        public ArrayList<ChatMessage> getMessages() {
            return messages;
        }

        public ChatMessage getMessage() {
            return message;
        }

        public String getServer_time() {
            return server_time;
        }

        public Typing getTyping() {
            return typing;
        }

        public Presence getPresence() {
            return presence;
        }
    }

    public static class Typing {

        private boolean admin_typing;

        public boolean isAdmin_typing() {
            return admin_typing;
        }
    }

    public static class Presence {

        private boolean admin_online;
        private boolean admin_idle;

        public boolean isAdmin_online() {
            return admin_online;
        }

        public boolean isAdmin_idle() {
            return admin_idle;
        }
    }
}

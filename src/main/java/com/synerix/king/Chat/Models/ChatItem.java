/*
 * Holds one row of the chat list, either a date header or a wrapped message, with a view type code
 * and display flags. ChatMapper creates these rows, picks the type from sender and message kind,
 * and clears the sending and failed flags; the class implements Serializable so row lists can go
 * through Java object serialization.
 */
package com.synerix.king.Chat.Models;

import java.io.Serializable;

public class ChatItem implements Serializable {

    /**
     * Row type codes: mapMessages gives TYPE_DATE to header rows and TYPE_DELETED to deleted
     * messages before checking the sender, then picks one of the other four by sender and by text
     * versus media.
     */
    public static final int TYPE_USER_TEXT = 1;
    public static final int TYPE_ADMIN_TEXT = 2;
    public static final int TYPE_USER_MEDIA = 3;
    public static final int TYPE_ADMIN_MEDIA = 4;
    public static final int TYPE_DELETED = 5;
    public static final int TYPE_DATE = 6;

    private int type;

    /**
     * Stays null on date header rows, which carry only dateLabel.
     */
    private ChatMessage message;
    private boolean showDateSeparator;
    private String dateLabel;

    private boolean showTime;
    /**
     * True only when the message's sender_type is exactly USER.
     */
    private boolean isMine;

    private boolean sending;
    private boolean failed;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public boolean isShowDateSeparator() {
        return showDateSeparator;
    }

    public void setShowDateSeparator(boolean showDateSeparator) {
        this.showDateSeparator = showDateSeparator;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public void setDateLabel(String dateLabel) {
        this.dateLabel = dateLabel;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}

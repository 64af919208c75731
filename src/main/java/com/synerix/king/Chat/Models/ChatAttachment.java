package com.synerix.king.Chat.Models;

/**
 * The file of a media or document message. Field names are the JSON keys.
 */
public class ChatAttachment {

    /**
     * Absolute URL of the file.
     */
    private String file_url;

    /**
     * Milliseconds; null when unknown.
     */
    private Integer duration;
    private String original_name;

    /**
     * Bytes.
     */
    private long file_size;

    public String getFile_url() {
        return file_url;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getOriginal_name() {
        return original_name;
    }

    public long getFile_size() {
        return file_size;
    }
}

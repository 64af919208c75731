/*
 * Turns a flat list of chat messages into list rows, adding a date header row each time the
 * calendar day of created_at differs from the previous message's day. Day keys are the first ten
 * characters of the timestamp. Headers read Today, Yesterday, or a day-month-year string in the
 * device locale.
 */
package com.synerix.king.Chat.Utils;

import com.synerix.king.Chat.Models.ChatItem;
import com.synerix.king.Chat.Models.ChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static com.synerix.king.Chat.Models.ChatItem.TYPE_ADMIN_MEDIA;
import static com.synerix.king.Chat.Models.ChatItem.TYPE_ADMIN_TEXT;
import static com.synerix.king.Chat.Models.ChatItem.TYPE_DATE;
import static com.synerix.king.Chat.Models.ChatItem.TYPE_DELETED;
import static com.synerix.king.Chat.Models.ChatItem.TYPE_USER_MEDIA;
import static com.synerix.king.Chat.Models.ChatItem.TYPE_USER_TEXT;
import static com.synerix.king.Chat.Utils.ChatConstants.TEXT;
import static com.synerix.king.Chat.Utils.ChatConstants.USER;

public final class ChatMapper {

    private ChatMapper() {}

    /** Builds the list items, inserting a date header whenever the message day changes. */
    public static ArrayList<ChatItem> mapMessages(ArrayList<ChatMessage> messages) {

        ArrayList<ChatItem> items = new ArrayList<>();

        // Starts empty so the first dated message always gets a header; a leading message whose
        // timestamp is null or shorter than ten characters also keys to empty and so gets none.
        String lastDate = "";

        // Headers follow input order, so an unsorted list can repeat the same day's header.
        for (ChatMessage msg : messages) {

            String currentDate = extractDate(msg.getCreated_at());

            if (!currentDate.equals(lastDate)) {

                ChatItem dateItem = new ChatItem();
                dateItem.setType(TYPE_DATE);
                dateItem.setDateLabel(formatDate(currentDate));
                items.add(dateItem);

                lastDate = currentDate;
            }

            ChatItem item = new ChatItem();
            item.setMessage(msg);
            item.setMine(USER.equals(msg.getSender_type()));

            // Deletion is checked first, so a deleted message gets TYPE_DELETED whatever its
            // sender or kind.
            if (msg.isIs_deleted()) {
                item.setType(TYPE_DELETED);
            } else if (TEXT.equals(msg.getMessage_type())) {
                item.setType(item.isMine() ? TYPE_USER_TEXT : TYPE_ADMIN_TEXT);
            } else {
                item.setType(item.isMine() ? TYPE_USER_MEDIA : TYPE_ADMIN_MEDIA);
            }

            item.setShowTime(true);
            item.setSending(false);
            item.setFailed(false);

            items.add(item);
        }

        return items;
    }

    private static String extractDate(String datetime) {
        // A timestamp shaped like yyyy-MM-dd HH:mm:ss keys to its yyyy-MM-dd part; null or short
        // input gives an empty key.
        if (datetime == null || datetime.length() < 10) return "";
        return datetime.substring(0, 10);
    }

    private static String formatDate(String dateYmd) {
        try {
            SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date d = ymd.parse(dateYmd);

            Calendar today = Calendar.getInstance();
            Calendar msgDay = Calendar.getInstance();
            msgDay.setTime(d);

            if (today.get(Calendar.YEAR) == msgDay.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == msgDay.get(Calendar.DAY_OF_YEAR)) {
                return "Today";
            }

            // Calendar.add also rolls the year, so on the first of January the Yesterday check
            // compares against the last day of the previous year.
            today.add(Calendar.DAY_OF_YEAR, -1);

            if (today.get(Calendar.YEAR) == msgDay.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == msgDay.get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday";
            }

            SimpleDateFormat pretty = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            return pretty.format(d);

        } catch (ParseException e) {
            // An unparseable key is shown as the raw string, including the empty key of a message
            // with no timestamp that follows a dated one.
            return dateYmd;
        }
    }
}

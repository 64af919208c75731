/*
 * Renders a chat thread between the user and support in a RecyclerView, turning each ChatItem into
 * a date header, a deleted placeholder, a user or support text bubble, or a media bubble.
 * getItemViewType passes the item's type straight through, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder sends each row to a bind method. Those methods fill in the
 * reply quote, time, delivery tick and selection highlight. Taps and long presses go out through
 * ChatListener. Voice rows read live playback state from the hosting ChatActivity, and changing
 * the selected id rebinds every row so the highlight follows it.
 */
package com.synerix.king.Chat.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.synerix.king.Chat.Activities.ChatActivity;
import com.synerix.king.Chat.Models.ChatAttachment;
import com.synerix.king.Chat.Models.ChatItem;
import com.synerix.king.Chat.Models.ChatMessage;
import com.synerix.king.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * This is the caller's list itself, not a copy. The adapter reads it by position for every
     * count, type and bind, so the caller changes the list and then notifies the adapter.
     */
    private final ArrayList<ChatItem> items;
    private final LayoutInflater inflater;
    /**
     * Called without a null check from every message row's click handlers, so it must be non-null
     * before any row is tapped.
     */
    private final ChatListener listener;
    /**
     * Id of the highlighted message, or null for none. Each message bind compares it with the
     * row's message id.
     */
    private Integer selectedMessageId = null;

    /**
     * Callbacks for tapping a row, long-pressing a row, and tapping the image, video, voice button
     * or document inside a media row.
     */
    public interface ChatListener {
        void onMessageLongClick(ChatMessage message);
        void onMessageClick(ChatMessage message);
        void onMediaClick(ChatMessage message);
    }

    /**
     * The inflater is built once from the given context. The context is also kept for Glide loads
     * and for the ChatActivity checks in voice rows.
     */
    public ChatAdapter(Context context,
                       ArrayList<ChatItem> items,
                       ChatListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    // ================= COUNT =================

    @Override
    public int getItemCount() {
        return items.size();
    }

    // ================= VIEW TYPE =================

    @Override
    public int getItemViewType(int position) {
        // Returns the item's own type code, so the holder created for a position and the bind
        // chosen for it both depend on the same value.
        return items.get(position).getType();
    }

    // ================= CREATE =================

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The types come from ChatItem.getType(). Any other value gets the date row. The user and
        // admin media types share MediaHolder but inflate different layouts.
        switch (viewType) {
            case ChatItem.TYPE_USER_TEXT:
                return new UserTextHolder(
                        inflater.inflate(R.layout.item_chat_user_text, parent, false)
                );

            case ChatItem.TYPE_ADMIN_TEXT:
                return new AdminTextHolder(
                        inflater.inflate(R.layout.item_chat_text_admin, parent, false)
                );

            case ChatItem.TYPE_USER_MEDIA:
            case ChatItem.TYPE_ADMIN_MEDIA:
                return new MediaHolder(
                        inflater.inflate(
                                viewType == ChatItem.TYPE_USER_MEDIA
                                        ? R.layout.item_chat_media_user
                                        : R.layout.item_chat_media_admin,
                                parent,
                                false
                        )
                );

            case ChatItem.TYPE_DELETED:
                return new DeletedHolder(
                        inflater.inflate(R.layout.item_chat_deleted, parent, false)
                );

            default:
                return new DateHolder(
                        inflater.inflate(R.layout.item_chat_date, parent, false)
                );
        }
    }

    // ================= BIND =================

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        // Switches on the holder's type rather than on the item again, so each cast matches the
        // holder that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case ChatItem.TYPE_USER_TEXT:
                bindUserText((UserTextHolder) holder, item);
                break;
            case ChatItem.TYPE_ADMIN_TEXT:
                bindAdminText((AdminTextHolder) holder, item);
                break;
            case ChatItem.TYPE_USER_MEDIA:
            case ChatItem.TYPE_ADMIN_MEDIA:
                bindMedia((MediaHolder) holder, item);
                break;
            case ChatItem.TYPE_DELETED:
                bindDeleted((DeletedHolder) holder, item);
                break;

            case ChatItem.TYPE_DATE:
                bindDate((DateHolder) holder, item);
                break;
        }
    }

    // ================= BIND METHODS =================

    private void bindUserText(UserTextHolder holder, ChatItem item) {
        // Every section is set on each bind, in both branches, because the row may be recycled
        // from another message and would otherwise keep that message's reply, tick or highlight.
        ChatMessage msg = item.getMessage();
        holder.txtMessage.setText(msg.getMessage());

        // A non-null reply id shows the quote block. Its label reads You when the quoted sender
        // type is USER and Support for anything else. An IMAGE reply with an attachment swaps the
        // quoted text for a thumbnail, and any other reply shows the quoted text.
        if (msg.getReply_to_message_id() != null) {
            holder.layoutReply.setVisibility(View.VISIBLE);
            holder.txtReplySender.setText("USER".equals(msg.getReply_sender_type()) ? "You" : "Support");
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);

            if ("IMAGE".equals(msg.getReply_message_type()) && msg.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, msg.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(msg.getReply_message());
            }
        } else {
            holder.layoutReply.setVisibility(View.GONE);
        }

        // formatTime(String) turns the stored timestamp into a clock time, or into an empty string
        // when it is missing or can't be parsed.
        holder.txtTime.setText(formatTime(msg.getCreated_at()));

        // Tick state goes from strongest to weakest: a non-empty seen time gives a blue double
        // tick, otherwise a non-empty delivered time gives a grey double tick, otherwise a single
        // grey tick. Empty strings count as not set.
        if (msg.getAdmin_seen_at() != null && !msg.getAdmin_seen_at().isEmpty()) {
            holder.imgStatus.setImageResource(R.drawable.done_all);
            holder.imgStatus.setColorFilter(Color.parseColor("#2196F3"));
        } else if (msg.getAdmin_delivered_at() != null && !msg.getAdmin_delivered_at().isEmpty()) {
            holder.imgStatus.setImageResource(R.drawable.done_all);
            holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
        } else {
            holder.imgStatus.setImageResource(R.drawable.done);
            holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
        }

        // Returning true consumes the long press, so the plain click listener does not also fire.
        holder.itemView.setOnLongClickListener(v -> {
            listener.onMessageLongClick(msg);
            return true;
        });

        holder.itemView.setOnClickListener(v -> listener.onMessageClick(msg));

        // The highlight is the seen-tick blue at alpha 0x1A. Unselected rows are set back to
        // transparent, so a recycled row drops an old highlight.
        boolean selected = selectedMessageId != null &&
                selectedMessageId == msg.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT
        );
    }

    /**
     * Stores the id and rebinds every row, since the adapter keeps no positions for the old and
     * new selection that would let it refresh only those rows.
     */
    public void setSelectedMessage(Integer messageId){

        this.selectedMessageId =
                messageId;

        notifyDataSetChanged();
    }


    /**
     * Clears the highlight by rebinding all rows with no selected id.
     */
    public void clearSelectedMessage(){

        selectedMessageId = null;
        notifyDataSetChanged();
    }

    /**
     * Uses the same reply, listener and highlight handling as bindUserText, but with a fixed
     * Support sender, uppercase reply labels and no delivery tick.
     */
    private void bindAdminText(AdminTextHolder holder, ChatItem item) {
        ChatMessage msg = item.getMessage();
        holder.txtSender.setText("Support");
        holder.txtMessage.setText(msg.getMessage());
        holder.txtTime.setText(formatTime(msg.getCreated_at()));

        if (msg.getReply_to_message_id() != null) {
            holder.layoutReply.setVisibility(View.VISIBLE);
            holder.txtReplySender.setText("USER".equals(msg.getReply_sender_type()) ? "YOU" : "SUPPORT");
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);

            if ("IMAGE".equals(msg.getReply_message_type()) && msg.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, msg.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(msg.getReply_message());
            }
        } else {
            holder.layoutReply.setVisibility(View.GONE);
        }

        holder.itemView.setOnLongClickListener(v -> {
            listener.onMessageLongClick(msg);
            return true;
        });

        holder.itemView.setOnClickListener(v -> listener.onMessageClick(msg));

        boolean selected = selectedMessageId != null &&
                selectedMessageId == msg.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT
        );
    }

    /**
     * Shows fixed text only. No content, time or click listeners are bound for deleted rows.
     */
    private void bindDeleted(DeletedHolder holder, ChatItem item) {
        holder.txtDeleted.setText("This message was deleted");
    }

    private void bindDate(DateHolder holder, ChatItem item) {
        holder.txtDate.setText(item.getDateLabel());
    }

    /**
     * Used by both user and support media rows. resetMediaViews hides every section first, then
     * only the section matching the message type is shown. Later steps choose which click
     * listeners to attach by checking that visibility, so this order must be kept.
     */
    private void bindMedia(MediaHolder holder, ChatItem item) {
        ChatMessage msg = item.getMessage();
        ChatAttachment attachment = msg.getAttachment();

        resetMediaViews(holder);

        if (msg.getReply_to_message_id() != null) {
            holder.layoutReply.setVisibility(View.VISIBLE);
            holder.txtReplySender.setText("USER".equals(msg.getReply_sender_type()) ? "You" : "Support");
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);

            if ("IMAGE".equals(msg.getReply_message_type()) && msg.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, msg.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(msg.getReply_message());
            }
        } else {
            holder.layoutReply.setVisibility(View.GONE);
        }

        // txtSender is null when the inflated layout has no view with that id, so only layouts
        // that have one get the Support label.
        if (holder.txtSender != null) {
            holder.txtSender.setText("Support");
        }

        // Without an attachment every media section stays hidden by the reset. The caption, time,
        // tick, listeners and highlight below are still bound, as the recycled row holds another's.
        if (attachment == null) {
        } else if ("IMAGE".equals(msg.getMessage_type())) {
            holder.imgPreview.setVisibility(View.VISIBLE);
            loadImage(holder.imgPreview, attachment.getFile_url());

        } else if ("VIDEO".equals(msg.getMessage_type())) {
            holder.layoutVideo.setVisibility(View.VISIBLE);
            loadImage(holder.imgVideo, attachment.getFile_url());

        }  else if ("VOICE".equals(msg.getMessage_type())) {
            // The voice section is shown for any context, but its seek bar and duration label are
            // filled only when the context is a ChatActivity. Otherwise they keep whatever the
            // recycled row last showed.
            holder.layoutVoice.setVisibility(View.VISIBLE);

            // Safe Activity cast
            if (context instanceof ChatActivity) {
                ChatActivity activity = (ChatActivity) context;

                // Check if this is the CURRENT playing voice

                if (activity.isCurrentVoice(msg)) {

                    int liveDuration = activity.getVoiceDuration();

                    // The activity's live duration is used when positive, then the attachment's
                    // stored duration, then 0. For example, a live duration of 0 with a stored
                    // 42000 gives a bar max of 42000 and a label total of 00:42.
                    final int duration = liveDuration > 0
                            ? liveDuration
                            : (attachment.getDuration() != null
                            ? attachment.getDuration()
                            : 0);

                    final int position = activity.getVoicePosition();

                    holder.seekVoice.setMax(duration);
                    holder.seekVoice.setProgress(position);

                    // While the user drags, every change seeks the activity and rewrites the label
                    // against the fixed duration. The userSeeking flag brackets the drag, and the
                    // final position is sought once more on release.
                    holder.seekVoice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                activity.seekVoice(progress);
                                holder.txtDuration.setText(formatTime(progress) + " / " + formatTime(duration));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            activity.setUserSeeking(true);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            activity.seekVoice(seekBar.getProgress());
                            activity.setUserSeeking(false);
                        }
                    });

                    holder.txtDuration.setText(formatTime(position) + " / " + formatTime(duration));

                } else {

                    // Reset non-playing voices
                    holder.seekVoice.setOnSeekBarChangeListener(null);
                    // The listener is removed first, so a recycled row's listener, which is tied
                    // to the current voice, cannot seek it from this stopped row.
                    holder.seekVoice.setProgress(0);

                    // A missing stored duration leaves the bar max and the label total at 0, shown
                    // as 00:00 / 00:00.
                    int duration = 0;
                    try {
                        if (attachment.getDuration() != null) {
                            duration = attachment.getDuration();
                        }
                    } catch (Exception ignored) {
                    }

                    holder.seekVoice.setMax(duration);
                    holder.txtDuration.setText("00:00 / " + formatTime(duration));
                }
            }
        }
        else if ("DOCUMENT".equals(msg.getMessage_type())) {
            // Document rows show the attachment's name and a size formatted by readableSize.
            holder.layoutDocument.setVisibility(View.VISIBLE);
            holder.txtFileName.setText(attachment.getOriginal_name());
            holder.txtFileSize.setText(readableSize(attachment.getFile_size()));
        }

        // The caption appears only for non-blank text. Otherwise it stays hidden from the reset,
        // so whitespace-only text is not displayed.
        if (msg.getMessage() != null && !msg.getMessage().trim().isEmpty()) {
            holder.txtCaption.setVisibility(View.VISIBLE);
            holder.txtCaption.setText(msg.getMessage());
        }

        holder.txtTime.setText(formatTime(msg.getCreated_at()));

        // imgStatus is null when the layout has no view with that id. The tick rules are the same
        // as in bindUserText.
        if (holder.imgStatus != null) {
            if (msg.getAdmin_seen_at() != null && !msg.getAdmin_seen_at().isEmpty()) {
                holder.imgStatus.setImageResource(R.drawable.done_all);
                holder.imgStatus.setColorFilter(Color.parseColor("#2196F3"));
            } else if (msg.getAdmin_delivered_at() != null && !msg.getAdmin_delivered_at().isEmpty()) {
                holder.imgStatus.setImageResource(R.drawable.done_all);
                holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
            } else {
                holder.imgStatus.setImageResource(R.drawable.done);
                holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
            }
        }

        // Click handlers go only on the section made visible above. Hidden sections may keep an
        // old listener, but they cannot be tapped while gone.
        if (holder.imgPreview.getVisibility() == View.VISIBLE) {
            holder.imgPreview.setOnClickListener(v -> listener.onMediaClick(msg));
            holder.imgPreview.setOnLongClickListener(v -> {
                listener.onMessageLongClick(msg);
                return true;
            });
        }

        if (holder.layoutVideo.getVisibility() == View.VISIBLE) {
            holder.layoutVideo.setOnClickListener(v -> listener.onMediaClick(msg));
            holder.layoutVideo.setOnLongClickListener(v -> {
                listener.onMessageLongClick(msg);
                return true;
            });
        }

        if (holder.layoutVoice.getVisibility() == View.VISIBLE) {

            // Safe Activity cast for voice icon
            if (context instanceof ChatActivity) {
                ChatActivity activity = (ChatActivity) context;

                // The play or pause icon follows the activity's state for this message each time
                // the row is bound.
                if (activity.isVoicePlaying(msg)) {
                    holder.imgVoice.setImageResource(R.drawable.pause);
                } else {
                    holder.imgVoice.setImageResource(R.drawable.play);
                }
            }

            // The button is disabled for 200 ms after a tap, so a quick second tap cannot reach
            // onMediaClick again within that window.
            holder.imgVoice.setOnClickListener(v -> {
                holder.imgVoice.setClickable(false);
                listener.onMediaClick(msg);
                holder.imgVoice.postDelayed(() -> holder.imgVoice.setClickable(true), 200);
            });
        }

        if (holder.layoutDocument.getVisibility() == View.VISIBLE) {
            holder.layoutDocument.setOnClickListener(v -> listener.onMediaClick(msg));
        }

        holder.itemView.setOnLongClickListener(v -> {
            listener.onMessageLongClick(msg);
            return true;
        });

        holder.itemView.setOnClickListener(v -> listener.onMessageClick(msg));

        boolean selected = selectedMessageId != null &&
                selectedMessageId == msg.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT);
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds. For example, 125000 gives 125
     * seconds, then 2 minutes and 5 seconds, printed as 02:05. Minutes never roll over into hours,
     * so 3700000 gives 61:40.
     */
    private String formatTime(int millis) {

        int seconds =
                millis / 1000;

        int minutes =
                seconds / 60;

        seconds =
                seconds % 60;

        return
                String.format(
                        Locale.getDefault(),
                        "%02d:%02d",
                        minutes,
                        seconds
                );
    }

    // ================= HELPERS =================

    private void resetMediaViews(MediaHolder holder) {
        // Hides every optional media section and the caption before each media bind. Clearing both
        // images keeps a recycled row from briefly showing another message's picture while Glide
        // loads.
        holder.imgPreview.setVisibility(View.GONE);
        holder.layoutVideo.setVisibility(View.GONE);
        holder.layoutVoice.setVisibility(View.GONE);
        holder.layoutDocument.setVisibility(View.GONE);
        holder.txtCaption.setVisibility(View.GONE);

        if (holder.imgVideo != null) holder.imgVideo.setImageDrawable(null);
        if (holder.imgPreview != null) holder.imgPreview.setImageDrawable(null);
    }

    private void loadImage(ImageView imageView, String url) {
        // A null or blank URL clears the view and skips Glide, so a recycled row does not keep an
        // old image.
        if (url == null || url.trim().isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }
        // Glide shows the placeholder while loading and again if the load fails.
        Glide.with(context)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(imageView);
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024) is
     * about 1.06, truncated to 1, so 1536 / 1024 prints as 1.5 KB. Zero or negative sizes give 0
     * B, and the units array covers indexes 0 to 3.
     */
    private String readableSize(long bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return String.format(Locale.getDefault(), "%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string and prints it again as a 12-hour time, so 14:05:00 on
     * any day becomes 2:05 PM in an English locale. A null, empty or unparsable value gives an
     * empty string.
     */
    private String formatTime(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat out = new SimpleDateFormat("h:mm a", Locale.getDefault());
            Date date = in.parse(dateTime);
            return out.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    // ================= VIEW HOLDERS =================

    static class DateHolder extends RecyclerView.ViewHolder {
        /**
         * Date header text, filled from the item's date label.
         */
        TextView txtDate;
        DateHolder(View itemView) {
            super(itemView);
            txtDate = itemView.findViewById(R.id.txtDate);
        }
    }

    static class DeletedHolder extends RecyclerView.ViewHolder {
        TextView txtDeleted;
        DeletedHolder(View itemView) {
            super(itemView);
            txtDeleted = itemView.findViewById(R.id.txtDeleted);
        }
    }

    static class AdminTextHolder extends RecyclerView.ViewHolder {
        TextView txtSender, txtMessage, txtTime, txtReplySender, txtReplyMessage;
        ImageView imgReplyPreview;
        ViewGroup layoutReply;
        RelativeLayout rootMessage;

        /**
         * Views are looked up once when the holder is created, and every bind reuses these
         * references instead of searching the row again.
         */
        AdminTextHolder(View itemView) {
            super(itemView);
            txtSender = itemView.findViewById(R.id.txtSender);
            txtMessage = itemView.findViewById(R.id.txtMessage);
            txtTime = itemView.findViewById(R.id.txtTime);
            imgReplyPreview = itemView.findViewById(R.id.imgReplyPreview);
            layoutReply = itemView.findViewById(R.id.layoutReply);
            txtReplySender = itemView.findViewById(R.id.txtReplySender);
            txtReplyMessage = itemView.findViewById(R.id.txtReplyMessage);
            rootMessage=itemView.findViewById(R.id.rootMessage);
        }
    }

    static class UserTextHolder extends RecyclerView.ViewHolder {
        ViewGroup layoutMessage;
        TextView txtMessage, txtTime, txtReplySender, txtReplyMessage;
        ImageView imgReplyPreview, imgStatus;
        ViewGroup layoutReply;
        RelativeLayout rootMessage;

        UserTextHolder(View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.txtMessage);
            txtTime = itemView.findViewById(R.id.txtTime);
            imgStatus = itemView.findViewById(R.id.imgStatus);
            layoutReply = itemView.findViewById(R.id.layoutReply);
            txtReplySender = itemView.findViewById(R.id.txtReplySender);
            txtReplyMessage = itemView.findViewById(R.id.txtReplyMessage);
            imgReplyPreview = itemView.findViewById(R.id.imgReplyPreview);
            layoutMessage = itemView.findViewById(R.id.layoutMessage);
            rootMessage=itemView.findViewById(R.id.rootMessage);
        }
    }

    /**
     * One holder serves both the user and support media layouts. Fields whose id is missing from
     * the inflated layout stay null, which is why the binds check txtSender and imgStatus.
     */
    static class MediaHolder extends RecyclerView.ViewHolder {
        TextView txtSender;
        ViewGroup layoutReply;
        TextView txtReplySender, txtReplyMessage;
        ImageView imgReplyPreview;
        ImageView imgPreview;
        ViewGroup layoutVideo;
        ImageView imgVideo, imgPlay;
        ViewGroup layoutVoice;
        ImageView imgVoice;
        TextView txtVoice;
        TextView txtDuration;
        SeekBar seekVoice;
        ViewGroup layoutDocument;
        ImageView imgDocument;
        TextView txtFileName, txtFileSize;
        TextView txtCaption, txtTime;
        ImageView imgStatus;
        RelativeLayout rootMessage;

        MediaHolder(View itemView) {
            super(itemView);
            // txtSender is assigned only when the layout contains that id, so it stays null
            // otherwise.
            if (itemView.findViewById(R.id.txtSender) != null){
                txtSender = itemView.findViewById(R.id.txtSender);
            }
            layoutReply = itemView.findViewById(R.id.layoutReply);
            txtReplySender = itemView.findViewById(R.id.txtReplySender);
            txtReplyMessage = itemView.findViewById(R.id.txtReplyMessage);
            imgReplyPreview = itemView.findViewById(R.id.imgReplyPreview);
            imgPreview = itemView.findViewById(R.id.imgPreview);
            layoutVideo = itemView.findViewById(R.id.layoutVideo);
            imgVideo = itemView.findViewById(R.id.imgVideo);
            imgPlay = itemView.findViewById(R.id.imgPlay);
            layoutVoice = itemView.findViewById(R.id.layoutVoice);
            imgVoice = itemView.findViewById(R.id.imgVoice);
            txtVoice = itemView.findViewById(R.id.txtVoice);
            txtDuration = itemView.findViewById(R.id.txtDuration);
            seekVoice = itemView.findViewById(R.id.seekVoice);
            layoutDocument = itemView.findViewById(R.id.layoutDocument);
            imgDocument = itemView.findViewById(R.id.imgDocument);
            txtFileName = itemView.findViewById(R.id.txtFileName);
            txtFileSize = itemView.findViewById(R.id.txtFileSize);
            txtCaption = itemView.findViewById(R.id.txtCaption);
            txtTime = itemView.findViewById(R.id.txtTime);
            imgStatus = itemView.findViewById(R.id.imgStatus);
            rootMessage=itemView.findViewById(R.id.rootMessage);
        }
    }
}

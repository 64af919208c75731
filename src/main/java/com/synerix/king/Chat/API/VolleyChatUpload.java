/*
 * Sends one chat media file to the server as a multipart form POST with OkHttp and reports the
 * outcome through UploadListener. uploadMedia adds user, device, conversation, type and message
 * fields, an optional reply id and the file itself. A "VOICE" upload also gets its duration, read
 * from the file before the request is queued. The call runs asynchronously. A 2xx body is parsed
 * by Gson into a ChatResponse, and failures reach onError as a message string.
 */
package com.synerix.king.Chat.API;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.google.gson.Gson;
import com.synerix.king.Chat.Models.ChatResponse;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VolleyChatUpload {
    private final Context context;
    private final OkHttpClient client;
    private final Gson gson;

    public VolleyChatUpload(Context context) {
        this.context = context;
        this.client = new OkHttpClient();
        this.gson = new Gson();
    }

    /**
     * The base is joined without a separator, so it must end in "/". For example, "host/chat/"
     * gives "host/chat/api/media.php".
     */
    private String getUrl(String baseUrl) {
        return baseUrl + "api/media.php";
    }

    public void uploadMedia(String baseUrl, String userId, String deviceUuid, int conversationId,
                            String messageType, String message, Integer replyToMessageId,
                            File file, UploadListener listener) {

        // Every file is sent as octet-stream, whatever its real type, under its own file name.
        MediaType mediaType = MediaType.parse("application/octet-stream");
        RequestBody fileRequestBody = RequestBody.create(file, mediaType);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("userid", userId)
                .addFormDataPart("device_uuid", deviceUuid)
                .addFormDataPart("conversation_id", String.valueOf(conversationId))
                .addFormDataPart("message_type", messageType)
                .addFormDataPart("message", message == null ? "" : message);

        // The reply field is left out entirely, rather than sent empty, when there is no reply
        // target.
        if (replyToMessageId != null) {
            builder.addFormDataPart("reply_to_message_id", String.valueOf(replyToMessageId));
        }

        builder.addFormDataPart("file", file.getName(), fileRequestBody);

        // Only an exact "VOICE" type triggers this. It reads the file on the calling thread, and
        // an exception from setDataSource is not caught here, so it reaches the caller instead of
        // the listener.
        if ("VOICE".equals(messageType)) {
            // Detect duration via MediaMetadataRetriever
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getAbsolutePath());
                String durStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durStr != null) {
                    builder.addFormDataPart("duration", durStr); // ms
                }
            } finally {
                // The catch is needed because release is declared to throw IOException. Releasing
                // in finally frees the retriever even when reading fails.
                try { mmr.release(); } catch (IOException ignored) {}
            }
        }

        RequestBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(getUrl(baseUrl))
                .post(requestBody)
                .build();

        // Callbacks arrive on an OkHttp background thread, so listeners that touch views must
        // switch to the main thread themselves.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status reports only "HTTP " plus the code. The body is not read, and the
                // response is closed to free its connection.
                if (!response.isSuccessful()) {
                    response.close();
                    listener.onError("HTTP " + response.code());
                    return;
                }
                // The body can be read only once. Gson returns null for an empty body, so
                // onSuccess can receive null.
                String body = response.body().string();
                try {
                    ChatResponse resp = gson.fromJson(body, ChatResponse.class);
                    listener.onSuccess(resp);
                } catch (Exception e) {
                    // Malformed JSON lands here, and its message can be null.
                    listener.onError(e.getMessage());
                }
            }
        });
    }

    public interface UploadListener {
        void onSuccess(ChatResponse response);
        void onError(String error);
    }
}

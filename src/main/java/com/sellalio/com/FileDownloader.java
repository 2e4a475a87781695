/*
 * Fetches one URL into a file per request on the IntentService worker thread, which handles queued
 * requests in order. It refuses an existing target unless OVERWRITE is set, sends DOWNLOADING, and
 * checks the HTTP status and the optional MIME blocklist. It then streams the body in 8 KiB chunks
 * with throttled PROGRESS, and ends with DOWNLOADED or ERROR. Each broadcast copies the request's
 * extras, so receivers can match it to FROM_URI and TO_PATH.
 */
package com.sellalio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and replies with local
 * broadcasts that carry all of the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, or
 * CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent reply(Intent request, String action) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void sendError(Intent request, String message) {
        Intent error = reply(request, "com.sellalio.com.FileDownloader.broadcast.ERROR");
        error.putExtra("com.sellalio.com.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        Intent progress = reply(request, "com.sellalio.com.FileDownloader.broadcast.PROGRESS");
        progress.putExtra("com.sellalio.com.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.sellalio.com.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromURI = intent.getStringExtra("com.sellalio.com.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.sellalio.com.extra.TO_PATH"));
        // This check runs when the request is handled, not when it was sent, so a file created in
        // the meantime still leads to CANCELLED, before any network use.
        if (file.exists() && !intent.getBooleanExtra("com.sellalio.com.extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(intent, "com.sellalio.com.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "com.sellalio.com.FileDownloader.broadcast.DOWNLOADING"));
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            String accept = intent.getStringExtra("com.sellalio.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error; returning here still runs finally, which
            // disconnects.
            if (code < 200 || code > 299) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromURI);
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.sellalio.com.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg"; entries in the list must be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "unacceptable MIME type " + mimeType + ": " + fromURI);
                    return;
                }
            }
            // getContentLength is -1 when the length is unknown or too large for an int, and that
            // -1 is sent as TOTAL_BYTES.
            long total = connection.getContentLength();
            // PROGRESS at most twice a second, and once more when the last byte is in
            long done = 0, reported = 0, reportTime = System.currentTimeMillis();
            // This is set before the streams open, since FileOutputStream creates or truncates the
            // target; from here on a failure deletes the file, including one being overwritten.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - reportTime >= 500) {
                        sendProgress(intent, done, total);
                        reported = done;
                        reportTime = System.currentTimeMillis();
                    }
                }
            }
            // Example: a 70000-byte body read in under 500 ms sends no PROGRESS in the loop and
            // one here with 70000; an empty body sends none.
            if (done != reported) {
                sendProgress(intent, done, total);
            }
            broadcastManager.sendBroadcast(reply(intent, "com.sellalio.com.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // no partial file is left behind
            if (writing) {
                file.delete();
            }
            // A failure before writing, such as a refused connection, leaves any existing file as
            // it was and still replies ERROR with the exception text.
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

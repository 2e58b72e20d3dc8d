/*
 * Stand-in for com.zendesk.sdk.network.UploadProvider of the Zendesk support SDK (not served by
 * any registry here). It uploads files to, and deletes them from, the support desk part of the
 * stand-in server (com.fenlalin.standin.StandInServer, under /support/). Each call runs on its own
 * thread and its callback is delivered on the main thread, as the SDK does.
 */
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.Attachment;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadProvider {
    /** The support desk of the stand-in server. */
    static final String SUPPORT_URL = "http://127.0.0.1:18089/support/";

    /**
     * Uploads the file under the given name. A missing or unreadable file, or a refused upload,
     * ends in onError; otherwise onSuccess gets the token and the URL the file is served at.
     */
    public void uploadAttachment(final String name, final File file, final String mimeType, final ZendeskCallback<UploadResponse> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data;
                    try {
                        data = read(file);
                    } catch (IOException e) {
                        throw new Failure(new ErrorResponse("Cannot read " + file + ": " + e.getMessage(), -1, ""));
                    }
                    String body = call("POST", SUPPORT_URL + "uploads?filename=" + URLEncoder.encode(name, "UTF-8"), mimeType, data);
                    JSONObject upload = new JSONObject(body);
                    deliver(callback, new UploadResponse(upload.getString("token"), new Attachment(upload.getString("content_url"))), null);
                } catch (Failure f) {
                    deliver(callback, null, f.response);
                } catch (Exception e) {
                    deliver(callback, null, new ErrorResponse(String.valueOf(e), -1, ""));
                }
            }
        }).start();
    }

    /**
     * Deletes an uploaded file; a token the support desk does not know ends in onError.
     */
    public void deleteAttachment(final String token, final ZendeskCallback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    call("DELETE", SUPPORT_URL + "uploads/" + URLEncoder.encode(token, "UTF-8"), null, null);
                    deliver(callback, null, null);
                } catch (Failure f) {
                    deliver(callback, null, f.response);
                } catch (Exception e) {
                    deliver(callback, null, new ErrorResponse(String.valueOf(e), -1, ""));
                }
            }
        }).start();
    }

    /** A failed call: no answer, or an answer other than 2xx. */
    static class Failure extends Exception {
        final ErrorResponse response;

        Failure(ErrorResponse response) {
            super(response.getReason());
            this.response = response;
        }
    }

    /**
     * One HTTP call; returns the body of a 2xx answer. The reason of a failure is the HTTP reason
     * phrase (e.g. "Bad Request"), or the I/O error when nothing answered.
     */
    static String call(String method, String url, String contentType, byte[] body) throws Failure {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                InputStream in = connection.getInputStream();
                return in == null ? "" : new String(readAll(in), "UTF-8");
            }
            InputStream err = connection.getErrorStream();
            String errorBody = err == null ? "" : new String(readAll(err), "UTF-8");
            String reason = connection.getResponseMessage();
            throw new Failure(new ErrorResponse(reason != null ? reason : "HTTP " + status, status, errorBody));
        } catch (IOException e) {
            throw new Failure(new ErrorResponse(String.valueOf(e), -1, ""));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Hands the outcome to the callback on the main thread. */
    static <T> void deliver(final ZendeskCallback<T> callback, final T result, final ErrorResponse error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private static byte[] read(File file) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("not a readable file");
        }
        InputStream in = new FileInputStream(file);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }
}

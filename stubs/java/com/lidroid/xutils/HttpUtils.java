/*
 * Stand-in for the xUtils HTTP client (com.lidroid.xutils), which no registry here serves.
 * Only the members the app calls. Each request runs off the main thread on
 * java.net.HttpURLConnection; every callback runs on the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "HttpUtils");
        thread.setDaemon(true);
        return thread;
    });
    private static final String BOUNDARY = "----HttpUtilsBoundary7d93a1";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int soTimeout = 15000;

    public HttpUtils configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
        return this;
    }

    public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
        send(method, url, new RequestParams(), callBack);
    }

    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        callBack.onStart();
        EXECUTOR.execute(() -> {
            try {
                final ResponseInfo<T> info = request(method, url, params, callBack);
                mainHandler.post(() -> callBack.onSuccess(info));
            } catch (final IOException e) {
                mainHandler.post(() -> callBack.onFailure(new HttpException(e), String.valueOf(e.getMessage())));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> ResponseInfo<T> request(HttpRequest.HttpMethod method, String url, RequestParams params,
                                        final RequestCallBack<T> callBack) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + params.toQueryString(url)).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(soTimeout);
            connection.setReadTimeout(soTimeout);
            if (method == HttpRequest.HttpMethod.POST) {
                writeBody(connection, params, callBack);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new ResponseInfo<T>(status, (T) body);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Without files the body parameters go as a form (application/x-www-form-urlencoded); files go as
     * multipart/form-data, and progress is reported as the bytes are written.
     */
    private void writeBody(HttpURLConnection connection, RequestParams params, final RequestCallBack<?> callBack)
            throws IOException {
        connection.setDoOutput(true);
        Map<String, File> files = params.getFileParams();
        if (files.isEmpty()) {
            byte[] form = params.getBodyString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(form.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            return;
        }
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        byte[] end = ("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long length = end.length;
        for (Map.Entry<String, File> file : files.entrySet()) {
            length += partHead(file).length + file.getValue().length() + 2;
        }
        final long total = length;
        connection.setFixedLengthStreamingMode(total);
        long sent = 0;
        try (OutputStream out = connection.getOutputStream()) {
            byte[] buffer = new byte[8192];
            for (Map.Entry<String, File> file : files.entrySet()) {
                byte[] head = partHead(file);
                out.write(head);
                sent += head.length;
                try (InputStream in = new FileInputStream(file.getValue())) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        final long current = sent;
                        mainHandler.post(() -> callBack.onLoading(total, current, true));
                    }
                }
                out.write('\r');
                out.write('\n');
                sent += 2;
            }
            out.write(end);
        }
        mainHandler.post(() -> callBack.onLoading(total, total, true));
    }

    private static byte[] partHead(Map.Entry<String, File> file) {
        return ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                + file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }
}

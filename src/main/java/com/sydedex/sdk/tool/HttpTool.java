/*
 * Runs HTTP requests for the SDK. get and post queue work on a shared cached thread pool, which
 * opens the connection through open, reads the whole body, parses it as one JSON object into a
 * ResultItem, and posts onSuccess or onError with the caller's what to the main looper.
 * downloadImage uses the same pool and open, but writes the body to a file and reports only
 * success. open is package-visible, so DownloadTool shares its timeouts, POST form and status
 * check.
 */
package com.sydedex.sdk.tool;

import android.os.Handler;
import android.os.Looper;

import com.sydedex.sdk.bean.ResultItem;
import com.sydedex.sdk.callback.HttpRequsetCallback;
import com.sydedex.sdk.callback.OnDownloadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求: requests run off the main thread; their answers reach the callbacks on the main
 * looper.
 */
public class HttpTool {
    /**
     * Fifteen seconds apply to connecting and to each read, so a slow but steady answer can take
     * longer in total.
     */
    private static final int TIMEOUT = 15 * 1000;
    /**
     * A cached pool reuses idle threads and starts a new one when all are busy, with no upper
     * limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The handler is bound to the main looper whatever thread first loads the class.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void get(int what, String url, HttpRequsetCallback callback) {
        // A null body makes open send a GET.
        request(what, url, null, callback);
    }

    /**
     * Posts the params as a form; a value is sent as String.valueOf gives it, as the signs take it.
     */
    public static void post(int what, String url, Map<String, Object> params, HttpRequsetCallback callback) {
        StringBuilder body = new StringBuilder();
        try {
            // Pairs follow the map's iteration order, so {a=1, b="x y"} in a LinkedHashMap gives
            // a=1&b=x+y, and a null value is sent as the text null.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            // The only IOException possible here is an unsupported encoding, and every Java
            // platform must support UTF-8.
            throw new IllegalStateException(e);
        }
        request(what, url, body.toString(), callback);
    }

    public static void downloadImage(final String url, final String dir, final String name, final OnDownloadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing file of that name is overwritten.
                    final File file = new File(dir, name);
                    HttpURLConnection connection = open(url, null);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    // The path is handed on only after the streams are closed, so the file is
                    // complete by then.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadSucceed(file.getPath());
                        }
                    });
                } catch (IOException e) {
                    // On failure no callback is made.
                    e.printStackTrace();
                }
            }
        });
    }

    private static void request(final int what, final String url, final String body, final HttpRequsetCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResultItem result = null;
                String error = null;
                try {
                    HttpURLConnection connection = open(url, body);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        copy(in, out);
                    }
                    // The whole body must be one JSON object; an array or plain text throws a
                    // JSONException, which the catch below turns into onError.
                    result = new ResultItem(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // The message is the exception's toString, for example "java.io.IOException:
                    // http 404 from " followed by the url.
                    error = e.toString();
                }
                // With no callback, the request is still sent and its answer is dropped.
                if (callback == null) {
                    return;
                }
                // Exactly one of the two is non-null; they are copied into finals for the posted
                // Runnable.
                final ResultItem answer = result;
                final String message = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.onSuccess(what, answer);
                        } else {
                            callback.onError(what, message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the url, as a form POST when body is not null; an answer other than 200 throws.
     */
    static HttpURLConnection open(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // A non-null body makes a POST, even an empty one from an empty map; get passes null.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream completes the body, and getResponseCode below then waits for the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // Any status but 200, such as 201 or 204, counts as a failure.
        if (code != HttpURLConnection.HTTP_OK) {
            // The connection is released here because the caller gets no connection to close.
            connection.disconnect();
            throw new IOException("http " + code + " from " + url);
        }
        return connection;
    }

    /**
     * Copies until the end of the stream; the caller owns and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}

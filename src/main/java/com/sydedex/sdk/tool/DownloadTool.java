/*
 * Downloads one url to a file named after the url's last path segment, in the app's external files
 * dir or, when there is none, its internal files dir. start connects and waits for the status on
 * the calling thread, which Android refuses to do on the main thread, then reads the body on a new
 * thread. After each chunk it sends the handler a message with the running byte count and the
 * path. The handler can compare that count with getTotalSize to show progress and spot completion.
 */
package com.sydedex.sdk.tool;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 文件下载: start() learns the size, then the download goes on in the background; each message
 * to the handler holds "size" (bytes so far) and "path".
 */
public class DownloadTool {
    private final String url;
    private final Handler handler;
    private volatile long totalSize = 0;

    public DownloadTool(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
    }

    /**
     * Returns once the size is known; on a failure the size stays 0.
     */
    public void start(Context context) {
        try {
            // open throws on any status but 200; totalSize then stays 0 and no thread starts.
            final HttpURLConnection connection = HttpTool.open(url, null);
            File dir = context.getExternalFilesDir(null);
            // An existing file of that name is overwritten.
            final File file = new File(dir == null ? context.getFilesDir() : dir, BeanTool.getNameFormUrl(url));
            // getContentLength returns -1 when the answer has no length, or one above
            // Integer.MAX_VALUE, and that -1 is stored.
            totalSize = connection.getContentLength();
            new Thread() {
                @Override
                public void run() {
                    long size = 0;
                    byte[] buffer = new byte[8192];
                    int count;
                    // try-with-resources closes both streams whether the loop ends or fails.
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            size += count;
                            // Each message gets a new Bundle, because the handler may read it
                            // later on its own thread, after size has moved on.
                            Message message = handler.obtainMessage();
                            Bundle data = new Bundle();
                            // For a 20000-byte file, full 8192-byte reads give sizes 8192, 16384
                            // and 20000; shorter reads give more messages.
                            data.putLong("size", size);
                            data.putString("path", file.getPath());
                            message.setData(data);
                            handler.sendMessage(message);
                        }
                    } catch (IOException e) {
                        // On a read failure the thread prints the error and stops, so the messages
                        // simply end.
                        e.printStackTrace();
                    }
                }
            }.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * volatile lets a handler on another thread read the value written in start.
     */
    public long getTotalSize() {
        return totalSize;
    }
}

package com.tencent.ads.mma.mobile.tracking.api;

import android.content.Context;
import android.util.Log;

import com.tencent.ads.mma.mobile.tracking.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the MMA tracking SDK, which no registry serves: only the members that the library
 * calls. It sends each exposure and click URL with a GET on a thread of its own, keeps the ones
 * that fail, and sends those again on sendFailedMessage().
 */
public class Countly {
    private static final String TAG = "Countly";
    private static final Countly instance = new Countly();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> normalMessages = new ArrayList<String>();
    private final List<String> failedMessages = new ArrayList<String>();
    private String configUrl;

    private Countly() {
    }

    public static Countly sharedInstance() {
        return instance;
    }

    /**
     * Only keeps the URL, which is used for nothing but a debug log line; the MMA SDK's init loads
     * its tracking config from this URL, and the stub never fetches it.
     */
    public void init(Context context, String configUrl) {
        this.configUrl = configUrl;
    }

    public void onExpose(String url) {
        queue(url);
    }

    public void onClick(String url) {
        queue(url);
    }

    /** Sends the messages that are waiting. */
    public void sendNormalMessage() {
        send(normalMessages);
    }

    /** Sends again the messages whose sending failed. */
    public void sendFailedMessage() {
        send(failedMessages);
    }

    private void queue(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (normalMessages) {
            normalMessages.add(url);
        }
        sendNormalMessage();
    }

    private void send(final List<String> messages) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<String> urls;
                synchronized (messages) {
                    urls = new ArrayList<String>(messages);
                    messages.clear();
                }
                for (String url : urls) {
                    if (!get(url)) {
                        synchronized (failedMessages) {
                            failedMessages.add(url);
                        }
                    }
                }
            }
        });
    }

    private boolean get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (Logger.DEBUG_LOG) {
                Log.d(TAG, "sent " + url + ": " + code + " (config " + configUrl + ")");
            }
            return code > -1 && code < 400;
        } catch (Exception e) {
            if (Logger.DEBUG_LOG) {
                Log.d(TAG, "failed " + url + ": " + e);
            }
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

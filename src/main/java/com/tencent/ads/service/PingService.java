/*
 * Sends report events on one daemon thread that takes them from an unbounded queue, so doPing only
 * queues the event and returns. Nothing is sent until start() has run. start() also reloads the
 * events that failed earlier sends saved to preferences. A failed send is not retried in place; it
 * is saved under a unique key and waits for the next start().
 */
package com.tencent.ads.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends every report event on a thread of its own, so that the caller never waits on the
 * network. An event that fails is kept in the preferences and sent again by a later start(), a
 * few tries at most.
 */
public class PingService {
    private static final String TAG = "PingService";
    private static final String PREFERENCE_NAME = "ads.service.PingService";
    /**
     * The count is raised before this check, so an event whose count reaches 3 is dropped instead
     * of saved.
     */
    private static final int MAX_REPEAT_COUNT = 3;

    private static final PingService mPingService = new PingService();

    /**
     * Unbounded, so offer never blocks or drops an event.
     */
    private final LinkedBlockingQueue<ReportEvent> queue = new LinkedBlockingQueue<ReportEvent>();
    private Thread sender;
    /**
     * Guarded by this lock; appended to the current time so that two failures in the same
     * millisecond still get different keys.
     */
    private long failCount = 0;

    private PingService() {
    }

    public static PingService getInstance() {
        return mPingService;
    }

    /**
     * Starts the sender thread if it is not running, and queues the events that failed before.
     */
    public synchronized void start() {
        // A sender thread that has ended is replaced; if an interrupt stopped it, the queued
        // events wait here until then.
        if (sender == null || !sender.isAlive()) {
            sender = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            send(queue.take());
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, TAG);
            // A daemon thread, so the sender never keeps the process alive.
            sender.setDaemon(true);
            sender.start();
        }
        SharedPreferences prefs = getPreferences();
        // With no context there is no store, so only the thread is started.
        if (prefs == null) {
            return;
        }
        Map<String, ?> failed = prefs.getAll();
        // The store is cleared before requeueing, so each saved event is loaded once per start; if
        // it fails again, send saves it under a new key.
        prefs.edit().clear().commit();
        for (Object record : failed.values()) {
            // A record that recovery cannot turn into an event gives null and is skipped; the
            // store was already cleared, so that record is lost.
            ReportEvent event = ReportEvent.recovery(String.valueOf(record));
            if (event != null) {
                queue.offer(event);
            }
        }
    }

    /**
     * Null is ignored. The event is only queued here; the sender thread sends it later.
     */
    public void doPing(ReportEvent event) {
        if (event != null) {
            queue.offer(event);
        }
    }

    private void send(ReportEvent event) {
        // A false return and any Throwable are handled the same way: both fall through to the
        // retry bookkeeping below.
        try {
            if (InternetService.doPing(event)) {
                return;
            }
        } catch (Throwable e) {
            SLog.e(TAG, "doPing failed: " + e);
        }
        event.addRepeatCount();
        SharedPreferences prefs = getPreferences();
        if (event.getRepeatCount() < MAX_REPEAT_COUNT && prefs != null) {
            // Uses the same lock as start(), so the key counter and this write cannot interleave
            // with a reload that clears the store.
            synchronized (this) {
                event.setFailKey(System.currentTimeMillis() + "_" + (failCount++));
                prefs.edit().putString(event.getFailKey(), event.persistence()).commit();
            }
        }
    }

    private SharedPreferences getPreferences() {
        // Utils.CONTEXT is read on every call, so the store becomes available once the context is
        // set.
        Context context = Utils.CONTEXT;
        return context == null ? null : context.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
    }
}

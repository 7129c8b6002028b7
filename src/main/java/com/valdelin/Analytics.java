/*
 * A process-wide event queue posted in batches to the ServerUrl plus "analytics". initialize must
 * run first, because report does nothing while the context is null. track stamps each event with
 * device, user, key and package and queues it. report moves the whole queue into one POST and puts
 * the batch back at the front if the post fails.
 */
package com.valdelin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues events and posts them to the server at the manifest's com.valdelin.ServerUrl. Its own
 * failures are logged without logE, which at LogLevel Error would track another event.
 */
class Analytics {
    /**
     * Shared by all threads: track adds to it and report drains it, always under a lock on the
     * list itself.
     */
    private static final List<JSONObject> sQueue = new ArrayList<JSONObject>();
    /**
     * This is the application context, so keeping it in a static field does not pin an activity.
     */
    private static Context sContext;

    static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    static void track(String name, JSONObject properties) {
        track(name, properties, false);
    }

    /**
     * Queues the event with what identifies this device and app; with report, posts at once.
     */
    static void track(String name, JSONObject properties, boolean report) {
        try {
            JSONObject event = new JSONObject();
            event.put("name", name);
            // A null properties object becomes an empty one, so every event carries a properties
            // field.
            event.put("properties", properties == null ? new JSONObject() : properties);
            event.put("time", System.currentTimeMillis());
            event.put("deviceId", TapSettings.getDeviceId());
            event.put("userId", TapSettings.getUserId());
            event.put("developerKey", TapSettings.getDeveloperKey());
            event.put("packageName", ValdeLinSDK.getPackageName());
            synchronized (sQueue) {
                sQueue.add(event);
            }
        } catch (Exception e) {
            // If building the event fails, that event is dropped, but a report that was asked for
            // still runs for whatever is already queued.
            ValdeLinSDK.logW(String.format("Failed to track %s", name), e);
        }

        if (report) {
            report();
        }
    }

    /**
     * Posts the queued events; they return to the queue when the post fails.
     */
    static void report() {
        final List<JSONObject> events;
        synchronized (sQueue) {
            if (sContext == null || sQueue.isEmpty()) {
                return;
            }
            // The queue is copied and cleared inside one lock, so events tracked while the post is
            // in flight go into a fresh queue and are not sent twice.
            events = new ArrayList<JSONObject>(sQueue);
            sQueue.clear();
        }

        try {
            JSONObject body = new JSONObject();
            body.put("events", new JSONArray(events));
            // There is no fallback URL, and the final true makes it a POST. ServerUrl is
            // concatenated directly, so it must end with a path separator.
            new HttpTask(sContext, Util.getManifestServerUrl(sContext) + "analytics", null, body, new IHttpTaskListener() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    ValdeLinSDK.logD(String.format("Reported %d events", events.size()));
                }

                @Override
                public void onFailure(int statusCode, Exception e) {
                    ValdeLinSDK.logW(String.format("Failed to report events. Status Code: %d", statusCode), e);
                    // A failed batch is not retried here; it waits in the queue for the next
                    // report.
                    requeue(events);
                }
            }, true).execute();
        } catch (Exception e) {
            ValdeLinSDK.logW("Failed to report events", e);
            requeue(events);
        }
    }

    private static void requeue(List<JSONObject> events) {
        synchronized (sQueue) {
            // Putting the batch back at index 0 keeps the order: if [a, b] failed while c was
            // tracked, the queue becomes [a, b, c].
            sQueue.addAll(0, events);
        }
    }
}

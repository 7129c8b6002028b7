/*
 * Static state for contextual ads. initialize builds the collector list and loads the event names
 * stored at registration. isEventEnabled allows an event only when it is in that list and its
 * stored blackout deadline has passed. processEventBlackouts turns server durations into those
 * deadlines. collect runs every collector on a pool thread, tracks the results as one reported
 * event, stamps the collection time and then calls back on the main thread.
 */
package com.valdelin;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contextual side of the SDK: the collectors of device data, and the events (named by the
 * server at registration) that may trigger a contextual ad unless they are blacked out.
 */
class ContextualManager {
    /**
     * Both lists are null until initialize runs. Every reader checks for null, and for the events
     * list that means nothing is enabled.
     */
    private static List<ContextualCollector> sCollectors;
    private static List<String> sContextualEvents;

    static void initialize(Context context) {
        List<ContextualCollector> collectors = new ArrayList<ContextualCollector>();
        // Only one collector is registered, so the contextual event carries at most one key.
        collectors.add(new UserApplicationCacheTotalCollector(context));
        sCollectors = collectors;

        List<String> events = new ArrayList<String>();
        String stored = TapSettings.getContextualEvents();
        // A missing or empty stored value leaves the list empty, so isEventEnabled returns false
        // for every name.
        if (!TextUtils.isEmpty(stored)) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getString(i));
                }
            } catch (JSONException e) {
                ValdeLinSDK.logE("Failed to read contextual events", e);
            }
        }
        sContextualEvents = events;
    }

    /**
     * blackouts maps an event name to the milliseconds from now that it stays blacked out.
     */
    static void processEventBlackouts(Context context, JSONObject blackouts) {
        long now = System.currentTimeMillis();
        Iterator<String> events = blackouts.keys();
        while (events.hasNext()) {
            String event = events.next();
            try {
                // The stored value is an absolute deadline: with now at 1,000,000 and a value of
                // 60,000, the event stays blocked until 1,060,000.
                TapSettings.setEventBlackout(context, event, now + blackouts.getLong(event));
            } catch (JSONException e) {
                // A value that is not a number is logged and skipped, and the other events'
                // blackouts are still stored.
                ValdeLinSDK.logE(String.format("Failed to read blackout of %s", event), e);
            }
        }
    }

    static void clearEventBlackouts(Context context) {
        TapSettings.clearEventBlackouts(context);
    }

    static boolean isEventEnabled(String event) {
        // The blackout end must be strictly before the current time, so an event becomes enabled
        // only after its deadline has fully passed.
        return sContextualEvents != null && sContextualEvents.contains(event)
                && TapSettings.getEventBlackout(event) < System.currentTimeMillis();
    }

    /**
     * Collects off the main thread, sends the values in one event and records the collection
     * time, then runs done on the main thread.
     */
    static void collect(final Context context, final Runnable done) {
        // The list is captured before the task starts, so a later initialize does not change the
        // list this run iterates.
        final List<ContextualCollector> collectors = sCollectors;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                JSONObject values = new JSONObject();
                if (collectors == null) {
                    // Before initialize, this yields an empty object; no event is tracked, but the
                    // collection time is still recorded.
                    return values;
                }
                for (ContextualCollector collector : collectors) {
                    Long value = collector.collect();
                    if (value != null) {
                        try {
                            values.put(collector.getType().name(), value.longValue());
                        } catch (JSONException e) {
                            ValdeLinSDK.logE("Failed to add contextual value", e);
                        }
                    }
                }
                return values;
            }

            @Override
            protected void onPostExecute(JSONObject values) {
                if (values.length() > 0) {
                    // With report true, the batch is posted at once along with anything else
                    // queued.
                    Analytics.track("Contextual Data", values, true);
                }
                // The time is recorded even when no collector produced a value, so an empty
                // collection still counts as a run.
                TapSettings.setLastContextualCollection(context, System.currentTimeMillis());
                // done runs on the main thread, after the event has been handed to Analytics.
                done.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

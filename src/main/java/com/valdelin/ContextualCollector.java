/*
 * A base class for one device measurement. Subclasses say whether they can run and how to measure.
 * collect wraps them so that a failure or a refusal yields null instead of an exception, which
 * lets ContextualManager skip that value.
 */
package com.valdelin;

import android.content.Context;

/**
 * Gathers one value about the device for the contextual data event, keyed by its type's name.
 */
abstract class ContextualCollector {
    /**
     * The application context is kept, so a collector can outlive the activity that made it; both
     * abstract methods receive it.
     */
    private final Context mContext;

    ContextualCollector(Context context) {
        mContext = context.getApplicationContext();
    }

    abstract boolean canCollect(Context context);

    abstract long internalCollect(Context context) throws CollectionException;

    abstract ContextualType getType();

    /**
     * Runs internalCollect where canCollect allows it. Returns null when it can't, or fails.
     */
    Long collect() {
        if (!canCollect(mContext)) {
            return null;
        }
        try {
            return internalCollect(mContext);
        } catch (CollectionException e) {
            // logE, at LogLevel Error, also tracks an analytics event, so a failing collector can
            // queue an error event from the background thread.
            ValdeLinSDK.logE(e.getMessage(), e);
            return null;
        }
    }
}

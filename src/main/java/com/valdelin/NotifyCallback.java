/*
 * A callback with a single method, onComplete.
 */
package com.valdelin;

interface NotifyCallback {
    void onComplete();
}

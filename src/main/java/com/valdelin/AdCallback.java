/*
 * The host's callback for showAd, with a single method telling it an ad was not shown.
 */
package com.valdelin;

/**
 * Passed to ValdeLinSDK.showAd by the host app.
 */
public interface AdCallback {
    void onAdNotShown();
}

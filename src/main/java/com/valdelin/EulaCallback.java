/*
 * The host's callbacks for the two ways the EULA can end.
 */
package com.valdelin;

/**
 * Passed to ValdeLinSDK.initialize by the host app, to hear how the EULA ended.
 */
public interface EulaCallback {
    void onEulaComplete();

    void onEulaCancel();
}

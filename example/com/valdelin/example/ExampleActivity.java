/*
 * A sample host activity that, in onCreate, builds the SDK, starts its initialization with a EULA
 * callback that only logs, and then asks for an ad. The callback names are logged under TAG, which
 * is where ExampleRun reads them back.
 */
package com.valdelin.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.valdelin.AdCallback;
import com.valdelin.EulaCallback;
import com.valdelin.ValdeLinSDK;

/**
 * A host app's part: create the SDK, initialize it with a EULA callback, and ask for an ad. The
 * developer key, EULA mode and server address come from the manifest's meta-data.
 */
public class ExampleActivity extends Activity {
    /**
     * ExampleRun reads the log entries under this tag to print which host callbacks ran, so the
     * callbacks must keep logging with it.
     */
    static final String TAG = "ExampleHost";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ValdeLinSDK valdeLin = new ValdeLinSDK(this);
        valdeLin.initialize(new EulaCallback() {
            @Override
            public void onEulaComplete() {
                Log.i(TAG, "onEulaComplete");
            }

            @Override
            public void onEulaCancel() {
                Log.i(TAG, "onEulaCancel");
            }
        });
        // The ad is requested in the same onCreate, right after initialize, without waiting for
        // either EULA callback.
        valdeLin.showAd("Scan your apps", new AdCallback() {
            @Override
            public void onAdNotShown() {
                Log.i(TAG, "onAdNotShown");
            }
        });
    }
}

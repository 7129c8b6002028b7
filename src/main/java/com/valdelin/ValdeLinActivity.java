/*
 * Hosts either the EULA dialog or an ad, chosen by the launching intent's extras. mIsAd records
 * which one, so every lifecycle callback updates the matching ValdeLinSDK showing flag: true on
 * resume, false on pause, stop and destroy. Creation tracks a shown event and reports it. Back and
 * home presses tag the ScanAd's close source, which cancelScanAd reads during onDestroy to track
 * "Ad Close". After a EULA, onDestroy asks the SDK to process any queued ad.
 */
package com.valdelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ValdeLinActivity extends Activity {
    /**
     * Set to true once the ad properties are built, before the ad type is matched, so an unknown
     * type still finishes with mIsAd true.
     */
    private boolean mIsAd = false;
    /**
     * Non-null only on the EULA path; onDestroy dismisses it and clears it.
     */
    private Dialog mEulaDialog;
    /**
     * Null on the EULA path, which makes back fall through to the default behavior and makes
     * cancelScanAd skip its ScanAd part.
     */
    private ScanAd mScanAd;

    private String mAdId;
    private String mAdType;
    private String mImpressionId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Requested before any content is set, as the window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Intent intent = getIntent();
        // Finishing here leaves mIsAd false, so onDestroy still clears the EULA flag and calls
        // tryProcessQueuedAd.
        if (intent == null) {
            finish();
            return;
        }

        // The SDK is initialized with the application context before either path runs.
        final ValdeLinSDK valdeLin = new ValdeLinSDK(getApplicationContext());
        valdeLin.internalInitialize();

        if (intent.hasExtra("eula")) {
            mIsAd = false;

            // An activity that is already finishing shows no dialog, and no flags or events are
            // recorded for it.
            if (!isFinishing()) {
                mEulaDialog = new EulaDialog(this).getDialog();
                // The flags are set before show(), so the SDK already sees the EULA as showing and
                // checked.
                ValdeLinSDK.setEulaShowing(true);
                ValdeLinSDK.setEulaCheckComplete(true);

                final JSONObject properties = new JSONObject();
                try {
                    properties.put("Eula Version", TapSettings.getEulaVersion());
                } catch (final JSONException ex) {
                    ValdeLinSDK.logE("Failed to write properties event", ex);
                }
                Analytics.track("Eula Shown", properties);
                Analytics.report();

                mEulaDialog.show();
            }
        } else {
            mImpressionId = intent.getStringExtra("impressionId");

            mAdType = null;
            if (intent.hasExtra("adType")) {
                mAdType = intent.getStringExtra("adType");
            }

            // An empty or missing ad type ends the activity before any event is tracked. Other
            // extras may be null; org.json's put with a null value removes that key instead of
            // storing it.
            if (TextUtils.isEmpty(mAdType)) {
                finish();
                return;
            }

            mAdId = intent.getStringExtra("adId");

            final JSONObject properties = new JSONObject();
            try {
                properties.put("Eula Accepted", TapSettings.isEulaComplete());
                properties.put("Ad Type", mAdType);
                properties.put("Ad Id", mAdId);
                properties.put("Source", intent.getStringExtra("source"));
                properties.put("Impression Id", mImpressionId);
                if (intent.hasExtra("eventName")) {
                    properties.put("Event Name", intent.getStringExtra("eventName"));
                }
                if (intent.hasExtra("eventExtra")) {
                    properties.put("Event Extra", intent.getStringExtra("eventExtra"));
                }
            } catch (final JSONException ex) {
                ValdeLinSDK.logE("Failed to add properties to ad shown event", ex);
            }

            mIsAd = true;

            // ScanAd receives all of the intent's extras, not only the ones read above.
            mScanAd = new ScanAd(this, intent.getExtras());

            // Only "Dialog" and "Full Screen" are recognized; any other type finishes without
            // tracking "Ad Shown" or setting the ad flag.
            if ("Dialog".equals(mAdType)) {
                // The theme is applied before setContentView so that the ad view is laid out under
                // it.
                setTheme(android.R.style.Theme_Dialog);
                setContentView(mScanAd.getView());
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if ("Full Screen".equals(mAdType)) {
                setTheme(16973833);
                setContentView(mScanAd.getView(), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                finish();
                return;
            }

            Analytics.track("Ad Shown", properties);
            Analytics.report();

            ValdeLinSDK.setAdShowing(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the flag that onPause cleared, keeping it true only while this activity is in
        // the foreground.
        if (mIsAd) {
            ValdeLinSDK.setAdShowing(true);
        } else {
            ValdeLinSDK.setEulaShowing(true);
        }
    }

    @Override
    public void onBackPressed() {
        ValdeLinSDK.logD("Activity onBackPressed");
        // For ads, back runs ScanAd's opt-out check, which receives finish() as a callback; the
        // close source is first set to "Back".
        if (mScanAd != null) {
            mScanAd.setCloseSource("Back");
            mScanAd.optOutCheck(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A close source recorded on the ScanAd wins over the argument. For example, after a back
     * press the source is "Back" even though onDestroy passes "Home". The ScanAd's own properties
     * are extended with the ad fields. On the EULA path, mScanAd is null and mIsAd is false, so
     * nothing happens.
     */
    private void cancelScanAd(String source) {
        JSONObject properties = null;
        if (mScanAd != null) {
            final String scanCloseSource = mScanAd.getCloseSource();
            properties = mScanAd.getScanProperties();
            if (!TextUtils.isEmpty(scanCloseSource)) {
                source = scanCloseSource;
            }
            mScanAd.cancel();
        }

        if (mIsAd) {
            if (properties == null) {
                properties = new JSONObject();
            }
            try {
                properties.put("Ad Type", mAdType);
                properties.put("Ad Id", mAdId);
                if (!TextUtils.isEmpty(source)) {
                    properties.put("Source", source);
                }
                properties.put("Impression Id", mImpressionId);
            } catch (final JSONException ex) {
                ValdeLinSDK.logE("Failed to configure properties for success event", ex);
            }
            // Tracked but not reported here; onDestroy calls Analytics.report afterwards.
            Analytics.track("Ad Close", properties);
        }
    }

    @Override
    protected void onStop() {
        ValdeLinSDK.logD("Activity onStop");
        if (mIsAd) {
            ValdeLinSDK.setAdShowing(false);
        } else {
            ValdeLinSDK.setEulaShowing(false);
        }
        // Sends queued events each time the activity leaves view, not only when it is destroyed.
        Analytics.report();
        super.onStop();
    }

    @Override
    protected void onPause() {
        ValdeLinSDK.logD("Activity onPause");
        if (mIsAd) {
            ValdeLinSDK.setAdShowing(false);
        } else {
            ValdeLinSDK.setEulaShowing(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ValdeLinSDK.logD("Activity onDestroy");
        // Runs first so that the close event uses the ScanAd's properties before the ad is stopped
        // and cleared below.
        cancelScanAd("Home");

        // Errors are logged and swallowed so that the rest of teardown still runs.
        try {
            if (mEulaDialog != null && mEulaDialog.isShowing()) {
                mEulaDialog.dismiss();
            }
        } catch (final Exception ex) {
            ValdeLinSDK.logE("Error removing eula dialog", ex);
        }
        mEulaDialog = null;

        try {
            if (mScanAd != null) {
                mScanAd.stop();
            }
        } catch (final Exception ex) {
            ValdeLinSDK.logE("Error stopping and removing scan ad", ex);
        }
        mScanAd = null;

        if (mIsAd) {
            ValdeLinSDK.setAdShowing(false);
        } else {
            ValdeLinSDK.setEulaShowing(false);
            // Only after a EULA does the SDK get a chance to show an ad that was queued while the
            // EULA was up.
            ValdeLinSDK.tryProcessQueuedAd();
        }
        Analytics.report();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        ValdeLinSDK.logD("User leaving ad");
        if (mScanAd != null) {
            mScanAd.setCloseSource("Home");
        }
        super.onUserLeaveHint();
    }

    /**
     * Called by EulaDialog after each user choice to end the activity.
     */
    void done() {
        ValdeLinSDK.logD("Activity done()");
        finish();
    }
}

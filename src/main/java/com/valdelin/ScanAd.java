/*
 * Runs a scan-themed ad inside a WebView whose page script reaches the device through the "device"
 * bridge, to start a scan, poll its progress and totals, track events, close the ad or open an
 * install link. A scan runs in stages: a fill task gathers the installed apps other than the host
 * in the background, then on the main thread starts a hash task and a timed visual pass over the
 * same list. The hash task sends SHA-1 hashes of non-system apps in batches of ten from a
 * five-thread pool, and each reply is merged into shared totals under mResultsLock. The page sees
 * the scan as finished only when both the quick-scan and visual-scan flags are set, and stop()
 * lets go of the WebView.
 */
package com.valdelin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScanAd {
    /**
     * Thirty seconds, applied separately to connecting, to socket reads and to waiting for a
     * pooled connection, so one batch request can take longer than this in all.
     */
    private static final int TIMEOUT = 1000 * 30;

    /**
     * Guards the threat and deep-scan totals, the received-batch count and the threat map
     * together, so getScanProperties reads a set of values that match one point between batch
     * updates.
     */
    private final Object mResultsLock = new Object();
    private final Activity mActivity;
    private final Bundle mSettings;
    private View mView;
    private WebView mWebView;
    /**
     * Holds the label the page passed to close(); only the host reads it back, through
     * getCloseSource.
     */
    private String mCloseSource = null;

    /**
     * Set only after the fill task is queued; getScanProperties adds the scan fields to analytics
     * only when this is true.
     */
    private boolean mScanRun = false;
    /**
     * Set by cancel(); each stage checks it before it starts work, adds an app or merges a reply,
     * and the page polls it through isScanCanceled.
     */
    private volatile boolean mScanCanceled = false;
    private volatile boolean mVisualScanComplete = false;
    private volatile boolean mQuickScanComplete = false;
    /**
     * Apps the visual pass has shown so far; the percentage is this count over the size of
     * mScanList.
     */
    private volatile int mScanCount = 0;
    private volatile int mThreatCount = 0;
    private volatile int mDeepScanCount = 0;
    /**
     * Batches expected across scans; raised by the hash task before any request is sent, and never
     * lowered.
     */
    private volatile int mBatchTotalCount = 0;
    /**
     * Replies merged so far, failed or empty ones included, so that every batch sent is counted
     * once.
     */
    private volatile int mBatchReceivedCount = 0;
    private volatile String mProgressText = "";
    /**
     * Threat summaries merged across batches by name; the first batch to name a threat sets its
     * url, and later batches only add to its count.
     */
    private Map<String, ThreatDetail> mThreatDetailsByName = new HashMap<String, ThreatDetail>();
    /**
     * JSON text rebuilt from the map after each successful batch; it starts as an empty array so
     * the page can parse it before any reply.
     */
    private String mThreatDetails = "[]";

    private volatile boolean mOptingOut = false;
    /**
     * The choice is stored here and passed to ValdeLinSDK.setOptOut at once; optOutCheck later
     * reads the stored flag to decide whether to show the opt-out dialog.
     */
    private void setOptingOut(boolean optingOut) {
        mOptingOut = optingOut;
        ValdeLinSDK.setOptOut(mActivity, mOptingOut, true);
    }

    private volatile int mProgressPercent = 0;
    /**
     * Apps to scan, without the host app; the fill task replaces it with a new list and fills it
     * in the background.
     */
    private List<ApplicationInfo> mScanList = new ArrayList<ApplicationInfo>();
    /**
     * Kept as fields so cancel() can reach the visual pass and hash task of the last scan started.
     */
    private AsyncTask<ApplicationInfo, String, Void> mVisualScan;
    private AsyncTask<ApplicationInfo, JSONObject, Void> mHashTask;

    public ScanAd(Activity activity, Bundle settings) {
        mActivity = activity;
        mSettings = settings;
    }

    /**
     * Builds the WebView on the first call and hands back the same view after that; once stop()
     * clears it, the next call builds a new one and loads adUrl again. JavaScript is turned on and
     * ScanJSInterface is bound as "device" so the page script can drive the scan.
     */
    View getView() {
        if (mView == null) {
            mWebView = new WebView(mActivity);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new ScanJSInterface(), "device");
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ValdeLinSDK.logE(String.format("Page error %d: %s", errorCode, description));
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // With component and selector cleared, the target is resolved from the URI
                        // and the browsable category alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    } catch (Exception e) {
                        ValdeLinSDK.logE(String.format("Failed to redirect to %s", url), e);
                    }
                    return true;
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient());
            // Clearing the cache before loading makes the ad page and its files be fetched again,
            // not read from disk.
            mWebView.clearCache(true);
            mWebView.loadUrl(mSettings.getString("adUrl"));
            mView = mWebView;
        }

        return mView;
    }

    /**
     * Gives analytics a snapshot: "Scan Started" is always present, and the other three fields
     * appear only once scan() has run, read under the lock so they belong to the same point
     * between batches.
     */
    JSONObject getScanProperties() {
        JSONObject props = new JSONObject();
        try {
            props.put("Scan Started", mScanRun);
            if (mScanRun) {
                synchronized (mResultsLock) {
                    props.put("Scan Complete", mQuickScanComplete);
                    props.put("Deep Scan Count", mDeepScanCount);
                    props.put("Threat Count", mThreatCount);
                }
            }
        } catch (JSONException e) {
            ValdeLinSDK.logE("Failed to build scan properties", e);
        }

        return props;
    }

    /**
     * scanTime is in seconds and sets how long the visual pass lasts. Only the fill task is
     * started here; its onPostExecute, on the main thread, then starts the hash task and the
     * visual pass. Each call builds new AsyncTask objects, since one task can execute only once.
     */
    void scan(final long scanTime) {
        ValdeLinSDK.logD("Starting scan");

        mVisualScan = new AsyncTask<ApplicationInfo, String, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mScanCount = 0;
                setProgressPercent(0);
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);

                if (values != null) {
                    setProgressText(String.format("Scanning %s...", values[0]));
                    // Integer division: the 3rd of 40 apps gives 3 * 100 / 40 = 7. The list is not
                    // empty here, because processQueue runs the visual pass only when mScanList
                    // has entries.
                    setProgressPercent(mScanCount * 100 / mScanList.size());
                }
            }

            @Override
            protected Void doInBackground(ApplicationInfo... applicationInfos) {
                PackageManager packageManager = mActivity.getPackageManager();

                // Spreads the pass evenly over scanTime: 20 seconds over 40 apps gives 20000 / 40
                // = 500 ms per app, so the pass lasts about scanTime whatever the app count;
                // processQueue never passes an empty array.
                long sleepMillis = TimeUnit.MILLISECONDS.convert(scanTime, TimeUnit.SECONDS) / applicationInfos.length;

                for (ApplicationInfo applicationInfo : applicationInfos) {
                    // Checked before each app, so cancelling stops the pass at the next app.
                    if (mScanCanceled) break;

                    if (applicationInfo != null) {
                        String applicationName = null;

                        try {
                            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
                        } catch (Exception e) {
                            ValdeLinSDK.logE(String.format("Failed to get application label for %s", applicationInfo.packageName), e);
                        }

                        // Falls back to the package name when the label can't be read, so every
                        // counted app has a name to show.
                        if (applicationName == null) applicationName = applicationInfo.packageName;

                        // Counted before publishing, so the percentage shown includes the app
                        // being named.
                        mScanCount++;
                        publishProgress(applicationName);
                    }

                    try {
                        //noinspection BusyWait
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        // cancel(true) interrupts this sleep, and the loop ends at once without
                        // waiting for the delay.
                        break;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Only a pass that ran to its end sets the flag, so a cancelled scan never reports
                // the visual pass as done.
                if (!mScanCanceled) {
                    setProgressText("Finalizing scan results...");
                    mVisualScanComplete = true;
                }
            }
        };

        AsyncTask<Void, ApplicationInfo, Void> fillTask = new AsyncTask<Void, ApplicationInfo, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A new list on each run, so a second scan does not keep the apps gathered by the
                // first.
                mScanList = new ArrayList<ApplicationInfo>();
                setProgressPercent(0);
                setProgressText("Gathering application list...");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                List<ApplicationInfo> installedPackages;

                try {
                    installedPackages = mActivity.getPackageManager().getInstalledApplications(0);
                } catch (Exception e) {
                    installedPackages = new ArrayList<ApplicationInfo>();
                    ValdeLinSDK.logE("Failed to get installed packages", e);
                }

                for (ApplicationInfo applicationInfo : installedPackages) {
                    String packageName = applicationInfo.packageName;

                    // The host app is left out by package name, ignoring case; after a cancel the
                    // remaining apps are skipped, and onPostExecute then starts nothing.
                    if (!mScanCanceled && !packageName.equalsIgnoreCase(mActivity.getPackageName())) {
                        mScanList.add(applicationInfo);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Runs on the main thread; the hash task and the visual pass both work from the
                // list gathered here.
                if (!mScanCanceled) {
                    processHashes();
                    processQueue();
                }
            }

            private void processHashes() {
                if (!mScanCanceled) {
                    mHashTask = new AsyncTask<ApplicationInfo, JSONObject, Void>() {
                        @Override
                        protected void onProgressUpdate(JSONObject... values) {
                            super.onProgressUpdate(values);

                            // Progress updates are delivered on the main thread, so batch replies
                            // are merged one at a time; a null reply stands for a failed batch and
                            // is still counted.
                            processScanResults(values == null ? null : values[0]);
                        }

                        @Override
                        protected Void doInBackground(ApplicationInfo... applicationInfos) {
                            try {
                                List<ApplicationInfo> applications = new ArrayList<ApplicationInfo>();
                                for (ApplicationInfo applicationInfo : applicationInfos) {
                                    // System apps are skipped here, so hash batches cover only
                                    // non-system apps while the visual pass names every app in the
                                    // list.
                                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                        continue;
                                    }

                                    applications.add(applicationInfo);
                                }

                                // With no non-system apps no request is sent, and the quick scan
                                // is marked done at once.
                                if (applications.size() == 0) {
                                    mQuickScanComplete = true;
                                    return null;
                                }

                                // Five pool threads, built by BackgroundThreadFactory at minimum
                                // priority, so up to five batches are hashed and sent at the same
                                // time.
                                ExecutorService executor = Executors.newFixedThreadPool(5, new BackgroundThreadFactory());

                                final int batchSize = 10;
                                final List<ApplicationInfo> smallList = new ArrayList<ApplicationInfo>(batchSize);
                                // One id for all batches of this scan, sent with each request as
                                // "bid".
                                final String batchId = UUID.randomUUID().toString();
                                // Every batch is counted before the first is sent, so that an early
                                // result can't mark the quick scan complete.
                                mBatchTotalCount += (applications.size() + batchSize - 1) / batchSize;

                                for (int i = 0; i < applications.size(); i++) {
                                    smallList.add(applications.get(i));

                                    // A batch is flushed when it holds ten apps or when the last
                                    // app has been added, so the final short batch is not lost.
                                    if (smallList.size() == batchSize || i == applications.size() - 1) {
                                        // Copied because smallList is cleared and reused while the
                                        // runnable may not have started yet.
                                        final List<ApplicationInfo> sendList = new ArrayList<ApplicationInfo>(smallList);
                                        smallList.clear();

                                        executor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                JSONObject quickScanResult = null;
                                                try {
                                                    List<String> hashes = getApplicationHashes(sendList);

                                                    quickScanResult = quickScan(hashes, batchId);
                                                } finally {
                                                    // In finally so that each batch publishes exactly
                                                    // once, even if hashing or the request throws, and
                                                    // the received count can reach the total.
                                                    publishProgress(quickScanResult);
                                                }
                                            }
                                        });
                                    }
                                }
                                // The queued batches still run; the pool's threads end after them.
                                executor.shutdown();
                            } catch (Exception e) {
                                ValdeLinSDK.logE("Failed to triggered hashes", e);
                            }

                            return null;
                        }
                    };

                    // Passes the whole list; the filter for system apps runs inside
                    // doInBackground.
                    mHashTask.execute(mScanList.toArray(new ApplicationInfo[mScanList.size()]));
                }
            }

            private void processQueue() {
                if (!mScanCanceled) {
                    // With nothing to scan, both stages are marked done at 100% so the page can go
                    // straight to its result.
                    if (mScanList.size() == 0) {
                        setProgressPercent(100);
                        mQuickScanComplete = true;
                        mVisualScanComplete = true;
                    } else {
                        mVisualScan.execute(mScanList.toArray(new ApplicationInfo[mScanList.size()]));
                    }
                }
            }
        };

        fillTask.execute((Void[]) null);
        // Set on the calling thread right after the fill task is queued, before any app has been
        // gathered.
        mScanRun = true;
    }

    private void setProgressPercent(int percent) {
        mProgressPercent = percent;
    }

    private void setProgressText(String progressText) {
        mProgressText = progressText;
    }

    /**
     * Posts one batch of hashes as form fields and returns the parsed reply, or null when there
     * are no hashes, the status is not 200, the body is empty or any step fails; the caller treats
     * null as a batch with nothing to add.
     */
    private JSONObject quickScan(List<String> hashes, String batchId) {
        HttpClient client = null;
        try {
            JSONArray array = new JSONArray(hashes);
            // A batch whose files all failed to hash sends no request.
            if (array.length() <= 0) return null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("a", TapSettings.getApiKey()));
            nameValuePairs.add(new BasicNameValuePair("v", "4"));
            nameValuePairs.add(new BasicNameValuePair("id", TapSettings.getUserId()));
            nameValuePairs.add(new BasicNameValuePair("json", array.toString()));
            nameValuePairs.add(new BasicNameValuePair("bid", batchId));

            ValdeLinSDK.logD(String.format("Scan: %s, %s", TapSettings.getScanUrl(), batchId));

            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
            ConnManagerParams.setTimeout(httpParameters, TIMEOUT);
            // A new client for each batch, so the pool's concurrent batches each use their own
            // connection; finally shuts it down.
            client = new DefaultHttpClient(httpParameters);

            HttpPost httpPost = new HttpPost(TapSettings.getScanUrl());
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                httpPost.setEntity(null);
            }

            HttpResponse httpResponse = client.execute(httpPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            // Any status other than 200 is treated the same as a failed call.
            if (statusLine.getStatusCode() != 200) {
                return null;
            }

            String jsonResponse = EntityUtils.toString(httpResponse.getEntity());
            ValdeLinSDK.logD(String.format("Scan: Result: %s", jsonResponse));

            if (TextUtils.isEmpty(jsonResponse)) {
                return null;
            }

            return new JSONObject(jsonResponse);
        } catch (IOException e) {
            ValdeLinSDK.logD("Quick scan remote call failed", e);
            return null;
        } catch (Exception e) {
            ValdeLinSDK.logE("Quick scan remote call failed", e);
            return null;
        } finally {
            if (client != null) {
                // Closes the connection, with any response left unread.
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Hashes each app's publicSourceDir; null or blank hashes are dropped, so the list can be
     * shorter than the batch, and an exception ends the loop and returns the hashes gathered so
     * far.
     */
    private List<String> getApplicationHashes(List<ApplicationInfo> applicationInfos) {
        List<String> returnValue = new ArrayList<String>();
        try {
            for (ApplicationInfo applicationInfo : applicationInfos) {
                String hash = Util.getSha1FileHash(applicationInfo.publicSourceDir);

                if (hash != null && !TextUtils.isEmpty(hash.trim())) {
                    returnValue.add(hash);
                }
            }
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to obtain hashes", e);
        }


        return returnValue;
    }

    /**
     * Runs on the main thread once per batch. The received count goes up first, even for a null or
     * malformed reply, so the quick scan can finish when some batches fail. If a key is missing,
     * totals added before it stay in place.
     */
    private void processScanResults(JSONObject scanResponse) {
        if (!mScanCanceled) {
            synchronized (mResultsLock) {
                mBatchReceivedCount++;
                if (scanResponse != null) {
                    try {
                        mThreatCount += scanResponse.getInt("threats");
                        mDeepScanCount += scanResponse.getInt("deepscans");

                        JSONArray summary = scanResponse.getJSONArray("summary");
                        for (int i = 0; i < summary.length(); i++) {
                            JSONObject summaryItem = summary.getJSONObject(i);
                            String name = summaryItem.getString("name");
                            int count = summaryItem.getInt("package_count");

                            ThreatDetail threatDetail = mThreatDetailsByName.get(name);
                            // Merging example: one batch reports "X" with 2 apps and a later one
                            // "X" with 3, which gives a count of 5 and keeps the url from the
                            // first batch.
                            if (threatDetail == null) {
                                threatDetail = new ThreatDetail(count, summaryItem.getString("url"));
                                mThreatDetailsByName.put(name, threatDetail);
                            } else {
                                threatDetail.setCount(threatDetail.getCount() + count);
                            }
                        }

                        // The whole array is rebuilt from the map each time; HashMap gives no
                        // fixed order, so entries can come in any order.
                        JSONArray threatDetails = new JSONArray();
                        for (Map.Entry<String, ThreatDetail> entry : mThreatDetailsByName.entrySet()) {
                            JSONObject threatDetail = new JSONObject();
                            threatDetail.put("name", entry.getKey());
                            threatDetail.put("count", entry.getValue().getCount());
                            threatDetail.put("url", entry.getValue().getUrl());
                            threatDetails.put(threatDetail);
                        }

                        mThreatDetails = threatDetails.toString();

                    } catch (JSONException e) {
                        ValdeLinSDK.logD("Failed to process scan results", e);
                    }
                }

                // Uses >= because the total is counted before any batch is sent, so this holds
                // only once every expected reply has arrived.
                if (mBatchReceivedCount >= mBatchTotalCount) {
                    mQuickScanComplete = true;
                }
            }
        }
    }

    /**
     * The flag is set first so work already running sees it; cancel(true) interrupts the visual
     * pass's sleep. Requests already on the hash pool still finish, but processScanResults ignores
     * their replies once the flag is set.
     */
    void cancel() {
        ValdeLinSDK.logD("Canceling scan");
        mScanCanceled = true;
        if (mHashTask != null) {
            mHashTask.cancel(true);
        }

        if (mVisualScan != null) {
            mVisualScan.cancel(true);
        }
    }

    /**
     * When the user has opted out, records an "Opted Out" event and shows a dialog that can't be
     * cancelled, and onFinish runs only after OK is pressed; otherwise onFinish runs at once.
     */
    void optOutCheck(final Runnable onFinish) {
        if (mOptingOut) {
            JSONObject properties = getScanProperties();
            try {
                properties.put("Ad Type", mSettings.getString("adType"));
                if (mSettings.containsKey("adId")) {
                    properties.put("Ad Id", mSettings.getString("adId"));
                }

                properties.put("Source", mSettings.getString("source"));
                properties.put("Impression Id", mSettings.getString("impressionId"));
            } catch (JSONException e) {
                ValdeLinSDK.logE("Failed to configure properties for success event", e);
            }

            Analytics.track("Opted Out", properties);

            try {
                new AlertDialog.Builder(mActivity)
                        .setTitle("Opt-out")
                        .setMessage("You opted out of app threat notifications.\u00A0 You will not receive these messages in the future.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onFinish != null) {
                                    onFinish.run();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception e) {
                ValdeLinSDK.logE("Failed to show opt out dialog", e);
            }
        } else if (onFinish != null) {
            onFinish.run();
        }
    }

    /**
     * Stops loading and swaps in an empty page, then drops both references so the next getView()
     * builds a new WebView.
     */
    void stop() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.loadData("", "text/html", "utf-8");
            mWebView = null;
        }

        mView = null;
    }

    public String getCloseSource() {
        return mCloseSource;
    }

    public void setCloseSource(String closeSource) {
        mCloseSource = closeSource;
    }

    /**
     * Running totals for one threat name: the url is fixed at creation and the count grows as
     * batches report it.
     */
    private class ThreatDetail {
        private final String mUrl;
        private int mCount;

        private ThreatDetail(int count, String url) {
            mCount = count;
            mUrl = url;
        }

        private String getUrl() {
            return mUrl;
        }

        private int getCount() {
            return mCount;
        }

        private void setCount(int count) {
            mCount = count;
        }
    }

    /**
     * Methods the page script calls through the "device" object; they run on a WebView background
     * thread, not the main thread. Each catches its own exceptions and logs them, so a failure is
     * not passed back to the page.
     */
    class ScanJSInterface {
        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void scan(long scanTime) {
            ValdeLinSDK.logD(String.format("JSInterface: scan(%d)", scanTime));
            try {
                ScanAd.this.scan(scanTime);
            } catch (Exception e) {
                ValdeLinSDK.logE(String.format("Error on ad.scan(%d)", scanTime), e);
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void setOptingOut(boolean optingOut) {
            ValdeLinSDK.logD(String.format("JSInterface: setOptingOut(%s)", optingOut));
            try {
                ScanAd.this.setOptingOut(optingOut);
            } catch (Exception e) {
                ValdeLinSDK.logE(String.format("Error on ad.setOptingOut(%s)", optingOut), e);
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void htmlMessage(final String title, final String textMessage, final String buttonText) {
            ValdeLinSDK.logD(String.format("JSInterface: htmlMessage(%s, %s, %s)", title, textMessage, buttonText));
            try {
                new TapAlertDialog(mActivity, title, textMessage, buttonText).getDialog().show();
            } catch (Exception e) {
                ValdeLinSDK.logE("Failed to show html message", e);
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void track(final String label, final String value) {
            ValdeLinSDK.logD(String.format("JSInterface: track(%s, %s)", label, value));
            if (!TextUtils.isEmpty(label)) {
                try {
                    JSONObject properties = ScanAd.this.getScanProperties();
                    try {
                        if (!TextUtils.isEmpty(value)) properties.put("Data", value);
                        properties.put("Impression Id", mSettings.getString("impressionId"));
                    } catch (JSONException e) {
                        ValdeLinSDK.logE("Failed to configure properties for success event", e);
                    }

                    Analytics.track(label, properties);
                } catch (Exception e) {
                    ValdeLinSDK.logE(String.format("Error on ad.track(%s, %s)", label, value), e);
                }
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void close(final String label) {
            ValdeLinSDK.logD(String.format("JSInterface: close(%s)", label));
            try {
                ScanAd.this.setCloseSource(label);
                ScanAd.this.optOutCheck(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                    }
                });
            } catch (Exception e) {
                ValdeLinSDK.logE(String.format("Error on ad.close(%s)", label), e);
                try {
                    mActivity.finish();
                } catch (Exception e1) {
                    ValdeLinSDK.logE(String.format("Error on ad.close(%s) finishing activity", label), e1);
                }
            }
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public void install(String href, String label) {
            ValdeLinSDK.logD(String.format("JSInterface: install(%s, %s)", href, label));
            try {
                href = ValdeLinSDK.processUrl(href);
                href = ScanAd.this.processUrl(href);
                href = href.replaceAll("\\{source\\}", ValdeLinSDK.safeURLEncode(label));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);

                JSONObject properties = ScanAd.this.getScanProperties();
                try {
                    properties.put("Ad Type", mSettings.getString("adType"));
                    if (mSettings.containsKey("adId")) {
                        properties.put("Ad Id", mSettings.getString("adId"));
                    }
                    properties.put("Source", label);
                    properties.put("Impression Id", mSettings.getString("impressionId"));
                } catch (JSONException e) {
                    ValdeLinSDK.logE("Failed to configure properties for success event", e);
                }

                Analytics.track("Ad Success", properties);
            } catch (Exception e) {
                ValdeLinSDK.logE("Failed to launch install", e);
            }

            mActivity.finish();
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public boolean isScanCanceled() {
            ValdeLinSDK.logD(String.format("JSInterface: isScanCanceled() = %s", mScanCanceled));
            return mScanCanceled;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public boolean isScanComplete() {
            ValdeLinSDK.logD(String.format("JSInterface: isScanComplete() : QuickScanComplete = %s, VisualScanComplete = %s", mQuickScanComplete, mVisualScanComplete));
            // Both stages must be done: the quick scan counts the replies, and the visual pass
            // only paces the names shown.
            return mQuickScanComplete && mVisualScanComplete;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public int getScanCount() {
            ValdeLinSDK.logD(String.format("JSInterface: getScanCount() = %d", mScanCount));
            return mScanCount;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public int getThreatCount() {
            ValdeLinSDK.logD(String.format("JSInterface: getThreatCount() = %d", mThreatCount));
            return mThreatCount;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public int getDeepScanCount() {
            ValdeLinSDK.logD(String.format("JSInterface: getDeepScanCount() = %d", mDeepScanCount));
            return mDeepScanCount;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getProgressText() {
            ValdeLinSDK.logD(String.format("JSInterface: getProgressText() = %s", mProgressText));
            return mProgressText;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public int getProgressPercent() {
            ValdeLinSDK.logD(String.format("JSInterface: getProgressPercent() = %d", mProgressPercent));
            return mProgressPercent;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getApplicationName() {
            ValdeLinSDK.logD(String.format("JSInterface: getApplicationName() = %s", ValdeLinSDK.getApplicationName()));
            return ValdeLinSDK.getApplicationName();
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getDeviceName() {
            ValdeLinSDK.logD(String.format("JSInterface: getDeviceName() = %s", ValdeLinSDK.getDeviceName()));
            return ValdeLinSDK.getDeviceName();
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getThreatDetails() {
            ValdeLinSDK.logD(String.format("JSInterface: getThreatDetails() = %s", mThreatDetails));
            return mThreatDetails;
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getHeader() {
            // Page texts are read directly from the ad settings Bundle under the key in each
            // method's name.
            ValdeLinSDK.logD(String.format("JSInterface: getHeader() = %s", mSettings.getString("header")));
            return mSettings.getString("header");
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getSummaryHeader() {
            ValdeLinSDK.logD(String.format("JSInterface: getSummaryHeader() = %s", mSettings.getString("summaryHeader")));
            return mSettings.getString("summaryHeader");
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getSummaryLine1() {
            ValdeLinSDK.logD(String.format("JSInterface: getSummaryLine1() = %s", mSettings.getString("summaryLine1")));
            return mSettings.getString("summaryLine1");
        }

        @SuppressWarnings("UnusedDeclaration")
        @android.webkit.JavascriptInterface
        public String getSummaryLine2() {
            ValdeLinSDK.logD(String.format("JSInterface: getSummaryLine2() = %s", mSettings.getString("summaryLine2")));
            return mSettings.getString("summaryLine2");
        }
    }

    /**
     * Builds the threads for the hash pool, named "pool-N-thread-M", non-daemon and at minimum
     * priority, so that hashing and uploads come second to the UI thread. A stack size of 0 leaves
     * the stack at the default.
     */
    static class BackgroundThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        BackgroundThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.MIN_PRIORITY) {
                t.setPriority(Thread.MIN_PRIORITY);
            }

            return t;
        }
    }

    /**
     * Fills this ad's placeholders with URL-encoded scan totals and settings; {ad_id} is replaced
     * only when adId is set, and the text is left as it is otherwise.
     */
    private String processUrl(String s) {
        s = s.replaceAll("\\{threat_count\\}", ValdeLinSDK.safeURLEncode(Integer.toString(mThreatCount)));
        s = s.replaceAll("\\{deep_count\\}", ValdeLinSDK.safeURLEncode(Integer.toString(mDeepScanCount)));
        s = s.replaceAll("\\{impression_id\\}", ValdeLinSDK.safeURLEncode(mSettings.getString("impressionId")));
        s = s.replaceAll("\\{ad_type\\}", ValdeLinSDK.safeURLEncode(mSettings.getString("adType")));
        if (mSettings.containsKey("adId")) {
            s = s.replaceAll("\\{ad_id\\}", ValdeLinSDK.safeURLEncode(mSettings.getString("adId")));
        }

        return s;
    }
}

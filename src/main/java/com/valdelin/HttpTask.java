/*
 * A one-shot request on the AsyncTask background thread. The constructor fixes the URLs, the body
 * and GET or POST. doInBackground checks connectivity, tries the main URL and, only on an
 * IOException, tries the fallback. Its results go into three fields that onPostExecute reads on
 * the main thread to choose the listener call. The task is not reused, since AsyncTask allows only
 * one execute per instance.
 */
package com.valdelin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends a JSON object to a URL off the main thread, trying the fallback URL when the first can't
 * be reached, and answers the listener on the main thread: onSuccess for a 2xx answer,
 * onFailure(status, null) for any other status, and onFailure(0, exception) when no URL answered.
 */
class HttpTask extends AsyncTask<Void, Void, Void> {
    /**
     * 30,000 ms, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 1000 * 30;

    private final Context mContext;
    private final String mUrl;
    private final String mFallbackUrl;
    private final JSONObject mProperties;
    private final IHttpTaskListener mListener;
    private final HttpMode mMode;

    /**
     * These three are written on the background thread and read in onPostExecute; AsyncTask makes
     * the writes visible on the main thread.
     */
    private int mStatusCode;
    private String mResponse;
    private Exception mException;

    HttpTask(Context context, String url, String fallbackUrl, JSONObject properties, IHttpTaskListener listener, boolean post) {
        mContext = context;
        mUrl = url;
        mFallbackUrl = fallbackUrl;
        mProperties = properties == null ? new JSONObject() : properties;
        mListener = listener;
        mMode = post ? HttpMode.POST : HttpMode.GET;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The connectivity check runs only when TapSettings.canAccessNetworkState is true;
            // otherwise the request is simply attempted.
            if (TapSettings.canAccessNetworkState()) {
                NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    throw new IOException("No network connection");
                }
            }
            try {
                send(mUrl);
            } catch (IOException e) {
                if (TextUtils.isEmpty(mFallbackUrl)) {
                    throw e;
                }
                ValdeLinSDK.logD(String.format("Failed to reach %s, trying %s", mUrl, mFallbackUrl), e);
                // If the fallback also throws, its exception replaces the first one in mException.
                send(mFallbackUrl);
            }
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    private void send(String url) throws IOException {
        String body = mProperties.toString();
        if (mMode == HttpMode.GET) {
            url += (url.contains("?") ? "&" : "?") + "json=" + URLEncoder.encode(body, "UTF-8");
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The HttpMode constant names double as the HTTP method names.
            connection.setRequestMethod(mMode.name());
            if (mMode == HttpMode.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }

            mStatusCode = connection.getResponseCode();
            // The body is read only for 2xx answers, so mResponse stays null for any other status.
            if (mStatusCode >= 200 && mStatusCode < 300) {
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    // The loop stops when read returns -1 at end of stream.
                    while ((read = in.read(buffer)) > 0) {
                        bytes.write(buffer, 0, read);
                    }
                    mResponse = bytes.toString("UTF-8");
                }
            }
        } finally {
            // Disconnecting in finally releases the connection even when writing or reading
            // throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // An exception takes precedence over any status code already recorded, so onFailure gets 0
        // whenever something threw.
        if (mException != null) {
            mListener.onFailure(0, mException);
        } else if (mStatusCode >= 200 && mStatusCode < 300) {
            mListener.onSuccess(mStatusCode, mResponse);
        } else {
            mListener.onFailure(mStatusCode, null);
        }
    }
}

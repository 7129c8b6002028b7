/*
 * Builds, on first request, a dialog that shows license text loaded from a URL and lets the user
 * accept it, or leave it when TapSettings allows. getDialog creates the whole view tree once,
 * caches it in mDialog, and returns the same Dialog on later calls. Which controls appear, and
 * whether leaving also opts the user out, is read from TapSettings only while building. Each exit
 * path tells ValdeLinSDK the outcome and then calls the owning activity's done() so that the
 * activity finishes. The cancel and back paths also track an analytics event.
 */
package com.valdelin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the EULA dialog shown by ValdeLinActivity: a title at the top, a button bar pinned to
 * the bottom, and a WebView filling the space between them.
 */
public class EulaDialog {

    /**
     * The activity that owns the dialog; its done() is called after every user choice, so the
     * dialog's outcome also ends the activity.
     */
    private final ValdeLinActivity mActivity;
    /**
     * Screen density factor, read once and used by dpToPixel for all margins and padding.
     */
    private final float mDensity;
    /**
     * Null until the first getDialog call, then holds the cached dialog.
     */
    private Dialog mDialog;
    /**
     * Shared by the "Eula Canceled" and "Eula Back" events, so it is built once here rather than
     * in each listener.
     */
    private final JSONObject mEventProperties;

    public EulaDialog(final ValdeLinActivity activity) {
        mActivity = activity;
        mDensity = mActivity.getResources().getDisplayMetrics().density;

        mEventProperties = new JSONObject();
        // If the put fails, the error is logged and the events are still sent later, just without
        // the version.
        try {
            mEventProperties.put("Eula Version", TapSettings.getEulaVersion());
        } catch (JSONException ex) {
            ValdeLinSDK.logE("Failed to write properties event", ex);
        }
    }

    /**
     * The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, while 5 dp at density 1.5
     * gives 7.5 and becomes 7.
     */
    private int dpToPixel(final int dp) {
        return (int) (dp * mDensity);
    }

    Dialog getDialog() {
        // Settings are read only on this first pass, so later TapSettings changes do not alter a
        // dialog that is already built.
        if (mDialog == null) {
            mDialog = new Dialog(mActivity);
            // The no-title feature has to be requested before setContentView at the end of this
            // block, or the framework rejects it.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setOwnerActivity(mActivity);
            final RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final RelativeLayout view = new RelativeLayout(mActivity);
            view.setLayoutParams(viewParams);

            final TextView titleTextView = new TextView(mActivity);
            // The ids 1, 2 and 5 are what the WebView's BELOW and ABOVE rules refer to, so they
            // must stay distinct within this layout.
            titleTextView.setId(1);
            titleTextView.setText(TapSettings.getEulaHeaderText());
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0, dpToPixel(10), 0, dpToPixel(10));
            view.addView(titleTextView, titleParams);

            final LinearLayout buttonLayout = new LinearLayout(mActivity);
            buttonLayout.setId(2);
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            buttonLayout.setBackgroundColor(Color.parseColor("#C4C4C4"));
            buttonLayout.setPadding(0, dpToPixel(5), 0, 0);
            final RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the button bar to the bottom edge; the WebView is later placed above it.
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonLayoutParams.setMargins(0, 0, 0, 0);

            LinearLayout.LayoutParams buttonParams;
            // The cancel link is added only when allowed; without it the continue button is the
            // bar's only child and takes the full width.
            if (TapSettings.isEulaCanCancel()) {
                final TextView cancelButton = new TextView(mActivity);
                cancelButton.setFocusable(true);
                cancelButton.setClickable(true);
                cancelButton.setTextAppearance(mActivity, 16842821);
                cancelButton.setTextColor(mActivity.getResources().getColor(17170435));
                cancelButton.setGravity(Gravity.CENTER);

                // The underline spans the whole text, from 0 to its length, so the plain TextView
                // reads as a link.
                final SpannableString cancelButtonSpannable = new SpannableString(TapSettings.getEulaCancelText());
                cancelButtonSpannable.setSpan(new UnderlineSpan(), 0, cancelButtonSpannable.length(), 0);
                cancelButton.setText(cancelButtonSpannable);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Analytics.track("Eula Canceled", mEventProperties);
                        // In opt-out mode, cancelling first marks the EULA complete and then opts
                        // out; otherwise only the cancel is recorded.
                        if (TapSettings.isEulaCancelOptsOut()) {
                            TapSettings.setEulaComplete(mActivity, true);
                            ValdeLinSDK.setOptOut(mActivity, true, false);
                        }
                        // The SDK is told about the cancel before done() finishes the activity.
                        ValdeLinSDK.internalCancelEula();
                        mActivity.done();
                    }
                });

                // Each child has weight 1 with MATCH_PARENT width, so when both cancel and
                // continue are present they split the bar's width equally.
                buttonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                buttonLayout.addView(cancelButton, buttonParams);
            }

            final Button continueButton = new Button(mActivity);
            continueButton.setBackgroundResource(android.R.drawable.btn_default);
            continueButton.setFocusable(true);
            continueButton.setClickable(true);
            continueButton.setTextAppearance(mActivity, 16842821);
            continueButton.setTextColor(mActivity.getResources().getColor(17170435));
            continueButton.setGravity(Gravity.CENTER);
            continueButton.setText(TapSettings.getEulaContinueText());
            continueButton.setFocusableInTouchMode(true);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Accepting records acceptance in the SDK and finishes; unlike cancel, no
                    // analytics event is tracked here.
                    ValdeLinSDK.internalAcceptEula(mActivity);
                    mActivity.done();
                }
            });

            buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f);
            buttonLayout.addView(continueButton, buttonParams);
            view.addView(buttonLayout, buttonLayoutParams);

            final WebView webView = new WebView(mActivity);
            webView.setId(5);
            webView.setFocusableInTouchMode(false);

            // JavaScript is enabled for the page loaded from the EULA URL.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(TapSettings.getEulaUrl());

            final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The WebView asks for MATCH_PARENT height, but these two rules bound it to the space
            // between the title and the button bar.
            webViewParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
            webViewParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());
            view.addView(webView, webViewParams);

            // Back is allowed only when the setting permits. Its handler mirrors the cancel
            // button, but in opt-out mode it does not mark the EULA complete.
            if (TapSettings.isEulaCanBack()) {
                mDialog.setCancelable(true);
                mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Analytics.track("Eula Back", mEventProperties);
                        if (TapSettings.isEulaBackOptsOut()) {
                            ValdeLinSDK.setOptOut(mActivity, true, false);
                        }
                        ValdeLinSDK.internalCancelEula();
                        mActivity.done();
                    }
                });
            } else {
                // With cancelable false, back presses and outside touches leave the dialog open,
                // so only the buttons can close it.
                mDialog.setCancelable(false);
            }

            mDialog.setContentView(view);
            // Runs after setContentView, making the window full width and as tall as its content.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return mDialog;
    }
}

/*
 * Shows a plain message dialog with a title, an HTML body rendered in a WebView, and a single
 * button that closes it. The three strings are fixed at construction. getDialog builds the view
 * once, caches it, and returns the same instance after that. Both the button and the back key only
 * dismiss the dialog; nothing is reported and no owner callback runs.
 */
package com.valdelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TapAlertDialog {

    private final float mDensity;
    private final Activity mActivity;
    private Dialog mDialog;
    /**
     * The title, body and button texts are stored as given and read only when getDialog first
     * builds the view.
     */
    private final String mTitleText;
    private final String mBodyHtml;
    private final String mButtonText;

    public TapAlertDialog(final Activity activity,
                          final String titleText,
                          final String bodyHtml,
                          final String buttonText) {
        mActivity = activity;
        mDensity = mActivity.getResources().getDisplayMetrics().density;
        mTitleText = titleText;
        mBodyHtml = bodyHtml;
        mButtonText = buttonText;
    }

    /**
     * The cast truncates: 50 dp at density 2.75 gives 137.5 px, which becomes 137.
     */
    private int dpToPixel(final int dp) {
        return (int) (dp * mDensity);
    }

    Dialog getDialog() {
        // Lazy build: only the first call creates views; later calls return the cached dialog
        // unchanged.
        if (mDialog == null) {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            mDialog.setOwnerActivity(mActivity);
            final RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final RelativeLayout view = new RelativeLayout(mActivity);
            view.setLayoutParams(viewParams);

            final TextView titleTextView = new TextView(mActivity);
            // The ids 1, 2 and 3 are referenced by the WebView's BELOW and ABOVE rules and must
            // differ from one another.
            titleTextView.setId(1);
            titleTextView.setText(mTitleText);
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(0, dpToPixel(10), 0, dpToPixel(10));
            view.addView(titleTextView, titleParams);

            final Button button = new Button(mActivity);
            button.setId(2);
            button.setBackgroundResource(android.R.drawable.btn_default);
            button.setFocusable(true);
            button.setClickable(true);
            button.setTextAppearance(mActivity, 16842821);
            button.setTextColor(mActivity.getResources().getColor(17170435));
            button.setGravity(Gravity.CENTER);
            button.setText(mButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    // Only dismisses the dialog; the owning activity gets no callback from here.
                    mDialog.dismiss();
                }
            });
            final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The 50 dp side margins inset the full-width button from both edges, and the 10 dp
            // top and bottom margins separate it from the WebView and the bottom edge.
            buttonParams.setMargins(dpToPixel(50), dpToPixel(10), dpToPixel(50), dpToPixel(10));
            view.addView(button, buttonParams);

            final WebView webView = new WebView(mActivity);
            webView.setId(3);
            webView.setFocusableInTouchMode(false);

            // The body is passed as data with a base URL call, which reads it as it is (not
            // URL-encoded), so it is rendered directly as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, mBodyHtml, "text/html", "utf-8", null);

            final RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Bounded between the title and the button, so the body scrolls inside that space
            // instead of covering them.
            webViewParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
            webViewParams.addRule(RelativeLayout.ABOVE, button.getId());
            view.addView(webView, webViewParams);

            // Back is always allowed here, and cancelling leads to the same dismiss as the button.
            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    mDialog.dismiss();
                }
            });

            mDialog.setContentView(view);
            // Must follow setContentView: the window is made full width and wraps the content's
            // height.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return mDialog;
    }
}

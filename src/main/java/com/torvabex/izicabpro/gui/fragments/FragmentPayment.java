/*
 * Hosts a JavaScript-enabled WebView for paying a reservation and loads the page passed under the
 * "url" argument. A WebViewClient watches each navigation. When the URL contains the success or
 * failure marker from Constants, runLater is called with a delay argument of 1000 to return to the
 * main screen and show a paid or failed message.
 */
package com.torvabex.izicabpro.gui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvabex.izicabpro.Constants;
import com.torvabex.izicabpro.IzicabActivity;
import com.torvabex.izicabpro.R;

public class FragmentPayment extends Fragment {

    private static final String TAG = FragmentPayment.class.toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payment, container, false);
        // Get WebView and enable JavaScript
        WebView webView = (WebView)rootView.findViewById(R.id.payment_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Retrieve web page
        Bundle args = getArguments();
        // Without a "url" argument no page is loaded.
        if (args.containsKey("url")) {
            String url = args.getString("url");
            // Load page
            webView.loadUrl(url);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
                final IzicabActivity activity = (IzicabActivity)getActivity();

                // Markers are matched as substrings anywhere in the URL; success is tested first,
                // so a URL holding both counts as paid.
                if (urlStr.contains(Constants.PAYMENT_SUCCESS_SUBSTRING)) {
                    // Show main
                    activity.runLater(new Runnable() {
                        @Override
                        public void run() {
                            activity.getScreenHandler().showMain();

                            // Show paid message
                            activity.message(activity.getString(R.string.reservation_payed_title), activity.getString(R.string.reservation_payed_text));
                        }
                    }, 1000);
                } else if (urlStr.contains(Constants.PAYMENT_FAIL_SUBSTRING)) {
                    // Show main
                    activity.runLater(new Runnable() {
                        @Override
                        public void run() {
                            activity.getScreenHandler().showMain();

                            // Show unpaid message
                            activity.message(activity.getString(R.string.reservation_failed_title), activity.getString(R.string.reservation_failed_text));
                        }
                    }, 1000);
                }

                // Returning false lets the WebView load the URL itself, so the result page still
                // appears until the delayed switch.
                return false;
            }

        });

        return rootView;
    }

}

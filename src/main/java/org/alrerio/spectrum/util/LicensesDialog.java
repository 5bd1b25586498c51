/*
 * Builds, without showing, an alert dialog whose body is a WebView loading the open-source
 * licenses page bundled in the app's assets; the caller must call show().
 */
package org.alrerio.spectrum.util;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import org.alrerio.spectrum.R;

public final class LicensesDialog {
    public static AlertDialog createLicensesDialog(Context context) {
        WebView webView = new WebView(context);
        webView.loadUrl("file:///android_asset/open_source_licenses.html");
        return new AlertDialog.Builder(context)
                .setTitle(R.string.pref_openSourceLicenses_title)
                .setView(webView)
                .create();
    }
}

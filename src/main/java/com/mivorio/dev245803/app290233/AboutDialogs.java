/*
 * Builds the app's About dialog from a layout inflated in a themed context. createAboutDialog
 * looks up each child view by id and skips any the layout lacks. It fills the version line from
 * getAppVersionName and lets the developer and blurb text show HTML with tappable links. Taps on
 * the logo and banner views go to one shared click listener, and the separator and analytics
 * notice are hidden. The result is an AlertDialog titled "About " plus the app name, with the
 * launcher icon and an OK button that only closes it.
 */
package com.mivorio.dev245803.app290233;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    AboutDialogs() {
    }

    /**
     * Inflation and the builder use the themed context so the views and dialog take the
     * AboutDialog style, while plain cx supplies strings and the click listener.
     */
    static AlertDialog createAboutDialog(Context cx) {
        String appName = cx.getString(R.string.app_name);
        String aboutWindowTitle = String.format("About %s", appName);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(cx, R.style.AboutDialog);
        View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView versionView = (TextView) aboutView.findViewById(R.id.app_version);
        if (versionView != null) {
            // The version is put into the resource format first and the result is then parsed as
            // HTML, so the format string may carry markup.
            versionView.setText(Html.fromHtml(cx.getString(R.string.about_dialog_app_version, getAppVersionName(cx))));
        }
        View.OnClickListener linkClickListener = new MivorioLinkClickListener(cx);
        TextView developerView = (TextView) aboutView.findViewById(R.id.app_developer);
        if (developerView != null) {
            developerView.setMovementMethod(LinkMovementMethod.getInstance());
            developerView.setText(Html.fromHtml(cx.getString(R.string.about_dialog_developed_by_as_link)));
            developerView.setVisibility(View.VISIBLE);
        }
        View separatorView = aboutView.findViewById(R.id.about_separator);
        if (separatorView != null) {
            // GONE, so the separator takes no space.
            separatorView.setVisibility(View.GONE);
        }
        TextView blurbView = (TextView) aboutView.findViewById(R.id.about_mivorio);
        if (blurbView != null) {
            blurbView.setMovementMethod(LinkMovementMethod.getInstance());
            blurbView.setText(Html.fromHtml(cx.getString(R.string.about_dialog_mivorio_blurb)));
        }
        View logoView = aboutView.findViewById(R.id.mivorio_logo);
        if (logoView != null) {
            logoView.setOnClickListener(linkClickListener);
        }
        View bannerView = aboutView.findViewById(R.id.mivorio_banner);
        if (bannerView != null) {
            bannerView.setOnClickListener(linkClickListener);
        }
        View policyNoticeView = aboutView.findViewById(R.id.analytics_notice);
        if (policyNoticeView != null) {
            policyNoticeView.setVisibility(View.GONE);
        }
        return new AlertDialog.Builder(themedContext).setTitle(aboutWindowTitle).setView(aboutView).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    /**
     * Reads versionName for this package. A NameNotFoundException gives an empty string, so the
     * version line still renders.
     */
    private static String getAppVersionName(Context cx) {
        try {
            return cx.getPackageManager().getPackageInfo(cx.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

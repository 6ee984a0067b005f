/*
 * One page of the content pager. newInstance packs the title, link, content, date label and
 * display mode into the fragment's arguments, and onCreateView reads them back to fill the header
 * views and load the web view. In OPEN_LINK_IN_APP mode the entry's link is loaded as a page.
 * Every other mode renders the content HTML with the link as its base. The progress view that
 * showProgress and hideProgress toggle exists only once onCreateView has run.
 */
package com.mivorio.dev245803.app290233;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One entry of the content pager: its title, age and content (or its link) in an
 * ExtendedWebView, with a progress view while a page loads.
 */
public class RSSContentFragment extends Fragment {
    /**
     * True while the web view loads a page; RssWebViewClient keeps it.
     */
    boolean loading = false;
    private View progressView;

    /**
     * The values go into arguments rather than fields, so a fragment that the framework recreates
     * still has them.
     */
    static Fragment newInstance(String title, String link, String content, String dateLabel, LinkAction option) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", dateLabel);
        args.putSerializable("option", option);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        String title = args.getString("title");
        ((TextView) view.findViewById(R.id.content_title)).setText(title != null ? Html.fromHtml(title) : "");
        ((TextView) view.findViewById(R.id.content_date)).setText(args.getString("date"));
        progressView = view.findViewById(R.id.content_progress);
        ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.content_web_view);
        webView.setWebViewClient(new RssWebViewClient(this, (byte) 0));
        String link = args.getString("link");
        // Only OPEN_LINK_IN_APP loads the link. Any other option, including a missing one, renders
        // the content.
        if (args.getSerializable("option") == LinkAction.OPEN_LINK_IN_APP) {
            webView.loadUrl(link);
        } else {
            // Relative links and images in the content resolve against the entry's link.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    /**
     * Calls made before onCreateView find no view and are ignored. The same holds for
     * hideProgress.
     */
    void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}

package com.mivorio.dev245803.app290233;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RssWebViewClient extends WebViewClient
{
	public final void onPageFinished(WebView view, String url)
	{
		// Clears the flag before hiding progress, so the fragment's state matches the indicator.
		fragment.loading = false;
		fragment.hideProgress();
	}

	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// Marks the fragment as loading and shows its progress indicator.
		fragment.loading = true;
		fragment.showProgress();
	}

	public final boolean shouldOverrideUrlLoading(WebView webview, String urlString)
	{
		if(urlString.startsWith("tel:"))
			try
			{
				// `DIAL` opens the dialer with the number filled in and does not place the call.
				Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(urlString));
				fragment.startActivity(intent);
			}
			catch(Exception exception)
			{
				// If no activity can take the intent, the URL is loaded in the `WebView` instead.
				webview.loadUrl(urlString);
			}
			else
		if(urlString.startsWith("mailto:") || urlString.startsWith("geo:") || urlString.startsWith("market://"))
			try
			{
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
				fragment.startActivity(intent);
			}
			catch(Exception exception)
			{
				webview.loadUrl(urlString);
			}
			else
		{
            boolean tappedLink;
            // Uses the last hit test to tell a user's tap on a link from navigation the page
            // started itself.
            android.webkit.WebView.HitTestResult hittestresult = webview.getHitTestResult();
            // a hit test result means the user tapped a link, otherwise the page redirected itself
            if(hittestresult != null && hittestresult.getType() != WebView.HitTestResult.UNKNOWN_TYPE)
                tappedLink = true;
            else
                tappedLink = false;
            if(tappedLink)
            {
                try
                {
                    // Asset URLs stay in the `WebView`; other tapped links go to
                    // `ExternalLinkOpener`, with loading in place if no activity handles them.
                    if(!URLUtil.isAssetUrl(urlString))
                        try
                        {
                            ExternalLinkOpener.open(webview.getContext(), urlString);
                        }
                        catch(ActivityNotFoundException activitynotfoundexception)
                        {
                            webview.loadUrl(urlString);
                        }
                    else
                        webview.loadUrl(urlString);
                }
                catch(Exception exception)
                {
                    webview.loadUrl(urlString);
                }
            } else
            {
                // Navigation without a tap, such as a redirect, stays inside the `WebView`.
                webview.loadUrl(urlString);
            }
        }
		// Always returns true, so every URL that stays inside is loaded by the explicit `loadUrl`
		// calls above.
		return true;
	}

    /**
     * Its `loading` flag, progress methods and `startActivity` are what this client uses.
     */
    final RSSContentFragment fragment;
    
    private RssWebViewClient(RSSContentFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The byte value is ignored; this package-visible constructor lets other classes create the
     * client, since the one-argument constructor is private.
     */
    RssWebViewClient(RSSContentFragment fragment, byte marker)
    {
        this(fragment);
    }

}

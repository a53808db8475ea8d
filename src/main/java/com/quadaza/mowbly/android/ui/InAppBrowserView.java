/*
 * Configures a WebView for the in-app browser. init, called by each constructor, installs clients
 * that keep a supplied progress bar in step with page loads and report each navigation start to
 * the owning fragment. It enables JavaScript, DOM storage and pinch zoom with the shell's user
 * agent, and it hands downloads to the app's download utilities. The fragment must call
 * setEventHandler and setPregressBar before the first page callback, since the clients dereference
 * both. clearCookies wipes the shared cookie store with the API suited to the running Android
 * version.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quadaza.mowbly.android.Mowbly;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class InAppBrowserView extends WebView {

	private InAppBrowserFragment eventHandler = null;
	private ProgressBar pb;

	public void setPregressBar(ProgressBar pBar) {
		this.pb = pBar;
	}
	private class InAppBrowserViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Lets the fragment check the URL against its patterns before the bar is reset for the
        	// new load.
        	eventHandler.onPageStarted(view, url, false);
			pb.setVisibility(ProgressBar.VISIBLE);
            // Progress starts at 1 so the bar shows the load as begun; onProgressChanged then
            // raises it, and onPageFinished hides it.
            pb.setProgress(1);
            super.onPageStarted(view, url, favicon);
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			pb.setVisibility(ProgressBar.VISIBLE);
			pb.setProgress(1);;
			// Returns the default, so the web view keeps loading URLs itself.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
        public void onPageFinished(WebView view, String url) {
            pb.setVisibility(ProgressBar.GONE);
            super.onPageFinished(view, url);
        }
    }

	@SuppressLint("NewApi")
	public InAppBrowserView(Context context) {
		super(context);
		init();
	}

	@SuppressLint("NewApi")
	public InAppBrowserView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	@SuppressLint("NewApi")
	public InAppBrowserView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init();
	}

	public void init() {
		setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // progress runs from 0 to 100, matching the bar's default maximum.
                pb.setProgress(progress);
            }
        });
		setWebViewClient(new InAppBrowserViewClient());

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(true);

		setupHardwareAcceleration();

		getSettings().setJavaScriptEnabled(true);
		getSettings().setNeedInitialFocus(true);
		// Uses the same user agent string as the shell's page activity.
		getSettings().setUserAgentString(PageActivity.userAgent);
		getSettings().setDomStorageEnabled(true);

		getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

		requestFocus(View.FOCUS_DOWN);
		// Taking focus on touch down and up lets fields inside the page receive keyboard input.
		// Returning false leaves the touch to the web view.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type.
                Mowbly.getDownloadUtils().onStartDownload(url, URLUtil.guessFileName(url, contentDisposition, mimetype), mimetype);
             }});
		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lParams);
    }



	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupHardwareAcceleration() {
		// On API 11 and newer, hardware-accelerated views get no extra layer and the rest get a
		// software layer; older versions are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	if (isHardwareAccelerated())
        		setLayerType(View.LAYER_TYPE_NONE, null);
        	else
        		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
	}

	public void setEventHandler(InAppBrowserFragment _eventHandler) {
		eventHandler = _eventHandler;
	}

	public InAppBrowserFragment getEventHandler() {
		return eventHandler;
	}

	public void clearCookies() {
		CookieManager cm = CookieManager.getInstance();
		// API 22 and newer remove cookies asynchronously, then flush. Older versions wrap the
		// removal, including session cookies, in a CookieSyncManager sync.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
		    cm.removeAllCookies(null);
		    cm.flush();
		} else {
		    CookieSyncManager csm = CookieSyncManager.createInstance(getContext());
		    csm.startSync();
		    cm.removeAllCookie();
		    cm.removeSessionCookie();
		    csm.stopSync();
		    csm.sync();
		}
	}
}

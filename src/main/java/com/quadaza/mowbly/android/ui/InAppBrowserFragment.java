/*
 * Hosts an in-app browser page inside a PageActivity. It places an InAppBrowserView under a
 * horizontal progress bar, loads the page URL and registers itself as the view's event handler.
 * Each navigation start reaches onPageStarted, which compares the URL case-insensitively against
 * the page's patterns. On a match, or when the back key forces a return home, it sends the matched
 * pattern, the URL and the browsing history to the parent page fragment under the page's callback
 * id, then posts activity.goBack() after the page's delay. On start the fragment also saves itself
 * into the activity's fragment bundle under the page name.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

/**
 * A fragment showing an in-app browser page.
 */
@SuppressLint("DefaultLocale")
public class InAppBrowserFragment extends Fragment  {
    protected PageActivity activity;
    protected InAppPage page;
    protected LinearLayout top; 
	protected InAppBrowserView browserView;
	public ProgressBar pb;

	public InAppPage getPage() {
        return page;
    }

    public void setPage(InAppPage page) {
        this.page = page;
    }

    public PageActivity getPageActivity() {
        return activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a PageActivity; the layout, fragment manager
        // and goBack calls all use it.
        this.activity = (PageActivity) activity;
    }

    /**
     * Called when page fragment is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The InAppPage must arrive as the "page" parcelable argument before onCreateView reads
        // its flags and URL.
        page = getArguments().getParcelable("page");
    }

    
    /**
     * Creates the browser view together with its progress bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        browserView = new InAppBrowserView(getActivity());
        browserView.setEventHandler(this);
        // Cache and cookie clearing happen before the first load, so the page starts with the
        // state its flags ask for.
        if(page.isClearCache()) {
        	browserView.clearCache(true);
        }
        if(page.isClearCookies()) {
        	browserView.clearCookies();
        }
        // Detaches the view from any parent so it can be added to the layout below.
        ViewGroup parent = (ViewGroup)browserView.getParent();
        if (parent != null)
          parent.removeView(browserView);
        
		browserView.loadUrl(page.getUrl());
		LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        pb = new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(params);

		params.topMargin = -7; // adjust this bit to align progress bar to place.
		browserView.setLayoutParams(params);
		layout.addView(pb);
		layout.addView(browserView);
		// The view shows, advances and hides this bar as pages load.
		browserView.setPregressBar(pb);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
    }

    
    /**
     * Called when view of the page fragment starts to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentManager manager = activity.getSupportFragmentManager();
        if(manager != null && browserView != null) {
            // Saves this fragment into the activity's bundle under the page name, skipped until
            // the browser view exists.
            manager.putFragment(activity.fragmentsBundle, page.getName(), this);
        }
    }
    
    /**
     * Called when page fragment becomes interactive.
     */
    @Override
    public void onResume() {
    	// The listener is reinstalled on each resume. Back presses that reach this view are
    	// consumed rather than passed to the web view's history.
    	getView().setOnKeyListener( new View.OnKeyListener() {
    	    @Override
    	    public boolean onKey( View v, int keyCode, KeyEvent event )
    	    {
    	        if( keyCode == KeyEvent.KEYCODE_BACK )
    	        {
    	        	// One press sends a down and an up event; only the up goes home.
    	        	if (event.getAction() == KeyEvent.ACTION_UP) {
    	        		// Back is treated as a forced return home: onPageStarted takes the first
    	        		// string pattern and sends an empty history.
    	        		onPageStarted(browserView, page.getUrl(), true);
    	        	}
    	            return true;
    	        }
    	        return false;
    	    }
    	} );
        super.onResume();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when view of the page fragment starts no longer to exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the web view; a new one is built if the view is created again.
        browserView.destroy();
    }
    
	//Page callbacks for app shell.
    
    public boolean onPageStarted(WebView view, String url, boolean forceToHome) {
    	String pattern = null;
    	int blockTime = page.getDelay();
    	JsonArray validPatterns = page.getPatterns();
    	// Patterns are tried in order, and the first one contained in the URL, ignoring case,
    	// wins. With forceToHome, the first string pattern is taken whatever the URL. Example:
    	// pattern "/done" matches a URL ending in /Done?x=1.
    	for(int i = 0 ; i < validPatterns.size(); i ++) {
    		try {
    			String patt = validPatterns.get(i).getAsString();	
    			if (forceToHome || url.toLowerCase().contains(patt.toLowerCase())) {
    				pattern = patt;
    				break;
    			}
    		// a pattern that is not a string ends the search
    		}catch(JsonParseException jpe) {
    			break;
    		} catch(UnsupportedOperationException uoe) {
    			break;
    		}
    	}
    	// With forceToHome the callback fires even when no pattern was found, carrying a null
    	// pattern.
    	if (pattern != null || forceToHome) {
	    	PageFragment target = activity.getFragmentByName(page.getParent());
	    	Response gateWayResponse = new Response();
			gateWayResponse.setCode(1);
			JsonArray urls = new JsonArray();
			// History is a snapshot of the web view's back-forward list, oldest first. It is sent
			// only for a pattern match during normal navigation.
			WebBackForwardList  mWebBackForwardList = view.copyBackForwardList();
			for (int i = 0; i < mWebBackForwardList.getSize(); i++)
			{
			    WebHistoryItem item = mWebBackForwardList.getItemAtIndex(i);
			    String baseUrl = item.getUrl();
			    urls.add(new JsonPrimitive(baseUrl));
	
			}
			JsonObject result = new JsonObject();
			result.addProperty("pattern", pattern);
			result.addProperty("url", url);
			if (forceToHome) {
				result.add("history", new JsonArray());
			} else {
				result.add("history", urls);
			}
			gateWayResponse.setResult(result);
	    	
	    	// goBack runs blockTime milliseconds later, while the callback below is delivered at
	    	// once, so the parent gets the result before the browser page is left.
	    	new Handler().postDelayed(new Runnable() {
	            public void run() {
	        		activity.goBack();
	            }
	        }, blockTime);
	    	target.onCallbackReceive(page.getCallbackId(), activity.getBinder().getResponseString(gateWayResponse), false);
    	}
    	// Always returns false; the view's client does not use the value.
    	return false;
	}
    
}

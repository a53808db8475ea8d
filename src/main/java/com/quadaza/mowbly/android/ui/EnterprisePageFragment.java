/*
 * Extends the page fragment with account and space awareness. onCreate reads the page from its
 * arguments. Unless the page URL starts with a system-level pack prefix, it builds a final URL
 * prefixed with the active user name and the page's space, and it looks up the pack id from
 * preferences. getPack resolves that id against the anonymous pack list when no account is active,
 * or by id and space otherwise. The page context gains space, pack name, global, page and app
 * preferences, and account credentials. onCreateView reports pack usage, and onPageLoad or
 * onPageReopen, whichever comes first, fires a one-time in-view JavaScript event.
 */
package com.quadaza.mowbly.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.pack.PackMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * A pack fragment representing the screen of a pack.
 */
public class EnterprisePageFragment extends PageFragment {

	/**
	 * Stays at the anonymous id for system pages, which makes getPack return null for them.
	 */
	private long packId = EnterpriseMowbly.AnonymousId;
	/**
	 * Makes the in-view JavaScript event fire only once per fragment instance, whether the page
	 * was first loaded or reopened.
	 */
	private boolean bPageInViewEventFired = false;
	
	/**
	 * Fetches the pack containing this page.	 
	 */
	public Pack getPack() {
		// Null for system pages, where packId stays anonymous, or before onCreate has set the
		// page.
		if(packId != EnterpriseMowbly.AnonymousId && page != null) {
			PackManager packManager = EnterpriseMowbly.getPackManager();
			if(packManager != null) {
				// A probe carrying only the id; indexOf matches it through Pack's equals. If no
				// anonymous pack matches, this bare probe is returned rather than null.
				Pack pack = new Pack();
				pack.setPackId(packId);
				if(EnterpriseMowbly.getUserAccountManager().getActiveAccount() == null) {
					ArrayList<Pack> anonymousPacks = packManager.getAnonymousPacks();
					int index = anonymousPacks.indexOf(pack);
					return index != -1 ? anonymousPacks.get(index) : pack;
				}
				// With an active account the lookup uses both the id and the page's space.
				PackMap packs = packManager.getPacks();
				if(packs != null) {
					return packs.get(packId, ((EnterprisePage)page).getSpace());
				}
			}			
		}
		return null;
	}
	
	@Override
	protected JsonObject getPreferences() {
		UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		return ((EnterprisePreferenceService)preferenceService).getAccountPagePreferences(userAccount, this);
	}
	
	@Override
    public JsonObject getPageContext() {
		EnterprisePage page = (EnterprisePage)this.page;
		EnterprisePreferenceService preferenceService = (EnterprisePreferenceService)this.preferenceService;
        
		// Adds to the context built by the superclass; the casts above assume this fragment always
		// holds an EnterprisePage and an EnterprisePreferenceService.
		JsonObject pageContext = super.getPageContext();
        UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
        
        pageContext.addProperty("space", page.getSpace());
        pageContext.addProperty("parentSpace", page.getParentSpace());
        pageContext.addProperty("packName", page.getPackName());       
        pageContext.add("preferences", preferenceService.getAccountGlobalPreferences(userAccount, this, false));  
        pageContext.add("packPreferences", preferenceService.getAccountPagePreferences(userAccount, this));
        pageContext.add("appPreferences", preferenceService.getAppPreferences(this));
        
        pageContext.addProperty("isOpenedFromNotification", preferenceService.isOpenedFromNotification());
        
        // Without an active account both credentials go out as empty strings, and no userAccount
        // property is added.
        String userName = "";
        String password = "";
    	if(userAccount != null) {
    		userName = userAccount.getUsername();
    		password = userAccount.getPassword();
    		
    		String userAccountString = EnterpriseMowbly.getGson().toJson(userAccount);
    		JsonParser parser = new JsonParser();
    		JsonObject userAccountObject = parser.parse(userAccountString).getAsJsonObject();
    		
    		// Stored as a JSON string rather than a nested object, so page scripts must parse it.
    		pageContext.addProperty("userAccount", userAccountString);
    	}
    	
    	pageContext.addProperty("password", password);
    	pageContext.addProperty("userName", userName);
         
        return pageContext;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The page must come as the "page" parcelable argument; without it the next line throws.
		page = (Page) getArguments().getParcelable("page");
		String url = page.getUrl();
		if(!isSystemPage(url)) {
			UserAccount activeUserAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			String activeUserName = activeUserAccount != null ? activeUserAccount.getUsername() : EnterpriseMowbly.AnonymousName;
			// Example: user u1, space s1 and URL /crm/index.html give /u1/s1/crm/index.html. With
			// no active account, the anonymous name takes the user slot.
			finalUrl = "/" + activeUserName + "/" + ((EnterprisePage)page).getSpace() + url;
			packId = ((EnterprisePreferenceService)preferenceService).getAccountPagePackId(activeUserName, (EnterprisePage)page);
		} else {			
			finalUrl = url;
		}
		((EnterprisePage)page).setPackId(packId);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// The superclass builds pageView; its return value is ignored and pageView is returned
		// below.
		super.onCreateView(inflater, container, savedInstanceState);

		Pack pack = getPack();		
		boolean isFirstPage = false;		
		if(pack != null) {
			// The page counts as first when its URL equals /packName/homeUrl; for example, pack
			// crm with home index.html matches /crm/index.html. Without a resolved pack, the page
			// is treated as first.
			String firstPageUrl = "/" + pack.getName() + "/" + pack.getHomeUrl();
			isFirstPage = page.getUrl().equals(firstPageUrl);			
		} else {
			Pack systemPack = EnterpriseMowbly.getSystemPack();
			isFirstPage = true;
		}
		
		UserAccount activeUserAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage enterprisePage = (EnterprisePage)page;
		
		EnterpriseMowbly.getAnalyticsTracker().trackPackUsage(activeUserAccount, enterprisePage, 
				(EnterprisePage)enterprisePage.getParentPage(), isFirstPage);
		
		return pageView;
	}
	
	public void onPushNotificationReceived(InboxMessage message, boolean bCold) {
		String messageAsJson = EnterpriseMowbly.getGson().toJson(message);		
		// The message is inlined as a JSON literal in the call, so the script receives an object,
		// not a string.
		pageView.loadJavascript("__mowbly__.Shell.PushNotificationManager.onNotificationReceived(" + messageAsJson + ");");		
	}
	
	/**
	 * Prefix match: any URL that begins with one of the application's system-level pack strings
	 * counts as a system page.
	 */
	public boolean isSystemPage(String pageUrl) {		
		// Relies on activity being set already and on the application context being an
		// EnterpriseMowbly.
		EnterpriseMowbly application = (EnterpriseMowbly)this.activity.getApplicationContext();
		ArrayList<String> systemLevelPack = application.getSystemLevelPacks();		
		for(int i = 0; i < systemLevelPack.size(); i++) {
			if(pageUrl.startsWith(systemLevelPack.get(i))) {
				return true;
			}	
		}	
		return false;
	}
	
	@Override
	public void onPageLoad() {
		super.onPageLoad();
		// Either the load or the reopen callback may arrive first; the flag limits the event to
		// that first one.
		if(!bPageInViewEventFired) {
			bPageInViewEventFired = true;
			pageView.loadJavascript("__mowbly__._onPageInView();");
		}
	}
	
	@Override
	public void onPageReopen(boolean bCold) {
		super.onPageReopen(bCold);
		if(!bPageInViewEventFired) {
			bPageInViewEventFired = true;
			pageView.loadJavascript("__mowbly__._onPageInView();");
		}
	}
	
}

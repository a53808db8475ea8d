/*
 * Manages an account's app packs on the device. It gets the list of available packs and downloads
 * pack archives through the API service, unzips them into the account's pack directory through the
 * file service, and records pack lists and pages in the preference service. Download must come
 * before install, because install extracts the archive file that download writes and then deletes
 * it. The services are set through setters after construction and are used without null checks.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.util.MowblySSLCertificateException;
import com.quadaza.mowbly.android.util.ZipUtils;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.AbstractPackManager;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class EnterprisePackManager extends AbstractPackManager {
	
	protected static final String TAG = "PackManager";
	protected static final Logger logger = Logger.getLogger();

	protected EnterpriseFileService fileService;
	protected EnterprisePreferenceService preferenceService;
	protected ApiService apiService;
	protected Context context;
	
	/**
	 * Cached lazily by getAnonymousPacks; persistAnonymousPacks writes this field as it stands,
	 * which is null if nothing has loaded it yet.
	 */
	private ArrayList<Pack> anonymousPacks;
	
	public EnterprisePackManager(Context context) {
		this.context = context;
	}
	
	public void setFileService(EnterpriseFileService fileService) {
		this.fileService = fileService;
	}
	
	public void setPreferenceService(EnterprisePreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}
	
	public void setApiService(ApiService apiService) {
		this.apiService = apiService;
	}
	
	@Override
	protected void onChangeAccount(UserAccount account) {
		super.onChangeAccount(account);
		// After the base class handles the switch, the in-memory pack list is replaced with the
		// packs stored for the new account.
		setPacks(preferenceService.getAccountPacks(account));
	}
	
	@Override
	public void installPack(Pack pack, UserAccount account) throws PackException {
		try {
			// Clearing the Page Views Cache before changing the pack
			((EnterprisePageActivity)Mowbly.getPageActivity()).clearPageViewsCache(pack);
			logger.debug(TAG, "Extracting " + pack + " to " + fileService.getAccountPackDir(account, pack).getAbsolutePath());
			ZipUtils.unzip(fileService.getAccountPack(account, pack),fileService.getAccountPackDir(account, pack));
			// The archive is deleted only after unzip returns, so if extraction throws, the
			// archive stays in place.
			fileService.deleteAccountPack(account, pack);
			// The page list is read back from the extracted files, so it reflects what was
			// actually unpacked.
			preferenceService.updateAccountPackPages(account, pack, fileService.getAccountPackPages(account, pack));
		} catch (IOException e) {
			logger.debug(TAG, "Extracting " + pack + " failed; Reason - " + e.getMessage());
			// Only the message is carried over, so callers lose the original stack trace.
			throw new PackException(e.getMessage());
		}
	}

	@Override
	protected void persistPacks(Vector<Pack> packs, UserAccount account) {
		preferenceService.setAccountPacks(account, packs);
	}
	
	protected void persistAnonymousPacks() {
		preferenceService.setAnonymousPacks(anonymousPacks);
	}

	@Override
	public Vector<Pack> getAvailablePacks(UserAccount account) throws AuthenticationException, PackException {
		try {
			// IO failures become PackException, while AuthenticationException passes through
			// unchanged.
			return apiService.getAvailablePacksForAccount(account);
		} catch (IOException e) {
			throw new PackException(e.getMessage());
		}
	}
	
	@Override
	public ArrayList<Pack> getAnonymousPacks() {
		if(anonymousPacks == null) {
			anonymousPacks = preferenceService.getAnonymousPacks();
		}
		return anonymousPacks;
	}
   
	@Override
	public void onClearAccountData(UserAccount account) {
	}

	@Override
	public void downloadPack(Pack pack, UserAccount account) throws AuthenticationException, PackException {
	    // The downloaded archive goes to the account pack file that installPack later extracts
	    // and deletes; the stream is closed on every path.
	    try (FileOutputStream accountPackOutputStream = 
	            new FileOutputStream(fileService.getAccountPack(account, pack))) {
	        apiService.downloadAccountPack(account, pack, accountPackOutputStream);
	    } catch (IOException e) {
	        throw new PackException(e.getMessage());
	    } catch (NullPointerException ne) {
	        throw new PackException(ne.getMessage());
	    } catch (MowblySSLCertificateException e) {
			e.printStackTrace();
			throw new PackException(e.getMessage());
		}
	}
	
	@Override
	public void updatePack(Pack pack, UserAccount account) throws PackException {
		// remove old pack if exists
		if (!fileService.deleteAccountPackDir(account, pack)) {
			// Install is not attempted if the old directory remains. It expects the archive that
			// downloadPack wrote.
			throw new PackException("Could not delete the pack");
		}
		
		// unzip and install new pack
		installPack(pack, account);
	}	
	
	@Override
	public void revokePack(Pack pack, UserAccount account) throws PackException 
	{	
		// If the directory cannot be removed, the method stops before touching pages, preferences
		// or documents.
		if (!fileService.deleteAccountPackDir(account, pack)) {
			throw new PackException("Could not delete the pack");
		}
		
		// Remove the pages of that pack from the preferences
		preferenceService.clearAccountPackPages(account, pack);
		
		// Clear the app specific preferences of that pack
		preferenceService.clearAccountPackPreferences(account, pack);
		
		// Clear the app specific documents of that pack
		fileService.clearAccountPackDocuments(account, pack);
	}
	
	@Override
	public boolean revokeAllPacks(UserAccount account) throws PackException 
	{
		// The packs are read by username and revoked through the globally registered pack manager
		// rather than this instance. The first failing revoke throws, which leaves the remaining
		// packs and the stored list unchanged.
		Vector<Pack> packs = preferenceService.getAccountPacks(account.getUsername());
		Enumeration<Pack> availablePacks = packs.elements();
		PackManager packManager = EnterpriseMowbly.getPackManager();
		Pack temp;
		
		while (availablePacks.hasMoreElements()) {
			temp = availablePacks.nextElement();
			packManager.revokePack(temp, account);
		}
		
		// The stored list is emptied only after every revoke has succeeded, and the method returns
		// true whenever it does not throw.
		persistPacks(new Vector<Pack>(), account);
		
		return true;
	}

}

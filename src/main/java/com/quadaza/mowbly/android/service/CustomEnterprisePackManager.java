/*
 * Installs packs shipped inside the app before falling back to the server. On an account's first
 * call, getAvailablePacks reads the raw packs resource, a JSON map from keys to pack lists, and
 * picks the packs listed under the account's roles. It installs each one by copying its asset into
 * the account's pack file and calling installPack. installAnonymousPacks does the same for the
 * anonymous account, keyed by its username, and then persists the anonymous list. When nothing
 * local is found, the parent's server list is used.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.custom_enterprise.R;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class CustomEnterprisePackManager extends EnterprisePackManager {
	
	public CustomEnterprisePackManager(Context context) {
		super(context);
	}
	
	@Override
	public Vector<Pack> getAvailablePacks(UserAccount account) throws AuthenticationException, PackException {
		Vector<Pack> result = new Vector<Pack>();
		CustomEnterprisePreferenceService preferenceService = (CustomEnterprisePreferenceService) this.preferenceService;
		CustomEnterpriseFileService fileService = (CustomEnterpriseFileService) this.fileService;
		
		if(preferenceService.isAccountFirstTime(account)) {
			// The first-time flag is recorded before the resource is read, so the local install is
			// attempted once per account even if reading fails.
			preferenceService.setAccountFirstTime(account);
			// Now install local packs
			InputStream isr = context.getResources().openRawResource(R.raw.packs);
			try {
				String packsString = fileService.readFromStream(isr);
				Type packsType = new TypeToken<HashMap<String,ArrayList<Pack>>>() {}.getType();
				// Gson returns null for an empty resource, and the keySet call then throws the
				// NullPointerException caught below; the same catch also covers a role mapped to
				// null.
				HashMap<String,ArrayList<Pack>> allPacks = EnterpriseMowbly.getGson().fromJson(packsString, packsType);
				Set<String> roles = allPacks.keySet();
				ArrayList<Pack> packsToDeploy = new ArrayList<Pack>();
				List<String> accountRoles = Arrays.asList(account.getRoles());
				
				// A second fixed-size list over the roles lets set write trimmed values; for
				// example, " admin" and "user " become "admin" and "user" and then match the map
				// keys exactly.
				List<String> accountRolesTrimmed = Arrays.asList(account.getRoles());
				for(int i=0;i<accountRoles.size();i++) {
					accountRolesTrimmed.set(i, accountRoles.get(i).trim());
				}
				
				// A pack listed under several of the account's roles is added only once, as judged
				// by Pack.equals.
				for(String role : roles) {
					if(accountRolesTrimmed.contains(role)) {
						ArrayList<Pack> rolePacks = allPacks.get(role);
						for(Pack pack : rolePacks) {
							if(!packsToDeploy.contains(pack)) {
								packsToDeploy.add(pack);
							}
						}
					} 
				}
				// The full list is dispatched before any pack is installed.
				dispatch(12, new Object[]{new Vector<Pack>(packsToDeploy)});
				
				for(Pack pack : packsToDeploy) {
					installLocalPack(pack, account);
				}
				// persistPacks runs only after every install has returned; a PackException from
				// installLocalPack leaves the method without persisting.
				result.addAll(packsToDeploy);
				persistPacks();
			} catch (IOException e) {
				logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + e.getMessage());
			} catch (NullPointerException e) {
				logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + e.getMessage());
			}
		}
		
		// Runs when this is not the first call or when no local pack matched; on a first call that
		// installed local packs, the parent's server list is not consulted.
		if(result.size() == 0) {
			// Load server packs even when previous state is
			// no packs
			Vector<Pack> serverResult = super.getAvailablePacks(account);
			if(serverResult != null) {
				result.addAll(serverResult);
			}
		}
		
		// Callers get null, not an empty vector, when neither source yields any packs.
		if(result.size() == 0) return null;
		return result;
	}
	

	/**
	 * This method churns out a Pack class out of packs bundled with the application
	 * without any network checks and persists the pack on the phone's file system
	 * 
	 * @param pack
	 * @param account
	 * @throws PackException
	 */
	public void installLocalPack(Pack pack, UserAccount account) throws PackException {
		logger.debug("PackManager", "Installing local pack " + pack.toString());
		try {
			CustomEnterpriseFileService fileService = (CustomEnterpriseFileService) this.fileService;
			// The target is <account dir>/<client space>/__updates/<packId>.pack, as built by
			// EnterpriseFileService.getAccountPack.
			File packFile = this.fileService.getAccountPack(account, pack);
			FileOutputStream fos = new FileOutputStream(packFile);
			this.fileService.copy(fileService.openAssetPack(pack), fos);
			logger.debug("PackManager", "Copied local pack " + pack.toString());
			fos.close();
			// Status 2 is set before installPack and status 1 only after it returns, so a failed
			// install leaves the pack at status 2.
			setPackStatus(pack, 2);
			installPack(pack, account);
			logger.debug("PackManager", "Installed local pack " + pack.toString());
			setPackStatus(pack, 1);
		} catch (IOException e) {
			// An IOException is rethrown as a PackException that carries only its message.
			throw new PackException(e.getMessage());
		}
	}
	
	public void installAnonymousPacks() {
		CustomEnterpriseFileService fileService = (CustomEnterpriseFileService) this.fileService;
		InputStream isr = context.getResources().openRawResource(R.raw.packs);
		try {
			String packsString = fileService.readFromStream(isr);
			Type packsType = new TypeToken<HashMap<String,ArrayList<Pack>>>() {}.getType();
			HashMap<String,ArrayList<Pack>> userPacks = EnterpriseMowbly.getGson().fromJson(packsString, packsType);
			ArrayList<Pack> packsToDeploy = new ArrayList<Pack>();
			UserAccount anonymousAccount  = EnterpriseMowbly.getAnonymousAccount();
			ArrayList<Pack> anonymousPacks = getAnonymousPacks();
			// The anonymous packs are keyed by the anonymous account's username, in the same map
			// that getAvailablePacks reads by role.
			ArrayList<Pack> anonymousUserPacks = userPacks.get(anonymousAccount.getUsername());
			if(anonymousUserPacks != null) {
				for(Pack pack : anonymousUserPacks) {
					if(!packsToDeploy.contains(pack)) {
						packsToDeploy.add(pack);
					}
				}
				// A PackException from one pack ends the loop, so later packs are not installed
				// and persistAnonymousPacks is skipped.
				for(Pack pack : packsToDeploy) {
					installLocalPack(pack, anonymousAccount);
					if(!anonymousPacks.contains(pack)) {
						anonymousPacks.add(pack);
					}
				}
			}
			// Runs even when the map has no entry for the anonymous user.
			persistAnonymousPacks();
		} catch (IOException e) {
			logger.error("PackManager", "Reading packs.cfg failed for anonymous; Reason - " + e.getMessage());
		} catch (PackException e) {
			logger.error("PackManager", "Installing packs failed for anonymous; Reason - " + e.getMessage());
		} catch (NullPointerException e) {
			logger.error("PackManager", "Reading packs.cfg failed for account; Reason - " + e.getMessage());
		}
	}
}

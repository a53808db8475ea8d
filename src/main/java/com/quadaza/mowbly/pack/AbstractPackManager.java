/*
 * Keeps the local list of packs for the current user account in step with the list fetched from
 * the cloud, and moves each pack through download, install, update and revoke. update() fetches
 * the remote list and merges it into the PackMap by status. It marks local packs missing remotely
 * for revoke, persists, notifies listeners and downloads whatever is pending. doUpdate() then
 * revokes or installs according to the statuses left behind. Each step persists its status before
 * and after the subclass hook runs, restores the earlier status on failure, and reports the
 * outcome to PackEventListener instances through dispatch.
 */
package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.policy.PackPolicy;

import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractPackManager extends EventListenerAttachable implements PackManager, AccountActivityListener {
	
	private static final String TAG = "PackManager";
	
	private static final Logger logger = Logger.getLogger();
	
	/**
	 * Event for Pack Downloaded
	 */
	protected static final int EVENT_PACK_DOWNLOADED = 1;
	/**
	 * Event for Pack Download Failed
	 */
	protected static final int EVENT_PACK_DOWNLOAD_FAILED = 2;
	/**
	 * Event for Pack Installed
	 */
	protected static final int EVENT_PACK_INSTALLED = 3;
	/**
	 * Event for Pack Install Failed
	 */
	protected static final int EVENT_PACK_INSTALL_FAILED = 4;
	/**
	 * Event for Pack Updated
	 */
	protected static final int EVENT_PACK_UPDATED = 5;
	/**
	 * Event for Pack Update Failed
	 */
	protected static final int EVENT_PACK_UPDATE_FAILED = 6;
	/**
	 * Event for Pack UnInstalled
	 */
	protected static final int EVENT_PACK_UNINSTALLED = 7;
	/**
	 * Event for Pack UnInstall Failed
	 */
	protected static final int EVENT_PACK_UNINSTALL_FAILED = 8;
	/**
	 * Event for pack revoked
	 */
	protected static final int EVENT_PACK_REVOKED = 9;
	/**
	 * Event for pack revoke failed
	 */
	protected static final int EVENT_PACK_REVOKE_FAILED = 10;
	
	/**
	 * Ids 11 to 14 select update-wide callbacks in dispatch; each id from 1 to 14 maps to exactly
	 * one PackEventListener method.
	 */
	protected static final int EVENT_FETCH_UPDATES_FAILED = 11;
	
	protected static final int EVENT_UPDATES_METADATA_AVAILABLE = 12;
	
	protected static final int EVENT_UPDATES_INSTALLED = 13;
	
	protected static final int EVENT_UPDATES_INSTALL_FAILED = 14;
	
	/**
	 * The account passed to every fetch, download, install, revoke and persist call; while it is
	 * null, update() does nothing and returns false.
	 */
	private UserAccount account;
	
	private PackMap packs = new PackMap(); 
	
	/**
	 * Registers with the user account manager so that account updates and deletions reach
	 * setAccount through the listener methods below.
	 */
	public AbstractPackManager() {
		EnterpriseMowbly.getUserAccountManager().attachListener(this);
	}

	@Override
	public PackMap getPacks() {
		return packs;
	}

	/**
	 * onChangeAccount runs only on a real change. null to null does nothing, and from a non-null
	 * account it runs unless equals reports the new one equal.
	 */
	@Override
	public void setAccount(UserAccount account) {
		if(this.account == null) { 
			if(account != null) { 
				onChangeAccount(account);
			}
		}
		else if(!this.account.equals(account)) {
			onChangeAccount(account);
		}
	}
	
	/**
	 * This is the only place the private account field is assigned, so an override must call super
	 * or the account never changes.
	 */
	protected void onChangeAccount(UserAccount account) { 
		this.account = account;
	}
	
	public void updatePack(Pack pack) throws PackException {
		updatePack(pack, this.account);
	}

	/**
	 * Uninstalling goes through revokePack with the current account.
	 */
	public void uninstallPack(Pack pack) throws PackException {
		revokePack(pack, this.account);
	}

	/**
	 * Fetches the available packs for the current account, merges them into the
	 * local pack list and downloads the pending ones.
	 */
	@Override
	public boolean update() {
		// Serializes concurrent update() calls on one manager; the other methods shown do not take
		// this lock.
		synchronized(this) { 
			if(account != null) { 
				logger.info(TAG, "Fetching available packs for the user from cloud");
				Vector<Pack> updates = null;
				try {
					updates = getAvailablePacks(account);
					logger.debug(TAG, "Fetching available packs success");
					// A null result is treated as an empty list, so the revoke pass below marks
					// every local pack that is not already revoked as revoke pending.
					if(updates == null) {
						updates = new Vector<Pack>();
					}
				} 
				catch (PackException e) {
					// Both fetch failures notify listeners and return false before the local packs
					// are touched or persisted.
					logger.error(TAG, "Could not fetch available packs for the user; Reason - " + e.getMessage());
					dispatch(EVENT_FETCH_UPDATES_FAILED, new Object[] {e});
					return false;
				} 
				catch (AuthenticationException e) {
					logger.error(TAG, "Could not fetch available packs for the user auth; Reason - " + e.getMessage());
					dispatch(EVENT_FETCH_UPDATES_FAILED, new Object[] {e});
					return false;
				}
				 
				
				Vector<Pack> oldPacks = packs.values();
				Enumeration<Pack> newPacks = updates.elements();
				while(newPacks.hasMoreElements()) {
					Pack nPack = newPacks.nextElement();
					// The existing entry is looked up by pack id and space together.
					Pack oPack = packs.get(nPack.getPackId(), nPack.getSpace());
					
					// indexOf relies on Pack.equals, which compares only packId, so these are the
					// pack's positions by id in the local and remote lists, or -1 when absent.
					int actualSourceIndex = packs.values().indexOf(nPack);
					int actualTargetIndex = updates.indexOf(nPack);
					
					if(oPack != null) {
						//This pack exists in the current pack list 
						if(oPack.getStatus() == Pack.STATUS_DOWNLOADING) {
							//Download was interrupted, mark it pending again
							oPack.setStatus(Pack.STATUS_DOWNLOAD_PENDING);
						}
						//A newer policy overrides
						PackPolicy nPackPolicy = nPack.getPolicy();
						// The policy is replaced only when both policies exist and the remote one
						// is newer, for example modifiedOn 200 against 100.
						PackPolicy oPackPolicy = oPack.getPolicy();
						if(nPackPolicy != null && oPackPolicy != null && 
								nPackPolicy.getModifiedOn() > oPackPolicy.getModifiedOn()) {
							oPack.setPolicy(nPackPolicy);
							//No status change, so commit
							packs.add(oPack);
						}
						
						// isModified compares modifiedAt. A remote pack at 200 against a local one
						// at 100 becomes update pending and replaces the local entry, while equal
						// times keep the local status.
						if(nPack.isModified(oPack)) {
							//The pack from cloud has been modified 
							nPack.setStatus(Pack.STATUS_UPDATE_PENDING);
							packs.add(nPack, actualSourceIndex, actualTargetIndex);
						}
						else {
							//No change
							int oPackStatus = oPack.getStatus();
							// A pack marked for revoke that is still offered remotely is brought
							// back as update pending instead of being revoked.
							if(oPackStatus == Pack.STATUS_REVOKED ||oPackStatus == Pack.STATUS_REVOKE_PENDING) {
								//Was marked for revoke, but still exists on server
								nPack.setStatus(Pack.STATUS_UPDATE_PENDING);
								packs.add(nPack, actualSourceIndex, actualTargetIndex);
							}
							else { 
								//Keep the existing status
								nPack.setStatus(oPackStatus);
							}
						}
						//Make sure that pack is also at right location
						if(actualSourceIndex != actualTargetIndex) {
							// Places the pack by its indices only if packs.contains does not
							// already report it.
							if(!packs.contains(nPack)) {
								packs.add(nPack, actualSourceIndex, actualTargetIndex);
							}
						}
					}
					else { 
						nPack.setStatus(Pack.STATUS_NEW);
						// With 3 old packs, a new pack at remote index 5 is appended, while one at
						// index 2 is placed through the indexed add.
						if(oldPacks.size() < actualTargetIndex) {
							//Target index is beyond the old packs, append
							packs.add(nPack);
						} 
						else { //All new packs are added in right places
							packs.add(nPack, actualSourceIndex, actualTargetIndex);
						}
					}
				}
				
				//Anything that was not got from the cloud can be marked for revoke
				PackMap temp = packs;
				Enumeration<Pack> old = temp.values().elements();
				while(old.hasMoreElements()) {
					Pack oPack = old.nextElement();
					// contains matches by packId only, so a pack that is still offered remotely
					// under the same id is never marked here.
					if(!updates.contains(oPack)) { 
						//This pack has been removed from cloud , mark for revoke
						if(oPack.getStatus() != Pack.STATUS_REVOKED) {
							setPackStatus(oPack, Pack.STATUS_REVOKE_PENDING);
						}
					}
				}
				// The merged list is persisted and announced before any download starts; each
				// download then persists its own status changes.
				persistPacks();
				logger.debug(TAG, "Dispatching onUpdatesMetadataAvailable event");
				dispatch(EVENT_UPDATES_METADATA_AVAILABLE, new Object[] {packs.values()});
				
				
				
				logger.info(TAG, "Downloading updates");
				// Loops over the array from toArray rather than the map itself, because download
				// calls packs.add on every status change.
				Pack[] privatePacks = packs.toArray();
				for(int i=0; i<privatePacks.length; i++) {
					Pack pack = privatePacks[i];
					int status = pack.getStatus();
					if(status == Pack.STATUS_NEW || status == Pack.STATUS_UPDATE_PENDING ||
							status == Pack.STATUS_DOWNLOAD_PENDING) {
						// A failed download has already been reported through
						// EVENT_PACK_DOWNLOAD_FAILED and its status restored, so the loop just
						// moves on.
						boolean downloaded = download(pack);
						if(downloaded) {
							if(status == Pack.STATUS_NEW) {
								logger.debug(TAG, pack + " ready to be installed");
							}
							else { 
								logger.debug(TAG, pack + " ready to be updated");
							}
						}
					}
				}
				
				// Returns true once the fetch succeeded, even if some downloads failed.
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Adds the packs to a fresh PackMap in vector order, and null counts as an empty list. Neither
	 * overload persists or notifies listeners.
	 */
	public void setPacks(Vector<Pack> packs) {
		if(packs == null) {
			packs = new Vector<Pack>(); 
		}
		PackMap map = new PackMap();
		Enumeration<Pack> e = packs.elements();
		while(e.hasMoreElements()) {
			map.add(e.nextElement());
		}
		setPacks(map);
	}
	
	public void setPacks(PackMap packs) {
		if(packs == null) {
			packs = new PackMap(); 
		}
		this.packs = packs;
	}

	/**
	 * Hands the pack back to packs.add after changing its status, so the map is given this
	 * instance with the new status.
	 */
	protected void setPackStatus(Pack pack, int status) {
		pack.setStatus(status);
		this.packs.add(pack);
	}
	
	protected void setPackStatusAndPersist(Pack pack, int status) {
		setPackStatus(pack, status);
		persistPacks();
	}
	
	/**
	 * Subclasses store the given list for the given account; it is called after every recorded
	 * status change and after the merge in update().
	 */
	protected abstract void persistPacks(Vector<Pack> packs, UserAccount account);
	
	protected void persistPacks() {
		persistPacks(packs);
	}
	
	private void persistPacks(PackMap packs){
		Vector<Pack> temp = packs.values();
		persistPacks(temp, this.account);
	}
	
	
	@Override
	public boolean download(Pack pack) {
		// The status on entry is kept so a failure can restore it.
		int status = pack.getStatus();
		try {
			setPackStatusAndPersist(pack, Pack.STATUS_DOWNLOADING);
			logger.info(TAG, "Downloading " + pack);
			downloadPack(pack, account);
			// Only a new pack ends as downloaded. Update pending and download pending both end as
			// update downloaded, which doUpdate does not install.
			if(status == Pack.STATUS_NEW) {
				setPackStatusAndPersist(pack, Pack.STATUS_DOWNLOADED);
			}
			else {
				setPackStatusAndPersist(pack, Pack.STATUS_UPDATE_DOWNLOADED);
			}
			
			dispatch(EVENT_PACK_DOWNLOADED, new Object[] { pack });
			return true;
		} 
		catch (PackException e) {
			logger.error(TAG, "Could not download " + pack + "; Reason - " + e.getMessage());
			
			// Restoring the old status keeps the pack eligible for the next update() pass instead
			// of leaving it marked as downloading.
			setPackStatusAndPersist(pack, status);
			
			logger.debug(TAG, "Dispatching onPackDownloadFailed event for " + pack);
			dispatch(EVENT_PACK_DOWNLOAD_FAILED, new Object[] { pack, e });
		} 
		catch (AuthenticationException e) {
			logger.error(TAG, "Could not download " + pack + "; Reason - " + e.getMessage());
			
			setPackStatusAndPersist(pack, status);
			
			logger.debug(TAG, "Dispatching onPackDownloadFailed event for " + pack);
			dispatch(EVENT_PACK_DOWNLOAD_FAILED, new Object[] { pack, e });
		}
		return false;
	}

	@Override
	public boolean install(Pack pack) {
		int status = pack.getStatus();
		try {
			
			logger.info(TAG, "Installing " + pack);
			
			// Only PackException is caught; the updating status set here is replaced by installed
			// on success or by the saved status on failure.
			setPackStatusAndPersist(pack, Pack.STATUS_UPDATING);
			
			installPack(pack, this.account);
			
			logger.info(TAG, "Installed " + pack);
			
			setPackStatusAndPersist(pack, Pack.STATUS_INSTALLED);
			
			logger.debug(TAG, "Dispatching onPackInstalled event for " + pack);
			dispatch(EVENT_PACK_INSTALLED, new Object[] { pack });
			return true;
		} 
		catch (PackException e) {
			logger.error(TAG, "Could not install " + pack + "; Reason - " + e.getMessage());
			
			setPackStatusAndPersist(pack, status);
			
			logger.debug(TAG, "Dispatching onPackInstallFailed event for " + pack);
			dispatch(EVENT_PACK_INSTALL_FAILED, new Object[] { pack, e });
		}
		return false;
	}

	@Override
	public boolean update(Pack pack) {
		int status = pack.getStatus();
		try {
			logger.info(TAG, "Updating " + pack);
			
			setPackStatusAndPersist(pack, Pack.STATUS_UPDATING);
			
			// Runs updatePack with the current account, and both outcomes are reported through the
			// update events rather than the install ones.
			updatePack(pack);
			
			logger.info(TAG, "Updated " + pack);
			
			setPackStatusAndPersist(pack, Pack.STATUS_INSTALLED);
			
			logger.debug(TAG, "Dispatching onPackUpdated event for " + pack);
			dispatch(EVENT_PACK_UPDATED, new Object[] { pack });
			return true;
		} 
		catch (PackException e) {
			logger.error(TAG, "Could not update " + pack + "; Reason - "
					+ e.getMessage());
			
			setPackStatusAndPersist(pack, status);
			
			logger.debug(TAG, "Dispatching onPackUpdateFailed event for " + pack);
			dispatch(EVENT_PACK_UPDATE_FAILED, new Object[] { pack, e });
		}
		return false;
	}

	/**
	 * Unlike revoke, the pack stays in the map with status revoked. Nothing is changed before
	 * uninstallPack, so a failure only notifies listeners.
	 */
	public boolean uninstall(Pack pack) {
		try {
			uninstallPack(pack);
			setPackStatusAndPersist(pack, Pack.STATUS_REVOKED);
			dispatch(EVENT_PACK_UNINSTALLED, new Object[] { pack });
			return true;
		} 
		catch (PackException e) {
			dispatch(EVENT_PACK_UNINSTALL_FAILED, new Object[] { pack, e });
		}
		return false;
	}

	@Override
	public boolean revoke(Pack pack) {
		int status = pack.getStatus();
		try {
			logger.info(TAG, "Revoking " + pack);
			// On success the pack is removed from the map before persisting, so it disappears from
			// the stored list.
			revokePack(pack, this.account);
			logger.info(TAG, "Revoked " + pack);
			//Remove from packs the pack
			this.packs.remove(pack);
			//packs are modified, persist
			persistPacks();
			logger.debug(TAG, "Dispatching onPackRevoked for " + pack);
			dispatch(EVENT_PACK_REVOKED, new Object[]{ pack });
			return true;
		}
		catch(PackException e) { 
			logger.error(TAG, "Could not revoke " + pack + "; Reason - "
					+ e.getMessage());
			// A failed revoke puts the pack back through setPackStatusAndPersist with its earlier
			// status, usually revoke pending, so the next doUpdate retries it.
			setPackStatusAndPersist(pack, status);
			logger.error(TAG, "Dispatching onPackRevokeFailed event for " + pack); 
			dispatch(EVENT_PACK_REVOKE_FAILED, new Object[]{pack, e});
		}
		return false;
	}

	/**
	 * Acts only on revoke-pending packs, which it revokes, and downloaded packs, which it
	 * installs; packs in any other status are left as they are.
	 */
	public void doUpdate() { 
		Pack[] localPacks = this.packs.toArray();
		for(int i=0; i<localPacks.length; i++) {
			Pack pack = localPacks[i];
			int status = pack.getStatus();
			if(status == Pack.STATUS_REVOKE_PENDING) { 
				//Start revoking
				revoke(pack);
			}
			else if(status == Pack.STATUS_DOWNLOADED) {
				//Start installing
				install(pack);
			}
		}
	}

	/**
	 * Parameter layout: for per-pack events the pack is at index 0 and any Throwable at index 1.
	 * For the fetch and install-wide failures the Throwable is at index 0. An unknown id calls
	 * nothing.
	 */
	protected void dispatch(int event, Object[] parameters) {
		for(int i=0; i<listeners.size(); i++) {
			// Every attached listener must be a PackEventListener, or this cast throws
			// ClassCastException.
			PackEventListener typedListener = (PackEventListener) listeners.get(i);
			switch(event) {
				case EVENT_PACK_DOWNLOADED :
					Pack pack = (Pack) parameters[0];
					typedListener.onPackDownloaded(pack);
					break;
					
				case EVENT_PACK_DOWNLOAD_FAILED : 
					pack = (Pack) parameters[0];
					typedListener.onPackDownloadFailed(pack, (Throwable) parameters[1]);
					break;
					
				case EVENT_PACK_INSTALLED :
					pack = (Pack) parameters[0];
					typedListener.onPackInstalled(pack);
					break;
					
				case EVENT_PACK_INSTALL_FAILED :
					pack = (Pack) parameters[0];
					typedListener.onPackInstallFailed(pack, (Throwable) parameters[1]);
					break;
					
				case EVENT_PACK_UPDATED : 
					pack = (Pack) parameters[0];
					typedListener.onPackUpdated(pack);
					break;
					
				case EVENT_PACK_UPDATE_FAILED :
					pack = (Pack) parameters[0];
					typedListener.onPackUpdateFailed(pack, (Throwable) parameters[1]);
					break;
					
				case EVENT_PACK_UNINSTALLED : 
					pack = (Pack) parameters[0];
					typedListener.onPackUninstalled(pack);
					break;
					
				case EVENT_PACK_UNINSTALL_FAILED :
					pack = (Pack) parameters[0];
					typedListener.onPackUninstallFailed(pack, (Throwable) parameters[1]);
					break;
					
				case EVENT_PACK_REVOKED : 
					pack = (Pack) parameters[0];
					typedListener.onPackRevoked(pack);
					break;
					
				case EVENT_PACK_REVOKE_FAILED : 
					pack = (Pack) parameters[0];
					typedListener.onPackRevokeFailed(pack, (Throwable) parameters[1]);
					break;
					
				case EVENT_FETCH_UPDATES_FAILED :
					typedListener.onFetchUpdatesFailed((Throwable) parameters[0]);
					break;
					
				case EVENT_UPDATES_METADATA_AVAILABLE : 
					typedListener.onUpdatesMetadataAvailable((Vector<Pack>) parameters[0]);
					break;
					
				case EVENT_UPDATES_INSTALLED :
					typedListener.onUpdatesInstalled();
					break;
					
				case EVENT_UPDATES_INSTALL_FAILED : 
					typedListener.onUpdatesInstallFailed((Throwable) parameters[0]);
					break;
			}
		}
	}
	
	@Override
	public void onAccountUpdated(UserAccount account) {
		setAccount(account);
	}

	/**
	 * Only deletion of the active account clears it, by passing null through setAccount.
	 */
	@Override
	public void onAccountDeleted(UserAccount account, boolean active) {
		//Clear the account only if the active account was deleted
		if(active) {
			setAccount((UserAccount)null);
		}
	}

	@Override
	public void onAccountAdded(UserAccount account) {
		//Nothing as of now
	}

	@Override
	public void onClearActiveAccount(UserAccount account) {
		//Nothing as of now
	}

	@Override
	public void onSetActiveAccount(UserAccount previousAccount, UserAccount newAccount) {
		//Nothing as of now
	}
}

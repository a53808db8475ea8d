package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.android.event.EventListener;

import java.util.Vector;

/**
 * Callbacks run on the thread that calls the manager. During update() they run while the manager's
 * lock is held. onUpdatesMetadataAvailable gets the merged, persisted list before any download
 * starts.
 */
public interface PackEventListener extends EventListener {

	/**
	 * Callback when a pack is downloaded
	 * @param pack
	 */
	void onPackDownloaded(Pack pack);
	
	/**
	 * Callback Method when a pack cannot be downloaded
	 * @param pack
	 * @param e
	 */
	void onPackDownloadFailed(Pack pack, Throwable e);
	
	/**
	 * Callback Method when a pack is installed
	 * @param pack
	 */
	void onPackInstalled(Pack pack);
	
	/**
	 * Callback Method when a pack installation fails
	 * @param pack
	 * @param e
	 */
	void onPackInstallFailed(Pack pack, Throwable e);
	
	/**
	 * Callback Method when a pack update is complete
	 * @param pack
	 */
	void onPackUpdated(Pack pack);
	
	/**
	 * Callback Method when a pack update fails
	 * @param pack
	 * @param e
	 */
	void onPackUpdateFailed(Pack pack, Throwable e);
	
	/**
	 * Callback Method when a pack uninstallation is complete
	 * @param pack
	 */
	void onPackUninstalled(Pack pack);
	
	/**
	 * Callback Method when a pack uninstallation fails
	 * @param pack
	 * @param e
	 */
	void onPackUninstallFailed(Pack pack, Throwable e);
	
	/**
	 * Callback Method called when a pack is revoked
	 * @param pack
	 */
	void onPackRevoked(Pack pack);
	
	/**
	 * Callback Method called if a pack could not be revoked
	 * @param pack
	 * @param e
	 */
	void onPackRevokeFailed(Pack pack, Throwable e);
	
	/**
	 * Callback Method called by update method when fetching updates fails
	 * @param e
	 */
	void onFetchUpdatesFailed(Throwable e);
	
	/**
	 * Callback Method called by update method when the updates are available
	 * @param packs
	 */
	void onUpdatesMetadataAvailable(Vector<Pack> packs);
	
	/**
	 * Callback Method called when updates install is complete
	 */
	void onUpdatesInstalled();
	
	/**
	 * Callback Method called when updates install has failed
	 * @param e
	 */
	void onUpdatesInstallFailed(Throwable e);
}

package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.event.EventListenerAttachableInterface;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Manages packs and accepts event listeners through EventListenerAttachableInterface. The boolean
 * methods report their outcome as a return value. The methods that take a UserAccount return
 * nothing and report failure by throwing instead.
 */
public interface PackManager extends EventListenerAttachableInterface {
	
	/**
	 * @return a map of all packs available.
	 */
	public PackMap getPacks();
	
	/**
	 * refreshes the {@link PackMap}.
	 */
	public boolean update();
	
	/**
	 * updates the status of a pack.
	 * @param pack
	 */
	public boolean update(Pack pack);
	
	/**
	 * downloads the pack archive
	 * @param pack
	 */
	public boolean download(Pack pack);
	
	/**
	 * installs a pack.
	 * @param pack
	 */
	public boolean install(Pack pack);
	
	/**
	 * Revokes permission to access the pack
	 * @param pack
	 */
	public boolean revoke(Pack pack);
	
	/**
	 * @return the list of anonymous pack applications
	 */
	public ArrayList<Pack> getAnonymousPacks();

	public void setAccount(UserAccount account);
	
	/**
	 * Lists the packs open to the given account. This can fail on authentication as well as on
	 * pack errors.
	 */
	public Vector<Pack> getAvailablePacks(UserAccount account)
			throws AuthenticationException, PackException;
	
	/**
	 * Revokes every pack for the account. Failure surfaces as PackException.
	 */
	public boolean revokeAllPacks(UserAccount account)
			throws PackException;

	/**
	 * downloads a pack.
	 * @param pack
	 * @throws AuthenticationException
	 * @throws PackException
	 */
	void downloadPack(Pack pack, UserAccount account)
			throws AuthenticationException, PackException;

	/**
	 * Revokes a pack.
	 * @param pack
	 * @throws PackException 
	 */
	void revokePack(Pack pack, UserAccount account) throws PackException;

	/**
	 * Installs a pack.
	 * @param pack
	 * @throws PackException 
	 */
	void installPack(Pack pack, UserAccount account) throws PackException;
	/**
	 * Updates a pack.
	 * @param pack
	 * @throws PackException
	 */
	void updatePack(Pack pack, UserAccount account) throws PackException;
}

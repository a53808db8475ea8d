package com.quadaza.mowbly.system;

/**
 * Interface to download, update system files.
 */

public interface SystemManager {
	
	/** 
	 * No download required.
	 */
	public int DOWNLOAD_NONE = -1;
	
	/** 
	 * Download successful.
	 */
	public int DOWNLOAD_SUCCESS = 0;
	
	/** 
	 * Download failure.
	 */
	public int DOWNLOAD_FAILED = 1;
	
	/**
	 * Sets call back to get call backs during progress.
	 * 
	 * @param callback On progress callback.
	 */
	public void setOnProgressListener(OnProgressListener callback);
	
	/**
	 * Gets system.
	 * 
	 * @return System.
	 */
	public System getSystem();
	
	/**
	 * Updates system after download and install.
	 * 
	 * @return Status of update.
	 */
	public boolean update();
	
	/**
	 * Gets status of update.
	 * 
	 * @return boolean.
	 */
	public boolean isUpdateAvailable();
	
	/**
	 * Gets status of installation.
	 * 
	 * @return boolean.
	 */
	public boolean isSystemInstalled();
	
	/**
	 * Downloads system.
	 * 
	 * @param system System with download details.
	 * 
	 * @return One of DOWNLOAD_SUCCESS, DOWNLOAD_NONE or DOWNLOAD_FAILED.
	 */
	public int downloadSystem(System system);
	
	/**
	 * Installs system.
	 * 
	 * @param system System with details.
	 * 
	 * @return True if installed otherwise false.
	 */
	public boolean installSystem(System system);
	
	/**
	 * Interface to callback method progress publish.
	 */
	public interface OnProgressListener {
		 
		/**
	     * Callback method to publish progress message on progress.
	     * 
	     * @param message Progress message.
	     */
		public void onProgress(String message);
		
	}
	
}

package com.quadaza.mowbly.system;

/**
 * Bean class for system details like version, build, installed on, updated on etc.
 */

public class System {

	/**
	 * Version.
	 */
	private String version = "0";

	/**
	 * Downloaded version.
	 */
	private String downloadedVersion;

	/**
	 * Downloaded build.
	 */
	private long downloadedBuild = 0;

	/**
	 * Build.
	 */
	private long build = 0;

	/**
	 * Installed on time.
	 */
	private long installedOn = 0;

	/**
	 * Updated on time.
	 */
	private long updatedOn = 0;

	/**
	 * Default constructor.
	 */
	public System() {
	}

	/**
	 * Constructor for system with version.
	 * 
	 * @param version Version of system.
	 */
	public System(String version) {
		setVersion(version);
	}

	/**
	 * Gets version of system which is downloaded to cache.
	 * 
	 * @return downloaded version of the system.
	 */
	public String getDownloadedVersion() {
		return downloadedVersion;
	}

	/**
	 * Sets version of system which is downloaded to cache.
	 * 
	 * @param downloadedVersion Downloaded version of the system.
	 */
	public void setDownloadedVersion(String downloadedVersion) {
		this.downloadedVersion = downloadedVersion;
	}

	/**
	 * Gets version of system which is downloaded and installed.
	 * 
	 * @return version of the system.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets version of system which is downloaded and installed.
	 * 
	 * @param version Version of the system.
	 * 
	 * @see System#setDownloadedVersion(String)
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Gets build number of system which is downloaded to cache.
	 * 
	 * @return downloaded build of the system.
	 */
	public long getDownloadedBuild() {
		return downloadedBuild;
	}

	/**
	 * Sets build number of system which is downloaded to cache.
	 * 
	 * @param downloadedBuild Downloaded build of the system.
	 */
	public void setDownloadedBuild(long downloadedBuild) {
		this.downloadedBuild = downloadedBuild;
	}

	/**
	 * Gets build number of system which is downloaded and installed.
	 * 
	 * @return build of the system.
	 */
	public long getBuild() {
		return build;
	}

	/**
	 * Sets build number of system which is downloaded and installed.
	 * 
	 * @param build Build of the system.
	 */
	public void setBuild(long build) {
		this.build = build;
	}

	/**
	 * Gets the status of installation.
	 * 
	 * @return True if installed else false.
	 */
	public boolean isInstalled() {
		return build != 0;
	}

	/**
	 * Sets installed on time.
	 */
	public void setInstalledOn() {
		installedOn = java.lang.System.currentTimeMillis();
	}

	/**
	 * Gets installed on time.
	 * 
	 * @return Installed on time.
	 */
	public long getInstalledOn() {
		return installedOn;
	}

	/**
	 * Sets Updated on time.
	 * 
	 * @param updatedOn Updated on time.
	 */
	public void setUpdatedOn(long updatedOn) {
		this.updatedOn = updatedOn;
	}

	/**
	 * Gets Updated on time.
	 * 
	 * @return Updated on time.
	 */
	public long getUpdatedOn() {
		return updatedOn;
	}

}

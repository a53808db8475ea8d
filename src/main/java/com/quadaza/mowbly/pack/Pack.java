package com.quadaza.mowbly.pack;

import com.quadaza.mowbly.policy.PackPolicy;

/**
 * Equality uses packId only, while ordering uses modifiedAt only. Two different packs can compare
 * as 0. Negative status values are the revoke states.
 */
public class Pack implements Comparable<Pack> {
	
	/**
	 * Pack that is yet to be downloaded
	 */
	public static final int STATUS_NEW = 0;
	/**
	 * Pack that is downloaded and pending install
	 */
	public static final int STATUS_DOWNLOADED = 2;
	/**
	 * Pack pending revoke
	 */
	public static final int STATUS_REVOKE_PENDING = -1;
	/**
	 * Pack revoked
	 */
	public static final int STATUS_REVOKED = -2;
	/**
	 * Pack that is installed
	 */
	public static final int STATUS_INSTALLED = 1;
	/**
	 * Pack that is pending an update
	 */
	public static final int STATUS_UPDATE_PENDING = 4;
	/**
	 * Pack is pending a download
	 */
	public static final int STATUS_DOWNLOAD_PENDING = 7;
	/**
	 * Pack that is currently being downloaded
	 */
	public static final int STATUS_DOWNLOADING = 3;
	/**
	 * Pack that is currently being installed or updated
	 */
	public static final int STATUS_UPDATING = 5;
	/**
	 * Pack updated from server and downloaded
	 * Pending installation / update
	 */
	public static final int STATUS_UPDATE_DOWNLOADED = 6;
	/**
	 * Pack Identifier
	 */
	protected long packId;
	/**
	 * Pack Name
	 */
	protected String name;
	/**
	 * Pack locally installed status
	 */
	protected int status;
	/**
	 * Pack Icon Url
	 */
	protected String icon; 
	/**
	 * Pack Home URL
	 */
	protected String homeUrl;
	/**
	 * Pack Policy
	 */
	protected PackPolicy policy;
	/**
	 * Pack App identifier
	 */
	protected long appId;
	/**
	 * Pack Type
	 */
	protected int type;
	/**
	 * Pack size
	 */
	protected int size; 
	/**
	 * Space that is hosting the app 
	 */
	protected String space;
	/**
	 * When the pack metadata is created
	 */
	protected long createdAt;
	/**
	 * When the pack metadata is last modified
	 */
	protected long modifiedAt;

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public long getPackId() {
		return packId;
	}

	public void setPackId(long packId) {
		this.packId = packId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public PackPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(PackPolicy policy) {
		this.policy = policy;
	}

	public String getHomeUrl() {
		return homeUrl;
	}

	public void setHomeUrl(String homeUrl) {
		this.homeUrl = homeUrl;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long modifiedAt) {
		this.modifiedAt = modifiedAt;
	}
	
	/**
	 * True only when this modifiedAt is strictly later: 2000 against 1000 gives true, equal values
	 * give false.
	 */
	public boolean isModified(Pack pack) { 
		return (compareTo(pack) > 0);
	}
	
	@Override
	public String toString() {
		return "Pack [" + this.packId + ", " + this.name + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) { 
			return true;
		}
		if(!(obj instanceof Pack)) { 
			return false;
		}
		Pack other = (Pack)obj;
		// Space and the other fields are not compared.
		if(getPackId() != other.getPackId()) { 
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(Pack other) {
		// Two packs with the same id but different modifiedAt are equal yet compare as non-zero.
		long oModifiedAt = other.getModifiedAt();
		if(modifiedAt < oModifiedAt) { 
			return -1;
		}
		if(modifiedAt > oModifiedAt) {
			return 1;
		}
		return 0;
	}

}

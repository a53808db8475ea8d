package com.quadaza.mowbly.system;

/**
 * Common abstract implementations for system manager class with main functionality update and progress publish.
 */

public abstract class AbstractSystemManager implements SystemManager {
	
	/**
	 * Progress call back.
	 */
	protected OnProgressListener listener = new NOPProgressListener();

	public void setOnProgressListener(OnProgressListener listener) {
		this.listener = listener == null ? new NOPProgressListener() : listener;
	}
	
	public boolean update() {
		boolean result = false;
		System system = getSystem();
		if(system == null) {
			system = new System();
		}
		if(system.getDownloadedBuild() > system.getBuild()) {
			result = installSystem(system);
		} else {
			int downloadResult = downloadSystem(system);
			if(downloadResult == DOWNLOAD_SUCCESS) {
				result = installSystem(system);
			} else if(downloadResult == DOWNLOAD_NONE) {
				result = true;
			}
		}
		return result;
	}
	
	public void publishProgress(String message) {
		if(listener != null) {
			listener.onProgress(message);
		}
	}
	
	/**
	 * No operation progress listener to ignore callbacks.
	 */
	protected class NOPProgressListener implements OnProgressListener {
		@Override
		public void onProgress(String message) {
			//No operation.
		}
	}

}

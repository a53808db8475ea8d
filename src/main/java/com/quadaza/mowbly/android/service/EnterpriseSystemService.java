/*
 * Downloads the system bundle into the file supplied by fileService and posts progress messages
 * along the way. The stored System definition in preferences is updated only when the download
 * returns 0. Any other return is logged as "no update". An IOException turns the result into 1 and
 * deletes the partial file.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.enterprise.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class EnterpriseSystemService extends SystemService {
	public EnterpriseSystemService(Context context) {
		super(context);
	}

	/**
	 * Hands the already-open stream to apiService, so the transport can be overridden separately
	 * from the logging and preference bookkeeping in the public method.
	 */
	protected int downloadSystem(com.quadaza.mowbly.system.System current, FileOutputStream stream) throws IOException {
		return apiService.downloadSystem(current, stream);
	}
	
	@Override
	public int downloadSystem(com.quadaza.mowbly.system.System current) {
		int result = 0;
		
		logger.debug("SystemManager", "System current version " + current.getVersion() + "[Build: " + current.getBuild() + "]");
		logger.debug("SystemManager", "Downloading system");
	
		publishProgress(context.getResources().getString(R.string.downloading_system));
		// Opening the stream truncates any existing system file before the download starts; it is
		// closed on every path.
		try (FileOutputStream stream = new FileOutputStream(fileService.getSystem())) {
			//Download System
			result = downloadSystem(current, stream);
			// Only zero counts as success; any other value leaves the stored System unchanged.
			if (result == 0) {
				logger.info("SystemManager", "Downloading system successful");
				preferenceService.setSystem(current);
			} else {
				logger.info("SystemManager", "No system updates available");
			}
		} catch (IOException ioe) {
			// Forces a nonzero result so callers see the failure, and deleteSystem runs so a
			// half-written file is not left behind.
			result = 1;
			//Clean up system file
			fileService.deleteSystem();
			logger.fatal("SystemManager", "Could not download system; Reason - " + ioe.getMessage());
			publishProgress(context.getResources().getString(R.string.downloading_failed_network_error));
		}
		return result;
	}
}

/*
 * On first run, installs the system from the archive bundled in the app instead of downloading it.
 * When no system is installed, downloadSystem copies the asset into the given stream, fills in the
 * system's build, version and update time from string resources, installs the anonymous packs and
 * returns 0. If the asset cannot be read, it still installs the anonymous packs and then falls
 * back to the parent's download. The parent's download also handles the case where a system is
 * already installed.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;
import android.content.res.Resources;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.custom_enterprise.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CustomEnterpriseSystemService extends EnterpriseSystemService {
	
	public CustomEnterpriseSystemService(Context context) {
		super(context);
	}
	
	@Override
	public int downloadSystem(com.quadaza.mowbly.system.System system, FileOutputStream fos) throws IOException {
			if(!isSystemInstalled()) {
				CustomEnterpriseFileService fileService = (CustomEnterpriseFileService) this.fileService;
				CustomEnterprisePackManager packManager = (CustomEnterprisePackManager) EnterpriseMowbly.getPackManager(); 
				try {
					this.fileService.copy(fileService.openAssetSystem(system), fos);
					Resources res = context.getResources();
					// Integer.parseInt and Long.parseLong throw NumberFormatException on a
					// non-numeric resource, and that exception is not caught here.
					system.setDownloadedBuild(Integer.parseInt(res.getString(R.string.system_build)));
					system.setDownloadedVersion(res.getString(R.string.system_version));
					system.setUpdatedOn(Long.parseLong(res.getString(R.string.system_updated_on)));
					packManager.installAnonymousPacks();
					return 0;
				} catch (IOException e) {
					logger.fatal("SystemManager", "Could not find system; Reason - " + e.getMessage());
					packManager.installAnonymousPacks();
					return super.downloadSystem(system, fos);
				}
			} else {
				return super.downloadSystem(system, fos);
			}
	}

}

package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;

import java.io.File;
import java.io.IOException;

public class LogsPusher {
	
	protected ApiService mApiService;
	
	public LogsPusher(ApiService apiService) {
		mApiService = apiService;
	}
	
	/**
	 * Pushes logged data to the server.
	 * @throws IOException
	 */
	public void push() throws IOException {
		// An IOException from fetching or pushing propagates and leaves the file untouched.
		CryptoEnterpriseFileService fileservice = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
		File file = fileservice.getLogsFile();

		//Truncate the file only if there was data and it was pushed to the server successfully
		if (file.length() > 0 && mApiService.pushLogs(file)) {
			try {
				// If truncation fails, the pushed entries stay in the file and are sent again on
				// the next push.
				fileservice.truncate(file);
			} catch (IOException e) {
				//We do not want this exception to come up as we have successfully pushed to the server
			}
		}

	}

}

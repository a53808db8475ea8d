/*
 * Reads resources bundled with the custom build. A helper turns an input stream into one string,
 * and two openers return asset streams: one for a pack file named after the pack and one for the
 * fixed system archive.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.pack.Pack;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CustomEnterpriseFileService extends EnterpriseFileService {
	
	@Inject
	public CustomEnterpriseFileService(@Named("Application") Context context) {
		super(context);
	}
	
	public String readFromStream(InputStream inputStream) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder text = new StringBuilder();
        String line;
        // readLine drops line terminators and none are added back, so a multi-line file comes back
        // as a single line; for example, "a\nb" gives "ab".
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }
		return text.toString();
	}

	public InputStream openAssetPack(Pack pack) throws IOException {
		return context.getResources().getAssets().open(pack.getName() + ".pack");
	}

	public InputStream openAssetSystem(com.quadaza.mowbly.system.System system) throws IOException {
		// The system argument is not used, so the same asset is opened every time.
		return context.getResources().getAssets().open("mowbly.zip");
	}
}

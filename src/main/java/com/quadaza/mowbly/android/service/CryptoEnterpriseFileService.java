/*
 * Passes text through the user-based cipher from EnterpriseMowbly.getCryptoUtils() on its way in
 * and out of the enterprise file service. Both write methods encrypt the content before the parent
 * stores it, and both read methods decrypt what the parent returns. Anything written here must be
 * read back through this class with the same user key.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;

import java.io.IOException;

/**
 * This service does userBased crypto operations.
 * 
 *
 */
public class CryptoEnterpriseFileService extends EnterpriseFileService {
	
	public CryptoEnterpriseFileService(Context context) {
		super(context);
	}
	
	@Override
	public boolean write(String path, String content, boolean append) throws IOException {
        boolean success = super.write(path, EnterpriseMowbly.getCryptoUtils().userBasedEncrypt(content), append);
        return success;
	}
	
	@Override
	public boolean writeData(String path, String content, boolean append) throws IOException {
		boolean success = super.writeData(path, EnterpriseMowbly.getCryptoUtils().userBasedEncrypt(content), append);
        return success;
	}
	
	@Override
	public String readData(String path) throws IOException {
		// The parent returns the stored ciphertext as it is, and decryption happens only after the
		// read.
		String encryptedInput = super.readData(path);
		String output = EnterpriseMowbly.getCryptoUtils().userBasedDecrypt(encryptedInput);
		return output;
	}
	
	@Override
	public String read(String path) throws IOException {
		String encryptedInput = super.read(path);
		String output = EnterpriseMowbly.getCryptoUtils().userBasedDecrypt(encryptedInput);
		return output;
	}
}

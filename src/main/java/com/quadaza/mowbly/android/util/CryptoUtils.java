/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and returns the
 * ciphertext as Base64 text. The device-based pair builds its key from the device identifier and
 * the package name, and stores that string in the shared deviceId field. The user-based pair mixes
 * the active account's password with that stored value, so it needs a device-based call on the
 * same instance first. Any exception that is caught is logged and returned as an empty string.
 */
package com.quadaza.mowbly.android.util;

import android.content.Context;
import android.util.Base64;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

	public class CryptoUtils {
	private final String ALGORITHM_KEY = "AES/ECB/PKCS5PADDING";
	private static Logger logger = Logger.getLogger();
	private static final String TAG = "Encryption";
	/**
	 * Set only by the device-based methods. While it is still null, the user-based key step throws
	 * a NullPointerException, which is caught, so those methods return an empty string.
	 */
	private String deviceId;

	private Context context;
	
	public CryptoUtils(Context mContext) {
		context = mContext;
	}
	
	/**
	 * Derives the key again on every call, so the output stays decryptable only while the device
	 * identifier, package name and app name stay the same.
	 */
	public String deviceBasedEncrypt(String plainText) { 
		try
		{
			
			deviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
			
			deviceId = deviceId + context.getPackageName();
			
		
			// Pads a short identifier with the app name so the 16-character cut below can succeed.
			// If the result is still under 16 characters, substring throws
			// StringIndexOutOfBoundsException to the caller.
			if (deviceId.length() < 17) {
				deviceId = deviceId + context.getString(R.string.app_name);
			}

			
			// The first 16 characters become the key bytes in the default charset, which gives a
			// 16-byte AES-128 key when the characters are single-byte. For example, a 20-character
			// device identifier keeps its first 16 characters and none of the package name.
			SecretKeySpec key = new SecretKeySpec(deviceId.substring(0, 16).getBytes(), "AES");
			
			Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			String encryptedString = Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
			return encryptedString; //Encrypted String
		}
		catch(NoSuchAlgorithmException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(InvalidKeyException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(IllegalBlockSizeException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(BadPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NullPointerException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		// Reached only after a caught exception. A successful encryption is never empty because
		// padding adds at least one block, so an empty string always means failure.
		return "";
	}
	public String deviceBasedDecrypt(String encryptedString) { 
		try
		{			deviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
			deviceId = deviceId + context.getPackageName();
			if (deviceId.length() < 17) {
				deviceId = deviceId + context.getString(R.string.app_name);
			}

						SecretKeySpec key = new SecretKeySpec(deviceId.substring(0, 16).getBytes(), "AES");
			
			Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Ciphertext made under a different key usually fails the padding check and ends in an
			// empty string. The decrypted bytes are read as UTF-8.
			String decryptedString = new String(cipher.doFinal(Base64.decode(encryptedString.getBytes(), Base64.DEFAULT)), "UTF-8");
			return decryptedString; //Decrypted String
		}		
		catch(UnsupportedEncodingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchAlgorithmException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(InvalidKeyException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(IllegalBlockSizeException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(BadPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NullPointerException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		return "";
	}
	
	/**
	 * Reuses the deviceId left by the last device-based call on this instance instead of reading
	 * it again.
	 */
	public String userBasedEncrypt(String plainText) { 
		try
		{			
			UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			// The key is the first 8 characters of the password followed by deviceId, then the
			// first 8 characters of deviceId. For example, the password "abc" with the deviceId
			// "XYZ12345..." gives "abcXYZ12" plus "XYZ12345". A password of 8 or more characters
			// fills the first half on its own.
			SecretKeySpec key = new SecretKeySpec(((activeAccount.getPassword() + deviceId).substring(0,8).concat(deviceId.substring(0, 8))).getBytes() , "AES");
			Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			String encryptedString = Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
			return encryptedString; //Encrypted String
		}
		catch(NoSuchAlgorithmException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(InvalidKeyException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(IllegalBlockSizeException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(BadPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NullPointerException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		return "";
	}
	/**
	 * Reverses userBasedEncrypt only while the password and the stored deviceId match the ones
	 * used to encrypt. After a password change the result is usually an empty string.
	 */
	public String userBasedDecrypt(String encryptedString) { 
		try
		{
			
			UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			SecretKeySpec key = new SecretKeySpec(((activeAccount.getPassword() + deviceId).substring(0,8).concat(deviceId.substring(0, 8))).getBytes() , "AES");
			Cipher cipher = Cipher.getInstance(ALGORITHM_KEY);
			cipher.init(Cipher.DECRYPT_MODE, key);
			String decryptedString = new String(cipher.doFinal(Base64.decode(encryptedString.getBytes(), Base64.DEFAULT)), "UTF-8");
			return decryptedString; //Decrypted String
		}		
		catch(UnsupportedEncodingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchAlgorithmException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NoSuchPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(InvalidKeyException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(IllegalBlockSizeException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(BadPaddingException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		catch(NullPointerException ex)
		{
			logger.error(TAG, ex.getMessage());
		}
		return "";
	}

}

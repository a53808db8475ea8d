/*
 * Exposes account, login and PIN operations as asynchronous methods marked with @Method. Each
 * method builds a Response whose code, result or error reports the outcome. All state is reached
 * through EnterpriseMowbly: the user account manager, the policy store, the API service for server
 * calls, and the preference service that holds the offline PIN block flag. Server replies are read
 * as JSON with a code field, where 103 is handled as success and mapped to a Response code of 200
 * or 1; any other code is passed through with the reply's msg text. The PIN methods read the
 * active account, so one must already be set.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.AccountsPolicy;
import com.quadaza.mowbly.policy.AccountsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Vector;

public class AccountManagerFeature extends BaseFeature{
	public static final String TAG = "AccountManagerFeature";	
	public static final String NAME = "accountmanager";
	private static final String AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE = "Could not connect to the server";
	private static final Logger logger = Logger.getLogger();
	/**
	 * Read once when the feature is created; it holds the offline PIN block flag that verifyPin
	 * sets and pinStatus clears.
	 */
	protected EnterprisePreferenceService preferenceService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
	
	public AccountManagerFeature() {
		super(NAME);
	}

	/**
	 * Returns every stored account with code 1; there is no failure path.
	 */
	@Method(args = {}, async=true)
	public Response getAccounts(){
		Response r = new Response();
		UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();		
		r.setCode(1);
		r.setResult(uam.getAccounts());		
		return r;		
	}
	
	/**
	 * Expects username, password and settings fields in the JSON. If an account with the same
	 * username exists, the store is left unchanged and code 0 is returned. settings is read only
	 * when the account is new.
	 */
	@Method(args = {
			@Argument(name="account", type = JsonObject.class)
	}, async=true)
	public Response addAccount(JsonObject account){		
		Response r = new Response();
		String username = account.get("username").getAsString();
		String password = account.get("password").getAsString();
		UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();		
		if(uam.getAccountByName(username) != null){
			r.setCode(0);
			r.setError("Account already exists");			
		} else {
			JsonObject settings = account.get("settings").getAsJsonObject();
			UserAccount ua = new UserAccount(username, password, settings);
			uam.addAccount(ua);	
			r.setCode(1);
		}
		return r;		
	}	
	
	/**
	 * Checks the accounts policy against the current account count, then authenticates with the
	 * server without storing anything. On success the reply's data becomes the result, with code
	 * 200.
	 */
	@Method(args = {
			@Argument(name="username", type = String.class),
			@Argument(name="password", type = String.class)
	}, async=true)
	public Response validateAccount(String username, String password) {
		Response r = new Response();
		final UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();
		AccountsPolicy accountsPolicy = EnterpriseMowbly.getPolicyStore().getAccountsPolicy();
		final int accountsCount = uam.getAccounts().size();// Account being validated in not yet created
		try {
			accountsPolicy.enforce(new AccountsPolicyRequest() {
				// Zero here, while verifyUser reads the timeout from a string resource instead.
				public long getClearDataAfterLogout() {
					return 0;
				}
				public int getCurrentAccountsCount() {
					return accountsCount;
				}
			});
		} catch (PolicyViolationException pve) {
			// A policy violation ends the call before any server request is made, and the code is
			// left unset.
			r.setError(pve.getMessage());
			return r;
		}
		try {
			// assume failure
			r.setResult(false);
			final JsonObject response = EnterpriseMowbly.getApiService().authenticate(username, password);
			// Only a reply with code 103 replaces the false result set above.
			if(response != null) {
				int code = response.get("code").getAsInt();
				// set the response code.
				if(code == 103) {
					r.setCode(200);
					r.setResult(response.get("data"));
				} else {
					r.setCode(code);
					r.setError(response.get("msg").getAsString());
				}
			} else {
				// A null reply and an IOException both end with the same server error text, so the
				// caller sees no difference between them.
				logger.error(TAG, "Authentication failed for " + username);
				r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
			}
		} catch(IOException ioe) {
			logger.error(TAG, "Authentication failed for " + username + ";Reason - "
					+ ioe.getMessage());
			r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
		}
		return r;
	}	
	
	/**
	 * Marks the named account as new, makes it the active account and asks the page activity to
	 * check for pack updates. On success it returns null rather than a Response; an unknown
	 * username gives code 0.
	 */
	@Method(args = {
			@Argument(name="username", type = String.class),			
	}, async=true)
 public Response switchAccount(String username){
  Response r = new Response();
  UserAccountManager uam = EnterpriseMowbly.getUserAccountManager(); 
  UserAccount ua = uam.getAccountByName(username);
  if(ua == null){
   r.setCode(0);
   r.setError("No account found by username "+username);    
   return r;
  } else {
   logger.info(TAG, "Switching to "+ua);
   ua.setNewAccount(true);
   uam.setActiveAccount(ua); 
   ((EnterprisePageActivity) EnterpriseMowbly.getPageActivity()).checkForPackUpdates();
  }
  return null;
 } 

	/**
	 * Declared with callback=true, so the outcome of the deletion is delivered through the
	 * AsyncResultExecutor handed to the manager, which posts it to the page under callbackId. The
	 * method itself returns null once deletion starts, and returns a Response only when the
	 * username is unknown.
	 */
	@Method(args = {
			@Argument(name="username", type = String.class),			
	}, async=true, callback=true)
	public Response deleteAccount(String username, String callbackId){
		Response r = new Response();
		// The shared Mowbly.taskComplete flag is set before the lookup, so it is set even when no
		// account matches.
		Mowbly.taskComplete = true;
		final UserAccountManager uam = EnterpriseMowbly.getUserAccountManager(); 
		UserAccount ua = uam.getAccountByName(username);
		if(ua == null){
			r.setCode(0);
			r.setError("No account found by username "+username);		
			return r;
		} else {
			uam.deleteAccount(ua, new AsyncResultExecutor((FeatureBinder) binder, callbackId, this));
		}
		return null;
	}
	/**
	 * Only the password changes; the username in the JSON selects which stored account is updated.
	 */
	@Method(args = {
			@Argument(name="account", type = JsonObject.class)
	}, async=true)
	public Response updateAccount(JsonObject account) {
		Response r = new Response();
		String username = account.get("username").getAsString();
		String password = account.get("password").getAsString();
		UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();
		// This temporary account is built only to obtain the value from getEncryptedPassword,
		// which then replaces the stored account's password. It is built before the existence
		// check.
		UserAccount ua = new UserAccount(username, password, true);
		UserAccount oldUA = uam.getAccountByName(username);
		if (oldUA == null) {
			r.setCode(0);
			r.setError("No account found by username " + username);
		} else {
			logger.info(TAG, "Updating " + oldUA);
			oldUA.setPassword(ua.getEncryptedPassword());
			uam.updateAccount(oldUA);
			r.setCode(1);
		}
		return r;
	}
	/**
	 * Asks the server to change the password, authenticating with the old account's username and
	 * password. The local account is looked up only to confirm it exists and is not modified here.
	 * Success gives code 200 and result true.
	 */
	@Method(args = {
			@Argument(name="oldAccount", type = JsonObject.class),
			@Argument(name="newAccount", type = JsonObject.class)
	}, async=true)
	public Response postAccount(JsonObject oldAccount, JsonObject newAccount) {
		Response r = new Response();
		String username = oldAccount.get("username").getAsString();
		String password = oldAccount.get("password").getAsString();
		String newPassword = newAccount.get("password").getAsString();
		UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();
		UserAccount oldUA = uam.getAccountByName(username);
		if (oldUA == null) {
			r.setCode(0);
			r.setError("No account found by username " + username);
		} else {
			try {
				// assume failure
				r.setResult(false);
				final JsonObject response = EnterpriseMowbly.getApiService().changePassword(username, password, newPassword);
				if (response != null) {
					int code = response.get("code").getAsInt();
					// set the response code.
					if (code == 103) {
						r.setCode(200);
						r.setResult(true);
					} else {
						r.setCode(code);
						r.setError(response.get("msg").getAsString());
					}
				} else {
					logger.error(TAG, "Authentication failed for " + username);
					r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);// server
																				// error
				}
			} catch (IOException ioe) {
				logger.error(TAG, "Authentication failed for " + username
						+ ";Reason - " + ioe.getMessage());
				r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);// server
																			// error
			}
		}
		return r;
	}	


	/**
	 * Returns the values of the pack manager's pack map as the result, with code 1.
	 */
	@Method(args = {}, async=true)
	public Response getPackInfo(){
		Response r = new Response();
		Vector<Pack> packs =	EnterpriseMowbly.getPackManager().getPacks().values();
		r.setCode(1);
		r.setResult(packs);		
		return r;			
	}	

/**
 * Checks a PIN for the active account either with the server or locally. With use_password_as_pin
 * the PIN is compared with the account password (authenticate when online); otherwise it is
 * compared with the stored PIN value (verifyPin when online, sending the attempt number). A match
 * resets attempts, clears the account status and closes the PIN page; a miss increments the
 * attempt count.
 */
@Method(args = {
		@Argument(name="pin", type = String.class)
}, async=true)
	public Response verifyPin(final String pin) throws IOException {
		final Response r = new Response();
		final EnterprisePageActivity pageActivity = (EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		String username = activeAccount.getUsername();
		String password = activeAccount.getPassword();
		int pinAttemp = activeAccount.getPinAttempts();
		// Number of this attempt, sent to the server with the pin
		int attempt = pinAttemp + 1;
		boolean useSimplePin = (Boolean) (EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
				getConstraint("use_password_as_pin")).getCloudValue();
		boolean offlinePinVerify = true;
		boolean usePinOffline = (Boolean) (EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
				getConstraint("use_pin_offline")).getCloudValue();
		// Online checking needs both a connection and use_pin_offline off. offlinePinVerify starts
		// true, so only the else branch turns it off.
		if (usePinOffline || !Mowbly.getNetworkService().isConnected()) {
			offlinePinVerify = true;
		} else {
			offlinePinVerify = false;
			final Boolean writeNull = true;
			// assume failure
			r.setResult(false);
			JsonObject response;
			if(useSimplePin){
				response = EnterpriseMowbly.getApiService().authenticate(username,pin);
			} else {
				response = EnterpriseMowbly.getApiService().verifyPin(username,password, pin,attempt);			
			}
			if (response != null) {
				int code = response.get("code").getAsInt();
				if (code == 103) {
					activeAccount.resetPinAttempts();// reset the pin attempts
					activeAccount.setStatus(false);
					// closePinPage acts on the UI, so it is posted to the activity's UI thread
					// instead of running inside this call.
					pageActivity.runOnUiThread(new Runnable() {
					    public void run() {
					    	pageActivity.closePinPage(); 
					    }
					});
					r.setCode(200);
					r.setResult(writeNull);
				} else if(code == 529) {
					activeAccount.updatePinAttempts();
					r.setCode(code);
					r.setError(response.get("msg").getAsString());
				} else {
					activeAccount.updatePinAttempts();
					r.setCode(code);
					r.setError(response.get("msg").getAsString());
				}
			} else {
				// A null reply falls back to local checking, which then overwrites the false
				// result set above.
				offlinePinVerify = true;
			}
		}
		// Once the offline attempts are used up, no offline pin is taken until the block is
		// synchronized with the server.
		if(offlinePinVerify && preferenceService.getOfflinePinBlockStatus()){
			r.setCode(0);
			r.setError("Pin blocked");
		} else if(offlinePinVerify){
			int pinAttempts;
			final Boolean writeNull = true;
			if (!useSimplePin) {
				if (pin.equals(activeAccount.getPinValue())) {
					activeAccount.resetPinAttempts();
					activeAccount.setStatus(false);
					pageActivity.runOnUiThread(new Runnable() {
							public void run() {
								pageActivity.closePinPage();
					    }
					});
					r.setCode(200);
					r.setResult(writeNull);
				} else {
					activeAccount.updatePinAttempts();
					pinAttempts = activeAccount.getPinAttempts();
					// The policy value is turned into a string before parsing, so any stored type
					// that prints as a number works. For example, with max_attempts 3 and two
					// earlier misses, this miss makes the count 3 and sets the block, so later
					// offline tries return Pin blocked.
					if(pinAttempts >= Integer.parseInt(
							String.valueOf((EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy()).getConstraint("max_attempts").getCloudValue()))){
						preferenceService.setOfflinePinBlockStatus(true);
					}
					r.setCode(0);
					r.setError("Invalid Pin");
				}
			} else {
				// With use_password_as_pin on, the PIN is compared with the account's stored
				// password.
				if (pin.equals(password)) {
					activeAccount.resetPinAttempts();
					activeAccount.setStatus(false);
					pageActivity.runOnUiThread(new Runnable() {
					    public void run() {
					    	pageActivity.closePinPage(); 
					    }
					});
					r.setCode(200);
					r.setResult(writeNull);
				} else {
					activeAccount.updatePinAttempts();
					pinAttempts = activeAccount.getPinAttempts();
					if(pinAttempts >= Integer.parseInt(String.valueOf(EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("max_attempts").getCloudValue()))){
						preferenceService.setOfflinePinBlockStatus(true);
					}
					r.setCode(0);
					r.setError("Invalid Pin");
				}
			}
		}
		return r;
	}

	/**
	 * Sets a new PIN on the active account. With use_pin_offline on, the PIN is stored locally and
	 * the call succeeds at once. Otherwise the server's resetPin must return 103 before the value
	 * is stored. Success gives code 1 and result true; failures start from code 0.
	 */
	@Method(args = {
	@Argument(name="pinValue", type = String.class)
	}, async=true)
	public Response createPin(String pinValue){
		final Response r = new Response();
		boolean offlinePinVerify;
        boolean usePinOffline = (Boolean) (EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
               getConstraint("use_pin_offline")).getCloudValue();
		if(usePinOffline){
			offlinePinVerify = true;
		} else {
			offlinePinVerify = false;
		}
		r.setCode(0);
		UserAccount activeAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		String username = activeAccount.getUsername();
		String password = activeAccount.getPassword();
		// getPinInfoString returning the text null means no PIN record exists yet, so a fresh one
		// with zero attempts is created before the value is set.
		boolean isPinJson = EnterpriseMowbly.getUserAccountManager().getActiveAccount().
				getPinInfoString().equals("null");
		//PinInfo object created so that the pin information is available if offline pin is set to true.
		if(isPinJson){
			JsonObject pinInfo = new JsonObject();
			pinInfo.addProperty("value", pinValue);
			pinInfo.addProperty("attempts", 0);
			pinInfo.addProperty("pinStatus", 1);
			pinInfo.addProperty("status", 1);
			activeAccount.setPinInfo(pinInfo);
		}
		if (!offlinePinVerify) {
			final Boolean writeNull = true;
			JsonObject response;
			try {
				// The argument order is the PIN value first, then username and password.
				response = EnterpriseMowbly.getApiService().resetPin(pinValue,username,password);
				if (response != null) {
					int code = response.get("code").getAsInt();
					if (code == 103) {
						activeAccount.setPinValue(pinValue);
						activeAccount.resetPinAttempts();
						r.setCode(1);
						r.setResult(writeNull);
					} else {
						r.setCode(code);
						r.setError(response.get("msg").getAsString());
					}
				} else {
					r.setError("User operation failed - Response is null");//server error
				}
			} catch (IOException e) {
				logger.error(TAG, "create pin failed for " + username + ";Reason - "
						+ e.getMessage());
				r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
			}
		} else {
			final Boolean writeNull = true;
			r.setResult(writeNull);
			activeAccount.setPinValue(pinValue);
			activeAccount.resetPinAttempts();
			r.setCode(1);
		}
		return r;
	}

	/**
	 * Returns the remaining PIN attempts as max_attempts minus the active account's used attempts.
	 * When use_pin_offline is off and the device is online, it first pushes a set offline block to
	 * the server and clears the flag. If no attempts remain, it asks the server whether the PIN is
	 * usable again. Example: max 5 and used 5 give 0; if the reply has code 103 and
	 * data.pin.status 1, attempts reset and 5 is returned.
	 */
	@Method(args = {}, async=true)
	public Response pinStatus() throws IOException {
		final Response r = new Response();
		int attempts;
		Boolean usePassAsPin;
		UserAccountManager userAccount = EnterpriseMowbly.getUserAccountManager();
		UserAccount activeAccount = userAccount.getActiveAccount();
		String username = activeAccount.getUsername();
		String password = activeAccount.getPassword();
		String pinValue = activeAccount.getPinValue();
		int usedAttempts = activeAccount.getPinAttempts();
		// usePassAsPin holds the value of the use_pin_offline constraint.
		usePassAsPin = (Boolean) (EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
				getConstraint("use_pin_offline")).getCloudValue();
		String maxAttempt = String.valueOf(EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
		  				getConstraint("max_attempts").getCloudValue());
		  int maxAttemptInt = Integer.parseInt(maxAttempt);
		  int remAttemptsValue = maxAttemptInt - usedAttempts;
		if(!usePassAsPin&&preferenceService.getOfflinePinBlockStatus()&&Mowbly.getNetworkService().isConnected()){
			EnterpriseMowbly.getApiService().synchronizePin(username, password, pinValue);
			preferenceService.setOfflinePinBlockStatus(false);
		}
		if(remAttemptsValue==0&&!usePassAsPin&&Mowbly.getNetworkService().isConnected()){
			JsonObject response = EnterpriseMowbly.getApiService().synchronizeUser(username, password);
			if (response != null) {
				int code = response.get("code").getAsInt();
				if ((code == 103) && (response.get("data").
						getAsJsonObject().get("pin").getAsJsonObject().get("status").getAsInt() == 1)) {
					activeAccount.resetPinAttempts();
					remAttemptsValue = maxAttemptInt;
				}
			} else {
				// A null reply sets an error, but the method still returns code 1 with the
				// unchanged remaining count.
				logger.error(TAG, "Authentication failed for " + username);
				r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
			}
		}
		attempts=remAttemptsValue;
		r.setCode(1);
		r.setResult(attempts);
		return r;
	}

	/**
	 * Works like validateAccount, but on a 103 reply it stores the account through
	 * addIfNeededAccount and returns the whole server reply with code 1. A false from that call is
	 * reported as an existing account, with code 0.
	 */
	@Method(args = {
			@Argument(name="username", type = String.class),
			@Argument(name="password", type = String.class)
	}, async=true)
	public Response verifyUser(String username, String password){
		Response r = new Response();
		final UserAccountManager uam = EnterpriseMowbly.getUserAccountManager();
		AccountsPolicy accountsPolicy = EnterpriseMowbly.getPolicyStore().getAccountsPolicy();
		final int accountsCount = uam.getAccounts().size();// Account being validated in not yet created
		try {
			accountsPolicy.enforce(new AccountsPolicyRequest() {
				public long getClearDataAfterLogout() {
					// Parsed each time the policy asks for it; the resource must hold a number, or
					// parseLong throws.
					return Long.parseLong(Mowbly.getPageActivity().getString(R.string.account_clear_timeout));
				}
				public int getCurrentAccountsCount() {
					return accountsCount;
				}
			});
		} catch (PolicyViolationException pve) {
			r.setError(pve.getMessage());
			return r;
		}
		try {
			r.setResult(false);
			JsonObject response = EnterpriseMowbly.getApiService().authenticate(username, password);
			if(response != null) {
				int code = response.get("code").getAsInt();
				if(code == 103) {
					if(uam.addIfNeededAccount(username, password, response.get("data").getAsJsonObject())){
						r.setCode(1);
						r.setResult(response);
					} else {
						r.setCode(0);
						r.setError("Account already exists");
					}
				} else {
					r.setCode(code);
					r.setError(response.get("msg").getAsString());
				}
			} else {
				logger.error(TAG, "Authentication failed for " + username);
				r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
			}
		} catch(IOException ioe) {
			logger.error(TAG, "Authentication failed for " + username + ";Reason - "
					+ ioe.getMessage());
			r.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);//server error
		}	
		return r;
	}
	
}

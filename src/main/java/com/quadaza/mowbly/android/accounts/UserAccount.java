/*
 * Holds one user's account: username, a password kept device-encrypted, names, roles, custom
 * properties and three nested records for user meta, profile and PIN state. The nested records are
 * read from two JSON layouts. The JsonObject constructors read the server keys such as custommeta,
 * systemrole, pin and _createdon. The JsonElement constructors, reached through the
 * setX(JsonElement) methods, read keys equal to the field names, which is what the Gson strings
 * from getUserMetaString and its siblings contain. PIN changes made through updatePinAttempts,
 * resetPinAttempts and setStatus are written back at once through the enterprise account manager.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class UserAccount implements Account {
	private static final String TAG  = "UserAccount"; 
	
	private String username;							
	private String password;
	private String firstName;
	private String lastName;
	private String[] roles;
	private JsonObject customProperties;
	/**
	 * 0 until setDeletedOn is called, for example by the deserializer when the stored JSON carries
	 * deletedOn.
	 */
	private long deletedOn = 0;
	private PINInfo pinInfo;
	private UserMeta userMeta;
	private UserProfile userProfile;
	private boolean isNewAccount;

    /**
     * Instance field fetched when the account is built; the three *String getters serialize the
     * nested records through it.
     */
    GsonUtils gsonUtils = Mowbly.getGsonUtils();
	
	private static Logger logger = Logger.getLogger();

	/**
	 * Key names for reading JSON; within this class only Users, CustomProperties and Roles are
	 * used as lookups.
	 */
	public static String Users = "users";
	public static String UserMeta = "usermeta";
	public static String UserProfile ="userprofile";
	public static String PinInfo = "pininfo";

	public static String CustomProperties = "customproperties";

	public static String FirstName = "firstname";

	public static String LastName ="lastName";

	public static String Roles = "roles";
	
	/**
	 * Stores the password exactly as given with no encryption, yet getPassword decrypts whatever
	 * is stored.
	 */
	public UserAccount(String username, String password) {
		setUsername(username);
		setPassword(password);
	}

	/**
	 * Expects a "users" element (JSON null allowed), "usersmeta" and "userprofiles" objects, and
	 * an optional "pin" object. Because each nested value is passed as a JsonObject, the
	 * JsonObject overloads of UserMeta, UserProfile and PINInfo run and read the server key names.
	 */
	public UserAccount(String username, String password, JsonObject detailsJson) {
		setUsername(username);
		setPassword(EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(password));
		
		JsonElement details = detailsJson.getAsJsonObject().get(Users);
		
		if(!details.isJsonNull()) {
		JsonObject userDetailsObject = details.getAsJsonObject();
		// The fname, lname and customproperties keys must be present; a JSON null becomes a null
		// field.
		setFirstname(userDetailsObject.get("fname").isJsonNull() ? null: userDetailsObject.get("fname").getAsString());
        setLastName(userDetailsObject.get("lname").isJsonNull() ? null : userDetailsObject.get("lname").getAsString());
        setCustomProperties(userDetailsObject.get(CustomProperties).isJsonNull() ? null : userDetailsObject.get(CustomProperties).getAsJsonObject());
        // A missing roles key gives an empty roles array rather than null.
        setRoles(userDetailsObject.get(Roles) != null ? userDetailsObject.get(Roles).getAsJsonArray() : new JsonArray());
		
		}
		else{
			   // Keeps roles non-null in this constructor even when the users element is JSON
			   // null.
			   setRoles(new JsonArray());
		}
		userMeta = new UserMeta(detailsJson.getAsJsonObject().get("usersmeta").getAsJsonObject());
		userProfile =new UserProfile(detailsJson.getAsJsonObject().get("userprofiles").getAsJsonObject());
		// pinInfo stays null without a "pin" key; getStatus and resetPinAttempts allow that, the
		// other PIN methods dereference it.
		if(detailsJson.getAsJsonObject().get("pin") != null) {
		pinInfo =new PINInfo( detailsJson.getAsJsonObject().get("pin").getAsJsonObject());
		}
		}
	
	public UserAccount(String username, String password, boolean isEncrypted) {
		setUsername(username);
		// the password is only stored when the flag is set
		if(isEncrypted) {
		setPassword(EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(password));
		}
	}
	
	@Override
	public String getUsername() {
		return username;
	}

	/**
	 * Decrypts on every call; getEncryptedPassword returns the stored form unchanged.
	 */
	@Override
	public String getPassword() {
		return EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(password);
	}

	public String getEncryptedPassword() {
		return password;
		
	}
	
	/**
	 * Every constructor calls this first, so username is never null, which equals relies on.
	 */
	public void setUsername(String username) {
		if(username == null) {
			throw new NullPointerException("username cannot be null");
		}
		this.username = username;
	}

	public void setPassword(String password) {
		if(password == null) {
			throw new NullPointerException("password cannot be null");
		}
		this.password = password;
	}

	
	public void setFirstname(String firstname) {
		this.firstName = firstname;
	}
	
	public void setLastName(String lastname){
	this.lastName = lastname;
    }

	public void setCustomProperties(JsonObject customProperties) {
		this.customProperties = customProperties == null ? null : customProperties;
	}
	
	/**
	 * Reads each element with getAsString; for example ["admin","sales"] gives {"admin","sales"},
	 * and an empty array gives a zero-length array.
	 */
	public void setRoles(JsonArray rolesArray) {
		roles = rolesArray.size()>0 ? new String[rolesArray.size()]: new String[0];
		for(int i=0; i<rolesArray.size(); i++) {
			this.roles[i] = rolesArray.get(i).getAsString();
		}
	}
	
	/**
	 * Splits on commas with no trimming: "a, b" gives "a" and " b", and an empty string gives one
	 * empty role.
	 */
	public void setRoles(String rolesArray) {
		 roles = rolesArray.split(",");
	}

	/**
	 * The parameter's static type is JsonElement, so the JsonElement constructor runs and reads
	 * field-named keys such as pinStatus; a JSON null yields a record with default values.
	 */
	public void setPinInfo(JsonElement pinInfoObject){
		setPinInfo(new PINInfo(pinInfoObject));
	}
	/**
	 * Uses the JsonElement constructor, which reads customMeta, systemRole and userStatus rather
	 * than the server keys.
	 */
	public void setUserMeta(JsonElement usermetaObject){
		setUserMeta(new UserMeta(usermetaObject));
	}
	/**
	 * Uses the JsonElement constructor, which reads createdOn and modifiedOn rather than
	 * _createdon and _modifiedon.
	 */
	public void setUserProfile(JsonElement userProfileObject){
		setUserProfile(new UserProfile(userProfileObject));
	}
	/**
	 * Null is rejected, so PIN state cannot be cleared through this setter.
	 */
	public void setPinInfo(PINInfo pinInfo) {
		if (pinInfo == null) {
			throw new NullPointerException("PinInfo cannot be null");
		}
		this.pinInfo = pinInfo;
	}
	public void setUserMeta(UserMeta userMeta) {
		if (userMeta == null) {
			throw new NullPointerException("Usermeta cannot be null");
		}
		this.userMeta = userMeta;
	}

	@Override
	public long getDeletedOn() {
		return deletedOn;
	}
	
	public void setDeletedOn(long deletedOn) {
		this.deletedOn = deletedOn;
	}

	public void setUserProfile(UserProfile userProfile) {
		if (userProfile == null) {
			throw new NullPointerException("userProfile cannot be null");
		}
		this.userProfile = userProfile;
	}

	/**
	 * Accounts are equal when their usernames match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == this) return true;
		if((o == null) || (! (o instanceof UserAccount))) {
			return false;
		}
			
		UserAccount userAccount = (UserAccount) o;
		return getUsername().equals(userAccount.getUsername());
	 }
	 
	@Override
	public String toString() {
		return "Account [" + username + "]";
	}

	@Override
	public JsonObject getCustomProperties() {
		return customProperties;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}


	@Override
	public String[] getRoles() {
		return roles;
	}

	/**
	 * Like getPinValue and setPinValue, this delegates with no null check, so pinInfo must already
	 * be set.
	 */
	@Override
	public int getPinAttempts() {
		return pinInfo.getPinAttempts();
	}

	@Override
	public String getPinValue() {
		return pinInfo.getPinValue();
	}

	/**
	 * Increments the count in memory, then persists the whole account so the new count is written
	 * back immediately.
	 */
	@Override
	public void updatePinAttempts() {
		pinInfo.updatePinAttempts();
		EnterpriseMowbly.getUserAccountManager().updateAccount(this);
	}
	
	/**
	 * Sets attempts to 0 and persists; does nothing at all when no PIN record exists.
	 */
	@Override
	public void resetPinAttempts() {
		if(pinInfo!=null) {
			pinInfo.resetPinAttempts(0);
			EnterpriseMowbly.getUserAccountManager().updateAccount(this);
		}
	}
	@Override
	public void setPinValue(String pinvalue) {
		this.pinInfo.setPinValue(pinvalue);
	}

	/**
	 * Order is update status, persist the account, then ask the current page activity to check for
	 * pack updates; that activity must be an EnterprisePageActivity for the cast to succeed.
	 */
	public void setStatus(boolean status) {
		this.pinInfo.setStatus(status);
		EnterpriseMowbly.getUserAccountManager().updateAccount(this);
			((EnterprisePageActivity)EnterpriseMowbly.getPageActivity()).checkForPackUpdates();
	}

	/**
	 * false when no PIN record exists.
	 */
	public boolean getStatus() {
		return  pinInfo == null ? false : pinInfo.getStatus();
	}

	@Override
	public int getSystemRole(){
		// -1 without a meta record, so isAdmin, isDev and isAppUser, which compare against 0, 1
		// and 2, are then all false.
		return userMeta == null ? -1 : userMeta.getSystemRole();
	}

	/**
	 * Gson output of the record, using field names that the JsonElement constructors read back; a
	 * null record gives the string "null".
	 */
	@Override
	public String getPinInfoString() {
		return gsonUtils.getGson().toJson(pinInfo);
	}

	@Override
	public String getUserMetaString() {
		return gsonUtils.getGson().toJson(userMeta);
	}

	@Override
	public String getUserProfileString() {
		return gsonUtils.getGson().toJson(userProfile);
	}

    public boolean isAdmin() {
		return getSystemRole() == 0;
    }

	public boolean isDev() {
		return getSystemRole() == 1;
	}

	public boolean isAppUser() {
		return getSystemRole() == 2;
	}

	public boolean isNewAccount() {
		return isNewAccount;
	}

	public void setNewAccount(boolean isNewAccount) {
		this.isNewAccount = isNewAccount;
	}

	public class UserMeta {
		private String customMeta;
		private String email;
		private int systemRole;
		private int userStatus;

		public UserMeta(JsonObject usermetaObject) {
			// A JSON null custommeta becomes a single space, not null; email, systemrole and
			// status must be present and non-null. Example: systemrole 2 makes isAppUser true.
			customMeta = usermetaObject.getAsJsonObject().get("custommeta").isJsonNull() ? " " : usermetaObject.getAsJsonObject().get("custommeta").getAsString();
			email = usermetaObject.getAsJsonObject().get("email").getAsString();
			systemRole = usermetaObject.getAsJsonObject().get("systemrole").getAsInt();
			userStatus = usermetaObject.getAsJsonObject().get("status").getAsInt();
		}

		/**
		 * JSON null leaves every field at its default, so such a record reports system role 0 and
		 * isAdmin returns true.
		 */
		public UserMeta(JsonElement usermeta){

			if(!usermeta.isJsonNull()) {
				customMeta = usermeta.getAsJsonObject().get("customMeta").getAsString();
				email = usermeta.getAsJsonObject().get("email").getAsString();
				systemRole = usermeta.getAsJsonObject().get("systemRole").getAsInt();
				userStatus = usermeta.getAsJsonObject().get("userStatus").getAsInt();
			}
		}

		public String getCustomMeta() {
			return customMeta;
		}

		public String getEmail() {
			return email;
		}

		public int getSystemRole() {
			return systemRole;
		}

		public int getUserStatus() {
			return userStatus;
		}

		public void setCustomMeta(String customMeta) {
			this.customMeta = customMeta;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public void setSystemRole(int systemRole) {
			this.systemRole = systemRole;
		}

		public void setUserStatus(int status) {
			this.userStatus = status;
		}
	}
	public class UserProfile{
		private String aboutme;
		private String occupation;
		private String country;
		private String city;
		private Long createdOn;

		private Long modifiedOn;
		public UserProfile(JsonObject userprofileObject) {
  			// A JSON null in any of the four text fields becomes a single space.
  			aboutme = userprofileObject.getAsJsonObject().get("aboutme").isJsonNull() ?" " : userprofileObject.getAsJsonObject().get("aboutme").getAsString();
			occupation = userprofileObject.getAsJsonObject().get("occupation").isJsonNull() ?" " : userprofileObject.getAsJsonObject().get("occupation").getAsString();
			country = userprofileObject.getAsJsonObject().get("country").isJsonNull() ?" " :  userprofileObject.getAsJsonObject().get("country").getAsString();
			city = userprofileObject.getAsJsonObject().get("city").isJsonNull() ? " " : userprofileObject.getAsJsonObject().get("city").getAsString();
			// A missing _createdon or _modifiedon gives 0.
			createdOn = userprofileObject.getAsJsonObject().get("_createdon") != null ? userprofileObject.getAsJsonObject().get("_createdon").getAsLong() : 0L;
			modifiedOn = userprofileObject.getAsJsonObject().get("_modifiedon") != null ? userprofileObject.getAsJsonObject().get("_modifiedon").getAsLong() : 0L;
		}

		public UserProfile(JsonElement userprofile) {

			// JSON null leaves all six fields null.
			if(!userprofile.isJsonNull()) {
				aboutme = userprofile.getAsJsonObject().get("aboutme").getAsString();
				occupation = userprofile.getAsJsonObject().get("occupation").getAsString();
				country = userprofile.getAsJsonObject().get("country").getAsString();
				city = userprofile.getAsJsonObject().get("city").getAsString();
				createdOn = userprofile.getAsJsonObject().get("createdOn").getAsLong();
				modifiedOn = userprofile.getAsJsonObject().get("modifiedOn").getAsLong();
			}
		}

		public String getAboutme() {
			return aboutme;
		}

		public String getOccupation() {
			return occupation;
		}

		public String getCountry() {
			return country;
		}

		public String getCity() {
			return city;
		}

		public Long getCreatedOn() {
			return createdOn;
		}

		public Long getModifiedOn() {
			return modifiedOn;
		}

		public void setAboutme(String aboutme) {
			this.aboutme = aboutme;
		}

		public void setOccupation(String occupation) {
			this.occupation = occupation;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public void setCreatedOn(Long createdOn) {
			this.createdOn = createdOn;
		}

		public void setModifiedOn(Long modifiedOn) {
			this.modifiedOn = modifiedOn;
		}
	}
	public class PINInfo {
		private String value;
		private int attempts;
		private int pinStatus;
		private boolean status =false;

		public PINInfo(JsonElement pinObject) {
			if (!pinObject.isJsonNull()) {
				// A JSON null in attempts, pinStatus or status throws
				// UnsupportedOperationException; it is logged with the raw object, and fields
				// assigned before it keep their values.
				try {
					JsonElement jsonElement = pinObject.getAsJsonObject().get("value");
					// A JSON null value gives a null PIN value.
					value = jsonElement.isJsonNull() ? null : jsonElement.getAsString();
					attempts = pinObject.getAsJsonObject().get("attempts").getAsInt();
					pinStatus = pinObject.getAsJsonObject().get("pinStatus").getAsInt();
					status = pinObject.getAsJsonObject().get("status").getAsBoolean();
				}catch (UnsupportedOperationException uoe){
					logger.error(TAG, uoe.getLocalizedMessage()+pinObject.getAsJsonObject().toString());
				}
			}
		}

		public PINInfo(JsonObject object) {
			// Server layout: "pin" holds the value and the integer "status" goes to pinStatus; the
			// boolean status stays false until setStatus.
			value = object.getAsJsonObject().get("pin").getAsString();
			attempts = object.getAsJsonObject().get("attempts").getAsInt();
			pinStatus = object.getAsJsonObject().get("status").getAsInt();

		}

		public String getPinValue() {
			return value;
		}

		public int getPinAttempts() {
			return attempts;
		}
		public boolean getStatus(){
			return status;
		}

		public void setPinValue(String value) {
			this.value = value;
		}

		public void resetPinAttempts(int value) {
			this.attempts = value;
		}

		/**
		 * Adds one per call with no upper bound; only resetPinAttempts lowers it.
		 */
		public void updatePinAttempts() {
			attempts = attempts + 1;
		}

		public void setStatus(boolean newStatus) {
			this.status = newStatus;
		}

		public int getPinStatus() {
			return pinStatus;
		}

		public void setPinStatus(int pinStatus) {
			this.pinStatus = pinStatus;
		}
	}
}

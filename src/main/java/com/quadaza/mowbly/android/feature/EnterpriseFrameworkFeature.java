/*
 * Bridges page script calls to enterprise services: client settings through the preference
 * service, text resources from the active account's pack directory, version info extended with
 * system details, and the page activity's pin page and list fragments. Results are Responses with
 * code 1 on success or code 0 with an error message, while settings changes restart the app and
 * return null. UI work is posted to the activity's UI thread because these methods are declared
 * async.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class EnterpriseFrameworkFeature extends FrameworkFeature{
	/**
	 * Looked up once per instance and cast, so the registered preference service must be the
	 * enterprise one.
	 */
	protected EnterprisePreferenceService eps = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
	
	@Method(args = {}, async = true)
	public Response getClientSettings(){
		JsonObject clientSettings = this.eps.getClientSettings();
		Response response = new Response();
		response.setCode(1);
		response.setResult(clientSettings);
		return response;
	}
	
	@Method(args = {}, async = true)
	public Response getDefaultClientSettings(){
		JsonObject defaultClientSettings = eps.getDefaultClientSettings();
		Response response = new Response();
		response.setCode(1);
		response.setResult(defaultClientSettings);
		return response;
	}

	@Method(args = @Argument(name="settings", type=JsonObject.class), async = true)
	public Response setClientSettings(JsonObject settings){
		this.eps.setClientSettings(settings);
		// Settings take effect only through a restart of the app from the current activity, so no
		// Response is built and null is returned.
		EnterpriseMowbly.restart(((EnterpriseFeatureBinder)binder).getActivity());
		return null;
	}
	
	@Method(args = {}, async = true)
	public Response resetClientSettings(){
		// The cast selects the String overload, since a bare null would match both it and the
		// JsonObject overload used in setClientSettings.
		this.eps.setClientSettings((String)null);
		EnterpriseMowbly.restart(((EnterpriseFeatureBinder)binder).getActivity());
		return null;
	}
	
	@Method(args = @Argument(name="name", type=String.class), async=true)
	public Response loadResource(String resourceName) {
		Response response = new Response();

		final UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		final Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		EnterpriseFileService mowblyFileService = (EnterpriseFileService) EnterpriseMowbly.getFileService();
		// Resources are looked up under a resources folder inside the directory returned for the
		// active account and the binder's pack.
		File packDir = mowblyFileService.getAccountPackDir(account, pack);
		File resourcesDir = new File(packDir, "resources");
		if(!resourcesDir.exists()) {
			response.setCode(0);
			response.setError("Resource not found");
			return response;
		}
		
		File resourceFile = new File(resourcesDir, resourceName);
		// Containment is checked before existence, so a name such as ../settings.json, which would
		// leave resourcesDir, is reported as not found rather than read.
		if(!isWithinDirectory(resourcesDir, resourceFile) || !resourceFile.exists()) {
			response.setCode(0);
			response.setError("Resource not found");
			return response;
		}
		// Read the resource
		try {
			String resourceStr = mowblyFileService.read(resourceFile.getAbsolutePath()); 
			response.setCode(1);
			response.setResult(resourceStr);
		} catch (IOException ex) {
			response.setCode(0);
			response.setError("Error occurred while loading resource");
		}
		return response;
	}

	/**
	 * Compares canonical paths, which resolve .. segments and links. The directory path gets a
	 * trailing separator so that, for dir /p/resources, the file /p/resources2/a is rejected while
	 * /p/resources/a passes. If either path cannot be resolved, the file is treated as outside.
	 */
	private static boolean isWithinDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
		} catch (IOException ex) {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.quadaza.mowbly.android.feature.FrameworkFeature#getVersionInfo()
	 */
	@Override
	@Method(args = {}, async = true)
	public Response getVersionInfo() {
		Response response = super.getVersionInfo();
		// The base method's result is assumed to be a JsonObject, and the four system fields are
		// added alongside whatever it already holds.
		JsonObject result = (JsonObject) response.getResult();
		com.quadaza.mowbly.system.System system = EnterpriseMowbly.getSystemManager().getSystem();
		result.addProperty("systemVersion", system.getVersion());
		result.addProperty("systemUpdatedOn", system.getUpdatedOn());
		result.addProperty("systemBuild", system.getBuild());
		result.addProperty("systemInstalledOn", system.getInstalledOn());
		response.setCode(1);
		response.setResult(result);
		return response;
	}

	@Method(args = @Argument(name = "json", type = JsonObject.class), async = true)
	public Response openPinPage(final JsonObject config) {
		Response response = new Response();
		final EnterprisePageActivity pageActivity = (EnterprisePageActivity)((FeatureBinder)binder).getActivity();
		// Opening is posted to the UI thread and code 1 is returned at once, so success means the
		// request was queued, not that the page is shown.
		pageActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				pageActivity.openPinPage(config);
			}
		});
		response.setCode(1);
		return response;
	}
	
	@Method(args = {}, async = true)
	public Response closePinPage() {
		Response response = new Response();
		final EnterprisePageActivity pageActivity = (EnterprisePageActivity)((FeatureBinder)binder).getActivity();
		pageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pageActivity.closePinPage();
			}
		});
		response.setCode(1);
		return response;
	}
	
	@Method(args = {}, async = true)
	public void toggleSearch() {
		final EnterprisePageActivity pageActivity = (EnterprisePageActivity)((FeatureBinder)binder).getActivity();
		// The active fragment is read on the calling thread; only list fragments support search,
		// so any other fragment makes this call do nothing.
		final PageFragment fragment = pageActivity.getActiveFragment();
		if (fragment instanceof MowblyListFragment) {
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MowblyListFragment) fragment).toggleSearch();
				}
			});
		}
	}
	
	@Method(args = {}, async = true)
	public void refreshList() {
		final EnterprisePageActivity pageActivity = (EnterprisePageActivity)((FeatureBinder)binder).getActivity();
		final PageFragment fragment = pageActivity.getActiveFragment();
		if (fragment instanceof MowblyListFragment) {
			// Same pattern as toggleSearch: nothing happens unless the active fragment is a list
			// fragment.
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MowblyListFragment) fragment).refreshDatasource(true);
				}
			});
		}
	}
}

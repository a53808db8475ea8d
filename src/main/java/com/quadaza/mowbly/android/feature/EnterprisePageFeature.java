/*
 * Makes page opening wait for preloading. preloadPages hands page descriptions to the shared
 * preload task. open defers to tHandler when the named page is still preloading, and the page then
 * opens through the page activity once the preload finishes.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.tasks.EnterprisePagesPreloadTask;
import com.quadaza.mowbly.android.tasks.PreloadPageCompleteHandler;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

//This class handles special actions triggered by enterprise edition for the PageFeature
public class EnterprisePageFeature extends PageFeature {
	
	 /**
	  * Opens the preloaded page with its own name, url, data and configuration, so a deferred open
	  * uses these rather than the arguments given to open.
	  */
	 public PreloadPageCompleteHandler tHandler = new PreloadPageCompleteHandler() {
		/**
		 * Open the page once the preload is completed
		 * @param page: name, url and data
		 */
		@Override
		public void onPreloadComplete(Page page) {
			EnterprisePageActivity pageActivity = (EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
			pageActivity.open(page.getName(), page.getUrl(), page.getData(), page.getConfiguration());
		}
	};
	
	@Override
	@Method(args = @Argument(name="pages", type= JsonArray.class), async = false)
	public Response preloadPages(JsonArray pages){
		EnterprisePageActivity pageActivity = (EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		ArrayList<Page> pagesList = new ArrayList<Page>();
		Iterator<JsonElement> itr = pages.iterator();
		while(itr.hasNext()) {
			// Each element must be an object with name and url strings; an optional data object is
			// stored as its JSON text.
			JsonObject pageDetails = (JsonObject)itr.next();
			Page page = Mowbly.createPage()
			.setName(pageDetails.get("name").getAsString())
			.setUrl(pageDetails.get("url").getAsString());
			
			if (pageDetails.has("data")) {
				page.setData(pageDetails.get("data").getAsJsonObject().toString());
			}
			pagesList.add(page);
		}
		// Preloading proceeds in the task: an empty Response is returned without waiting, and
		// completion goes to the activity's tHandler.
		EnterprisePagesPreloadTask.getInstance().preload(pagesList, pageActivity.tHandler);
		return new Response();
	}

	/**
	 * If the page is preloading, then registers for preload complete 
	 * Else open the page directly.
	 */
	@Override
	public Response open(String name, final String url, String data, final JsonObject configuration){
		if(EnterprisePagesPreloadTask.getInstance().isPagePreloading(name)) {
			EnterprisePagesPreloadTask.getInstance().registerForPreloadPageComplete(name, this.tHandler);
			// An empty Response is returned at once; the page opens later through tHandler.
			return new Response();
		} else {
			return super.open(name, url, data, configuration);
		}
	}
	
}

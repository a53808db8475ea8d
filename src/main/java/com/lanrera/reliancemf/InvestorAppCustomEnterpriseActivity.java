/*
 * Hosts the app's page activity and, on each resume, turns the launch intent's push extras and
 * Branch link data into Adobe analytics calls. onNewIntent swaps in the new intent so onResume
 * reads the latest extras. onResume stores an AdobePush and any deep link parameters in
 * RMFCustomSingleton, may open the store or a landing page, then calls sendContextDataToAdobe,
 * which reads those parameters back and starts Adobe lifecycle collection; onPause pauses it. A
 * flag on InvestorAppAppliaction lets the Branch session result be reported once per process, and
 * the IS_FIRST_LAUNCH preference set by the application decides whether that report is an install
 * or a launch.
 */
package com.lanrera.reliancemf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.quadaza.mowbly.android.ui.CustomEnterprisePageActivity;
import com.lanrera.reliancemf.app.InvestorAppAppliaction;
import com.lanrera.reliancemf.rmfcustominvestor.RMFCustomSingleton;
import com.lanrera.reliancemf.rmfcustominvestor.model.AdobeDeepLinkParameter;
import com.lanrera.reliancemf.rmfcustominvestor.model.AdobePush;
import com.lanrera.reliancemf.rmfcustominvestor.util.AdobeUtils;
import com.lanrera.reliancemf.rmfcustominvestor.util.TorvariaUtil;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InvestorAppCustomEnterpriseActivity extends CustomEnterprisePageActivity {

	/**
	 * Per activity instance; cleared after the first open attempt so later resumes with the same
	 * intent do not reopen the store or landing page.
	 */
	boolean firstTimeNotif = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Gives the Adobe SDK a context before onResume makes its Config and Analytics calls.
		Config.setContext(getApplicationContext());
	}

	@Override
	public void onStart() {
		super.onStart();

	}
	@Override
	protected void onNewIntent (Intent newIntent){
		// Without setIntent, onResume would keep reading the extras of the intent that first
		// created the activity.
		setIntent(newIntent);
		super.onNewIntent(newIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			String deliveryId = bundle.getString("_dId");
			String messageId = bundle.getString("_mId");
			String ctaUrl = bundle.getString("dld");
			String ctaType = bundle.getString("dldtype");
			// Only a push carrying both "_dId" and "_mId" is treated as an Adobe push; other
			// extras fall through with no tracking.
			if (deliveryId != null && messageId != null) {
				AdobePush adobePush = new AdobePush();
				adobePush.setDeliveryId(deliveryId);
				adobePush.setMessageId(messageId);
				adobePush.setCta(ctaUrl);
				adobePush.setCtaType(ctaType);
				RMFCustomSingleton.getInstance().setAdobePush(adobePush);

				/**
				 * rating action: opens the store page, falling back to
				 * the cta url of the adobePush object
				 */

				// A push without "dldtype" has no CTA type and takes neither action.
				if ("rating".equalsIgnoreCase(adobePush.getCtaType()) || "landingPage".equalsIgnoreCase(adobePush.getCtaType())) {
					if(firstTimeNotif) {
						String url = adobePush.getCta();

						if (adobePush.getCtaType().equalsIgnoreCase("rating")) {
							Uri marketUri = Uri.parse("market://details?id=com.lanrera.reliancemf&hl=en_IN");

							Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
							// The store page opens as a separate document in its own task and is
							// kept out of history, so returning leaves this activity's stack as it
							// was.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							try {
								startActivity(intent);
								firstTimeNotif = false;
							} catch (ActivityNotFoundException e) {
								// If no app handles the market: URI, the push's "dld" URL is
								// opened in a browser instead.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								firstTimeNotif = false;
							}
						}
						/**
						 * landing page action: opens the cta url
						 */
						else if (adobePush.getCtaType().equalsIgnoreCase("landingPage")) {
							Uri webpage = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
							try {
								startActivity(intent);
								firstTimeNotif = false;
							} catch (Exception e) {
								firstTimeNotif = false;
							}
						}
					}
				}

				// Parsed only for a non-empty URL; the result is read back in
				// sendContextDataToAdobe a few lines below, so this push's campaign values reach
				// the same resume's lifecycle call.
				if(ctaUrl != null && ctaUrl.length() > 0) {
					AdobeDeepLinkParameter adobeDeepLinkParameter = AdobeUtils.getAdobeDeepLinkParameter(ctaUrl, ctaType);
					RMFCustomSingleton.getInstance().setAdobeDeepLinkParameter(adobeDeepLinkParameter);
				}
				Log.e("deliveryId", deliveryId + "");
				Log.e("messageId", messageId + "");
				TorvariaUtil.notifyOpening(bundle);
			}
		} else {
			Log.e("Normal Notification", "Normal Notification");
		}
		// Branch init
		Branch branch = Branch.getInstance();
		sendContextDataToAdobe();

		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					// Reads the latest referring params from the Branch instance rather than the
					// callback argument.
					JSONObject json = branch.getLatestReferringParams();
					Log.e("Branch Data==>", json.toString());
					try {
						// Check if the branch link contains rcid params
						if (json.has("rcid")) {
							// Each getString throws JSONException if its key is absent, so a link
							// with "rcid" but missing any of these keys sends no event; the catch
							// below absorbs it.
							String rcid = json.getString("rcid");
							String adgr = json.getString("adgr");
							String kwd = json.getString("kwd");
							String rmf_campaign = json.getString("rmf_campaign");
							json.getString("rmf_medium");
							String rmf_source = json.getString("rmf_source");

							Map<String, Object> data = new HashMap<String, Object>();
							data.put("appname", "investor app");
							data.put("platform", "android");
							data.put("rmf_source", rmf_source);
							data.put("rmf_campaign", rmf_campaign);
							data.put("rcid", rcid);
							data.put("adgr", adgr);
							data.put("kwd", kwd);

							// Defaults to false, so only a true value written by the application's
							// onCreate marks an install. Example: fresh install → application
							// stores true → first callback sends "app:rmf:install" → flag cleared
							// at the end → next launch sends "app:rmf:launch".
							boolean isFirstLaunch = getSharedPreferences("LAUNCH_SHAREPREF", Context.MODE_PRIVATE).getBoolean("IS_FIRST_LAUNCH", false);

							if (isFirstLaunch) {
								data.put("linkname", "app:rmf:install");
								data.put("app.event.install", "1");
							} else {
								data.put("linkname", "app:rmf:launch");
								data.put("app.event.launch", "1");
							}

							// Optional keys are checked with has so their absence does not abort
							// the event.
							if (json.has("rmf_content")) {
								data.put("rmf_content", json.getString("rmf_content"));
							}
							if (json.has("rmf_term")) {
								data.put("rmf_term", json.getString("rmf_term"));
							}
							if (json.has("arncode")) {
								data.put("arncode", json.getString("arncode"));
							}

							Log.e("Hash data before", data.toString());
							// The flag lives in memory on the application, so the event is sent at
							// most once per process; a new process can send it again.
							if (!InvestorAppAppliaction.getInstance().isSendWapData()) {
								Analytics.trackState("app:rmf:installevent", data);
								// mark as sent so the install event is tracked only once
								InvestorAppAppliaction.getInstance().setSendWapData(true);
								Log.e("Hash data after", data.toString());
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.i("BRANCH SDK", error.getMessage());
				}

				// Clear the first launch flag so later launches are not reported as installs
				getSharedPreferences("LAUNCH_SHAREPREF", Context.MODE_PRIVATE).edit().putBoolean("IS_FIRST_LAUNCH", false).apply();
			}
		}, this.getIntent().getData(), this);


	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the collectLifecycleData call made on every resume.
		Config.pauseCollectingLifecycleData();
	}

	private void sendContextDataToAdobe() {
		// Turns on SDK debug logging on every resume.
		Config.setDebugLogging(true);
		HashMap<String, Object> tc_contextData = new HashMap<>();
		// Every lifecycle call carries this key, with or without campaign values.
		tc_contextData.put("reliancemf", "InvestorAppCustomEnterpriseActivity");
		AdobeDeepLinkParameter adobeDeepLinkParameter = RMFCustomSingleton.getInstance().getAdobeDeepLinkParameter();
		// The parameters are marked as sent before the JSON is built, so campaign keys are added
		// to lifecycle data only once even if the JSON step fails.
		if(adobeDeepLinkParameter != null && !adobeDeepLinkParameter.isSentToDaw()) {
			tc_contextData.put("rcid", adobeDeepLinkParameter.getRcid());
			tc_contextData.put("rmf_source", adobeDeepLinkParameter.getRmf_source());
			tc_contextData.put("rmf_medium", adobeDeepLinkParameter.getRmf_medium());
			tc_contextData.put("rmf_campaign", adobeDeepLinkParameter.getRmf_campaign());
			tc_contextData.put("adgr", adobeDeepLinkParameter.getAdgr());
			tc_contextData.put("kwd", adobeDeepLinkParameter.getKwd());
			adobeDeepLinkParameter.setSentToDaw(true);
			try{
				JSONObject fundData = new JSONObject();
				fundData.put("RiskCategory", adobeDeepLinkParameter.getRiskCategory());
				fundData.put("Amfi_Code", adobeDeepLinkParameter.getAmfi_Code());
				fundData.put("rowname", adobeDeepLinkParameter.getRowname());
				JSONObject dataJsonObject = new JSONObject();
				dataJsonObject.put("fundData", fundData);
				JSONObject ctaDataJson = new JSONObject();
				ctaDataJson.put("data", dataJsonObject);
				String ctaDataString = ctaDataJson.toString();
				// The fund details go into the stored AdobePush as a {"data":{"fundData":{...}}}
				// string.
				RMFCustomSingleton.getInstance().getAdobePush().setCtaData(ctaDataString);
				Log.e("Lifecycle called",Arrays.asList(tc_contextData).toString());
				Config.collectLifecycleData(this, tc_contextData);
			} catch(Exception e) {
				e.printStackTrace();
				Log.e("Lifecycle called",Arrays.asList(tc_contextData).toString());
				Config.collectLifecycleData(this, tc_contextData);
			}
		} else {
			Log.e("Lifecycle called",Arrays.asList(tc_contextData).toString());
			Config.collectLifecycleData(this, tc_contextData);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}

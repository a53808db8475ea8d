/*
 * Starts file downloads through the system DownloadManager and reacts when they finish.
 * onStartDownload enqueues a request, records its id in a string set under "downloadqueue" in the
 * default preferences, and registers one broadcast receiver. When a queued id arrives, the
 * receiver removes it from the set and either opens the file with a viewer app or falls back to
 * checkDwnloadStatus, which reports the status and alerts on failure. The dm, mContext and alert
 * fields are shared by these paths, and showing an alert needs the builder that onStartDownload
 * creates.
 */
package com.quadaza.mowbly.android.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DownloadUtil {
	private AlertDialog.Builder alert;
	/**
	 * Reassigned by both public methods and read later by the receiver, so queries go through
	 * whichever manager was fetched last.
	 */
	private DownloadManager dm;
	/*
	 * Context use to get downloadmanager service and objects such as
	 * builder/dialog
	 */
	private PageActivity mContext;
	/**
	 * Kept so the next onStartDownload can unregister it before registering a new one.
	 */
	private BroadcastReceiver receiver;

	/**
	 * description is parsed as the download URL. Returns code 10 with an error when external
	 * storage is not mounted; otherwise returns code 100 with the new downloadReference.
	 */
	public Response onStartDownload(String description, String fileName,
			String mimetype) {
		mContext = Mowbly.getPageActivity();
		alert = new AlertDialog.Builder(mContext);
		Response response = new Response();
		JsonObject jsonObject = new JsonObject();
		String errMessage = "";

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			// MEDIA_SHARED means the storage is currently shared over USB, so it gets its own
			// message.
			if (state.equals(Environment.MEDIA_SHARED))
				errMessage = "USB storage unavailable";
			else
				errMessage = "USB storage is required to download the file.";

			response.setCode(10);
			response.setError(errMessage);
			return response;
		}

		Uri uri = Uri.parse(description);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		request.allowScanningByMediaScanner();
		// The mimetype is sent as a request header, and the file is saved under fileName in the
		// public Downloads directory.
		request.addRequestHeader("Content-Type", mimetype);
		request.setDestinationInExternalPublicDir(
				Environment.DIRECTORY_DOWNLOADS, fileName);
		// Metered-network and notification settings are applied only on API 19+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			request.setAllowedOverMetered(true);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		}

		dm = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);

		long downloadReference = dm.enqueue(request);
		jsonObject.addProperty("downloadReference", downloadReference);
		// Added to the downloads still queued, which the receiver below recognises on completion.
		Set<String> downloadQueue = new HashSet<String>(Mowbly.getPreferenceService().getDefaultPreferences()
				.getStringSet("downloadqueue", new HashSet<String>()));
		// Works on a copy, because Android does not allow changing the set that getStringSet
		// returns. Ids are stored as decimal strings.
		downloadQueue.add("" + downloadReference);
		commit(downloadQueue);

		Log.i("DownloadUtil", "Your file has been added in queue.");

		// One receiver serves every queued download: the one registered before is let go.
		if (receiver != null) {
			// Removed from the application context because that is the context it was registered
			// on.
			mContext.getApplicationContext().unregisterReceiver(receiver);
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// get the refid from the download manager
				long referenceId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				Set<String> downloadQueue = Mowbly.getPreferenceService()
						.getDefaultPreferences()
						.getStringSet("downloadqueue", null);
				String downloadReference = "" + referenceId;
				// Ids that are not in the queue are ignored, so a second broadcast for an id
				// already handled does nothing.
				if (downloadQueue.contains(downloadReference)) {
					// remove refid from downloadQueue
					downloadQueue.remove(downloadReference);
					DownloadManager.Query virtualQuery = new DownloadManager.Query();
					virtualQuery.setFilterById(referenceId);
					Cursor cursor = dm.query(virtualQuery);
					// If a row has a local URI, the file is opened with the manager's MIME type. A
					// row without a URI, such as a failed download, is dropped silently. When
					// there is no row at all, checkDwnloadStatus reports Item not found.
					if (cursor != null && cursor.moveToFirst()) {
						String uriString = cursor.getString(cursor
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						if (uriString != null) {
							openFile(uriString,
									dm.getMimeTypeForDownloadedFile(referenceId));
						}
					} else {
						checkDwnloadStatus(downloadReference);
					}
					// Saves the queue without this id, whichever branch ran.
					commit(downloadQueue);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		mContext.getApplicationContext().registerReceiver(receiver, intentFilter);
		response.setCode(100);
		response.setResult(jsonObject);
		return response;
	}

	/*
	 * Describe the file download message.
	 */
	private void showAlert(String message) {
		// Reuses the single builder made by onStartDownload for every alert.
		alert.setMessage(message)
				.setPositiveButton("Ok", null).show();
	}

	/*
	 * Method to open the downloaded file
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void openFile(String fileUri, String mimeType) {
		// Hands the file to any app that can view its URI and MIME type. If there is none, an
		// alert shows the file's location instead.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String message = "";

		intent.setDataAndType(Uri.parse(fileUri), mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Clearing the component and selector leaves the choice of app to intent resolution.
		intent.setComponent(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			intent.setSelector(null);
		}

		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			message = "File downloaded successfully to the location \n"
					+ fileUri;
			showAlert(message);
		}

	}

	/*
	 * Check the status of the dwnload
	 */
	public Response checkDwnloadStatus(String downloadReference) {
		// downloadReference must be a decimal id; otherwise parseLong throws NumberFormatException
		// to the caller.
		Response response = new Response();
		long downloadId = Long.parseLong(downloadReference);

		DownloadManager.Query downloadStatusQuery = new DownloadManager.Query();
		downloadStatusQuery.setFilterById(downloadId);
		mContext = Mowbly.getPageActivity();

		JsonObject jsonObject = new JsonObject();
		String errLabel = "";
		// Stays 0 when no row is found, so the response has code 0 and the error Item not found.
		int status = 0;
		dm = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);

		Cursor cursor = dm.query(downloadStatusQuery);
		if (cursor != null && cursor.moveToFirst()) {
			status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int reason = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON));

			jsonObject.addProperty("downloadReference", downloadReference);
			jsonObject.addProperty("status", status);
			jsonObject
					.addProperty("filePath",
							cursor.getString(cursor
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			jsonObject.addProperty(
					"mimeType",
					dm.getMimeTypeForDownloadedFile(downloadId));

			// Only STATUS_FAILED sets a label; other statuses return with an empty error. A failed
			// reason outside the listed constants, such as an HTTP status code, also leaves the
			// label empty and shows no alert.
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
			case DownloadManager.STATUS_SUCCESSFUL:
				break;
			case DownloadManager.STATUS_FAILED:
				switch (reason) {
				case DownloadManager.ERROR_CANNOT_RESUME:
					errLabel = "ERROR CANNOT RESUME";
					break;
				case DownloadManager.ERROR_DEVICE_NOT_FOUND:
					errLabel = "ERROR DEVICE NOT FOUND";
					break;
				case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
					errLabel = "ERROR FILE ALREADY EXISTS";
					break;
				case DownloadManager.ERROR_FILE_ERROR:
					errLabel = "ERROR FILE ERROR";
					break;
				case DownloadManager.ERROR_HTTP_DATA_ERROR:
					errLabel = "ERROR HTTP DATA ERROR";
					break;
				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
					errLabel = "ERROR INSUFFICIENT SPACE";
					break;
				case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
					errLabel = "ERROR TOO MANY REDIRECTS";
					break;
				case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
					errLabel = "ERROR UNHANDLED HTTP CODE";
					break;
				case DownloadManager.ERROR_UNKNOWN:
					errLabel = "ERROR UNKNOWN";
					break;
				}
				break;
			}
		} else {

			errLabel = "Item not found";
		}
		response.setResult(jsonObject);
		response.setError(errLabel);
		response.setCode(status);

		if (!errLabel.isEmpty()) {
			showAlert(errLabel);
		}
		return response;
	}

	/**
	 * commit writes synchronously, so the stored queue is up to date before the receiver next
	 * reads it.
	 */
	private void commit(Set<String> downloadQueue) {
		SharedPreferences.Editor editor = Mowbly.getPreferenceService().getDefaultPreferences()
				.edit();
		editor.putStringSet("downloadqueue", downloadQueue);
		editor.commit();
	}
}

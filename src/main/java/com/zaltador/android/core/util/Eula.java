/*
 * Shows a license dialog until the user accepts it, recording acceptance in private shared
 * preferences, and also a disclaimer dialog that appears on every call. showEula reads the stored
 * flag and, when it is unset, builds a dialog whose accept button stores the flag through accept.
 * The refuse button, or cancelling the dialog, finishes the calling activity through refuse.
 * Dialog text comes either from a string resource or, when that string begins with the asset
 * prefix, from the asset file it names. The two readFile overloads load raw resources and assets
 * line by line.
 */
package com.zaltador.android.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zaltador.core.util.StreamUtil;
import com.zaltador.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula {

	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	private static final String ANDROID_ASSET_PREFIX = "file:///android_asset/";
	
	protected static final boolean DEBUG = true;
	protected static final String LOGTAG = Eula.class.getSimpleName();

	public static void showEula (Activity activity,
																											int eula_title_resid,
																											int eula_text_resid,
																											int eula_accept_resid,
																											int eula_refuse_resid
																											) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		// Once the flag has been committed as true, later calls show nothing.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(eula_title_resid);
			builder.setCancelable(true);
			builder.setPositiveButton(eula_accept_resid, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
				}
			});
			builder.setNegativeButton(eula_refuse_resid, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			// Cancelling counts as refusal, so dismissing the dialog without choosing also
			// finishes the activity.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});
			CharSequence eula = activity.getString(eula_text_resid);
			if (eula.toString().startsWith(ANDROID_ASSET_PREFIX)) {
				builder.setMessage(readFile(activity, eula.toString().substring(ANDROID_ASSET_PREFIX.length())));
			}
			else {
				builder.setMessage(eula_text_resid);
			}

			builder.create().show();
		}
	}

	private static void accept(SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	private static void refuse(Activity activity) {
		activity.finish();
	}
	
	public static void showDisclaimer(Activity activity, 
      																	int disclaimer_title_resid, 
      																	int disclaimer_text_resid, 
      																	int disclaimer_accept_resid) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(readFile(activity, disclaimer_text_resid));
    builder.setCancelable(true);
    builder.setTitle(disclaimer_title_resid);
    // A null listener leaves the button only dismissing the dialog, and nothing is recorded.
    builder.setPositiveButton(disclaimer_accept_resid, null);
    builder.create().show();
  }
	
	/**
	 * Each line gets a trailing newline, so the result ends with one, and an IOException yields
	 * empty text.
	 */
	private static CharSequence readFile(Activity activity, int id) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity
					.getResources().openRawResource(id)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			StreamUtil.close(in);
		}
	}

	/**
	 * Works the same as the raw-resource reader but opens the path inside the asset folder.
	 */
	private static CharSequence readFile(Activity activity, String path) {
	  Log.d(LOGTAG, "path=" + path);
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity
					.getResources().getAssets().open(path)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			StreamUtil.close(in);
		}
	}

}

/*
 * Handles the status broadcast of an install session used to update the app itself. When Android
 * needs user confirmation, the system confirm screen is started and everything else is left in
 * place. On any other status, the downloaded APK is deleted and the pending-update preferences are
 * cleared. Success also records the installed version code and removes old update downloads. A
 * toast reports the outcome.
 */
package ru.jalneza.remote;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

public final class UpdateInstallReceiver extends BroadcastReceiver {
	/**
	 * The action and extra keys must match those put on the intent given to the install session,
	 * and the preference names must match where the pending update is stored.
	 */
	static final String ACTION = "ru.jalneza.remote.UPDATE_INSTALL_RESULT";
	static final String EXTRA_VERSION_CODE = "update_version_code";
	static final String EXTRA_APK_PATH = "update_apk_path";
	static final String PREFS = "remote_session";
	static final String PREF_PENDING_CODE = "onix_remote_pending_update_code";
	static final String PREF_PENDING_PATH = "onix_remote_pending_update_path";
	static final String PREF_PENDING_SESSION = "onix_remote_pending_update_session";

	@Override public void onReceive(Context ctx, Intent intent) {
		if (intent == null || !ACTION.equals(intent.getAction())) return;
		// A missing status is treated as a failure.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		int code = intent.getIntExtra(EXTRA_VERSION_CODE, 0);
		String apk = intent.getStringExtra(EXTRA_APK_PATH);
		SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// This status is not final, so the APK and pending preferences are kept for the session to
		// finish.
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				// NEW_TASK is required to start an activity from a receiver context.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try { ctx.startActivity(confirm); } catch (Exception e) {
					Toast.makeText(ctx, "Android запросил подтверждение установки ONIX Remote.", Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		// The APK is deleted on both success and failure.
		deleteFile(apk);
		if (status == PackageInstaller.STATUS_SUCCESS) {
			p.edit().putInt("onix_remote_auto_update_installed", code)
					.remove(PREF_PENDING_CODE).remove(PREF_PENDING_PATH).remove(PREF_PENDING_SESSION)
					.apply();
			removeLegacyUpdateDownloads(ctx);
			Toast.makeText(ctx, "ONIX Remote обновлён.", Toast.LENGTH_LONG).show();
		} else {
			p.edit().remove(PREF_PENDING_CODE).remove(PREF_PENDING_PATH).remove(PREF_PENDING_SESSION).apply();
			String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
			Toast.makeText(ctx, "Android не установил обновление" + (msg == null || msg.isEmpty() ? "." : ": " + msg), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a file named with the update prefix and the .apk suffix is deleted. Null, empty and
	 * other paths are ignored, and any error is swallowed.
	 */
	static void deleteFile(String path) {
		try {
			if (path == null || path.isEmpty()) return;
			File file = new File(path);
			if (file.getName().startsWith("onix-remote-update-") &&
					file.getName().endsWith(".apk")) file.delete();
		} catch (Exception ignored) {}
	}

	// Удаляет из DownloadManager загрузки обновлений, скачанные по старым адресам.
	private void removeLegacyUpdateDownloads(Context context) {
		try {
			DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (downloads == null) return;
			// An empty query returns every download visible to this app.
			Cursor cursor = downloads.query(new DownloadManager.Query());
			if (cursor == null) return;
			try {
				int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
				int titleColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
				int uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
				while (cursor.moveToNext()) {
					String name = titleColumn >= 0 ? cursor.getString(titleColumn) : "";
					String source = uriColumn >= 0 ? cursor.getString(uriColumn) : "";
					Uri parsed = Uri.parse(source == null ? "" : source);
					// An entry is removed only if its title has the update prefix and its source
					// matches one of two fixed host and path pairs. Rows without an id column are
					// skipped.
					if (idColumn >= 0 && name != null && name.startsWith("ONIX Remote · обновление ") &&
							("appvendor.example".equalsIgnoreCase(parsed.getHost()) &&
									parsed.getPath() != null &&
									parsed.getPath().endsWith("/codex-remote/onix-remote-latest.apk") ||
							"api.appvendor.example".equalsIgnoreCase(parsed.getHost()) &&
									parsed.getPath() != null &&
									parsed.getPath().endsWith("/mobile/onix-remote-latest.apk"))) {
						downloads.remove(cursor.getLong(idColumn));
					}
				}
			} finally {
				// The cursor is closed in finally, even if a row fails to read.
				cursor.close();
			}
		} catch (Exception ignored) {
		}
	}

}

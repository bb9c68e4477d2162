/*
 * Checks a remote JSON manifest for a newer build, downloads and verifies the update archive, then
 * hands the extracted APK to the system installer. The network and file work runs as tasks on one
 * worker thread, and each task posts its result back through activity.ui. The busy flag keeps a
 * check and a download from overlapping, checked throttles automatic checks, and pending holds the
 * verified APK file until install can launch the installer. install needs pending set and clears
 * it before starting the installer activity.
 */
package kr.brivolor.isekaitalk;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ClientUpdate {
	/**
	 * Read from a system property with a fallback; download also uses it to pin the host and port
	 * that the APK archive may come from.
	 */
	static final String ORIGIN = System.getProperty("isekaitalk.updates", "https://updates.example");
	final MainActivity activity;
	/**
	 * A single thread runs check and download tasks one at a time in the order they are submitted;
	 * close interrupts whichever task is running.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	boolean busy;
	/**
	 * Start time of the last check in milliseconds; automatic checks within six hours of it are
	 * skipped.
	 */
	long checked;
	File pending;

	ClientUpdate(MainActivity activity) { this.activity = activity; }
	void close() { worker.shutdownNow(); }
	void check(boolean manual) {
		// A verified APK that was waiting for install permission is installed as soon as the
		// permission is granted, instead of checking again.
		if (pending != null && activity.getPackageManager().canRequestPackageInstalls()) { install(); return; }
		// Example: if the last check was one hour ago, an automatic call returns here, but a
		// manual call goes ahead unless a task is already busy.
		if (busy || (!manual && System.currentTimeMillis() - checked < 6L * 60 * 60 * 1000)) return;
		busy = true;
		// Set before the request, so a failed check also counts toward the six-hour throttle.
		checked = System.currentTimeMillis();
		worker.execute(() -> {
			try {
				JSONObject manifest = new JSONObject(new String(new ApiClient(ORIGIN).request(
						"GET", "/android-update.json", null, null), "UTF-8"));
				int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				int latest = manifest.getInt("versionCode");
				activity.ui.post(() -> {
					busy = false;
					// busy is cleared before this early return so a later check is not blocked.
					if (activity.isFinishing() || !activity.resumed) return;
					if (latest <= current) {
						// Only a manual check reports that the app is already up to date;
						// automatic checks stay silent.
						if (manual) activity.toast("현재 최신 버전입니다. (" + MainActivity.VERSION + ")");
						return;
					}
					new AlertDialog.Builder(activity)
							.setTitle("새 버전 " + manifest.optString("version"))
							.setMessage(manifest.optString("notes")
									+ "\n\n업데이트를 다운로드한 뒤 Android 설치 화면에서 확인해 주세요. 캐릭터와 설정은 유지됩니다.")
							.setNegativeButton("나중에", null)
							.setPositiveButton("업데이트", (dialog, button) -> download(manifest))
							.show();
				});
			} catch (Exception ignore) {
				// Network, JSON and missing-field errors all end here, and an automatic check
				// fails without any message.
				activity.ui.post(() -> {
					busy = false;
					if (manual) activity.toast("업데이트 정보를 불러오지 못했습니다. 연결을 확인하고 다시 시도해 주세요.");
				});
			}
		});
	}

	void download(JSONObject manifest) {
		// Shares the busy flag with check, so the dialog button does nothing while another task is
		// running.
		if (busy) return;
		busy = true;
		activity.toast("업데이트를 다운로드하고 있습니다.");
		worker.execute(() -> {
			try {
				URL url = new URL(manifest.getString("downloadUrl"));
				URL expectedOrigin = new URL(ORIGIN);
				// The URL must use https and match ORIGIN's host and port; getPort returns -1 when
				// no port is written, so an explicit :443 does not match an implicit one.
				if (!url.getProtocol().equals("https") ||
						!url.getHost().equals(expectedOrigin.getHost()) ||
						url.getPort() != expectedOrigin.getPort())
					throw new IOException("Unexpected update origin");
				long expected = manifest.getLong("size");
				// The declared size must be positive and within UpdateArchive.LIMIT before any
				// bytes are fetched.
				if (expected <= 0 || expected > UpdateArchive.LIMIT) throw new IOException("Unexpected update size");
				String expectedZipHash = manifest.getString("sha256");
				String expectedApkHash = manifest.getString("apkSha256");
				// Both digests must be exactly 64 lowercase hex characters; uppercase digits are
				// rejected.
				if (!expectedZipHash.matches("[a-f0-9]{64}") || !expectedApkHash.matches("[a-f0-9]{64}"))
					throw new IOException("Missing update digest");
				File updates = new File(activity.getCacheDir(), "updates");
				if (!updates.isDirectory() && !updates.mkdirs()) throw new IOException("Update folder unavailable");
				// The file names are fixed, so each download overwrites the previous archive and
				// APK.
				File zip = new File(updates, "download.zip"), apk = new File(updates, "verified.apk");
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				try {
					connection.setConnectTimeout(12000);
					connection.setReadTimeout(30000);
					// Redirects are not followed, so the host check above applies to the server
					// that actually answers; a 3xx reply fails the 200 check.
					connection.setInstanceFollowRedirects(false);
					if (connection.getResponseCode() != 200) throw new IOException("Update download failed");
					long total = 0;
					try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(zip)) {
						byte[] buffer = new byte[64 * 1024];
						for (int count; (count = input.read(buffer)) != -1;) {
							total += count;
							// Stops as soon as the stream runs past the declared size; with size
							// 1000 and chunks of 700 and 400, it fails when the total reaches
							// 1100.
							if (total > expected) throw new IOException("Update exceeds manifest size");
							output.write(buffer, 0, count);
						}
					}
					// A stream that ends early is rejected as well, so the byte count must equal
					// the manifest size exactly.
					if (total != expected) throw new IOException("Incomplete update");
				} finally { connection.disconnect(); }
				UpdateArchive.extract(zip, expected, expectedZipHash,
						manifest.getString("apkName"), expectedApkHash, apk);
				// API 28 and later report signing certificates; older versions report signatures,
				// which is what certificates reads on those versions.
				int apkFlags = Build.VERSION.SDK_INT >= 28
						? PackageManager.GET_SIGNING_CERTIFICATES
						: PackageManager.GET_SIGNATURES;
				PackageManager packages = activity.getPackageManager();
				PackageInfo archive = packages.getPackageArchiveInfo(apk.getAbsolutePath(), apkFlags);
				PackageInfo current = packages.getPackageInfo(activity.getPackageName(), apkFlags);
				// The APK must parse, carry this app's package name, match the manifest
				// versionCode, be strictly newer than the installed build and have the same signer
				// set.
				if (archive == null || !activity.getPackageName().equals(archive.packageName) ||
						archive.versionCode != manifest.getInt("versionCode") ||
						archive.versionCode <= current.versionCode ||
						!certificates(archive).equals(certificates(current)))
					throw new IOException("APK identity/version/signature differs");
				activity.ui.post(() -> {
					busy = false;
					// pending is set even when the activity is not resumed, so a later check call
					// can install it.
					pending = apk;
					if (activity.resumed && !activity.isFinishing()) install();
				});
			} catch (Exception ignore) {
				// Every failure after the download starts shows the same message, whether the
				// check was manual or automatic.
				activity.ui.post(() -> {
					busy = false;
					activity.toast("업데이트 검증에 실패했습니다. 공개 다운로드에서 다시 받아 주세요.");
				});
			}
		});
	}

	/**
	 * Turns each signer certificate into a Base64 string; comparing sets ignores order and
	 * duplicates, and an empty set throws, which inside download counts as a failed verification.
	 */
	static Set<String> certificates(PackageInfo info) {
		// Falls back to the older signatures field when signingInfo is absent.
		Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
				? info.signingInfo.getApkContentsSigners() : info.signatures;
		Set<String> result = new HashSet<>();
		if (signatures != null)
			for (Signature signature : signatures)
				result.add(Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP));
		if (result.isEmpty()) throw new IllegalArgumentException("APK signer missing");
		return result;
	}

	void install() {
		if (pending == null) return;
		// Without install permission the dialog opens the system setting; pending is kept so check
		// can install once the user comes back.
		if (!activity.getPackageManager().canRequestPackageInstalls()) {
			new AlertDialog.Builder(activity)
					.setTitle("업데이트 설치 권한")
					.setMessage("Android 설정에서 이세계톡의 ‘이 출처 허용’을 켠 뒤 돌아오면 설치 화면을 엽니다.")
					.setNegativeButton("나중에", null)
					.setPositiveButton("설정 열기", (dialog, button) -> activity.startActivity(new Intent(
							Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + activity.getPackageName()))))
					.show();
			return;
		}
		// The installer reads the APK through a content URI under the app's own ".updates"
		// authority, and read access is granted on both the data URI and the clip data.
		Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/apk");
		Intent intent = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setClipData(ClipData.newRawUri("업데이트 APK", uri));
		// Cleared before launching, so a later check does not reopen the installer; if the user
		// cancels, a new download is needed.
		pending = null;
		activity.startActivity(intent);
	}
}

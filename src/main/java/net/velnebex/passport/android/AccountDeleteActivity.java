/*
 * Runs account deletion as a chain of asynchronous API calls while a spinner shows, and returns
 * the outcome to the caller through setResult. onCreate reads the cached account into loginInfo
 * and starts a member check. Each success callback uses loginInfo's links to pick the next step:
 * Apple unlink, Google unlink, member delete, second check, then app delete. The last step wipes
 * local data and finishes with result 0. A failure after the first check first stores resultCode
 * and apiError, then reloads the account into finishCallback, which returns both on the launching
 * intent.
 */
package net.velnebex.passport.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import app.loyalty.model.Account;
import app.data.AppDataCleaner;
import app.api.AccountApi;
import app.api.ApiCallback;
import lib.app.shared.core.api.AppDeleteApi;
import app.api.SnsLinkRequest;
import lib.app.shared.core.api.MemberCheckApi;
import lib.app.shared.core.api.MemberDeleteApi;
import app.image.FileCacheUtil;
import app.image.FileCacheUtil.CacheFileType;

import java.io.File;

import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class AccountDeleteActivity extends FragmentActivity {
	/**
	 * Used twice: for the cached account in onCreate, and for the closing load that every failure
	 * path after the first check routes through.
	 */
	public AccountApi loader;
	/**
	 * Read once in onCreate; every branch decision in the chain uses this one object.
	 */
	public Account loginInfo;
	/**
	 * Written by the failing step before loader.load and read by finishCallback. onError stores
	 * the code it was given, while onFailure stores 999.
	 */
	public int resultCode;
	/**
	 * Names the step that failed, as "other", "deleteMember", "deleteMemberCheck2" or
	 * "deleteMemberAP", and is sent back as the "apiError" extra.
	 */
	public String apiError;

	@Override
	public void finish() {
		super.finish();
		// Passing 0 for both animations closes the screen without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		// 刪除處理中不允許返回
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_delete);

		loader = new AccountApi(getApplicationContext());
		loginInfo = loader.getCachedMember();

		ProgressBar loading = findViewById(R.id.account_deleting_loading);
		// MULTIPLY with white tints the spinner's indeterminate drawable.
		loading.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
				android.graphics.PorterDuff.Mode.MULTIPLY);

		new MemberCheckApi(getApplicationContext()).check(memberCheckCallback, false);
	}

	// BARCODE、CART、DEFAULT_USER_ICON 存放於 files 目錄，其他存放於 cache 目錄
	private File getCacheFile(CacheFileType type) {
		Context context = getApplicationContext();
		// Example: IMAGE or API resolve to getCacheDir()/<type.toString()>, while CART resolves to
		// getFilesDir()/<type.toString()>.
		if (!type.equals(CacheFileType.BARCODE) && !type.equals(CacheFileType.CART)
				&& !type.equals(CacheFileType.DEFAULT_USER_ICON)) {
			return new File(context.getCacheDir(), type.toString());
		}
		return new File(context.getFilesDir(), type.toString());
	}

	/**
	 * The first check finishes directly without loader.load. onError passes the given code,
	 * onFailure passes 999, and both report "deleteMemberCheck1".
	 */
	public ApiCallback memberCheckCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			Intent intent = getIntent();
			intent.putExtra("apiError", "deleteMemberCheck1");
			setResult(code, intent);
			finish();
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			// Priority is Apple, then Google, then phone. For an account with Apple and phone,
			// Apple is unlinked and appleCallback then deletes the member. An account with none of
			// these goes straight to AppDeleteApi and skips the second check.
			if (loginInfo.hasAppleId())
				new SnsLinkRequest(getApplicationContext()).request(appleCallback, "apple", "");
			else if (loginInfo.hasGoogleId())
				new SnsLinkRequest(getApplicationContext()).request(googleCallback, "google", "");
			else if (loginInfo.hasTel())
				new MemberDeleteApi(getApplicationContext()).delete(deleteMemberCallback);
			else
				new AppDeleteApi(getApplicationContext()).delete(clearLocalDataCallback);
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			Intent intent = getIntent();
			intent.putExtra("apiError", "deleteMemberCheck1");
			setResult(999, intent);
			finish();
		}
	};

	/**
	 * Continues the chain after the Apple unlink, testing the remaining links in the same order as
	 * memberCheckCallback.
	 */
	public ApiCallback appleCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			resultCode = code;
			apiError = "other";
			loader.load(finishCallback, false);
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			if (loginInfo.hasGoogleId())
				new SnsLinkRequest(getApplicationContext()).request(googleCallback, "google", "");
			else if (loginInfo.hasTel())
				new MemberDeleteApi(getApplicationContext()).delete(deleteMemberCallback);
			else
				new MemberCheckApi(getApplicationContext()).check(deleteMemberCheck2Callback, loginInfo.hasTel());
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			resultCode = 999;
			apiError = "other";
			loader.load(finishCallback, false);
		}
	};

	/**
	 * Continues after the Google unlink. Only the phone link is left to test.
	 */
	public ApiCallback googleCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			resultCode = code;
			apiError = "other";
			loader.load(finishCallback, false);
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			// Without a phone link, member deletion is skipped and the second check runs with
			// false.
			if (loginInfo.hasTel())
				new MemberDeleteApi(getApplicationContext()).delete(deleteMemberCallback);
			else
				new MemberCheckApi(getApplicationContext()).check(deleteMemberCheck2Callback, loginInfo.hasTel());
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			resultCode = 999;
			apiError = "other";
			loader.load(finishCallback, false);
		}
	};

	/**
	 * Reached only from branches where loginInfo.hasTel() was true.
	 */
	public ApiCallback deleteMemberCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			resultCode = code;
			apiError = "deleteMember";
			loader.load(finishCallback, false);
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			// hasTel() is true on every path into this callback, so this check always receives
			// true.
			new MemberCheckApi(getApplicationContext()).check(deleteMemberCheck2Callback, loginInfo.hasTel());
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			resultCode = 999;
			apiError = "deleteMember";
			loader.load(finishCallback, false);
		}
	};

	/**
	 * Success here moves on to the app-level delete. A failure stops the chain before any local
	 * data is cleared.
	 */
	public ApiCallback deleteMemberCheck2Callback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			resultCode = code;
			apiError = "deleteMemberCheck2";
			loader.load(finishCallback, false);
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			new AppDeleteApi(getApplicationContext()).delete(clearLocalDataCallback);
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			resultCode = 999;
			apiError = "deleteMemberCheck2";
			loader.load(finishCallback, false);
		}
	};

	/**
	 * Only onSuccess clears local data. Either failure reports "deleteMemberAP" and leaves files
	 * and preferences untouched.
	 */
	public ApiCallback clearLocalDataCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			resultCode = code;
			apiError = "deleteMemberAP";
			loader.load(finishCallback, false);
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			File dir;
			String[] list;

			// BARCODE resolves under getFilesDir, so it is not inside the cache directory.
			dir = getCacheFile(CacheFileType.BARCODE);
			if (dir.exists()) {
				// File.delete removes this only if it is a file or an empty directory. Otherwise
				// it stays until FileCacheUtil.clearCache below.
				dir.delete();
			}

			CookieManager cookieManager = CookieManager.getInstance();
			// A null callback means the removal runs without reporting when it completes.
			cookieManager.removeAllCookies(null);
			WebStorage.getInstance().deleteAllData();

			b.y.w.W();
			dir = getCacheFile(CacheFileType.API);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.BARCODE);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.IMAGE);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.DEFAULT_USER_ICON);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.CART);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			// Clears the remaining cached files. The listings after it read the same directories
			// again.
			FileCacheUtil.clearCache(getApplicationContext(), true);

			b.y.w.W();
			dir = getCacheFile(CacheFileType.API);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.BARCODE);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.IMAGE);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			dir = getCacheFile(CacheFileType.CART);
			dir.getPath();
			b.y.w.W();
			list = dir.list();
			if (list != null) {
				for (String toPrint : list) {
					b.y.w.W();
				}
			}

			b.y.w.W();
			// Marks application info as not yet fetched, so it is requested again after deletion.
			MujiApplication.instance.appInfoGotten = false;
			// The default icon path is read before the preferences are cleared so it can be
			// written back afterward.
			String defaultUserIconPath = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("defaultUserIconPath", "");
			// Normalises a null or empty value to "". For example, "/data/icon.png" survives the
			// clear unchanged, and a missing key is restored as "".
			if (null == defaultUserIconPath || defaultUserIconPath.equals("")) {
				defaultUserIconPath = "";
			}
			AppDataCleaner.clear(getApplicationContext());

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.clear();
			// commit writes synchronously, so the clear is stored before the icon path is put
			// back.
			editor.commit();

			SharedPreferences.Editor editor_1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor_1.putString("defaultUserIconPath", defaultUserIconPath);
			// After this, the default preferences hold only defaultUserIconPath.
			editor_1.commit();

			// Success sets no intent, so the caller gets result 0 without an "apiError" extra.
			setResult(0);
			finish();
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			resultCode = 999;
			apiError = "deleteMemberAP";
			loader.load(finishCallback, false);
		}
	};

	/**
	 * All three outcomes do the same thing, so the load's own result never changes what is
	 * returned. Only resultCode and apiError from the failed step are reported.
	 */
	public ApiCallback finishCallback = new ApiCallback() {
		@Override
		public void onError(int code) {
			b.y.w.W();
			Intent intent = getIntent();
			// Reuses the intent that launched the activity, adding apiError to it as the result
			// data.
			intent.putExtra("apiError", apiError);
			setResult(resultCode, intent);
			finish();
		}

		@Override
		public void onSuccess(JSONObject json) {
			b.y.w.W();
			Intent intent = getIntent();
			intent.putExtra("apiError", apiError);
			setResult(resultCode, intent);
			finish();
		}

		@Override
		public void onFailure(String e) {
			b.y.w.W();
			Intent intent = getIntent();
			intent.putExtra("apiError", apiError);
			setResult(resultCode, intent);
			finish();
		}
	};
}

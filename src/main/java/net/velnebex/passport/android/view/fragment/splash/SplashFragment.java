/*
 * Runs the start-up screen. It may authenticate a stored four-digit barcode PIN, then loads the
 * general list and routes the user to the introduction, maintenance, agreement or main screen.
 * onViewCreated either calls loadGeneralList directly or calls authService.authenticate. A
 * successful authentication stores the returned key and loads the list. A failed one shows
 * CheckBarcodePinErrorDialog, whose dismissal retries authentication. The list callback records
 * resultCode, maintenanceItem and the global forceUpdate flag and refreshes the default user icon,
 * then startDelayedTasks starts a one-second handler task and a thread task. onConfirmed with
 * request code 201 wipes caches, web data and preferences, keeping only defaultUserIconPath.
 */
package net.velnebex.passport.android.view.fragment.splash;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.data.AppDataCleaner;
import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.ApiRequest;
import app.api.GeneralListLoader;
import framework.app.base.core.api.auth.AuthService;
import f.a.a.a.e0.f.splash.SplashDelayTask;
import f.a.a.a.e0.f.splash.SplashLoginCallback;
import f.a.a.a.e0.f.splash.SplashThreadTask;
import app.image.FileCacheUtil;
import app.image.ImageCallback;
import app.image.ImageLoader;

import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.DenyListener;

import java.io.File;
import java.util.List;

import net.velnebex.passport.android.AgreementActivity;
import net.velnebex.passport.android.IntroductionActivity;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.model.salt.AppAuthInfo;
import net.velnebex.passport.android.service.GeneralListService;
import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;
import net.velnebex.passport.android.view.activity.MaintenanceActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

public class SplashFragment extends Fragment implements DenyListener, ConfirmDialogFragment.ConfirmListener {

    /**
     * Created in onCreate. It is used by onViewCreated for the first attempt and by
     * dialogDismissListener for every retry, both with the same authCallback.
     */
    public AuthService authService;
    /**
     * Supplies the general list, the minimum version and needsForcedAgreement. Its callback field
     * is assigned in loadGeneralList just before execute, so results arrive in
     * generalListCallback.
     */
    public GeneralListLoader repository;
    /**
     * Gate for loginAfterStartTasks: false until its first call, then true, after which each call
     * starts an account load.
     */
    public boolean startTaskDone;
    /**
     * Filled from the general-list response, with "resultCode" preferred over "result" and 0 when
     * neither exists. navigateToNextScreen compares it with 40001 to choose the maintenance
     * screen.
     */
    public int resultCode;
    /**
     * Set only when resultCode is 40001 and an item keyed "maintenance" exists; otherwise it stays
     * null and is still handed to MaintenanceActivity.createIntent.
     */
    public GeneralItem maintenanceItem;

    /**
     * Travels to the PIN error dialog inside its arguments Bundle. Each dismissal calls
     * authenticate again with authCallback, so a rejected PIN shows the dialog again until
     * authentication succeeds.
     */
    public CheckBarcodePinErrorDialog.OnDismissListener dialogDismissListener
            = new CheckBarcodePinErrorDialog.OnDismissListener() {
        @Override
        public void onDismiss() {
            authService.authenticate(authCallback);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {

        }
    };

    /**
     * Result handler for the PIN authentication started in onViewCreated or by the dialog retry.
     */
    public ApiCallback authCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            b.y.w.W();
            // 認証成功なのでローカルストレージにトークンを保存する
            AppAuthInfo appAuthInfo = new AppAuthInfo(response);
            Context context = getContext();
            String app_auth_key = appAuthInfo.authKey;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // Uses the same key that onViewCreated reads. A non-empty stored value makes later
            // launches skip authentication and go straight to loadGeneralList.
            editor.putString("app_auth_key", app_auth_key);
            editor.commit();

            // commit() writes synchronously, so the key is already stored when the list load
            // starts.
            loadGeneralList();
        }

        @Override
        public void onFailure(String errorMessage) {
            b.y.w.W();
            // Failure and error are treated alike: both show the PIN dialog, and dismissing it
            // retries authentication.
            showPinErrorDialog(SplashFragment.this);
        }

        @Override
        public void onError(int alertId) {
            b.y.w.W();
            showPinErrorDialog(SplashFragment.this);
        }
    };

    /**
     * Handles the general-list load. On success it decides forced update, captures maintenance
     * data and refreshes the default user icon, then starts the delayed start tasks.
     */
    public ApiRequest.ApiCallback generalListCallback = new ApiRequest.ApiCallback() {


        @Override
        public void onSuccess(JSONObject response) {

            b.y.w.W();
            boolean isUpdateRequired = false;

            //強制アップデートの対応
            String mMinVersion = repository.getMinVersion();
            // A missing or empty minimum version leaves isUpdateRequired false, so forceUpdate
            // ends up false.
            if (!TextUtils.isEmpty(mMinVersion)) {
                try {
                    PackageInfo mPackageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                    String mCurrentVersion = mPackageInfo.versionName;
                    // split takes a regex, so the dot is escaped; "2.10.1" becomes ["2","10","1"].
                    // The comparison of the two arrays is done by repository.isUpdateRequired.
                    String appVersion[] = mCurrentVersion.split("\\.");
                    String minVerson[] = mMinVersion.split("\\.");

                    isUpdateRequired = repository.isUpdateRequired(appVersion, minVerson);
                } catch (PackageManager.NameNotFoundException e) {
                    b.y.w.W();
                    String errorMsg = e.getLocalizedMessage();
                }
            }

            // forceUpdate is application-wide state, rewritten on every successful list response;
            // onCreate and onConfirmed reset it to false.
            if (isUpdateRequired) {
                //最新でないバージョンの
                MujiApplication.instance.forceUpdate = true;
            } else {
                //最新バージョンの
                MujiApplication.instance.forceUpdate = false;
            }

            try {
                // Reset before reading so a value from an earlier response is not reused. Example:
                // a body holding {"result":40001} and no "resultCode" yields 40001.
                resultCode = 0;
                if (response.has("resultCode")) {
                    resultCode = response.getInt("resultCode");
                } else if (response.has("result")) {
                    resultCode = response.getInt("result");
                }

                GeneralList generalList = repository.getGeneralList();
                // With no list or an empty item list, start-up still continues, but
                // maintenanceItem is not set.
                if (generalList == null) {
                    startDelayedTasks(SplashFragment.this);
                    return;
                }
                List<GeneralItem> generalItems = generalList.items;
                if (generalItems == null || generalItems.size() <= 0) {
                    startDelayedTasks(SplashFragment.this);
                    return;
                }

                // Only for 40001 are items scanned for "maintenance"; if several match, the last
                // one wins.
                if (resultCode == 40001) {
                    for (int i = 0; i < generalItems.size(); i++) {
                        if (generalItems.get(i).key.equals("maintenance")) {
                            maintenanceItem = generalItems.get(i);
                        }
                    }
                }

                for (int i = 0; i < generalItems.size(); i++) {
                    // Acts only on a "userdefaulticonurl" item with a non-empty value; other items
                    // are ignored here.
                    if (generalItems.get(i).key.equals("userdefaulticonurl") && !generalItems.get(i).value.isEmpty()) {
                        //userdefaulticonurlが取れる場合
                        //前回保存したPathを確認する
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SplashFragment.this.getContext());
                        // The preference holds the icon URL stored on the previous successful run,
                        // which is empty on a first run.
                        String oldPath = prefs.getString("defaultUserIconPath", "");
                        if (oldPath == null || oldPath.equals("")) {
                            oldPath = "";
                        }
                        // On a first run there is nothing to compare, so no deletion happens and
                        // the URL is simply stored and loaded below.
                        if (!oldPath.isEmpty()) {
                            //oldPathがある場合
                            //パスが一致するかを確認
                            String imageUrl = generalItems.get(i).value;
                            SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(SplashFragment.this.getContext());
                            String saveImagePath = prefs2.getString("defaultUserIconPath", "");
                            if (saveImagePath == null || saveImagePath.equals("")) {
                                saveImagePath = "";
                            }
                            // The icon folder is emptied only when the URL changed. Example:
                            // stored "a.png" and received "b.png" delete the folder's files; the
                            // same URL keeps them.
                            if (!imageUrl.equals(saveImagePath)) {
                                Context context = SplashFragment.this.getContext();
                                FileCacheUtil.CacheFileType cache = FileCacheUtil.CacheFileType.DEFAULT_USER_ICON;
                                File file = null;
                                // DEFAULT_USER_ICON matches the first condition, so the folder
                                // resolves under getFilesDir() and not getCacheDir().
                                if (cache.equals(FileCacheUtil.CacheFileType.BARCODE) || cache.equals(FileCacheUtil.CacheFileType.CART) || cache.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                                    file = new File(context.getFilesDir(), cache.toString());
                                } else {
                                    file = new File(context.getCacheDir(), cache.toString());
                                }
                                if (file.exists()) {
                                    File[] files = file.listFiles();
                                    for (File f : files) {
                                        f.delete();
                                        b.y.w.W();
                                    }
                                }
                            }
                        }


                        Context context = SplashFragment.this.getContext();
                        String imageUrl = generalItems.get(i).value;
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The new URL is stored before the load starts, so the next launch
                        // compares against it.
                        editor.putString("defaultUserIconPath", imageUrl);
                        editor.commit();

                        Context context2 = SplashFragment.this.getContext();
                        String imageUrl2 = generalItems.get(i).value;
                        // The image is fetched into the DEFAULT_USER_ICON cache type, the folder
                        // that was emptied above when the URL changed.
                        new ImageLoader().load(context2, imageUrl2, new ImageCallback(), -1, -1, FileCacheUtil.CacheFileType.DEFAULT_USER_ICON);

                    }
                }
                // Reached after the item loop whether or not an icon item was found.
                startDelayedTasks(SplashFragment.this);
            } catch (JSONException e) {
                b.y.w.W();
                String errorMsg = e.getLocalizedMessage();
            }


        }

        @Override
        public void onFailure(ApiRequest<?> erorrRequest) {
            b.y.w.W();
            // A failed list load still lets start-up continue; resultCode keeps its previous
            // value, which is 0 on a fresh fragment.
            startDelayedTasks(SplashFragment.this);

        }

        @Override
        public void onError(int alertId) {
            b.y.w.W();
            // Errors follow the same path as failures and continue straight to the start tasks.
            startDelayedTasks(SplashFragment.this);
        }
    };

    public SplashFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching; the fragment manager adds it to the container.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//      スプラッシュに入った時に、フォローダイアログを戻すため
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sf.edit();
        // Runs each time the splash is created, so the follow dialog is allowed to appear again
        // later.
        editor.putBoolean("hideFollowDialog", false);
        editor.commit();

        //某オプションデフォルト
        MujiApplication.instance.forceUpdate = false;

        // Created in onCreate because the lifecycle runs onCreate before onViewCreated, which
        // needs both objects.
        authService = new AuthService(getContext());
        repository = new GeneralListLoader(getContext());
        // Set false here so the first loginAfterStartTasks call (one of the two start tasks) only
        // flips this flag.
        startTaskDone = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 位置情報許可ダイアログの戻り先
        if (requestCode == 100) { // アプリでリクエストしていないrequestCodeはループを回さない
            // Each ACCESS_FINE_LOCATION entry records that the first location prompt happened,
            // whether it was granted or denied, because the result value is not checked.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        b.y.w.W();
                        // 一回目の位置情報許可ダイアログ -> 一回目はもう完了したことをSharedPreferenceに保存
                        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this.getContext());
                        SharedPreferences.Editor editor = sf.edit();
                        editor.putBoolean("isFirstLocationConfirm", false);
                        editor.commit();
                        break;
                }
            }
        }

        // Request code 1 is the one requestNotificationPermission uses. Any non-empty result
        // navigates, granted or not; an empty array, as with a cancelled request, leaves the user
        // on the splash screen.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                navigateToNextScreen();
            }
        }
    }

    /**
     * Static helper that takes the fragment explicitly, so the anonymous callbacks can pass
     * SplashFragment.this.
     */
    public static void showPinErrorDialog(SplashFragment that) {

        //認証失敗ダイアログ表示
        CheckBarcodePinErrorDialog.OnDismissListener listener = that.dialogDismissListener;

        CheckBarcodePinErrorDialog dialog = new CheckBarcodePinErrorDialog();
        Bundle bundle = new Bundle();
        // Uses the key that CheckBarcodePinErrorDialog.onCreate reads; the dialog calls this
        // listener on every dismissal.
        bundle.putParcelable("key_dialog_click", listener);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(that, 0);
        // The dialog is shown with the tag "CheckBarcodePinErrorDialog" through showDialog.
        dialog.showDialog(that.getFragmentManager());
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        String salt = prefs.getString("app_auth_key", "");
        if (salt == null || salt.equals("")) {
            salt = "";
        }

        String pin = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("barcodePin", "");
        if (pin == null || pin.equals("")) {
            pin = "";
        }

        // Authentication runs only when no key is stored and the PIN is exactly four digits
        // (matches tests the whole string). Example: key "" with PIN "1234" authenticates. Key ""
        // with "12a4", or a stored key with "1234", loads the list directly.
        if (!TextUtils.isEmpty(salt) || TextUtils.isEmpty(pin) || !pin.matches("[0-9]{4}")) {
            this.loadGeneralList();
        } else {
            authService.authenticate(authCallback);
        }

        // Nortification
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getActivity(), MujiFcmRegistrationIntentService.class);
                getContext().startService(intent);
            }
        }).start();
    }

    /**
     * General List 取得
     */
    public final void loadGeneralList() {
        // The callback must be assigned before execute, or the results would not reach
        // generalListCallback.
        repository.callback = generalListCallback;
        repository.execute();

        // GeneralListService is started alongside the repository load; nothing here waits for it.
        getContext().startService(new Intent(getActivity(), GeneralListService.class));
    }

    public static void loginAfterStartTasks(SplashFragment that) {
        // The first call only marks one start task done. Login happens from the second call
        // onward.
        if (!that.startTaskDone) {
            that.startTaskDone = true;
            return;
        }

        // Once startTaskDone is true it stays true, so each later call creates a new AccountApi
        // and starts another load with SplashLoginCallback.
        AccountApi api = new AccountApi(that.getContext());
        api.load(new SplashLoginCallback(that), false);
    }

    /**
     * On API 33 (TIRAMISU) and later, an ungranted POST_NOTIFICATIONS permission is requested with
     * code 1, and onRequestPermissionsResult then navigates. Otherwise, including when
     * getContext() is null, it navigates right away.
     */
    public static void requestNotificationPermission(SplashFragment that) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (that.getContext() != null && ContextCompat.checkSelfPermission(that.getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                that.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            } else {
                that.navigateToNextScreen();
            }
        } else {
            that.navigateToNextScreen();
        }
    }

    // 1秒後のタスクと別スレッドのタスクを開始する
    public static void startDelayedTasks(SplashFragment that) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none,
        // so this must run on a looper thread. The thread task runs alongside on its own thread.
        new Handler().postDelayed(new SplashDelayTask(that), 1000L);
        // Handler is created on the calling thread, which must therefore have a Looper.
        new Thread(new SplashThreadTask(that)).start();
    }

    /**
     * Chooses and starts the next activity, then finishes the host activity. Only the maintenance
     * branch starts its activity directly and returns early.
     */
    public final void navigateToNextScreen() {
        // A stored "introduceVersion" counts as agreement: isAgree is set to true and the old key
        // is removed, so this migration runs once.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).contains("introduceVersion")) {
            {
                SharedPreferences.Editor editor
                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean("isAgree", true);
                editor.commit();
            }

            {
                SharedPreferences.Editor editor
                        = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.remove("introduceVersion");
                editor.commit();
            }
        }

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Defaults to false, so a user with no stored agreement goes to IntroductionActivity.
        boolean isAgree = sf.getBoolean("isAgree", false);

        //ステージコードがない場合は、保存する
        AccountApi accountApi = new AccountApi(getContext());


        {
            // The key is spelled "satageCode" in both reading and writing. The stage code is
            // copied from the cached member only when none is stored and a cached member exists.
            String key = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("satageCode", "");
            if (key == null || key.equals("")) {
                key = "";
            }

            if (key.equals("") && accountApi.getCachedMember() != null) {
                Context context = getContext();
                String stageCode = accountApi.getCachedMember().stageCode;

                String stageCodePreferenceKey = "satageCode";
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(stageCodePreferenceKey, stageCode);
                editor.commit();
            }
        }

        final Intent intent;
        // Order of choice: not agreed gives Introduction; agreed with resultCode 40001 gives
        // Maintenance; a forced agreement gives AgreementActivity with the general list; otherwise
        // MainActivity.
        if (!isAgree) {
            intent = new Intent(getContext(), IntroductionActivity.class);
        } else {
            // メンテナンスキーが含まれていたら MaintenanceActivity を開く resultCode = 40001が正解
            if (this.resultCode == 40001) {
                Context context = getContext();
                GeneralItem mItem = maintenanceItem;

                Intent intentMaintenance = MaintenanceActivity.createIntent(context, mItem);
                getContext().startActivity(intentMaintenance);
                getActivity().finish();
                return;
            }

            if (repository.needsForcedAgreement()) {
                // 規約更新の場合、未同意の場合
                intent = new Intent(getContext(), AgreementActivity.class);
                intent.putExtra("forcedAgreement", true);
                intent.putExtra("needsShowForcedAgreementDialog", true);

                // The whole GeneralList is put into the Intent as an extra.
                intent.putExtra("generalList", repository.getGeneralList());
            } else {


                intent = new Intent(getContext(), MainActivity.class);
                // Only one scheme extra set is forwarded: shop code with country code (both must
                // be present), otherwise the jan code, otherwise scheme_from_muji.
                if (this.getActivity().getIntent().hasExtra("scheme_shop_code") && this.getActivity().getIntent().hasExtra("countryCode")) {
                    intent.putExtra("scheme_shop_code", this.getActivity().getIntent().getStringExtra("scheme_shop_code"));
                    intent.putExtra("countryCode", this.getActivity().getIntent().getStringExtra("countryCode"));
                } else if (this.getActivity().getIntent().hasExtra("scheme_jan_code")) {
                    intent.putExtra("scheme_jan_code", this.getActivity().getIntent().getStringExtra("scheme_jan_code"));
                } else if (this.getActivity().getIntent().hasExtra("scheme_from_muji")) {
                    intent.putExtra("scheme_from_muji", this.getActivity().getIntent().getStringExtra("scheme_from_muji"));
                }
            }
        }

        // "target" is forwarded to whichever of Introduction, Agreement or Main was chosen, but
        // not to the maintenance screen, which returned earlier.
        if (this.getActivity().getIntent().hasExtra("target")) {
            intent.putExtra("target", this.getActivity().getIntent().getStringExtra("target"));
        }

        startActivity(intent);
        // Finishing the host activity removes the splash from the back stack.
        getActivity().finish();
    }

    @Override
    public void onConfirmed(int requestCode, int resultCode) {
        // Request code 201 starts the full local reset; other codes are ignored.
        if (requestCode == 201) {

            //BARCODEファイルを削除
            Context context = getContext();
            FileCacheUtil.CacheFileType cache = FileCacheUtil.CacheFileType.BARCODE;
            File file = null;
            if (cache.equals(FileCacheUtil.CacheFileType.BARCODE) || cache.equals(FileCacheUtil.CacheFileType.CART) || cache.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                // BARCODE, CART and DEFAULT_USER_ICON resolve under getFilesDir(), other types
                // under getCacheDir(); the blocks below build their folders with the same rule.
                file = new File(context.getFilesDir(), cache.toString());
            } else {
                file = new File(context.getCacheDir(), cache.toString());
            }
            if (file.exists()) {
                file.delete();
            }


            //cookie削除
            CookieManager.getInstance().removeAllCookies(null);

            //WebStorage削除
            WebStorage.getInstance().deleteAllData();
            //CACHCEStorage削除
            b.y.w.W();
            Context contextt = getContext();
            FileCacheUtil.CacheFileType cache2 = FileCacheUtil.CacheFileType.API;
            File file2 = null;
            if (cache2.equals(FileCacheUtil.CacheFileType.BARCODE) || cache2.equals(FileCacheUtil.CacheFileType.CART) || cache2.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file2 = new File(contextt.getFilesDir(), cache2.toString());
            } else {
                file2 = new File(contextt.getCacheDir(), cache2.toString());
            }
            String email = file2.getPath();
            b.y.w.W();
            if (file2.list() != null) {
                for (String tempfile : file2.list()) {
                    b.y.w.W();
                }
            }
            Context contextc = getContext();
            FileCacheUtil.CacheFileType cache1 = FileCacheUtil.CacheFileType.BARCODE;
            File file3 = null;
            if (cache1.equals(FileCacheUtil.CacheFileType.BARCODE) || cache1.equals(FileCacheUtil.CacheFileType.CART) || cache1.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file3 = new File(contextc.getFilesDir(), cache1.toString());
            } else {
                file3 = new File(contextc.getCacheDir(), cache1.toString());
            }
            String password = file3.getPath();
            b.y.w.W();
            if (file3.list() != null) {
                for (String tempfile : file3.list()) {
                    b.y.w.W();
                }
            }
            Context contextd = getContext();
            FileCacheUtil.CacheFileType cache5 = FileCacheUtil.CacheFileType.IMAGE;
            File file4 = null;
            if (cache5.equals(FileCacheUtil.CacheFileType.BARCODE) || cache5.equals(FileCacheUtil.CacheFileType.CART) || cache5.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file4 = new File(contextd.getFilesDir(), cache5.toString());
            } else {
                file4 = new File(contextd.getCacheDir(), cache5.toString());
            }
            String imageurl = file4.getPath();
            b.y.w.W();
            if (file4.list() != null) {
                for (String tempfile : file4.list()) {
                    b.y.w.W();
                }
            }
            Context contexte = getContext();
            FileCacheUtil.CacheFileType cache7 = FileCacheUtil.CacheFileType.DEFAULT_USER_ICON;
            File file5 = null;
            if (cache7.equals(FileCacheUtil.CacheFileType.BARCODE) || cache7.equals(FileCacheUtil.CacheFileType.CART) || cache7.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file5 = new File(contexte.getFilesDir(), cache7.toString());
            } else {
                file5 = new File(contexte.getCacheDir(), cache7.toString());
            }
            String users = file5.getPath();
            b.y.w.W();
            if (file5.list() != null) {
                for (String tempfile : file5.list()) {
                    b.y.w.W();
                }
            }
            Context contextf = getContext();
            FileCacheUtil.CacheFileType cache10 = FileCacheUtil.CacheFileType.CART;
            File file6 = null;
            if (cache10.equals(FileCacheUtil.CacheFileType.BARCODE) || cache10.equals(FileCacheUtil.CacheFileType.CART) || cache10.equals(FileCacheUtil.CacheFileType.DEFAULT_USER_ICON)) {
                file6 = new File(contextf.getFilesDir(), cache10.toString());
            } else {
                file6 = new File(contextf.getCacheDir(), cache10.toString());
            }
            String cart = file6.getPath();
            b.y.w.W();
            if (file6.list() != null) {
                for (String tempfile : file6.list()) {
                    b.y.w.W();
                }
            }
            // Cache removal for the types resolved above is handed to FileCacheUtil.clearCache
            // with true.
            FileCacheUtil.clearCache((getContext()), true);

            b.y.w.W();

            String email1 = file2.getPath();
            b.y.w.W();
            if (file2.list() != null) {
                for (String tempfile : file2.list()) {
                    b.y.w.W();
                }
            }

            String password1 = file3.getPath();
            b.y.w.W();
            if (file3.list() != null) {
                for (String tempfile : file3.list()) {
                    b.y.w.W();
                }
            }

            String imageurl1 = file4.getPath();
            b.y.w.W();
            if (file4.list() != null) {
                for (String tempfile : file4.list()) {
                    b.y.w.W();
                }
            }


            String cart1 = file6.getPath();
            b.y.w.W();
            if (file6.list() != null) {
                for (String tempfile : file6.list()) {
                    b.y.w.W();
                }
            }
            b.y.w.W();

            //強制バージョン変数を消す
            MujiApplication.instance.forceUpdate = false;

            //ユーザー保存用のアイコンを保持するようにする
            //ユーザーのアップデートアイコンだけ残す
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            // The icon URL is read before the preferences are cleared, so it survives the reset.
            String path = prefs.getString("defaultUserIconPath", "");
            if (path == null || path.equals("")) {
                path = "";
            }


            //データを消す
            AppDataCleaner.clear(this.getContext());

            // SharedPreferencesを消す
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
            // Removes every default preference, including app_auth_key, barcodePin, isAgree and
            // satageCode, so the next launch behaves like a first run.
            editor.clear();
            editor.commit();

            //ユーザーアップデートのURL画像だけを残す

            SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit();
            // Restoring the URL lets the next general-list success compare against it and keep the
            // icon folder when the URL is unchanged.
            editor1.putString("defaultUserIconPath", path);
            editor1.commit();


            // After the reset the user restarts at IntroductionActivity, and the splash activity
            // is finished.
            startActivity(new Intent(getContext(), IntroductionActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onDenied(int requestCode) {
        // Declining the confirmation triggers none of the reset steps above; that path runs only
        // through onConfirmed with code 201.
        b.y.w.W();
    }
}

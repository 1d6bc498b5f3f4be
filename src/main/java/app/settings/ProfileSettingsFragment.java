/*
 * Lets the user edit a profile's nickname, gender, birthday and icon, then sends the changes to
 * the account update API. onCreateView binds the views and creates the date dialog and AccountApi.
 * onViewCreated fills the widgets from the cached member and keeps the loaded values in nickName,
 * gender and birthday; the change checks compare the widgets against these to decide whether the
 * save button is enabled. Icon changes come from a single-choice menu (camera, gallery, reset to
 * default), whose results arrive in onActivityResult or onChoiceSelected and set iconChanged and
 * iconDeleted. Saving builds the request parameters, and updateCallback shows a confirmation whose
 * acknowledgement pops this screen off the back stack.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import app.api.AccountApi;
import app.api.ApiCallback;
import app.api.params.ApiParamsBuilder;
import app.base.BaseFragment;
import app.loyalty.model.Account;
import app.image.FileCacheUtil;
import app.image.ImageLoader;
import app.net.RequestParams;
import app.ui.SafeClickListener;
import app.ui.dialog.ConfirmDialogFragment;
import app.ui.dialog.SingleChoiceDialogFragment;
import app.url.UrlBuilder;
import app.util.AppUtils;
import app.util.ImageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import net.velnebex.passport.android.view.viewutil.CustomEditText;

import org.json.JSONObject;

import tw.com.mujipassport.android.app.R;

/**
 * Serves as the listener for the birthday date dialog, the icon menu (request code 1) and the
 * success dialog (request code 2), so the shared callbacks check the request code before acting.
 */
public class ProfileSettingsFragment extends BaseFragment implements DatePickerDialog.OnDateSetListener,
        SingleChoiceDialogFragment.ChoiceListener, ConfirmDialogFragment.ConfirmListener {

    /**
     * The codes 1, 2 and 0 are used in string form as the account's gender value and the "gender"
     * request parameter; onViewCreated and getGenderValue map the radio button ids to and from
     * them.
     */
    public enum Gender {
        MALE(1),
        FEMALE(2),
        NO_SELECT(0);

        public int gender;

        Gender(int gender) {
            this.gender = gender;
        }

        public int getGender() {
            return this.gender;
        }

    }

    public ImageView iconImage;
    public Uri photoUri;
    public DatePickerDialog birthdayDialog;
    /**
     * These birth fields seed the date dialog built in onCreateView, where month 0 means January;
     * once formatBirthday has run, birthMonth holds the 1-based month, which is the form the save
     * step formats directly.
     */
    public int birthYear = 1980;
    public int birthMonth = 0;
    public int birthDay = 1;

    public TextInputLayout nicknameLayout;
    public CustomEditText nicknameEdit;
    public RadioGroup genderGroup;
    public TextView birthdayText;
    public TextView birthdayHint;
    public View rootView;
    public MaterialButton saveButton;
    /**
     * Labels for the icon menu; position 2 is the reset-to-default entry, which is removed
     * whenever the shown icon is already the default and restored from resources when a new image
     * is chosen.
     */
    public String[] iconMenuItems;
    public SingleChoiceDialogFragment listDialog;
    public Bitmap rawBitmap;

    public AccountApi accountManager;
    public Account userInfo;
    /**
     * nickName, gender and birthday start as the values loaded in onViewCreated and act as the
     * baseline for the change checks; saving overwrites them with the values being sent.
     */
    public String nickName;
    public String gender;
    public String birthday;
    public String iconBase64;
    /**
     * Set when a new image is chosen or the icon is reset; iconDeleted is set only by the reset
     * and cleared by any new image, and the save step checks it first.
     */
    public boolean iconChanged = false;
    public Bitmap iconBitmap = null;
    /**
     * Updated by the nickname TextWatcher on every edit and compared against the limit of 15 when
     * saving.
     */
    public int nicknameLength;
    public boolean iconDeleted = false;

    /**
     * The button is disabled first so a second tap cannot send the request twice; it is re-enabled
     * on the length error here or on a failed update in updateCallback.
     */
    public View.OnClickListener saveClickListener = new SafeClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled before anything else so a second tap cannot send the request
            // twice. The length-error branch turns it back on here, a failed update in updateCallback.
            saveButton.setEnabled(false);
            focusNicknameAndHideKeyboard(ProfileSettingsFragment.this);
            // A nickname over 15 characters shows the field error and sends nothing.
            if (nicknameLength > 15) {
                nicknameLayout.setError(getString(R.string.nickname_edit_error));
                saveButton.setEnabled(true);
            } else {
                nicknameLayout.setError(null);
                showLoading(true);
                gender = getGenderValue();

                if (isBirthdayChanged()) {
                    birthday = birthdayText.getText().toString();
                }

                // birthdayText is only tested for emptiness; the value sent is rebuilt from
                // birthYear, birthMonth and birthDay as yyyyMMdd. Picking 5 March 1990 gives month
                // index 2, stored as 3 by formatBirthday, so "19900305" is sent; with no birthday
                // loaded or picked an empty string is sent.
                birthday = TextUtils.isEmpty(birthday) ? ""
                        : String.format(AppUtils.getLocale(), "%d%02d%02d", birthYear, birthMonth, birthDay);

                // isNicknameChanged returns false for an empty field, so clearing the nickname
                // keeps and sends the loaded value.
                if (isNicknameChanged()) {
                    nickName = nicknameEdit.getText().toString();
                }

                // A reset sends "DELETE", an unchanged icon sends an empty string, and otherwise
                // the displayed bitmap is compressed to JPEG at quality 100 and Base64-encoded
                // without line breaks. The cast relies on the image view holding a BitmapDrawable,
                // as every icon update in this class sets.
                if (iconDeleted) {
                    iconBase64 = "DELETE";
                } else if (!iconChanged) {
                    iconBase64 = "";
                } else {
                    iconBitmap = ((BitmapDrawable) iconImage.getDrawable()).getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    iconBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    iconBase64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                }

                b.y.w.W();

                // The parameters start from ApiParamsBuilder and get the profile fields added;
                // gender is left out when no radio button is checked.
                AccountApi profileSettingsApi = new AccountApi(getActivity());
                RequestParams params = new ApiParamsBuilder(profileSettingsApi.context).build();
                if (gender != null) {
                    params.values.put("gender", gender);
                }
                params.values.put("birthday", birthday);
                params.values.put("nickName", nickName);
                params.values.put("iconFile", iconBase64);
                params.values.put("appType", "2");
                // The URL joins the corporate domain with the update path, and the response is
                // handled by updateCallback.
                profileSettingsApi.sendRequest(UrlBuilder.buildLocalizedUrl(
                        profileSettingsApi.context.getString(R.string.url_corporate_domain),
                        profileSettingsApi.context.getString(R.string.api_update_account)), updateCallback, params, false);
            }
        }
    };

    /**
     * On success the loading view is hidden and the confirmation dialog (request code 2, handled
     * by onConfirmed) shown 100 ms later through a Handler on the current thread's looper, while
     * the account is reloaded with the true flag and empty callbacks, so its outcome is ignored
     * here.
     */
    public ApiCallback updateCallback = new ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {

            b.y.w.W();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    showLoading(false);
                    ConfirmDialogFragment.newInstance(ProfileSettingsFragment.this, 2,
                            getString(R.string.update_account_finish)
                    ).showDialog(getFragmentManager());
                }
            }, 100);

            accountManager = new AccountApi(getContext());
            accountManager.load(new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(int code) {
                }

                @Override
                public void onFailure(String error) {
                }
            }, true);
        }

        // onError and onFailure behave the same: hide the loading view, re-enable the save button
        // and show the generic failure message so the user can retry.
        @Override
        public void onError(int code) {
            b.y.w.W();
            showLoading(false);
            saveButton.setEnabled(true);
            showErrorMessage(getString(R.string.api_error_message_failed));
        }

        @Override
        public void onFailure(String message) {
            b.y.w.W();
            showLoading(false);
            saveButton.setEnabled(true);
            showErrorMessage(getString(R.string.api_error_message_failed));
        }
    };

    /**
     * Makes the nickname label focusable and focuses it so the text field loses focus, then hides
     * the soft keyboard for the root window; it needs rootView and the activity, so it only works
     * while the view is attached.
     */
    public static void focusNicknameAndHideKeyboard(ProfileSettingsFragment fragment) {
        View focusedView = fragment.rootView.findViewById(R.id.nickname_label);
        focusedView.setFocusable(true);
        focusedView.setFocusableInTouchMode(true);
        focusedView.requestFocus();
        InputMethodManager mgr = (InputMethodManager) fragment.getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(fragment.rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Enables saving when any field differs from its baseline. With no loaded gender, any
     * selection counts as a change; otherwise the codes are compared, so loaded "1" with Female
     * checked ("2") enables the button.
     */
    public final void updateSaveButton() {
        String genderValue = getGenderValue();
        boolean genderChanged;
        if (gender != null && !gender.isEmpty()) {
            genderChanged = !gender.equals(genderValue);
        } else {
            genderChanged = genderValue != null && !genderValue.isEmpty();
        }

        saveButton.setEnabled(genderChanged || isBirthdayChanged() || isNicknameChanged() || iconChanged);
    }

    /**
     * First step of the camera permission chain: camera (request 1002), then storage (request
     * 1003), then launchCamera; onRequestPermissionsResult continues the chain after each grant.
     */
    public final void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermission();
        } else {
            requestPermissions(
                    new String[]{ Manifest.permission.CAMERA },
                    1002
            );
        }
    }

    /**
     * The granted check always tests WRITE_EXTERNAL_STORAGE, while on API 33 and later the request
     * asks for READ_MEDIA_IMAGES; a grant for request 1003 launches the camera directly.
     */
    public final void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(
                        new String[]{ Manifest.permission.READ_MEDIA_IMAGES },
                        1003
                );
            } else {
                requestPermissions(
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        1003
                );
            }
        }
    }

    /**
     * True only when the shown birthday is non-empty and differs from the baseline birthday, which
     * onViewCreated sets to "" or the formatted loaded date, so it is never null after that.
     */
    public final boolean isBirthdayChanged() {
        b.y.w.W();
        birthdayText.getText().toString();
        b.y.w.W();
        return !TextUtils.isEmpty(birthdayText.getText().toString()) && !birthday.equals(birthdayText.getText().
                toString());
    }

    /**
     * Same rule for the nickname: an empty field never counts as a change, and nickName must
     * already be set by onViewCreated.
     */
    public final boolean isNicknameChanged() {
        b.y.w.W();
        nicknameEdit.getText().toString();
        b.y.w.W();
        return !TextUtils.isEmpty(nicknameEdit.getText().toString()) && !nickName.equals(nicknameEdit.getText().
                toString());
    }

    /**
     * Request code 1 is the icon menu. Once the icon is reset the reset entry is gone, so only
     * positions 0 (camera) and 1 (gallery) can arrive in the first branch.
     */
    @Override
    public void onChoiceSelected(int requestCode, int position, String selectedItem) {
        if (requestCode == 1) {
            Intent photoPickIntent;

            if (iconDeleted) {
                switch (position) {
                    case 0:
                        // Without a camera feature an error is shown; with camera and storage
                        // permission both granted the camera opens at once, otherwise the
                        // permission chain starts.
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            showErrorMessage(getString(R.string.error_camera_not_have));
                            return;
                        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            launchCamera();
                        } else {
                            checkCameraPermission();
                        }

                        break;
                    case 1:
                        // The gallery picker returns through onActivityResult with request code
                        // 12.
                        photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickIntent.setType("image/*");
                        startActivityForResult(photoPickIntent, 12);
                }
            } else {
                switch (position) {
                    case 0:
                        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            showErrorMessage(getString(R.string.error_camera_not_have));
                            return;
                        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            launchCamera();
                        } else {
                            checkCameraPermission();
                        }

                        break;
                    case 1:
                        photoPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        photoPickIntent.setType("image/*");
                        startActivityForResult(photoPickIntent, 12);
                        break;
                    case 2:
                        // Reset shows the default icon decoded from the path stored under
                        // "defaultUserIconPath" in the default shared preferences, closes the menu
                        // and drops the reset entry so it is not offered again until a new image
                        // restores the full list.
                        String iconPath = PreferenceManager.getDefaultSharedPreferences(getContext()).
                                getString("defaultUserIconPath", "");
                        iconImage.setImageDrawable(new BitmapDrawable(getContext().getResources(),
                                ImageLoader.decodeBitmap(getContext(),
                                        iconPath != null && !iconPath.equals("") ? iconPath : "", -1,
                                        FileCacheUtil.CacheFileType.DEFAULT_USER_ICON
                                )));
                        listDialog.dismiss();
                        ArrayList<String> menuArrayList = new ArrayList<>(Arrays.asList(iconMenuItems));
                        menuArrayList.remove(2);
                        iconMenuItems = menuArrayList.toArray(new String[menuArrayList.size()]);

                        // Both flags are set so the save step sends the reset marker and the save
                        // button becomes enabled.
                        iconDeleted = true;
                        iconChanged = true;
                        updateSaveButton();
                }
            }
        }
    }

    /**
     * Handles three image sources: 12 for the gallery, 22 for a capture returning a URI or a
     * thumbnail, and 23 for launchCamera. Each successful path sets iconChanged, clears
     * iconDeleted, refreshes the save button and restores the full menu; cancelled results change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            Bitmap photoBitmap;
            try {
                // ImageHelper turns the picked content into a bitmap; an IOException leaves the
                // current icon and flags untouched.
                ImageHelper mImageHelper = new ImageHelper(getActivity());
                photoBitmap = mImageHelper.getBitmapFromIntent(data);
                iconBitmap = photoBitmap;
                iconImage.setImageBitmap(photoBitmap);
                iconChanged = true;
                iconDeleted = false;

                updateSaveButton();

                iconMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
            } catch (IOException e) {
                b.y.w.W();
                e.getLocalizedMessage();
            }
        }

        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            // A URI in the result replaces photoUri; without one the URI stored by launchCamera is
            // used, and with neither the thumbnail extra is used.
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
            }

            if (photoUri != null) {
                MediaScannerConnection.scanFile(getContext(), new String[]{photoUri.getPath()},
                        new String[]{"image/jpeg"}, null);
                // Only the 90, 180 and 270 EXIF orientations produce a rotation; any other value,
                // a missing tag (default 0) or a failed read leaves 0.
                int rotate = 0;
                try {
                    ExifInterface exif = new ExifInterface(photoUri.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                    }
                } catch (IOException ignore) {
                }

                Bitmap photoBitmap = null;
                try (InputStream is = getContext().getContentResolver().openInputStream(photoUri)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);

                    // Both dimensions must exceed 2048 to decode at half size; a 4000x3000 photo
                    // becomes 2000x1500, while 4000x1500 is decoded at full size.
                    final int REQUIRED_SIZE = 2048;
                    if (options.outWidth > REQUIRED_SIZE && options.outHeight > REQUIRED_SIZE) {
                        BitmapFactory.Options decodeOption = new BitmapFactory.Options();
                        decodeOption.inSampleSize = 2;
                        photoBitmap = BitmapFactory.decodeStream(is, null, decodeOption);
                    } else {
                        photoBitmap = BitmapFactory.decodeStream(is, null, null);
                    }

                    // The captured file is removed once decoded, so the bitmap in memory is the
                    // only copy kept.
                    File tempFile = new File(photoUri.getPath());
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (IOException e) {
                    b.y.w.W();
                    e.getLocalizedMessage();
                }

                ImageHelper mImageHelper = new ImageHelper(getActivity());
                // The rotation is applied after decoding, using the angle read from EXIF before
                // the file was removed.
                photoBitmap = mImageHelper.rotateBitmap(photoBitmap, rotate);

                rawBitmap = photoBitmap;
                iconBitmap = photoBitmap;
                iconImage.setImageBitmap(photoBitmap);
                iconChanged = true;
                iconDeleted = false;

                updateSaveButton();

                iconMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
            } else if (data != null) {
                setIconFromIntent(data);
            }
        }

        // photoUri here is the MediaStore entry inserted by launchCamera, which the camera wrote
        // into. The bitmap is loaded, rotated by its EXIF orientation and the entry deleted so the
        // capture does not remain in the shared image store; an IOException at any step skips the
        // update.
        if (requestCode == 23 && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                photoUri = data.getData();
            }

            if (photoUri != null || data != null) {
                try {
                    rawBitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), photoUri);
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(photoUri);
                    int photoRotation = 0;
                    ExifInterface exifInterface = new ExifInterface(inputStream);
                    switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                            .ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            photoRotation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            photoRotation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            photoRotation = 270;
                            break;
                    }

                    ImageHelper mImageHelper = new ImageHelper(getActivity());
                    rawBitmap = mImageHelper.rotateBitmap(rawBitmap, photoRotation);

                    getContext().getContentResolver().delete(photoUri, null, null);
                    iconBitmap = rawBitmap;
                    iconImage.setImageBitmap(iconBitmap);
                    iconChanged = true;
                    iconDeleted = false;

                    updateSaveButton();

                    iconMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
                } catch (IOException e) {
                    b.y.w.W();
                    e.getLocalizedMessage();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Any gender selection, including the programmatic check below, re-evaluates the save
        // button.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSaveButton();
            }
        });

        // The cached member may be null; each section below has a branch for that case.
        userInfo = accountManager.getCachedMember();
        if (userInfo != null) {
            gender = userInfo.gender;
            if (gender != null && !gender.isEmpty()) {
                // The stored gender string must parse as an integer; a code other than 0, 1 or 2
                // leaves no button checked.
                if (Gender.MALE.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_male);
                } else if (Gender.FEMALE.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_female);
                } else if (Gender.NO_SELECT.getGender() == Integer.parseInt(gender)) {
                    genderGroup.check(R.id.user_gender_no_select);
                }
            }
        }

        if (userInfo != null && userInfo.birthday != null && !userInfo.birthday.equals("")) {
            // The stored birthday is yyyyMMdd. "19850712" gives year 1985, month index 6 and day
            // 12; formatBirthday then stores month 7 and returns the display string, which becomes
            // the baseline.
            birthday = userInfo.birthday;
            birthYear = Integer.parseInt(birthday.substring(0, 4));
            birthMonth = Integer.parseInt(birthday.substring(4, 6)) - 1;
            birthDay = Integer.parseInt(birthday.substring(6, 8));
            birthday = formatBirthday(birthYear, birthMonth, birthDay);
            birthdayText.setText(birthday);
            birthdayText.setContentDescription(birthdayText.getText().toString() + getString(R.string
                    .accessibility_separation) + getString(R.string.accessibility_user_birthday_edit_hint));
            // An existing birthday cannot be edited: tapping it only shows the linked-account
            // error.
            birthdayText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showErrorMessage(getString(R.string.account_linked_error));
                }
            });
        } else {
            birthday = "";
            birthdayHint.setVisibility(View.VISIBLE);
            // Without a birthday the hint is shown and tapping opens the date dialog, first
            // clicking the picker's first touchable view.
            birthdayText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    birthdayDialog.getDatePicker().getTouchables().get(0).performClick();
                    birthdayDialog.show();
                }
            });
        }

        if (userInfo != null && userInfo.nickName != null && !userInfo.nickName.equals("")) {
            nickName = userInfo.nickName;
            nicknameEdit.setText(nickName);
        } else {
            nickName = "";
        }

        if (userInfo != null) {
            String iconPath = PreferenceManager.getDefaultSharedPreferences(getContext()).
                    getString("defaultUserIconPath", "");
            // Loads the member's remote icon into iconImage with the default icon as the fallback
            // drawable.
            ImageLoader.loadImage(getContext(), userInfo.userIconImage,
                    new BitmapDrawable(getContext().getResources(),
                            ImageLoader.decodeBitmap(getContext(),
                                    iconPath != null && !iconPath.equals("") ? iconPath : "", -1,
                                    FileCacheUtil.CacheFileType.DEFAULT_USER_ICON
                            )), iconImage, null, -1, -1, null, true, userInfo.isIconImageSet());
            // When the member has no icon set the default is already shown, so the reset entry is
            // removed from the menu.
            if (!userInfo.isIconImageSet()) {
                ArrayList<String> menuArrayList = new ArrayList<>(Arrays.asList(iconMenuItems));
                menuArrayList.remove(2);
                iconMenuItems = menuArrayList.toArray(new String[menuArrayList.size()]);
            }
        } else {
            String iconPath = PreferenceManager.getDefaultSharedPreferences(getContext()).
                    getString("defaultUserIconPath", "");
            iconImage.setImageDrawable(new BitmapDrawable(getContext().getResources(),
                    ImageLoader.decodeBitmap(getContext(),
                            iconPath != null && !iconPath.equals("") ? iconPath : "", -1,
                            FileCacheUtil.CacheFileType.DEFAULT_USER_ICON
                    )));
            // Without a cached member the default icon is shown and reset is not offered.
            ArrayList<String> menuArrayList = new ArrayList<>(Arrays.asList(iconMenuItems));
            menuArrayList.remove(2);
            iconMenuItems = menuArrayList.toArray(new String[menuArrayList.size()]);
        }

        nicknameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Records the length here so it is current before afterTextChanged recomputes the
                // save button.
                nicknameLength = s.length();
            }
        });

        nicknameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Search, or an Enter key-down without Shift hides the keyboard and consumes
                // the event; anything else is passed on.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() ==
                                KeyEvent.KEYCODE_ENTER)) {
                    if (event == null || !event.isShiftPressed()) {
                        focusNicknameAndHideKeyboard(ProfileSettingsFragment.this);

                        return true; // consume.
                    }
                }
                return false; // pass on to other listeners.
            }
        });

        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide the keyboard if any opens
                focusNicknameAndHideKeyboard(ProfileSettingsFragment.this);
                // Opens the icon menu with the current labels under request code 1, handled by
                // onChoiceSelected.
                listDialog = SingleChoiceDialogFragment.newInstance(ProfileSettingsFragment.this, 1, null, iconMenuItems);
                listDialog.show(getFragmentManager(), "ListDialogFragment");
            }
        });

        // Runs after all fields are filled so the button starts disabled until something differs
        // from the loaded values.
        updateSaveButton();

        saveButton.setOnClickListener(saveClickListener);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.user_settings_title), getString(R.string.accessibility_user_settings_title));
        showToolbar();
    }

    /**
     * Uses the small bitmap the camera returns in the "data" extra; the intent must carry extras.
     */
    public void setIconFromIntent(Intent data) {
        Bundle extras = data.getExtras();
        rawBitmap = (Bitmap) extras.get("data");
        iconBitmap = rawBitmap;
        iconImage.setImageBitmap(iconBitmap);
        iconChanged = true;
        iconDeleted = false;

        updateSaveButton();

        iconMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
    }

    /**
     * Inserts a MediaStore image entry named by the current time in milliseconds and asks the
     * camera to write into it; the result comes back as request code 23 using the stored photoUri.
     */
    public final void launchCamera() {
        String filename = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        photoUri = getContext().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(captureIntent, 23);
    }

    @Override
    public void onConfirmed(int requestCode, int selection) {
        // Request code 2 is the update-finished dialog; confirming it leaves this screen.
        if (requestCode == 2) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // formatBirthday also stores the picked date in the birth fields, which is what the save
        // step sends.
        String formattedDate = formatBirthday(year, monthOfYear, dayOfMonth);

        birthdayText.setText(formattedDate);

        // The hint is hidden and the accessibility description updated only when the new date
        // differs from the baseline.
        if (!TextUtils.isEmpty(birthdayText.getText().toString()) && !birthday.equals(birthdayText.getText()
                .toString())) {
            birthdayHint.setVisibility(View.GONE);
            birthdayText.setContentDescription(birthdayText.getText().toString() + getString(R.string
                    .accessibility_separation) + getString(R.string.accessibility_user_birthday_edit_hint));
        }
        updateSaveButton();
    }

    /**
     * Takes a 0-based month, stores it 1-based and reformats the yyyyMMdd string with the locale's
     * birthday pattern; (2000, 0, 9) builds "20000109". Every caller relies on the side effect on
     * the birth fields.
     */
    public final String formatBirthday(int year, int monthOfYear, int dayOfMonth) {
        birthYear = year;
        birthMonth = monthOfYear + 1;
        birthDay = dayOfMonth;
        return AppUtils.formatDate(String.format(AppUtils.getLocale(), "%d%02d%02d",
                birthYear, birthMonth, birthDay),
                "yyyyMMdd", getContext().getString(R.string.date_format_user_birthday));
    }

    /**
     * Returns the code of the checked radio button as a string, or null when none is checked.
     */
    public final String getGenderValue() {
        int selectedId = genderGroup.getCheckedRadioButtonId();
        if (selectedId == R.id.user_gender_male) {
            return Integer.toString(Gender.MALE.getGender());
        } else if (selectedId == R.id.user_gender_female) {
            return Integer.toString(Gender.FEMALE.getGender());
        } else if (selectedId == R.id.user_gender_no_select) {
            return Integer.toString(Gender.NO_SELECT.getGender());
        }
        return null;
    }

    public void showLoading(boolean isLoading) {
        // Expects a view with the loading id in the inflated layout.
        final View loadingView = rootView.findViewById(R.id.loading);
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the views, loads the full icon menu, seeds the date dialog from the default birth
     * fields (1 January 1980) and creates AccountApi with the application context; onViewCreated
     * depends on all of these.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_settings_fragment, container, false);
        genderGroup = rootView.findViewById(R.id.user_gender_radio_group);
        birthdayText = rootView.findViewById(R.id.user_birthday_edit);
        birthdayHint = rootView.findViewById(R.id.user_birthday_edit_hint);
        nicknameLayout = rootView.findViewById(R.id.nickname_text_input_layout);
        nicknameEdit = rootView.findViewById(R.id.nickname_edit);
        iconImage = rootView.findViewById(R.id.user_icon_image_view);
        saveButton = rootView.findViewById(R.id.user_settings_button);

        iconMenuItems = getResources().getStringArray(R.array.user_icon_settings_dialog_menu);
        birthdayDialog = new DatePickerDialog(getContext(), this, birthYear, birthMonth, birthDay);
        accountManager = new AccountApi(getActivity().getApplicationContext());
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Request 1002 (camera) continues to the storage check and 1003 (storage) launches the camera;
     * a denial, or an empty result from an interrupted request, shows the matching error. Other
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1002: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    checkStoragePermission();
                } else {
                    showErrorMessage(getString(R.string.error_camera_permission));
                }
                return;
            }
            case 1003: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    launchCamera();
                } else {
                    showErrorMessage(getString(R.string.error_storage_permission));
                }
                return;
            }
        }
    }

}

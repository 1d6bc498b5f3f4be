/*
 * Tests the profile screen against the shared stub server. show() signs a member in, loads the
 * account so it is kept, and opens the screen on its own. Each test then edits fields, sets or
 * resets the icon, and presses save. Results are read from the stub member, from the server's icon
 * map, and from the account kept by AccountApi. Robolectric launches no picker or camera, so the
 * icon reaches the screen through onActivityResult, called directly: code 12 with a file Uri for a
 * picked image, or code 23 after a camera capture.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;
import androidx.test.core.app.ApplicationProvider;

import app.api.AccountApi;
import app.loyalty.model.Account;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * Profile save: the edits and the picked icon reach the stub server and the kept account; a
 * nickname over 15 characters is refused; a camera photo is sent too; a birthday is picked
 * only while none is stored; a reset icon is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest {

    static ApiStubServer server;

    /**
     * Holds the JPEG files written as photos; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Context context;
    Member member;
    ProfileSettingsFragment fragment;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SettingsTestKit.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    void show() throws Exception {
        context = ApplicationProvider.getApplicationContext();
        member = SettingsTestKit.signIn(server, context);
        // Set before the load, so the kept account and the screen opened from it both show Hana.
        member.nickName = "Hana";
        AtomicReference<Object> outcome = new AtomicReference<>();
        new AccountApi(context).load(SettingsTestKit.into(outcome), false);
        SettingsTestKit.await(outcome);
        fragment = SettingsTestKit.open(ProfileSettingsFragment.class);
    }

    @Test
    public void savedProfileAndIconReachTheServerAndTheKeptAccount() throws Exception {
        show();
        assertEquals("Hana", fragment.nicknameEdit.getText().toString());
        fragment.nicknameEdit.setText("Sora");
        // Checking female is sent to the server as gender "2", as the assert below shows.
        fragment.genderGroup.check(R.id.user_gender_female);
        File photo = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Code 12 with the file's Uri is taken by the screen as a picked image, which the save
        // then uploads.
        fragment.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        fragment.saveButton.performClick();

        // Waiting on the kept account; the server-side fields are read only after it shows the new
        // name.
        SettingsTestKit.waitFor(() -> "Sora".equals(new AccountApi(context).getCachedMember().nickName));
        assertEquals("Sora", member.nickName);
        assertEquals("2", member.gender);
        assertTrue(server.settings.icons.containsKey(member.barcodeNo));
        assertTrue(new AccountApi(context).getCachedMember().isIconImageSet());
    }

    @Test
    public void nicknameOver15CharactersIsNotSentAndAFailedSaveCanBeTriedAgain() throws Exception {
        show();
        // Sixteen characters, one over the limit: the save is stopped with an error on the field
        // and nothing is sent.
        fragment.nicknameEdit.setText("1234567890123456");
        fragment.saveButton.performClick();
        assertNotNull(fragment.nicknameLayout.getError());

        // A wrong key makes the next save fail on the server; the toast shows and the button is
        // enabled again, so the save can be tried once more.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", "wrong").commit();
        fragment.nicknameEdit.setText("Sora");
        fragment.saveButton.performClick();
        SettingsTestKit.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.api_error_message_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(fragment.saveButton.isEnabled());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_auth_key", member.salt).commit();

        // Fifteen characters is exactly the limit and is accepted: the error is cleared, and the
        // name reaches the server once the right key is back.
        fragment.nicknameEdit.setText("123456789012345");
        fragment.saveButton.performClick();
        assertNull(fragment.nicknameLayout.getError());
        SettingsTestKit.waitFor(() -> "123456789012345".equals(member.nickName));
        assertEquals("123456789012345", member.nickName);
    }

    @Test
    public void aCameraPhotoIsSentAsTheIconAndLeavesNoCopyInTheGallery() throws Exception {
        show();
        // The camera path needs both permissions and the camera feature before the menu item
        // starts a capture.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        File photo = folder.newFile("camera.jpg");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // An EXIF orientation of 90 degrees is written into the photo; the bytes uploaded below
        // must still decode as an image.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] taken = Files.readAllBytes(photo.toPath());

        // Menu item 0 starts the camera; the capture intent's EXTRA_OUTPUT Uri is where the screen
        // later reads the photo from.
        chooseIconMenuItem(0);
        Intent capture = shadowOf(fragment.getActivity()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Reading the output Uri now returns the prepared bytes, as if the camera had written them
        // there.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(taken));
        // Code 23 with no data is the camera's return; the photo is read from the output Uri, not
        // from the intent.
        fragment.onActivityResult(23, Activity.RESULT_OK, null);
        fragment.saveButton.performClick();

        SettingsTestKit.waitFor(() -> server.settings.icons.containsKey(member.barcodeNo));
        assertNotNull(ImageIO.read(new ByteArrayInputStream(server.settings.icons.get(member.barcodeNo))));
        // The output Uri is deleted once the photo has been read, so no copy stays in the gallery.
        assertTrue(shadowOf(context.getContentResolver()).getDeletedUris().contains(output));
    }

    @Test
    public void aBirthdayIsPickedOnlyOnceAndAResetIconIsDeleted() throws Exception {
        show();
        // A one-byte icon on the server plus a reload gives a kept account with an icon set, which
        // the reset below must remove.
        server.settings.icons.put(member.barcodeNo, new byte[1]);
        new AccountApi(context).load(SettingsTestKit.into(new AtomicReference<>()), false);
        // cachedIconSet is null while the account is being written, so only TRUE ends the wait.
        SettingsTestKit.waitFor(() -> Boolean.TRUE.equals(cachedIconSet()));
        // Reopened, so the screen reads the kept account that now has the icon set.
        fragment = SettingsTestKit.open(ProfileSettingsFragment.class);
        fragment.birthdayText.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 4 is May and the server receives 19900515.
        picker.updateDate(1990, 4, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Menu item 2 resets the icon, and the save turns that into a delete on the server.
        chooseIconMenuItem(2);

        fragment.saveButton.performClick();

        SettingsTestKit.waitFor(() -> Boolean.FALSE.equals(cachedIconSet()));
        assertEquals("19900515", member.birthday);
        assertFalse(server.settings.icons.containsKey(member.barcodeNo));
        // Now that a birthday is stored, touching the field again shows a toast instead of a
        // picker.
        fragment = SettingsTestKit.open(ProfileSettingsFragment.class);
        fragment.birthdayText.performClick();
        assertEquals(context.getString(R.string.account_linked_error), ShadowToast.getTextOfLatestToast());
    }

    /** Whether the kept account has an icon; null while it is being written. */
    Boolean cachedIconSet() {
        Account account = new AccountApi(context).getCachedMember();
        return account == null ? null : account.isIconImageSet();
    }

    /**
     * Opens the icon menu and clicks the given item, letting the main looper run what each step
     * starts; 0 takes a photo and 2 resets the icon, as the tests use them.
     */
    void chooseIconMenuItem(int item) {
        fragment.iconImage.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import app.api.AccountApi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiStubServer;
import server.Member;
import tw.com.mujipassport.android.app.R;

/**
 * Profile save: the edits and the picked icon reach the stub server and the kept account; a
 * nickname over 15 characters is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsFragmentTest {

    static ApiStubServer server;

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
        fragment.genderGroup.check(R.id.user_gender_female);
        File photo = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        fragment.onActivityResult(12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        fragment.saveButton.performClick();

        SettingsTestKit.waitFor(() -> "Sora".equals(new AccountApi(context).getCachedMember().nickName));
        assertEquals("Sora", member.nickName);
        assertEquals("2", member.gender);
        assertTrue(server.settings.icons.containsKey(member.barcodeNo));
        assertTrue(new AccountApi(context).getCachedMember().isIconImageSet());
    }

    @Test
    public void nicknameOver15CharactersIsNotSent() throws Exception {
        show();
        fragment.nicknameEdit.setText("1234567890123456");
        fragment.saveButton.performClick();
        assertNotNull(fragment.nicknameLayout.getError());

        fragment.nicknameEdit.setText("123456789012345");
        fragment.saveButton.performClick();
        assertNull(fragment.nicknameLayout.getError());
        SettingsTestKit.waitFor(() -> "123456789012345".equals(member.nickName));
        assertEquals("123456789012345", member.nickName);
    }
}

package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.core.app.ApplicationProvider;

import app.ui.dialog.AlreadyConnectedDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.velnebex.passport.android.ModalActivity;
import net.velnebex.passport.android.view.activity.WebViewActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tw.com.mujipassport.android.app.R;

/** The help page, from the "already linked" answer of the account-linking page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.History.class)
public class WebPageFragmentTest {

    @Test
    public void alreadyLinkedHelpOpensTheHelpPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("last_date_auto_login",
                new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date())).commit();
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ModalActivity.class)
                .putExtra("fragmentClass", app.coupon.view.WebPageFragment.class).putExtra("login_type", 2)).setup().get();
        FragmentManager screens = modal.getSupportFragmentManager().findFragmentByTag("ModalActivity").getChildFragmentManager();
        app.coupon.view.WebPageFragment linking = (app.coupon.view.WebPageFragment) screens.findFragmentById(R.id.content);
        WebView linkView = linking.getView().findViewById(R.id.webView);
        shadowOf(linkView).getWebViewClient().shouldOverrideUrlLoading(linkView, "mujipassport://link?linked_already=sns");
        shadowOf(Looper.getMainLooper()).idle();
        AlreadyConnectedDialogFragment dialog = (AlreadyConnectedDialogFragment) linking.getFragmentManager().findFragmentByTag("DialogFragment");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = screens.findFragmentById(R.id.content);
        assertTrue(String.valueOf(shown), shown instanceof WebPageFragment);
        WebPageFragment help = (WebPageFragment) shown;
        assertEquals("http://127.0.0.1:18080/help/", WebViewActivityTest.loaded(help));
        shadowOf(help.webView).pushEntryToHistory("http://127.0.0.1:18080/help/");
        shadowOf(help.webView).pushEntryToHistory("http://127.0.0.1:18080/help/sns");
        modal.findViewById(R.id.buttonBack).performClick();
        assertEquals("http://127.0.0.1:18080/help/", help.webView.getUrl());
        assertFalse(modal.isFinishing());
        modal.findViewById(R.id.actionbar_close_button).performClick();
        assertTrue(modal.isFinishing());
    }
}

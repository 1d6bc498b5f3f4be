/*
 * Robolectric tests of the two confirm dialogs. Each dialog is shown on a bare FragmentActivity
 * and reports its buttons to a target fragment that records the callbacks. The tests drive it by
 * clicking the AlertDialog's buttons, idling the main looper so each click reaches the target.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogFragmentsTest {

    /**
     * Public and static so the fragment manager can instantiate it. It implements both listener
     * interfaces, so one target serves both dialogs.
     */
    public static class Target extends Fragment
            implements ConfirmDialogFragment.ConfirmListener, TwoButtonDialogFragment.ConfirmDialogListener {
        /**
         * Holds the last callback as text, so a test checks the request code, button and values in
         * one comparison.
         */
        String heard = "";

        @Override public void onConfirmed(int requestCode, int which) { heard = "ok " + requestCode + " " + which; }
        @Override public void onPositiveClicked(int requestCode, int which, Bundle values) { heard = "yes"; }
        @Override public void onNegativeClicked(int requestCode, int which, Bundle values) {
            heard = "no " + requestCode + " " + values.getString("k");
        }
    }

    private FragmentManager fm;
    private Target target;

    @Before
    public void setUp() {
        fm = Robolectric.setupActivity(FragmentActivity.class).getSupportFragmentManager();
        target = new Target();
        // A fragment with no view, added under "target"; commitNow attaches it before a dialog
        // names it as its target.
        fm.beginTransaction().add(target, "target").commitNow();
    }

    private AlertDialog show(BaseDialogFragment dialog) {
        dialog.showDialog(fm);
        shadowOf(Looper.getMainLooper()).idle();
        // The AlertDialog is the latest dialog Robolectric saw shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void confirmShowsItsTextsAndOkReachesTheTarget() {
        AlertDialog dialog = show(ConfirmDialogFragment.newInstance(target, 7, "Title", "Message"));
        // Only one dialog at a time under the shared tag.
        ConfirmDialogFragment.newInstance("other").showDialog(fm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // Still the first dialog, so the second one was never shown.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The target receives request code 7 and the positive button's constant.
        assertEquals("ok 7 " + DialogInterface.BUTTON_POSITIVE, target.heard);
    }

    @Test
    public void confirm2NegativeHandsBackItsValues() {
        Bundle values = new Bundle();
        values.putString("k", "google");
        // The Bundle passed in here must come back in the negative callback, where it is read with
        // key "k".
        AlertDialog dialog = show(TwoButtonDialogFragment.newInstance(target, 3, "Unlink", "Keep", null, "Sure?", values));

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // "no 3 google" is request code 3 followed by the bundle's value.
        assertEquals("no 3 google", target.heard);
    }
}

/*
 * Common base for the app's alert dialogs. Attaching one forces the host activity into portrait.
 * Showing goes through a single tag, so no second dialog is added while a fragment with that tag
 * is present.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager == null) {
            return;
        }

        // The caller's tag is ignored; subclasses choose the tag by overriding getDialogTag, which
        // showDialog also uses.
        if (manager.findFragmentByTag(getDialogTag()) == null) {
            super.show(manager, getDialogTag());
        }
    }

    public String getDialogTag() {
        return "DialogFragment";
    }

    public void showDialog(FragmentManager manager) {
        show(manager, getDialogTag());
    }
}

package app.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

public class BaseDialogFragment extends b.o.a.b_2 {
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Locks the host activity to portrait. This class does not undo it on detach or dismiss.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void show(b.o.a.h_2 manager, String tag) {
        if (manager == null) {
            return;
        }

        // The tag argument is ignored. All subclasses share "DialogFragment" unless they override
        // getDialogTag.
        if (manager.c(getDialogTag()) == null) {
            super.show(manager, getDialogTag());
        }
    }

    public String getDialogTag() {
        return "DialogFragment";
    }

    public void showDialog(b.o.a.h_2 manager) {
        show(manager, getDialogTag());
    }
}

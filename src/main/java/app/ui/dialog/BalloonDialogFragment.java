/*
 * Base for balloon-style dialogs. It shows the balloon view in portrait and hides it in landscape.
 * It adds itself with a plain fragment transaction instead of DialogFragment's own show. On
 * dismissal it reports the stored request code to a target fragment that implements
 * DismissListener.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.view.viewutil.VoiceUIView;

public abstract class BalloonDialogFragment extends DialogFragment {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can arrive before any dialog exists, and then there is nothing to
        // toggle. The cast below assumes the concrete instance is VoiceUIView.VoiceBalloonDialog.
        if (getDialog() == null) {
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((VoiceUIView.VoiceBalloonDialog) this).balloonView.setVisibility(View.VISIBLE);
        } else {
            ((VoiceUIView.VoiceBalloonDialog) this).balloonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager == null) {
            return;
        }

        // The add is skipped while any fragment is registered under this fixed tag, so repeated
        // calls in that state do not stack another copy.
        if (manager.findFragmentByTag("BaseBalloonDialogFragment") == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (getTargetFragment() != null && getTargetFragment() instanceof DismissListener) {
            // When a listening target is attached, arguments must have been set, or getArguments()
            // returns null and the getInt call throws.
            int requestCode = getArguments().getInt("requestCode");
            ((DismissListener) getTargetFragment()).onDismissed(requestCode);
        }
    }

    public interface DismissListener {
        void onDismissed(int requestCode);
    }
}

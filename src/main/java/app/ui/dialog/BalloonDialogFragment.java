package app.ui.dialog;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;

import net.velnebex.passport.android.view.viewutil.VoiceUIView;

/**
 * Subclasses must be VoiceUIView.VoiceBalloonDialog, or the cast in onConfigurationChanged throws.
 */
public abstract class BalloonDialogFragment extends b.o.a.b_2 {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getDialog() == null) {
            return;
        }
        // The balloon is shown only in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((VoiceUIView.VoiceBalloonDialog) this).balloonView.setVisibility(View.VISIBLE);
        } else {
            ((VoiceUIView.VoiceBalloonDialog) this).balloonView.setVisibility(View.GONE);
        }
    }

    @Override
    public void show(b.o.a.h_2 manager, String tag) {
        if (manager == null) {
            return;
        }

        // The lookup uses the fixed tag "BaseBalloonDialogFragment", not the tag argument.
        if (manager.c("BaseBalloonDialogFragment") == null) {
            b.o.a.o transaction = new b.o.a.a_2((b.o.a.i_2) manager);
            transaction.i(0, this, tag, 1);
            transaction.g();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Only the target fragment is notified. The "requestCode" argument must be set.
        if (getTargetFragment() != null && getTargetFragment() instanceof DismissListener) {
            int requestCode = getArguments().getInt("requestCode");
            ((DismissListener) getTargetFragment()).onDismissed(requestCode);
        }
    }

    public interface DismissListener {
        void onDismissed(int requestCode);
    }
}

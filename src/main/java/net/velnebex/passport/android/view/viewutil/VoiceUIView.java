/*
 * An image button that is its own click listener. On a tap it shows a balloon dialog fragment in
 * the child fragment manager of the fragment given to attachFragment. When the balloon builds its
 * dialog, it stores that dialog in the button's public dialog field, so outside code can dismiss
 * the dialog through the button. The balloon's image is hidden unless the device is in portrait.
 */
package net.velnebex.passport.android.view.viewutil;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import app.ui.dialog.BalloonDialogFragment;
import tw.com.mujipassport.android.app.R;

/**
 * The voice-UI button (mic_fab) over the shopping tab. A tap shows its help balloon in the
 * attached fragment; MainActivity dismisses the balloon's dialog when it pauses.
 */
public class VoiceUIView extends AppCompatImageButton implements View.OnClickListener {

    public Dialog dialog;
    public Fragment fragment;

    public VoiceUIView(Context context) {
        this(context, null);
    }

    public VoiceUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void attachFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Taps before attachFragment, or while the fragment is not added, are ignored because an
        // unadded fragment cannot give a usable child fragment manager.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        VoiceBalloonDialog balloon = new VoiceBalloonDialog();
        // Set before show so that onCreateDialog can hand the created dialog back to this button.
        balloon.owner = this;
        balloon.show(fragment.getChildFragmentManager(), "BaseBalloonDialogFragment");
    }

    /** The balloon; shown only in portrait (BalloonDialogFragment hides it in landscape). */
    public static class VoiceBalloonDialog extends BalloonDialogFragment {
        public View balloonView;
        public VoiceUIView owner;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog created = super.onCreateDialog(savedInstanceState);
            ImageView image = new ImageView(requireContext());
            image.setImageResource(R.drawable.icon_help);
            balloonView = image;
            // The orientation is read only when the dialog is built.
            boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            balloonView.setVisibility(portrait ? View.VISIBLE : View.GONE);
            created.setContentView(balloonView);
            // owner is a plain field that is not saved, so it is null after the system re-creates
            // the balloon, and the button's dialog is then left unchanged.
            if (owner != null) {
                owner.dialog = created;
            }
            return created;
        }
    }
}

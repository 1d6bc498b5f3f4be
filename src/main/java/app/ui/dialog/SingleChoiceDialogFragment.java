/*
 * Shows a titled list of strings and reports the tapped entry, with the stored request code, to a
 * ChoiceListener. It tries the target fragment first and then the host activity. A cancel button
 * closes the list without a callback.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tw.com.mujipassport.android.app.R;

public class SingleChoiceDialogFragment extends BaseDialogFragment {
    public static SingleChoiceDialogFragment newInstance(Fragment target, int requestCode, String title, String[] choices) {
        Bundle arguments = new Bundle();
        arguments.putInt("requestCode", requestCode);
        arguments.putString("title", title);
        arguments.putStringArray("choices", choices);

        SingleChoiceDialogFragment dialogFragment = new SingleChoiceDialogFragment();
        dialogFragment.setArguments(arguments);
        // With a null target, no target is set and only the activity can receive the choice.
        if (target != null) dialogFragment.setTargetFragment(target, requestCode);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        if (title != null) {
            builder.setTitle(title);
        }

        final String[] choices = getArguments().getStringArray("choices");
        // which is the tapped item's index in choices: tapping the second entry of {"A", "B"}
        // gives which 1 and choice "B".
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // choices is the same array handed to setItems, so the index and the text match
                // the list on screen.
                if (getTargetFragment() != null && getTargetFragment() instanceof ChoiceListener) {
                    int requestCode = getArguments().getInt("requestCode");
                    ((ChoiceListener) getTargetFragment()).onChoiceSelected(requestCode, which, choices[which]);
                } else if (getActivity() != null && getActivity() instanceof ChoiceListener) {
                    int requestCode = getArguments().getInt("requestCode");
                    ((ChoiceListener) getActivity()).onChoiceSelected(requestCode, which, choices[which]);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    public interface ChoiceListener {
        void onChoiceSelected(int requestCode, int which, String choice);
    }
}

/*
 * An AppCompatEditText subclass that adds no behaviour.
 */
package net.velnebex.passport.android.view.viewutil;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of the restore and profile forms, declared in their layouts. It behaves as an
 * AppCompatEditText.
 */
public class CustomEditText extends AppCompatEditText {

    /**
     * This is the only constructor, the one layout inflation uses, so the view can be inflated but
     * not built from code.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

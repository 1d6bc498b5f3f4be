// Stand-in for Google Play services' SignInButton (com.google.android.gms.common): a plain button with
// the sign-in wording, for the Google sign-in stand-in (GoogleSignIn).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText("Sign in");
    }

    public void setSize(int buttonSize) {
        // SIZE_ICON_ONLY (2) also shows "Sign in" here, while Play services shows only the Google
        // icon.
        setText(buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }
}

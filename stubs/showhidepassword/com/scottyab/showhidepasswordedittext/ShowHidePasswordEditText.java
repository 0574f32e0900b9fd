/*
 * Stand-in for the ShowHidePasswordEditText library, which no registry reachable here serves:
 * an EditText that starts hidden and switches between hidden and plain text on
 * togglePasswordVisibility(), the one member that the app calls.
 */
package com.scottyab.showhidepasswordedittext;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Unlike the library, this stub draws no eye icon to tap.
 */
public class ShowHidePasswordEditText extends EditText {

    public ShowHidePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void togglePasswordVisibility() {
        boolean hidden = getTransformationMethod() instanceof PasswordTransformationMethod;
        setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
        setSelection(length());
    }
}

/*
 * Connects SignInFragment's seven view fields to the views in its layout. The constructor looks up
 * each id in the source view and casts it to the field's type, so a missing or mistyped view fails
 * when the fragment binds, not later. unbind sets the same fields to null and clears target.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class SignInFragment_ViewBinding implements Unbinder {
    private SignInFragment target;

    public SignInFragment_ViewBinding(SignInFragment target, View source) {
        this.target = target;

        // The quoted field name is used in the exception message if the id is missing or the view
        // has the wrong type.
        target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
        target.lblSignIn = Utils.findRequiredViewAsType(source, R.id.lblSignIn, "field 'lblSignIn'", TextView.class);
        target.lblDontHaveAnAccount = Utils.findRequiredViewAsType(source, R.id.lblDontHaveAnAccount, "field 'lblDontHaveAnAccount'", TextView.class);
        target.txtUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'txtUserName'", EditText.class);
        target.txtPassword = Utils.findRequiredViewAsType(source, R.id.txtPassword, "field 'txtPassword'", EditText.class);
        target.lblSignForgotPassword = Utils.findRequiredViewAsType(source, R.id.lblSignForgotPassword, "field 'lblSignForgotPassword'", TextView.class);
        target.lblAppVersion = Utils.findRequiredViewAsType(source, R.id.lblAppVersion, "field 'lblAppVersion'", TextView.class);
    }

    @Override
    public void unbind() {
        SignInFragment target = this.target;
        // Clearing target first means a second unbind call throws IllegalStateException rather
        // than running the nulling again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.frmBackArrow = null;
        target.lblSignIn = null;
        target.lblDontHaveAnAccount = null;
        target.txtUserName = null;
        target.txtPassword = null;
        target.lblSignForgotPassword = null;
        target.lblAppVersion = null;
    }
}

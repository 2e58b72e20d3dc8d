/*
 * Connects SignUpFragment's annotated view fields to the views of its inflated layout, and clears
 * them again. The constructor, reached through ButterKnife.bind(this, rootView), looks up each of
 * the fifteen ids in the given view and casts it to the field's type, and unbind sets the same
 * fields back to null. The fragment must not use these fields between unbind and the next bind.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class SignUpFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; unbind sets it to null to mark this binding as cleared.
   */
  private SignUpFragment target;

  public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, naming the field, when an id is absent
    // from the layout or the view has another type, so a layout change fails at bind time rather
    // than later with a null field.
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.lblSignUp = Utils.findRequiredViewAsType(source, R.id.lblSignUp, "field 'lblSignUp'", TextView.class);
    target.lblSignUpNew = Utils.findRequiredViewAsType(source, R.id.lblSignUpNew, "field 'lblSignUpNew'", TextView.class);
    target.lblEdit = Utils.findRequiredViewAsType(source, R.id.lblEdit, "field 'lblEdit'", TextView.class);
    target.lblNext = Utils.findRequiredViewAsType(source, R.id.lblNext, "field 'lblNext'", TextView.class);
    target.lblAlreadyHaveAccount = Utils.findRequiredViewAsType(source, R.id.lblAlreadyHaveAccount, "field 'lblAlreadyHaveAccount'", TextView.class);
    target.lblTemrsPrivacy = Utils.findRequiredViewAsType(source, R.id.lblTemrsPrivacy, "field 'lblTemrsPrivacy'", TextView.class);
    target.txtName = Utils.findRequiredViewAsType(source, R.id.txtName, "field 'txtName'", EditText.class);
    target.txtUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'txtUserName'", EditText.class);
    target.txtPassword = Utils.findRequiredViewAsType(source, R.id.txtPassword, "field 'txtPassword'", EditText.class);
    target.txtConfirmPassword = Utils.findRequiredViewAsType(source, R.id.txtConfirmPassword, "field 'txtConfirmPassword'", EditText.class);
    target.llSignUpOptionsConfirm = Utils.findRequiredViewAsType(source, R.id.llSignUpOptionsConfirm, "field 'llSignUpOptionsConfirm'", LinearLayout.class);
    target.llSignUpOptions = Utils.findRequiredViewAsType(source, R.id.llSignUpOptions, "field 'llSignUpOptions'", LinearLayout.class);
    target.lblName = Utils.findRequiredViewAsType(source, R.id.lblName, "field 'lblName'", TextView.class);
    target.lblUserName = Utils.findRequiredViewAsType(source, R.id.lblUserName, "field 'lblUserName'", TextView.class);
  }

  @Override
  public void unbind() {
    SignUpFragment target = this.target;
    // A second unbind on the same binding throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frmBackArrow = null;
    target.lblSignUp = null;
    target.lblSignUpNew = null;
    target.lblEdit = null;
    target.lblNext = null;
    target.lblAlreadyHaveAccount = null;
    target.lblTemrsPrivacy = null;
    target.txtName = null;
    target.txtUserName = null;
    target.txtPassword = null;
    target.txtConfirmPassword = null;
    target.llSignUpOptionsConfirm = null;
    target.llSignUpOptions = null;
    target.lblName = null;
    target.lblUserName = null;
  }
}

/*
 * Binds EmailValidationFragment's back arrow, three code boxes, next and resend labels, and info
 * labels to views in its inflated layout. ButterKnife.bind creates this binding in the fragment's
 * onCreateView, which binds on every call even when rootView is reused. unbind drops the held
 * fragment, nulls those eight fields and throws if called a second time.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class EmailValidationFragment_ViewBinding implements Unbinder {
  private EmailValidationFragment target;

  public EmailValidationFragment_ViewBinding(EmailValidationFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or has another view type, so the fragment's layout
    // must hold all eight views with these classes.
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.code_first = Utils.findRequiredViewAsType(source, R.id.code_first, "field 'code_first'", EditText.class);
    target.code_second = Utils.findRequiredViewAsType(source, R.id.code_second, "field 'code_second'", EditText.class);
    target.code_third = Utils.findRequiredViewAsType(source, R.id.code_third, "field 'code_third'", EditText.class);
    target.lblNext = Utils.findRequiredViewAsType(source, R.id.lblNext, "field 'lblNext'", TextView.class);
    target.lblResendCode = Utils.findRequiredViewAsType(source, R.id.lblResendCode, "field 'lblResendCode'", TextView.class);
    target.lblEmailInfo = Utils.findRequiredViewAsType(source, R.id.lblEmailInfo, "field 'lblEmailInfo'", TextView.class);
    target.lblOTPNotReceived = Utils.findRequiredViewAsType(source, R.id.lblOTPNotReceived, "field 'lblOTPNotReceived'", TextView.class);
  }

  @Override
  public void unbind() {
    EmailValidationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this first turns any later unbind call into the IllegalStateException above.
    this.target = null;

    target.frmBackArrow = null;
    target.code_first = null;
    target.code_second = null;
    target.code_third = null;
    target.lblNext = null;
    target.lblResendCode = null;
    target.lblEmailInfo = null;
    target.lblOTPNotReceived = null;
  }
}

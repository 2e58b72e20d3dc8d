/*
 * Connects a two-factor sign-in fragment to its layout through Butter Knife. The constructor finds
 * each required view by id inside the given root view and stores it in the fragment's field of the
 * same name, and unbind later sets those same fields back to null. The fields can be used only
 * after the constructor has run, and unbind may be called only once.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.otpview.OtpView;

public class SignInTwoFactorAuthFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled. unbind sets it to null, which marks this binding as
   * released.
   */
  private SignInTwoFactorAuthFragment target;

  @UiThread
  public SignInTwoFactorAuthFragment_ViewBinding(SignInTwoFactorAuthFragment target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is missing or the view has another type. A
    // layout lacking any of these seven views therefore cannot be bound.
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.rlOTPValidation = Utils.findRequiredViewAsType(source, R.id.rlOTPValidation, "field 'rlOTPValidation'", RelativeLayout.class);
    target.lblMobileNumberView = Utils.findRequiredViewAsType(source, R.id.lblMobileNumberView, "field 'lblMobileNumberView'", TextView.class);
    target.lblCodeSentTo = Utils.findRequiredViewAsType(source, R.id.lblCodeSentTo, "field 'lblCodeSentTo'", TextView.class);
    target.lblNext = Utils.findRequiredViewAsType(source, R.id.lblNext, "field 'lblNext'", TextView.class);
    target.lblResendCode = Utils.findRequiredViewAsType(source, R.id.lblResendCode, "field 'lblResendCode'", TextView.class);
    target.otp_view = Utils.findRequiredViewAsType(source, R.id.otp_view, "field 'otp_view'", OtpView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInTwoFactorAuthFragment target = this.target;
    // A second call finds the target already cleared and throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frmBackArrow = null;
    target.rlOTPValidation = null;
    target.lblMobileNumberView = null;
    target.lblCodeSentTo = null;
    target.lblNext = null;
    target.lblResendCode = null;
    target.otp_view = null;
  }
}

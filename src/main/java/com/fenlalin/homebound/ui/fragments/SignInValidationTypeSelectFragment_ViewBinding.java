/*
 * Connects the validation-type fragment to its layout through Butter Knife. The constructor finds
 * seven required views by id inside the root view and stores each in the fragment field of the
 * same name, and unbind sets them all back to null. ButterKnife.bind in the fragment's
 * onCreateView reaches this constructor and returns the Unbinder the fragment keeps.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class SignInValidationTypeSelectFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between binding and the first unbind call.
   */
  private SignInValidationTypeSelectFragment target;

  @UiThread
  public SignInValidationTypeSelectFragment_ViewBinding(SignInValidationTypeSelectFragment target,
      View source) {
    this.target = target;

    // A missing id or a view of another type throws, naming the field, so the layout must contain
    // all seven views.
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.lblSubmit = Utils.findRequiredViewAsType(source, R.id.lblSubmit, "field 'lblSubmit'", TextView.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'radioGroup'", RadioGroup.class);
    target.radioButton1 = Utils.findRequiredViewAsType(source, R.id.radioButton1, "field 'radioButton1'", RadioButton.class);
    target.radioButton2 = Utils.findRequiredViewAsType(source, R.id.radioButton2, "field 'radioButton2'", RadioButton.class);
    target.lblEmail = Utils.findRequiredViewAsType(source, R.id.lblEmail, "field 'lblEmail'", TextView.class);
    target.lblMobileNumber = Utils.findRequiredViewAsType(source, R.id.lblMobileNumber, "field 'lblMobileNumber'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SignInValidationTypeSelectFragment target = this.target;
    // A second unbind throws rather than clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frmBackArrow = null;
    target.lblSubmit = null;
    target.radioGroup = null;
    target.radioButton1 = null;
    target.radioButton2 = null;
    target.lblEmail = null;
    target.lblMobileNumber = null;
  }
}

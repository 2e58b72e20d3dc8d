/*
 * Connects the customer support fragment's view fields to views in an inflated layout, and later
 * disconnects them. The constructor finds each id inside the source view, casts the view and
 * stores it in the matching fragment field. unbind drops the held fragment and sets each of those
 * fields back to null, and it may run only once per instance.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class CustomerSupportFragment_ViewBinding implements Unbinder {
  /**
   * Kept only so that unbind can reach the same fragment; it becomes null after unbind, which
   * marks this binding as used up.
   */
  private CustomerSupportFragment target;

  public CustomerSupportFragment_ViewBinding(CustomerSupportFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view is not of the
    // given class, and the quoted field name appears in that error message.
    target.lblSubmit = Utils.findRequiredViewAsType(source, R.id.lblSubmit, "field 'lblSubmit'", TextView.class);
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.txtName = Utils.findRequiredViewAsType(source, R.id.txtName, "field 'txtName'", EditText.class);
    target.txtEmail = Utils.findRequiredViewAsType(source, R.id.txtEmail, "field 'txtEmail'", EditText.class);
    target.txtSubject = Utils.findRequiredViewAsType(source, R.id.txtSubject, "field 'txtSubject'", EditText.class);
    target.txtDescription = Utils.findRequiredViewAsType(source, R.id.txtDescription, "field 'txtDescription'", EditText.class);
    target.txtPhoneNumber = Utils.findRequiredViewAsType(source, R.id.txtPhoneNumber, "field 'txtPhoneNumber'", EditText.class);
    target.txtTime = Utils.findRequiredViewAsType(source, R.id.txtTime, "field 'txtTime'", EditText.class);
    target.llSupportForm = Utils.findRequiredViewAsType(source, R.id.llSupportForm, "field 'llSupportForm'", LinearLayout.class);
    target.llStatus = Utils.findRequiredViewAsType(source, R.id.llStatus, "field 'llStatus'", RelativeLayout.class);
    target.lblStatusMsg = Utils.findRequiredViewAsType(source, R.id.lblStatusMsg, "field 'lblStatusMsg'", TextView.class);
    target.lblStatusOK = Utils.findRequiredViewAsType(source, R.id.lblStatusOK, "field 'lblStatusOK'", TextView.class);
    target.frmTitle = Utils.findRequiredViewAsType(source, R.id.frmTitle, "field 'frmTitle'", FrameLayout.class);
    // The layout must declare this id as a ScrollView or a subclass of it, or the cast lookup
    // throws.
    target.rlCustomerSupprt = Utils.findRequiredViewAsType(source, R.id.rlCustomerSupprt, "field 'rlCustomerSupprt'", ScrollView.class);
    target.lblSubject = Utils.findRequiredViewAsType(source, R.id.lblSubject, "field 'lblSubject'", TextView.class);
    target.lblDescription = Utils.findRequiredViewAsType(source, R.id.lblDescription, "field 'lblDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    CustomerSupportFragment target = this.target;
    // A second call to unbind stops here, because the first call cleared the reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that the check above catches any repeated call.
    this.target = null;

    // From here on the fragment fields are null, so any fragment code that runs later must not
    // assume they are set.
    target.lblSubmit = null;
    target.frmBackArrow = null;
    target.txtName = null;
    target.txtEmail = null;
    target.txtSubject = null;
    target.txtDescription = null;
    target.txtPhoneNumber = null;
    target.txtTime = null;
    target.llSupportForm = null;
    target.llStatus = null;
    target.lblStatusMsg = null;
    target.lblStatusOK = null;
    target.frmTitle = null;
    target.rlCustomerSupprt = null;
    target.lblSubject = null;
    target.lblDescription = null;
  }
}

/*
 * Implements ButterKnife's Unbinder for ForgotPasswordFragment: the constructor fills the
 * fragment's three view fields from the inflated layout, and unbind clears them.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class ForgotPasswordFragment_ViewBinding implements Unbinder
{
  private ForgotPasswordFragment target;

  /**
   * findRequiredViewAsType throws if an id is missing or its view has another type, so a
   * mismatched layout fails at bind time.
   */
  public ForgotPasswordFragment_ViewBinding(ForgotPasswordFragment target, View source)
  {
    this.target = target;

    target.frmBackArrow =  Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.txtUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'txtUserName'", EditText.class);
    target.lblSubmit =  Utils.findRequiredViewAsType(source, R.id.lblSubmit, "field 'lblSubmit'", TextView.class);
  }

  @Override
  public void unbind()
  {
    ForgotPasswordFragment target = this.target;
    // Only the first unbind succeeds; target is nulled, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frmBackArrow = null;
    target.txtUserName = null;
    target.lblSubmit = null;
  }
}

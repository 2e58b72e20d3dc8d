/*
 * Implements ButterKnife's Unbinder for HowToSetupFragment. The constructor looks up lblOk and
 * frmBackArrow by id and throws if either is missing or of another type.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class HowToSetupFragment_ViewBinding implements Unbinder
{
  private HowToSetupFragment target;

  public HowToSetupFragment_ViewBinding(HowToSetupFragment target, View source)
  {
    this.target = target;

    target.lblOk =  Utils.findRequiredViewAsType(source, R.id.lblOk, "field 'lblOk'", TextView.class);
    target.frmBackArrow =  Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
  }

  @Override
  public void unbind()
  {
    HowToSetupFragment target = this.target;
    // Unbind works once: it nulls target and both view fields, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lblOk = null;
    target.frmBackArrow = null;
  }
}

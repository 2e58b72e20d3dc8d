/*
 * Connects UninstallHomeboundFragment's three annotated view fields to views in its layout,
 * throwing if any id is missing or has another type; unbind sets them back to null.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class UninstallHomeboundFragment_ViewBinding implements Unbinder {
  private UninstallHomeboundFragment target;

  public UninstallHomeboundFragment_ViewBinding(UninstallHomeboundFragment target, View source) {
    this.target = target;

    target.lblOk = Utils.findRequiredViewAsType(source, R.id.lblOk, "field 'lblOk'", TextView.class);
    target.lblCancel = Utils.findRequiredViewAsType(source, R.id.lblCancel, "field 'lblCancel'", TextView.class);
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    UninstallHomeboundFragment target = this.target;
    // Calling unbind twice throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lblOk = null;
    target.lblCancel = null;
    target.frmBackArrow = null;
  }
}

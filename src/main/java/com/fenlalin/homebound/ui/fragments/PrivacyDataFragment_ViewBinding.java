/*
 * Fills in PrivacyDataFragment's back-arrow FrameLayout and OK TextView from views found by id
 * under a given root, and nulls both again on unbind, which can run only once per binding
 * instance.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class PrivacyDataFragment_ViewBinding implements Unbinder {
  private PrivacyDataFragment target;

  @UiThread
  public PrivacyDataFragment_ViewBinding(PrivacyDataFragment target, View source) {
    this.target = target;

    target.lblOk = Utils.findRequiredViewAsType(source, R.id.lblOk, "field 'lblOk'", TextView.class);
    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    PrivacyDataFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target first makes any later unbind call hit the exception above.
    this.target = null;

    target.lblOk = null;
    target.frmBackArrow = null;
  }
}

/*
 * Fills in the four TextView fields of LandingScreenFragment from views found by id under a given
 * root, and later clears them. The constructor does every lookup at once, and unbind nulls the
 * fields and drops the stored target, so it works only once per binding.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class LandingScreenFragment_ViewBinding implements Unbinder {
  private LandingScreenFragment target;

  @UiThread
  public LandingScreenFragment_ViewBinding(LandingScreenFragment target, View source) {
    this.target = target;

    target.lblSetup = Utils.findRequiredViewAsType(source, R.id.lblSetup, "field 'lblSetup'", TextView.class);
    target.lblHowTo = Utils.findRequiredViewAsType(source, R.id.lblHowTo, "field 'lblHowTo'", TextView.class);
    target.lblAppVersion = Utils.findRequiredViewAsType(source, R.id.lblAppVersion, "field 'lblAppVersion'", TextView.class);
    target.lblPrivacy = Utils.findRequiredViewAsType(source, R.id.lblPrivacy, "field 'lblPrivacy'", TextView.class);
  }

  @Override
  public void unbind() {
    LandingScreenFragment target = this.target;
    // A second unbind finds the target already null and fails here rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lblSetup = null;
    target.lblHowTo = null;
    target.lblAppVersion = null;
    target.lblPrivacy = null;
  }
}

/*
 * Implements ButterKnife's Unbinder for LandingPageFragment: the constructor assigns the
 * fragment's five bound view fields from the layout, and unbind clears them again.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class LandingPageFragment_ViewBinding implements Unbinder
{
  private LandingPageFragment target;

  /**
   * Each lookup throws if the id is absent or its view is not of the requested class, so a
   * mismatched layout fails as soon as onCreateView binds it.
   */
  public LandingPageFragment_ViewBinding(LandingPageFragment target, View source)
  {
    this.target = target;

    target.lblCreateAccount = Utils.findRequiredViewAsType(source, R.id.lblCreateAccount, "field 'lblCreateAccount'", TextView.class);
    target.lblLogIn = Utils.findRequiredViewAsType(source, R.id.lblLogIn, "field 'lblLogIn'", TextView.class);
    target.lblFacebook = Utils.findRequiredViewAsType(source, R.id.lblFacebook, "field 'lblFacebook'", ImageView.class);
    target.lblAppVersion =  Utils.findRequiredViewAsType(source, R.id.lblAppVersion, "field 'lblAppVersion'", TextView.class);
    target.lblNeedHelp = Utils.findRequiredViewAsType(source, R.id.lblNeedHelp, "field 'lblNeedHelp'", TextView.class);
  }

  @Override
  public void unbind()
  {
    LandingPageFragment target = this.target;
    // Only the first unbind succeeds; target is nulled, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lblCreateAccount = null;
    target.lblLogIn = null;
    target.lblFacebook = null;
    target.lblAppVersion = null;
    target.lblNeedHelp = null;
  }
}

/*
 * Assigns the fragment's five annotated view fields from the inflated root by id, and fails
 * through Utils.findRequiredViewAsType if any view is missing or has the wrong type. unbind later
 * nulls the same fields.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class QrCodeSetupFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private QrCodeSetupFragment target;

  public QrCodeSetupFragment_ViewBinding(QrCodeSetupFragment target, View source) {
    this.target = target;

    target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
    target.frmHelp = Utils.findRequiredViewAsType(source, R.id.frmHelp, "field 'frmHelp'", FrameLayout.class);
    target.lblLocateCode = Utils.findRequiredViewAsType(source, R.id.lblLocateCode, "field 'lblLocateCode'", TextView.class);
    target.imgQrCode = Utils.findRequiredViewAsType(source, R.id.imgQrCode, "field 'imgQrCode'", ImageView.class);
    target.lblScanCode = Utils.findRequiredViewAsType(source, R.id.lblScanCode, "field 'lblScanCode'", TextView.class);
  }

  @Override
  public void unbind() {
    QrCodeSetupFragment target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.frmBackArrow = null;
    target.frmHelp = null;
    target.lblLocateCode = null;
    target.imgQrCode = null;
    target.lblScanCode = null;
  }
}

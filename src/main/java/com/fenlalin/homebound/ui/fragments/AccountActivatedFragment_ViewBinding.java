/*
 * Binds fourteen views of AccountActivatedFragment's layout to its fields and releases them again.
 * The constructor looks up each id in the source view and casts it to the field's type, and the
 * ButterKnife helper fails when a required view is absent or has another type. unbind then clears
 * the same fields. Calls must pair: one construction, then at most one unbind, after which the
 * fragment no longer holds references into the old view hierarchy.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class AccountActivatedFragment_ViewBinding implements Unbinder {
    /**
     * Set only between construction and unbind, and null marks the bindings as already cleared.
     */
    private AccountActivatedFragment target;

    public AccountActivatedFragment_ViewBinding(AccountActivatedFragment target, View source) {
        this.target = target;

        // The quoted string names the field in the error raised if the id is missing from source
        // or the found view cannot be cast.
        target.lblOk = Utils.findRequiredViewAsType(source, R.id.lblOk, "field 'lblOk'", TextView.class);
        target.lblCancel = Utils.findRequiredViewAsType(source, R.id.lblCancel, "field 'lblCancel'", TextView.class);
        target.lblTryAgain = Utils.findRequiredViewAsType(source, R.id.lblTryAgain, "field 'lblTryAgain'", TextView.class);
        target.lblContactCustomerSupport = Utils.findRequiredViewAsType(source, R.id.lblContactCustomerSupport, "field 'lblContactCustomerSupport'", TextView.class);
        target.lblSendRequest = Utils.findRequiredViewAsType(source, R.id.lblSendRequest, "field 'lblSendRequest'", TextView.class);
        target.lblPlanDetails = Utils.findRequiredViewAsType(source, R.id.lblPlanDetails, "field 'lblPlanDetails'", TextView.class);
        target.lblAccountStatus = Utils.findRequiredViewAsType(source, R.id.lblAccountStatus, "field 'lblAccountStatus'", TextView.class);
        target.lblSecondaryHeader = Utils.findRequiredViewAsType(source, R.id.lblSecondaryHeader, "field 'lblSecondaryHeader'", TextView.class);
        target.frmHelp = Utils.findRequiredViewAsType(source, R.id.frmHelp, "field 'frmHelp'", FrameLayout.class);
        target.frmBackArrow = Utils.findRequiredViewAsType(source, R.id.frmBackArrow, "field 'frmBackArrow'", FrameLayout.class);
        target.ll_HeaderDetails = Utils.findRequiredViewAsType(source, R.id.ll_HeaderDetails, "field 'll_HeaderDetails'", LinearLayout.class);
        target.sc_account_details = Utils.findRequiredViewAsType(source, R.id.sc_account_details, "field 'sc_account_details'", ScrollView.class);
        target.llAccountStatusDetails = Utils.findRequiredViewAsType(source, R.id.llAccountStatusDetails, "field 'llAccountStatusDetails'", LinearLayout.class);
        target.lblSendRequestInfo = Utils.findRequiredViewAsType(source, R.id.lblSendRequestInfo, "field 'lblSendRequestInfo'", TextView.class);
    }

    @Override
    public void unbind() {
        // Copying to a local and nulling the field first makes a second unbind throw instead of
        // silently clearing again.
        AccountActivatedFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every bound field lets the old view tree be collected even while the fragment
        // instance lives on.
        target.lblOk = null;
        target.lblCancel = null;
        target.lblTryAgain = null;
        target.lblContactCustomerSupport = null;
        target.lblSendRequest = null;
        target.lblPlanDetails = null;
        target.lblAccountStatus = null;
        target.lblSecondaryHeader = null;
        target.frmHelp = null;
        target.frmBackArrow = null;
        target.ll_HeaderDetails = null;
        target.sc_account_details = null;
        target.llAccountStatusDetails = null;
        target.lblSendRequestInfo = null;
    }
}

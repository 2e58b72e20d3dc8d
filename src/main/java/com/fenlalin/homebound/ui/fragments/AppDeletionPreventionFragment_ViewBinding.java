/*
 * Looks up the four views that AppDeletionPreventionFragment marks with BindView, casts them to
 * their layout types and assigns them to its fields. unbind clears them again and throws if called
 * a second time, because the target reference is dropped on the first call.
 */
package com.fenlalin.homebound.ui.fragments;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.fenlalin.homebound.R;

public class AppDeletionPreventionFragment_ViewBinding implements Unbinder {
    private AppDeletionPreventionFragment target;

    public AppDeletionPreventionFragment_ViewBinding(AppDeletionPreventionFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or the view has another type, and
        // the quoted string names the field in that error.
        target.rlAppDeletePrevention = Utils.findRequiredViewAsType(source, R.id.rlAppDeletePrevention, "field 'rlAppDeletePrevention'", RelativeLayout.class);
        target.rlAppDeletePreventionAccessibility = Utils.findRequiredViewAsType(source, R.id.rlAppDeletePreventionAccessibility, "field 'rlAppDeletePreventionAccessibility'", RelativeLayout.class);
        target.lblOpenAccess = Utils.findRequiredViewAsType(source, R.id.lblOpenAccess, "field 'lblOpenAccess'", TextView.class);
        target.lblSkip = Utils.findRequiredViewAsType(source, R.id.lblSkip, "field 'lblSkip'", TextView.class);
    }

    @Override
    public void unbind() {
        AppDeletionPreventionFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rlAppDeletePrevention = null;
        target.rlAppDeletePreventionAccessibility = null;
        target.lblOpenAccess = null;
        target.lblSkip = null;
    }
}

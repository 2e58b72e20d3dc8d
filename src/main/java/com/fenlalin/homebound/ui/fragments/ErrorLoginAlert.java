/*
 * Runnable that, when run, shows an "Error login" alert on the activity stored in the given
 * SignInFragment's thisActivity field.
 */
package com.fenlalin.homebound.ui.fragments;

import com.fenlalin.homebound.utils.Utilities;

class ErrorLoginAlert implements Runnable {
    final SignInFragment fragment;

    ErrorLoginAlert(SignInFragment signInFragment) {
        fragment = signInFragment;
    }

    @Override

    public void run() {
        Utilities.showAlert(fragment.thisActivity, "Error login");
    }
}

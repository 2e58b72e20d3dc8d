package com.fenlalin.homebound.logic;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

/**
 * The app's accessibility service, enabled from AppDeletionPreventionFragment's "Open access".
 * While AppDeletePrevention is on, a window of the system's package installer that names this
 * app (its uninstall question) is left with the global Back action, so the app stays until an
 * admin of the router has signed in (SignInFragment, SignInTwoFactorAuthFragment turn it off).
 */
public class AppDeletionPreventionService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!ApplicationPreferences.getAppDeletePrevention(this) || event.getPackageName() == null
                || !event.getPackageName().toString().endsWith("packageinstaller")) {
            return;
        }
        for (CharSequence text : event.getText()) {
            if (text != null && text.toString().contains(getString(R.string.app_name))) {
                Utilities.logI("AppDeletionPreventionService uninstall window left with Back");
                performGlobalAction(GLOBAL_ACTION_BACK);
                return;
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}

/*
 * Checks that AppDeletionPreventionService is the app's resolved accessibility service and that it
 * answers an uninstall window with a global back action until an admin signs in. The window helper
 * builds window state events whose text names the app and an uninstall question. The test sends
 * one from a launcher package and one from the package installer, signs in as admin on the
 * uninstall screen, and then sends the installer window again.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.logic.AppDeletionPreventionService;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.SignInFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's accessibility service leaves the uninstall window until an admin has signed in. */
public class AppDeletionPreventionServiceTest extends AccountTestBase {

    /**
     * Every event carries the same window text; only the package name varies, so a difference in
     * outcome comes from the package alone.
     */
    static AccessibilityEvent window(String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.getText().addAll(Arrays.asList("Homebound", "Do you want to uninstall this app?"));
        return event;
    }

    @Test
    public void uninstallWindowIsLeftUntilTheAdminSignsIn() throws Exception {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), 0);
        // The first service resolved for the accessibility interface must be this class.
        assertEquals(AppDeletionPreventionService.class.getName(), services.get(0).serviceInfo.name);

        pairPhone(true);   // prevention on
        AppDeletionPreventionService service = Robolectric.setupService(AppDeletionPreventionService.class);
        // The launcher window must produce no action and the installer window exactly one back, so
        // the list holds a single entry.
        service.onAccessibilityEvent(window("com.example.launcher"));
        service.onAccessibilityEvent(window("com.android.packageinstaller"));
        List<Integer> back = Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK);
        assertEquals(back, shadowOf(service).getGlobalActionsPerformed());

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment", "uninstall")).setup().get();
        click(R.id.lblOk);
        awaitScreen(SignInFragment.class);
        type(R.id.txtUserName, ADMIN);
        type(R.id.txtPassword, ADMIN_PASSWORD);
        clickForAlert(R.id.lblSignIn, "Now you can uninstall the Homebound app");
        // After the admin sign-in the same installer window adds no further back action, so the
        // list still equals the single back from before.
        service.onAccessibilityEvent(window("com.android.packageinstaller"));
        assertEquals(back, shadowOf(service).getGlobalActionsPerformed());
    }
}

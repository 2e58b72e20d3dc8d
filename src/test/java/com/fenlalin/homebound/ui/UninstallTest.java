/*
 * Opens MainActivity with the extra fragment=uninstall and checks that UninstallHomeboundFragment
 * fills frmRoot. It then follows each of that screen's two buttons: OK should replace it with
 * SignInFragment, and Cancel should finish the activity.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.SignInFragment;
import com.fenlalin.homebound.ui.fragments.UninstallHomeboundFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J12: MainActivity opened for uninstalling; OK leads to sign-in, Cancel leaves. */
public class UninstallTest extends AppTestBase {
    private MainActivity open() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragment", "uninstall")).setup().get();
        settle(50);
        // open asserts the start screen itself, so each test begins from a checked
        // UninstallHomeboundFragment.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frmRoot) instanceof UninstallHomeboundFragment);
        return activity;
    }

    @Test
    public void okOpensSignIn() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.lblOk).performClick();
        // The click only queues the fragment replace; executing pending transactions applies it
        // before frmRoot is read.
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frmRoot) instanceof SignInFragment);
    }

    @Test
    public void cancelFinishes() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.lblCancel).performClick();
        // No settle or transaction run comes first, so the test expects finish to be called during
        // the click itself.
        assertTrue(activity.isFinishing());
    }
}

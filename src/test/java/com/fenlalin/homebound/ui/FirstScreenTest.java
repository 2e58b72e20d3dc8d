/*
 * Checks which fragment MainActivity puts in its root frame for each value of the fragment extra:
 * no value gives the landing screen, and the uninstall and support values give their own
 * fragments. The support fragment is also checked to receive the intent's extras as its arguments.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.CustomerSupportFragment;
import com.fenlalin.homebound.ui.fragments.LandingScreenFragment;
import com.fenlalin.homebound.ui.fragments.UninstallHomeboundFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/** MainActivity's first screen for each intent, with the intent's extras as its arguments (issue 6). */
public class FirstScreenTest extends AppTestBase {
    Fragment first(String which) {
        // Every intent carries a "from" extra so the argument pass-through can be checked; the
        // fragment extra is added only when a value is given.
        Intent intent = new Intent(app, MainActivity.class).putExtra("from", "Home");
        if (which != null) intent.putExtra(MainActivity.EXTRA_FRAGMENT, which);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    @Test
    public void firstFragmentForEachIntent() {
        assertTrue(first(null) instanceof LandingScreenFragment);
        assertTrue(first(MainActivity.FRAGMENT_UNINSTALL) instanceof UninstallHomeboundFragment);
        Fragment support = first(MainActivity.FRAGMENT_SUPPORT);
        assertTrue(support instanceof CustomerSupportFragment);
        // The "from" value set on the intent must come back from the fragment's arguments.
        assertEquals("Home", support.getArguments().getString("from"));
    }
}

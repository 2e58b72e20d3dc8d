/*
 * Drives MainActivity under Robolectric, starting from the landing screen. Each test opens the
 * activity with an Intent and clicks views by id. It then checks which fragment fills
 * R.id.frmRoot, which Intent was started or which dialogs are showing. The three helpers share the
 * activity field, so open must run before shown or click.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.HowToSetupFragment;
import com.fenlalin.homebound.ui.fragments.LandingScreenFragment;
import com.fenlalin.homebound.ui.fragments.PrivacyDataFragment;
import com.fenlalin.homebound.ui.fragments.QrCodeSetupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J2: the setup landing screen and where its labels, arguments and back key lead. */
public class SetupLandingTest extends AppTestBase {
    private MainActivity activity;

    /**
     * setup() creates, starts and resumes the activity in one call. The result is kept in the
     * field that shown and click read, then settle(50) runs before it is returned.
     */
    private MainActivity open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(50);
        return activity;
    }

    private Fragment shown() {
        // Runs queued fragment transactions first, so a replace started by the last click is
        // already applied when frmRoot is looked up.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle(50);
    }

    @Test
    public void setupGoesThroughPrivacyToQrCode() throws Exception {
        open(new Intent());
        assertTrue(shown() instanceof LandingScreenFragment);
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.lblAppVersion)).getText().toString());
        activity.findViewById(R.id.lblSetup).performClick();   // tapped twice before the next screen shows
        // Only the second tap goes through click(), so settle runs once after both taps. The test
        // then expects a single PrivacyDataFragment in frmRoot, not a second copy of that screen.
        click(R.id.lblSetup);
        assertTrue(shown() instanceof PrivacyDataFragment);
        click(R.id.lblOk);
        assertTrue(shown() instanceof QrCodeSetupFragment);
    }

    @Test
    public void howToReturnsOnArrowAndOk() throws Exception {
        open(new Intent());
        // Makes the same round trip twice, leaving first by the back arrow and then by OK. The
        // second pass also proves that the how-to screen opens again after a return.
        for (int leave : new int[]{R.id.frmBackArrow, R.id.lblOk}) {
            click(R.id.lblHowTo);
            assertTrue(shown() instanceof HowToSetupFragment);
            click(leave);
            assertTrue(shown() instanceof LandingScreenFragment);
        }
    }

    @Test
    public void privacyLinkOpensBrowserAndBackKeyFinishes() throws Exception {
        open(new Intent());
        click(R.id.lblPrivacy);
        // Takes the Intent that the privacy click started. The test expects a VIEW Intent whose
        // data is exactly the privacy_url string resource.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.privacy_url), view.getDataString());

        // The back key is sent while the landing screen is still in frmRoot. The test expects it
        // to finish the activity rather than show another screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void argumentsOpenStoreAndShowMessages() throws Exception {
        // Three extras go in together. playstore "yes" should start a VIEW Intent for
        // play_store_link, and the logout request's own text should appear as a dialog message.
        // The unpair request's value "x" is never looked for: it should bring up a fixed
        // not-paired message instead.
        open(new Intent().putExtra("playstore", "yes")
                .putExtra("silent_logout_request", "Logged out by admin")
                .putExtra("silent_unpair_request", "x"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.play_store_link), store.getDataString());

        List<String> messages = new ArrayList<>();
        // Collects messages only from AlertDialogs that are still showing, so dismissed dialogs do
        // not count. The list is also the assertion message, so a failure shows what was found.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                messages.add(shadowOf((AlertDialog) d).getMessage().toString());
            }
        }
        assertTrue(messages.toString(), messages.contains("Logged out by admin"));
        assertTrue(messages.toString(), messages.contains("App not paired with Fenlalin"));
    }
}

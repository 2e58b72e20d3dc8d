/*
 * Covers the forgot-password screen reached from sign in: a successful reset request and its
 * confirmation, local email checks, and server errors injected through StandInServer.failNext.
 * pressOk clicks the positive button of the newest alert. After a successful request that returns
 * to sign in, and after error code 105 it starts a view intent for the store link.
 */
package com.fenlalin.homebound.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.fragments.ForgotPasswordFragment;
import com.fenlalin.homebound.ui.fragments.SignInFragment;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: Forgot password, from the sign-in screen. */
public class ForgotPasswordTest extends AccountTestBase {
    private void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetRequestIsConfirmed() throws Exception {
        start(new SignInFragment());
        click(R.id.lblSignForgotPassword);
        awaitScreen(ForgotPasswordFragment.class);
        type(R.id.txtUserName, ADMIN);
        clickForAlert(R.id.lblSubmit, app.getString(R.string.passwordResetSentToEmail));
        pressOk();
        awaitScreen(SignInFragment.class);
    }

    @Test
    public void emailChecksAndServerErrors() throws Exception {
        start(new ForgotPasswordFragment());
        // Uses the same email rules as sign-in: blank, 67 characters, no @. The fourth row shows
        // that an unknown address gets the same alert text as a malformed one.
        String[][] cases = {
                {"", app.getString(R.string.please_enter_username_email)},
                {"a123456789012345678901234567890123456789012345678901234@example.com",
                        app.getString(R.string.username_email_should_be_64_characters_or_less)},
                {"admin.example.com", app.getString(R.string.LoginusernameInvalid)},
                // The server's "Email invalid" for an unknown address
                {"nobody@example.com", app.getString(R.string.LoginusernameInvalid)},
        };
        for (String[] c : cases) {
            type(R.id.txtUserName, c[0]);
            clickForAlert(R.id.lblSubmit, c[1]);
        }
        type(R.id.txtUserName, ADMIN);
        // With no error code, the alert shows the server's message word for word.
        StandInServer.failNext("users/forgot-password", null, "Too many reset requests");
        clickForAlert(R.id.lblSubmit, "Too many reset requests");
        // 105: the app is out of date; OK opens the store page
        StandInServer.failNext("users/forgot-password", "105", "Please update the app");
        clickForAlert(R.id.lblSubmit, "Please update the app");
        pressOk();
        // The expected link is read from resources, so the check follows whatever the build
        // defines.
        String link = app.getString(R.string.play_store_link);
        await("store page", () -> {
            // Drains every queued started activity until null and succeeds on the first
            // ACTION_VIEW whose data equals the store link.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(started.getAction()) && link.equals(started.getDataString())) return true;
            }
            return false;
        });
    }
}

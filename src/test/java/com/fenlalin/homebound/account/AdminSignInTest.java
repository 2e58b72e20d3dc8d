/*
 * Drives the sign-in screen through the account test base helpers to check that uninstall
 * prevention is lifted for an admin signing in from an approved phone and stays on after each
 * refusal. The signIn helper types both credentials and presses sign in, expecting a given alert
 * text. One test follows the whole uninstall path from the MainActivity "uninstall" extra to the
 * activity finishing. One walks the local field checks, and one collects the server refusals and
 * then checks that prevention is still on.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.LandingPageFragment;
import com.fenlalin.homebound.ui.fragments.SignInFragment;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: An admin of the router signs in to allow uninstalling the app. */
public class AdminSignInTest extends AccountTestBase {
    /**
     * Both fields are typed before the click, so each call overwrites whatever an earlier call
     * left; the click must raise an alert whose text equals expectedAlert.
     */
    private void signIn(String email, String password, String expectedAlert) throws Exception {
        type(R.id.txtUserName, email);
        type(R.id.txtPassword, password);
        clickForAlert(R.id.lblSignIn, expectedAlert);
    }

    @Test
    public void adminSignInAllowsUninstall() throws Exception {
        pairPhone(true);
        // Launching with the "uninstall" fragment extra puts an OK prompt in front of the sign-in
        // screen, which the next two steps pass through.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("fragment", "uninstall")).setup().get();
        click(R.id.lblOk);
        awaitScreen(SignInFragment.class);
        signIn(ADMIN, ADMIN_PASSWORD, "Now you can uninstall the Homebound app");
        // Prevention is off locally, but the server side is checked separately: the uninstalling
        // flag for PHONE_MAC may arrive later, hence the await.
        assertFalse(appDeletePrevention());
        await("uninstall event", () -> StandInServer.client(PHONE_MAC).optBoolean("uninstalling"));
        // Pressing the positive button of the success alert is what must end the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("activity finished", () -> activity.isFinishing());
    }

    @Test
    public void fieldChecks() throws Exception {
        start(new LandingPageFragment());
        click(R.id.lblLogIn);
        awaitScreen(SignInFragment.class);
        // Rows are email, password, expected alert. The second email has a 55-character local part
        // plus "@example.com", 67 characters in all, over the 64 limit. The third has no @. The
        // passwords "Admin" (5) and the 33-character one test both ends of the 6 to 32 rule.
        String[][] cases = {
                {"", "AdminPass1", app.getString(R.string.please_enter_username_email)},
                {"a123456789012345678901234567890123456789012345678901234@example.com", "AdminPass1",
                        app.getString(R.string.username_email_should_be_64_characters_or_less)},
                {"admin.example.com", "AdminPass1", app.getString(R.string.LoginusernameInvalid)},
                {ADMIN, "", app.getString(R.string.please_enter_password)},
                {ADMIN, "Admin", app.getString(R.string.password_should_be_6_to_32_characters)},
                {ADMIN, "A2345678901234567890123456789012X", app.getString(R.string.password_should_be_6_to_32_characters)},
        };
        // All rows run on the same screen with no reset, so each refused check must leave the
        // sign-in screen in place for the next row.
        for (String[] c : cases) {
            signIn(c[0], c[1], c[2]);
        }
    }

    @Test
    public void refusalsLeaveUninstallBlocked() throws Exception {
        // Prevention is on from pairing, which the final assertions rely on.
        pairPhone(true);
        start(new SignInFragment());
        signIn(ADMIN, "WrongPass1", app.getString(R.string.sign_in_failed_incorrect_username_password));
        signIn("nobody@example.com", "Secret1", "Your email id is not registered with us, please register");
        // Registers the address without verifying it, which gives the unverified-email refusal on
        // the next sign-in.
        signUp("nina@example.com");
        signIn("nina@example.com", "Secret1", "This email is registered but not verified yet. Please verify it first");
        // A verified account that is no admin of this router fails the approval list check
        api("POST", "users/email-verification", new JSONObject().put("email", "nina@example.com")
                .put("email_verification_code", StandInServer.verificationCode("nina@example.com")), null);
        signIn("nina@example.com", "Secret1", "user not authorized for this device");
        // the router's admin, but this phone is not among its approved devices
        ApplicationPreferences.setMobileMAC(app, "02:00:00:00:00:99");
        signIn(ADMIN, ADMIN_PASSWORD, "Error login");
        // After all five refusals prevention is still on and the server holds no uninstalling flag
        // for the paired phone.
        assertTrue(appDeletePrevention());
        assertFalse(StandInServer.client(PHONE_MAC).optBoolean("uninstalling"));
    }
}

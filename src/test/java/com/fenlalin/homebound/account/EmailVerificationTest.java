/*
 * Exercises the email verification screen with codes read from StandInServer. The open helper
 * registers the address first so that a code exists, then starts EmailValidationFragment with
 * email and type arguments. The enter helper spreads a code over the three input boxes. Tests
 * cover resend followed by verify, verifying while the activity saves its state, short and wrong
 * codes, and the sign-in type that sends a code as the screen opens.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.fragments.EmailValidationFragment;
import com.fenlalin.homebound.ui.fragments.QrCodeSetupFragment;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;

/** J8: Email verification with the code the server mails. */
public class EmailVerificationTest extends AccountTestBase {
    static final String EMAIL = "nina@example.com";

    private void open(String type) throws Exception {
        signUp(EMAIL);
        Bundle args = new Bundle();
        args.putString("email", EMAIL);
        args.putString("type", type);
        Fragment screen = new EmailValidationFragment();
        screen.setArguments(args);
        start(screen);
    }

    /**
     * The first two boxes take one character each and the third takes the rest, so a code needs at
     * least two characters; "123" becomes "1", "2", "3".
     */
    private void enter(String code) {
        type(R.id.code_first, code.substring(0, 1));
        type(R.id.code_second, code.substring(1, 2));
        type(R.id.code_third, code.substring(2));
    }

    @Test
    public void resendAndVerifyOpensQrSetup() throws Exception {
        open("SignUp");
        click(R.id.lblResendCode);
        awaitAlert("New code sent to your mail");
        enter(StandInServer.verificationCode(EMAIL));
        click(R.id.lblNext);
        awaitScreen(QrCodeSetupFragment.class);
        // A used code is no longer held by StandInServer, so null shows the verification went
        // through.
        assertNull(StandInServer.verificationCode(EMAIL));
    }

    @Test
    public void verifiedWhileInTheBackgroundOpensQrSetup() throws Exception {
        open("SignUp");
        enter(StandInServer.verificationCode(EMAIL));
        click(R.id.lblNext);
        // Saving instance state right after Next puts the activity in the background while the
        // reply is pending; the QR setup screen must still open.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        awaitScreen(QrCodeSetupFragment.class);
    }

    @Test
    public void shortAndWrongCodesAreRefused() throws Exception {
        open("SignUp");
        type(R.id.code_first, "1");
        type(R.id.code_second, "2");
        click(R.id.lblNext);
        awaitAlert(app.getString(R.string.enter_verification_code));
        String code = StandInServer.verificationCode(EMAIL);
        // Picks a code that surely differs from the real one: 999, or 998 when the real code is
        // 999.
        enter(code.equals("999") ? "998" : "999");
        click(R.id.lblNext);
        awaitAlert("Invalid verification code");
        assertTrue(current() instanceof EmailValidationFragment);
        // The refused attempt must leave the real code unchanged, so the user can still enter it.
        assertEquals(code, StandInServer.verificationCode(EMAIL));
    }

    @Test
    public void signInTypeSendsTheCodeOnOpening() throws Exception {
        open("SignIn");
        awaitAlert("New code sent to your mail");
    }
}

/*
 * Tests two-factor sign-in for ADMIN_2FA: choosing SMS or email delivery, entering the OTP from
 * StandInServer, and the effect on uninstall prevention. One path starts at the sign-in screen.
 * openCodeChoice instead calls users/signin directly and builds the code choice screen from the
 * reply's otp_secret, otp_method and last4Digit. Tests cover the SMS success path, short and wrong
 * codes, resend, an unapproved phone, and leaving the screen while a code is being sent.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.fragments.SignInFragment;
import com.fenlalin.homebound.ui.fragments.SignInTwoFactorAuthFragment;
import com.fenlalin.homebound.ui.fragments.SignInValidationTypeSelectFragment;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;

/** J10: An admin with two-factor sign-in gets a code by SMS or email and enters it. */
public class TwoFactorSignInTest extends AccountTestBase {
    /**
     * The type witness lets view return a TextView so its text can be read as a String.
     */
    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    @Test
    public void smsCodeSignInAllowsUninstall() throws Exception {
        pairPhone(true);
        start(new SignInFragment());
        type(R.id.txtUserName, ADMIN_2FA);
        type(R.id.txtPassword, ADMIN_2FA_PASSWORD);
        click(R.id.lblSignIn);
        awaitScreen(SignInValidationTypeSelectFragment.class);
        // SMS is preselected and the number is masked down to its last four digits.
        assertTrue(this.<RadioButton>view(R.id.radioButton2).isChecked());
        assertEquals("******4321", text(R.id.lblMobileNumber));
        clickForAlert(R.id.lblSubmit, "A verification code was sent to your phone number ending in 4321");
        awaitScreen(SignInTwoFactorAuthFragment.class);
        // There is no click after typing: a full code is enough to start the check.
        type(R.id.otp_view, StandInServer.otpCode(ADMIN_2FA));
        awaitAlert("Now you can uninstall the Homebound app");
        assertFalse(appDeletePrevention());
        await("uninstall event", () -> StandInServer.client(PHONE_MAC).optBoolean("uninstalling"));
    }

    /** The code choice screen as the sign-in screen opens it for this admin. */
    private void openCodeChoice() throws Exception {
        // The data object holds the fields the sign-in screen would pass on to the code choice
        // screen.
        JSONObject data = api("POST", "users/signin",
                new JSONObject().put("username", ADMIN_2FA).put("password", ADMIN_2FA_PASSWORD), null).getJSONObject("data");
        Bundle args = new Bundle();
        args.putString("email", ADMIN_2FA);
        args.putString("strUserName", ADMIN_2FA);
        // JSONObject.getString throws if any of these keys is missing from the reply.
        for (String key : new String[]{"otp_secret", "otp_method", "last4Digit"}) args.putString(key, data.getString(key));
        SignInValidationTypeSelectFragment select = new SignInValidationTypeSelectFragment();
        select.setArguments(args);
        start(select);
    }

    @Test
    public void emailCodeWrongCodeResendAndUnapprovedPhone() throws Exception {
        pairPhone(false);
        openCodeChoice();
        click(R.id.lblEmail);
        String sent = "A verification code was sent to " + ADMIN_2FA;
        clickForAlert(R.id.lblSubmit, sent);
        awaitScreen(SignInTwoFactorAuthFragment.class);
        assertEquals("Enter the code sent to your email address", text(R.id.lblMobileNumberView));

        // Three digits fail the local length check before anything is sent.
        type(R.id.otp_view, "123");
        clickForAlert(R.id.lblNext, app.getString(R.string.enter_verification_code));
        String code = StandInServer.otpCode(ADMIN_2FA);
        // Any six digits other than the real code: 000000, or 000001 when that is the real one.
        type(R.id.otp_view, code.equals("000000") ? "000001" : "000000");
        awaitAlert("Invalid verification code");

        clickForAlert(R.id.lblResendCode, sent);
        // Resending clears the OTP field.
        assertEquals("", text(R.id.otp_view));
        // The new code passes, but this phone is not among the router's approved clients
        type(R.id.otp_view, StandInServer.otpCode(ADMIN_2FA));
        awaitAlert("Error login");
        // A passing code from an unapproved phone leaves prevention on.
        assertTrue(appDeletePrevention());
    }

    @Test
    public void leavingWhileTheCodeIsSentStaysLeft() throws Exception {
        pairPhone(true);
        openCodeChoice();
        click(R.id.lblEmail);
        click(R.id.lblSubmit);
        // The fragment is replaced right after submit, before the reply arrives, and
        // executePendingTransactions applies the change at once.
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, new SignInFragment()).commit();
        activity.getFragmentManager().executePendingTransactions();
        awaitAlert("A verification code was sent to " + ADMIN_2FA);
        // The late code-sent reply must not move the app on to the OTP screen, so the screen is
        // checked after settling.
        settle(100);
        assertTrue(current() instanceof SignInFragment);
    }
}

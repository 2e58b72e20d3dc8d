/*
 * Walks the sign-up screen from the landing page to email verification and checks each local field
 * rule and one server refusal. The fill helper types all four fields in a fixed order. A valid
 * Next reveals the confirm panel, and Sign Up then opens the verification screen with the email as
 * an argument, while StandInServer holds a code and the app stores a token. A refused check must
 * leave the first options panel showing.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.fragments.EmailValidationFragment;
import com.fenlalin.homebound.ui.fragments.LandingPageFragment;
import com.fenlalin.homebound.ui.fragments.SignUpFragment;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.junit.Test;

/** J7: Create account, from the landing page to the email verification screen. */
public class CreateAccountTest extends AccountTestBase {
    /**
     * Every field is typed, including empty strings, so values from a previous case never carry
     * over into the next.
     */
    private void fill(String name, String email, String password, String confirm) {
        type(R.id.txtName, name);
        type(R.id.txtUserName, email);
        type(R.id.txtPassword, password);
        type(R.id.txtConfirmPassword, confirm);
    }

    @Test
    public void createAccountOpensEmailVerification() throws Exception {
        start(new LandingPageFragment());
        click(R.id.lblCreateAccount);
        awaitScreen(SignUpFragment.class);
        fill("Nina Host", "nina@example.com", "Secret1", "Secret1");
        click(R.id.lblNext);
        // With valid fields Next shows the confirm panel; the account request itself follows on
        // lblSignUp.
        assertEquals(View.VISIBLE, view(R.id.llSignUpOptionsConfirm).getVisibility());
        click(R.id.lblSignUp);
        awaitScreen(EmailValidationFragment.class);
        // The address reaches the verification fragment as its "email" argument.
        assertEquals("nina@example.com", current().getArguments().getString("email"));
        assertNotNull(StandInServer.verificationCode("nina@example.com"));
        assertTrue(ApplicationPreferences.getToken(app).length() > 0);
    }

    @Test
    public void fieldChecksAndServerRefusal() throws Exception {
        start(new SignUpFragment());
        // Columns are name, email, password, confirm, alert. "N" fails the name length check and
        // "Secre" has 5 characters, below 6. The last password has 34 characters, above 32. A
        // blank confirm and a mismatched confirm each get their own message.
        String[][] cases = {
                {"", "nina@example.com", "Secret1", "Secret1", app.getString(R.string.please_enter_name)},
                {"N", "nina@example.com", "Secret1", "Secret1", app.getString(R.string.namelengthInvalid)},
                {"Nina", "", "Secret1", "Secret1", app.getString(R.string.please_enter_username_email)},
                {"Nina", "nina.example.com", "Secret1", "Secret1", app.getString(R.string.please_enter_valid_email_id)},
                {"Nina", "nina@example.com", "", "", app.getString(R.string.please_enter_password)},
                {"Nina", "nina@example.com", "Secre", "Secre", app.getString(R.string.password_should_be_6_to_32_characters)},
                {"Nina", "nina@example.com", "Secret1", "", app.getString(R.string.please_enter_confirm_password)},
                {"Nina", "nina@example.com", "Secret1", "Secret2", app.getString(R.string.please_enter_valid_password_and_confirm_password)},
                {"Nina", "nina@example.com", "S234567890123456789012345678901233", "S234567890123456789012345678901233",
                        app.getString(R.string.password_should_be_6_to_32_characters)},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]);
            // Each row must stop at its alert and keep llSignUpOptions visible rather than moving
            // to the confirm panel.
            clickForAlert(R.id.lblNext, c[4]);
            assertEquals(View.VISIBLE, view(R.id.llSignUpOptions).getVisibility());
        }
        // An email already registered: the server's message, and no move on
        fill("Nina", ADMIN, "Secret1", "Secret1");
        // ADMIN is already registered, so the server's message is shown and the screen stays on
        // SignUpFragment.
        clickForAlert(R.id.lblSignUpNew, "This email is already registered");
        assertTrue(current() instanceof SignUpFragment);
    }
}

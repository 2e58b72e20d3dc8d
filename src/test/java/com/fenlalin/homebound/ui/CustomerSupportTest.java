/*
 * Exercises the customer support form that MainActivity opens through the support extra. Filling
 * and submitting the fields should produce a ticket whose fields and uploaded log attachment are
 * read back from StandInServer. Missing required fields should raise alert dialogs in a fixed
 * order, logging turned off should block the ticket, and a refused ticket should be sent again.
 * When the form was opened from setup, the back arrow should return to the landing screen. Each
 * test opens its own activity, and a device id is stored first because the ticket description must
 * carry it.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.CustomerSupportFragment;
import com.fenlalin.homebound.ui.fragments.LandingScreenFragment;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J13: the customer support form sends the app log and a ticket to the support desk. */
public class CustomerSupportTest extends AppTestBase {
    /**
     * Set by openSupport or by the back-arrow test; the helpers below read views from it, so they
     * work only after one of those has run.
     */
    MainActivity activity;

    MainActivity openSupport() {
        // Stored before the activity is built; the description assertion below expects this exact
        // id.
        ApplicationPreferences.setDeviceID(app, "FNL-RTR-000187");
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_FRAGMENT, MainActivity.FRAGMENT_SUPPORT)).setup().get();
        return activity;
    }

    /**
     * Replaces the text of the EditText with the given id; the cast fails if the id names a
     * different kind of view.
     */
    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills all five fields. The phone number is typed without a plus sign, and the ticket is
     * expected to show it with a leading +.
     */
    void fillAndSubmit() {
        type(R.id.txtName, "Pat Home");
        type(R.id.txtEmail, "pat@home.example");
        type(R.id.txtSubject, "VPN drops");
        type(R.id.txtDescription, "It disconnects at night");
        type(R.id.txtPhoneNumber, "4915112345");
        activity.findViewById(R.id.lblSubmit).performClick();
    }

    /**
     * Returns the latest alert dialog's message after a short settle, or null if no dialog was
     * ever shown; ShadowAlertDialog keeps the latest dialog across calls, so an older dialog is
     * returned if no new one appeared.
     */
    String alert() throws Exception {
        settle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** A normal install: logging is on by default, so the log file exists to be uploaded. */
    @Test
    public void submitUploadsTheLogAndCreatesTheTicket() throws Exception {
        openSupport();
        fillAndSubmit();
        await("ticket", () -> StandInServer.lastTicket() != null);
        JSONObject ticket = StandInServer.lastTicket();
        assertEquals("VPN drops", ticket.getString("subject"));
        // The description starts with the typed text, a blank line and the device id line, e.g.
        // "It disconnects at night\n\nDeviceId : FNL-RTR-000187", and elsewhere holds a phone
        // number line with the + prefix.
        assertTrue(ticket.getString("description").startsWith("It disconnects at night\n\nDeviceId : FNL-RTR-000187"));
        assertTrue(ticket.getString("description").contains("\nPhone number : +4915112345\n"));
        assertEquals("Pat Home", ticket.getJSONObject("requester").getString("name"));
        assertEquals("pat@home.example", ticket.getJSONObject("requester").getString("email"));
        // The ticket's own email field carries the support desk address, not the requester's
        // address.
        assertEquals("support.desk@mail.example", ticket.getString("email"));
        // The first attachment entry is passed to StandInServer.attachment to fetch the uploaded
        // bytes as UTF-8; the log must hold the fragment's entry for the send, so it was written
        // before the upload.
        String log = new String(StandInServer.attachment(ticket.getJSONArray("attachments").getString(0)), "UTF-8");
        assertTrue(log.contains("CustomerSupportFragment sendingRequestToSupport"));
        // On success the form is hidden and the status panel is shown; the panel's OK label then
        // finishes the activity.
        await("status view", () -> activity.findViewById(R.id.llStatus).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.llSupportForm).getVisibility());
        assertEquals("Application log is successfully uploaded.", ((TextView) activity.findViewById(R.id.lblStatusMsg)).getText().toString());
        activity.findViewById(R.id.lblStatusOK).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requiredFields() throws Exception {
        openSupport();
        activity.findViewById(R.id.lblSubmit).performClick();
        // Each submit reports only the first missing field, and the order of checks is name, then
        // email, then subject.
        assertEquals("Please enter name", alert());
        type(R.id.txtName, "Pat Home");
        activity.findViewById(R.id.lblSubmit).performClick();
        assertEquals("Please enter email", alert());
        type(R.id.txtEmail, "pat@home.example");
        activity.findViewById(R.id.lblSubmit).performClick();
        assertEquals("Please enter subject", alert());
        // The extra wait gives any request time to arrive, so the null check shows that no ticket
        // was sent for incomplete input.
        settle(300);
        assertNull(StandInServer.lastTicket());
    }

    @Test
    public void noLogFileMeansNoTicket() throws Exception {
        // With logging off no log file exists, so the submit is expected to end in the
        // error-message alert instead of a ticket.
        ApplicationPreferences.setLog(app, false);
        openSupport();
        fillAndSubmit();
        await("error alert", () -> app.getString(R.string.zendesk_error_message).equals(alert()));
        assertNull(StandInServer.lastTicket());
    }

    @Test
    public void refusedTicketIsSentAgainWithAFreshUpload() throws Exception {
        openSupport();
        // Arranges for the next support/requests call to be refused with an "unknown attachment"
        // message; the ticket that arrives later must still carry an attachment that StandInServer
        // can resolve.
        StandInServer.failNext("support/requests", null, "unknown attachment");
        fillAndSubmit();
        await("ticket", () -> StandInServer.lastTicket() != null);
        assertTrue(StandInServer.attachment(StandInServer.lastTicket().getJSONArray("attachments").getString(0)) != null);
    }

    @Test
    public void backFromSetupReturnsToIt() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment support = new CustomerSupportFragment();
        Bundle args = new Bundle();
        // The "from" argument set to Setup picks the back arrow's return path; addToBackStack
        // keeps the landing screen that MainActivity showed first, so it can be popped back to.
        args.putString("from", "Setup");
        support.setArguments(args);
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, support).addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.frmBackArrow).performClick();
        settle(100);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frmRoot) instanceof LandingScreenFragment);
        // The activity stays open here, unlike the OK path after a sent ticket.
        assertFalse(activity.isFinishing());
    }
}

/*
 * Tests activation with a scanned code. This covers the local format check, registration and the
 * router lookup, the approval request, the push that reports approval or decline, and the final
 * step that stores the SSID and the VPN profile. open() rebuilds MainActivity and puts an empty
 * fragment on the back stack below AccountActivatedFragment. That way a test can tell popping one
 * screen from leaving the setup entirely. Server-side failures come from StandInServer.failNext
 * and router settings. Push messages are fed to MyFirebaseMessagingService directly. Work runs in
 * the background, so most checks poll the views with awaitText instead of asserting at once.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.data.VpnProfile;
import com.fenlalin.homebound.data.VpnProfileDataSource;
import com.fenlalin.homebound.fcm.MyFirebaseMessagingService;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.AccountActivatedFragment;
import com.fenlalin.homebound.ui.fragments.AppDeletionPreventionFragment;
import com.fenlalin.homebound.ui.fragments.CustomerSupportFragment;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.logic.VpnStateService;

import java.io.File;
import java.util.List;

/** J4: activation with the scanned code, from the local check to the stored VPN profile. */
public class ActivationTest extends AppTestBase {
    /**
     * The code sent with every activation here; it needs the ';' separator and a long enough
     * second part to pass the local check.
     */
    static final String QR = "A1B2C3D4E5F6;hb7Qx2Lm9Pz4";
    /**
     * The MAC the app stores for this phone after a successful open; tests compare against it and
     * approve it on StandInServer.
     */
    static final String CLIENT_MAC = "02:1a:2b:3c:4d:5e";

    /**
     * Replaced by every open(), so a test that opens twice continues on the new activity.
     */
    MainActivity activity;

    /** Opens the screen with the code as QrCodeSetupFragment does, one back-stack entry above another. */
    void open(String qrCode) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty fragment entry goes under the tested one, so the back stack holds two entries
        // until something pops.
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, new Fragment()).addToBackStack(null).commit();
        AccountActivatedFragment fragment = new AccountActivatedFragment();
        Bundle args = new Bundle();
        args.putString("qrcode", qrCode);
        fragment.setArguments(args);
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, fragment).addToBackStack(null).commit();
        // Runs the queued transactions now, so the fragment's views exist before the first lookup.
        activity.getFragmentManager().executePendingTransactions();
    }

    TextView view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return view(id).getText().toString();
    }

    String string(int id) {
        return app.getString(id);
    }

    void awaitText(final int id, final String expected) throws Exception {
        // A null view counts as not yet matching, because the fragment may still be swapping its
        // layout.
        await("text " + expected, () -> view(id) != null && text(id).equals(expected));
    }

    Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    /** Activation up to the sent approval request. */
    void sendRequest() throws Exception {
        open(QR);
        awaitText(R.id.lblOk, "Send the request");
        view(R.id.lblOk).performClick();
        awaitText(R.id.lblOk, "Continue");
    }

    void pushApprovalResponse(String title) {
        // Feeds a push to the service directly. The notification JSON carries the
        // approval-response type, and its title becomes the status text.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm").addData("notification",
                "{\"type\":\"homebound_client_approval_response\",\"title\":\"" + title + "\"}").build());
    }

    int profiles() {
        return new VpnProfileDataSource(app).open().getAllVpnProfiles().size();
    }

    @Test
    public void activatesAndOpensAppDeletionPrevention() throws Exception {
        // the system binds the VpnStateService that the next screen starts the profile with
        VpnStateService vpn = Robolectric.setupService(VpnStateService.class);
        // Binding here lets the screen that follows approval connect through this instance rather
        // than fail to bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), vpn.onBind(null));
        open(QR);
        awaitText(R.id.lblOk, "Send the request");
        assertEquals(CLIENT_MAC, ApplicationPreferences.getMobileMAC(app));
        assertEquals(StandInServer.client(CLIENT_MAC).getString("token"), ApplicationPreferences.getToken(app));
        assertEquals("hb-client-000187", ApplicationPreferences.getUserName(app));
        // Registration leaves exactly one file in the certificates folder.
        assertEquals(1, new File(app.getFilesDir(), "certificates").list().length);

        view(R.id.lblOk).performClick();
        awaitText(R.id.lblOk, "Continue");
        assertEquals("A request has been sent to Fenlalin connect app admin approval.", text(R.id.lblAccountStatus));

        // approve returns true only for a client that StandInServer knows, which confirms that
        // registration reached it.
        assertTrue(StandInServer.approve(CLIENT_MAC));
        pushApprovalResponse("Your request has been approved");
        awaitText(R.id.lblAccountStatus, "Your request has been approved");
        assertEquals(View.GONE, view(R.id.lblSendRequest).getVisibility());

        view(R.id.lblOk).performClick();
        await("AppDeletionPreventionFragment", () -> current() instanceof AppDeletionPreventionFragment);
        // The SSID and the single profile are only stored once Continue is pressed after approval.
        assertEquals("Fenlalin-Home", ApplicationPreferences.getPrimarySsid(app));
        List<VpnProfile> stored = new VpnProfileDataSource(app).open().getAllVpnProfiles();
        assertEquals(1, stored.size());
        assertEquals("hb-client-000187", stored.get(0).getUsername());
    }

    @Test
    public void badCodeFormatIsRefusedLocally() throws Exception {
        // One code lacks the ';' separator and the other has a short part after it; both must fail
        // before any server call, with the device ID left empty.
        for (String code : new String[]{"A1B2C3D4E5F6", "A1B2C3D4E5F6;short"}) {
            open(code);
            // The bad code is the assertion message, so a failure names which one broke.
            assertEquals(code, string(R.string.invalid_qr_scanned), text(R.id.lblPlanDetails));
            assertEquals(View.GONE, view(R.id.lblTryAgain).getVisibility());
            assertEquals("", ApplicationPreferences.getDeviceID(app));
            view(R.id.lblOk).performClick();
            activity.getFragmentManager().executePendingTransactions();
            // One entry left means OK popped only the activation screen and kept the empty
            // fragment below it.
            assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void serverRefusesCode() throws Exception {
        // the plan fetch refuses the code: its message, OK only, the router is not asked
        open("A1B2C3D4E5F6;wrongpass12");
        awaitText(R.id.lblPlanDetails, "invalid qr code");
        assertEquals(View.VISIBLE, view(R.id.lblOk).getVisibility());
        assertEquals(View.GONE, view(R.id.lblTryAgain).getVisibility());
        assertEquals("", ApplicationPreferences.getMobileMAC(app));

        // the approval request refuses it: the localized text, then customer support gets it
        open(QR);
        awaitText(R.id.lblOk, "Send the request");
        // One failure on the approval-request path, with the server's refusal text in it.
        StandInServer.failNext("homebound-clients/approval-request/", null, "invalid qr code");
        view(R.id.lblOk).performClick();
        awaitText(R.id.lblPlanDetails, string(R.string.activation_code_is_invalid));
        // The back arrow is hidden on this refusal, so the only way out is the customer-support
        // link.
        assertEquals(View.GONE, activity.findViewById(R.id.frmBackArrow).getVisibility());
        view(R.id.lblContactCustomerSupport).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(current() instanceof CustomerSupportFragment);
        // The localized refusal text travels to CustomerSupportFragment as its "message" argument.
        assertEquals(string(R.string.activation_code_is_invalid), current().getArguments().getString("message"));

        // so does the approval status check
        sendRequest();
        StandInServer.failNext("homebound-clients/approval-request-status/", null, "invalid qr code");
        view(R.id.lblOk).performClick();
        awaitText(R.id.lblPlanDetails, string(R.string.activation_code_is_invalid));
        assertEquals(View.GONE, activity.findViewById(R.id.frmBackArrow).getVisibility());
    }

    @Test
    public void routerUnreachableRetriesThenTryAgain() throws Exception {
        // a router that never answers ends in the ConnectWithFenlalin text
        StandInServer.setRouter("reachable", false);
        open(QR);
        // After the retries run out the plan text shows ConnectWithFenlalin with Try Again
        // visible, and no MAC is stored.
        awaitText(R.id.lblPlanDetails, string(R.string.ConnectWithFenlalin));
        assertEquals(View.VISIBLE, view(R.id.lblTryAgain).getVisibility());
        assertEquals("", ApplicationPreferences.getMobileMAC(app));

        StandInServer.setRouter("reachable", true);
        // With the router reachable again, Try Again must complete the registration that failed
        // before.
        view(R.id.lblTryAgain).performClick();
        awaitText(R.id.lblOk, "Send the request");
        assertEquals(CLIENT_MAC, ApplicationPreferences.getMobileMAC(app));

        // one failed admin MAC lookup is retried
        StandInServer.failNext("cgi-bin/luci/get-mac/", null, "busy");
        open(QR);
        awaitText(R.id.lblOk, "Send the request");
    }

    @Test
    public void notApprovedYetStaysThenCancelLeaves() throws Exception {
        sendRequest();
        pushApprovalResponse("Your request was declined");
        awaitText(R.id.lblAccountStatus, "Your request was declined");
        assertEquals(View.VISIBLE, view(R.id.lblSendRequest).getVisibility());

        view(R.id.lblOk).performClick();
        // The alert is polled, since the status check that raises it runs in the background.
        await("not approved alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString().equals("Fenlalin connect app admin has not approved the request yet"));
        assertTrue(current() instanceof AccountActivatedFragment);
        assertTrue("the request can be sent again", view(R.id.lblSendRequest).isEnabled());
        // A declined request must store no profile.
        assertEquals(0, profiles());

        view(R.id.lblCancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to cancel the setup?", shadowOf(confirm).getMessage().toString());
        // Confirming the cancel must clear the back stack completely, the empty fragment included.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }
}

/*
 * Gives account tests a MainActivity whose root container holds the fragment under test. Helpers
 * find views in the current fragment, type, click and wait for alerts. Direct HTTP calls to the
 * API server prepare accounts and paired phones. Screens and alerts change on worker threads, so
 * tests wait with awaitScreen and awaitAlert instead of reading at once. The view helpers read
 * through activity, so start must run first.
 */
package com.fenlalin.homebound.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Drives the account screens inside MainActivity, and reaches the stand-in for set-up steps. */
public abstract class AccountTestBase extends AppTestBase {
    /* The seeded router and its admins (stubs/standin-seed.json) */
    static final String ROUTER_ID = "FNL-RTR-000187";
    /**
     * pairPhone sends this, ROUTER_ID and PHONE_MAC to the server and stores them, so all three
     * must match the seeded router.
     */
    static final String QR_CODE = "A1B2C3D4E5F6;hb7Qx2Lm9Pz4";
    static final String PHONE_MAC = "02:1a:2b:3c:4d:5e";
    static final String ADMIN = "admin@fenlalin-home.example";
    static final String ADMIN_PASSWORD = "AdminPass1";
    static final String ADMIN_2FA = "coadmin@fenlalin-home.example";
    static final String ADMIN_2FA_PASSWORD = "CoAdminPass1";

    /**
     * Set by start; current, view, type and click all read through it.
     */
    protected MainActivity activity;

    protected void start(Fragment first) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, first).commit();
        // Runs the replace at once, so current() finds the first fragment as soon as start
        // returns.
        activity.getFragmentManager().executePendingTransactions();
    }

    protected Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frmRoot);
    }

    protected void awaitScreen(Class<? extends Fragment> screen) throws Exception {
        // The view is checked too, because a fragment can be in the container before onCreateView
        // has run, and view() would then fail.
        await(screen.getSimpleName(), () -> screen.isInstance(current()) && current().getView() != null);
    }

    protected <T extends View> T view(int id) {
        // Gives null when the id is not in the current fragment's layout.
        return current().getView().findViewById(id);
    }

    protected void type(int id, String text) {
        // The cast needs a TextView or a subclass such as EditText; any other view throws
        // ClassCastException.
        this.<TextView>view(id).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    protected String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset; a dialog with no message gives
        // the text "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected void awaitAlert(String expected) throws Exception {
        try {
            await("alert " + expected, () -> expected.equals(alertText()));
        } catch (AssertionError e) {
            // On a timeout, this repeats the comparison so the failure shows the expected and the
            // actual message, not only the timeout.
            assertEquals(expected, alertText());
        }
    }

    /** Clicks and waits for a new alert with this message. */
    protected void clickForAlert(int id, String expected) throws Exception {
        // Clears the latest dialog first, so an earlier alert with the same text cannot end the
        // wait.
        ShadowAlertDialog.reset();
        click(id);
        awaitAlert(expected);
    }

    protected boolean appDeletePrevention() {
        // Reads the flag straight from the "key" preferences file; false when it was never
        // written.
        return app.getSharedPreferences("key", 0).getBoolean("AppDeletePrevention", false);
    }

    /** A request to the stand-in's API as the app would send it; the reply's JSON. */
    protected JSONObject api(String method, String path, JSONObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(app.getString(R.string.API_SERVER_URL) + path);
        // The token goes into Authorization as it is, with no scheme in front.
        if (token != null) request.header("Authorization", token);
        // Only GET goes without a body; any other method calls body.toString(), so body must not
        // be null then.
        request.method(method, method.equals("GET") ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()));
        // The response is closed by try-with-resources, and a reply that is not a JSON object
        // throws JSONException.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** A new account (name "New Admin", password "Secret1"), its verification code pending. */
    protected void signUp(String email) throws Exception {
        api("POST", "users/signup", new JSONObject().put("name", "New Admin").put("email", email).put("password", "Secret1"), null);
    }

    /**
     * This phone as activation leaves it: a registered client of the seeded router with its token,
     * the router's id and the phone's MAC stored; approved by the router admin when asked.
     */
    protected void pairPhone(boolean approved) throws Exception {
        // getString throws JSONException if the reply carries no token, so pairing stops here when
        // registration fails.
        String token = api("POST", "homebound-clients", new JSONObject().put("qr_code", QR_CODE)
                .put("device_id", ROUTER_ID).put("client_mac_id", PHONE_MAC), null).getString("token");
        ApplicationPreferences.setQrCode(app, QR_CODE);
        ApplicationPreferences.setDeviceID(app, ROUTER_ID);
        ApplicationPreferences.setMobileMAC(app, PHONE_MAC);
        ApplicationPreferences.setToken(app, token);
        ApplicationPreferences.setAppDeletePrevention(app, true);
        if (approved) {
            api("POST", "homebound-clients/approval-request/" + ROUTER_ID, new JSONObject(), token);
            // The approval request is first sent with the phone's token, then the server is told
            // to approve that MAC.
            StandInServer.approve(PHONE_MAC);
        }
    }
}

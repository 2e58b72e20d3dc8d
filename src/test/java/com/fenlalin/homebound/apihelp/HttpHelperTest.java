/*
 * Sends HTTP requests through OkHttpHelper, built on an activity, and OkHttpHelperContext, built
 * on the application context. Both run on one worker thread, and the results are checked against
 * StandInServer and a local HttpServer. viaActivity and viaContext set up a helper the same way
 * and block on its execute result, so the Helper interface lets one loop run each request through
 * both. Further tests inject error codes. 104 clears the device id and token, and reopens
 * MainVPNActivity with a toast once HomeActivity is recorded as current. 106 shows nothing, and
 * 103 raises an alert with the server message.
 */
package com.fenlalin.homebound.apihelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.tasks.PairedTestBase;
import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelperContext;
import com.fenlalin.standin.StandInServer;

import org.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

/** J29: OkHttpHelper and OkHttpHelperContext send GET, POST, PUT and DELETE; OkHttpHelper acts on custom error codes. */
public class HttpHelperTest extends PairedTestBase {
    /**
     * Matches the signature of viaActivity and viaContext so that both fit as method references.
     */
    interface Helper {
        String send(String method, String url, String... keyValues) throws Exception;
    }

    /**
     * A single thread runs each execute call and the test blocks on get, so requests never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MainActivity activity;
    private String api;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ; // the landing screen's permission request
        api = app.getString(R.string.API_SERVER_URL);
    }

    /**
     * Pairs consecutive arguments into FormDataModel entries: ("a","1","b","2") gives two entries.
     * An odd count throws on keyValues[i + 1].
     */
    private ArrayList<FormDataModel> list(String... keyValues) {
        ArrayList<FormDataModel> list = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) list.add(new FormDataModel(keyValues[i], keyValues[i + 1]));
        return list;
    }

    private String viaActivity(String method, String url, String... keyValues) throws Exception {
        OkHttpHelper helper = new OkHttpHelper(activity);
        helper.setApiUrl(url);
        helper.setHeaders(list("Authorization", ApplicationPreferences.getToken(app)));
        helper.setParameters(list(keyValues));
        helper.setMediaType(MultipartBody.FORM);
        helper.setMethod(method);
        // get rethrows any failure of execute wrapped in an ExecutionException.
        return worker.submit(helper::execute).get();
    }

    private String viaContext(String method, String url, String... keyValues) throws Exception {
        OkHttpHelperContext helper = new OkHttpHelperContext(app);
        helper.setApiUrl(url);
        helper.setHeaders(list("Authorization", ApplicationPreferences.getToken(app)));
        helper.setParameters(list(keyValues));
        helper.setMediaType(MultipartBody.FORM);
        helper.setMethod(method);
        return worker.submit(helper::execute).get();
    }

    @Test
    public void helpersSendEachMethod() throws Exception {
        pair();
        // Support endpoints share the API base, with "rest/" swapped for "support/".
        String support = api.replace("rest/", "support/");
        int round = 0;
        for (Helper helper : new Helper[] {this::viaActivity, this::viaContext}) {
            String ip = "10.0.0." + ++round;
            assertEquals("ok", new JSONObject(helper.send("get", api + "homebound-clients/essential-info/" + DEVICE_ID)).getString("status"));
            assertTrue(new JSONObject(helper.send("post", api + "users/signin",
                    "username", "admin@fenlalin-home.example", "password", "AdminPass1")).has("token"));
            helper.send("put", api + "homebound-clients/app-ip-map/" + DEVICE_ID, "client_mac_id", MAC, "client_ip", ip);
            assertEquals(ip, StandInServer.client(MAC).optString("client_ip"));
            // The upload reply's token names the attachment the DELETE removes; afterwards
            // StandInServer no longer holds it.
            String upload = new JSONObject(helper.send("post", support + "uploads?filename=log.txt", "line", "x")).getString("token");
            helper.send("delete", support + "uploads/" + upload, "reason", "replaced");
            assertNull(StandInServer.attachment(upload));
        }
    }

    @Test
    public void queryValuesArriveWholeAndEmptyOrUntypedBodiesAreSent() throws Exception {
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only GET queries are recorded, so one GET per helper gives the expected size of 2.
            if (exchange.getRequestMethod().equals("GET")) queries.add(exchange.getRequestURI().getRawQuery());
            byte[] ok = "{\"status\":\"ok\"}".getBytes();
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest/any";
            for (String method : new String[] {"get", "post", "put", "delete"}) {
                // no media type set; only GET carries a parameter
                ArrayList<FormDataModel> params = method.equals("get") ? list("q", "a&b=c d#e") : list();
                OkHttpHelper viaActivity = new OkHttpHelper(activity);
                viaActivity.setApiUrl(url);
                viaActivity.setParameters(params);
                viaActivity.setMethod(method);
                OkHttpHelperContext viaContext = new OkHttpHelperContext(app);
                viaContext.setApiUrl(url);
                viaContext.setParameters(params);
                viaContext.setMethod(method);
                assertEquals(method, "{\"status\":\"ok\"}", worker.submit(viaActivity::execute).get());
                assertEquals(method, "{\"status\":\"ok\"}", worker.submit(viaContext::execute).get());
            }
        } finally {
            server.stop(0);
        }
        assertEquals(2, queries.size());
        for (String query : queries) {
            // Exactly one = must survive encoding, so the split gives key and value, and the
            // decoded value must equal the original.
            String[] pair = query.split("=");
            assertEquals(query, 2, pair.length);
            assertEquals("a&b=c d#e", URLDecoder.decode(pair[1], "UTF-8"));
        }
    }

    @Test
    public void code104LogsOutAndReopensHomeOnceOnlyFromHome() throws Exception {
        pair();
        String url = api + "homebound-clients/essential-info/" + DEVICE_ID;
        StandInServer.failNext("homebound-clients/essential-info/", "104", "Session expired");
        viaActivity("get", url);
        // The 104 handling finishes after execute returns, so the cleared preferences are awaited.
        await("preferences cleared", () -> ApplicationPreferences.getDeviceID(app).isEmpty() && ApplicationPreferences.getToken(app).isEmpty());
        settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        // Marking HomeActivity current is what makes the next 104 start MainVPNActivity and show
        // the message as a toast.
        ApplicationPreferences.setCurrentActivity(app, "HomeActivity");
        StandInServer.failNext("homebound-clients/essential-info/", "104", "Session expired");
        viaActivity("get", url);
        await("home reopened", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainVPNActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Session expired", ShadowToast.getTextOfLatestToast());

        StandInServer.failNext("homebound-clients/essential-info/", "104", "Session expired");
        // A third 104 after the reopening starts no further activity.
        viaActivity("get", url);
        settle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void code106IsSilentOtherCodesAlert() throws Exception {
        // Code 106 must produce neither an alert nor a toast within the settle time.
        StandInServer.failNext("users/signin", "106", "Quietly refused");
        viaActivity("post", api + "users/signin", "username", "x");
        settle(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        StandInServer.failNext("users/signin", "103", "Account locked");
        viaActivity("post", api + "users/signin", "username", "x");
        await("alert shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Account locked", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

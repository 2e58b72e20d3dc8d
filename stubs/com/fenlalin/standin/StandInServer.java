/*
 * Stand-in for the servers the app talks to and this machine cannot reach: the Homebound cloud
 * API (R.string.API_SERVER_URL, under /rest/), the web interface of the Fenlalin router on the
 * home network (R.string.get_admin_mac and check_device_managed, under /cgi-bin/luci/) and the
 * Zendesk support desk used by the com.zendesk stand-ins (under /support/). It listens on
 * 127.0.0.1:18089, keeps its state in memory and starts each time from stubs/standin-seed.json
 * (one router, its admins' accounts). It also serves the VPN root certificate it names in the
 * server configuration (stubs/standin-cert.pem). The /rest/ paths are the ones in
 * src/main/res/values/api.xml.
 *
 * Replies carry "status" ("ok" or "error") and "message", plus the fields each caller reads.
 * A missing or unknown Authorization token is refused with HTTP 400, message "unauthorized
 * access" and custom_error_code 104 (the code OkHttpHelper treats as a forced logout).
 *
 * Start: StandInServer.start(port) / stop(), or java com.fenlalin.standin.StandInServer [port]
 * (org.json must be on the class path; android-all has it) from the project directory.
 */
package com.fenlalin.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final int DEFAULT_PORT = 18089;
    static final String SEED_FILE = "stubs/standin-seed.json";
    static final String CERT_FILE = "stubs/standin-cert.pem";
    static final String CERT_PATH = "/certificates/standin-cert.pem";

    private static HttpServer server;
    private static ExecutorService executor;
    private static int port;
    private static final SecureRandom random = new SecureRandom();

    /* State, rebuilt from the seed on every start */
    private static JSONObject router;
    private static Map<String, JSONObject> accounts;      // by lower-case email
    private static Map<String, JSONObject> clients;       // by client MAC
    private static Map<String, String> tokens;            // token -> "client:<mac>" or "account:<email>"
    private static Map<String, JSONObject> failures;      // path -> reply for its next request
    private static Map<String, byte[]> attachments;       // upload token -> content
    private static List<JSONObject> tickets;
    private static byte[] certificate;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StandInServer listening on http://127.0.0.1:" + port + "/");
    }

    /**
     * Loads the seed and listens on 127.0.0.1:port; a server already running is stopped first.
     */
    public static synchronized void start(int listenPort) throws IOException {
        stop();
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StandInServer.handle(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    //  *****************************************   Test hooks        ****************************************************

    /** The email verification code last issued to this account, null if none is pending. */
    public static synchronized String verificationCode(String email) {
        JSONObject account = accounts.get(email.trim().toLowerCase());
        return account == null || !account.has("verification_code") ? null : account.optString("verification_code");
    }

    /** The sign-in code last sent to this 2FA account, null if none is pending. */
    public static synchronized String otpCode(String email) {
        JSONObject account = accounts.get(email.trim().toLowerCase());
        return account == null || !account.has("otp_code") ? null : account.optString("otp_code");
    }

    /**
     * The router admin approves the pending approval request of this client; false when the
     * client has sent none.
     */
    public static synchronized boolean approve(String clientMac) {
        JSONObject client = clients.get(clientMac);
        if (client == null || !client.has("unique_request_code")) {
            return false;
        }
        put(client, "approved", true);
        return true;
    }

    /**
     * A copy of what the server holds about this client (client_mac_id, token, approved,
     * unique_request_code, client_ip, uninstalling, device_token, app_version, device_type), null
     * if it never registered.
     */
    public static synchronized JSONObject client(String clientMac) {
        JSONObject client = clients.get(clientMac);
        return client == null ? null : copy(client);
    }

    /**
     * Changes a value of the router's state; the path is split on "/", e.g.
     * setRouter("reachable", false), setRouter("vpn/password", "new"),
     * setRouter("wifi_settings/primary-network/ssid", "Home").
     */
    public static synchronized void setRouter(String path, Object value) {
        String[] keys = path.split("/");
        JSONObject node = router;
        for (int i = 0; i < keys.length - 1; i++) {
            node = node.optJSONObject(keys[i]);
        }
        put(node, keys[keys.length - 1], value);
    }

    /**
     * The next request to this path (an api.xml path such as "users/forgot-password", or a router
     * path such as "cgi-bin/luci/get-mac/") gets HTTP 400 with status "error", the message and,
     * when not null, the custom_error_code.
     */
    public static synchronized void failNext(String path, String customErrorCode, String message) {
        JSONObject reply = new JSONObject();
        put(reply, "status", "error");
        put(reply, "message", message);
        if (customErrorCode != null) {
            put(reply, "custom_error_code", customErrorCode);
        }
        failures.put(path, reply);
    }

    /**
     * The last support ticket (id, subject, description, email, attachments, custom_fields,
     * requester), null when none was created.
     */
    public static synchronized JSONObject lastTicket() {
        return tickets.isEmpty() ? null : copy(tickets.get(tickets.size() - 1));
    }

    /** The content of an uploaded support attachment, null for an unknown or deleted token. */
    public static synchronized byte[] attachment(String token) {
        return attachments.get(token);
    }

    //  *****************************************   Request handling        ****************************************************

    /** One reply: HTTP status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Reply reply;
            try {
                reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            } catch (Exception e) {
                reply = json(500, status("error", "stand-in server error: " + e));
            }
            if (reply.type != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    private static synchronized Reply answer(String method, String path, String query, Headers headers, byte[] body) throws Exception {
        for (Iterator<Map.Entry<String, JSONObject>> it = failures.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, JSONObject> failure = it.next();
            if (path.startsWith("/rest/" + failure.getKey()) || path.startsWith("/" + failure.getKey())) {
                it.remove();
                return json(400, failure.getValue());
            }
        }
        if (path.startsWith("/rest/")) {
            String text = new String(body, "UTF-8").trim();
            JSONObject fields = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
            String principal = headers.getFirst("Authorization") == null ? null : tokens.get(headers.getFirst("Authorization"));
            return api(method, path.substring("/rest/".length()), fields, principal, headers);
        }
        if (path.startsWith("/cgi-bin/luci/")) {
            return routerApi(method, path);
        }
        if (path.startsWith("/support/")) {
            return support(method, path.substring("/support/".length()), query, body);
        }
        if (method.equals("GET") && path.equals(CERT_PATH)) {
            return new Reply(200, "application/x-pem-file", certificate);
        }
        return json(404, status("error", "not found"));
    }

    /** The cloud API; the paths are those of src/main/res/values/api.xml. */
    private static Reply api(String method, String api, JSONObject f, String principal, Headers headers) {
        String id;
        if (method.equals("POST") && api.equals("users/signup")) {
            return signUp(f);
        } else if (method.equals("POST") && api.equals("users/email-verification")) {
            return verifyEmail(f);
        } else if (method.equals("PUT") && api.equals("users/resend-email-verification")) {
            return resendVerification(f);
        } else if (method.equals("POST") && api.equals("users/signin")) {
            return signIn(f);
        } else if (method.equals("POST") && api.equals("users/forgot-password")) {
            return forgotPassword(f);
        } else if (method.equals("POST") && api.equals("user-two-fa-login-request/send-login-otp")) {
            return sendLoginOtp(f);
        } else if (method.equals("POST") && api.equals("user-two-fa-login-request/validate-via-homebound")) {
            return validateLoginOtp(f);
        } else if (method.equals("GET") && (id = after(api, "homebound-clients/qr-code-plan/")) != null) {
            return qrCodePlan(id);
        } else if (method.equals("POST") && api.equals("homebound-clients")) {
            return registerClient(f);
        } else if (method.equals("POST") && (id = after(api, "homebound-clients/approval-request/")) != null) {
            return approvalRequest(id, principal);
        } else if (method.equals("GET") && (id = after(api, "homebound-clients/approval-request-status/")) != null) {
            return approvalRequestStatus(id, principal, headers.getFirst("unique_request_code"));
        } else if (method.equals("GET") && (id = after(api, "homebound-clients/approval-response/")) != null) {
            return approvalResponse(id, principal);
        } else if (method.equals("GET") && (id = after(api, "homebound-clients/essential-info/")) != null) {
            return essentialInfo(id, principal);
        } else if (method.equals("GET") && (id = after(api, "homebound-clients/server-config/")) != null) {
            return serverConfig(id, principal);
        } else if (method.equals("POST") && api.equals("homebound-clients/uninstalling")) {
            return uninstalling(f, principal);
        } else if (method.equals("PUT") && (id = after(api, "homebound-clients/app-ip-map/")) != null) {
            return appIpMap(id, f, principal);
        } else if (method.equals("GET") && (id = after(api, "devices/wifi-settings/")) != null) {
            return wifiSettings(id, principal);
        } else if (method.equals("POST") && (id = after(api, "devices/device-log/")) != null) {
            return deviceLog(id, principal);
        }
        return json(404, status("error", "not found"));
    }

    /* Accounts */

    private static Reply signUp(JSONObject f) {
        String email = f.optString("email").trim();
        if (accounts.containsKey(email.toLowerCase())) {
            return error("This email is already registered");
        }
        JSONObject account = new JSONObject();
        put(account, "name", f.optString("name"));
        put(account, "email", email);
        put(account, "password", f.optString("password"));
        put(account, "verified", false);
        put(account, "two_fa_login_enabled", false);
        put(account, "otp_method", "");
        put(account, "last4Digit", "");
        put(account, "mobile_device_type", f.optString("mobile_device_type"));
        put(account, "mobile_device_token", f.optString("mobile_device_token"));
        put(account, "app_version", f.optString("app_version"));
        put(account, "verification_code", digits(3));
        accounts.put(email.toLowerCase(), account);
        JSONObject reply = status("ok", "A verification code was sent to " + email);
        put(reply, "token", newToken("account:" + email.toLowerCase()));
        return json(200, reply);
    }

    private static Reply verifyEmail(JSONObject f) {
        JSONObject account = accounts.get(f.optString("email").trim().toLowerCase());
        if (account == null) {
            return error("Email invalid");
        }
        if (!account.has("verification_code") || !account.optString("verification_code").equals(f.optString("email_verification_code"))) {
            return error("Invalid verification code");
        }
        account.remove("verification_code");
        put(account, "verified", true);
        return json(200, status("ok", "Email verified"));
    }

    private static Reply resendVerification(JSONObject f) {
        JSONObject account = accounts.get(f.optString("email").trim().toLowerCase());
        if (account == null) {
            return error("Email invalid");
        }
        if (account.optBoolean("verified")) {
            return error("Email already verified");
        }
        put(account, "verification_code", digits(3));
        return json(200, status("ok", "New code sent to your mail"));
    }

    private static Reply signIn(JSONObject f) {
        String email = f.optString("username").trim().toLowerCase();
        JSONObject account = accounts.get(email);
        if (account == null) {
            return error("user invalid");
        }
        if (!account.optString("password").equals(f.optString("password"))) {
            return error("password invalid");
        }
        if (!account.optBoolean("verified")) {
            return error("This email is registered but not verified yet. Please verify it first");
        }
        boolean twoFa = account.optBoolean("two_fa_login_enabled");
        JSONObject data = new JSONObject();
        put(data, "two_fa_login_enabled", twoFa);
        put(data, "otp_method", account.optString("otp_method"));
        put(data, "last4Digit", account.optString("last4Digit"));
        JSONObject reply;
        if (twoFa) {
            // The token comes only after the second factor (validate-via-homebound)
            put(account, "otp_secret", hex(16));
            account.remove("otp_code");
            put(data, "otp_secret", account.optString("otp_secret"));
            reply = status("ok", "Verification code required");
        } else {
            put(data, "otp_secret", "");
            reply = status("ok", "Signed in");
            put(reply, "token", newToken("account:" + email));
        }
        put(reply, "data", data);
        return json(200, reply);
    }

    private static Reply forgotPassword(JSONObject f) {
        JSONObject account = accounts.get(f.optString("email").trim().toLowerCase());
        if (account == null) {
            return error("Email invalid");
        }
        put(account, "password_reset_requested", true);
        return json(200, status("ok", "A link to reset your password was sent to your email"));
    }

    private static Reply sendLoginOtp(JSONObject f) {
        JSONObject account = accounts.get(f.optString("user_email").trim().toLowerCase());
        if (account == null || !account.has("otp_secret") || !account.optString("otp_secret").equals(f.optString("otp_secret"))) {
            return error("Invalid login request. Please sign in again");
        }
        put(account, "otp_code", digits(6));
        String message = f.optString("otp_method").equals("sms")
                ? "A verification code was sent to your phone number ending in " + account.optString("last4Digit")
                : "A verification code was sent to " + account.optString("email");
        JSONObject reply = status("ok", message);
        put(reply, "otp_secret", account.optString("otp_secret"));
        return json(200, reply);
    }

    private static Reply validateLoginOtp(JSONObject f) {
        String email = f.optString("email").trim().toLowerCase();
        JSONObject account = accounts.get(email);
        if (account == null || !account.has("otp_secret") || !account.optString("otp_secret").equals(f.optString("otp_secret"))) {
            return error("Invalid login request. Please sign in again");
        }
        if (!account.has("otp_code") || !account.optString("otp_code").equals(f.optString("otp_code"))) {
            return error("Invalid verification code");
        }
        account.remove("otp_code");
        account.remove("otp_secret");
        JSONObject reply = status("ok", "Verified");
        put(reply, "token", newToken("account:" + email));
        return json(200, reply);
    }

    /* Homebound clients of the router */

    private static Reply qrCodePlan(String qrCode) {
        if (!isQrCode(qrCode)) {
            return error("invalid qr code");
        }
        JSONObject reply = status("ok", "This Fenlalin has an active Homebound plan. Send a request to the Fenlalin connect app admin to get access.");
        put(reply, "device_id", router.optString("device_id"));
        JSONObject data = new JSONObject();
        put(data, "subscription_status", router.optBoolean("subscription_status"));
        put(data, "is_support_new_setup", router.optBoolean("is_support_new_setup"));
        put(reply, "data", data);
        return json(200, reply);
    }

    private static Reply registerClient(JSONObject f) {
        if (!isQrCode(f.optString("qr_code")) || !router.optString("device_id").equals(f.optString("device_id"))) {
            return error("invalid qr code");
        }
        String mac = f.optString("client_mac_id");
        JSONObject client = clients.get(mac);
        if (client == null) {
            client = new JSONObject();
            put(client, "client_mac_id", mac);
            put(client, "approved", false);
            clients.put(mac, client);
        }
        // A new registration replaces the client's earlier token
        tokens.values().remove("client:" + mac);
        put(client, "token", newToken("client:" + mac));
        put(client, "device_token", f.optString("device_token"));
        put(client, "app_version", f.optString("app_version"));
        put(client, "device_type", f.optString("device_type"));
        JSONObject reply = status("ok", "Client registered");
        put(reply, "token", client.optString("token"));
        put(reply, "user_name", router.optJSONObject("vpn").optString("username"));
        return json(200, reply);
    }

    private static Reply approvalRequest(String deviceId, String principal) {
        JSONObject client = clientOf(principal);
        if (client == null) {
            return principal == null ? unauthorized() : error("user not authorized for this device");
        }
        if (!isRouter(deviceId)) {
            return error("invalid qr code");
        }
        String message;
        if (client.optBoolean("approved")) {
            message = "The Fenlalin connect app admin has approved this phone.";
        } else {
            put(client, "unique_request_code", hex(6));
            message = "A request has been sent to Fenlalin connect app admin approval.";
        }
        JSONObject data = new JSONObject();
        put(data, "unique_request_code", client.optString("unique_request_code"));
        put(data, "approval_status", client.optBoolean("approved"));
        JSONObject reply = status("ok", message);
        put(reply, "data", data);
        return json(200, reply);
    }

    private static Reply approvalRequestStatus(String deviceId, String principal, String requestCode) {
        JSONObject client = clientOf(principal);
        if (client == null) {
            return principal == null ? unauthorized() : error("user not authorized for this device");
        }
        if (!isRouter(deviceId)) {
            return error("invalid qr code");
        }
        if (!client.has("unique_request_code") || !client.optString("unique_request_code").equals(requestCode)) {
            return error("No approval request found. Please send the request again");
        }
        boolean approved = client.optBoolean("approved");
        JSONObject data = new JSONObject();
        put(data, "approval_status", approved);
        put(data, "unique_request_code", client.optString("unique_request_code"));
        JSONObject reply = status("ok", approved ? "Approved" : "Waiting for the admin's approval");
        put(reply, "data", data);
        return json(200, reply);
    }

    /** The approved clients of the router, for one of its admins. */
    private static Reply approvalResponse(String deviceId, String principal) {
        if (principal == null) {
            return unauthorized();
        }
        if (!isAdmin(principal)) {
            return error("user not authorized for this device");
        }
        if (!isRouter(deviceId)) {
            return error("invalid device id");
        }
        JSONArray data = new JSONArray();
        for (JSONObject client : clients.values()) {
            if (client.optBoolean("approved")) {
                JSONObject entry = new JSONObject();
                put(entry, "client_mac_id", client.optString("client_mac_id"));
                put(entry, "approval_status", true);
                data.put(entry);
            }
        }
        JSONObject reply = status("ok", "");
        put(reply, "data", data);
        return json(200, reply);
    }

    private static Reply essentialInfo(String deviceId, String principal) {
        Reply refused = refuse(deviceId, principal);
        if (refused != null) {
            return refused;
        }
        JSONObject reply = status("ok", "");
        put(reply, "connection_status", router.optBoolean("connection_status"));
        put(reply, "homebound_status_set_by_admin", router.optBoolean("homebound_status_set_by_admin"));
        put(reply, "homebound_subscription_status", router.optBoolean("subscription_status"));
        return json(200, reply);
    }

    private static Reply serverConfig(String deviceId, String principal) {
        Reply refused = refuse(deviceId, principal);
        if (refused != null) {
            return refused;
        }
        JSONObject vpn = router.optJSONObject("vpn");
        JSONObject serverDetails = new JSONObject();
        put(serverDetails, "homebound_server_ip", vpn.optString("server_ip"));
        put(serverDetails, "server_certificate", "http://127.0.0.1:" + port + CERT_PATH);
        JSONObject serverConfig = new JSONObject();
        put(serverConfig, "serverDetails", serverDetails);
        JSONObject data = new JSONObject();
        put(data, "username", vpn.optString("username"));
        put(data, "password", Base64.getEncoder().encodeToString(utf8(vpn.optString("password"))));
        put(data, "serverConfig", serverConfig);
        JSONObject reply = status("ok", "");
        put(reply, "data", data);
        return json(200, reply);
    }

    private static Reply wifiSettings(String deviceId, String principal) {
        Reply refused = refuse(deviceId, principal);
        if (refused != null) {
            return refused;
        }
        JSONObject reply = status("ok", "");
        put(reply, "wifi_settings", copy(router.optJSONObject("wifi_settings")));
        return json(200, reply);
    }

    private static Reply appIpMap(String deviceId, JSONObject f, String principal) {
        Reply refused = refuse(deviceId, principal);
        if (refused != null) {
            return refused;
        }
        JSONObject client = clients.get(f.optString("client_mac_id"));
        if (client == null || client != clientOf(principal)) {
            return error("invalid client");
        }
        put(client, "client_ip", f.optString("client_ip"));
        return json(200, status("ok", "Client IP updated"));
    }

    private static Reply uninstalling(JSONObject f, String principal) {
        Reply refused = refuse(router.optString("device_id"), principal);
        if (refused != null) {
            return refused;
        }
        JSONObject client = clients.get(f.optString("client_mac_id"));
        if (client == null) {
            return error("invalid client");
        }
        put(client, "uninstalling", true);
        return json(200, status("ok", "Uninstallation recorded"));
    }

    private static Reply deviceLog(String deviceId, String principal) {
        Reply refused = refuse(deviceId, principal);
        if (refused != null) {
            return refused;
        }
        return json(200, status("ok", "Device log upload requested"));
    }

    /**
     * The refusal for a client endpoint of the router: the caller must be a client of it or one
     * of its admins, and the id must name it. Null when the request may go on.
     */
    private static Reply refuse(String deviceId, String principal) {
        if (principal == null) {
            return unauthorized();
        }
        if (clientOf(principal) == null && !isAdmin(principal)) {
            return error("user not authorized for this device");
        }
        if (!isRouter(deviceId)) {
            return error("invalid device id");
        }
        return null;
    }

    /* The router's web interface, reached only when the phone is on its network */

    private static Reply routerApi(String method, String path) {
        if (!router.optBoolean("reachable")) {
            return new Reply(504, null, new byte[0]);
        }
        if (method.equals("GET") && path.equals("/cgi-bin/luci/get-mac/")) {
            JSONObject reply = status("ok", "");
            put(reply, "mac", router.optString("client_mac"));
            return json(200, reply);
        }
        if (method.equals("GET") && path.equals("/cgi-bin/luci/get-device-status/")) {
            JSONObject reply = status("ok", "");
            put(reply, "router_id", router.optString("device_id"));
            put(reply, "is_managed", router.optBoolean("is_managed"));
            put(reply, "is_iot", router.optBoolean("is_iot"));
            return json(200, reply);
        }
        return json(404, status("error", "not found"));
    }

    /* The support desk */

    private static Reply support(String method, String path, String query, byte[] body) throws Exception {
        String token;
        if (method.equals("POST") && path.equals("uploads")) {
            String name = "attachment";
            if (query != null && query.startsWith("filename=")) {
                name = URLDecoder.decode(query.substring("filename=".length()), "UTF-8");
            }
            token = hex(16);
            attachments.put(token, body);
            // Replies with token and content_url as top-level fields, whereas the Zendesk uploads
            // API returns the token inside an "upload" object, with the URL in its attachment.
            JSONObject reply = new JSONObject();
            put(reply, "token", token);
            put(reply, "content_url", "http://127.0.0.1:" + port + "/support/attachments/" + token + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            return json(201, reply);
        }
        if (method.equals("DELETE") && (token = after(path, "uploads/")) != null) {
            if (attachments.remove(token) == null) {
                return json(404, new JSONObject().put("error", "unknown attachment token"));
            }
            return new Reply(204, null, new byte[0]);
        }
        if (method.equals("GET") && (token = after(path, "attachments/")) != null) {
            byte[] content = attachments.get(token.split("/")[0]);
            return content == null ? json(404, new JSONObject().put("error", "not found")) : new Reply(200, "application/octet-stream", content);
        }
        if (method.equals("POST") && path.equals("requests")) {
            JSONObject ticket = new JSONObject(new String(body, "UTF-8")).getJSONObject("request");
            // Upload tokens are read from request.attachments, whereas the Zendesk requests API
            // takes them under request.comment.uploads.
            JSONArray tokensOfTicket = ticket.optJSONArray("attachments");
            for (int i = 0; tokensOfTicket != null && i < tokensOfTicket.length(); i++) {
                if (!attachments.containsKey(tokensOfTicket.getString(i))) {
                    return json(400, new JSONObject().put("error", "unknown attachment token " + tokensOfTicket.getString(i)));
                }
            }
            put(ticket, "id", tickets.size() + 1);
            tickets.add(ticket);
            return json(201, new JSONObject().put("request", copy(ticket)));
        }
        return json(404, new JSONObject().put("error", "not found"));
    }

    //  *****************************************   Helpers        ****************************************************

    private static void load() throws IOException {
        JSONObject seed;
        try {
            seed = new JSONObject(new String(readAll(new FileInputStream(new File(System.getProperty("user.dir"), SEED_FILE))), "UTF-8"));
        } catch (org.json.JSONException e) {
            throw new IOException(SEED_FILE + ": " + e.getMessage());
        }
        certificate = readAll(new FileInputStream(new File(System.getProperty("user.dir"), CERT_FILE)));
        router = copy(seed.optJSONObject("router"));
        accounts = new HashMap<>();
        JSONArray seededAccounts = seed.optJSONArray("accounts");
        for (int i = 0; seededAccounts != null && i < seededAccounts.length(); i++) {
            JSONObject account = copy(seededAccounts.optJSONObject(i));
            accounts.put(account.optString("email").toLowerCase(), account);
        }
        clients = new HashMap<>();
        tokens = new HashMap<>();
        failures = new HashMap<>();
        attachments = new HashMap<>();
        tickets = new ArrayList<>();
    }

    /** What follows the prefix, or null when the path does not start with it. */
    private static String after(String path, String prefix) {
        return path.startsWith(prefix) && path.length() > prefix.length() ? path.substring(prefix.length()) : null;
    }

    /** "<12 hex MAC>;<password>" of the router; the MAC in either case. */
    private static boolean isQrCode(String qrCode) {
        String[] parts = qrCode.split(";", -1);
        return parts.length >= 2 && parts[0].equalsIgnoreCase(router.optString("mac")) && parts[1].equals(router.optString("qr_password"));
    }

    /** The router's device id, or its MAC as "a1:b2:c3:d4:e5:f6" (the app's form) or bare. */
    private static boolean isRouter(String id) {
        String mac = router.optString("mac");
        StringBuilder colonMac = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            colonMac.append(i > 0 ? ":" : "").append(mac, i, Math.min(i + 2, mac.length()));
        }
        return id.equals(router.optString("device_id")) || id.equalsIgnoreCase(colonMac.toString()) || id.equalsIgnoreCase(mac);
    }

    private static JSONObject clientOf(String principal) {
        return principal != null && principal.startsWith("client:") ? clients.get(principal.substring("client:".length())) : null;
    }

    private static boolean isAdmin(String principal) {
        if (principal == null || !principal.startsWith("account:")) {
            return false;
        }
        JSONArray admins = router.optJSONArray("admins");
        for (int i = 0; admins != null && i < admins.length(); i++) {
            if (admins.optString(i).equalsIgnoreCase(principal.substring("account:".length()))) {
                return true;
            }
        }
        return false;
    }

    private static String newToken(String principal) {
        String token = hex(24);
        tokens.put(token, principal);
        return token;
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(random.nextInt(10));
        }
        return text.toString();
    }

    private static JSONObject status(String status, String message) {
        JSONObject reply = new JSONObject();
        put(reply, "status", status);
        put(reply, "message", message);
        return reply;
    }

    private static Reply error(String message) {
        return json(400, status("error", message));
    }

    private static Reply unauthorized() {
        JSONObject reply = status("error", "unauthorized access");
        put(reply, "custom_error_code", "104");
        return json(400, reply);
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", utf8(body.toString()));
    }

    /** JSONObject.put without the checked exception (keys here are never null). */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}

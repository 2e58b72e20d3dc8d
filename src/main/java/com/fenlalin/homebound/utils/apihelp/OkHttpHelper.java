/*
 * Sends one HTTP request with OkHttp and returns the response body as a string. A caller sets the
 * URL, method name, parameters, headers and timeouts through the setters, then calls execute() or
 * executeWithErrorCode(), which pick one private action method by the method name. Each action
 * builds a fresh client and sends the parameters as a query string (GET), a JSON body (POST, PUT,
 * DELETE) or multipart form parts (the error-code PUT), then blocks until a reply or a timeout.
 * GET, POST and plain PUT pass 400 replies to customErrorCodeHandling, which may show an alert on
 * the activity's UI thread or clear stored preferences on a background thread.
 */
package com.fenlalin.homebound.utils.apihelp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenlalin.homebound.ui.MainVPNActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpHelper {
    /**
     * Key/value pairs sent as the request data. A duplicate key appears twice in a GET query but
     * only once, with its last value, in a JSON body.
     */
    ArrayList<FormDataModel> lstParams = new ArrayList<>();
    /**
     * Only given to MultipartBody.Builder.setType; the JSON bodies are labelled application/json
     * whatever this holds.
     */
    MediaType mediaType = MultipartBody.FORM;
    ArrayList<FormDataModel> lstHeaders = new ArrayList<>();
    /**
     * Compared case-sensitively against "get", "post", "put" and "delete". Any other value, "GET"
     * included, sends nothing and execute() returns "".
     */
    String method = "get";
    String api_url = "";
    /**
     * Switches the full request and response logging on or off; the shorter logI lines are written
     * either way.
     */
    boolean log = true;
    /**
     * Timeouts in seconds, read into a new client on every request.
     */
    int connection_timeout = 15;
    int write_timeout = 15;
    int read_timeout = 15;
    Context thisContext;
    Activity thisActivity;

    /**
     * Keeps the activity for preference lookups and UI-thread work, and its application context
     * separately.
     */
    public OkHttpHelper(Activity context) {
        thisContext = context.getApplicationContext();
        thisActivity = context;
    }

    //  *****************************************   Start :    Initialization  Methods        ****************************************************
    public void setLog(boolean log_) {
        log = log_;
    }

    public void setApiUrl(String url) {
        api_url = url;
    }

    public void setMediaType(MediaType _mediaType) {
        mediaType = _mediaType;
    }

    public void setParameters(ArrayList<FormDataModel> _lstParams) {
        // Stores the caller's list itself rather than a copy, so changes the caller makes to it
        // before execute() are sent.
        lstParams = _lstParams;
    }

    public void setHeaders(ArrayList<FormDataModel> _lstHeaders) {
        lstHeaders = _lstHeaders;
    }

    public void setMethod(String _method) {
        method = _method;
    }

    public void setConnectionTimeout(int val) {
        connection_timeout = val;
    }

    public void setWriteTimeout(int val) {
        write_timeout = val;
    }

    public void setReadTimeout(int val) {
        read_timeout = val;
    }


    //  *****************************************   Start :    Execution  Methods        ****************************************************


    public String execute() {
        String result = "";
        try {
            // A null method throws here and also ends as "".
            if (method.equals("get")) {
                result = actionGet();
            } else if (method.equals("post")) {
                result = actionPost();
            } else if (method.equals("put")) {
                result = actionPut();
            } else if (method.equals("delete")) {
                result = actionDelete();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception that escapes an action method, such as
            // a malformed URL, so this method never throws and yields "" instead.
            return result;
        }
    }


    /**
     * Same dispatch as execute() except for PUT, whose reply comes back prefixed with its status
     * code; the other methods still return only the body.
     */
    public String executeWithErrorCode() {
        String result = "";
        try {
            if (method.equals("get")) {
                result = actionGet();
            } else if (method.equals("post")) {
                result = actionPost();
            } else if (method.equals("put")) {
                result = actionPutWithErrorCode();
            } else if (method.equals("delete")) {
                result = actionDelete();

            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    private String actionGet() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // Built from the current timeout fields on each call, so a changed timeout takes effect on
        // the next request with no other step.
        client = client.newBuilder().connectTimeout(connection_timeout, TimeUnit.SECONDS).writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS).build();


        String strResponse = "";
        String queryParams = "";
        for (FormDataModel f : lstParams) {
            // Each key and value is URL-encoded as UTF-8 and prefixed with "&"; for ("a","1") and
            // ("b","x y") this gives "&a=1&b=x+y".
            queryParams = queryParams + "&" + URLEncoder.encode(f.key, "UTF-8") + "=" + URLEncoder.encode(f.value, "UTF-8");
        }
        // Drops only the leading "&", turning the example into "a=1&b=x+y". With no parameters the
        // string stays empty and the URL ends in a bare "?".
        queryParams = queryParams.replaceFirst("&", "");

        String fullUrl = api_url + "?" + queryParams;

        Request.Builder request = new Request.Builder();
        request.get();

        for (FormDataModel f : lstHeaders) {
            // addHeader keeps repeated header names as separate headers instead of replacing
            // earlier ones.
            request.addHeader(f.key, f.value);
        }


        request.url(new URL(fullUrl));

        String logUrl = "";
        try {
            // Keeps the text after the first "rest/": for ".../rest/user/abc/info" this is
            // "user/abc/info". Without "rest/" index 1 does not exist, the exception is swallowed
            // and logUrl stays "".
            logUrl = api_url.split("rest/")[1];
            // Puts the literal "deviceID" where the stored device ID appears, so "user/abc/info"
            // becomes "user/deviceID/info" when "abc" is that ID.
            logUrl = logUrl.replace(ApplicationPreferences.getDeviceID(thisActivity), "deviceID");
        } catch (Exception e) {

        }

        try {


            if (log) {
                Utilities.logEwithoutLogStore("Request url: " + fullUrl);
                Utilities.logEwithoutLogStore("Request method: " + method);
            }

            try {
                Utilities.logI("Request url GET : " + logUrl);
            } catch (Exception e) {

            }
            // Blocks the calling thread until the server replies or a timeout expires; a network
            // failure or timeout lands in the catch below and the method returns "".
            Response response = client.newCall(request.build()).execute();

            // string() reads the whole body into memory and can be called only once, so the text
            // is kept here for logging, error handling and the return value.
            strResponse = response.body().string();

            try {
                // A 200 reply is logged by its code alone; any other code logs the body too.
                if (response.code() == 200) {
                    Utilities.logI("Response from app for GET " + logUrl + " API : " + "responseCode : " + response.code());
                } else {
                    Utilities.logI("Response from app for GET " + logUrl + " API : " + "responseCode : " + response.code() + "   strResponse :  " + strResponse);
                }
            } catch (Exception e) {
            }

            // Runs after the body is read, so it parses the same text the caller gets back; it
            // acts only on code 400.
            customErrorCodeHandling(response.code(), strResponse);
            if (log) {
                Utilities.logEwithoutLogStore("Response code: " + response.code());
                Utilities.logEwithoutLogStore("Response: " + strResponse);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.logI("Response from app for GET " + logUrl + " API : " + e.getLocalizedMessage());
        }
        return strResponse;
    }


    private String actionPost() throws Exception {
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().connectTimeout(connection_timeout, TimeUnit.SECONDS).writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS).build();


        MultipartBody.Builder mainReqBody = new MultipartBody.Builder();
        // MultipartBody.Builder.setType accepts only a "multipart" media type (form data unless
        // set). Any other type makes POST, PUT and DELETE throw before sending, and execute() then
        // returns "".
        mainReqBody.setType(mediaType);


        JSONObject jsonBody = new JSONObject();

        String strResponse = "";
        String queryParams = "";
        for (FormDataModel f : lstParams) {
            mainReqBody.addFormDataPart(f.key, f.value);
            queryParams = queryParams + "&" + f.key + "=" + f.value;
            // Putting a key that is already present replaces its value, so only the last of
            // duplicate keys is sent.
            jsonBody.put(f.key, f.value);
        }
        queryParams = queryParams.replaceFirst("&", "");


        String fullUrl = api_url;
        Request.Builder request = new Request.Builder();

        for (FormDataModel f : lstHeaders) {
            request.addHeader(f.key, f.value);
        }


        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The body sent is the JSON text of the parameters, for example {"a":"1","b":"x y"}, with
        // a JSON content type; nothing is added to the URL.
        request.post(RequestBody.create(JSON, jsonBody.toString()));
        request.url(new URL(fullUrl));

        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            logUrl = logUrl.replace(ApplicationPreferences.getDeviceID(thisActivity), "deviceID");
        } catch (Exception e) {

        }

        try {
            if (log) {
                Utilities.logEwithoutLogStore("Request url: " + fullUrl + "?" + jsonBody.toString());
                Utilities.logEwithoutLogStore("Request method: " + method);
            }
            try {
                Utilities.logI("Request url POST : " + logUrl);
            } catch (Exception e) {

            }
            Response response = client.newCall(request.build()).execute();

            strResponse = response.body().string();


            try {
                if (response.code() == 200) {
                    Utilities.logI("Response from app for POST " + logUrl + " API : " + "responseCode : " + response.code());
                } else {
                    Utilities.logI("Response from app for POST " + logUrl + " API : " + "responseCode : " + response.code() + "   strResponse :  " + strResponse);
                }
            } catch (Exception e) {
            }
            customErrorCodeHandling(response.code(), strResponse);

            if (log) {
                Utilities.logEwithoutLogStore("Response code: " + response.code());
                Utilities.logEwithoutLogStore("Response: " + strResponse);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.logI("Response from app for POST " + logUrl + " API : " + e.getLocalizedMessage());
        }

        return strResponse;
    }

    private String actionPut() throws Exception {
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().connectTimeout(connection_timeout, TimeUnit.SECONDS).writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS).build();


        MultipartBody.Builder mainReqBody = new MultipartBody.Builder();
        mainReqBody.setType(mediaType);


        JSONObject jsonBody = new JSONObject();

        String strResponse = "";
        String queryParams = "";
        for (FormDataModel f : lstParams) {
            mainReqBody.addFormDataPart(f.key, f.value);
            queryParams = queryParams + "&" + f.key + "=" + f.value;
            jsonBody.put(f.key, f.value);
        }
        queryParams = queryParams.replaceFirst("&", "");


        String fullUrl = api_url;
        Request.Builder request = new Request.Builder();

        for (FormDataModel f : lstHeaders) {
            request.addHeader(f.key, f.value);
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // Same JSON body as POST, sent with the PUT method.
        request.put(RequestBody.create(JSON, jsonBody.toString()));
        request.url(new URL(fullUrl));


        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            logUrl = logUrl.replace(ApplicationPreferences.getDeviceID(thisActivity), "deviceID");
        } catch (Exception e) {

        }

        try {

            if (log) {
                Utilities.logEwithoutLogStore("Request url: " + fullUrl + "?" + jsonBody.toString());
                Utilities.logEwithoutLogStore("Request method: " + method);
            }
            try {
                Utilities.logI("Request url PUT : " + logUrl);
            } catch (Exception e) {

            }
            Response response = client.newCall(request.build()).execute();

            strResponse = response.body().string();


            try {
                if (response.code() == 200) {
                    Utilities.logI("Response from app for PUT " + logUrl + " API : " + "responseCode : " + response.code());
                } else {
                    Utilities.logI("Response from app for PUT " + logUrl + " API : " + "responseCode : " + response.code() + "   strResponse :  " + strResponse);
                }
            } catch (Exception e) {
            }
            customErrorCodeHandling(response.code(), strResponse);

            if (log) {
                Utilities.logEwithoutLogStore("Response code: " + response.code());
                Utilities.logEwithoutLogStore("Response: " + strResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.logI("Response from app for API PUT " + logUrl + " : " + e.getLocalizedMessage());
        }

        return strResponse;
    }

    /**
     * Sends the parameters as multipart form parts instead of JSON and returns the status code
     * joined to the body by "-", for example "200-{...}".
     */
    private String actionPutWithErrorCode() throws Exception {
        // Returned unchanged when the call throws, so a network failure or timeout reads as
        // "500-Error".
        String strResponse = "500-Error";
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().connectTimeout(connection_timeout, TimeUnit.SECONDS).writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS).build();


        MultipartBody.Builder mainReqBody = new MultipartBody.Builder();
        mainReqBody.setType(mediaType);
        String queryParams = "";
        String logUrl = "";

        for (FormDataModel f : lstParams) {
            mainReqBody.addFormDataPart(f.key, f.value);
            queryParams = queryParams + "&" + f.key + "=" + f.value;
        }
        queryParams = queryParams.replaceFirst("&", "");
        // With no parameters MultipartBody.Builder.build throws, the exception leaves this method,
        // and executeWithErrorCode() returns "".
        MultipartBody multipartBody = mainReqBody.build();

        String fullUrl = api_url;
        Request.Builder request = new Request.Builder();

        for (FormDataModel f : lstHeaders) {
            request.addHeader(f.key, f.value);
        }


        request.put(multipartBody);
        request.url(new URL(fullUrl));
        try {
            logUrl = api_url.split("rest/")[1];
            logUrl = logUrl.replace(ApplicationPreferences.getDeviceID(thisActivity), "deviceID");
        } catch (Exception e) {

        }


        try {
            if (log) {
                Utilities.logEwithoutLogStore("Request url: " + fullUrl + "?" + queryParams);
                Utilities.logEwithoutLogStore("Request method: " + method);
            }
            try {
                Utilities.logI("Request url PUT : " + logUrl);
            } catch (Exception e) {

            }
            Response response = client.newCall(request.build()).execute();

            // The code comes first, so a caller can split on the first "-": "400-{...}" gives 400
            // and the JSON text.
            strResponse = response.code() + "-" + response.body().string();

            try {
                if (response.code() == 200) {
                    Utilities.logI("Response from app for putWithErrorCodeAPI : " + "responseCode : " + response.code());
                } else {
                    Utilities.logI("Response from app for putWithErrorCodeAPI : " + "responseCode : " + response.code() + "   strResponse :  " + strResponse);
                }
            } catch (Exception e) {
            }
            if (log) {
                Utilities.logEwithoutLogStore("Response code: " + response.code());
                Utilities.logEwithoutLogStore("Response: " + strResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.logI("Response from app for API : " + e.getLocalizedMessage());
        }

        return strResponse;
    }

    private String actionDelete() throws Exception {
        OkHttpClient client = new OkHttpClient();
        client = client.newBuilder().connectTimeout(connection_timeout, TimeUnit.SECONDS).writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS).build();


        MultipartBody.Builder mainReqBody = new MultipartBody.Builder();
        mainReqBody.setType(mediaType);


        JSONObject jsonBody = new JSONObject();

        String strResponse = "";
        String queryParams = "";
        for (FormDataModel f : lstParams) {
            mainReqBody.addFormDataPart(f.key, f.value);
            queryParams = queryParams + "&" + f.key + "=" + f.value;
            jsonBody.put(f.key, f.value);
        }
        queryParams = queryParams.replaceFirst("&", "");


        String fullUrl = api_url;
        Request.Builder request = new Request.Builder();

        for (FormDataModel f : lstHeaders) {
            request.addHeader(f.key, f.value);
        }


        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // Same JSON body as POST, sent with DELETE.
        request.delete(RequestBody.create(JSON, jsonBody.toString()));
        request.url(new URL(fullUrl));


        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            logUrl = logUrl.replace(ApplicationPreferences.getDeviceID(thisActivity), "deviceID");
        } catch (Exception e) {

        }


        try {

            if (log) {
                Utilities.logEwithoutLogStore("Request url: " + fullUrl + "?" + jsonBody.toString());
                Utilities.logEwithoutLogStore("Request method: " + method);
            }

            try {
                Utilities.logI("Request url DELETE : " + logUrl);
            } catch (Exception e) {

            }

            Response response = client.newCall(request.build()).execute();

            strResponse = response.body().string();


            try {
                if (response.code() == 200) {
                    Utilities.logI("Response from app for DELETE " + logUrl + "  API : " + "responseCode : " + response.code());
                } else {
                    Utilities.logI("Response from app for DELETE " + logUrl + "  API : " + "responseCode : " + response.code() + "   strResponse :  " + strResponse);
                }
            } catch (Exception e) {
            }

            // This reply is not passed to customErrorCodeHandling, so a 400 here raises no alert
            // or logout; the error-code PUT behaves the same way.
            if (log) {
                Utilities.logEwithoutLogStore("Response code: " + response.code());
                Utilities.logEwithoutLogStore("Response: " + strResponse);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Utilities.logI("Response from app for DELETE " + logUrl + " API : " + e.getLocalizedMessage());
        }

        return strResponse;
    }

    /**
     * Acts only on 400 replies whose JSON "status" is not "ok". A body that is not JSON, lacks
     * "status", or has a custom_error_code that is not an integer throws inside the try and is
     * ignored.
     */
    void customErrorCodeHandling(int responseCode, String strResponse) {

        if (responseCode == 400) {
            try {
                JSONObject jsonObject = new JSONObject(strResponse);
                String status = jsonObject.getString("status");
                if (!status.equals("ok")) {
                    String message = "";
                    int custom_error_code;
                    if (jsonObject.has("message")) {
                        message = jsonObject.getString("message");
                    }
                    // Without custom_error_code nothing happens, even when a message is present.
                    if (jsonObject.has("custom_error_code")) {
                        String error_code = jsonObject.getString("custom_error_code");
                        custom_error_code = Integer.parseInt(error_code);
                        // Codes 100 and 105 are silent, 104 clears stored data and then alerts,
                        // and every other code goes to showAlert. Example:
                        // {"status":"fail","message":"Session expired","custom_error_code":"104"}
                        // calls forceLogout and then showAlert with that message.
                        if (custom_error_code == 100 || custom_error_code == 105) {
                            //do nothing for 105  and 100
                        } else if (custom_error_code == 104) {
                            //   Force logout
                            forceLogout();
                            // forceLogout returns before its background task finishes, so this
                            // alert may be posted while the preferences are still being cleared.
                            showAlert(message, custom_error_code);
                        } else {
                            showAlert(message, custom_error_code);
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    void showAlert(final String msg, final int custom_error_code) {


        // An empty message shows nothing for any code, so a 400 reply without "message" gives no
        // alert and no redirect.
        if ((msg.length() > 0)) {
            // Posted to the activity's UI thread because dialogs, toasts and starting an activity
            // need it, while requests run on whatever thread called execute().
            thisActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (custom_error_code == 104) {           //   Force logout  if 104 code ... so logout
                        // The stored message works as a once-only flag: after the first 104 stores
                        // it, later 104 replies do nothing until that preference is emptied again.
                        if ((ApplicationPreferences.getcustom_error_code(thisActivity).length() == 0)) {      // show only one alert
                            if (custom_error_code == 104) {
                                // Only when the stored current activity name is "HomeActivity"
                                // does a 104 store the message, open MainVPNActivity and show the
                                // message as a toast; otherwise it is dropped without setting the
                                // flag.
                                if (ApplicationPreferences.getCurrentActivity(thisActivity).equals("HomeActivity")) {
                                    ApplicationPreferences.setcustom_error_code(thisActivity, msg);
                                    Utilities.showActivity(thisActivity, MainVPNActivity.class);
                                    Utilities.showToast(thisActivity, msg);
                                }
                            }
                        }
                    } else if (custom_error_code == 106) {           // no alert for 106

                    } else {
                        // Every code other than 104 and 106 shows the message in an alert dialog;
                        // 106 falls into the empty branch above.
                        Utilities.showAlert(thisActivity, msg);
                    }
                }
            });
        }
    }

    /**
     * Runs DeletePrefAndDb on a new single-thread executor. shutdown() lets that one task finish
     * and then lets the thread end, and the caller does not wait for it.
     */
    void forceLogout() {
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new DeletePrefAndDb());
            executor.shutdown();
        } catch (Exception e) {
        }

    }

    /**
     * Clears the "key" preferences file, then turns logging back on and empties the device ID
     * through ApplicationPreferences. Each step has its own try, so a failure in the first still
     * lets the device ID be reset.
     */
    class DeletePrefAndDb implements Runnable {

        @Override
        public void run() {
            //  clear preferences
            try {
                // Clears every entry in the preferences file named "key"; files under other names
                // are not touched here.
                SharedPreferences prefs = thisActivity.getSharedPreferences("key", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.clear();
                // commit() writes synchronously on this background thread and runs before setLog
                // and setDeviceID, so the values those two write are not removed by this clear.
                editor.commit();
                ApplicationPreferences.setLog(thisActivity, true);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ApplicationPreferences.setDeviceID(thisActivity, "");
            } catch (Exception e) {

            }

        }
    }
}

/*
 * Sends one HTTP request per execute call and returns the response body as a string. A caller sets
 * the URL, method, parameters, headers and timeouts through the setters, then calls execute or
 * executeWithErrorCode, which pick an action method from the lowercase method string. GET puts
 * parameters in the query string; POST, PUT and DELETE send them as one JSON object, except the
 * error-code PUT, which sends them as multipart form parts and prefixes the status code. Each
 * action builds its own OkHttpClient from the timeout fields and logs the request and response,
 * masking the device ID in the shortened URL it logs.
 */
package com.fenlalin.homebound.utils.apihelp;

import android.content.Context;

import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.Utilities;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Settings are plain mutable fields that persist between execute calls, so reusing an instance
 * resends the same URL, parameters and headers unless a setter replaces them.
 */
public class OkHttpHelperContext {
    /**
     * setParameters and setHeaders replace these lists by reference, so later changes to the
     * caller's list show up in the next request; a null list makes the for-each in every action
     * throw, which execute turns into an empty result.
     */
    ArrayList<FormDataModel> lstParams = new ArrayList<>();
    ArrayList<FormDataModel> lstHeaders = new ArrayList<>();
    /**
     * Defaults to form data; only actionPutWithErrorCode sends a body built from this type, though
     * the other non-GET actions also pass it to the multipart builder's setType.
     */
    MediaType mediaType = MultipartBody.FORM;
    /**
     * Compared with equals against lowercase names only, so "GET" or "Post" matches no branch and
     * execute returns "" without sending anything.
     */
    String method = "get";
    String api_url = "";
    boolean log = true;
    /**
     * Values are seconds, read when each action builds its client, so setters must run before
     * execute; OkHttp treats 0 as no timeout.
     */
    int connection_timeout = 15, write_timeout = 15, read_timeout = 15;
    /**
     * Used only to look up the device ID that is masked in logged URLs.
     */
    Context thisContext;

    public OkHttpHelperContext(Context context){
        // Keeping the application context rather than the one passed in stops this object from
        // holding on to an Activity.
        thisContext = context.getApplicationContext();
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public void setApiUrl(String api_url) {
        this.api_url = api_url;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setParameters(ArrayList<FormDataModel> params){
        lstParams = params;
    }

    public void setHeaders(ArrayList<FormDataModel> headers){
        lstHeaders = headers;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setConnectionTimeout(int timeout_sec){
        connection_timeout = timeout_sec;
    }

    public void setWriteTimeout(int timeout_sec){
        write_timeout = timeout_sec;
    }

    public void setReadTimeout(int timeout_sec){
        read_timeout = timeout_sec;
    }

    /**
     * Blocks the calling thread until the request finishes or times out. The return inside finally
     * makes the method return strResponse even when an action throws, so failures before the call
     * (bad URL, wrong multipart type, null lists) and unmatched methods all yield ""; a non-200
     * response still returns its body, so the status is not visible to the caller.
     */
    public String execute(){
        String strResponse = "";
        try { if (method.equals("get")){
            strResponse = actionGet();
        } else if (method.equals("post")){
            strResponse = actionPost();
        } else if (method.equals("put")){
            strResponse = actionPut();
        }else if (method.equals("delete")){
            strResponse = actionDelete();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            return strResponse;
        }
    }
    /**
     * Same dispatch as execute except that put goes to actionPutWithErrorCode, whose result begins
     * with the status code; get, post and delete results carry no code, and an exception thrown
     * before the PUT is sent, such as building an empty multipart body, still gives "".
     */
    public String executeWithErrorCode(){
        String strResponse = "";
        try { if (method.equals("get")){
            strResponse = actionGet();
        } else if (method.equals("post")){
            strResponse = actionPost();
        } else if (method.equals("put")){
            strResponse = actionPutWithErrorCode();
        }else if (method.equals("delete")){
            strResponse = actionDelete();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            return strResponse;
        }
    }

    /**
     * Parameters go into the query string URL-encoded, so values holding '&', '=' or spaces arrive
     * as they were given.
     */
    private String actionGet() throws Exception{
        String strResponse = "";

        // Each call gets a fresh client, so connections are not pooled between requests.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connection_timeout, TimeUnit.SECONDS)
                .writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS)
                .build();
        String req_params = "";

        // Worked example: params a=1 and q=x y give "&a=1&q=x+y", and replaceFirst then drops only
        // the leading "&" to give "a=1&q=x+y".
        for (FormDataModel param: lstParams) {
            req_params += "&" + URLEncoder.encode(param.key, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8");
        }
        req_params = req_params.replaceFirst("&","");

        String fullUrl = api_url;
        // The "?" is appended even with no parameters, so an empty list requests api_url followed
        // by a bare "?".
        fullUrl += "?" + req_params;

        Request.Builder request = new Request.Builder();
        request.get();

        // addHeader keeps duplicates, so a repeated key sends the header twice rather than
        // replacing it.
        for (FormDataModel header: lstHeaders) {
            request.addHeader(header.key,header.value);
        }

        // new URL throws MalformedURLException for an unparseable api_url; this line is outside
        // the inner try, so the exception reaches execute and the result is "".
        request.url(new URL(fullUrl));


        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            try {
                logUrl= logUrl.replace(ApplicationPreferences.getDeviceID(thisContext),"deviceID");
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {
            // The log flag gates only these detailed lines, which show the full URL and the whole
            // response; the logI lines below run regardless and use the masked logUrl.
            if (log) {
                Utilities.logEwithoutLogStore("request url: " + fullUrl);
                Utilities.logEwithoutLogStore("request method: " + method);
            }
            try {
                Utilities.logI("Request url GET : " + logUrl);
            } catch (Exception e) {
            }

            // Network failures and timeouts throw here and are caught below, so the method returns
            // "" instead of throwing.
            Response response = client.newCall(request.build()).execute();
            // string() reads the whole body into memory and closes it, so it cannot be read a
            // second time; the body is kept whatever the status code.
            strResponse = response.body().string();
            try{
                // Only a 200 leaves the body out of this log line; any other code, including other
                // 2xx codes, logs the full response text.
                if (response.code() == 200) {
                    Utilities.logI(
                            "Response from app for GET " + logUrl + " API : " +
                                    "responseCode : " + response.code()
                    );
                }else{
                    Utilities.logI(
                            "Response from app for GET " + logUrl + " API : " +
                                    "responseCode : " + response.code() +
                                    "   strResponse :  " + strResponse
                    );
                }
            }catch (Exception e){
            }
            if (log) {
                Utilities.logEwithoutLogStore("response code: " + response.code());
                Utilities.logEwithoutLogStore("response: " + strResponse);
            }
        }catch (Exception e){
            e.printStackTrace();
            Utilities.logI(
                    "Response from app for GET " + logUrl + " API : " +
                            e.getLocalizedMessage()
            );
        }


        return strResponse;
    }

    private String actionPost() throws Exception{
        String strResponse = "";

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connection_timeout, TimeUnit.SECONDS)
                .writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        // mediaType must be a multipart type (form data unless set). Otherwise the multipart
        // builder throws before any request is made, and execute returns "".
        builder.setType(mediaType);

        String req_params = "";
        JSONObject req_params_json = new JSONObject();
        // Each parameter goes to the multipart builder, the key=value string and the JSON object;
        // a repeated key overwrites the earlier value in the JSON, and the JSON is what this
        // method sends.
        for (FormDataModel param: lstParams) {
            builder.addFormDataPart(param.key,param.value);
            req_params += "&" + param.key + "=" + param.value;
            req_params_json.put(param.key,param.value);
        }
        req_params = req_params.replaceFirst("&","");

        String fullUrl = api_url;

        Request.Builder request = new Request.Builder();

        for (FormDataModel header: lstHeaders) {
            request.addHeader(header.key,header.value);
        }
        // The body is always this JSON text, whatever mediaType holds; e.g. params a=1 and b=2
        // give {"a":"1","b":"2"} sent as application/json.
        request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), req_params_json.toString()));
        request.url(new URL(fullUrl));

        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            try {
                logUrl= logUrl.replace(ApplicationPreferences.getDeviceID(thisContext),"deviceID");
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {

            if (log) {
                // The "?" and JSON appended here only shape the log line; the request URL stays
                // api_url.
                Utilities.logEwithoutLogStore("request url: " + fullUrl+ "?" + req_params_json.toString());
                Utilities.logEwithoutLogStore("request method: " + method);
            }
            try {
                Utilities.logI("Request url POST : " + logUrl);
            } catch (Exception e) {
            }

            // As in actionGet, a failure here is caught and leaves strResponse as "".
            Response response = client.newCall(request.build()).execute();
            strResponse = response.body().string();
            try{
                if (response.code() == 200) {
                    Utilities.logI(
                            "Response from app for POST " + logUrl + " API : " +
                                    "responseCode : " + response.code()
                    );
                }else{
                    Utilities.logI(
                            "Response from app for POST " + logUrl + " API : " +
                                    "responseCode : " + response.code() +
                                    "   strResponse :  " + strResponse
                    );
                }
            }catch (Exception e){
            }
            if (log) {
                Utilities.logEwithoutLogStore("response code: " + response.code());
                Utilities.logEwithoutLogStore("response: " + strResponse);
            }
        }catch (Exception e){
            e.printStackTrace();
            Utilities.logI(
                    "Response from app for POST " + logUrl + " API : " +
                            e.getLocalizedMessage()
            );
        }



        return strResponse;
    }

    /**
     * Same steps as actionPost, sending the identical JSON body with PUT instead.
     */
    private String actionPut() throws Exception{
        String strResponse = "";

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connection_timeout, TimeUnit.SECONDS)
                .writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(mediaType);

        String req_params = "";
        JSONObject req_params_json = new JSONObject();
        for (FormDataModel param: lstParams) {
            builder.addFormDataPart(param.key,param.value);
            req_params += "&" + param.key + "=" + param.value;
            req_params_json.put(param.key,param.value);
        }
        req_params = req_params.replaceFirst("&","");

        String fullUrl = api_url;

        Request.Builder request = new Request.Builder();

        for (FormDataModel header: lstHeaders) {
            request.addHeader(header.key,header.value);
        }
        request.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), req_params_json.toString()));
        request.url(new URL(fullUrl));


        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            try {
                logUrl= logUrl.replace(ApplicationPreferences.getDeviceID(thisContext),"deviceID");
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }


        try {
            if (log) {
                Utilities.logEwithoutLogStore("request url: " + fullUrl+ "?" + req_params_json.toString());
                Utilities.logEwithoutLogStore("request method: " + method);
            }
            try {
                Utilities.logI("Request url PUT : " + logUrl);
            } catch (Exception e) {
            }

            Response response = client.newCall(request.build()).execute();
            strResponse = response.body().string();
            try{
                if (response.code() == 200) {
                    Utilities.logI(
                            "Response from app for PUT " + logUrl + " API : " +
                                    "responseCode : " + response.code()
                    );
                }else{
                    Utilities.logI(
                            "Response from app for PUT " + logUrl + " API : " +
                                    "responseCode : " + response.code() +
                                    "   strResponse :  " + strResponse
                    );
                }
            }catch (Exception e){
            }
            if (log) {
                Utilities.logEwithoutLogStore("response code: " + response.code());
                Utilities.logEwithoutLogStore("response: " + strResponse);
            }
        }catch (Exception e){
            e.printStackTrace();
            Utilities.logI(
                    "Response from app for PUT " + logUrl + " API : " +
                            e.getLocalizedMessage()
            );
        }

        return strResponse;
    }

    private String actionPutWithErrorCode() throws Exception{
        // Starts as "500-Error" so a call that fails once sending starts, such as a timeout or
        // refused connection, still returns a string in code-body form even though no 500 was
        // received.
        String strResponse = "500-Error";

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connection_timeout, TimeUnit.SECONDS)
                .writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(mediaType);

        String req_params = "";
        for (FormDataModel param: lstParams) {
            builder.addFormDataPart(param.key,param.value);
            req_params += "&" + param.key + "=" + param.value;
        }
        req_params = req_params.replaceFirst("&","");
        // Here the multipart body is what gets sent, typed by mediaType. OkHttp's build() throws
        // IllegalStateException when no part was added, so an empty lstParams ends the method
        // before any request and executeWithErrorCode returns "" instead of "500-Error".
        MultipartBody requestBody = builder.build();

        String fullUrl = api_url;

        Request.Builder request = new Request.Builder();

        for (FormDataModel header: lstHeaders) {
            request.addHeader(header.key,header.value);
        }

        request.put(requestBody);
        request.url(new URL(fullUrl));


        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            try {
                logUrl= logUrl.replace(ApplicationPreferences.getDeviceID(thisContext),"deviceID");
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {
            if (log) {
                // This log line uses the unencoded key=value string, e.g. "a=1&b=2", since no JSON
                // is built in this method.
                Utilities.logEwithoutLogStore("request url: " + fullUrl+ "?" + req_params);
                Utilities.logEwithoutLogStore("request method: " + method);
            }
            try {
                Utilities.logI("Request url PUT : " + logUrl);
            } catch (Exception e) {
            }

            Response response = client.newCall(request.build()).execute();
            // Worked example: status 404 with body {"error":"x"} gives "404-{"error":"x"}"; the
            // code itself has no dash, so the first "-" separates it from a body that may contain
            // dashes.
            strResponse = response.code() +"-"+response.body().string();
            try{
                if (response.code() == 200) {
                    Utilities.logI(
                            "Response from app for putWithErrorCodeAPI " + logUrl + " API : " +
                                    "responseCode : " + response.code()
                    );
                }else{
                    Utilities.logI(
                            "Response from app for putWithErrorCodeAPI " + logUrl + " API : " +
                                    "responseCode : " + response.code() +
                                    "   strResponse :  " + strResponse
                    );
                }
            }catch (Exception e){
            }
            if (log) {
                Utilities.logEwithoutLogStore("response code: " + response.code());
                Utilities.logEwithoutLogStore("response: " + strResponse);
            }
        }catch (Exception e){
            e.printStackTrace();
            Utilities.logI(
                    "Response from app for PUTWITHERRORCODE " + logUrl + " API : " +
                            e.getLocalizedMessage()
            );
        }

        return strResponse;
    }

    /**
     * Sends DELETE with the same JSON body as actionPost; OkHttp accepts a request body on DELETE.
     */
    private String actionDelete() throws Exception
    {
        String strResponse = "";

        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(connection_timeout, TimeUnit.SECONDS)
                .writeTimeout(write_timeout, TimeUnit.SECONDS)
                .readTimeout(read_timeout, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(mediaType);

        String req_params = "";
        JSONObject req_params_json = new JSONObject();
        for (FormDataModel param: lstParams) {
            builder.addFormDataPart(param.key,param.value);
            req_params += "&" + param.key + "=" + param.value;
            req_params_json.put(param.key,param.value);
        }
        req_params = req_params.replaceFirst("&","");

        String fullUrl = api_url;

        Request.Builder request = new Request.Builder();

        for (FormDataModel header: lstHeaders) {
            request.addHeader(header.key,header.value);
        }
        request.delete(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), req_params_json.toString()));
        request.url(new URL(fullUrl));

        String logUrl = "";
        try {
            logUrl = api_url.split("rest/")[1];
            try {
                logUrl= logUrl.replace(ApplicationPreferences.getDeviceID(thisContext),"deviceID");
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }


        try {
            if (log) {
                // Unlike POST and PUT, this log line shows the plain key=value string rather than
                // the JSON that is actually sent.
                Utilities.logEwithoutLogStore("request url: " + fullUrl+ "?" + req_params);
                Utilities.logEwithoutLogStore("request method: " + method);
            }
            try {
                Utilities.logI("Request url DELETE : " + logUrl);
            } catch (Exception e) {
            }

            Response response = client.newCall(request.build()).execute();
            // As in the other actions, the body is returned whatever the status, and a caught
            // failure leaves "".
            strResponse = response.body().string();
            try{
                if (response.code() == 200) {
                    Utilities.logI(
                            "Response from app for DELETE " + logUrl + " API : " +
                                    "responseCode : " + response.code()
                    );
                }else{
                    Utilities.logI(
                            "Response from app for DELETE " + logUrl + " API : " +
                                    "responseCode : " + response.code() +
                                    "   strResponse :  " + strResponse
                    );
                }
            }catch (Exception e){
            }
            if (log) {
                Utilities.logEwithoutLogStore("response code: " + response.code());
                Utilities.logEwithoutLogStore("response: " + strResponse);
            }
        }catch (Exception e){
            e.printStackTrace();
            Utilities.logI(
                    "Response from app for DELETE " + logUrl + " API : " +
                            e.getLocalizedMessage()
            );
        }

        return strResponse;
    }
}

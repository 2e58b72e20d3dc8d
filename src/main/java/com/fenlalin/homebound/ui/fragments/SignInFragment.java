/*
 * Runs the sign-in screen: it checks the typed email and password, posts them to the sign-in API
 * on a worker thread, and routes the result. A successful response either opens a second-factor
 * screen, passing the OTP details in a Bundle, or stores the returned token in signInToken and
 * starts ValidateMacId. ValidateMacId sends that token and checks whether this phone's stored MAC
 * appears among the returned devices; when it does, the delete-prevention flag is cleared and an
 * uninstall event is sent. Input text and the token pass between threads through fragment fields.
 * SigninTask writes signInToken before it queues ValidateMacId, so the token is set before
 * ValidateMacId reads it.
 */
package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.tasks.SendUninstallationEventTask;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.DialogHandler;
import com.fenlalin.homebound.utils.MessageProgress;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInFragment extends Fragment {
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    @BindView(R.id.lblSignIn)
    TextView lblSignIn;
    @BindView(R.id.lblDontHaveAnAccount)
    TextView lblDontHaveAnAccount;
    @BindView(R.id.txtUserName)
    EditText txtUserName;
    @BindView(R.id.txtPassword)
    EditText txtPassword;
    @BindView(R.id.lblSignForgotPassword)
    TextView lblSignForgotPassword;
    @BindView(R.id.lblAppVersion)
    TextView lblAppVersion;

    Resources res;
    View v;
    /**
     * Set in onCreateView; every background task and UI callback below reaches the activity
     * through it, so it must be set before any click can reach actionSignIn.
     */
    Activity thisActivity;
    Fragment thisFragment;

    Unbinder unbinder;
    /**
     * Copied from the text fields in actionSignIn on the UI thread and read later by SigninTask on
     * a worker thread.
     */
    String strUserName = "";
    String strPassword = "";

    /**
     * Stays empty until a non-2FA sign-in response carries a top-level "token" key; ValidateMacId
     * sends it unchanged as the Authorization header.
     */
    String signInToken = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in v, so when the fragment returns from the back stack the
        // same view, with its typed text, is reused instead of being inflated again.
        if (v == null) {
            v = inflater.inflate(R.layout.fragment_signin, container, false);
        }
        thisActivity = getActivity();
        // Binding must come before the listener setup below, because the view fields are null
        // until bind fills them.
        unbinder = ButterKnife.bind(this, v);
        Utilities.logI("SignInFragment screen opened");

        // Each view gets its own OnClick instance, but every instance dispatches through the same
        // switch on the view id.
        frmBackArrow.setOnClickListener(new OnClick());
        lblSignIn.setOnClickListener(new OnClick());
        lblSignForgotPassword.setOnClickListener(new OnClick());
        lblDontHaveAnAccount.setOnClickListener(new OnClick());

        frmBackArrow.setVisibility(View.INVISIBLE);
        lblSignForgotPassword.setVisibility(View.INVISIBLE);


        // The label is built from the app_version string, a space, then the package's versionName;
        // if the package lookup throws, the label keeps the text from the layout.
        try {
            PackageInfo pInfo = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
            String Version = pInfo.versionName;
            lblAppVersion.setText(thisActivity.getResources().getString(R.string.app_version) + " " + Version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Pressing the keyboard's Done action on the password field takes the same path as tapping
        // Sign In; returning false leaves the event unconsumed.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lblSignIn.performClick();
                }
                return false;
            }
        });

        // Storage permission is requested with request code 1000 only when it is not yet granted
        // and only on API 23 and above; on older versions no request is made.
        if (ContextCompat.checkSelfPermission(thisActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1000);
            }
        }
        return v;
    }







    /**
     * Shared click handler: the back arrow and forgot-password views navigate, Sign In starts
     * validation, and a view id with no case does nothing.
     */
    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.frmBackArrow:
                    Utilities.hideSoftKeyboard(thisActivity);
                    // Replaces the content of frmRoot with a new LandingPageFragment and records
                    // it on the back stack, so the system Back button returns to this screen.
                    FragmentTransaction landingTransaction = getFragmentManager().beginTransaction();
                    LandingPageFragment landingPageFragment = new LandingPageFragment();
                    landingTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    landingTransaction.replace(R.id.frmRoot, landingPageFragment, "LandingPageFragment");
                    landingTransaction.addToBackStack("LandingPageFragment");
                    landingTransaction.commit();
                    break;
                case R.id.lblSignIn:
                    Utilities.hideSoftKeyboard(thisActivity);
                    actionSignIn();
                    break;
                case R.id.lblSignForgotPassword:
                    Utilities.hideSoftKeyboard(thisActivity);
                    // Same transaction pattern as the back arrow, opening ForgotPasswordFragment
                    // in frmRoot.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    ForgotPasswordFragment fragment = new ForgotPasswordFragment();
                    transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    transaction.replace(R.id.frmRoot, fragment, "ForgotPasswordFragment");
                    transaction.addToBackStack("ForgotPasswordFragment");
                    transaction.commit();
                    break;
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each showing one alert:
     * connectivity, empty username, username over 64 characters, email format, empty password,
     * then password length outside 6 to 32. For example, a 5-character password passes the first
     * four checks and fails the last, while 6 or 32 characters pass.
     */
    void actionSignIn() {
        if (Utilities.haveInternet(thisActivity) == false) {
            Utilities.showAlert(thisActivity, thisActivity.getString(R.string.no_strong_internet));
        } else {
            strUserName = txtUserName.getText().toString();
            strPassword = txtPassword.getText().toString();
            if (strUserName.equals("")) {
                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_username_email));
            } else if (strUserName.length() > 64) {
                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.username_email_should_be_64_characters_or_less));
            } else if (!Utilities.ValidEmail(strUserName)) {
                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.LoginusernameInvalid));
            } else if (strPassword.equals("")) {
                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_password));
            } else if (strPassword.length() > 32 || strPassword.length() < 6) {
                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.password_should_be_6_to_32_characters));
            } else {
                // The single-thread executor runs the three tasks one after another on one worker
                // thread, so the loading indicator starts before SigninTask and ends only after it
                // returns; shutdown lets the queued tasks finish but accepts no new ones.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        MessageProgress.startLoading(thisActivity, "Validating");
                    }
                });
                executor.submit(new SigninTask());
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        MessageProgress.endLoading(thisActivity);
                    }
                });
                executor.shutdown();
            }
        }
    }
    
    /**
     * Holds values parsed from the sign-in response; two_fa_login_enabled defaults to false, so a
     * response without "data" takes the non-2FA path.
     */
    class SigninTask implements Runnable {
        String strResponse = "";
        String status = "";
        String message = "";
        boolean two_fa_login_enabled = false;
        String otp_secret = "";
        String last4Digit = "";
        String otp_method = "";

        @Override
        public void run() {
            try {

                String baseUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String strLoginPath = thisActivity.getResources().getString(R.string.admin_signin_api);

                ArrayList<FormDataModel> field = new ArrayList<>();
                // Both values are trimmed before they are sent.
                field.add(new FormDataModel("username", strUserName.trim()));
                field.add(new FormDataModel("password", strPassword.trim()));

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

                OkHttpHelper okhttpHepler = new OkHttpHelper(thisActivity);
                okhttpHepler.setConnectionTimeout(15);
                okhttpHepler.setWriteTimeout(15);
                okhttpHepler.setReadTimeout(15);
                okhttpHepler.setApiUrl(baseUrl + strLoginPath);
                okhttpHepler.setHeaders(headers);
                okhttpHepler.setParameters(field);
                okhttpHepler.setMediaType(MultipartBody.FORM);
                okhttpHepler.setMethod("post");
                // execute blocks this worker thread until the response string arrives; any
                // exception from it or from the JSON parsing below lands in the outer catch, which
                // shows the could-not-reach-server alert.
                strResponse = okhttpHepler.execute();

                JSONObject responseObject = new JSONObject(strResponse);
                // Three outcomes: a missing "status" key gives a retry toast, status "ok"
                // continues to the 2FA or token handling, and any other status maps the message to
                // an alert.
                if (responseObject.has("status")) {

                    status = responseObject.getString("status");

                    if (responseObject.has("message")) {
                        message = responseObject.getString("message");
                    }
                    if (status.equals("ok")) {
                        // getBoolean and getString throw if any of the four keys is missing from
                        // "data", which ends in the outer catch.
                        if (responseObject.has("data")) {
                            JSONObject object = responseObject.getJSONObject("data");
                            two_fa_login_enabled = object.getBoolean("two_fa_login_enabled");
                            otp_secret = object.getString("otp_secret");
                            last4Digit = object.getString("last4Digit");
                            otp_method = object.getString("otp_method");
                            Utilities.logI("two_fa_login status present");
                        }else{
                            Utilities.logI("two_fa_login status not present");
                        }

                        Utilities.logI("two_fa_login status : " + two_fa_login_enabled);
                        if (two_fa_login_enabled) {

                            Utilities.logI("Login success and 2FA  enabled navigating to OTP screen");

                            // The username goes in trimmed under "email" and as typed under
                            // "strUserName"; "type" set to "SignIn" tells the next screen where
                            // the flow began.
                            Bundle bundle = new Bundle();
                            bundle.putString("email", strUserName.trim());
                            bundle.putString("otp_secret", otp_secret);
                            bundle.putString("last4Digit", last4Digit);
                            bundle.putString("strUserName", strUserName);
                            bundle.putString("otp_method", otp_method);
                            bundle.putString("type", "SignIn");

                            // Fragment transactions must run on the UI thread. The isAdded check
                            // skips navigation once the fragment is detached, and
                            // commitAllowingStateLoss allows the commit even after the activity
                            // has saved its state.
                            thisActivity.runOnUiThread(() -> {
                            if (!isAdded()) return; // the user has left this screen
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            SignInValidationTypeSelectFragment validationTypeFragment = new SignInValidationTypeSelectFragment();
                            validationTypeFragment.setArguments(bundle);
                            transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                            transaction.replace(R.id.frmRoot, validationTypeFragment, "SignInValidationTypeSelectFragment");
                            transaction.addToBackStack("SignInValidationTypeSelectFragment");
                            transaction.commitAllowingStateLoss();
                            });
                        } else {
                            // The token is read from the top-level response object, not from
                            // "data".
                            if (responseObject.has("token")) {
                                signInToken = responseObject.getString("token");
                            }


                            // ValidateMacId is queued here, after signInToken has been assigned,
                            // so it sees this response's token; its own executor brackets the call
                            // with the loading indicator, as in actionSignIn.
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    executor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageProgress.startLoading(thisActivity, "Validating");
                                        }
                                    });
                                    executor.submit(new ValidateMacId());
                                    executor.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageProgress.endLoading(thisActivity);
                                        }
                                    });
                                    executor.shutdown();
                                }
                            });
                        }
                    } else {
                        Utilities.logI("Login failed error is : " + message);

                        // Server messages map to alerts in this order: exactly "Email invalid"
                        // gives the invalid-username text, any message containing "hour" or
                        // "registered" is shown as sent, exactly "user invalid" gives a
                        // please-register text, and anything else gives the incorrect username or
                        // password text. For example, "user invalid" contains neither "hour" nor
                        // "registered", so it reaches the third case.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception thrown while showing the alert is caught and
                                // ignored, so it cannot escape the UI-thread callback.
                                try {
                                    if (message.equals("Email invalid")) {
                                        Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.LoginusernameInvalid));
                                    } else if (message.contains("hour") || message.contains("registered")) {
                                        Utilities.showAlert(thisActivity, message);
                                    } else if (message.equals("user invalid")) {
                                        Utilities.showAlert(thisActivity, "Your email id is not registered with us, please register");
                                    } else {
                                        Utilities.showAlert(thisActivity, thisActivity.getString(R.string.sign_in_failed_incorrect_username_password));
                                    }
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                } else {
                    // A response without a "status" key shows a retry toast instead of an alert.
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToast(thisActivity, thisActivity.getString(R.string.sign_in_failed_try_again));
                        }
                    });
                }
            } catch (Exception e) {
                Utilities.logI("Login failed timeout : " + e.getLocalizedMessage());
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.showAlert(thisActivity, thisActivity.getString(R.string.sign_in_failed_could_not_reach_server));
                    }
                });
            }
        }
    }




    /**
     * Sends a GET with no body parameters to the base URL plus the approval path with the stored
     * device ID appended directly, and passes signInToken in the Authorization header.
     */
    class ValidateMacId implements Runnable {
        String strResponse = "";
        String status = "";
        String message = "";


        @Override
        public void run() {
            try {

                String baseUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String strApiUrl = thisActivity.getResources().getString(R.string.homebound_approval_response);

                ArrayList<FormDataModel> parameters = new ArrayList<>();

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new FormDataModel("Authorization", signInToken));

                OkHttpHelper okhttpHepler = new OkHttpHelper(thisActivity);
                okhttpHepler.setConnectionTimeout(15);
                okhttpHepler.setWriteTimeout(15);
                okhttpHepler.setReadTimeout(15);
                okhttpHepler.setApiUrl(baseUrl + strApiUrl + ApplicationPreferences.getDeviceID(thisActivity));
                okhttpHepler.setHeaders(headers);
                okhttpHepler.setParameters(parameters);
                okhttpHepler.setMediaType(MultipartBody.FORM);
                okhttpHepler.setMethod("get");
                strResponse = okhttpHepler.execute();
                JSONObject responseObject = new JSONObject(strResponse);
                if (responseObject.has("status")) {
                    status = responseObject.getString("status");
                    if (responseObject.has("message")) {
                        message = responseObject.getString("message");
                    }
                    if (status.equals("ok")) {
                        // On "ok", "data" must be a JSON array, and each entry must have
                        // "client_mac_id" or getString throws into the outer catch. The loop does
                        // not break, so every entry is checked; isFound becomes true if any entry
                        // equals the stored mobile MAC, and an empty array leaves it false.
                        JSONArray jsonData = responseObject.getJSONArray("data");
                        boolean isFound = false;
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject objectResponse = jsonData.getJSONObject(i);
                            String clientMac = objectResponse.getString("client_mac_id");
                            String mobileMac = ApplicationPreferences.getMobileMAC(thisActivity);
                            if (clientMac.equals(mobileMac)) {
                                isFound = true;
                            }
                        }
                        if (!isFound) {
                            // This phone is not among the router's approved devices
                            thisActivity.runOnUiThread(() -> Utilities.showAlert(thisActivity, "Error login"));
                            // Returning here skips the uninstall step; the executor that queued
                            // this task still runs endLoading afterwards.
                            return;
                        }
                        //Uninstallation ready
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationPreferences.setAppDeletePrevention(thisActivity, false);
                                new DialogHandler().Confirm(thisActivity, "", "Now you can uninstall the Homebound app", thisActivity.getResources().getString(R.string.ok), "", aproc(), aproc());

                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.submit(new SendUninstallationEventTask(thisActivity));
                                executor.shutdown();
                            }
                        });
                    } else {
                        // A non-ok status shows the server message as sent; the message is an
                        // empty string if the response had no "message" key.
                        Utilities.logI("ValidateMacId failed error is : " + message);

                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showAlert(thisActivity, message);
                            }
                        });
                    }
                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showToast(thisActivity, thisActivity.getString(R.string.sign_in_failed_try_again));
                        }
                    });
                }
            } catch (Exception e) {
                Utilities.logI("ValidateMacId failed timeout : " + e.getLocalizedMessage());
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.showAlert(thisActivity, thisActivity.getString(R.string.sign_in_failed_could_not_reach_server));
                    }
                });
            }
        }
    }

    /**
     * Each call returns a new Runnable that finishes the host activity; the confirm dialog
     * receives two of them, one for each callback.
     */
    public Runnable aproc() {
        return new Runnable() {
            @Override
            public void run() {
                thisActivity.finish();
            }
        };
    }
}

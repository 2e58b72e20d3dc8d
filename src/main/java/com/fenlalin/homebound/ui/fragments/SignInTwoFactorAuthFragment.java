/*
 * Runs the sign-in two-factor screen: it reads the account email, OTP secret and delivery method
 * from the fragment arguments, and validates the six-digit code the user types. A successful
 * validation stores the returned token and then starts a device check. That check clears the app's
 * delete-prevention flag only when this phone's stored MAC appears in the server's device list.
 * Each network call runs on a single-thread executor, queued between a task that shows a progress
 * message and a task that hides it. The fragment-level fields are shared state: the UI thread
 * writes the code and secret, and the worker tasks read them.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.fenlalin.homebound.R;
import com.fenlalin.homebound.tasks.SendUninstallationEventTask;
import com.fenlalin.homebound.ui.otpview.OtpView;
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

/**
 * Fragment whose views are bound by ButterKnife onto a cached root view; init wires the listeners
 * and pulls its inputs from the arguments Bundle.
 */
public class SignInTwoFactorAuthFragment extends Fragment {
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    @BindView(R.id.lblMobileNumberView)
    TextView lblMobileNumberView;
    @BindView(R.id.lblCodeSentTo)
    TextView lblCodeSentTo;
    @BindView(R.id.lblResendCode)
    TextView lblResendCode;
    @BindView(R.id.lblNext)
    TextView lblNext;
    @BindView(R.id.otp_view)
    OtpView otp_view;
    @BindView(R.id.rlOTPValidation)
    RelativeLayout rlOTPValidation;
    /**
     * Account email. It is sent as user_email when resending and as email when validating; it
     * stays empty if the arguments do not carry it.
     */
    String email = "";
    String strCode = "";
    /**
     * Starts from the arguments, but SendVerificationCodeTask overwrites it with any otp_secret in
     * its response, so a later validation sends the newest secret.
     */
    String otp_secret = "";
    /**
     * Defaults to sms when no otp_method argument is given; any other value selects the email
     * wording of the prompt.
     */
    String otp_method = "sms";
    String last4Digit = "";
    String strUserName = "";
    Unbinder unbinder;
    Fragment thisFragment;
    Activity thisActivity;
    View rootView;
    Resources res;
    /**
     * Token taken from a successful validation response; ValidateMacId sends it as its
     * Authorization header, so it must be set before that task runs.
     */
    String signInToken = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        thisActivity = getActivity();
        thisFragment = this;
        res = thisActivity.getResources();

        // The inflated view is kept in a field and reused when the fragment's view is created
        // again. Listeners and text are still reset each time through init.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mobileotptwofactorauth, container, false);
        }
        unbinder = ButterKnife.bind(this, rootView);

        // The M check gates the colour setup, so status and navigation bar colours are only
        // changed on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // let the window draw the system bar backgrounds so their colors can be set
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }
        init(rootView);
        return rootView;
    }

    /**
     * Resets the screen on every view creation: it re-registers click and key handlers, reloads
     * the arguments, sets the prompt text and clears the code field.
     */
    void init(View v) {
        Utilities.logI("SignInTwoFactorAuthFragment screen opened");
        lblNext.setOnClickListener(new OnClick());
        lblResendCode.setOnClickListener(new OnClick());
        frmBackArrow.setOnClickListener(new OnClick());
        frmBackArrow.setVisibility(View.VISIBLE);
        lblNext.setVisibility(View.GONE);
        // The root view must be focusable and focused to receive hardware key events for the
        // listener below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of BACK is consumed and routed to the back arrow, which
                // pops one back-stack entry; the matching ACTION_UP and all other keys return
                // false and pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        frmBackArrow.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        Utilities.logI("SignInTwoFactorAuthFragment screen opened");
        // The validation panel is made visible only on a first open, which means no arguments or
        // no oldInstance key; otherwise its visibility is left as it was.
        if (getArguments() == null || !getArguments().containsKey("oldInstance")) {
            rlOTPValidation.setVisibility(View.VISIBLE);
        }
        // Each key is read only if present, so a missing key keeps the field's default. Any
        // exception from the Bundle is swallowed and leaves the defaults in place.
        try {
            if (getArguments() != null) {
                if (getArguments().containsKey("email"))
                    email = getArguments().getString("email");
                if (getArguments().containsKey("otp_secret"))
                    otp_secret = getArguments().getString("otp_secret");
                if (getArguments().containsKey("otp_method"))
                    otp_method = getArguments().getString("otp_method");
                if (getArguments().containsKey("last4Digit"))
                    last4Digit = getArguments().getString("last4Digit");
                if (getArguments().containsKey("strUserName"))
                    strUserName = getArguments().getString("strUserName");
            }
        } catch (Exception ignored) {
        }

        // The comparison is exact and case-sensitive, so for example "SMS" shows the email-address
        // prompt.
        if (otp_method.equals("sms")) {
            lblMobileNumberView.setText("Enter the code sent to your mobile number");
        } else {
            lblMobileNumberView.setText("Enter the code sent to your email address");
        }
        lblCodeSentTo.setText("");
        otp_view.setText("");
        // Removing before adding keeps a single registration of the same watcher when init runs
        // again on the reused view. Clearing the text first also means no automatic validation
        // fires here.
        otp_view.removeTextChangedListener(txtOTPTextWatcher);
        otp_view.addTextChangedListener(txtOTPTextWatcher);


    }

    /**
     * Asks the server to send a new code. The internet check returns early with an alert and no
     * executor is created.
     */
    void actionSendCode(final String msg) {
        if (!Utilities.haveInternet(thisActivity)) {
            Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
            return;
        }
        // A single-thread executor runs its tasks in submission order. The loading message is
        // posted to the UI thread first, the network call runs next on the worker, and the hide is
        // posted only after the call returns, so it lands after any alert the task posted.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            public void run() {
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageProgress.startLoading(thisActivity, msg);
                        Utilities.hideSoftKeyboard(thisActivity);
                    }
                });
            }
        });
        executor.submit(new SendVerificationCodeTask());
        executor.submit(new Runnable() {
            public void run() {
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageProgress.endLoading(thisActivity);
                    }
                });
            }
        });
        // shutdown stops new submissions but lets the three queued tasks finish.
        executor.shutdown();
    }

    /**
     * Validates the code currently in the OTP view. It is reached from the Next button and from
     * the text watcher, and it uses the same start, task and end ordering as actionSendCode.
     */
    void actionValidateCode() {
        strCode = otp_view.getText().toString().trim();
        // Here only codes shorter than 3 characters are rejected. The Next button requires 6
        // before calling in, and the watcher calls in only at exactly 6.
        if (strCode.length() < 3) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.enter_verification_code));
        } else {
            if (!Utilities.haveInternet(thisActivity)) {
                Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
                return;
            }

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new Runnable() {
                public void run() {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            MessageProgress.startLoading(thisActivity, thisActivity.getResources().getString(R.string.verifying_code));
                            Utilities.hideSoftKeyboard(thisActivity);
                        }
                    });
                }
            });
            executor.submit(new ValidateVerificationCodeTask());
            executor.submit(new Runnable() {
                public void run() {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            MessageProgress.endLoading(thisActivity);

                        }
                    });
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Click handler shared by the back arrow, resend and Next views, dispatched on the clicked
     * view's id.
     */
    class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frmBackArrow:
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                // Pops two back-stack entries instead of one.
                case R.id.lblCancel:
                    thisActivity.getFragmentManager().popBackStack();
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                case R.id.lblNext:
                    strCode = otp_view.getText().toString().trim();
                    // For example "12345" (length 5) shows the enter-code alert, while "123456"
                    // hides the keyboard and starts validation.
                    if (strCode.length() < 6) {
                        Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.enter_verification_code));
                    } else {
                        Utilities.hideSoftKeyboard(thisActivity);
                        actionValidateCode();
                    }
                    break;

                case R.id.lblResendCode:
                    Utilities.hideSoftKeyboard(thisActivity);
                    actionSendCode(thisActivity.getResources().getString(R.string.resending_code));
                    break;

            }

        }

    }

    /**
     * Starts validation automatically as soon as the trimmed code reaches 6 characters, so the
     * user does not need to press Next.
     */
    protected TextWatcher txtOTPTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is read from the view rather than from the Editable argument, and it is
            // trimmed. Leading or trailing spaces therefore don't count toward the 6.
            int codeLength = otp_view.getText().toString().trim().length();

            // Exactly 6 is required: clearing the field (0) or a longer string does not trigger
            // validation.
            if (codeLength == 6) {
                Utilities.hideSoftKeyboard(thisActivity);
                actionValidateCode();
            }
        }
    };

    /**
     * Worker task that requests a new code. It posts user_email, otp_secret and otp_method as form
     * fields and reports the outcome through alerts on the UI thread.
     */
    class SendVerificationCodeTask implements Runnable {

        String strResponse = "";
        String status = "";
        String message = "";
        String token = "";
        String device_id = "";
        String mobile_device_token = "";

        public void run() {
            Utilities.logI("SignInTwoFactorAuthFragment screen : sending mobile OTP enable-request API call");
            try {
                String url = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                parameters.add(new FormDataModel("user_email", email));
                parameters.add(new FormDataModel("otp_secret", otp_secret));
                parameters.add(new FormDataModel("otp_method", otp_method));

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                // The Authorization header carries the token stored in ApplicationPreferences, not
                // signInToken.
                headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));

                OkHttpHelper httpHelper = new OkHttpHelper(thisActivity);
                httpHelper.setConnectionTimeout(15);
                httpHelper.setWriteTimeout(15);
                httpHelper.setReadTimeout(15);
                httpHelper.setApiUrl(url + "user-two-fa-login-request/send-login-otp");
                httpHelper.setHeaders(headers);
                httpHelper.setParameters(parameters);
                httpHelper.setMediaType(MultipartBody.FORM);
                httpHelper.setMethod("post");
                strResponse = httpHelper.execute();
                // A body that is not JSON throws here and ends in the catch block, which shows the
                // timed-out alert.
                JSONObject jsonObject = new JSONObject(strResponse);
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                    if (jsonObject.has("message"))
                        message = jsonObject.getString("message");

                    // The secret is replaced whenever the response carries one, even when the
                    // status is not ok.
                    if (jsonObject.has("otp_secret"))
                        otp_secret = jsonObject.getString("otp_secret");

                    if (status.equals("ok")) {
                        Utilities.logI("SignInTwoFactorAuthFragment screen : send OTP verification success and the message is : New code sent to your phone");
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Clearing the field runs the text watcher with length 0, so
                                    // no validation starts. Any exception from the view is ignored
                                    // so the alert still shows.
                                    otp_view.setText("");
                                } catch (Exception ignored) {
                                }
                                Utilities.showAlert(thisActivity, message);
                            }
                        });
                    } else {
                        Utilities.logI("SignInTwoFactorAuthFragment screen : send OTP verification failed message is : " + message);
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Every failure path of both code tasks resets the stored 2FA
                                // counters before showing its alert.
                                store2FADateFailed();
                                Utilities.showAlert(thisActivity, message);
                            }
                        });
                    }

                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            store2FADateFailed();
                            Utilities.showAlert(thisActivity, "Sending verification failed. Please try again");
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception, including network errors and JSON parsing errors, is reported to
                // the user with the same timed-out message.
                Utilities.logI("SignInTwoFactorAuthFragment screen : send OTP verification failed timeout  : " + e.getLocalizedMessage());
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        store2FADateFailed();
                        Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                    }
                });
            }
        }
    }


    /**
     * Worker task that checks the typed code. On an ok status it starts the device check; on other
     * outcomes it resets the 2FA counters and shows an alert.
     */
    class ValidateVerificationCodeTask implements Runnable {

        String strResponse = "";
        String status = "";
        String message = "";
        String token = "";
        String device_id = "";
        String version = "";
        String mobile_device_token = "";
        String promo_code = "";
        String email_confirmed = "";
        String name = "";

        public void run() {
            Utilities.logI("SignInTwoFactorAuthFragment screen validating OTP verification API Call");
            try {
                String url = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                parameters.add(new FormDataModel("email", email));
                parameters.add(new FormDataModel("otp_secret", otp_secret));
                // strCode is written on the UI thread in actionValidateCode before this task is
                // submitted, so the value sent is the code at the moment of submission.
                parameters.add(new FormDataModel("otp_code", strCode));

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));

                OkHttpHelper httpHelper = new OkHttpHelper(thisActivity);
                httpHelper.setConnectionTimeout(15);
                httpHelper.setWriteTimeout(15);
                httpHelper.setReadTimeout(15);
                httpHelper.setApiUrl(url + "user-two-fa-login-request/validate-via-homebound");
                httpHelper.setHeaders(headers);
                httpHelper.setParameters(parameters);
                httpHelper.setMediaType(MultipartBody.FORM);
                httpHelper.setMethod("post");
                strResponse = httpHelper.execute();
                JSONObject jsonObject = new JSONObject(strResponse);
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                    if (jsonObject.has("message"))
                        message = jsonObject.getString("message");
                    Utilities.logI("SignInTwoFactorAuthFragment screen validating OTP verification API Call status : " + status);
                    Utilities.logI("SignInTwoFactorAuthFragment screen validating OTP verification API Call message : " + message);
                    if (status.equals("ok")) {
                        // The token is saved to preferences, so later requests that read
                        // ApplicationPreferences.getToken use it.
                        if (jsonObject.has("token")) {
                            token = jsonObject.getString("token");
                            ApplicationPreferences.setToken(thisActivity, token);
                        }
                        // Also kept in signInToken for ValidateMacId. Without a token in the
                        // response, signInToken keeps its previous value.
                        if (jsonObject.has("token"))
                            signInToken = jsonObject.getString("token");
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // A second single-thread executor chains the device check between
                                // its own show and hide progress tasks.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.submit(new Runnable() {
                                    public void run() {
                                        MessageProgress.startLoading(thisActivity, "Validating");
                                    }
                                });
                                executor.submit(new ValidateMacId());
                                executor.submit(new Runnable() {
                                    public void run() {
                                        MessageProgress.endLoading(thisActivity);
                                    }
                                });
                                executor.shutdown();
                            }
                        });
                    } else {
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                store2FADateFailed();
                                Utilities.showAlert(thisActivity, message);
                            }
                        });
                    }
                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            store2FADateFailed();
                            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.sendverification_failed_try_again));
                        }
                    });
                }
            } catch (Exception e) {
                Utilities.logI("SignInTwoFactorAuthFragment screen validating OTP verification API Call timeout : " + e.getLocalizedMessage());
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        store2FADateFailed();
                        Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                    }
                });
            }
        }
    }

    /**
     * Worker task that confirms this phone is one of the approved devices. It fetches the device
     * list and compares each entry's client_mac_id with the MAC stored in preferences.
     */
    class ValidateMacId implements Runnable {
        String strResponse = "";
        String status = "";
        String message = "";

        @Override
        public void run() {
            try {
                // The request URL is the server base, then the approval-response path resource,
                // then this device's stored id appended directly.
                String url = thisActivity.getResources().getString(R.string.API_SERVER_URL) + thisActivity.getResources().getString(R.string.homebound_approval_response) + ApplicationPreferences.getDeviceID(thisActivity);
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                // This uses the token from the validation response rather than the previously
                // stored one.
                headers.add(new FormDataModel("Authorization", signInToken));

                OkHttpHelper httpHelper = new OkHttpHelper(thisActivity);
                httpHelper.setConnectionTimeout(15);
                httpHelper.setWriteTimeout(15);
                httpHelper.setReadTimeout(15);
                httpHelper.setApiUrl(url);
                httpHelper.setHeaders(headers);
                httpHelper.setParameters(parameters);
                httpHelper.setMediaType(MultipartBody.FORM);
                httpHelper.setMethod("get");
                strResponse = httpHelper.execute();
                JSONObject jsonObject = new JSONObject(strResponse);
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                    if (jsonObject.has("message"))
                        message = jsonObject.getString("message");
                    if (status.equals("ok")) {
                        // A missing data array throws, and the catch block then shows the
                        // could-not-reach-server alert.
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        boolean isFound = false;
                        // The loop scans every entry without stopping early; one exact,
                        // case-sensitive match is enough. For example, with entries A, B and
                        // stored MAC B, isFound ends true.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject device = jsonArray.getJSONObject(i);
                            String mac = device.getString("client_mac_id");
                            if (mac.equals(ApplicationPreferences.getMobileMAC(thisActivity))) {
                                isFound = true;
                            }
                        }
                        if (isFound) {

                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Clearing delete prevention is what lets the app be removed.
                                    // It happens only on a MAC match, before the dialog is shown.
                                    ApplicationPreferences.setAppDeletePrevention(thisActivity, false);
                                    Utilities.logI("Now you can uninstall the Homebound app");
                                    new DialogHandler().Confirm(thisActivity, "", "Now you can uninstall the Homebound app", thisActivity.getResources().getString(R.string.ok), "", aproc(), aproc());

                                    //send Uninstallation event here
                                    ExecutorService executor = Executors.newSingleThreadExecutor();
                                    // The uninstallation event is sent on its own executor, so it
                                    // does not wait for the dialog to close.
                                    executor.submit(new SendUninstallationEventTask(thisActivity));
                                    executor.shutdown();

                                }
                            });

                        } else {
                            // User do not have access for this MAC ID
                            thisActivity.runOnUiThread(new Runnable() {
                                public void run() {

                                    Utilities.showAlert(thisActivity, "Error login");
                                }
                            });

                        }
                    } else {

                        // A non-ok status shows the server's message; a response without a status
                        // shows a toast instead.
                        Utilities.logI("ValidateMacId failed error is : " + message);
                        thisActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                Utilities.showAlert(thisActivity, message);
                            }
                        });
                    }
                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Utilities.showToast(thisActivity, thisActivity.getString(R.string.sign_in_failed_try_again));
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception here, including parsing errors or a missing client_mac_id, falls
                // back to the could-not-reach-server alert.
                Utilities.logI("ValidateMacId failed timeout : " + e.getLocalizedMessage());
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Utilities.showAlert(thisActivity, thisActivity.getString(R.string.sign_in_failed_could_not_reach_server));
                    }
                });
            }
        }
    }

    /**
     * Resets the stored 2FA timestamp to an empty string and the attempt count to 1 in the private
     * MyPrefs file. commit writes synchronously, and any error is ignored.
     */
    void store2FADateFailed() {
        try {
            SharedPreferences sp = thisActivity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("2FADateTime", "");
            editor.putInt("2FANoofTimes", 1);
            editor.commit();
        } catch (Exception ignored) {
        }
    }
    /**
     * Returns a fresh Runnable that finishes the host activity. The confirmation dialog is given
     * it as both of its callbacks.
     */
    public Runnable aproc() {
        return new Runnable() {
            public void run() {
                thisActivity.finish();

            }
        };
    }
}

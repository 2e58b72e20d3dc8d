/*
 * Runs a two-step sign-up screen. The user fills in name, email, password and confirmation, taps
 * next to see a read-only summary, then submits. actionValidateFields copies the inputs into the
 * fragment's string fields, which SignupTask later reads on a worker thread to build the form
 * request. A single-thread executor runs three jobs in order (show progress, send the request,
 * hide progress), and every UI change from the worker is posted back with runOnUiThread. On an
 * "ok" status the returned values go into ApplicationPreferences and EmailValidationFragment
 * replaces this screen; any other outcome shows an alert.
 */
package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.MessageProgress;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class SignUpFragment extends Fragment {

    Activity thisActivity;
    Fragment thisFragment;
    Resources res;
    View rootView;
    Unbinder unbinder;

    /**
     * actionValidateFields fills these on the UI thread and SignupTask reads them on the executor
     * thread, so the request sends whatever the last validation stored.
     */
    String strName = "";
    String strUserName = "";
    String strPassword = "";
    String strConfirmPassword = "";

    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;

    @BindView(R.id.lblEdit)
    TextView lblEdit;

    @BindView(R.id.lblNext)
    TextView lblNext;

    @BindView(R.id.lblAlreadyHaveAccount)
    TextView lblAlreadyHaveAccount;

    @BindView(R.id.lblTemrsPrivacy)
    TextView lblTemrsPrivacy;

    @BindView(R.id.txtName)
    EditText txtName;

    @BindView(R.id.txtUserName)
    EditText txtUserName;

    @BindView(R.id.txtPassword)
    EditText txtPassword;

    @BindView(R.id.txtConfirmPassword)
    EditText txtConfirmPassword;

    @BindView(R.id.lblName)
    TextView lblName;

    @BindView(R.id.lblUserName)
    TextView lblUserName;

    @BindView(R.id.llSignUpOptionsConfirm)
    LinearLayout llSignUpOptionsConfirm;

    @BindView(R.id.llSignUpOptions)
    LinearLayout llSignUpOptions;

    @BindView(R.id.lblSignUp)
    TextView lblSignUp;

    @BindView(R.id.lblSignUpNew)
    TextView lblSignUpNew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        thisActivity = getActivity();
        thisFragment = this;
        res = thisActivity.getResources();
        // The inflated view is kept and reused when this same instance creates its view again, but
        // ButterKnife binds on every call so the fields point at that view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        }
        unbinder = ButterKnife.bind(this, rootView);
        // The root view needs focus so that it, and the key listener below, receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one back press gives one click rather than one
                // for down and one for up. Returning true stops the default back handling, and
                // going through frmBackArrow keeps both paths on the same pop-back-stack code.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    frmBackArrow.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Each view gets its own stateless OnClick, so what happens depends only on the clicked
        // view's id.
        frmBackArrow.setOnClickListener(new OnClick());
        lblSignUp.setOnClickListener(new OnClick());
        lblTemrsPrivacy.setOnClickListener(new OnClick());
        lblSignUpNew.setOnClickListener(new OnClick());
        lblNext.setOnClickListener(new OnClick());
        lblEdit.setOnClickListener(new OnClick());

        // The screen starts on the input panel; the confirmation panel appears only after lblNext
        // passes validation.
        llSignUpOptions.setVisibility(View.VISIBLE);
        llSignUpOptionsConfirm.setVisibility(View.GONE);

        txtConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing done on the last field acts like tapping lblNext; returning false
                // leaves the event marked as not handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    lblNext.performClick();
                }
                return false;
            }
        });

        // Write-storage permission is requested only when it is not already granted and only on
        // API 23 or higher, where runtime requests exist; 1000 is the request code the result
        // callback will carry.
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }

        return rootView;
    }

    /**
     * Dispatches clicks by view id for all six listeners set in onCreateView.
     */
    class OnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lblTemrsPrivacy:
                    // Opens the privacy_url string resource with whatever app handles an
                    // ACTION_VIEW link.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(thisActivity.getResources().getString(R.string.privacy_url)));
                    startActivity(browserIntent);
                    break;
                case R.id.lblEdit:
                    llSignUpOptions.setVisibility(View.VISIBLE);
                    llSignUpOptionsConfirm.setVisibility(View.GONE);
                    break;
                // Both sign-up labels share this path. The connection check runs before
                // validation, so with no internet the user sees only the connection alert.
                case R.id.lblSignUp:
                case R.id.lblSignUpNew:
                    Utilities.hideSoftKeyboard(thisActivity);
                    if (!Utilities.haveInternet(thisActivity)) {
                        Utilities.showAlert(thisActivity, thisActivity.getString(R.string.no_strong_internet));
                        break;
                    }
                    // Validation runs again here so the string fields SignupTask reads match the
                    // current input.
                    if (actionValidateFields()) {
                        // A single-thread executor runs jobs one at a time in submit order.
                        // startLoading is therefore posted before the request begins, and
                        // endLoading is posted only after SignupTask returns, behind any alert or
                        // navigation SignupTask itself posted.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageProgress.startLoading(thisActivity, thisActivity.getResources().getString(R.string.signing_up));
                                    }
                                });
                            }
                        });
                        executor.submit(new SignupTask());
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageProgress.endLoading(thisActivity);
                                    }
                                });

                            }
                        });
                        // shutdown refuses new jobs but lets the three queued ones finish, after
                        // which the worker thread ends.
                        executor.shutdown();
                    }
                    break;
                case R.id.frmBackArrow:
                    Utilities.hideSoftKeyboard(thisActivity);
                    // Reverts the last back-stack transaction of the activity's fragment manager.
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                case R.id.lblNext:
                    Utilities.hideSoftKeyboard(thisActivity);
                    if (actionValidateFields()) {
                        // Copies the trimmed name and email into the summary labels, for example
                        // "Name :Ann", then swaps to the confirmation panel; lblEdit swaps back.
                        lblName.setText("Name :" + txtName.getText().toString().trim());
                        lblUserName.setText("Email :" + txtUserName.getText().toString().trim());
                        llSignUpOptions.setVisibility(View.GONE);
                        llSignUpOptionsConfirm.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Checks the fields in a fixed order, shows an alert for the first failing rule only, and
     * returns true only when all pass. Name must be 2 to 32 characters after trim and password 6
     * to 32, so "Al" passes, "A" gets namelengthInvalid and "12345" gets the password length
     * alert. Email must be non-empty, at most 64 characters and pass Utilities.ValidEmail, and the
     * confirmation must equal the password exactly after trim.
     */
    boolean actionValidateFields() {
        strName = txtName.getText().toString().trim();
        strUserName = txtUserName.getText().toString();
        strPassword = txtPassword.getText().toString().trim();
        strConfirmPassword = txtConfirmPassword.getText().toString().trim();

        if (strName.equals("")) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_name));

        } else if (strName.length() > 32 || strName.length() < 2) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.namelengthInvalid));

        } else if (strUserName.equals("")) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_username_email));

        } else if (strUserName.length() > 64) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.username_email_should_be_64_characters_or_less));

        } else if (!Utilities.ValidEmail(strUserName)) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_valid_email_id));

        } else if (strPassword.equals("")) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_password));

        } else if (strPassword.length() > 32 || strPassword.length() < 6) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.password_should_be_6_to_32_characters));

        } else if (strConfirmPassword.equals("")) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_confirm_password));

        } else if (!strConfirmPassword.equals(strPassword)) {
            Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.please_enter_valid_password_and_confirm_password));

        } else {
            return true;
        }
        return false;
    }

    /**
     * Posts the sign-up form and handles the reply on the executor thread, so every view change
     * goes through runOnUiThread. Reply values are kept in fields so the posted runnables can read
     * them, as the message alert does.
     */
    class SignupTask implements Runnable {
        String strResponse = "";
        String status = "";
        String message = "";
        String token = "";
        String device_id = "";
        String version = "";
        String mobile_device_token = "";
        String name = "";
        String promo_code = "";

        @Override
        public void run() {
            try {
                String strBaseUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String strApiUrl = thisActivity.getResources().getString(R.string.users_signup_api);

                // The form fields sent to the server; name, email and password are trimmed again
                // here.
                ArrayList<FormDataModel> parameterArray = new ArrayList<>();
                parameterArray.add(new FormDataModel("name", strName.trim()));
                parameterArray.add(new FormDataModel("email", strUserName.trim()));
                parameterArray.add(new FormDataModel("password", strPassword.trim()));
                parameterArray.add(new FormDataModel("mobile_device_type", "android"));

                Utilities.logI("SignUpFragment FCM token length : " + ApplicationPreferences.getFCMDeviceToken(thisActivity).length());
                // An empty stored FCM token is replaced by FirebaseInstanceId's current token and
                // saved before sending; in both branches the stored value is what goes into
                // mobile_device_token.
                if (ApplicationPreferences.getFCMDeviceToken(thisActivity).length() == 0) {
                    ApplicationPreferences.setFCMDeviceToken(thisActivity, FirebaseInstanceId.getInstance().getToken());
                    parameterArray.add(new FormDataModel("mobile_device_token", ApplicationPreferences.getFCMDeviceToken(thisActivity)));
                } else {
                    parameterArray.add(new FormDataModel("mobile_device_token", ApplicationPreferences.getFCMDeviceToken(thisActivity)));
                }
                Utilities.logI("SignUpFragment FCM token length : " + ApplicationPreferences.getFCMDeviceToken(thisActivity).length());

                // app_version stays empty if the package lookup fails.
                String strAppVersion = "";
                try {
                    strAppVersion = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                parameterArray.add(new FormDataModel("app_version", strAppVersion));

                ArrayList<FormDataModel> pairs = new ArrayList<>();
                pairs.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

                OkHttpHelper okHttpHelper = new OkHttpHelper(thisActivity);
                // The connection, write and read timeouts are each set to 15 before the URL,
                // headers and form body; execute runs the call on this worker thread and its text
                // is parsed below.
                okHttpHelper.setConnectionTimeout(15);
                okHttpHelper.setWriteTimeout(15);
                okHttpHelper.setReadTimeout(15);
                okHttpHelper.setApiUrl(strBaseUrl + strApiUrl);
                okHttpHelper.setHeaders(pairs);
                okHttpHelper.setParameters(parameterArray);
                okHttpHelper.setMediaType(MultipartBody.FORM);
                okHttpHelper.setMethod("post");
                strResponse = okHttpHelper.execute();

                // A body that is not a JSON object throws here and lands in the catch, which shows
                // the could-not-reach-server alert.
                JSONObject jsonResponse = new JSONObject(strResponse);
                if (jsonResponse.has("status")) {
                    status = jsonResponse.getString("status");
                    // Only the exact status "ok" counts as success. Each optional key is read only
                    // when present, and token, device_id and version are saved to preferences.
                    if (status.equals("ok")) {

                        if (jsonResponse.has("token")) {
                            token = jsonResponse.getString("token");
                            ApplicationPreferences.setToken(thisActivity, token);
                        }

                        if (jsonResponse.has("device_id")) {
                            device_id = jsonResponse.getString("device_id");
                            ApplicationPreferences.setDeviceID(thisActivity, device_id);
                        }

                        if (jsonResponse.has("version")) {
                            version = jsonResponse.getString("version");
                            ApplicationPreferences.setSoftwareVersion(thisActivity, version);
                        }

                        if (jsonResponse.has("mobile_device_token")) {
                            mobile_device_token = jsonResponse.getString("mobile_device_token");
                        }

                        if (jsonResponse.has("promo_code")) {
                            promo_code = jsonResponse.getString("promo_code");
                        }

                        // The trimmed display name is saved on every success.
                        ApplicationPreferences.setUserName(thisActivity, strName.trim());

                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.logI("SignUp success deviceId is empty Navigating to Email Verification screen");
                                txtName.setText("");
                                txtUserName.setText("");
                                txtPassword.setText("");
                                txtConfirmPassword.setText("");
                                llSignUpOptions.setVisibility(View.VISIBLE);
                                llSignUpOptionsConfirm.setVisibility(View.GONE);
                                Bundle args = new Bundle();
                                args.putString("email", strUserName.trim());
                                args.putString("type", "SignUp");
                                // The fields are cleared and the panel reset first, and this check
                                // guards only the navigation, since getFragmentManager returns
                                // null once the fragment is detached.
                                if (!isAdded()) return; // the user has left this screen
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                EmailValidationFragment emailValidationFragment = new EmailValidationFragment();
                                emailValidationFragment.setArguments(args);
                                fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                                fragmentTransaction.replace(R.id.frmRoot, emailValidationFragment, "EmailValidationFragment");
                                fragmentTransaction.addToBackStack("EmailValidationFragment");
                                // commitAllowingStateLoss lets the transaction go through even if
                                // the activity saved its state while the request ran, where commit
                                // would throw.
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        });
                    } else if (jsonResponse.has("message")) {
                        message = jsonResponse.getString("message");
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.showAlert(thisActivity, message);

                            }
                        });
                    } else {
                        thisActivity.runOnUiThread(() -> Utilities.showAlert(thisActivity, res.getString(R.string.sign_up_failed_try_again)));
                    }
                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showAlert(thisActivity, res.getString(R.string.sign_up_failed_try_again));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.showAlert(thisActivity, res.getString(R.string.sign_up_failed_could_not_reach_server));
                    }
                });
            }
        }
    }
}

/*
 * Lets the user choose whether a sign-in verification code goes to email or to SMS, then requests
 * that code from the server. The fragment receives the account details as arguments, shows masked
 * forms of the mobile number and email, and keeps the choice in two radio buttons. Pressing submit
 * copies the choice into otp_method and calls actionSendCode. That method runs a loading
 * indicator, the SendVerificationCodeTask request and the indicator's removal, in order, on one
 * background thread. On success the task opens SignInTwoFactorAuthFragment with the same details
 * and the server's otp_secret, while the back key and the back arrow both pop the fragment back
 * stack.
 */
package com.fenlalin.homebound.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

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

public class SignInValidationTypeSelectFragment extends Fragment {
  /**
   * Inflated once and then kept, so later onCreateView calls reuse the same view tree instead of
   * inflating a new one.
   */
  View rootView;
  Activity thisActivity;
  Resources res;
  @BindView(R.id.frmBackArrow)
  FrameLayout frmBackArrow;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.lblSubmit)
  TextView lblSubmit;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.radioGroup)
  RadioGroup radioGroup;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.radioButton1)
  RadioButton radioButton1;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.radioButton2)
  RadioButton radioButton2;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.lblEmail)
  TextView lblEmail;
  @SuppressLint("NonConstantResourceId")
  @BindView(R.id.lblMobileNumber)
  TextView lblMobileNumber;
  Unbinder unbinder;
  Fragment thisFragment;
  /**
   * These default to empty strings, and otp_method defaults to sms. init replaces each with its
   * matching argument when present, and the request task and the next fragment read them from
   * here.
   */
  String email = "";
  String strCode = "";
  String otp_secret = "";
  String otp_method = "sms";
  String last4Digit = "";
  String strUserName = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    thisActivity = getActivity();
    thisFragment = this;
    res = thisActivity.getResources();
    // Only the first call inflates. On later calls the kept view is bound and initialised again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_signin_validate_type, container, false);
    }

    unbinder = ButterKnife.bind(this, rootView);
    // The status bar and navigation bar colours are changed only on API 23 and above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Window window = thisActivity.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
      window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
    }
    init(rootView);

    return rootView;
  }

  void init(View rootView) {
    Utilities.logI("SignInValidationTypeSelectFragment screen opened");
    lblSubmit.setOnClickListener(new OnClick());
    frmBackArrow.setOnClickListener(new OnClick());
    lblEmail.setOnClickListener(new OnClick());
    lblMobileNumber.setOnClickListener(new OnClick());
    frmBackArrow.setVisibility(View.VISIBLE);

    // The root view must hold focus to receive key events, so that the hardware back key can be
    // routed to the back arrow's click handler below.
    rootView.setFocusableInTouchMode(true);
    rootView.requestFocus();
    rootView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          // Only the key-down half of a back press is consumed. The up event and all other keys
          // return false.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
            frmBackArrow.performClick();
            return true;
          }
        }
        return false;
      }
    });
    Utilities.logI("SignInValidationTypeSelectFragment screen opened");
    // Any failure while reading the arguments is ignored. Fields already read keep their values
    // and the rest keep their defaults.
    try {
      if (getArguments() != null) {
        if (getArguments().containsKey("email")) {
          email = getArguments().getString("email");
        }
        if (getArguments().containsKey("otp_secret")) {
          otp_secret = getArguments().getString("otp_secret");
        }
        if (getArguments().containsKey("otp_method")) {
          otp_method = getArguments().getString("otp_method");
        }
        if (getArguments().containsKey("last4Digit")) {
          last4Digit = getArguments().getString("last4Digit");
        }
        if (getArguments().containsKey("strUserName")) {
          strUserName = getArguments().getString("strUserName");
        }
      }
    } catch (Exception ignore) {
    }

    // Shows six asterisks followed by the last four digits, e.g. last4Digit 1234 gives ******1234.
    // With no argument only the asterisks appear.
    lblMobileNumber.setText("******" + last4Digit);
    String firstLetters = "";
    // A user name shorter than two characters makes substring throw, which leaves firstLetters
    // empty.
    try {
      firstLetters = strUserName.substring(0, 2);
    } catch (Exception ignored) {
    }
    try {
      lblEmail.setText(firstLetters + "********@" + strUserName.split("@")[1]);
    } catch (Exception ignored) {
    }

    // radioButton1 is the email option and radioButton2 the SMS option. Any method other than
    // email selects SMS.
    if (otp_method.equals("email")) {
      radioButton1.setChecked(true);
    } else {
      radioButton2.setChecked(true);
    }

  }

  /**
   * With no connection this only shows an alert. Otherwise a new single-thread executor runs three
   * tasks strictly in order: post the loading dialog to the UI thread, perform the blocking
   * request, then post the dialog's removal. The removal is therefore queued only after the
   * request's own result posts.
   */
  void actionSendCode(String msg) {
    if (!Utilities.haveInternet(thisActivity)) {
      Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
      return;
    }
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.submit(new Runnable() {
      @Override
      public void run() {
        thisActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            MessageProgress.startLoading(thisActivity, msg);
            Utilities.hideSoftKeyboard(thisActivity);
          }
        });

      }
    });
    executor.submit(new SendVerificationCodeTask());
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
    // Lets the three queued tasks finish but accepts no more, so the thread ends after the last
    // one.
    executor.shutdown();
  }

  class SendVerificationCodeTask implements Runnable {
    /**
     * Filled from the server's JSON reply. message is shown to the user whether or not the request
     * succeeds.
     */
    String strResponse = "";
    String status = "", message = "";

    @Override
    public void run() {
      Utilities.logI("SignInValidationTypeSelectFragment screen : sending mobile OTP enable-request API call");
      try {
        String serverUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL);
        ArrayList<FormDataModel> postParameters = new ArrayList<>();
        // Posts the email, the current otp_secret and the chosen otp_method as form fields, with
        // the stored token in the Authorization header. Each timeout is set to 15.
        postParameters.add(new FormDataModel("user_email", email));
        postParameters.add(new FormDataModel("otp_secret", otp_secret));
        postParameters.add(new FormDataModel("otp_method", otp_method));
        ArrayList<FormDataModel> headerParameters = new ArrayList<>();
        headerParameters.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
        headerParameters.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
        OkHttpHelper okHttpHelper = new OkHttpHelper(thisActivity);
        okHttpHelper.setConnectionTimeout(15);
        okHttpHelper.setWriteTimeout(15);
        okHttpHelper.setReadTimeout(15);
        okHttpHelper.setApiUrl(serverUrl + "user-two-fa-login-request/send-login-otp");
        okHttpHelper.setHeaders(headerParameters);
        okHttpHelper.setParameters(postParameters);
        okHttpHelper.setMediaType(MultipartBody.FORM);
        okHttpHelper.setMethod("post");
        // Blocks this background thread until the reply arrives. A reply that is not a JSON object
        // throws and is handled by the catch below.
        strResponse = okHttpHelper.execute();
        JSONObject jsonResponse = new JSONObject(strResponse);
        if (jsonResponse.has("status")) {
          status = jsonResponse.getString("status");
          if (jsonResponse.has("message")) {
            message = jsonResponse.getString("message");
          }
          // A returned otp_secret replaces the stored one, so the next fragment and any later
          // submit use the newest value.
          if (jsonResponse.has("otp_secret")) {
            otp_secret = jsonResponse.getString("otp_secret");
          }
          // Only status ok moves on. Any other status shows the server's message and stays on this
          // screen.
          if (status.equals("ok")) {
            Utilities.logI("SignInValidationTypeSelectFragment screen : send OTP verification success and the message is : New code sent to your phone");
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Utilities.showAlert(thisActivity, message);
                // Passes on every value this fragment received, with otp_secret possibly updated
                // by the reply, plus the type SignIn.
                Bundle params = new Bundle();
                params.putString("email", email);
                params.putString("otp_secret", otp_secret);
                params.putString("last4Digit", last4Digit);
                params.putString("strUserName", strUserName);
                params.putString("otp_method", otp_method);
                params.putString("type", "SignIn");
                if (!isAdded()) return; // the user has left this screen
                // Replaces this fragment in frmRoot and adds the change to the back stack, so back
                // returns here. State loss is allowed because this can run after the activity has
                // saved its state.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                Fragment twoFactorAuthFragment = new SignInTwoFactorAuthFragment();
                twoFactorAuthFragment.setArguments(params);
                fragmentTransaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                fragmentTransaction.replace(R.id.frmRoot, twoFactorAuthFragment, "SignInTwoFactorAuthFragment");
                fragmentTransaction.addToBackStack("SignInTwoFactorAuthFragment");
                fragmentTransaction.commitAllowingStateLoss();
              }
            });
          } else {
            Utilities.logI("SignInValidationTypeSelectFragment screen : send OTP verification failed message is : " + message);
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Utilities.showAlert(thisActivity, message);
              }
            });
          }
        } else {
          // A reply without a status field gets a generic failure message.
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.sendverification_failed_try_again));
            }
          });
        }
      } catch (final Exception exception) {
        // Any exception, including a network failure or an unparseable reply, is reported to the
        // user as a timed-out request.
        Utilities.logI("SignInValidationTypeSelectFragment screen : send OTP verification failed timeout  : " + exception.getLocalizedMessage());
        exception.printStackTrace();
        thisActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
          }
        });
      }
    }
  }

  class OnClick implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.frmBackArrow:
          // Pops the latest entry from the activity's fragment back stack.
          thisActivity.getFragmentManager().popBackStack();
          break;
        case R.id.lblSubmit:
          // The radio choice is read only at submit time, so tapping a label or a radio button
          // just changes the selection.
          if (radioButton2.isChecked()) {
            otp_method = "sms";
          } else {
            otp_method = "email";
          }
          actionSendCode(thisActivity.getResources().getString(R.string.sending_code));
          break;
        case R.id.lblEmail:
          // Tapping the masked email or the masked number text selects that option's radio button.
          radioButton1.setChecked(true);
          break;
        case R.id.lblMobileNumber:
          radioButton2.setChecked(true);
          break;
      }
    }
  }

}

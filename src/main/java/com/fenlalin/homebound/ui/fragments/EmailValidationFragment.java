package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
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

// email address verification using a code sent by email //

public class EmailValidationFragment extends Fragment
{
  Activity thisActivity;                        // reference to this screen instance
  Fragment thisFragment;                        // reference to current Fragment class
  View rootView;                                // reference to rootView
  Resources res;                                // reference to display resources
  Unbinder unbinder;                            // reference to Unbinder

  // get reference to views using butterknife
  @BindView(R.id.frmBackArrow) FrameLayout frmBackArrow;
  @BindView(R.id.lblResendCode) TextView lblResendCode;
  @BindView(R.id.lblNext) TextView lblNext;
  @BindView(R.id.code_first) EditText code_first;
  @BindView(R.id.code_second) EditText code_second;
  @BindView(R.id.code_third) EditText code_third;
  @BindView(R.id.lblEmailInfo) TextView lblEmailInfo;
  @BindView(R.id.lblOTPNotReceived) TextView lblOTPNotReceived;

  //bundle arguments
  String strUserName_ = "";
  String strCodes_ = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    thisActivity = getActivity();
    thisFragment = this;
    res = thisActivity.getResources();

    // The layout is inflated only on the first call, and later calls reuse the same view. bind
    // still runs every time, so the fields and unbinder point into that view.
    if(rootView == null)
      rootView = inflater.inflate(R.layout.fragment_email_validation,container,false); // get reference to xml screen design of this class
    unbinder = ButterKnife.bind(this,rootView);

    //change systembarr color
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Status and navigation bar colours are set only on API 23 and up. They are set on the host
      // activity's window, not just this screen.
      Window window = thisActivity.getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
      window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
    }
    init(rootView);
    return rootView;
  }

  void init(View view)
  {
    lblNext.setOnClickListener(new OnClick());                  // validate verification code using API call
    lblResendCode.setOnClickListener(new OnClick());            // resend new verification code
    frmBackArrow.setOnClickListener(new OnClick());             // go to previous fragment
    lblOTPNotReceived.setOnClickListener(new OnClick());

    // handle backbutton press with keyboard focus
    view.setFocusableInTouchMode(true);
    // The root view must be focusable and hold focus, or it will not receive key events.
    view.requestFocus();
    view.setOnKeyListener(new View.OnKeyListener() {
      public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is acted on, so one back press pops once rather than on both down and
        // up. Routing through frmBackArrow gives the back key the same keyboard hide and pop.
        if( (event.getAction() == KeyEvent.ACTION_DOWN) &&
            (keyCode == KeyEvent.KEYCODE_BACK) )
        {
          frmBackArrow.performClick();
          return true;
        }
        return false;
      }
    });
    Utilities.logI("Email Verification screen opened");

    // on verificaton screen done button pressed
    code_third.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event){
        // Only the Done key submits. Returning false leaves the default Done handling in place.
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
          lblNext.performClick();
        }
        return false;
      }
    });

    // set focus for editText
    code_first.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // Focus moves on once the box holds one character after trimming. A typed space alone does
        // not advance.
        if (code_first.getText().toString().trim().length() == 1) {
          //Focus the next edit text box
          code_second.requestFocus();
        }
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    // set focus for editText based on editText length
    code_second.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // When this box is emptied, focus returns to the first box only if that box is filled.
        if (code_second.getText().toString().trim().length() == 1) {
          //Focus the next edit text box
          code_third.requestFocus();
        } else if (code_second.getText().toString().trim().length() == 0) {
          //Focus the previous edit text box
          if (code_first.getText().toString().trim().length() == 1)
            code_first.requestFocus();
        }
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    // set focus for editText based on editText length
    code_third.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        // The keyboard hides only when all three boxes hold one character each. When this box is
        // emptied, focus goes to the nearest filled earlier box.
        if (code_third.getText().toString().trim().length() == 1 &&
            code_second.getText().toString().trim().length() == 1 &&
            code_first.getText().toString().trim().length() == 1) {
          Utilities.hideSoftKeyboard(thisActivity);
        } else if (code_third.getText().toString().trim().length() == 0) {
          //Focus a previous edit text box
          if (code_second.getText().toString().trim().length() == 1)
            code_second.requestFocus();
          else if (code_first.getText().toString().trim().length() == 1)
            code_first.requestFocus();
        }
      }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    //get username from bundle argument passed from previous fragment and check if email verification code should be sent
    try
    {
      // Only the "email" argument sets strUserName_. Without it the name stays "", so
      // actionSendCode sends nothing and validation posts an empty email.
      if (getArguments() != null) //bundle is not equal to null
      {
        if (getArguments().containsKey("email")) // look for email key
        {
          strUserName_ = getArguments().getString("email");

          //show email to screen
          try
          {
            // If Html.fromHtml throws, the same text is shown as plain text, with newlines in
            // place of the breaks.
            lblEmailInfo.setText(Html.fromHtml("<p>You will receive an email with a code. This is to confirm your email address <font color=\"#009aea\">("+strUserName_+")</font>" +
                                               ". Please enter that code below.<br/><br/> Some email clients categorize unknown emails as junk or promotion email. If you don't see this email in your inbox, please check junk/promotion folders</p>"));
          }
          catch (Exception e)
          {
            lblEmailInfo.setText("You will receive an email with a code. This is to confirm your email address ("+strUserName_+")" +
                                 ". Please enter that code below.\n\n Some email clients categorize unknown emails as junk or promotion email. If you don't see this email in your inbox, please check junk/promotion folders");
          }
        }

        //Check if bundle has data and check if argument "type" exists and if this email verification request is for GetCode verification using sign in page
        if (getArguments().containsKey("type") && getArguments().getString("type").equals("SignIn"))
        {
          //send email verification request automatically from this page
          actionSendCode(thisActivity.getResources().getString(R.string.sending_code));
        }
      }
    }
    catch (Exception e)
    {

    }
  }

  // send new verification code to email address
  void actionSendCode(String msg)
  {
    // check internet connection validity
    if(!Utilities.haveInternet(thisActivity)) // check internet connection availability
    {
      Utilities.showAlert(thisActivity,res.getString(R.string.no_strong_internet));
      return;
    }
    // An empty user name sends nothing and shows no message.
    if(!strUserName_.equals("")) // check username in not empty
    {
      // A single-thread executor runs tasks in submission order. The dialog is posted to the UI
      // thread before the API call starts, and the hide is posted only after the call has
      // returned.
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      // display progress dialog
      executorService.submit(new Runnable() {
        @Override
        public void run() {
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MessageProgress.startLoading(thisActivity,msg); // progress dialog display
              Utilities.hideSoftKeyboard(thisActivity);
            }
          });
        }
      });

      // run API task on seperate thread
      executorService.submit(new SendVerificationCodeTask()); // API call

      // hide progressdialog
      executorService.submit(new Runnable() {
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
      // shutdown lets the three queued tasks finish but accepts no more. Each call builds its own
      // executor, so two quick taps run two independent requests.
      executorService.shutdown();
    }
  }

  // validate verification code with API call
  void actionValidateCode()
  {
    strCodes_ = "";
    // The code is the three trimmed boxes joined, e.g. "4", "7", "2" gives "472". Fewer than three
    // characters in total is rejected, and more is not checked here.
    strCodes_ = code_first.getText().toString().trim()+code_second.getText().toString().trim()+code_third.getText().toString().trim();
    if(strCodes_.length()<3) // get string code length
    {
      Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.enter_verification_code));
    }
    else
    {
      // check internet connection availability
      if(!Utilities.haveInternet(thisActivity)) // check internet connectivity
      {
        Utilities.showAlert(thisActivity,res.getString(R.string.no_strong_internet));
        return;
      }
      // Same ordering as actionSendCode: show the dialog, call the API, then hide the dialog, all
      // on one worker thread.
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      executorService.submit(new Runnable() {
        @Override
        public void run() {
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MessageProgress.startLoading(thisActivity,thisActivity.getResources().getString(R.string.verifying_code)); // display progress dialog
              Utilities.hideSoftKeyboard(thisActivity);
            }
          });
        }
      });

      // API call for email verification code validation
      executorService.submit(new ValidateVerificationCodeTask());
      executorService.submit(new Runnable() {
        @Override
        public void run() {
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MessageProgress.endLoading(thisActivity); // hide progress dialog
            }
          });
        }
      });
      executorService.shutdown();
    }
  }

  // API call task to validate user entered verification code
  class ValidateVerificationCodeTask implements Runnable
  {
    /**
     * These are instance fields so the UI runnables posted from run() can read message after it is
     * assigned.
     */
    String strResponse = "",status ="",message = "";
    @Override
    public void run()
    {
      Utilities.logI("Email Verification screen validating email verification API Call");
      try
      {
        String serviceUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL); // get server url
        String apiPath = thisActivity.getResources().getString(R.string.email_verification); // get api path

        // make post parameters for OkHttpHelper
        ArrayList<FormDataModel> formDataModelsList = new ArrayList<>();
        formDataModelsList.add(new FormDataModel("email",strUserName_.trim()));
        formDataModelsList.add(new FormDataModel("email_verification_code",strCodes_));
        //make header data for OkHttpHelper
        ArrayList<FormDataModel> headerDataModel = new ArrayList<>();
        headerDataModel.add(new FormDataModel("Content-Type","application/x-www-form-urlencoded"));
        headerDataModel.add(new FormDataModel("Authorization",ApplicationPreferences.getToken(thisActivity))); // add token
        //configure OkHttpHelper
        OkHttpHelper okHttpHelper = new OkHttpHelper(thisActivity);
        // Both API tasks use the same value, 15, for the connect, write and read limits.
        okHttpHelper.setConnectionTimeout(15);
        okHttpHelper.setWriteTimeout(15);
        okHttpHelper.setReadTimeout(15);
        okHttpHelper.setApiUrl(serviceUrl + apiPath);
        okHttpHelper.setHeaders(headerDataModel);
        okHttpHelper.setParameters(formDataModelsList);
        okHttpHelper.setMediaType(MultipartBody.FORM);
        okHttpHelper.setMethod("post"); // make post request

        strResponse = okHttpHelper.execute(); // execute okhttp helper call and get server data
        // Any exception ends in the catch below and shows the timed-out alert, including a
        // response that is not JSON.
        JSONObject jsonObject = new JSONObject(strResponse);
        if(jsonObject.has("status"))
        {
          status = jsonObject.getString("status");
          if(jsonObject.has("message"))
            message = jsonObject.getString("message");
          Utilities.logI("Email Verification screen validating email verification API Call status : "+status);
          Utilities.logI("Email Verification screen validating email verification API Call message : "+message);
          // Only the exact status "ok" counts as success. Any other status shows the server
          // message, which stays "" if none was sent.
          if(status.equals("ok"))
          {
            // on success go to next fragment for qr code setup
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (!isAdded()) return; // the user has left this screen
                Bundle bundle = new Bundle();
                FragmentManager fragmentManager = getFragmentManager(); // fragment manager
                FragmentTransaction ft = fragmentManager.beginTransaction(); // fragment manager transaction class instance
                Fragment fragment = new QrCodeSetupFragment(); // generate next fragment
                fragment.setArguments(bundle); // make bundle arguments ready
                // add animation for the fragment transition
                ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                // This replace is not added to the back stack.
                ft.replace(R.id.frmRoot, fragment,"QrCodeSetupFragment"); // load the fragment tagged with its name
                ft.commitAllowingStateLoss(); // ready to load the fragment, also while in the background
              }
            });
          }
          else
          {
            // failure message from api is not equal to ok status
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Utilities.showAlert(thisActivity,message);
              }
            });
          }
        }
        else
        {
          // error from server
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.sendverification_failed_try_again));
            }
          });
        }
      }
      catch (Exception e)
      {
        // Every exception is reported to the user as a request timeout, whatever its cause.
        Utilities.logI("Email Verification screen validating email verification API Call timeout : "+e.getLocalizedMessage());
        e.printStackTrace();
        // error timeout
        thisActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Utilities.showAlert(thisActivity,res.getString(R.string.requestTimedOut));
          }
        });
      }
    }
  }

  // API call task to send or resend verification code to email
  class SendVerificationCodeTask implements Runnable
  {
    String strResponse = "",status ="",message = "",token="",device_id = "",mobile_device_token="";
    @Override
    public void run()
    {
      Utilities.logI("Email Verification screen : sending email verification API call");
      try
      {
        String serviceUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL); // get server url
        String apiPath = thisActivity.getResources().getString(R.string.resend_email_verification); // get api

        // make post parameters for OkHttpHelper
        ArrayList<FormDataModel> formDataModelsList = new ArrayList<>();
        formDataModelsList.add(new FormDataModel("email",strUserName_.trim()));
        //make header data for OkHttpHelper
        ArrayList<FormDataModel> headerDataModel = new ArrayList<>();
        headerDataModel.add(new FormDataModel("Content-Type","application/x-www-form-urlencoded"));
        headerDataModel.add(new FormDataModel("Authorization",ApplicationPreferences.getToken(thisActivity))); //  add token
        //configure OkHttpHelper
        OkHttpHelper okHttpHelper = new OkHttpHelper(thisActivity);
        okHttpHelper.setConnectionTimeout(15);
        okHttpHelper.setWriteTimeout(15);
        okHttpHelper.setReadTimeout(15);
        okHttpHelper.setApiUrl(serviceUrl + apiPath);
        okHttpHelper.setHeaders(headerDataModel);
        okHttpHelper.setParameters(formDataModelsList);
        okHttpHelper.setMediaType(MultipartBody.FORM);
        // Resending uses PUT with only the email. Validation uses POST with the email and the
        // code.
        okHttpHelper.setMethod("put"); // make put request

        strResponse = okHttpHelper.execute();  // execute okhttp helper call and get server data
        JSONObject jsonObject = new JSONObject(strResponse);
        if(jsonObject.has("status"))
        {
          status = jsonObject.getString("status");
          if(jsonObject.has("message"))
            message = jsonObject.getString("message");
          if(status.equals("ok"))
          {
            // new verification code sent
            Utilities.logI("Email Verification screen : send email verification success and the message is : New code sent to your mail");
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // On success all three boxes are cleared, so an old code is not submitted after a
                // new one was sent.
                code_first.setText("");
                code_second.setText("");
                code_third.setText("");

                Utilities.showAlert(thisActivity,message);
              }
            });
          }
          else
          {
            // sending failed, show server message
            Utilities.logI("Email Verification screen : send email verification failed message is : "+message);
            thisActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Utilities.showAlert(thisActivity,message);
              }
            });
          }
        }
        else
        {
          thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.sendverification_failed_try_again));
            }
          });
        }
      }
      catch (Exception e)
      {
        Utilities.logI("Email Verification screen : send email verification failed timeout  : "+e.getLocalizedMessage());
        e.printStackTrace();
        // timeout exception dialog
        thisActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Utilities.showAlert(thisActivity,res.getString(R.string.requestTimedOut));
          }
        });
      }
    }
  }

  // using only one onclick listner with various cases for listeners
  class OnClick implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      // Dispatch depends only on the clicked view's id. A view with no matching case does nothing.
      switch (v.getId())
      {
        case R.id.frmBackArrow:
          Utilities.hideSoftKeyboard(thisActivity);
          thisActivity.getFragmentManager().popBackStack(); // remove current fragment from back stack
          break;
        case R.id.lblResendCode:
          Utilities.hideSoftKeyboard(thisActivity);
          actionSendCode(thisActivity.getResources().getString(R.string.resending_code)); // resend verification code
          break;
        case R.id.lblNext:
          actionValidateCode();                                                             // validate verification code with API call
          break;
      }
    }
  }
}

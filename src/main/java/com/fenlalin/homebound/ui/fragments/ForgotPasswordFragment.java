/*
 * Lets a user request a password reset by entering an email address and posting it to the server.
 * The submit label, the keyboard's Done action and the hardware back key all lead into the OnClick
 * class, which either pops the back stack or calls actionForgotPassword. That method checks
 * connectivity and the input on the UI thread and stores the trimmed text in strUserName. It then
 * queues three jobs on a single-thread executor: show a progress dialog, run ForgotPasswordTask's
 * blocking POST, and hide the progress dialog. ForgotPasswordTask reads strUserName on the worker
 * thread and posts every dialog or alert back to the UI thread.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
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
import com.fenlalin.homebound.utils.DialogHandler;
import com.fenlalin.homebound.utils.MessageProgress;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class ForgotPasswordFragment extends Fragment
{
    
    /**
     * Kept across calls to onCreateView, so the layout is inflated only the first time and the
     * same view tree is bound and returned on later calls.
     */
    View v;
    Activity thisActivity;
    Fragment thisFragment;
    Unbinder unbinder;
    
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    
    @BindView(R.id.txtUserName)
    EditText txtUserName;

    @BindView(R.id.lblSubmit)
    TextView lblSubmit;

    /**
     * Written on the UI thread by actionForgotPassword just before the task is submitted, and read
     * by ForgotPasswordTask on the executor's thread; submitting to an ExecutorService makes that
     * earlier write visible to the task.
     */
    String strUserName;

    Resources res;

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        thisActivity = getActivity();
        thisFragment = this;
        res = thisActivity.getResources();
        
        if(v == null)
        {
            v = inflater.inflate(R.layout.fragment_forgotpassword , container , false);

        }
        // Runs on every call, even when v is reused, so the @BindView fields are assigned again
        // from v each time.
        unbinder = ButterKnife.bind(this , v);
        // Colours the status bar white and the navigation bar with black_trans1 only on API 23 and
        // later; older devices keep the theme's bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }
        init(v);
        
        return v;
    }
    
    
    void init(View vw )
    {
        
        lblSubmit.setOnClickListener(new OnClick());
        frmBackArrow.setOnClickListener(new OnClick());

        // The root view must be focusable and focused to receive hardware key events through the
        // key listener set below.
        vw.setFocusableInTouchMode(true);
        vw.requestFocus();
        vw.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v , int keyCode , KeyEvent event)
            {
                // Only key-down is handled, so one back press gives one click instead of one on
                // press and one on release; returning true marks the event as handled.
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                        {
                            
                            // Reuses the back arrow's click handling, so the hardware back key and
                            // the on-screen arrow both pop the fragment back stack.
                            frmBackArrow.performClick();
                            
                            return true;
                        }
                        
                    }
                }
                
                return false;
            }
        });



        txtUserName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView , int actionId , KeyEvent keyEvent)
            {
                // Done acts like tapping submit; returning false leaves the action unconsumed, so
                // the editor's default Done handling, such as hiding the keyboard, still runs.
                if(actionId== EditorInfo.IME_ACTION_DONE)
                {
                    lblSubmit.performClick();
                    
                }
                return false;
            }
        });
        
        

        // Rejects any inserted text that contains whitespace: returning an empty string drops the
        // whole insertion, while returning null accepts it unchanged. For example, typing a space
        // inserts nothing, and pasting "a b" also inserts nothing rather than "ab".
        InputFilter filter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source , int start , int end , Spanned dest , int dstart , int dend)
            {
                for(int i = start;i < end;i++)
                {
                    if(Character.isWhitespace(source.charAt(i)))
                    {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces the field's existing filter array, so only this filter applies.
        txtUserName.setFilters(new InputFilter[]{filter});
    }





    /**
     * Validates the entered email and, if it passes, starts the reset request in the background. A
     * failure shows one alert and stops: no connection returns at once, and the three input checks
     * are exclusive, so only the first failing one is reported.
     */
    void actionForgotPassword()
    {
        boolean isvalid=true;
       
        if(!Utilities.haveInternet(thisActivity))
        {
            Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
            return;
        }



        strUserName = txtUserName.getText().toString().trim();

       
       
        // Example: an empty field shows the enter-username alert; a 70-character address shows the
        // 64-character alert and is never checked as an email.
        if(strUserName.equals(""))
        {
            Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.please_enter_username_email));
            isvalid = false;
        }
        else if(strUserName.length() > 64)
        {
            Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.username_email_should_be_64_characters_or_less));
            isvalid = false;
        }
        
        else if(!Utilities.ValidEmail(strUserName))
        {
            Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.LoginusernameInvalid));
            isvalid = false;
        }
        


        if(isvalid)
        {

            // A new single-thread executor per submission runs its three jobs strictly in order on
            // one background thread, so the progress dialog is posted before the network call
            // starts and is hidden only after the call returns.
            ExecutorService executor= Executors.newSingleThreadExecutor();
            // This job only posts to the UI thread and returns at once, because the progress
            // dialog and keyboard calls must run on the main thread.
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    thisActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MessageProgress.startLoading(thisActivity, thisActivity.getResources().getString(R.string.resetting_password));
                            Utilities.hideSoftKeyboard(thisActivity);

                        }
                    });
                }
            });

            executor.submit(new ForgotPasswordTask());
            // Runs after ForgotPasswordTask has finished, so endLoading is queued on the main
            // thread behind any dialog or alert the task already posted.
            executor.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    thisActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            MessageProgress.endLoading(thisActivity);
                        }
                    });
                }
            });

            // shutdown accepts no further jobs but lets the three queued ones run to completion,
            // after which the executor's thread ends.
            executor.shutdown();
            
        }
    }
    
    
    /**
     * Picks the action from the clicked view's id; each listener registration creates its own
     * instance, and all instances behave the same.
     */
    class OnClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.frmBackArrow:
                {
                    
                    // Pops the top transaction from the activity's fragment back stack, returning
                    // to the screen that added this fragment.
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                    
                }
                case R.id.lblSubmit:
                {

                    ForgotPasswordFragment.this.actionForgotPassword();
                    break;
                }
                
            }
        }
    }



    /**
     * Sends the reset request and shows the outcome. It runs on the executor's thread and blocks
     * in okHttpHelper.execute, so every UI step below is posted with runOnUiThread.
     */
    class ForgotPasswordTask implements Runnable
    {

        /**
         * Kept as a field so the rejection handler posted to the UI thread can read the parsed
         * response after run has moved on.
         */
        JSONObject jsonObj;
        String strResponse  = "";
        String status       = "";
        /**
         * Stays empty when the response has no message key, so an alert built from it shows blank
         * text.
         */
        String message      = "";
        String token        = "";
        String device_id    = "";
        String mobile_device_token = "";

        @Override
        public void run()
        {
            try
            {
                // The request URL is the API_SERVER_URL resource followed by
                // users_forget_password_api; the same timeout value of 15 is set for connecting,
                // writing and reading.
                String baseURL_API_URL = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String strApiMethod   = thisActivity.getResources().getString(R.string.users_forget_password_api);

                ArrayList<FormDataModel> data = new ArrayList<>();
                // The only form parameter is email, taken from strUserName as set by
                // actionForgotPassword.
                data.add(new FormDataModel("email", strUserName.trim()));

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

                OkHttpHelper okHttpHelper = new OkHttpHelper(thisActivity);
                okHttpHelper.setConnectionTimeout(15);
                okHttpHelper.setWriteTimeout(15);
                okHttpHelper.setReadTimeout(15);
                okHttpHelper.setApiUrl(baseURL_API_URL + strApiMethod);
                okHttpHelper.setHeaders(headers);
                okHttpHelper.setParameters(data);
                okHttpHelper.setMediaType(MultipartBody.FORM);
                okHttpHelper.setMethod("post");
                strResponse = okHttpHelper.execute();

                // The JSONObject constructor throws on a body that is not a JSON object, which
                // lands in the outer catch and shows the timed-out alert.
                jsonObj = new JSONObject(strResponse);
                
                
                
                    // Three outcomes: status "ok" shows the success dialog, any other status shows
                    // an error, and a response without a status shows the generic failure alert.
                    if (jsonObj.has("status")) {
                        status = jsonObj.getString("status");
                        if(jsonObj.has("message"))
                        {
                            message = jsonObj.getString("message");
                        }

                        if (status.equals("ok")) {
                            // Reset request accepted
                            thisActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Passes an OK label and an empty second label, with aproc,
                                    // which pops this screen, and the no-op bproc as the dialog's
                                    // callbacks.
                                    new DialogHandler().Confirm(thisActivity, "", thisActivity.getResources().getString(R.string.passwordResetSentToEmail),
                                            thisActivity.getResources().getString(R.string.ok),
                                            "",aproc(),bproc());
                                }
                            });
                            
                            
                        } else {
                            // Reset request rejected
                            thisActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Any exception in this block, such as parseInt on a
                                    // non-numeric custom_error_code, ends the handler without
                                    // showing anything.
                                    try
                                    {


                                        // The code is read with getString and then parsed, so it
                                        // may arrive as a JSON number or as a numeric string.
                                        // Codes 100 and 105 get a dialog whose callback opens the
                                        // store link; any other code gets a plain alert with the
                                        // server message.
                                        if(jsonObj.has("custom_error_code"))
                                        {
                                            int errorcode = Integer.parseInt(jsonObj.getString("custom_error_code"));
                                            switch(errorcode)
                                            {
                                                case 100:
                                                case 105:
                                                {
                                                    new DialogHandler().Confirm(thisActivity, "", message,
                                                            thisActivity.getResources().getString(R.string.ok),
                                                            "", aprocToPlayStore(), bproc());

                                                    break;
                                                }
                                                default:
                                                {
                                                    Utilities.showAlert(thisActivity, message);
                                                    break;
                                                }
                                            }
                                        }
                                        else
                                        {

                                            // Without an error code, the exact server message
                                            // "Email invalid" is replaced by the app's localized
                                            // invalid-username text; any other message is shown as
                                            // sent.
                                            if(message.equals("Email invalid"))
                                            {
                                                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.LoginusernameInvalid));
                                            }
                                            else
                                            {
                                                Utilities.showAlert(thisActivity, message);

                                            }
                                        }


                                    }
                                    catch(Exception ex)
                                    {


                                    }
                                }
                            });
                        }
                    } else {
                        // Invalid API response
                        thisActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Utilities.showAlert(thisActivity, thisActivity.getResources().getString(R.string.forgotpassword_failed_try_again));
                            }
                        });
                    }



            }
            catch (Exception ex)
            {
                // Any failure while building, sending or parsing the request ends here and shows
                // the requestTimedOut text.
                ex.printStackTrace();
                thisActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                        
                    }
                });


                
            }
        }
    }



    /**
     * Builds the callback for the error-code dialog. It opens the play_store_link resource with an
     * ACTION_VIEW intent and ignores any exception, for example when no app can handle the link.
     */
    public Runnable aprocToPlayStore()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                
                try
                {
                    String link = thisActivity.getResources().getString(R.string.play_store_link);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(link));
                    startActivity(intent);
                    
                    
                    
                    
                }catch(Exception ex){



                }
                
            }
        };
    }

    
    /**
     * Posts popBackStack to the UI thread, so the pop runs on the main thread whichever thread
     * invokes this runnable.
     */
    public Runnable aproc()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                
                
                thisActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        
                        thisActivity.getFragmentManager().popBackStack();
                    }
                });

                
            }
        };
    }
    
    
    
    /**
     * No-op callback paired with the dialog's empty second label.
     */
    public Runnable bproc()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                
                
            }
        };
    }
}

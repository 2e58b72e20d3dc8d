/*
 * Drives a client-setup screen that checks a scanned activation code, confirms the router,
 * registers this phone and asks an admin to approve it. A valid code starts a chain of background
 * tasks that run in order: QrCodePlanFetchTask, then GetAdminTask against the router, then
 * CheckDeviceManaged, then GetAuthToken, which finally calls showMessage. Each task is submitted
 * to a newly created single-thread executor, reads and writes the fragment's shared fields such as
 * admin_mac and the qrcode_ values, and posts its view changes back with runOnUiThread. The OK
 * button's text and the tag on lblPlanDetails decide what the next tap does, moving from sending
 * the request to checking its approval and, once approved, to continueToAppDeletionPrevention.
 * Most failures end in showAlert, which switches the screen to an error layout with retry, cancel
 * and support actions.
 */
package com.fenlalin.homebound.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.tasks.GetHomeboundEssentialStatus;
import com.fenlalin.homebound.tasks.GetWifiSettingsTask;
import com.fenlalin.homebound.ui.activities.ParentActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.DialogHandler;
import com.fenlalin.homebound.utils.MessageProgress;
import com.fenlalin.homebound.utils.Utilities;
import com.fenlalin.homebound.utils.apihelp.FormDataModel;
import com.fenlalin.homebound.utils.apihelp.OkHttpHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.logic.TrustedCertificateManager;

/**
 * Validates the scanned activation code and requests the admin's approval for this client.
 */

public class AccountActivatedFragment extends Fragment {

    /**
     * Its click pops one back-stack entry; the hardware back key and the aproc dialog action both
     * reach it through performClick.
     */
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    @BindView(R.id.frmHelp)
    FrameLayout frmHelp;
    @BindView(R.id.lblSecondaryHeader)
    TextView lblSecondaryHeader;
    @BindView(R.id.lblCancel)
    TextView lblCancel;
    /**
     * Multi-purpose button whose visible text picks the action in OnClick: "OK", "Send the
     * request" or continueLabel. Its tag starts as ""; a tag of "true" lets a Continue tap skip
     * the approval status call.
     */
    @BindView(R.id.lblOk)
    TextView lblOk;
    /**
     * Re-sends the approval request; the request tasks disable it while a call is in flight and
     * enable it again when the reply or the failure arrives.
     */
    @BindView(R.id.lblSendRequest)
    TextView lblSendRequest;
    /**
     * Shows the plan message or an error. Its tag ("", "cancel" or "clientrequest") tells the OK
     * handler whether to close the screen or send the approval request.
     */
    @BindView(R.id.lblPlanDetails)
    TextView lblPlanDetails;
    @BindView(R.id.lblTryAgain)
    TextView lblTryAgain;
    @BindView(R.id.lblSendRequestInfo)
    TextView lblSendRequestInfo;
    @BindView(R.id.lblContactCustomerSupport)
    TextView lblContactCustomerSupport;
    /**
     * Only one of these two is visible at a time: the plan fetch and showAlert show the
     * plan-details scroll view, and a sent request shows the account-status panel.
     */
    @BindView(R.id.sc_account_details)
    ScrollView sc_account_details;
    @BindView(R.id.llAccountStatusDetails)
    LinearLayout llAccountStatusDetails;
    /**
     * Status text once a request has been sent; the title of an incoming push broadcast also
     * overwrites it.
     */
    @BindView(R.id.lblAccountStatus)
    TextView lblAccountStatus;
    @BindView(R.id.ll_HeaderDetails)
    LinearLayout ll_HeaderDetails;

    /**
     * Inflated once and then kept, so a return from the back stack reuses the same view tree and
     * its state instead of inflating a new one.
     */
    View v;
    /**
     * Captured in onCreateView and used by every background task to post to the UI thread and to
     * read resources and preferences.
     */
    Activity thisActivity;
    Resources res;
    Unbinder unbinder;

    /**
     * Raw scanned text from the "qrcode" argument, expected as the router MAC, a semicolon, then a
     * password. It is also appended to the plan URL and saved as the user ID when setup completes.
     */
    String qrCode = "";
    /**
     * Router MAC in lower-case colon form, built from the first 12 characters of the code. For
     * example "A1B2C3D4E5F6" becomes "a1:b2:c3:d4:e5:f6". It is appended to the request and status
     * URLs.
     */
    String deviceId = "";
    int disconnected = 0, packCount = 1;

    /**
     * OnClick compares lblOk's text with this string, so changing it changes which branch a tap
     * takes.
     */
    String continueLabel = "Continue";
    /**
     * GetAdminTask or GetAuthToken fills admin_mac, and a non-empty value is what allows
     * navigation in continueToAppDeletionPrevention. status_admin_mac is "" while a lookup is
     * pending or has succeeded, and "error" after one has failed.
     */
    String admin_mac = "", status_admin_mac = "";
    /**
     * Number of retries already used in the current round of admin MAC lookups, from 0 to 2.
     */
    int getAdminMACFail = 0;

    /**
     * Copied from a successful plan fetch and read later by showMessage. showMessage only runs
     * after GetAuthToken succeeds, so these fields hold the plan result across the router and
     * login steps.
     */
    String qrcode_status = "", qrcode_message = "", qrcode_str_device_id = "";

    /**
     * Registered in init only for a well-formed code, and unregistered in onDestroyView.
     */
    PushNotificationReceiver pushNotificationReceiver;

    /**
     * Binds the views on every call because v may be reused, then runs init so the screen is set
     * up again. Whether the network fetch repeats is decided by the oldInstance flag that onPause
     * sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisActivity = getActivity();
        res = thisActivity.getResources();

        if (v == null) {
            v = inflater.inflate(R.layout.fragment_account_activated, container, false);
        }

        unbinder = ButterKnife.bind(this, v);

        // On API 23 and above the window draws its own bar backgrounds, so the white status bar
        // and translucent navigation bar colours take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }

        init(v);

        return v;
    }

    /**
     * Unregisters the broadcast receiver. Any exception from that call, for example for a receiver
     * that is not registered, is ignored so that view teardown still completes.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (pushNotificationReceiver != null) {
                thisActivity.unregisterReceiver(pushNotificationReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads and checks the code, wires the click handlers and, for a valid code, starts the plan
     * fetch unless this is a returning instance. Each of the three invalid cases ends in the "qr"
     * style alert with the back arrow hidden.
     */
    void init(View v) {
        ApplicationPreferences.setServerDetailsFetchLastTime(thisActivity, 0);
        if (getArguments() != null && getArguments().containsKey("qrcode")) {
            qrCode = getArguments().getString("qrcode");
            ApplicationPreferences.setQrCode(thisActivity, qrCode);
        }
        // Empty tags mean the getTag().equals checks in OnClick do not see null before any step
        // has set a tag.
        lblOk.setTag("");
        lblPlanDetails.setTag("");
        ll_HeaderDetails.setVisibility(View.VISIBLE);

        // Each view gets its own OnClick instance; the handler only switches on the view ID, so
        // the instances behave the same.
        lblOk.setOnClickListener(new OnClick());
        lblSendRequest.setOnClickListener(new OnClick());
        frmHelp.setOnClickListener(new OnClick());
        frmBackArrow.setOnClickListener(new OnClick());
        lblCancel.setOnClickListener(new OnClick());
        lblContactCustomerSupport.setOnClickListener(new OnClick());
        lblTryAgain.setOnClickListener(new OnClick());

        // The root view must be focusable in touch mode to receive key events, so that the back
        // key reaches the listener below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down back event is consumed and turned into a back-arrow click; the
                // matching key-up and all other keys pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    frmBackArrow.performClick();
                    return true;
                } else {
                    return false;
                }
            }
        });

        Utilities.logI("AccountActivated screen opened");
        String strRouterMac = "", strPassword = "";
        // A code with no semicolon goes straight to the invalid-code branch at the end. This
        // includes the empty default used when no argument was passed.
        if (qrCode.contains(";")) {
            // keep trailing empty parts so a code ending in ';' is reported as invalid
            strRouterMac = qrCode.split(";", -1)[0];
            strPassword = qrCode.split(";", -1)[1];
            try {
                // Cuts the first 12 characters into six pairs. A shorter MAC throws, the catch
                // leaves deviceId as it was, and the length check below then reports the code as
                // invalid.
                deviceId = strRouterMac.substring(0, 2) + ":" + strRouterMac.substring(2, 4) + ":" +
                        strRouterMac.substring(4, 6) + ":" + strRouterMac.substring(6, 8) + ":" +
                        strRouterMac.substring(8, 10) + ":" + strRouterMac.substring(10, 12);
                deviceId = deviceId.toLowerCase();
            } catch (Exception e) {
            }
            Utilities.logI("Converted QRcode to MAC add: " + deviceId);

            // Worked example: "A1B2C3D4E5F6;0123456789" passes, with 12 MAC characters and a
            // 10-character password; "A1B2C3D4E5F6;12345" fails on the password length.
            if (strRouterMac.length() < 12 || strPassword.length() < 10) {
                Utilities.logI("AccountActivated screen opened status : " + thisActivity.getResources().getString(R.string.invalid_qr_scanned));
                showAlert(thisActivity.getResources().getString(R.string.invalid_qr_scanned), "qr");
                frmBackArrow.setVisibility(View.GONE);
                return;
            } else if (deviceId.length() == 0) {
                Utilities.logI("AccountActivated screen opened deviceId :" + deviceId + "    status : " + thisActivity.getResources().getString(R.string.invalid_qr_scanned));
                showAlert(thisActivity.getResources().getString(R.string.invalid_qr_scanned), "qr");
                frmBackArrow.setVisibility(View.GONE);
                return;

            } else {
                // Arguments are non-null here, because a semicolon can only come from the qrcode
                // argument. The oldInstance key set in onPause stops a view recreated from the
                // back stack from validating the code again.
                if (!getArguments().containsKey("oldInstance")) {
                    if (!Utilities.haveInternet(thisActivity)) {
                        showAlert(res.getString(R.string.no_strong_internet), "");
                        return;
                    }
                    // A single-thread executor keeps the order, so the spinner starts before
                    // QrCodePlanFetchTask runs. shutdown still lets both queued tasks finish.
                    ExecutorService execService = Executors.newSingleThreadExecutor();
                    execService.submit(new Runnable() {
                        @Override
                        public void run() {
                            MessageProgress.startLoading(thisActivity, "Validating activation code");
                        }
                    });
                    execService.submit(new QrCodePlanFetchTask());
                    execService.shutdown();
                }

                // A new receiver is registered on each pass through this branch and replaces the
                // field; onDestroyView unregisters whichever one the field holds.
                pushNotificationReceiver = new PushNotificationReceiver();
                thisActivity.registerReceiver(pushNotificationReceiver, new IntentFilter("AccountActivateFragment.DataReceiver"));
            }
        } else {
            Utilities.logI("AccountActivated screen opened status : " + thisActivity.getResources().getString(R.string.invalid_qr_scanned));
            showAlert(thisActivity.getResources().getString(R.string.invalid_qr_scanned), "qr");
            frmBackArrow.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Marks the arguments so that the next init on this fragment skips the connectivity check and
     * the plan fetch. It does not stop any task that is already running.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getArguments() != null)
            getArguments().putBoolean("oldInstance", true);
    }

    /**
     * Refreshes the Wi-Fi settings and then, if admin_mac is not empty, records the phone as
     * approved, saves a profile and moves to AppDeletionPreventionFragment. All steps share one
     * single-thread executor, so they run strictly in order: spinner start, GetWifiSettingsTask,
     * SSID checks, navigation, spinner end.
     */
    void continueToAppDeletionPrevention() {

        ExecutorService service_fetchWifi = Executors.newSingleThreadExecutor();
        service_fetchWifi.submit(new Runnable() {
            @Override
            public void run() {
                MessageProgress.startLoading(thisActivity, "Loading..");
            }
        });
        // Runs before the SSID checks, which read the stored SSIDs back from preferences.
        service_fetchWifi.submit(new GetWifiSettingsTask(thisActivity));
        service_fetchWifi.submit(new Runnable() {
            @Override
            public void run() {
                // Collects the four stored SSIDs. When all of them are empty, the refresh is
                // treated as timed out and the timeout alert is shown.
                ArrayList<String> storedSsids = new ArrayList<String>();
                if (!ApplicationPreferences.getThingsSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getThingsSsid(thisActivity));   //things ssid
                if (!ApplicationPreferences.getPrimarySsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getPrimarySsid(thisActivity)); //primary ssid
                if (!ApplicationPreferences.getGuestSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getGuestSsid(thisActivity));    //guest ssid
                if (!ApplicationPreferences.getPrimary5GHzSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getPrimary5GHzSsid(thisActivity)); //5Ghz ssid
                if (storedSsids.size() == 0) {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                        }
                    });
                }
            }
        });
        service_fetchWifi.submit(new Runnable() {
            @Override
            public void run() {
                // Collects the SSIDs again and, when all four are empty, returns here, so
                // navigation only happens when at least one SSID is stored.
                ArrayList<String> storedSsids = new ArrayList<String>();
                if (!ApplicationPreferences.getThingsSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getThingsSsid(thisActivity));   //things ssid
                if (!ApplicationPreferences.getPrimarySsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getPrimarySsid(thisActivity)); //primary ssid
                if (!ApplicationPreferences.getGuestSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getGuestSsid(thisActivity));    //guest ssid
                if (!ApplicationPreferences.getPrimary5GHzSsid(thisActivity).equals(""))
                    storedSsids.add(ApplicationPreferences.getPrimary5GHzSsid(thisActivity)); //5Ghz ssid
                if (storedSsids.size() == 0) {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                        }
                    });
                    return;
                }
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A non-empty admin_mac means GetAdminTask or GetAuthToken has filled it.
                        // The MAC and the online and access flags are written to preferences
                        // before the profile insert.
                        if (admin_mac.length() > 0) {
                            ApplicationPreferences.setMobileMAC(StrongSwanApplication.getContext(), admin_mac);
                            ApplicationPreferences.setRouterOnlineStatus(StrongSwanApplication.getContext(), true);
                            ApplicationPreferences.setAccessStatus(StrongSwanApplication.getContext(), true);
                            // Any failure while opening the data source or inserting the profile
                            // is ignored, and navigation still goes ahead.
                            try {
                                ((ParentActivity) thisActivity).mDataSource.open().insertProfile(Utilities.updateProfileData(thisActivity));
                            } catch (Exception e) {
                            }
                            // The raw activation code is stored as the user ID.
                            ApplicationPreferences.setUserId(thisActivity, qrCode);
                            FragmentManager fm = thisActivity.getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            AppDeletionPreventionFragment appDeletionPreventionFragment = new AppDeletionPreventionFragment();
                            // Replacing the root container and adding to the back stack lets back
                            // return here. commitAllowingStateLoss lets the commit go through even
                            // if the activity state was saved before this posted runnable ran.
                            ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                            ft.replace(R.id.frmRoot, appDeletionPreventionFragment, "AppDeletionPreventionFragment");
                            ft.addToBackStack("AppDeletionPreventionFragment");
                            ft.commitAllowingStateLoss();
                        } else if (status_admin_mac.equals("error")) {
                            Utilities.showAlert(thisActivity, res.getString(R.string.requestTimedOut));
                        }
                    }
                });
            }
        });
        // Ends the spinner once the navigation runnable has been posted, not once it has run,
        // because that runnable goes to the UI thread.
        service_fetchWifi.submit(new Runnable() {
            @Override
            public void run() {
                MessageProgress.endLoading(thisActivity);
            }
        });
        service_fetchWifi.shutdown();
    }


    /**
     * Method to display the error messages, if any as received from the server in the UI.
     *
     * @param msg String specifying the error message.
     */
    void showAlert(final String msg, final String type) {
        // Posts to the UI thread, so background tasks can call this directly. Tag "cancel" makes a
        // later OK tap close the screen. Type "qr" shows OK instead of Try again and makes Cancel
        // invisible while keeping its space; any other type offers Cancel, Try again and customer
        // support.
        try {
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sc_account_details.setVisibility(View.VISIBLE);
                    llAccountStatusDetails.setVisibility(View.GONE);
                    ll_HeaderDetails.setVisibility(View.INVISIBLE);
                    lblPlanDetails.setText(msg);
                    lblPlanDetails.setTag("cancel");
                    lblOk.setText("OK");
                    lblOk.setVisibility(View.GONE);
                    lblContactCustomerSupport.setVisibility(View.VISIBLE);
                    lblTryAgain.setVisibility(View.VISIBLE);
                    lblSendRequestInfo.setVisibility(View.GONE);
                    lblCancel.setVisibility(View.VISIBLE);
                    if (type.equals("qr")) {
                        lblOk.setVisibility(View.VISIBLE);
                        lblCancel.setVisibility(View.INVISIBLE);
                        lblTryAgain.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception ex) {
            // If posting fails, a dialog offers OK, which clicks the back arrow, and customer
            // support, which opens the support screen.
            Utilities.logErrors("while showing the error message in the screen. Which shows the contact customer support button");
            DialogHandler dialogHandler = new DialogHandler();
            dialogHandler.Confirm(thisActivity, "", thisActivity.getResources().getString(R.string.requestTimedOut), thisActivity.getResources().getString(R.string.ok), thisActivity.getResources().getString(R.string.contact_customer_support), aproc(), bprocSupport());
        }

    }

    /**
     * Allows two retries after the first attempt, so the lookup runs at most three times. The
     * first attempt uses the configured URL and the retries use the Wi-Fi gateway. After the last
     * failure the counter goes back to 0, so a later run starts a fresh round, and the
     * ConnectWithFenlalin message is shown.
     */
    void RetryGetAdminMAC() {
        if (getAdminMACFail < 2) {
            getAdminMACFail++;
            // The retry runs on a new executor, so the calling task finishes on its own thread
            // without waiting for the retry.
            ExecutorService service = Executors.newSingleThreadExecutor();
            service.submit(new GetAdminTask(true));
            service.shutdown();
        } else {
            getAdminMACFail = 0;
            // Ends the authentication spinner before the connect-to-router message is shown,
            // because the chain stops here.
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MessageProgress.endLoading(thisActivity);
                    showAlert(thisActivity.getResources().getString(R.string.ConnectWithFenlalin), "");
                }
            });
        }
    }

    /**
     * Last step of the validation chain; GetAuthToken calls it on success to show the plan result
     * held in the qrcode_ fields. An ok status turns the screen into the send-request prompt, an
     * invalid-code message hides the back arrow, and any other message is first passed through
     * checkForTokenInvalidMsg.
     */
    void showMessage() {
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageProgress.endLoading(thisActivity);
                if (qrcode_status.equals("ok")) {
                    try {
                        // This already runs on the UI thread, so the nested post only queues the
                        // update after the current runnable. The try around it catches failures in
                        // posting, not in the update itself.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lblCancel.setVisibility(View.VISIBLE);
                                lblOk.setVisibility(View.VISIBLE);
                                lblOk.setText("Send the request");
                                lblSendRequestInfo.setVisibility(View.VISIBLE);
                                lblPlanDetails.setText(qrcode_message);
                                // Tag "clientrequest" matches neither "ok" nor "cancel", so the
                                // next OK tap sends the approval request.
                                lblPlanDetails.setTag("clientrequest");
                                ll_HeaderDetails.setVisibility(View.INVISIBLE);

                                ApplicationPreferences.setQrCode(thisActivity, qrCode);
                                ApplicationPreferences.setDeviceID(thisActivity, qrcode_str_device_id);
                            }
                        });
                    } catch (Exception e) {
                        showAlert(" Error validating the device. Please contact customer support", "");
                    }
                } else {
                    // Both spellings of the server's invalid-code message are accepted.
                    if (qrcode_message.equals("invalid qr code") || qrcode_message.equals("invalid-qr-code")) {
                        showAlert(thisActivity.getResources().getString(R.string.activation_code_is_invalid), "");
                        frmBackArrow.setVisibility(View.GONE);
                    } else {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(Utilities.checkForTokenInvalidMsg(qrcode_message), "");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Dialog action that behaves like the back arrow and pops one entry.
     */
    public Runnable aproc() {
        return new Runnable() {
            public void run() {
                frmBackArrow.performClick();
            }
        };
    }


    /**
     * Confirms cancelling by popping two back-stack entries, which leaves this screen and the one
     * below it.
     */
    public Runnable aprocBack() {
        return new Runnable() {
            public void run() {
                thisActivity.getFragmentManager().popBackStack();
                thisActivity.getFragmentManager().popBackStack();
            }
        };
    }


    /**
     * Empty action for the No choice, so nothing on this screen changes.
     */
    public Runnable bproc() {
        return new Runnable() {
            public void run() {

            }
        };
    }

    /**
     * Opens customer support by clicking its label, which reuses the OnClick path that passes the
     * current message along.
     */
    public Runnable bprocSupport() {
        return new Runnable() {
            public void run() {
                lblContactCustomerSupport.performClick();
            }
        };
    }

    /**
     * One listener for all buttons, dispatching on the view ID. lblOk's branch depends on its
     * current text and on the tags of lblOk and lblPlanDetails.
     */
    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frmBackArrow:
                    thisActivity.getFragmentManager().popBackStack();
                    break;
                // Asks before cancelling; Yes pops two entries through aprocBack.
                case R.id.lblCancel:
                    new DialogHandler().Confirm(thisActivity, "", "Are you sure you want to cancel the setup?", thisActivity.getResources().getString(R.string.yes), thisActivity.getResources().getString(R.string.no), aprocBack(), bproc());
                    break;
                // Try again restores the send-request layout and reruns the whole chain from
                // QrCodePlanFetchTask. Any spinner still open is ended before a new one starts.
                case R.id.lblTryAgain: {
                    lblOk.setVisibility(View.VISIBLE);
                    lblTryAgain.setVisibility(View.GONE);
                    lblSendRequestInfo.setVisibility(View.VISIBLE);
                    lblContactCustomerSupport.setVisibility(View.GONE);
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            MessageProgress.endLoading(thisActivity);
                            MessageProgress.startLoading(thisActivity, "Authenticating..");
                        }
                    });
                    executor.submit(new QrCodePlanFetchTask());
                    executor.shutdown();
                    break;
                }
                // The support screen receives the trimmed text of the plan or error label as its
                // message, so what the user saw is passed along.
                case R.id.lblContactCustomerSupport:
                    Bundle customerSupportMessage = new Bundle();
                    customerSupportMessage.putString("type", "HomeBound client setup");
                    customerSupportMessage.putString("message", lblPlanDetails.getText().toString().trim());
                    customerSupportMessage.putString("from", "Setup");

                    FragmentManager custom_support_fm = thisActivity.getFragmentManager();
                    FragmentTransaction custom_support_ft = custom_support_fm.beginTransaction();
                    CustomerSupportFragment customerSupportFragment = new CustomerSupportFragment();
                    customerSupportFragment.setArguments(customerSupportMessage);
                    custom_support_ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit, R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
                    custom_support_ft.replace(R.id.frmRoot, customerSupportFragment, "CustomerSupportFragment");
                    custom_support_ft.addToBackStack("CustomerSupportFragment");
                    custom_support_ft.commit();
                    break;
                // The three steps share one executor, so the button is enabled again and the
                // spinner ended only after HomeboundClientRequest has finished.
                case R.id.lblSendRequest: {
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lblSendRequest.setEnabled(false);
                                }
                            });
                            MessageProgress.startLoading(thisActivity, "Sending request");
                        }
                    });
                    service.submit(new HomeboundClientRequest(false));
                    service.submit(new Runnable() {
                        @Override
                        public void run() {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lblSendRequest.setEnabled(true);
                                }
                            });
                            MessageProgress.endLoading(thisActivity);
                        }
                    });
                    service.shutdown();
                    break;
                }
                case R.id.lblOk:
                    // "OK" comes from showAlert and "Send the request" from showMessage; the plan
                    // tag then picks one of three actions.
                    if (lblOk.getText().equals("OK") || lblOk.getText().equals("Send the request")) {
                        // Tag "ok" goes straight to the final step, after a connectivity check.
                        if (lblPlanDetails.getTag().equals("ok")) {
                            if (!Utilities.haveInternetOnlyCheck(thisActivity)) {
                                Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
                                return;
                            }
                            continueToAppDeletionPrevention();
                        } else if (lblPlanDetails.getTag().equals("cancel")) {
                            thisActivity.getFragmentManager().popBackStack();
                        } else {
                            // Any other tag, normally "clientrequest", sends the approval request
                            // for this router's deviceId.
                            ExecutorService service = Executors.newSingleThreadExecutor();
                            service.submit(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.startLoading(thisActivity, "Sending request to Fenlalin connect app admin");
                                }
                            });
                            service.submit(new HomeboundClientRequest(false));
                            service.submit(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.endLoading(thisActivity);
                                }
                            });
                            service.shutdown();
                        }
                    } else if (lblOk.getText().equals(continueLabel)) {
                        // Once a request has been sent the label reads continueLabel, and a tap
                        // checks whether the admin has approved. A tag of "true" skips the status
                        // call; with the initial "" tag the test fails and the check runs, and a
                        // null tag throws into the catch and also leads to the check.
                        try {
                            if (lblOk.getTag().equals("true")) {
                                Utilities.logI("approval status is true, received from Homebound client request API itself");
                                continueToAppDeletionPrevention();
                                return;
                            }
                        } catch (Exception ex) {
                            Utilities.logErrors("error while fetching the lblOk button getTag for approval status");
                        }
                        // GetHomeboundClientRequestStatus moves on to the next screen by itself
                        // when the reply shows approval.
                        if (!Utilities.haveInternetOnlyCheck(thisActivity)) {
                            Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
                            return;
                        }
                        ExecutorService execService = Executors.newSingleThreadExecutor();
                        execService.submit(new Runnable() {
                            @Override
                            public void run() {
                                MessageProgress.startLoading(thisActivity, "Verifying request..");
                            }
                        });
                        execService.submit(new GetHomeboundClientRequestStatus(false));
                        execService.submit(new Runnable() {
                            @Override
                            public void run() {
                                MessageProgress.endLoading(thisActivity);
                            }
                        });
                        execService.shutdown();
                    } else {
                        // Any other label text closes this screen.
                        thisActivity.getFragmentManager().popBackStack();
                    }
                    break;
            }

        }
    }


    /**
     * First network step: a GET of the plan for the scanned code, sent with the stored auth token,
     * the app version and the platform. An ok reply that supports the new setup queues
     * GetAdminTask and the root-certificate import. Other statuses and exceptions show a "qr"
     * style alert.
     */
    class QrCodePlanFetchTask implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "";
        String message = "";
        String str_device_id = "";
        /**
         * Checked once, just before the request is sent.
         */
        boolean cancelTask = false;

        private void setCancel(boolean cancel) {
            cancelTask = cancel;
        }

        @Override
        public void run() {
            try {
                Utilities.logI("AccountActivated screen fetching plan details");
                // The raw code is appended to the plan URL unchanged.
                strUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL) + thisActivity.getResources().getString(R.string.qrcode_code_plan_api) + qrCode;

                // The installed version name is sent in a header; if the package lookup fails it
                // stays empty.
                String versionName = "";
                try {
                    PackageInfo pInfo = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
                headers.add(new FormDataModel("app_version", versionName));
                headers.add(new FormDataModel("app_type", "android"));

                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                // Connect, write and read timeouts of 15 each limit how long this step waits
                // before failing into the catch.
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMethod("get");

                if (cancelTask) {
                    return;
                }

                strResponse = helper.execute();
                // Shows the plan panel as soon as any reply arrives and before it is parsed, so
                // the alert or message that follows is visible.
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sc_account_details.setVisibility(View.VISIBLE);
                        llAccountStatusDetails.setVisibility(View.GONE);
                    }
                });
                // A body that is not JSON throws here and ends in the generic failure alert.
                JSONObject responseJson = new JSONObject(strResponse);

                if (responseJson.has("message")) {
                    message = responseJson.getString("message");
                }
                // The device ID is stored straight away, because CheckDeviceManaged later compares
                // the router's router_id with it.
                if (responseJson.has("device_id")) {
                    str_device_id = responseJson.getString("device_id");
                    ApplicationPreferences.setDeviceID(thisActivity, str_device_id);
                }
                if (responseJson.has("status")) {
                    status = responseJson.getString("status");
                    Utilities.logI("AccountActivated screen fetching plan details status : " + status);
                    if (status.equals("ok")) {
                        // These copies are kept until showMessage runs at the end of the chain.
                        qrcode_status = status;
                        qrcode_message = message;
                        qrcode_str_device_id = str_device_id;
                        JSONObject subscription_object = responseJson.getJSONObject("data");

                        boolean is_support_new_setup = false;

                        if (subscription_object.has("subscription_status")) {
                            subscription_object.getBoolean("subscription_status");
                        }

                        // getBoolean throws when is_support_new_setup is missing, which sends the
                        // flow to the generic failure alert.
                        is_support_new_setup = subscription_object.getBoolean("is_support_new_setup");
                        Utilities.logI("AccountActivated screen fetching plan details subscription_status : true" +
                                "  is_support_new_setup: " + is_support_new_setup);

                        if (is_support_new_setup) {
                            //Call Get Admin
                            ExecutorService service = Executors.newSingleThreadExecutor();
                            // Restarts the spinner with a new message, then runs GetAdminTask. The
                            // certificate import is queued after it, but GetAdminTask hands its
                            // later steps to other executors, so the import does not wait for
                            // them.
                            service.submit(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.endLoading(thisActivity);
                                    MessageProgress.startLoading(thisActivity, "Authenticating..");
                                }
                            });
                            service.submit(new GetAdminTask(false));
                            service.submit(new Runnable() {
                                @Override
                                public void run() {
                                    thisActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //Import ROOT Certificate
                                            Utilities.logErrors("Calling importCertificate method");
                                            // The import runs on the UI thread; its failures show
                                            // a toast and do not stop the setup chain.
                                            Uri certificateUri = Uri.fromFile(new File("//android_asset/raw/common_vpn_root_certificate.pem"));
                                            importCertificate(certificateUri);
                                        }
                                    });
                                }
                            });
                            service.shutdown();
                        } else if (is_support_new_setup) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.endLoading(thisActivity);
                                    showAlert("This app requires your Subscription on the Fenlalin needs to be enabled.\nPlease go to 'Fenlalin Admin' app -- 'Dashboard' -- check for the subscription status or contact our Customer Support at support@vendor.example", "qr");
                                }
                            });
                        } else {
                            // Without new-setup support, the user is told in the "qr" style to
                            // update the router firmware.
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.endLoading(thisActivity);
                                    showAlert("This app requires your firmware on the Fenlalin needs to be updated to the latest.\nPlease go to 'Fenlalin Admin' app -- 'Settings'->'Firmware Update' -- check for the available firmware update or contact our Customer Support at support@vendor.example", "qr");
                                }
                            });
                        }
                    } else {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageProgress.endLoading(thisActivity);
                                // A failed status with no message falls back to a generic text.
                                if (message.length() == 0) {
                                    showAlert("Validating activation code failed. Please contact customer support", "qr");
                                } else {
                                    showAlert(message, "qr");
                                }
                            }
                        });
                    }
                }
            } catch (final Exception e) {
                // Network, timeout and JSON errors all end here with the generic "qr" alert.
                Utilities.logErrors("AccountActivated screen fetching plan details timeout : " + e.getLocalizedMessage());
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageProgress.endLoading(thisActivity);
                        showAlert("Validating activation code failed. Please contact customer support", "qr");
                    }
                });
            }
        }
    }

    /**
     * Registers this phone as a client with a form POST that carries the code, device ID, client
     * MAC, app version, platform and messaging token. On an ok reply it stores the returned token
     * and user name and calls showMessage. A missing user_name, a failed status or an exception
     * leads to an alert instead.
     */
    class GetAuthToken implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "";
        String message = "";
        String token = "";
        String device_id = "";
        String version = "";
        String mobile_device_token = "";
        String promo_code = "";
        String email_confirmed = "";
        String name = "";

        @Override
        public void run() {
            try {
                String API_SERVER_URL = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String HOMEBOUND_CLIENTS = thisActivity.getResources().getString(R.string.homebound_clients);

                strUrl = API_SERVER_URL + HOMEBOUND_CLIENTS;
                // Uses the MAC stored by GetAdminTask when there is one; otherwise it reads the
                // device's own MAC and stores it before client_mac_id is filled from preferences.
                if (ApplicationPreferences.getMobileMAC(StrongSwanApplication.getContext()).length() == 0) {
                    //Fetch the Android Local Mac Address
                    Utilities.logI("Admin MAC found empty and fetching from Android Native methods.");
                    admin_mac = Utilities.getMacAddr();
                    ApplicationPreferences.setMobileMAC(thisActivity, admin_mac);
                } else {
                    admin_mac = ApplicationPreferences.getMobileMAC(thisActivity);
                }

                String versionName = "";
                try {
                    PackageInfo pInfo = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                parameters.add(new FormDataModel("qr_code", ApplicationPreferences.getQrCode(thisActivity)));
                parameters.add(new FormDataModel("device_id", ApplicationPreferences.getDeviceID(thisActivity)));
                parameters.add(new FormDataModel("client_mac_id", ApplicationPreferences.getMobileMAC(StrongSwanApplication.getContext())));
                parameters.add(new FormDataModel("app_version", versionName));
                parameters.add(new FormDataModel("device_type", "android"));
                Utilities.logI("AccountActivatedFragment FCMToken length : " + ApplicationPreferences.getFCMDeviceToken(thisActivity).length());
                // When no messaging token is stored, the current Firebase token is fetched and
                // saved first. Either way, the value sent as device_token is the one read back
                // from preferences.
                if (ApplicationPreferences.getFCMDeviceToken(thisActivity).length() == 0) {
                    ApplicationPreferences.setFCMDeviceToken(thisActivity, FirebaseInstanceId.getInstance().getToken());
                    parameters.add(new FormDataModel("device_token", ApplicationPreferences.getFCMDeviceToken(thisActivity)));
                } else {
                    parameters.add(new FormDataModel("device_token", ApplicationPreferences.getFCMDeviceToken(thisActivity)));
                }

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                Utilities.logI("AccountActivatedFragment     FCM token length : " + ApplicationPreferences.getFCMDeviceToken(thisActivity).length());

                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMediaType(MultipartBody.FORM);
                helper.setMethod("post");
                strResponse = helper.execute();

                JSONObject getAuthTokenRespJson = new JSONObject(strResponse);
                if (getAuthTokenRespJson.has("status")) {
                    status = getAuthTokenRespJson.getString("status");
                    if (getAuthTokenRespJson.has("message")) {
                        message = getAuthTokenRespJson.getString("message");
                    }
                    if (status.equals("ok")) {
                        Utilities.logI("AccountActivatedFragment GetAuthToken status is : " + status);
                        // The token is stored for the Authorization headers of the later request
                        // and status calls.
                        if (getAuthTokenRespJson.has("token")) {
                            token = getAuthTokenRespJson.getString("token");
                            ApplicationPreferences.setToken(thisActivity, token);
                        }
                        // user_name is required; without it the chain stops here with an alert and
                        // showMessage is never reached.
                        if (getAuthTokenRespJson.has("user_name")) {
                            ApplicationPreferences.setUserName(thisActivity, getAuthTokenRespJson.getString("user_name"));
                        } else {
                            showAlert(Utilities.checkForTokenInvalidMsg("Error while fetching the Server details"), "");
                            return;
                        }

                        // This is where the plan message held in the qrcode_ fields reaches the
                        // screen.
                        showMessage();

                    } else {
                        Utilities.logI("AccountActivatedFragment GetAuthToken failed error is : " + message);
                        showAlert(Utilities.checkForTokenInvalidMsg(message), "");
                    }
                } else {
                    showAlert("Authentication failed. Please contact customer support.", "");
                }
            } catch (Exception e) {
                // Any exception, including a body that is not JSON, ends with the timeout message.
                Utilities.logI("AccountActivatedFragment Login failed timeout : " + e.getLocalizedMessage());
                showAlert(res.getString(R.string.requestTimedOut), "");
            }
        }
    }

    /**
     * Asks the server whether the admin has approved this client, with deviceId in the URL, the
     * stored token, and the unique_request_code saved by HomeboundClientRequest. An approved reply
     * stores any new request code and continues to continueToAppDeletionPrevention. Otherwise the
     * user is told approval is still pending, or is shown the mapped error.
     */
    class GetHomeboundClientRequestStatus implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "";
        String message = "";
        boolean cancelTask = false;
        boolean approval_status = false, isRepeat = false;

        /**
         * Runs when the task object is built, so the send button is disabled before the request is
         * queued.
         */
        public GetHomeboundClientRequestStatus(boolean calledFromRepeatedCall) {
            this.isRepeat = calledFromRepeatedCall;
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblSendRequest.setEnabled(false);
                }
            });
        }

        private void setCancel(boolean cancel) {
            cancelTask = cancel;
        }

        @Override
        public void run() {
            try {
                Utilities.logI("Calling GetHomeboundClientRequestStatus");

                // deviceId is the colon form built in init, appended directly to the status path.
                strUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL)
                        + thisActivity.getResources().getString(R.string.homebound_approval_request_status_check)
                        + deviceId;
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
                // The request code from the earlier send ties this check to that request. It is
                // read from preferences, so it is whatever value was stored last.
                headers.add(new FormDataModel("unique_request_code", ApplicationPreferences.getUniqueRequestCode(thisActivity)));

                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMediaType(MultipartBody.FORM);
                helper.setMethod("get");

                if (cancelTask) {
                    return;
                }

                strResponse = helper.execute();
                JSONObject responseJson = new JSONObject(strResponse);

                if (responseJson.has("status")) {
                    status = responseJson.getString("status");
                    if (responseJson.has("message")) {
                        message = responseJson.getString("message");
                    }
                    Utilities.logI("AccountActivated screen sending GetHomeboundClientRequestStatus status : " + status + "   isRepeat  :   " + isRepeat);
                    if (status.equals("ok")) {

                        final JSONObject data = responseJson.getJSONObject("data");
                        // getBoolean throws when approval_status is missing, which ends in the
                        // catch and its try-again prompt.
                        approval_status = data.getBoolean("approval_status");

                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lblSendRequest.setEnabled(true);
                                // On approval the label is set to continueLabel before moving on,
                                // so a return to this screen shows Continue.
                                if (approval_status) {
                                    lblOk.setText(continueLabel);
                                    lblSendRequest.setVisibility(View.VISIBLE);
                                    try {
                                        if (data.has("unique_request_code")) {
                                            ApplicationPreferences.setUniqueRequestCode(thisActivity, data.getString("unique_request_code"));
                                        }
                                        Utilities.logI("unique_request_code in status check call : " + ApplicationPreferences.getUniqueRequestCode(thisActivity));
                                    } catch (Exception ex) {
                                        Utilities.logErrors("unique_request_code in status check call : " + ex.getLocalizedMessage());
                                    }
                                    continueToAppDeletionPrevention();
                                } else {
                                    Utilities.showAlert(thisActivity, "Fenlalin connect app admin has not approved the request yet");
                                }

                            }
                        });
                    } else {
                        // The button is enabled again on every non-ok reply, before the message is
                        // examined. A reply without a message only re-enables it.
                        thisActivity.runOnUiThread(() -> lblSendRequest.setEnabled(true));
                        if (responseJson.has("message")) {
                            String message = responseJson.getString("message");
                            Utilities.logI("AccountActivated screen sending HomeboundClientRequest message : " + message);
                            // Message mapping: both invalid-code spellings end in the "qr" alert
                            // with the back arrow hidden; device not reachable gets a try-again
                            // prompt; request timeout and anything else go through
                            // checkForTokenInvalidMsg.
                            if (message.equals("invalid qr code") || message.equals("invalid-qr-code")) {
                                showAlert(thisActivity.getResources().getString(R.string.activation_code_is_invalid), "qr");
                                thisActivity.runOnUiThread(() -> frmBackArrow.setVisibility(View.GONE));
                            } else if (message.equals("device not reachable")) {
                                showAlert("Error while checking the Homebound Client Request status. Please try again.", "");
                            } else if (message.equals("request timeout")) {
                                showAlert(Utilities.checkForTokenInvalidMsg(message), "");
                            } else {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlert(Utilities.checkForTokenInvalidMsg(message), "");
                                    }
                                });
                            }

                        }
                    }
                }
            } catch (final Exception e) {
                // Re-enables the button in its own try, so a failure to post cannot prevent the
                // alert below.
                try {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lblSendRequest.setEnabled(true);
                        }
                    });
                } catch (Exception ex) {
                }
                Utilities.logErrors("AccountActivated screen HomeboundClientRequest : " + e.getLocalizedMessage());
                e.printStackTrace();
                showAlert("Error while checking the Homebound Client Request status. Please try again", "");

            }
        }
    }

    /**
     * Sends the approval request for deviceId as a form POST with the stored token. An ok reply
     * switches to the status panel, sets the button to continueLabel, stores unique_request_code
     * and starts GetHomeboundEssentialStatus. Error messages map to alerts the same way as in
     * GetHomeboundClientRequestStatus.
     */
    class HomeboundClientRequest implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "";
        String message = "";
        boolean cancelTask = false;
        boolean isRepeat = false;

        /**
         * When calledFromRepeatedCall is true, an ok reply only clears the secondary header and
         * leaves the labels and the stored request code as they were.
         */
        public HomeboundClientRequest(boolean calledFromRepeatedCall) {
            this.isRepeat = calledFromRepeatedCall;
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lblSendRequest.setEnabled(false);
                }
            });
        }

        private void setCancel(boolean cancel) {
            cancelTask = cancel;
        }

        @Override
        public void run() {
            try {
                Utilities.logI("Calling HomeboundClientRequest");

                strUrl = thisActivity.getResources().getString(R.string.API_SERVER_URL)
                        + thisActivity.getResources().getString(R.string.homebound_approval_request)
                        + deviceId;
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();
                parameters.add(new FormDataModel("", ""));

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
                Utilities.logI("Calling HomeboundClientRequest with authorization token");
                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMediaType(MultipartBody.FORM);
                helper.setMethod("post");

                if (cancelTask) {
                    return;
                }

                strResponse = helper.execute();

                // Switches to the status panel as soon as a reply arrives and before it is parsed.
                // An error alert that follows switches back to the plan panel through showAlert.
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblSendRequest.setEnabled(true);
                        sc_account_details.setVisibility(View.GONE);
                        llAccountStatusDetails.setVisibility(View.VISIBLE);
                    }
                });

                JSONObject responseJson = new JSONObject(strResponse);

                if (responseJson.has("status")) {
                    status = responseJson.getString("status");
                    // Unlike in the status check, message is required here: a reply with a status
                    // but no message throws and ends in the catch.
                    message = responseJson.getString("message");
                    Utilities.logI("AccountActivated screen sending HomeboundClientRequest status : " + status + "   isRepeat  :   " + isRepeat);

                    if (status.equals("ok")) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The secondary header is emptied on every ok reply, repeated or
                                // not.
                                lblSecondaryHeader.setAllCaps(false);
                                lblSecondaryHeader.setText("");
                            }
                        });
                        if (!isRepeat) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    lblAccountStatus.setText("A request has been sent to Fenlalin connect app admin approval.");
                                    lblOk.setText(continueLabel);
                                    lblSendRequest.setVisibility(View.VISIBLE);
                                    lblSendRequestInfo.setVisibility(View.GONE);
                                    try {
                                        // The reply is read again on the UI thread. A missing data
                                        // object is swallowed by the catch after the label and
                                        // button changes above have already been applied.
                                        JSONObject data = responseJson.getJSONObject("data");
                                        if (data.has("unique_request_code")) {
                                            ApplicationPreferences.setUniqueRequestCode(thisActivity, data.getString("unique_request_code"));
                                        }
                                        Utilities.logI("unique_request_code : " + ApplicationPreferences.getUniqueRequestCode(thisActivity));

                                        // Started only after the new request code has been stored,
                                        // on its own executor.
                                        ExecutorService service = Executors.newSingleThreadExecutor();
                                        service.submit(new GetHomeboundEssentialStatus());
                                        service.shutdown();
                                        try {
                                            // Has its own try, so a non-boolean approval_status
                                            // still lets the status text below be set.
                                            if (data.has("approval_status")) {
                                                Boolean approved_status = data.getBoolean("approval_status");
                                                Utilities.logI("approval status is " + approved_status + ", received from Homebound client request API");
                                                // A reply that is already approved hides the
                                                // send-request button; the OK label still reads
                                                // continueLabel.
                                                if (approved_status) {
                                                    lblSendRequest.setVisibility(View.GONE);
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }

                                        // The server message replaces the default status text set
                                        // above.
                                        lblAccountStatus.setText(message);

                                    } catch (Exception ex) {
                                    }
                                }
                            });
                        }
                    } else {
                        // Same message mapping as in the status check, with wording about sending
                        // instead of checking.
                        if (responseJson.has("message")) {
                            String message = responseJson.getString("message");
                            Utilities.logI("AccountActivated screen sending HomeboundClientRequest message : " + message);
                            if (message.equals("invalid qr code") || message.equals("invalid-qr-code")) {
                                showAlert(thisActivity.getResources().getString(R.string.activation_code_is_invalid), "qr");
                                thisActivity.runOnUiThread(() -> frmBackArrow.setVisibility(View.GONE));
                            } else if (message.equals("device not reachable")) {
                                showAlert("Error while sending the Homebound Client Request", "");
                            } else if (message.equals("request timeout")) {
                                showAlert(Utilities.checkForTokenInvalidMsg(message), "");
                            }else {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAlert(Utilities.checkForTokenInvalidMsg(message), "");
                                    }
                                });
                        }

                    }
                }
            }
        } catch (Exception e) {
            try {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lblSendRequest.setEnabled(true);
                    }
                });
            } catch (Exception ex) {
            }
            Utilities.logErrors("AccountActivated screen HomeboundClientRequest : " + e.getLocalizedMessage());
            e.printStackTrace();
            // Every failure, including an ok reply with no message, ends here with a prompt to try
            // again.
            showAlert("Error while sending the Homebound Client Request. Please try again", "");

        }
    }
    }

    /**
     * Asks the router for the admin MAC, using the configured URL first and the Wi-Fi gateway on
     * retries. An ok reply with a mac stores it in admin_mac and preferences and starts
     * CheckDeviceManaged. A non-ok reply, a missing status or any exception goes through
     * RetryGetAdminMAC and marks status_admin_mac as "error".
     */
    class GetAdminTask implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "", mac = "";
        boolean isRetry = false;

        public GetAdminTask(boolean retry) {
            isRetry = retry;
        }

        @Override
        public void run() {
            // Clears any earlier error mark, so continueToAppDeletionPrevention does not report a
            // failure while this lookup is in progress.
            status_admin_mac = "";
            ArrayList<String> storedSsids = new ArrayList<String>();
            if (!ApplicationPreferences.getThingsSsid(thisActivity).equals(""))
                storedSsids.add(ApplicationPreferences.getThingsSsid(thisActivity));   //things ssid
            if (!ApplicationPreferences.getPrimarySsid(thisActivity).equals(""))
                storedSsids.add(ApplicationPreferences.getPrimarySsid(thisActivity)); //primary ssid
            if (!ApplicationPreferences.getGuestSsid(thisActivity).equals(""))
                storedSsids.add(ApplicationPreferences.getGuestSsid(thisActivity));    //guest ssid
            if (!ApplicationPreferences.getPrimary5GHzSsid(thisActivity).equals(""))
                storedSsids.add(ApplicationPreferences.getPrimary5GHzSsid(thisActivity)); //5Ghz ssid
            try {
                Utilities.logI("calling getMAC API ");
                strUrl = thisActivity.getResources().getString(R.string.get_admin_mac);
                if (isRetry) {
                    try {
                        // retry against the router found as the Wi-Fi gateway
                        WifiManager wm = (WifiManager) thisActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // Formatter.formatIpAddress turns the DHCP gateway int into dotted form,
                        // and that replaces the host in the template so only the path stays fixed.
                        // If anything here throws, the configured URL is used.
                        String ipAddress = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                        strUrl = "http://192.168.0.0/cgi-bin/luci/get-mac/".replace("192.168.0.0", ipAddress);

                    } catch (Exception ex) {
                    }
                }
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();

                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMediaType(MultipartBody.FORM);
                helper.setMethod("get");
                strResponse = helper.execute();
                JSONObject responseStatusJson = new JSONObject(strResponse);

                if (responseStatusJson.has("status")) {
                    status = responseStatusJson.getString("status");
                    Utilities.logI("getMAC API response status : " + status);
                    if (status.equals("ok")) {
                        // An ok reply without mac leaves admin_mac unchanged and starts nothing
                        // further.
                        if (responseStatusJson.has("mac")) {
                            mac = responseStatusJson.getString("mac");
                            admin_mac = mac;
                            ApplicationPreferences.setMobileMAC(StrongSwanApplication.getContext(), admin_mac);
                            // Posting to the UI thread and creating a new executor there means
                            // CheckDeviceManaged runs apart from this task's executor, so steps
                            // queued after GetAdminTask do not wait for it.
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ExecutorService service = Executors.newSingleThreadExecutor();
                                    service.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageProgress.startLoading(thisActivity, "Authenticating...");
                                        }
                                    });
                                    service.submit(new AccountActivatedFragment.CheckDeviceManaged(false));
                                    service.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            MessageProgress.endLoading(thisActivity);
                                        }
                                    });
                                    service.shutdown();
                                }
                            });

                        }
                    } else {
                        // The retry is queued before status_admin_mac is marked "error".
                        RetryGetAdminMAC();
                        status_admin_mac = "error";
                    }
                } else {
                    RetryGetAdminMAC();
                    status_admin_mac = "error";
                }
            } catch (Exception e) {
                Utilities.logErrors(" GetAdminTask error : " + e.getLocalizedMessage());
                e.printStackTrace();
                RetryGetAdminMAC();
                status_admin_mac = "error";
            }
        }
    }

    /**
     * Asks the router for its status and checks that it is the router named in the plan reply.
     * When router_id matches the stored device ID, is_managed is present and is_iot is false, it
     * starts GetAuthToken. Other replies show alerts, and an exception on the first try retries
     * once through the Wi-Fi gateway.
     */
    class CheckDeviceManaged implements Runnable {
        String strResponse = "";
        String strUrl = "";
        String status = "";
        boolean is_managed = false, is_iot = false, isRetry = false;

        public CheckDeviceManaged(boolean retry) {
            isRetry = retry;
        }

        @Override
        public void run() {
            try {
                Utilities.logI("calling get-device-status API ");
                strUrl = thisActivity.getResources().getString(R.string.check_device_managed);
                // Same gateway substitution as in GetAdminTask, for the device-status path.
                if (isRetry) {
                    try {
                        // retry against the router found as the Wi-Fi gateway
                        WifiManager wm = (WifiManager) thisActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        String ipAddress = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                        strUrl = "http://192.168.0.0/cgi-bin/luci/get-device-status/".replace("192.168.0.0", ipAddress);
                    } catch (Exception ex) {
                    }
                }
                //Create the lists with all the data for parameters and headers
                ArrayList<FormDataModel> parameters = new ArrayList<>();


                ArrayList<FormDataModel> headers = new ArrayList<>();
                headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));

                //Call the API using the helper
                OkHttpHelper helper = new OkHttpHelper(thisActivity);
                helper.setConnectionTimeout(15);
                helper.setWriteTimeout(15);
                helper.setReadTimeout(15);
                helper.setApiUrl(strUrl);
                helper.setHeaders(headers);
                helper.setParameters(parameters);
                helper.setMediaType(MultipartBody.FORM);
                helper.setMethod("get");
                strResponse = helper.execute();
                JSONObject responseStatusJson = new JSONObject(strResponse);

                if (responseStatusJson.has("status")) {
                    status = responseStatusJson.getString("status");
                    Utilities.logI("get-device-status API response status : " + status);
                    if (status.equals("ok")) {
                        String router_id = "";
                        if (responseStatusJson.has("router_id"))
                            router_id = responseStatusJson.getString("router_id");
                        // router_id must equal the device ID saved from the plan reply; a mismatch
                        // shows the connect-to-router message and stops here.
                        if (!router_id.equals(ApplicationPreferences.getDeviceID(thisActivity))) {
                            showAlert(thisActivity.getResources().getString(R.string.ConnectWithFenlalin), "");
                            return;
                        }
                        try {
                            // is_iot is optional; a missing or non-boolean value leaves it false.
                            if (responseStatusJson.has("is_iot")) {
                                is_iot = responseStatusJson.getBoolean("is_iot");
                            }
                        } catch (Exception ex) {
                        }
                        // The flow only continues when is_managed is present; without it nothing
                        // further happens.
                        if (responseStatusJson.has("is_managed")) {
                            is_managed = responseStatusJson.getBoolean("is_managed");
                            if (!is_iot) {
                                thisActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ExecutorService service = Executors.newSingleThreadExecutor();
                                        service.submit(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageProgress.startLoading(thisActivity, "Authenticating....");
                                            }
                                        });
                                        service.submit(new AccountActivatedFragment.GetAuthToken());
                                        service.submit(new Runnable() {
                                            @Override
                                            public void run() {
                                                MessageProgress.endLoading(thisActivity);
                                            }
                                        });
                                        service.shutdown();
                                    }
                                });
                            } else {
                                showAlert("Homebound is applicable only for managed and un-managed devices. Please assign this to a user and try again.", "");
                            }
                        }
                    } else {
                        showAlert("Authentication failed. Please contact customer support", "");
                    }
                } else {
                    showAlert("Authentication failed. Please contact customer support", "");
                }
            } catch (Exception e) {
                Utilities.logErrors("CheckDeviceManaged function : " + e.getLocalizedMessage());
                // Only the first attempt retries, using the gateway URL; a failed retry shows the
                // connect-to-router message.
                if (!isRetry) {
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.submit(new CheckDeviceManaged(true));
                    service.shutdown();
                } else {
                    thisActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert(res.getString(R.string.ConnectWithFenlalin), "");
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives the "AccountActivateFragment.DataReceiver" broadcast registered in init and shows
     * the title from its JSON "notification" extra as the account status. A title containing
     * "approved" hides the send-request button. A missing or malformed extra is only logged.
     */
    class PushNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Utilities.logI("Received Notification and Changing status.");

            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject NotificationData = new JSONObject(intent.getStringExtra("notification"));
                        String notificationTitle = NotificationData.getString("title");
                        lblAccountStatus.setText(notificationTitle);
                        try {
                            // A plain substring test, so any title that contains "approved" hides
                            // the button.
                            if (notificationTitle.contains("approved")) {
                                lblSendRequest.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            Utilities.logErrors("checking the homebound_client_approval_response : " + ex.getLocalizedMessage());
                        }
                    } catch (Exception ex) {
                        Utilities.logErrors("Received Notification and Changing status. : " + ex.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Reads the X.509 root certificate from the app's assets by file name and returns it. It
     * returns null, after logging, when the file is missing or cannot be parsed.
     */
    private X509Certificate parseCertificate(Uri uri) {
        X509Certificate x509 = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // try-with-resources closes the asset stream whether or not parsing succeeds.
            try (InputStream in = thisActivity.getAssets().open("common_vpn_root_certificate.pem")) {
                x509 = (X509Certificate) factory.generateCertificate(in);
            }
        } catch (CertificateException e) {
            e.printStackTrace();
            Utilities.logErrors("parseCertificate CertificateException : " + e.getLocalizedMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utilities.logErrors("parseCertificate FileNotFoundException : " + e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Utilities.logErrors("parseCertificate IOException : " + e.getLocalizedMessage());
        }
        return x509;
    }

    /**
     * Adds the certificate to the key store of type LocalCertificateStore and then resets the
     * strongSwan TrustedCertificateManager. Any exception makes it return false.
     */
    private boolean storeCertificate(X509Certificate x509) {
        try {
            KeyStore localTrust = KeyStore.getInstance("LocalCertificateStore");
            // A KeyStore must be loaded before use; load(null, null) initialises this one without
            // a stream or password.
            localTrust.load(null, null);
            localTrust.setCertificateEntry(null, x509);

            TrustedCertificateManager.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses and then stores the root certificate, logging success and showing a long toast on
     * either failure. It is called on the UI thread from the plan fetch's executor, which the
     * toasts need.
     */
    private void importCertificate(Uri uri) {
        X509Certificate x509 = parseCertificate(uri);

        if (x509 == null) {
            Toast.makeText(thisActivity, R.string.cert_import_failed, Toast.LENGTH_LONG).show();
            Utilities.logErrors(thisActivity.getResources().getString(R.string.cert_import_failed));
        } else {
            if (storeCertificate(x509)) {
                Utilities.logI(thisActivity.getResources().getString(R.string.cert_imported_successfully));
            } else {
                Utilities.logErrors(thisActivity.getResources().getString(R.string.cert_import_failed));
                Toast.makeText(getActivity(), R.string.cert_import_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Collects a support form and files it as a Zendesk ticket, with the app log file attached. On
 * Submit, the click handler checks connectivity and storage permission. It then builds the
 * description from user input and device details, and validates the required fields. Next it sets
 * the Zendesk identity and custom fields and uploads the log. The upload callback creates the
 * request. A creation error whose reason contains "Bad", when an attachment was sent, triggers
 * delete-and-reupload up to two times. The handler and the callbacks share strSubject,
 * strDescription, createRequest, attachmentsUploaded and uploadRetry, so createRequest must exist
 * before the upload succeeds. Back key and OK either pop the back stack or finish the activity,
 * depending on the "from" argument.
 */
package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.zendesk.logger.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.sdk.network.impl.DeviceInfo;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.FileUtils;
import com.zendesk.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;
import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Class obtain support from user
 */

public class CustomerSupportFragment extends Fragment {

    /* Views */
    @BindView(R.id.rlCustomerSupprt)
    ScrollView rlCustomerSupprt;
    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;
    @BindView(R.id.frmTitle)
    FrameLayout frmTitle;
    @BindView(R.id.txtName)
    EditText txtName;
    @BindView(R.id.txtEmail)
    EditText txtEmail;
    @BindView(R.id.txtSubject)
    EditText txtSubject;
    @BindView(R.id.txtPhoneNumber)
    EditText txtPhoneNumber;
    @BindView(R.id.txtTime)
    EditText txtTime;
    @BindView(R.id.txtDescription)
    EditText txtDescription;
    @BindView(R.id.lblSubmit)
    TextView lblSubmit;
    @BindView(R.id.lblSubject)
    TextView lblSubject;
    @BindView(R.id.lblDescription)
    TextView lblDescription;
    @BindView(R.id.llSupportForm)
    LinearLayout llSupportForm;

    @BindView(R.id.llStatus)
    RelativeLayout llStatus;
    @BindView(R.id.lblStatusMsg)
    TextView lblStatusMsg;
    @BindView(R.id.lblStatusOK)
    TextView lblStatusOK;

    /* Other obj */
    Activity thisActivity;
    /**
     * Created on the UI thread once validation passes. It is filled and sent later by
     * sendRequestToSupport from the upload callback, so it must exist before that callback fires.
     */
    CreateRequest createRequest;

    /**
     * Kept across onCreateView calls; the layout is inflated only when this is still null, so a
     * recreated view reuses the same hierarchy.
     */
    View rootView;
    Unbinder unbinder;
    Resources res;

    /* Variables */
    String strSubject = "", strDescription = "", strName = "", strEmail = "";

    /**
     * Numeric ids passed to CustomField in getCustomFields; each pairs one ticket field with a
     * value computed there.
     */
    private static final long TICKET_FIELD_APP_VERSION = 24328555;
    private static final long TICKET_FIELD_OS_VERSION = 24273979;
    private static final long TICKET_FIELD_DEVICE_MODEL = 24273989;
    private static final long TICKET_FIELD_DEVICE_FREE_SPACE = 24274009;

    /**
     * MIME type sent with the log upload, so the file is treated as opaque binary rather than
     * typed content.
     */
    private static final String DEFAULT_MIMETYPE = "application/octet-stream";
    UploadProvider uploadProvider;
    /**
     * Token from the last upload whose response carried an attachment; empty means no attachment.
     * It is cleared at the start of every attachLogToSupport and read to decide both the request's
     * attachments and the success message.
     */
    private String attachmentsUploaded = "";
    /**
     * Incremented before each delete-and-reupload after a "Bad" creation error. Starting at 0,
     * retries happen at 0 and 1, so at most three creation attempts carry an attachment for this
     * fragment instance.
     */
    int uploadRetry = 0;

    /**
     * Text from the "message" argument, appended at the very end of the ticket description.
     */
    String description_from_args = "";
    /**
     * Value of the "from" argument; "Setup" makes back and OK pop the back stack instead of
     * finishing the activity.
     */
    String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Activity and resources are cached because the click handler and the Zendesk callbacks
        // use them after onCreateView has returned.
        thisActivity = getActivity();
        res = thisActivity.getResources();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_support, container, false);
        }

        // Binding runs on every call, even when rootView was reused, so the @BindView fields
        // always point at the current hierarchy.
        unbinder = ButterKnife.bind(this, rootView);

        // Bar colors are changed only on API 23 and above; older devices keep the theme's colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Change statusbar and navbar color
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }
        // Must follow binding, since init attaches listeners to the bound views.
        init(rootView);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Wires listeners, maps the hardware back key to the back arrow, reads the fragment arguments
     * and configures the description field. Storage permission is requested with request code
     * 1000, the same code used everywhere in this class.
     */
    void init(View view) {

        if (ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }

        // All clickable views share the OnClick dispatcher, which branches on the view id.
        lblSubmit.setOnClickListener(new OnClick());
        lblStatusOK.setOnClickListener(new OnClick());
        frmBackArrow.setOnClickListener(new OnClick());
        frmTitle.setOnClickListener(new OnClick());
        rlCustomerSupprt.setOnClickListener(new OnClick());
        lblSubject.setOnClickListener(new OnClick());
        lblDescription.setOnClickListener(new OnClick());
        llSupportForm.setOnClickListener(new OnClick());


        // Key listener
        view.setFocusableInTouchMode(true);
        // The root must be focusable and focused to receive key events, which lets the hardware
        // back key reach the listener below.
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so a single back press triggers one navigation rather
                // than two.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Routing back through the arrow applies the same "from" check as the
                        // on-screen arrow.
                        frmBackArrow.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        txtDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor's default handling run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the keyboard submits the form as if Submit were tapped.
                    lblSubmit.performClick();
                }
                return false;
            }
        });

        // Read fragment arguments
        if (getArguments() != null) {
            if (getArguments().containsKey("from")) {
                from = getArguments().getString("from");
            }
            if (getArguments().containsKey("type")) {
                // A non-empty "type" prefills the subject and is also stored as its tag. The
                // submit handler reads the tag, not the text, to decide on the device-log upload,
                // so editing the subject does not change that choice.
                if (getArguments().getString("type").length() > 0) {
                    txtSubject.setText(getArguments().getString("type"));
                    txtSubject.setTag(getArguments().getString("type"));
                }
            }
            // Any failure reading "message" is swallowed, and description_from_args stays empty.
            try {
                if (getArguments().containsKey("message")) {
                    description_from_args = getArguments().getString("message");
                }
            } catch (Exception e) {
            }
        }

        // Turns on the Zendesk SDK's logger.
        Logger.setLoggable(true);
        // Multi-line text with up to seven visible lines. IME_FLAG_NO_ENTER_ACTION asks the
        // keyboard to show Enter as a new-line key instead of an action key.
        txtDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        txtDescription.setSingleLine(false);
        txtDescription.setMaxLines(7);
        txtDescription.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);


        if (ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
            }
        }
    }

    /**
     * One dispatcher for every bound view. Submit runs the send flow, back arrow and status OK
     * navigate, and the remaining ids only hide the keyboard.
     */
    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lblSubmit:
                    Utilities.hideSoftKeyboard(thisActivity);
                    // The internet check comes first, so offline taps show an alert without
                    // opening the loading dialog or touching the SDK.
                    if (!Utilities.haveInternet(thisActivity)) {
                        Utilities.showAlert(thisActivity, res.getString(R.string.internet_not_connected));
                        return;
                    }
                    // On API 30 and above, the log is read from app-private storage and needs no
                    // storage permission. Below that, permission must already be granted;
                    // otherwise it is requested and nothing is sent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || (ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                        String tag="";
                        strName = txtName.getText().toString();
                        strEmail = txtEmail.getText().toString();
                        strSubject = txtSubject.getText().toString();
                        // Device id from preferences. When it is empty, the first ";"-separated
                        // field of the stored QR code is used, e.g. "ABC;x" gives "ABC". If that
                        // lookup throws, deviceId keeps its earlier value.
                        String deviceId=ApplicationPreferences.getDeviceID(thisActivity);
                        try {
                            // Fall back to the device id stored in the QR code
                            if(deviceId.length() == 0) {
                                deviceId = ApplicationPreferences.getQrCode(thisActivity).split(";")[0];
                            }
                        } catch (Exception e) {
                        }
                            // Order of the description: user text, device id, app version, model,
                            // OS, phone, best time, then the argument message. Each optional part
                            // sits in its own try, so a failure only omits that part.
                            strDescription = txtDescription.getText().toString()+"\n\nDeviceId"+" : "+deviceId;
                        try {
                            String appVersion = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0).versionName;
                            strDescription += "\nApp Version : " + appVersion;
                        } catch (Exception e) {
                        }

                        try {
                            String os = "";
                            try {
                                os = "Mobile Version : " + Build.VERSION.RELEASE;
                            } catch (Exception e) {
                                Utilities.logErrors("Support mobileOS : " + e.getLocalizedMessage());
                            }
                            strDescription += "\n" + getDeviceName() + "\n" + os;
                        } catch (Exception e) {
                        }

                        strDescription += "\nPhone number : " + txtPhoneNumber.getText().toString();
                        strDescription += "\nBest Time to Call : " + txtTime.getText().toString();
                        strDescription += "\n\n" + description_from_args;

                        // Validation runs after the description is built but before the loading
                        // dialog or any SDK change. It tests exact emptiness, so a name of only
                        // spaces passes.
                        if (strName.equals("")) {
                            Utilities.showAlert(thisActivity, "Please enter name");
                            return;
                        } else if (strEmail.equals("")) {
                            Utilities.showAlert(thisActivity, "Please enter email");
                            return;
                        } else if (strSubject.equals("")) {
                            Utilities.showAlert(thisActivity, "Please enter subject");
                            return;
                        }


                        // The click handler already runs on the UI thread, so runOnUiThread
                        // executes this at once. That guarantees createRequest exists and the
                        // identity is set before the upload below starts.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initialiseSdk();
                                createRequest = new CreateRequest();
                                Utilities.logI("CustomerSupportFragment sendingRequestToSupport");
                                MessageProgress.startLoading(thisActivity, "Please wait...");
                            }
                        });


                        // The tag stays null unless the "type" argument set it; the resulting
                        // exception is caught and tag stays empty.
                        try {
                            tag = txtSubject.getTag().toString().trim();
                        } catch (Exception e) {
                        }

                        // The device-log post runs on its own thread in parallel with the Zendesk
                        // upload, and its outcome does not affect the ticket.
                        if (tag.equals("Acme app log")) {
                            new Thread(new SendDeviceLog()).start();
                        }

                        // Upload support request along with attachment
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            attachLogToSupport();
                        } else if ((ContextCompat.checkSelfPermission(StrongSwanApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            attachLogToSupport();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            thisActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MessageProgress.endLoading(thisActivity);
                                }
                            });
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1000);
                        }
                    }
                    break;

                // Back arrow and status OK share navigation. "Setup" pops this fragment; any other
                // origin finishes the hosting activity.
                case R.id.frmBackArrow:
                case R.id.lblStatusOK:
                    if (from.equals("Setup")) {
                        Utilities.hideSoftKeyboard(thisActivity);
                        thisActivity.getFragmentManager().popBackStack();
                    } else {
                        thisActivity.finish();
                    }
                    break;
                // Taps on the background, title and labels only dismiss the keyboard.
                case R.id.frmTitle:
                case R.id.rlCustomerSupprt:
                case R.id.lblSubject:
                case R.id.lblDescription:
                case R.id.llSupportForm:
                    Utilities.hideSoftKeyboard(thisActivity);
                    break;
            }
        }
    }


    /**
     * Uploads the log file and, on success, hands off to sendRequestToSupport. It is also the
     * re-entry point for retries from deleteAttachment. Clearing attachmentsUploaded first means a
     * response without an attachment files the ticket without one.
     */
    void attachLogToSupport() {
        attachmentsUploaded = "";
        uploadProvider = ZendeskConfig.INSTANCE.provider().uploadProvider();
        File file;

        // Log file location depends on the Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            file = new File(getContext().getFilesDir(), Utilities.logFileName);
            Utilities.logI("Uploaded file path above android 11 : " + file.getAbsolutePath());
        } else {
            File logPath = new File(Environment.getExternalStorageDirectory(), Utilities.logFilePath);
            file = new File(logPath, Utilities.logFileName);
            Utilities.logI("Uploaded file path below android 11 : " + file.getAbsolutePath());
        }

        // The server-side file name is fixed, whatever the local file is called.
        uploadProvider.uploadAttachment("logshomebound.txt", file, DEFAULT_MIMETYPE, new ZendeskCallback<UploadResponse>() {
            @Override
            public void onSuccess(final UploadResponse result) {
                if(result!=null)
                {
                    if (result.getAttachment() != null) {
                        // Stored only when the response includes an attachment; the request later
                        // refers to the upload by this token.
                        attachmentsUploaded = result.getToken().trim();
                        Utilities.logI("CustomerSupportFragment attachLogToSupport : response : " + String.format("onSuccess: File successfully uploaded: %s", result.getAttachment().getContentUrl() + "    " + result.getToken()));
                    }
                }
                // Called even when the result or its attachment is null, so the ticket is still
                // filed without a log.
                sendRequestToSupport();

            }

            @Override
            public void onError(final ErrorResponse response) {
                // Any upload error ends the flow: the dialog closes, the same alert is shown
                // whatever the reason, and no ticket is created.
                MessageProgress.endLoading(thisActivity);
                if(response!=null)
                {
                    if (response.getReason().contains("Bad")) {
                        Utilities.logI("Zendesk error response attachment 1 : "+response.getReason());
                        Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                    } else {
                        Utilities.logI("Zendesk error response attachment 2 : "+response.getReason());
                        Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                    }
                }else{
                    Utilities.logI("Zendesk error response attachment 3");
                    Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                }

                if (response != null) {
                    Utilities.logI("CustomerSupportFragment attachLogToSupport getReason: " + response.getReason()+"  status : "+response.getStatus()+"  getResponseBody "+response.getResponseBody());
                }
            }
        });
    }

    /**
     * Fills the shared createRequest with the attachment token, subject, description, a fixed
     * contact email and the custom fields, then submits it. It relies on the submit handler having
     * created createRequest and set the strings.
     */
    void sendRequestToSupport() {
        if (attachmentsUploaded.length() > 0) {
            Utilities.logI("CustomerSupportFragment attachwithRequest Token: " + attachmentsUploaded);
            createRequest.setAttachments(Arrays.asList(attachmentsUploaded));
        }

        createRequest.setSubject(strSubject);
        createRequest.setDescription(strDescription);
        createRequest.setEmail("support.desk@mail.example");
        // Custom fields are recomputed here, so the free-space value reflects the moment of
        // sending.
        createRequest.setCustomFields(getCustomFields());

        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(createRequest, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(final CreateRequest result) {
                MessageProgress.endLoading(thisActivity);
                // On success the form hides and the status panel appears; its OK button navigates
                // back like the back arrow.
                llSupportForm.setVisibility(View.GONE);
                llStatus.setVisibility(View.VISIBLE);

                // Set message
                if (attachmentsUploaded.length() > 0) {
                    lblStatusMsg.setText("Application log is successfully uploaded.");
                } else {
                    lblStatusMsg.setText("Your support request is sent. Customer support will contact you to resolve your request.");
                }
                Utilities.logI("CustomerSupportFragment sendRequestToSupport successResponse : Request created...");
            }

            @Override
            public void onError(final ErrorResponse response) {
                // A reason containing "Bad" when an attachment was sent counts as retryable. The
                // attachment is deleted and re-uploaded, which calls this method again through
                // attachLogToSupport. Every other case, and a third failure, closes the dialog and
                // shows the alert.
                if (response.getReason().contains("Bad")) {
                    if (attachmentsUploaded.length() > 0) {
                        // Retry with a freshly uploaded attachment
                        if (uploadRetry < 2) {
                            uploadRetry++;
                            deleteAttachment();
                        } else {
                            MessageProgress.endLoading(thisActivity);
                            Utilities.logI("Zendesk error response ticket 1 : "+response.getReason());
                            Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                        }
                    } else {
                        MessageProgress.endLoading(thisActivity);
                        Utilities.logI("Zendesk error response ticket 2 : "+response.getReason());
                        Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                    }
                } else {
                    MessageProgress.endLoading(thisActivity);
                    Utilities.logI("Zendesk error response ticket 3 : "+response.getReason()+"   "+response.getStatus());
                    Utilities.showAlert(thisActivity,thisActivity.getResources().getString(R.string.zendesk_error_message));
                }
                Utilities.logI("CustomerSupportFragment sendRequestToSupport getReason: " + response.getReason()+"  status : "+response.getStatus()+"  getResponseBody "+response.getResponseBody());
            }
        });
    }

    /**
     * Deletes the uploaded attachment by its token, then re-uploads whether or not the delete
     * succeeded, so a failed delete does not block the retry.
     */
    void deleteAttachment() {
        uploadProvider = ZendeskConfig.INSTANCE.provider().uploadProvider();
        uploadProvider.deleteAttachment(attachmentsUploaded, new ZendeskCallback<Void>() {
            @Override
            public void onSuccess(final Void result) {
                attachLogToSupport();
            }

            @Override
            public void onError(final ErrorResponse response) {
                attachLogToSupport();
            }
        });
    }


    /**
     * Sets the Zendesk identity from name and email when a name is present, then sets the SDK-wide
     * custom fields. When called from Submit, validation has already ensured the name is
     * non-empty.
     */
    void initialiseSdk() {

        if (StringUtils.hasLength(strName)) {
            // Set the zendesk identity
            Utilities.logI("InitialiseZenDesk Sdk : " + strName);
            Identity identity = new AnonymousIdentity.Builder()
                    .withNameIdentifier(strName)
                    .withEmailIdentifier(strEmail)
                    .build();

            ZendeskConfig.INSTANCE.setIdentity(identity);
        }
        // Initialise custom fields
        ZendeskConfig.INSTANCE.setCustomFields(getCustomFields());
    }

    /**
     * Builds four fields: an app version string, OS version with API level, device model, name and
     * manufacturer, and free space on the data partition.
     */
    private List<CustomField> getCustomFields() {
        // Initialise variables
        final DeviceInfo deviceInfo = new DeviceInfo(thisActivity);
        final Map<String, String> result = deviceInfo.getDeviceInfoAsMapForMetaData();
        String appVersion = String.format(Locale.US, "version_%s", "01.0002.03");
        // Values come from DeviceInfo's metadata map; a missing key is formatted as the text
        // "null".
        final String androidDetails = String.format(Locale.US, "Android %s, Version %s", result.get("device_os"), result.get("device_api"));
        final String deviceModelDetails = String.format(Locale.US, "%s, %s, %s", result.get("device_model"), result.get("device_name"), result.get("device_manufacturer"));
        // Free space is block size times available blocks. It is widened to long before
        // multiplying, e.g. 4096 × 1,000,000 = 4,096,000,000, which exceeds int range. The result
        // is then made human-readable by FileUtils.
        final StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        final String freespace = FileUtils.humanReadableFileSize(Long.valueOf(statFs.getBlockSize()) * statFs.getAvailableBlocks());

        final List<CustomField> customFields = new ArrayList<CustomField>();
        customFields.add(new CustomField(TICKET_FIELD_APP_VERSION, appVersion));
        customFields.add(new CustomField(TICKET_FIELD_OS_VERSION, androidDetails));
        customFields.add(new CustomField(TICKET_FIELD_DEVICE_MODEL, deviceModelDetails));
        customFields.add(new CustomField(TICKET_FIELD_DEVICE_FREE_SPACE, freespace));
        return customFields;
    }


    // Return model name and manufacturer
    public String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return "Mobile Model : " + model;
            } else {
                return "Mobile Manufacturer : " + manufacturer + "\nModel : " + model;
            }
        } catch (Exception e) {
            Utilities.logErrors("Support getDeviceName() : " + e.getLocalizedMessage());
            return "";
        }
    }


    /**
     * Posts the device id to the app's own server, on a path ending with that id, with the stored
     * token as Authorization. The result is only logged. It runs on a worker thread because
     * execute returns the response synchronously.
     */
    class SendDeviceLog implements Runnable {
        // Url related variables

        String strResponse = "", status = "", message = "", token = "", device_id = "", version = "";
        String mobile_device_token = "";

        @Override
        public void run() {
            try {
                OkHttpHelper okHttpHelper;
                String API_SERVER_URL = thisActivity.getResources().getString(R.string.API_SERVER_URL);
                String API_PATH = thisActivity.getResources().getString(R.string.upload_device_log) + "/" + ApplicationPreferences.getDeviceID(thisActivity);
                ArrayList<FormDataModel> parameters = new ArrayList<>();

                parameters.add(new FormDataModel("deviceId", ApplicationPreferences.getDeviceID(thisActivity)));

                // Create Headers
                ArrayList<FormDataModel> http_headers = new ArrayList<>();
                http_headers.add(new FormDataModel("Content-Type", "application/x-www-form-urlencoded"));
                http_headers.add(new FormDataModel("Authorization", ApplicationPreferences.getToken(thisActivity)));
                okHttpHelper = new OkHttpHelper(thisActivity);
                okHttpHelper.setConnectionTimeout(15);
                okHttpHelper.setWriteTimeout(15);
                okHttpHelper.setReadTimeout(15);
                okHttpHelper.setApiUrl(API_SERVER_URL + API_PATH);
                okHttpHelper.setHeaders(http_headers);
                okHttpHelper.setParameters(parameters);
                okHttpHelper.setMediaType(MultipartBody.FORM);
                okHttpHelper.setMethod("post");
                strResponse = okHttpHelper.execute();
                // The response is parsed as JSON, and status "ok" means success. Otherwise the
                // server's "message" is logged if present. Non-JSON bodies and network failures
                // fall into the catch, so the user never sees this outcome.
                final JSONObject jResObj = new JSONObject(strResponse);
                if (jResObj.has("status")) {
                    status = jResObj.getString("status");
                    if (status.equals("ok")) {
                        // Only the success log is posted to the UI thread; the failure branches
                        // log from the worker thread.
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utilities.logI("Device logs uploaded successfully");
                            }
                        });
                    } else { // Failed
                        if (jResObj.has("message")) {
                            message = jResObj.getString("message");
                            Utilities.logI("Device logs uploaded failed message : " + message);
                        } else {
                            Utilities.logI("Device logs uploaded failed message not found");
                        }
                    }
                } else {
                    Utilities.logI("Device logs uploaded failed status not found");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.logI("Device logs uploaded failed timeout : " + e.getLocalizedMessage());
            }
        }
    }
}

/*
 * Runs the QR-code setup screen. Tapping the scan label leads through checks for internet, camera
 * permission, coarse-location permission, a location provider that is on, and Bluetooth being
 * enabled. Only then is a ZXing scan launched through IntentIntegrator with CustomScannerActivity.
 * The scanned text goes as the "qrcode" argument to AccountActivatedFragment, which replaces this
 * fragment in frmRoot. The back arrow asks for confirmation and, on yes, clears a preference file
 * off the UI thread and opens MainActivity. Permission and activity-result callbacks pick the
 * chain up again at the step that was waiting.
 */
package com.fenlalin.homebound.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.CustomScannerActivity;
import com.fenlalin.homebound.utils.DialogHandler;
import com.fenlalin.homebound.utils.Utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrCodeSetupFragment extends Fragment implements ZXingScannerView.ResultHandler {

    @BindView(R.id.frmBackArrow)
    FrameLayout frmBackArrow;

    @BindView(R.id.frmHelp)
    FrameLayout frmHelp;

    @BindView(R.id.lblLocateCode)
    TextView lblLocateCode;

    @BindView(R.id.imgQrCode)
    ImageView imgQrCode;

    @BindView(R.id.lblScanCode)
    TextView lblScanCode;
    /**
     * Time of the last back-arrow confirmation, starting at 0; it is passed with the current time
     * to Utilities.canEnableBackPress to decide whether another back-arrow tap is handled.
     */
    long logout_pressed_time = 0;
    Resources res;
    Activity thisActivity;
    Unbinder unbinder;
    View rootView;
    /**
     * Configured once in init; loadDecodeFragment starts each scan from it, and results come back
     * to this fragment's onActivityResult.
     */
    private IntentIntegrator qrScan;
    /**
     * Request code for the coarse-location permission; onRequestPermissionsResult uses it to
     * resume at checkGpsEnabled.
     */
    public final static int LOCATION_ON = 1002;
    public final static int CAMERA_PERMISSION = 1001;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        thisActivity = getActivity();
        res = thisActivity.getResources();
        // The inflated view is kept and reused when the view is recreated, for example on return
        // from the back stack, but ButterKnife is bound again every time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_qr_code, container, false);
        }
        unbinder = ButterKnife.bind(this, rootView);
        // The window colour calls run only on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(thisActivity, R.color.white));
            window.setNavigationBarColor(ContextCompat.getColor(thisActivity, R.color.black_trans1));
        }
        init(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows again the placeholder image and hint that loadDecodeFragment hides before a scan,
        // so they reappear when the scanner activity returns.
        imgQrCode.setVisibility(View.VISIBLE);
        lblLocateCode.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Callback from ZXingScannerView; it passes the decoded text down the same path as a scan
        // result arriving in onActivityResult.
        Utilities.logI(rawResult.getText());
        Utilities.logI(rawResult.getBarcodeFormat().toString());
        openAccountActivatedFragment(rawResult.getText());
    }

    /**
     * Puts the code under the "qrcode" key. The fragment is added to the back stack under the same
     * tag as the replace, so popping it returns to this screen.
     */
    void openAccountActivatedFragment(String qrcode) {
        Bundle bundle = new Bundle();
        bundle.putString("qrcode", qrcode);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = new AccountActivatedFragment();
        fragment.setArguments(bundle);
        transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit
                , R.animator.fragment_reverse_enter, R.animator.fragment_reverse_exit);
        transaction.replace(R.id.frmRoot, fragment, "AccountActivatedFragment");
        transaction.addToBackStack("AccountActivatedFragment");
        transaction.commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * All three click listeners share the OnClick dispatch by view id.
     */
    void init(View view) {
        lblScanCode.setOnClickListener(new OnClick());
        frmBackArrow.setOnClickListener(new OnClick());
        frmHelp.setOnClickListener(new OnClick());
        // The root view needs focus to receive key events.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Consumes the hardware back key on key-down, so it cannot pop this fragment; leaving goes
        // only through the back arrow.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                }
                return false;
            }
        });
        // setOrientationLocked(false) lets the scanner rotate. forFragment routes the scan result
        // to this fragment rather than to the activity.
        qrScan = IntentIntegrator.forFragment(this).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class);
        Utilities.logI("QrCode screen opened");
    }

    /**
     * Only starts the location step; every later step is reached through initializeGPS.
     */
    void qrCodeScannerFragment() {
        initializeGPS();
    }

    class OnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.frmBackArrow:
                    // Offline taps show an alert without recording a time. Online taps show a
                    // confirmation with aprocLogout on yes and bproc on cancel, and then record
                    // the tap time even if the dialog threw.
                    if (Utilities.canEnableBackPress(logout_pressed_time, System.currentTimeMillis())) {
                        if (Utilities.haveInternet(thisActivity)) {
                            try {
                                new DialogHandler().Confirm(thisActivity, "", thisActivity.getResources()
                                                .getString(R.string.cancelConfirmation), thisActivity.getResources().getString(R.string.yes),
                                        "Cancel", aprocLogout(), bproc());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            logout_pressed_time = System.currentTimeMillis();
                        } else {
                            Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
                        }
                    }
                    break;
                case R.id.lblScanCode:
                    if (Utilities.haveInternet(thisActivity)) {
                        // Below API 23 no request is made when the camera permission is missing,
                        // so the tap has no further effect.
                        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                            }
                        } else {
                            qrCodeScannerFragment();
                        }
                    } else {
                        Utilities.showAlert(thisActivity, res.getString(R.string.no_strong_internet));
                    }
                    break;
            }
        }
    }

    /**
     * Resumes the chain after a permission prompt. An empty grantResults, which happens when the
     * prompt is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    qrCodeScannerFragment();
                } else {
                    // A camera denial shows a dialog the user cannot cancel. Its OK opens this
                    // app's details settings, falling back to the general application list if that
                    // screen is missing.
                    new AlertDialog.Builder(thisActivity)
                            .setTitle(thisActivity.getResources().getString(R.string.alert_header))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int id) {
                                            final String packageName = thisActivity.getPackageName();
                                            try {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.setData(Uri.parse("package:" + packageName));
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException anfe) {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                            )
                            .setMessage(thisActivity.getResources().getString(R.string.cameraNotEnabled))
                            .create()
                            .show();
                }
                break;
            case LOCATION_ON:
                // A location denial ends the chain silently; the user must tap scan again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkGpsEnabled();
                break;
        }

    }

    /**
     * It has the same value as CAMERA_PERMISSION. They do not clash, because permission results
     * and activity results arrive in different callbacks.
     */
    public final static int REQUEST_ENABLE_BT = 1001;
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Asks for coarse location, resuming in onRequestPermissionsResult, or goes straight to the
     * provider check when it is already granted. Below API 23 a missing permission stops here.
     */
    public void initializeGPS() {
        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_ON);
            }
        } else {
            checkGpsEnabled();
        }
    }

    /**
     * Either the GPS or the network provider is enough. If isProviderEnabled throws, its flag
     * stays false.
     */
    public void checkGpsEnabled() {
        LocationManager lm = (LocationManager) thisActivity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // With both providers off, the flow stops at this dialog. Settings is opened with a plain
        // startActivity, so nothing resumes on return and the user must tap scan again.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(thisActivity);
            dialog.setMessage("Gps is disabled. Since Android 6.0 we need gps is to be enabled to search BLE devices.");
            dialog.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    thisActivity.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {

                }
            });
            dialog.show();
        } else {
            newConnectAction();
        }
    }

    /**
     * A null default adapter means the device has no Bluetooth. A disabled adapter triggers the
     * system enable prompt, whose answer arrives in onActivityResult with REQUEST_ENABLE_BT.
     */
    public void newConnectAction() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {

            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utilities.showAlert(thisActivity, "Your device doesn't support bluetooth");
                }
            });
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDecodeFragment();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // If the user declines the Bluetooth prompt, nothing further happens.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                thisActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadDecodeFragment();
                    }
                });
            }
        } else {
            Utilities.logI("QRCode screen onActivityResult : " + resultCode);
            // Leaving the scanner without a code goes through the back-arrow path and its
            // confirmation.
            if (resultCode == Activity.RESULT_CANCELED) {
                frmBackArrow.performClick();
            } else {
                Utilities.logI("QrCode screen started QR code result received");
                // parseActivityResult returns null when the request code is not the integrator's
                // own.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (result != null) {
                    // A result without contents is only logged, and the screen stays as it is.
                    if (result.getContents() == null) {
                        Utilities.logI("Qrcode scan : null");
                    } else {
                        Utilities.logI("Qrcode results : " + result.getContents());
                        Utilities.logI("Qrcode imagepath : " + result.getBarcodeImagePath());
                        openAccountActivatedFragment(result.getContents());
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }

    /**
     * Hides the placeholders, turns off the beep and launches the capture activity. It posts to
     * the UI thread whatever thread calls it.
     */
    void loadDecodeFragment() {
        thisActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgQrCode.setVisibility(View.INVISIBLE);
                lblLocateCode.setVisibility(View.INVISIBLE);
                qrScan.setBeepEnabled(false);
                qrScan.initiateScan();
                Utilities.logI("QrCode screen started QR code scanning");
            }
        });
    }

    /**
     * Runs when the back-arrow confirmation is accepted. The executor is shut down right after the
     * submit, which still lets the queued DeletePrefAndDb finish but refuses new work.
     */
    public Runnable aprocLogout() {
        return new Runnable() {
            public void run() {
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new DeletePrefAndDb());
                executorService.shutdown();
            }
        };
    }

    /**
     * The cancel action runs nothing.
     */
    public Runnable bproc() {
        return new Runnable() {
            public void run() {
            }
        };
    }


    /**
     * Runs on the executor thread from aprocLogout. It wipes every entry of the "key" preference
     * file with a blocking commit and sets the log flag through ApplicationPreferences.setLog.
     * Only then does it switch to the UI thread to cancel all of the app's notifications and open
     * MainActivity.
     */
    class DeletePrefAndDb implements Runnable {

        @Override
        public void run() {
            SharedPreferences settings = thisActivity.getSharedPreferences("key", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.commit();
            ApplicationPreferences.setLog(thisActivity, true);
            thisActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    Utilities.showActivity(thisActivity, MainActivity.class);
                }
            });
        }
    }
}

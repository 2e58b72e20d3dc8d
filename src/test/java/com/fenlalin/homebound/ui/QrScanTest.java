/*
 * Covers the QR code setup fragment's Scan label and back arrow inside MainActivity. Scan runs a
 * chain of steps, each answered through an activity result: the camera permission request, then
 * the request to enable Bluetooth, then the scanner. The scanner's result replaces the screen with
 * AccountActivatedFragment, which carries the scanned code. A denied camera leads to a dialog that
 * opens the app's settings, and disabled location providers lead to a GPS alert; neither reaches
 * the scanner. The back arrow asks for confirmation, clears the stored token and restarts
 * MainActivity.
 */
package com.fenlalin.homebound.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.fenlalin.homebound.AppTestBase;
import com.fenlalin.homebound.R;
import com.fenlalin.homebound.ui.activities.MainActivity;
import com.fenlalin.homebound.ui.fragments.AccountActivatedFragment;
import com.fenlalin.homebound.ui.fragments.QrCodeSetupFragment;
import com.fenlalin.homebound.utils.ApplicationPreferences;
import com.fenlalin.homebound.utils.CustomScannerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: the QR code screen's Scan checks, the scan result and the back arrow's cancel. */
public class QrScanTest extends AppTestBase {
    private MainActivity activity;

    private void openQrScreen() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFragmentManager().beginTransaction().replace(R.id.frmRoot, new QrCodeSetupFragment()).commit();
        activity.getFragmentManager().executePendingTransactions();
        settle(50);
        // Starts made so far, including any from MainActivity's own setup, are cleared, so the
        // reads below see only starts caused by the test's clicks.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Each click is followed by a settle so that posted work finishes before the next read.
        settle(50);
    }

    /** Answers the permission request the way the system does, through the activity result. */
    private void answerPermission(String permission, int result) throws Exception {
        // The permission request must be the next activity started for a result; the reply lists
        // the one permission and its result in matching arrays.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        settle(50);
    }

    @Test
    public void scanResultOpensAccountActivated() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With Bluetooth off, the flow asks to enable it after the camera is granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openQrScreen();
        click(R.id.lblScanCode);
        // The grant is set on the app before the answer is delivered, so any check made after the
        // answer agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

        IntentForResult bluetooth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        // A null data intent is enough for the reply to the Bluetooth enable request.
        shadowOf(activity).receiveResult(bluetooth.intent, Activity.RESULT_OK, null);
        settle(50);

        IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The SCAN_RESULT extra should reach the next fragment unchanged as its qrcode argument.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "A1B2C3D4E5F6;secret"));
        // The fragment swap runs as a fragment transaction; executing pending transactions lets
        // findFragmentById see the new fragment.
        activity.getFragmentManager().executePendingTransactions();
        Fragment shown = activity.getFragmentManager().findFragmentById(R.id.frmRoot);
        assertTrue(shown instanceof AccountActivatedFragment);
        assertEquals("A1B2C3D4E5F6;secret", shown.getArguments().getString("qrcode"));
    }

    @Test
    public void deniedCameraOrLocationOffStopsBeforeTheScanner() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        openQrScreen();
        click(R.id.lblScanCode);
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cameraNotEnabled), shadowOf(settings).getMessage().toString());
        // The positive button should open this app's details page in the system settings, named by
        // a package: URI.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        Intent details = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // The second half reuses the same activity: camera and location are now granted but both
        // providers are off, so Scan should stop at the GPS alert.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.lblScanCode);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(gps).getMessage().toString().startsWith("Gps is disabled"));
        // Null shows that nothing was started for a result after the details intent was consumed,
        // so the scanner never opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backArrowCancelClearsPreferencesAndRestarts() throws Exception {
        // A stored token, so the test can check that cancelling clears it.
        ApplicationPreferences.setToken(app, "token-1");
        openQrScreen();
        click(R.id.frmBackArrow);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cancelConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place for the read below.
        await("return to MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The token is cleared while the log flag still reads true.
        assertEquals("", ApplicationPreferences.getToken(app));
        assertTrue(ApplicationPreferences.getLog(app));
    }
}
